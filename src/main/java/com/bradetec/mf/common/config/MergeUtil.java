/*
 * Merges attribute changes from a source directory element into a target element in place.
 * mergeModifications first runs mergeAddAndSet over the source's attribute tree, adding or
 * overwriting values and rebuilding nested sets and lists together with their type definitions.
 * Unless deletes are skipped, deleteDeletedElements then removes from the target any attribute the
 * source lacks. Nested sets whose types match are merged recursively, while sets with other types
 * and values of another kind are replaced whole. isEqual and equalHelper compare structures, so a
 * list that has not changed is not rebuilt.
 */
package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.impl.Util;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Utilities for merging attribute changes, deleted and set.
 */

public class MergeUtil 
{

  public static void mergeModifications(IDirElement target, IDirElement source)
      throws ReadOnlyException, AttributeSetTypeException, ConfigException
  {
    // Delegates with skipDeletes false, so attributes the source lacks are also removed from the
    // target.
    mergeModifications(target, source, false);
  }

// --------------------------------------------------------------------------
  
  public static void mergeModifications(IDirElement target, 
                                        IDirElement source,
                                        boolean skipDeletes)
    throws ReadOnlyException, AttributeSetTypeException, ConfigException
  {
    IAttributeSet sourceAttrs = source.getAttributes();
    IAttributeSet targetAttrs = target.getAttributes();

    // Adding and setting runs before deleting. Afterwards, wherever the source holds a set under a
    // key, the target holds a set too, and the cast in the recursive delete pass relies on that.
    mergeAddAndSet(targetAttrs, sourceAttrs);

    // With skipDeletes true the merge only adds and overwrites, so target attributes missing from
    // the source survive. Names the source marks as deleted are still removed inside
    // mergeAddAndSet.
    if (!skipDeletes)
      deleteDeletedElements(targetAttrs, sourceAttrs);
  }

// --------------------------------------------------------------------------

  static private void 
    deleteDeletedElements(IAttributeSet targetAttrs, IAttributeSet sourceAttrs)
      throws ReadOnlyException, AttributeSetTypeException, ConfigException
  {
    // Walks the target's names: any name the source lacks at this level is deleted, and names
    // holding sets in both are descended into. Example: target {a, b:{x, y}} with source {a,
    // b:{x}} leaves target {a, b:{x}}.
    HashMap myAttrs = targetAttrs.getAttributes();
    Iterator myKeys = myAttrs.keySet().iterator();

    while (myKeys.hasNext())
    {
      String key = (String) myKeys.next();

      // special case MF system attributes for now.  (extend to use wildcard
      // type processing to do this in a more general way)
      if (key.equals("_MF_SYSTEM_ATTRIBUTES"))  
        continue;

      Object srcObj = sourceAttrs.getAttribute(key);
      Object targetObj = targetAttrs.getAttribute(key);

      //  if it's absent from the source, it was deleted.
      if (srcObj == null) 
        targetAttrs.deleteAttribute(key);  
      else if (srcObj instanceof IAttributeSet)
        deleteDeletedElements((IAttributeSet) targetObj, (IAttributeSet) srcObj);
    }
  }

// --------------------------------------------------------------------------

