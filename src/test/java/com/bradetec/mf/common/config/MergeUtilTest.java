/*
 * Tests MergeUtil.mergeModifications, which brings a target element's attributes in line with a
 * source element's. Changed and new values are copied, nested sets and list items are merged, and
 * target attributes absent from the source are removed unless skip-deletes is passed as true.
 * Attributes deleted in the source are removed in either case. It also tests isEqual, which per
 * these asserts fails when the second set holds something the first lacks or holds differently.
 * Each element comes from the same ElementFactory call, so source and target share name, type and
 * version.
 */
package com.bradetec.mf.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.List;

import org.junit.jupiter.api.Test;

class MergeUtilTest
{
    private static IDirElement element()
    {
        // Each call returns a new element, so source and target never share attribute objects.
        return ElementFactory.createElement("/e", "T", "1");
    }

    @Test
    void mergeAddsChangesAndDeletes() throws Exception
    {
        IDirElement target = element();
        IAttributeSet t = target.getAttributes();
        t.setStringAttribute("a", "1");
        t.setStringAttribute("gone", "x");
        // The nested set s and list l exist on both sides, so the merge must descend into them and
        // not just copy them over.
        t.createAttributeSet("s", null).setStringAttribute("x", "1");
        t.createAttributeList("l").addObjectItem("1");

        IDirElement source = element();
        IAttributeSet s = source.getAttributes();
        s.setStringAttribute("a", "2");
        s.setStringAttribute("new", "n");
        IAttributeSet nested = s.createAttributeSet("s", null);
        nested.setStringAttribute("x", "1");
        nested.setStringAttribute("y", "2");
        IAttributeList list = s.createAttributeList("l");
        list.addObjectItem("1");
        // The source list gains a new attribute-set item after "1"; the assert below expects it at
        // index 1 in the target.
        list.addNewAttributeSetItem().setStringAttribute("z", "3");

        MergeUtil.mergeModifications(target, source);

        assertEquals("2", t.getAttribute("a"));
        assertEquals("n", t.getAttribute("new"));
        // "gone" is missing from the source, and the two-argument merge does not skip deletes, so
        // it is removed.
        assertNull(t.getAttribute("gone"));
        assertEquals("2", ((IAttributeSet) t.getAttribute("s")).getAttribute("y"));
        List items = ((IAttributeList) t.getAttribute("l")).getItems();
        assertEquals("3", ((IAttributeSet) items.get(1)).getAttribute("z"));
    }

    @Test
    void skipDeletesStillRemovesMarkedAttributes() throws Exception
    {
        IDirElement target = element();
        target.getAttributes().setStringAttribute("keep", "k");
        target.getAttributes().setStringAttribute("drop", "d");
        IDirElement source = element();
        source.getAttributes().setStringAttribute("drop", "d");
        // "drop" is set and then deleted in the source, so its deletion still applies with
        // skip-deletes true, while "keep", which never appears in the source, stays.
        source.getAttributes().deleteAttribute("drop");

        MergeUtil.mergeModifications(target, source, true);

        assertEquals("k", target.getAttributes().getAttribute("keep"));
        assertNull(target.getAttributes().getAttribute("drop"));
    }

    @Test
    void nestedSetMergesInPlaceOrIsReplacedWhenTypesDiffer() throws Exception
    {
        IDirElement target = element();
        target.getAttributes().createAttributeSet("same", null).setStringAttribute("old", "o");
        target.getAttributes().createAttributeSet("typed", null).setStringAttribute("old", "o");
        IDirElement source = element();
        source.getAttributes().createAttributeSet("same", null).setStringAttribute("x", "1");
        IAttributeSet typed = source.getAttributes().createAttributeSet("typed", null);
        // Only the source "typed" set gets a set type, T1; because the types differ, the target
        // set is replaced, losing "old" and gaining T1. "same" is untyped on both sides and is
        // merged in place.
        typed.createAttributeSetType("T1").addAttributeName("x");
        typed.setStringAttribute("x", "1");

        MergeUtil.mergeModifications(target, source, true);

        IAttributeSet same = (IAttributeSet) target.getAttributes().getAttribute("same");
        assertEquals("o", same.getAttribute("old"));
        assertEquals("1", same.getAttribute("x"));
        IAttributeSet replaced = (IAttributeSet) target.getAttributes().getAttribute("typed");
        assertNull(replaced.getAttribute("old"));
        assertEquals("1", replaced.getAttribute("x"));
        assertEquals(1, replaced.getAttributeSetType("T1").getAttributeNames().length);
    }

    @Test
    void listItemThatGainsAnAttributeIsMerged() throws Exception
    {
        IDirElement target = element();
        // The source item holds the same "a" value plus a new "b"; the assert expects "b" on the
        // existing item 0, not on an appended item.
        target.getAttributes().createAttributeList("l").addNewAttributeSetItem().setStringAttribute("a", "1");
        IDirElement source = element();
        IAttributeSet item = source.getAttributes().createAttributeList("l").addNewAttributeSetItem();
        item.setStringAttribute("a", "1");
        item.setStringAttribute("b", "2");

        MergeUtil.mergeModifications(target, source);

        List items = ((IAttributeList) target.getAttributes().getAttribute("l")).getItems();
        assertEquals("2", ((IAttributeSet) items.get(0)).getAttribute("b"));
    }

    /**
     * Makes a set named "s" of set type "T" in a fresh element, so two calls give two separate
     * sets of the same type.
     */
    private static IAttributeSet typedSet() throws Exception
    {
        IAttributeSet parent = element().getAttributes();
        return parent.createAttributeSet("s", parent.createAttributeSetType("T"));
    }

    @Test
    void isEqualChecksThatTargetIsContainedInSource() throws Exception
    {
        IAttributeSet big = typedSet();
        big.setStringAttribute("a", "1");
        big.setBytesAttribute("b", new byte[] { 1 });
        IAttributeSet small = typedSet();
        small.setBytesAttribute("b", new byte[] { 1 });
        // small's only attribute, b, is in big with equal byte content, so the call passes; the
        // reverse fails because small lacks a.
        assertTrue(MergeUtil.isEqual(big, small));
        assertFalse(MergeUtil.isEqual(small, big));
        small.createAttributeList("l").addObjectItem("1");
        big.createAttributeList("l").addObjectItem("2");
        // Both now have a list l, but their items differ, so the comparison fails.
        assertFalse(MergeUtil.isEqual(big, small));
        // The top-level set of a fresh element holds nothing that big lacks, yet the result is
        // false.
        assertFalse(MergeUtil.isEqual(big, element().getAttributes()));
    }
}
