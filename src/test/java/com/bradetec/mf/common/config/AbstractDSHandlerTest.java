/*
 * Checks that an anonymous AbstractDSHandler subclass that overrides only listDirectories answers
 * that call, while the operations it leaves alone, getElement and createFolder, throw
 * DirectoryServiceException, the first with the message "Not Implemented".
 */
package com.bradetec.mf.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirIdentity;

import org.junit.jupiter.api.Test;

class AbstractDSHandlerTest
{
    @Test
    void onlyTheOverriddenOperationWorks() throws Exception
    {
        IDSHandler handler = new AbstractDSHandler() {
            public IDirIdentity[] listDirectories(String path)
            {
                return new IDirIdentity[0];
            }
        };
        assertEquals(0, handler.listDirectories("/").length);
        DirectoryServiceException e = assertThrows(DirectoryServiceException.class, () -> handler.getElement("/e"));
        assertEquals("Not Implemented", e.getMessage());
        assertThrows(DirectoryServiceException.class, () -> handler.createFolder("/f"));
    }
}
