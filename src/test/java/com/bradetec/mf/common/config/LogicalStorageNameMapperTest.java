/*
 * Exercises LogicalStorageNameMapper, which pairs logical path names with storage names one to
 * one: lookups in both directions, prefix scans, renames, deletes, clones, corrections, and the
 * walkthrough that main prints. The asserts show that logical names match regardless of case and
 * are returned as first stored, and that changes made after a clone do not reach the clone.
 */
package com.bradetec.mf.common.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LogicalStorageNameMapperTest
{
    @Test
    void mapsScansRenamesDeletesAndClones()
    {
        LogicalStorageNameMapper mapper = new LogicalStorageNameMapper();
        mapper.set("/a1/b1/l1", "/V1");
        mapper.set("/a1/b1/l2", "/V2");
        mapper.set("/a1/b2/l3", "/V3");
        // "/A1/b1/L1" finds the entry stored as "/a1/b1/l1", so logical lookup ignores case.
        assertEquals("/V1", mapper.logicalToStorage("/A1/b1/L1"));
        assertEquals("/a1/b1/l2", mapper.storageToLogical("/V2"));
        // scan returns the storage names under a logical prefix: l1 and l2 under /a1/b1, but not
        // l3 under /a1/b2.
        assertArrayEquals(new String[] { "/V1", "/V2" }, mapper.scan("/a1/b1"));

        LogicalStorageNameMapper copy = (LogicalStorageNameMapper) mapper.clone();
        // Renaming the /a1 prefix moves all three entries and returns their storage names; the old
        // logical names then resolve to null.
        assertArrayEquals(new String[] { "/V1", "/V2", "/V3" }, mapper.rename("/a1", "/x1"));
        assertEquals("/x1/b2/l3", mapper.storageToLogical("/V3"));
        assertNull(mapper.logicalToStorage("/a1/b2/l3"));

        assertArrayEquals(new String[] { "/V1", "/V2" }, mapper.deleteByLogicalName("/x1/b1"));
        assertNull(mapper.storageToLogical("/V1"));
        assertEquals(1, mapper.size());
        // The clone was taken before the rename and the delete, so it keeps all three original
        // mappings.
        assertEquals("/a1/b1/l1", copy.storageToLogical("/V1"));
        assertEquals(3, copy.size());
    }

    @Test
    void setKeepsTheMappingOneToOne()
    {
        LogicalStorageNameMapper mapper = new LogicalStorageNameMapper();
        mapper.set("/a/l1", "/V1");
        // The same pair, differing only in the case of the logical name, is accepted again without
        // adding an entry.
        mapper.set("/A/L1", "/V1");
        // A second logical name for /V1, a second storage name for /a/l1, and a logical name
        // without a leading slash each throw and leave the mapper unchanged.
        assertThrows(RuntimeException.class, () -> mapper.set("/a/l9", "/V1"));
        assertThrows(RuntimeException.class, () -> mapper.set("/a/l1", "/V9"));
        assertThrows(RuntimeException.class, () -> mapper.set("a/l2", "/V2"));
        assertNull(mapper.logicalToStorage("/a/l9"));
        assertEquals(1, mapper.size());

        mapper.set("/a/l1/sub", "/V2");
        // Deleting by storage name removes only that exact entry; /a/l1/sub keeps its mapping.
        assertEquals("/a/l1", mapper.deleteByStorageName("/V1"));
        assertEquals("/V2", mapper.logicalToStorage("/a/l1/sub"));
        assertArrayEquals(new String[] { "/V2" }, mapper.scan("/a"));
    }

    @Test
    void applyCorrectionsRemapsAndDrops()
    {
        LogicalStorageNameMapper mapper = new LogicalStorageNameMapper();
        mapper.set("/a/l1", "/V1");
        mapper.set("/a/l2", "/V2");
        java.util.HashMap corrections = new java.util.HashMap();
        // Corrections map a storage name to its new logical name; a null value drops the entry.
        corrections.put("/V1", "/b/l1");
        corrections.put("/V2", null);
        mapper.applyCorrections(corrections);
        assertEquals("/V1", mapper.logicalToStorage("/b/l1"));
        assertNull(mapper.logicalToStorage("/a/l1"));
        assertNull(mapper.storageToLogical("/V2"));

        mapper.set("/c/l4", "/V4");
        corrections.clear();
        // /V3 is not mapped, and /b/l1 already belongs to /V1; this correction throws, and the
        // asserts show that no mapping changed.
        corrections.put("/V3", "/b/l1");
        assertThrows(RuntimeException.class, () -> mapper.applyCorrections(corrections));
        assertEquals("/V1", mapper.logicalToStorage("/b/l1"));
        assertEquals("/V4", mapper.logicalToStorage("/c/l4"));
        assertNull(mapper.storageToLogical("/V3"));
        assertEquals(2, mapper.size());
    }

    @Test
    void mainPrintsEachStep() throws Exception
    {
        // main writes to System.out, so the stream is swapped for a buffer and restored in finally
        // even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try
        {
            LogicalStorageNameMapper.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        String text = bytes.toString();
        assertTrue(text.contains("/a1/b1/l1 logical: /V1"));
        assertTrue(text.contains("REMOVE: /x1/b2/l3"));
        assertTrue(text.contains("RENAMED: /V1 /a1/b1/x1"));
        assertTrue(text.contains("REMOVED ITEM: /V2"));
    }
}
