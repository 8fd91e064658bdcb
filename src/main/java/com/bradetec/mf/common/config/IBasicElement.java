/*
 * Serializable configuration element, reached through an identity holding its name, type and
 * versions.
 */
package com.bradetec.mf.common.config;

import java.io.Serializable;

public interface IBasicElement extends Serializable
{
    IElementIdentity getIdentity();
}
