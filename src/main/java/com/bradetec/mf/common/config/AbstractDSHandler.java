/*
 * Gives every IDSHandler implementation a base in which each data-store operation fails with
 * DirectoryServiceException("Not Implemented"). A subclass overrides only the operations its store
 * supports, and callers get the same checked exception for an unsupported call as for a store
 * error. setDSContext and setHandlerName only save their argument in protected fields for
 * subclasses to read. subscribe and doNotify are empty, so listener handling does nothing unless a
 * subclass overrides them.
 */
package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.INamingListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractDSHandler implements IDSHandler
{
    /**
     * Not final, unlike setHandlerName, so a subclass can override it to prepare its store from
     * the context; the throws clause lets such an override report failure, though this version
     * only keeps the reference.
     */
    public void setDSContext(IDSHandlerContext context) throws DirectoryServiceException
    {
        m_dsContext = context;
    }
    
    /**
     * Set only by setDSContext and null until then, so subclass operations that use it need the
     * manager to call setDSContext first.
     */
    protected IDSHandlerContext         m_dsContext;

    /**
     * Final, so every subclass records its name the same way, in m_handlerName.
     */
    public final void setHandlerName(String handlerName)
    {
        m_handlerName = handlerName;
    }
    
    /**
     * Null until setHandlerName runs; nothing in this class reads it.
     */
    protected String                    m_handlerName;

    /**
     * Like each data operation below, this always throws until a subclass overrides it.
     */
    public IDirElement getElement(String path)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public IDirElement[] getAllElements(String path)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public IElementIdentity[] listElements(String path)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public IDirIdentity[] listDirectories(String path)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public IIdentity[] listAll(String path)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public void rename(String oldPath, String newPath)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public void createFolder(String folderPath, boolean all)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public void createFolder(String folderPath)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public void deleteFolder(String folderPath)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public HashMap[] listFolders(String path)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public HashMap[] listFSAll(String path)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }
    
    /**
     * Returns a raw ArrayList, while the one-argument overload returns HashMap[]; the flags pick
     * folders, elements or both, and a subclass must override each overload on its own.
     */
    public ArrayList listFSAll(String path, boolean showFolders, boolean showElements)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }
    
    public HashMap[] listFSElements(String path)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public void setMetaAttributes(String attrPath, HashMap map)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public HashMap getMetaAttributes(String path)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public IDirElement getFSElement(String path, boolean getContent)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public IDirElement[] getFSElements(String path, boolean getContent)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }
    
    public IDirElement getFSElement(String path, boolean getContent, boolean getAttributes)
    throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }    

    public IElementIdentity getFSIdentity(String path)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    /**
     * Declares VersionOutofSyncException for overrides that check versions; this default, like the
     * create, update and blob writes below, only throws DirectoryServiceException.
     */
    public IElementIdentity deleteFSElement(String path)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public INextVersionToken createFSElement(IDirElement elem)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public INextVersionToken updateFSElement(IDeltaDirElement elem)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    /**
     * The stream and byte-array overloads are separate entry points, so a subclass that supports
     * blobs must override both.
     */
    public void attachFSBlob(IBasicElement elem, InputStream is)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public void attachFSBlob(IBasicElement elem, byte[] toAttach)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public IBlob getBlobByLogicalName(String logicalName)
        throws DirectoryServiceException
    {
    	throw new DirectoryServiceException("Not Implemented");
    }    

    public IBlob getFSBlob(String path, boolean getMetaAttr)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public IBlob getFSBlob(String path, boolean getMetaAttr, int blobIndex)
    throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    public void detachFSBlob(IDeltaDirElement elem)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    /**
     * Accepts blob data chunk by chunk, with lastChunk marking the final one; unlike attachFSBlob,
     * it does not declare VersionOutofSyncException.
     */
    public void appendFSBlob(IBasicElement elem,
                                  byte[] chunk,
                                  int chunkSize,
                                  boolean lastChunk)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException("Not Implemented");
    }

    /**
     * Empty, so a subscribed listener is dropped and never called unless a subclass keeps it.
     */
    public void subscribe(INamingListener listener)
    {
    }
    
    /**
     * Empty counterpart to subscribe; with no listeners kept there is nothing to notify.
     */
    public void doNotify()
    {
    }    
}
