package com.bradetec.mf.common.dirconfig;

/**
 * The changed state of a stored element. Its version is the one it was read at, and its attribute
 * sets carry the names deleted since then, so the Directory Service merges it into the stored
 * element with MergeUtil.
 */
public interface IDeltaDirElement extends IDirElement
{
}
