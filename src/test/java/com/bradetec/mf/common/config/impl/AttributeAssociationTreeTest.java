/*
 * Checks AttributeAssociationTree, which stores payloads at paths made of AttributeName
 * components: strings and, after a name, Integer indexes. The asserts show that size counts direct
 * children rather than payloads, that getSubtree returns a nested tree for an inner node and the
 * payload itself for a leaf, and that removing an inner node drops everything beneath it.
 */
package com.bradetec.mf.common.config.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradetec.mf.common.config.query.AttributeName;

import org.junit.jupiter.api.Test;

class AttributeAssociationTreeTest
{
    private static AttributeName name(Object... components)
    {
        return new AttributeName(components);
    }

    @Test
    void storesFindsAndRemovesPayloadsByPath()
    {
        AttributeAssociationTree tree = new AttributeAssociationTree();
        tree.insertPayload(name("a", "b"), "ab");
        tree.insertPayload(name("a", "c"), "ac");
        tree.insertPayload(name("l", Integer.valueOf(0)), "l0");
        tree.insertPayload(name("x"), "x");

        assertEquals("ab", tree.getPayload(name("a", "b")));
        assertEquals("l0", tree.getPayload(name("l", Integer.valueOf(0))));
        // Four payloads but a size of 3, because the root's direct children are a, l and x.
        assertEquals(3, tree.size());
        AttributeAssociationTree sub = (AttributeAssociationTree) tree.getSubtree("a");
        assertEquals(2, sub.size());
        assertEquals("ac", sub.getPayload(name("c")));
        // x is a leaf, so getSubtree returns its payload and not a tree.
        assertEquals("x", tree.getSubtree("x"));

        // Removal through the root is seen through the sub reference taken earlier, whose size
        // falls from 2 to 1.
        assertEquals("ab", tree.removePayload(name("a", "b")));
        assertNull(tree.getPayload(name("a", "b")));
        assertEquals(1, sub.size());
    }

    @Test
    void longerPathKeepsTheShorterPayloadAndInnerRemovalDropsTheSubtree()
    {
        AttributeAssociationTree tree = new AttributeAssociationTree();
        tree.insertPayload(name("a"), "a");
        // The longer path goes below a, and a keeps its own payload; both stay readable.
        tree.insertPayload(name("a", "b", "c"), "abc");
        assertEquals("a", tree.getPayload(name("a")));
        assertEquals("abc", tree.getPayload(name("a", "b", "c")));

        tree.removeNode(name("a", "b"));
        assertNull(tree.getPayload(name("a", "b", "c")));
        assertEquals("a", tree.getPayload(name("a")));
        // A path that starts with an Integer is rejected; indexes appear only after a name, as in
        // ("l", 0).
        assertThrows(IllegalArgumentException.class, () -> tree.insertPayload(name(Integer.valueOf(1)), "bad"));
    }
}