  static public void mergeAddAndSet(IAttributeSet targetAttrs, 
                                    IAttributeSet sourceAttrs)
    throws ReadOnlyException, AttributeSetTypeException, ConfigException
  {
    // The target's current value puts each source name into one of three cases: absent (build a
    // copy), same structure kind (merge or overwrite) or a different kind (delete, then rebuild).
    // Example: target {a:1, b:{x:1}} and source {a:2, b:{x:1, y:2}} with equal set types sets a to
    // 2, then recurses into b and adds y.
    HashMap attrs = sourceAttrs.getAttributes();
    Iterator keys = attrs.keySet().iterator();

    while (keys.hasNext())
    {
      String key = (String) keys.next();
      Object srcObj = attrs.get(key);
      Object targetObj = targetAttrs.getAttribute(key);

      if (targetObj == null)
      {
        // need to do a 'add' of the srcObj to targetAttrs.
        // if it's an attribute set type, we should do an fairly structural
        // add.
        if (srcObj instanceof IAttributeSet)
        {
          // A missing set is created under the key with the type the target resolves for the
          // source set's type name. It is then filled recursively with the source's contents.
          IAttributeSet realSrcObj = (IAttributeSet) srcObj;
          IAttributeSetType srcType = 
            targetAttrs.getAttributeSetType(realSrcObj.getTypeName());
          IAttributeSet newSet  = createNewSet(key, targetAttrs, realSrcObj, srcType);
          setAttributeSet(newSet, realSrcObj);          
        }
        else if (srcObj instanceof IAttributeList)
        {
          // A missing list is created under the key, and its items are copied in source order.
          IAttributeList realSrcObj = (IAttributeList) srcObj;
          IAttributeList newList = createNewList(key, targetAttrs, realSrcObj);
          setAttributeList(newList, realSrcObj);
        }
        else
          targetAttrs.setObjectAttribute(key, srcObj);
      }
      else // targetObj is Non null, de merge of structures below...
      {
        if (srcObj instanceof IAttributeSet)
        {
          if (targetObj instanceof IAttributeSet)
          {
            // Equal type collections let the merge descend in place, keeping target attributes
            // that the source does not mention at this stage.
            if (((ITypeCollection) targetObj).typesEqual((ITypeCollection) srcObj))
            {
              // structure matches types, lets recurse our merge.
              mergeAddAndSet((IAttributeSet) targetObj, (IAttributeSet) srcObj);
            }
            else
            {
              // delete and re-add to get types set and values set.
              targetAttrs.deleteAttribute(key);
              // Different type definitions cannot be merged, so the old set has been dropped and a
              // full copy of the source set, types included, is built in its place.
              IAttributeSet realSrcObj = (IAttributeSet) srcObj;
              IAttributeSetType srcType = 
                targetAttrs.getAttributeSetType(realSrcObj.getTypeName());
              IAttributeSet newSet  = createNewSet(key, targetAttrs, realSrcObj, srcType);
              setAttributeSet(newSet, realSrcObj);  
            }
          }
          else
          {
            // set over the top of a non-set.            
            targetAttrs.deleteAttribute(key);
            // A scalar or list is being replaced by a set: the old value was removed first, then
            // the set is copied as in the absent case.
            IAttributeSet realSrcObj = (IAttributeSet) srcObj;
            IAttributeSetType srcType = 
                targetAttrs.getAttributeSetType(realSrcObj.getTypeName());
            IAttributeSet newSet  = createNewSet(key, targetAttrs, realSrcObj, srcType);
            setAttributeSet(newSet, realSrcObj);
          }
        }
        else if (srcObj instanceof IAttributeList)
        {
          if (targetObj instanceof IAttributeList)
          {
            // Lists are compared by types and then item by item, and an equal list is left as it
            // is, which avoids a rebuild.
            IAttributeList realSrcObj = (IAttributeList) srcObj;
            // only do work if the lists differ.
            if (!isEqual(realSrcObj, (IAttributeList) targetObj))
            {
              // A differing list is created again from the source through createAttributeList
              // under the same key and refilled item by item.
              IAttributeList newList = createNewList(key, targetAttrs, realSrcObj);
              setAttributeList(newList, realSrcObj);
            }
          }
          else
          {
            // non-list deleted and replaced with a list.
            targetAttrs.deleteAttribute(key);
            // The non-list value was removed just above, so the list is created fresh under the
            // key.
            IAttributeList realSrcObj = (IAttributeList) srcObj;
            IAttributeList newList = createNewList(key, targetAttrs, realSrcObj);
            setAttributeList(newList, realSrcObj);
          }
        }
        else
        {
          // atomic last
          targetAttrs.setObjectAttribute(key, srcObj);
        }
      }      
    }

    // After adding and setting, names the source itself flags as deleted are removed from the
    // target at this level. Recursive calls handle the flags of their own level.
    String [] markedDeletes = sourceAttrs.mergeUtilHint_getAttributesMarkedDeleted();

    for (int i=0; i<markedDeletes.length; i++)
      targetAttrs.deleteAttribute(markedDeletes[i]);

  }

// --------------------------------------------------------------------------

