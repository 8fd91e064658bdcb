/*
 * Stores values at paths of name components in a tree of nested hash maps, where String components
 * index set nodes and Integer components index list nodes. Each public method takes the first
 * component of an AttributeName off and hands it, with the remainder, to the root node, which
 * recurses one component per level. An empty name addresses the root's own payload. Leaf values
 * are wrapped in Payload entries, and insertion creates nodes as needed, choosing their kind from
 * the next component. A Payload is turned into a node when a longer path is inserted beneath it.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.query.AttributeName;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The tree used to store the <key,value> pairs.
 * key is a String or an Integer, however value may be either another
 * node of the tree or a general "payload".
 */

public final class AttributeAssociationTree 
{
  /**
   * Keys are Strings for set nodes and 
   * Integers for list nodes.
   */
  private AttributeSetNode m_tree;

  /**
   * Counts only the root's direct children; the root's own payload and deeper nodes are not
   * counted.
   */
  public int size()
  {
    return m_tree.size();
  }

  // root constructor.
  public AttributeAssociationTree()
  {
    // The root is a set node at level 0, so the first path component must be a String.
    m_tree = new AttributeSetNode();
  }

  public AttributeAssociationTree(AttributeSetNode subTree)
  {
    // Wraps an existing node without copying it, so changes made through this tree are seen by the
    // tree it came from.
    m_tree = subTree;
  }

  /**
   * @param key is either a String or an Integer
   * @return a value object
   */
  public Object getSubtree(Object key)
  {
    // Looks one level down only. A child node is returned as a tree sharing that node, a stored
    // Payload is unwrapped to its value, and an absent key yields null.
    Object result = m_tree.get(key);
    if (result == null)
      return null;

    if (result instanceof AttributeSetNode)
      return new AttributeAssociationTree((AttributeSetNode) result);

    if (result instanceof Payload)
      return ((Payload)result).getValue();

    throw new IllegalArgumentException(); // should never happen.
  }

  public void insertPayload(AttributeName attributeName, Object value)
  {
    // An empty name sets the root's own payload; otherwise the first component picks the root's
    // child and the rest of the name is passed down.
    if (attributeName.getComponentCount() == 0)
      m_tree.insertPayload(value);
    else
    {
      Object component = attributeName.getComponent(0);
      AttributeName remainder =   
          com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(attributeName);
      m_tree.insertPayload(component, remainder, value);
    }
  }

  public void removeNode(AttributeName attributeName)
  {
      // With an empty name every child of the root is dropped, but the root's own payload is kept
      // because only the map is cleared.
      if (attributeName.getComponentCount() == 0)
        m_tree.clear();
      else
      {
        Object component = attributeName.getComponent(0);
        AttributeName remainder = 
            com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(attributeName);
        m_tree.removeNode(component, remainder);
      }
  }

  /**
   * Removes the payload referenced by name.
   */
  public Object removePayload(AttributeName attributeName)
  {
    if (attributeName.getComponentCount() == 0)
      return m_tree.removePayload();
    else
    {      
      Object component = attributeName.getComponent(0);
      AttributeName remainder = 
            com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(attributeName);
      return m_tree.removePayload(component, remainder);
    }
  }

  /**
   * find value referenced by name
   * @param attributeName the path of components to the value
   */
  public Object getPayload(AttributeName attributeName)
  {
    if (attributeName.getComponentCount() == 0)
      return m_tree.getPayload();
    else
    {
      Object component = attributeName.getComponent(0);
      AttributeName remainder = 
          com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(attributeName);
      return m_tree.getPayload(component, remainder);
    }
  }

  /**
   * simple place holder for a value.
   */
  private final class Payload
  {
    Object m_value;
    Payload(Object value){m_value = value;}
    Object getValue(){return m_value;}
  }

  private class AttributeSetNode extends HashMap 
  {
    /**
     * A node can hold a value of its own as well as children. A value lands here when its name is
     * also the start of longer names.
     */
    private Object m_payLoad;
    /**
     * Depth below the root. It is used for indentation in toString and is raised by one for each
     * child node created.
     */
    private int m_level;

    AttributeSetNode(){this(0);}

    AttributeSetNode(int level)
    {
      m_level = level;      
      m_payLoad = null;
    }

    public String toString()
    {
      // Prints P or NP to show whether this node has a payload. Then each key goes on its own
      // line, indented two spaces per level and followed by that child's own output when the child
      // is a node.
      String result = "";
      Iterator keys = keySet().iterator();

      if (m_payLoad != null)
        result = "P ";
      else
        result = "NP ";

      String indent = "";
      for (int i=0; i<m_level; i++)
        indent += "  ";

      while (keys.hasNext())
      {
        Object key = keys.next();
        result += "\n" + indent + key;

        Object node = get(key);
        if (node instanceof AttributeSetNode)
        {
          result += node.toString();
        }
      }

      return result;
    }


    void insertPayload(Object payLoad)
    {
      m_payLoad = payLoad;
    }

    Object removePayload()
    {
      Object result = m_payLoad;
      m_payLoad = null;
      return result;
    }

