/*
 * Keeps a one-to-one mapping between logical and storage names in two indexes that must stay in
 * step. A HashMap goes from storage name to logical name, and a NameMapper goes from the parsed
 * logical EntityName to the storage name. set checks both sides before inserting into both.
 * rename, deleteByLogicalName and scan work through NameMapper, then patch the HashMap from the
 * payloads it returns, while deleteByStorageName works in the other direction. The HashMap is the
 * only state copied or serialized: clone, applyCorrections and readObject rebuild the NameMapper
 * by replaying set over it. Every public instance method is synchronized on the mapper.
 */
package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.NameMapper;
import com.bradetec.mx.util.IEmptyArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class LogicalStorageNameMapper implements Serializable
{
    /**
     * Demonstration that maps three logical names to /V1../V3, corrects /V1 and then restores it,
     * scans, renames the /a1 prefix and deletes by storage name. It then remaps, renames one name
     * and deletes by the logical prefix /a1/b1, printing the state after each step.
     */
    public static void main(String[] args) throws Exception
    {
        LogicalStorageNameMapper mapper = new LogicalStorageNameMapper();
        String l1 = "/a1/b1/l1";
        String l2 = "/a1/b1/l2";
        String l3 = "/a1/b2/l3";
          
        String oldPath = "/a1";
        String newPath = "/x1";
        
        mapper.set(l1, "/V1");
        mapper.set(l2, "/V2");
        mapper.set(l3, "/V3");

        // Pointing /V1 at another logical name and then back at l1 forces two full rebuilds, each
        // of which must pass set's one-to-one checks.
        HashMap correction = new HashMap();
        correction.put("/V1", "/xxx");
        mapper.applyCorrections(correction);
        
        HashMap restoration = new HashMap();
        restoration.put("/V1", l1);
        mapper.applyCorrections(restoration);
        
        System.out.println(mapper.storageToLogical("/V1") + " logical: " + mapper.logicalToStorage(l1));
        System.out.println(mapper.storageToLogical("/V2") + " logical: " + mapper.logicalToStorage(l2));
        System.out.println(mapper.storageToLogical("/V3") + " logical: " + mapper.logicalToStorage(l3));
        
        String[] results = mapper.scan("/a1/b1");
        for(int i = 0; i < results.length; i++)
        {
            System.out.println(results[i]);
        }
        System.out.println();
        
        // Renames the whole /a1 prefix; the printed results are the storage names of the entries
        // NameMapper renamed.
        results = mapper.rename(oldPath, newPath);

        for(int i = 0; i < results.length; i++)
        {
            System.out.println(results[i]);
        }
        System.out.println();
        
        System.out.println("REMOVE: " + mapper.deleteByStorageName("/V1"));
        System.out.println();

        results = mapper.scan("/");
        for(int i = 0; i < results.length; i++)
        {
            System.out.println(results[i]);
        }
        System.out.println();

        System.out.println("REMOVE: " + mapper.deleteByStorageName("/V2"));
        System.out.println();

        results = mapper.scan("/");
        for(int i = 0; i < results.length; i++)
        {
            System.out.println(results[i]);
        }
        System.out.println();

        System.out.println("REMOVE: " + mapper.deleteByStorageName("/V3"));
        System.out.println();

        results = mapper.scan("/");
        for(int i = 0; i < results.length; i++)
        {
            System.out.println(results[i]);
        }
        System.out.println();
        
        l1 = "/a1/b1/l1";
        l2 = "/a1/b1/l2";
        l3 = "/a2/b2/l3";
        
        mapper.set(l1, "/V1");
        mapper.set(l2, "/V2");
        mapper.set(l3, "/V3");

        System.out.println(mapper.logicalToStorage(l1) + " " + mapper.storageToLogical("/V1"));
        System.out.println(mapper.logicalToStorage(l2) + " " + mapper.storageToLogical("/V2"));
        System.out.println(mapper.logicalToStorage(l3) + " " + mapper.storageToLogical("/V3"));
        System.out.println();

        results = mapper.scan("/");
        for(int i = 0; i < results.length; i++)
        {
            System.out.println(results[i] + " " + mapper.storageToLogical(results[i]));
        }
        System.out.println();
        
        String[] renames = mapper.rename("/a1/b1/l1", "/a1/b1/x1");
        for(int i = 0; i < renames.length; i++)
        {
            System.out.println("RENAMED: " + renames[i] + " " + mapper.storageToLogical(renames[i]));
        }
        System.out.println();
        
        System.out.println("REMOVING...");
        results = mapper.scan("/a1/b1");
        for(int i = 0; i < results.length; i++)
        {
            System.out.println("NAME: " + results[i] + " " + mapper.storageToLogical(results[i]));
        }
        System.out.println();
        
        // Runs right after a scan of the same prefix, so the removed items can be compared with
        // the names just printed.
        String[] removeItems = mapper.deleteByLogicalName("/a1/b1");
        
        for(int i = 0; i < removeItems.length; i++)
        {
            System.out.println("REMOVED ITEM: " + removeItems[i]);
        }
        System.out.println();
        
        results = mapper.scan("/");
        for(int i = 0; i < results.length; i++)
        {
            System.out.println("NAME: " + results[i] + " " + mapper.storageToLogical(results[i]));
        }
    }
    

    /**
     * Counts storage names; the null guard returns 0, although init always assigns the map.
     */
    public synchronized int size()
    {
        return m_storageToLogical == null ? 0 : m_storageToLogical.size();
    }
    
    public LogicalStorageNameMapper()
    {
        init();
    }
    
    /**
     * Replaces both indexes with empty ones; rebuild paths call it first so that set checks each
     * pair only against pairs already replayed.
     */
    private void init()
    {
        m_storageToLogical = new HashMap();
        m_logicalToStorage = new NameMapper();
    }
    
    private HashMap m_storageToLogical;
    private NameMapper m_logicalToStorage;
    
    /**
     * The serial form is set by writeObject and readObject and holds only the storage-to-logical
     * HashMap.
     */
    private static final long serialVersionUID = 0;
    

    
    /**
     * Returns a copy of the storage-to-logical map.
     */
    public synchronized HashMap getStorageToLogicalMap()
    {
        // A shallow copy: adding or removing entries in it leaves the mapper untouched.
        return (HashMap)m_storageToLogical.clone();
    }

    /**
     * Each key is a storage name; a non-null value replaces its logical name and a null value
     * drops it. For example, {"/V1": "/xxx"} with /a1/b1/l1 mapped to /V1 leaves /V1 mapped to
     * /xxx, and /a1/b1/l1 is unmapped after the rebuild.
     */
    public synchronized void applyCorrections(HashMap map)
    {
        // A copy: the live maps stay as they are until the corrected map has been replayed.
        HashMap hashCopy = (HashMap)m_storageToLogical.clone();
        HashMap storageToLogical = m_storageToLogical;
        NameMapper logicalToStorage = m_logicalToStorage;

        Iterator keys = map.keySet().iterator();
        while (keys.hasNext())
        {
            String storageName = (String)keys.next();
            String logicalName = (String)map.get(storageName);
            if( logicalName != null )
                hashCopy.put(storageName, logicalName);
            else
                hashCopy.remove(storageName);
        }
        // Without init, set would find each storage name already present but its logical side
        // missing, and throw. With it, a corrected map that maps two storage names to one logical
        // name makes set throw partway; the mapper then gets its former maps back.
        init();
        try
        {
            constructFromStorageLogicalMap(hashCopy);
        }
        catch (RuntimeException e)
        {
            m_storageToLogical = storageToLogical;
            m_logicalToStorage = logicalToStorage;
            throw e;
        }
    }
    
    /**
     * Maps the logical name to the storage name. Neither may be mapped yet,
     * unless they are already mapped to each other.
     */
    public synchronized void set(String logicalName, String storageName)
    {
        String insertionText = NEWLINE + "Inserting LOGICAL: " + logicalName + " STORAGE: " + storageName + NEWLINE;
        // Null on either side is rejected before any lookup, so neither index is touched.
        if(logicalName == null || storageName == null)
            throw new RuntimeException("Storage and logical must not be null. " + insertionText);
        
        // The logical side is looked up by EntityName, so its matching follows EntityName, while
        // the storage side uses plain String equality.
        final EntityName ename = getEntityName(logicalName);
        final String existingLogicalName = (String)m_storageToLogical.get(storageName);
        final String existingStorageName = (String)m_logicalToStorage.get(ename);
                
        // Insert both or fail
        if(existingLogicalName == null && existingStorageName == null)
        {
            // Neither name is mapped, so the pair goes into both indexes.
            m_storageToLogical.put(storageName, logicalName);
            m_logicalToStorage.set(ename, storageName);            
        }
        else if(existingLogicalName == null || existingStorageName == null)
        {
            // Exactly one side is mapped. For example, with /a1/b1/l1 mapped to /V1,
            // set("/a1/b1/l9", "/V1") finds a logical name for /V1 but no storage name for l9, and
            // throws.
            throw new RuntimeException(insertionText + existingErrorMessage(existingLogicalName, existingStorageName));
        }
        // an existing mapping must match the new one
        else if(!existingLogicalName.toLowerCase().equals(logicalName.toLowerCase()) ||
                 !existingStorageName.equals(storageName))
        {
            // Logical names are compared ignoring case and storage names exactly; repeating an
            // existing pair passes both tests and changes nothing.
            throw new RuntimeException(insertionText + existingErrorMessage(existingLogicalName, existingStorageName));
        }

    }

    /**
     * NameMapper renames the logical entries and returns each affected one with its storage name
     * as payload and its new name. A null result becomes an empty array, so callers never get
     * null.
     */
    public synchronized String[] rename(String oldLogicalName, String newLogicalName)
    {
        final NameMapper.NamedPayLoad[] nps = m_logicalToStorage.rename(getEntityName(oldLogicalName),
                                                             getEntityName(newLogicalName));
        if(nps == null)
            return IEmptyArray.EMPTY_STRING_ARRAY;
        
        final String[] result = new String[nps.length];
        for(int i = 0; i < nps.length; i++)
        {
            result[i] = (String)nps[i].getPayload();
            // The HashMap is keyed by storage name, so this overwrites the old logical name
            // instead of adding a second entry.
            m_storageToLogical.put(result[i], nps[i].getName());
        }
        return result;
    }
    
    /**
     * @param toRemove storage name to be removed
     * @return logical name 
     */
    public synchronized String deleteByStorageName(String toRemove)
    {
        // An unknown storage name returns null and leaves NameMapper unchanged, since its removal
        // runs only when a logical name was found. NameMapper removes the names under the logical
        // name too; those stay mapped, so they are set again.
        final String logicalDeleted = (String)m_storageToLogical.remove(toRemove);
        if(logicalDeleted != null)
        {
            final NameMapper.NamedPayLoad[] nps = m_logicalToStorage.remove(getEntityName(logicalDeleted));
            for(int i = 0; nps != null && i < nps.length; i++)
                if(!toRemove.equals(nps[i].getPayload()))
                    m_logicalToStorage.set(getEntityName(nps[i].getName()), nps[i].getPayload());
        }
        return logicalDeleted;
    }
    
    public synchronized String[] deleteByLogicalName(String toRemove)
    {
        // Each payload NameMapper returns for the removed name is a storage name, and each is then
        // dropped from the HashMap so both indexes agree.
        final NameMapper.NamedPayLoad[] nps = m_logicalToStorage.remove(getEntityName(toRemove));
        if(nps == null) return IEmptyArray.EMPTY_STRING_ARRAY;
        final String[] result = new String[nps.length];
        for(int i = 0; i < nps.length; i++)
        {
            result[i] = (String)nps[i].getPayload();
            m_storageToLogical.remove(result[i]);
        }
        return result;
    }
    
    public synchronized String storageToLogical(String storageName)
    {
        return (String)m_storageToLogical.get(storageName);
    }
    
    public synchronized String logicalToStorage(String logicalName)
    {
        // Returns null when NameMapper has no value for the name or holds something other than a
        // String there.
        final Object retVal = m_logicalToStorage.get(getEntityName(logicalName));
        if(retVal instanceof String)
            return (String)retVal;
        else
            return null;
    }
    
    public synchronized String[] scan(String logicalNameToScan)
    {
        // Returns the storage names of the entries NameMapper's scan reports, in its order, or an
        // empty array when it returns null.
        final NameMapper.NamedPayLoad[] nps = m_logicalToStorage.scan(getEntityName(logicalNameToScan));
        
        if(nps == null)
            return IEmptyArray.EMPTY_STRING_ARRAY;
        
        final String[] result = new String[nps.length];
        for(int i = 0; i < nps.length; i++)
            result[i] = (String)nps[i].getPayload();
        
        return result;
    }
    
    /**
     * Builds the copy through the constructor and a rebuild from a shallow map copy, so the two
     * mappers share no maps.
     */
    public synchronized Object clone()
    {
        LogicalStorageNameMapper retVal = new LogicalStorageNameMapper();
        HashMap clonedMap = (HashMap)m_storageToLogical.clone();
        retVal.constructFromStorageLogicalMap(clonedMap);
        return retVal;
    }
    
    /**
     * Writes only the storage map; the logical index is derived again on reading.
     */
    private void writeObject(ObjectOutputStream out) throws IOException 
    {
        out.writeObject(m_storageToLogical);
    }
    
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException 
    {
        // The constructor of a Serializable class does not run during deserialization, so the
        // fields start null and must be created before set is replayed.
        init();
        constructFromStorageLogicalMap((HashMap) in.readObject());
    }

    /**
     * Replays set for each entry so that NameMapper is rebuilt and the one-to-one checks are
     * repeated. The caller must first give m_storageToLogical a fresh map, because set checks and
     * fills it.
     */
    private void constructFromStorageLogicalMap(HashMap storageToLogical)
    {
        m_logicalToStorage = new NameMapper();
        
        final Set entries = storageToLogical.entrySet();
        final Iterator it = entries.iterator();
        while (it.hasNext())
        {
            final Map.Entry entry = (Map.Entry)it.next();
            set((String)entry.getValue(), (String) entry.getKey());
        }

        // Adopts the passed map and discards the one set filled; after a full replay, both hold
        // the same pairs.
        m_storageToLogical = storageToLogical;
    }
    

    /**
     * Turns a ConfigException from parsing into a RuntimeException carrying its text, so an
     * unparsable name fails every public method with an unchecked exception.
     */
    private EntityName getEntityName(String entityName)
    {
        try
        {
            return new EntityName(entityName);
        }
        catch (ConfigException e)
        {
            throw new RuntimeException(e.toString());
        }
    }
    

    private static String existingErrorMessage(
        final String existingLogicalName,
        final String existingStorageName)
    {
        return "One-to-One relation violation - " + 
                    "existing LOGICAL:  " + existingLogicalName + 
                    " existing STORAGE: " + existingStorageName;
    }
    
    /**
     * Platform line separator used to frame set's error messages.
     */
    private static final String NEWLINE = System.getProperty("line.separator");
}