  static private boolean isEqual(IAttributeList src, IAttributeList target)
  {
    // Lists are equal only when their types match, their sizes match and every pair of items at
    // the same index compares equal through equalHelper, both ways round. The first mismatch ends
    // the scan.
    boolean equal = true;

    // check that the types are the same.
    if (!src.typesEqual(target))
    {
      equal = false;
    }
    else // same types
    {  
      // recurse manually.
      ArrayList srcItems = src.getItems();
      ArrayList trgItems = target.getItems();

      int sz = srcItems.size();

      if (sz != trgItems.size())
      {
        equal = false;        
      }
      else
      {
        for (int i=0; i<sz; i++)
        {
          if (!equalHelper(srcItems.get(i), trgItems.get(i)) || !equalHelper(trgItems.get(i), srcItems.get(i)))
          {
            equal = false;
            break;
          }
        }
      }
    }
    return equal;
  }

// --------------------------------------------------------------------------

  static public boolean isEqual(IAttributeSet src, IAttributeSet target)
  {
    // Type collections are compared first, then type names: two nulls count as equal, and one null
    // against a name counts as unequal. Sets whose type names are equal then compare attributes.
    boolean equal = true;

    // check that the types are the same.
    if (!src.typesEqual(target))
    {
      equal = false;
    }
    else // same type names.
    {  
      String sTypeName = src.getTypeName();
      String tTypeName = target.getTypeName();

      if (sTypeName == null)
      {
        if (tTypeName != null)
          equal = false;
      }
      else if (tTypeName == null)
      {
        if (sTypeName != null)
          equal = false;
      }
      else if (!sTypeName.equals(tTypeName))
        equal = false;
      if (equal)  //  isEqual if all of target's attributes are in src.
      {
        // Only target's names are iterated, so this checks that target is contained in src.
        // Example: src {a:1, b:2} against target {a:1} gives true, while swapping the two gives
        // false because b is missing.
        HashMap tAttrs = target.getAttributes();
        Iterator tKeys = tAttrs.keySet().iterator();            
        while (tKeys.hasNext())
        {
          String tKey = (String) tKeys.next();
          Object tObj = tAttrs.get(tKey);            
          Object sObj = src.getAttribute(tKey);

          if (sObj == null)
          {
            equal = false;
            break;                
          }
          else
          {
            // recurse manually.
            if (!equalHelper(sObj, tObj))
            {
              equal = false;
              break;
            }
          
          }
        }
      }
    }
    return equal;
  }

// --------------------------------------------------------------------------

  static private boolean equalHelper(Object sObj, Object tObj)
  {
    // Dispatches on the kind of tObj. Sets and lists must meet the same kind in sObj and are
    // compared recursively, a mismatch of kinds yields false, and any other value goes to
    // Util.atomicAndEqual.
    boolean equal = true;

    if (tObj instanceof IAttributeSet)
    {
      if (!(sObj instanceof IAttributeSet))
        equal = false;
      else
      {
        return isEqual(((IAttributeSet)sObj), (IAttributeSet)tObj);
      }
    }
    else if (tObj instanceof IAttributeList)
    {
      if (!(sObj instanceof IAttributeList))
        equal = false;
      else
      {
        return isEqual(((IAttributeList)tObj), (IAttributeList)sObj);
      }
    }
    else
    {
      // object to object comparision
      if (!Util.atomicAndEqual(sObj, tObj))
        equal = false;
    }
    return equal;
  }

// --------------------------------------------------------------------------

  static private 
    void setAttributeSet(IAttributeSet target, IAttributeSet src)
      throws ReadOnlyException, AttributeSetTypeException, ConfigException
  {
    // Copies every source attribute into a freshly created set. Nested sets and lists are created
    // under the same names with their types and filled recursively, and other values are set
    // directly.
    HashMap attrs = src.getAttributes();
    Iterator keys = attrs.keySet().iterator();

    while (keys.hasNext())
    {
      String key = (String) keys.next();
      Object srcObj = src.getAttribute(key);

      if (srcObj instanceof IAttributeSet)
      {
        IAttributeSet realSrcObj = (IAttributeSet) srcObj;
        IAttributeSetType srcType = 
          target.getAttributeSetType(realSrcObj.getTypeName());
        IAttributeSet newSet  = createNewSet(key, target, realSrcObj, srcType);
        setAttributeSet(newSet, realSrcObj);
      }
      else if (srcObj instanceof IAttributeList)
      {
        IAttributeList realSrcObj = (IAttributeList) srcObj;
        IAttributeList newList = createNewList(key, target, realSrcObj);
        setAttributeList(newList, realSrcObj);
      }
      else
        target.setObjectAttribute(key, srcObj);
    }
  }

