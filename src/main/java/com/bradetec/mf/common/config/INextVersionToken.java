package com.bradetec.mf.common.config;

import java.io.Serializable;

/**
 * What a data-store handler returns from a create or update: the token for the element's next
 * version. Its content is a contract between a handler and its manager.
 */
public interface INextVersionToken extends Serializable
{
}
