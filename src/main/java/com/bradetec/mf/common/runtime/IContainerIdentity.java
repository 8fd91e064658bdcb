/*
 * Names a container together with the domain it belongs to.
 */
package com.bradetec.mf.common.runtime;

public interface IContainerIdentity
{
    String getDomainName();

    String getContainerName();
}
