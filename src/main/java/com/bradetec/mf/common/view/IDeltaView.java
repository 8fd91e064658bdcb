package com.bradetec.mf.common.view;

import java.io.Serializable;

/**
 * The changes of a view that go with an element write; a null view means none.
 */
public interface IDeltaView extends Serializable
{
}