    Object getPayload()
    {
      return m_payLoad;
    }

    /**
     * @return the object removed or null
     */
    Object removePayload(Object component, AttributeName remainder)
    {
      if (!correctType(component)) throw new IllegalArgumentException();

      Object result = get(component);
      if (result == null)
        return null;

      if (remainder.getComponentCount() == 0)
      {
        // At the last component a node only loses its payload and keeps its children, whereas a
        // plain Payload entry is removed from the map entirely.
        if (result instanceof AttributeSetNode)
          return ((AttributeSetNode)result).removePayload();
        else
          return ((Payload) remove(component)).getValue();
      }
      else // more to come
      {
        // A Payload has no children, so a longer name through it is rejected with
        // IllegalArgumentException.
        if (!(result instanceof AttributeSetNode)) 
          throw new IllegalArgumentException();
        AttributeSetNode subTree = (AttributeSetNode) result;

        component = remainder.getComponent(0);
        remainder = 
          com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(remainder);
        return subTree.removePayload(component, remainder);
      }
    }

    /**
     * find value referenced by name
     * @param component the first component of the name
     * @param remainder the rest of the name
     */
    Object getPayload(Object component, AttributeName remainder)
    {
      if (!correctType(component)) throw new IllegalArgumentException();

      Object result = get(component);
      if (result == null)
        return null;

      if (remainder.getComponentCount() == 0)
      {
        if (result instanceof AttributeSetNode)
          return ((AttributeSetNode)result).getPayload();
        else
          return ((Payload) result).getValue();
      }
      else // more to come
      {
        if (!(result instanceof AttributeSetNode)) 
          throw new IllegalArgumentException();
        AttributeSetNode subTree = (AttributeSetNode) result;

        component = remainder.getComponent(0);
        remainder = 
          com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(remainder);
        return subTree.getPayload(component, remainder);
      }
    }

    void removeNode(Object component, AttributeName remainder)
    {
      if (!correctType(component)) throw new IllegalArgumentException();

      // On the last component the entry is removed. The lookup that follows then finds nothing and
      // returns, so the whole subtree goes with it.
      if (remainder.getComponentCount() == 0)
      {
        // delete it if it's here.
        remove(component);
      }

      Object result = get(component);
      if (result == null)
        return;

      // An intermediate Payload has no children to descend into, so the path is rejected.
      if (!(result instanceof AttributeSetNode)) 
        throw new IllegalArgumentException();
      AttributeSetNode subTree = (AttributeSetNode) result;

      component = remainder.getComponent(0);
      remainder = 
        com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(remainder);
      subTree.removeNode(component, remainder);
    }

    /**
     * @param component the first component of the name
     * @param remainder the rest of the name
     * @param value the payload object
     */
    void insertPayload(Object component, AttributeName remainder, Object value)
    {      
      if (!correctType(component)) throw new IllegalArgumentException();

      Object result = get(component);
      if( remainder.getComponentCount() == 0 ) // we're here.
      {
        // At the last component an existing node keeps its children and only its payload is
        // replaced. Otherwise the entry becomes a Payload, replacing any earlier one.
        if( (result != null) && (result instanceof AttributeSetNode))
        {
          ((AttributeSetNode)result).insertPayload(value);
        }
        else
          put(component, new Payload(value));
        return;
      }
      
      // The next component's type decides what kind of child is made: an Integer makes a list
      // node, which accepts only Integer keys, and a String makes a set node. Example: inserting
      // under "a", 0 into an empty root puts a list node at "a" and a Payload under 0 inside it.
      Object nextComponent = remainder.getComponent(0);

      if (result == null) // we're not here.
      {
        if (nextComponent instanceof Integer)
          result = new AttributeListNode(m_level+1);
        else
          result = new AttributeSetNode(m_level+1);
        put(component, result);
      }
      else if (result instanceof Payload)
      {
        // we're here but more down to go.
        AttributeSetNode subTree;

        if (nextComponent instanceof Integer)
          subTree = new AttributeListNode(m_level+1);
        else
          subTree = new AttributeSetNode(m_level+1);

        // A value already stored at this component is moved into the new node's own payload, so
        // getPayload on the shorter name still finds it after the longer name is added.
        subTree.insertPayload(((Payload) result).getValue()); // save payload
        put(component, subTree);
        result = subTree;
      }

      AttributeSetNode subTree = (AttributeSetNode) result;
      component = nextComponent;
      remainder = com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(remainder);
      subTree.insertPayload(component, remainder, value);
    }

    boolean correctType(Object component)
    {
      // Set nodes accept only String components, and every node method taking a component throws
      // IllegalArgumentException on any other type.
      return (component instanceof String);
    }
  }

  private final class AttributeListNode extends AttributeSetNode
  {    
    AttributeListNode(){this(0);}

    AttributeListNode(int level){super(level);}

    boolean correctType(Object component)
    {
      // List nodes index their items by Integer, so String components are rejected here.
      return (component instanceof Integer);
    }
  }
}
