package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.NameMapperPathException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Maps names to payloads in a tree with one node per name component. Components match ignoring
 * case and keep the spelling they were first set with. A node may hold a payload and children at
 * once. scan, rename and remove act on the whole subtree under a name and return its payloads,
 * in name order, with their full names.
 */
public final class NameMapper
{
    private Node m_root = new Node("");

    /**
     * A payload with the full name it is mapped under.
     */
    public static final class NamedPayLoad
    {
        private String m_name;
        private Object m_payload;

        NamedPayLoad(String name, Object payload)
        {
            m_name = name;
            m_payload = payload;
        }

        public String getName()
        {
            return m_name;
        }

        public Object getPayload()
        {
            return m_payload;
        }
    }

    private static final class Node
    {
        String m_component;
        Object m_payload;
        TreeMap m_children = new TreeMap();

        Node(String component)
        {
            m_component = component;
        }
    }

    /**
     * @return the payload mapped under the name, or null
     */
    public Object get(EntityName name)
    {
        Node node = find(name.getComponents(), name.getComponents().length);
        return node == null ? null : node.m_payload;
    }

    /**
     * Maps the payload under the name, replacing any payload there.
     */
    public void set(EntityName name, Object payload)
    {
        Node node = m_root;
        String[] components = name.getComponents();
        for (int i = 0; i < components.length; i++)
        {
            Node child = (Node) node.m_children.get(components[i].toLowerCase());
            if (child == null)
            {
                child = new Node(components[i]);
                node.m_children.put(components[i].toLowerCase(), child);
            }
            node = child;
        }
        node.m_payload = payload;
    }

    /**
     * @return the payloads under the name, or null when nothing is mapped there
     */
    public NamedPayLoad[] scan(EntityName name)
    {
        Node node = find(name.getComponents(), name.getComponents().length);
        return node == null ? null : collect(node, name.getParent(), new ArrayList());
    }

    /**
     * Removes the name and everything under it.
     * @return the removed payloads with their names, or null when nothing is mapped there
     */
    public NamedPayLoad[] remove(EntityName name)
    {
        NamedPayLoad[] result = scan(name);
        if (result != null)
            detach(name.getComponents());
        return result;
    }

    /**
     * Moves the name and everything under it to the new name.
     * @return the moved payloads with their new names, or null when nothing is mapped at the old
     * name
     * @throws NameMapperPathException if the new name is taken or lies under the old one
     */
    public NamedPayLoad[] rename(EntityName oldName, EntityName newName)
    {
        String[] oldComponents = oldName.getComponents();
        String[] newComponents = newName.getComponents();
        Node node = find(oldComponents, oldComponents.length);
        if (node == null)
            return null;
        Node existing = find(newComponents, newComponents.length);
        if (existing != null)
            throw new NameMapperPathException("Name already mapped: " + newName, newName.toString(), existing.m_payload);
        if (newName.toString().toLowerCase().startsWith(oldName.toString().toLowerCase() + "/") || oldComponents.length == 0)
            throw new NameMapperPathException("Cannot move a name under itself: " + newName, newName.toString(), node.m_payload);

        detach(oldComponents);
        Node parent = m_root;
        for (int i = 0; i < newComponents.length - 1; i++)
        {
            Node child = (Node) parent.m_children.get(newComponents[i].toLowerCase());
            if (child == null)
            {
                child = new Node(newComponents[i]);
                parent.m_children.put(newComponents[i].toLowerCase(), child);
            }
            parent = child;
        }
        node.m_component = newName.getBaseName();
        parent.m_children.put(node.m_component.toLowerCase(), node);
        return collect(node, newName.getParent(), new ArrayList());
    }

    private Node find(String[] components, int count)
    {
        Node node = m_root;
        for (int i = 0; i < count && node != null; i++)
            node = (Node) node.m_children.get(components[i].toLowerCase());
        return node;
    }

    /**
     * Unhooks the node of the name from its parent, and drops the ancestors left with neither
     * payload nor children; the root itself is only emptied.
     */
    private void detach(String[] components)
    {
        if (components.length == 0)
        {
            m_root = new Node("");
            return;
        }
        for (int depth = components.length; depth > 0; depth--)
        {
            Node parent = find(components, depth - 1);
            parent.m_children.remove(components[depth - 1].toLowerCase());
            if (parent.m_payload != null || !parent.m_children.isEmpty())
                break;
        }
    }

    private static NamedPayLoad[] collect(Node node, String parentName, ArrayList result)
    {
        String name = parentName.endsWith("/") ? parentName + node.m_component : parentName + '/' + node.m_component;
        if (node.m_component.length() == 0)
            name = "/";
        if (node.m_payload != null)
            result.add(new NamedPayLoad(name, node.m_payload));
        Iterator children = node.m_children.values().iterator();
        while (children.hasNext())
            collect((Node) children.next(), name, result);
        return (NamedPayLoad[]) result.toArray(new NamedPayLoad[result.size()]);
    }
}