  // --------------------------------------------------------------------------

  static private void setAttributeList(IAttributeList target, IAttributeList src)
    throws ReadOnlyException, AttributeSetTypeException, ConfigException
  {
    // Items are appended to target in source order, so indexes line up. Nested sets and lists
    // become new items that are filled recursively.
    ArrayList items = src.getItems();
    Object item;    
    
    for (int i=0; i < items.size(); i++)    
    {
      item = items.get(i);

      if (item instanceof IAttributeSet)
      {
        IAttributeSet realSrcObj = (IAttributeSet) item;
        IAttributeSetType srcType = 
          target.getAttributeSetType(realSrcObj.getTypeName());
        IAttributeSet newSet  = createNewSet(target, realSrcObj, srcType);
        setAttributeSet(newSet, realSrcObj);
      }
      else if (item instanceof IAttributeList)
      {
        IAttributeList realSrcObj = (IAttributeList) item;
        IAttributeList newList = createNewList(target, realSrcObj);
        setAttributeList(newList, realSrcObj);
      }
      else
        target.addObjectItem(item);
    }
  }
  
// --------------------------------------------------------------------------
  
  static private 
    IAttributeList createNewList(String key, 
                                 IAttributeSet targetSet, 
                                 IAttributeList src)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException
  {    
    // Creates the list under key in the target set; the caller fills it afterwards with
    // setAttributeList.
    return targetSet.createAttributeList(key);    
  }

  // --------------------------------------------------------------------------

  static private 
    IAttributeList createNewList(IAttributeList target,
                                 IAttributeList src)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException
  {    
    // Appends an empty list as the next item of target; setAttributeList fills it afterwards.
    return target.addNewAttributeListItem();    
  }
  
  // --------------------------------------------------------------------------
  
  static private 
    IAttributeSet createNewSet(String key, 
                               IAttributeSet targetSet, 
                               IAttributeSet src,
                               IAttributeSetType srcType)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException
  {
    // The set is created under key with the type the caller resolved. It then receives copies of
    // src's type definitions before setAttributeSet fills it, because that fill looks up nested
    // set types by name on the new set.
    IAttributeSet newSet = targetSet.createAttributeSet(key, srcType);
    createNewSetType(newSet, src);
    return  newSet;
  }

  // --------------------------------------------------------------------------
  
  static private 
    IAttributeSet createNewSet(IAttributeList list, 
                               IAttributeSet src,
                               IAttributeSetType srcType)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException
  {
    // Works as the keyed version does, but the set is appended as the next item of list.
    IAttributeSet newSet = list.addNewAttributeSetItem(srcType);
    createNewSetType(newSet, src);
    return  newSet;
  }

  // --------------------------------------------------------------------------
  
  static private
      void createNewSetType(ITypeCollection target, ITypeCollection src) 
    throws ReadOnlyException, AttributeSetTypeException, ConfigException
  {
    // Recreates in target every type definition of src. Each type name gets a new type in target,
    // and that type receives each attribute name of the source type; both loops run from the last
    // entry to the first.
    String [] srcTypeNames = src.getAllTypeNames();
    
    for (int i = srcTypeNames.length - 1; i >= 0; i-- )
    {
      IAttributeSetType targetType = target.createAttributeSetType(srcTypeNames[i]);      
      
      IAttributeSetType srcType = src.getAttributeSetType(srcTypeNames[i]);
      
      String [] attrNames = srcType.getAttributeNames();
      
      for (int j = attrNames.length - 1; j >= 0; j--)
      {
        targetType.addAttributeName(attrNames[j]);        
      }
    }
  }
}
