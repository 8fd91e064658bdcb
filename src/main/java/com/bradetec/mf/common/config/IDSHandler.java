/*
 * Declares what a data-store handler must offer: element and directory lookups by path, folder
 * creation, renaming and deletion, and file-system-style listings returned as HashMap arrays or an
 * ArrayList. It also covers element create, update and delete that yield version tokens, plus
 * meta-attributes and blob attach, read, append and detach. The manager supplies the handler's
 * context and name through the two setters, and listeners through subscribe.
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

/**
 * Defines the interface used by the configuration data store manager to
 * access the data store.
 */
public interface IDSHandler 
{
    /**
     * Registers a naming listener; whether and when it is called is left to the implementation and
     * to doNotify.
     */
    void subscribe(INamingListener listener);
    
    void doNotify();    
    
    /**
     * Hands over the context the handler works within; it may throw if the handler cannot use it.
     */
    void setDSContext(IDSHandlerContext context) throws DirectoryServiceException;

    void setHandlerName(String handlerName);
	
    /**
     * Path-based reads: single element, all elements, and identity listings of elements,
     * directories or both.
     */
    IDirElement getElement(String path)
        throws DirectoryServiceException;
    
    IDirElement[] getAllElements(String path)
        throws DirectoryServiceException;

    IElementIdentity[] listElements(String path)
        throws DirectoryServiceException;

    IDirIdentity[] listDirectories(String path)
        throws DirectoryServiceException;

    IIdentity[] listAll(String path)
        throws DirectoryServiceException;

    /**
     * Folder and rename operations act on paths and report failure only through
     * DirectoryServiceException.
     */
    void rename(String oldPath, String newPath)
        throws DirectoryServiceException;

    void createFolder(String folderPath, boolean all)
        throws DirectoryServiceException;

    void createFolder(String folderPath)
        throws DirectoryServiceException;

    void deleteFolder(String folderPath)
        throws DirectoryServiceException;

    /**
     * The FS listings return untyped HashMap or ArrayList entries, so their keys and contents are
     * a contract between implementation and caller.
     */
    HashMap[]            listFolders(String path)
        throws DirectoryServiceException;
    
    HashMap[]            listFSAll(String path)
        throws DirectoryServiceException;
    
    ArrayList            listFSAll(String path, boolean showFolders, boolean showElements)
        throws DirectoryServiceException;    
    
    HashMap[]            listFSElements(String path)
        throws DirectoryServiceException;    
    
    void setMetaAttributes(String attrPath, HashMap map)
        throws DirectoryServiceException;    
    
    HashMap              getMetaAttributes(String path)
        throws DirectoryServiceException;    
    
    /**
     * The boolean flags choose whether element contents, and in the three-argument form
     * attributes, are loaded with the element.
     */
    IDirElement getFSElement(String path, boolean getContents)
        throws DirectoryServiceException;
    
    IDirElement[] getFSElements(String path, boolean getContents)
        throws DirectoryServiceException;    
    
    IDirElement getFSElement(String path, boolean getContents, boolean getAttributes)
        throws DirectoryServiceException;
    
    IElementIdentity     getFSIdentity(String path)
        throws DirectoryServiceException;    

    /**
     * Write operations may throw VersionOutofSyncException when the stored version no longer
     * matches the caller's; create and update return the token for the next version.
     */
    IElementIdentity     deleteFSElement(String path)
        throws DirectoryServiceException, VersionOutofSyncException;    

    INextVersionToken    createFSElement(IDirElement elem)
        throws DirectoryServiceException, VersionOutofSyncException;    

    INextVersionToken    updateFSElement(IDeltaDirElement elem)
        throws DirectoryServiceException, VersionOutofSyncException;    

    /**
     * Blobs are attached to an element either from a stream or from a whole byte array.
     */
    void                 attachFSBlob(IBasicElement elem, InputStream isData)
        throws DirectoryServiceException, VersionOutofSyncException;    
    
    void                 attachFSBlob(IBasicElement elem, byte[] toAttach)
        throws DirectoryServiceException, VersionOutofSyncException;    
    
        
    IBlob getBlobByLogicalName(String logicalName)
        throws DirectoryServiceException;
    
    /**
     * Reads a blob by path, optionally with its meta-attributes; the three-argument form selects
     * one blob by index.
     */
    IBlob                getFSBlob(String path, boolean getMetaAttr)
        throws DirectoryServiceException ;
    
    IBlob                getFSBlob(String path, boolean getMetaAttr, int blobIndex)
        throws DirectoryServiceException ;

    void                 detachFSBlob(IDeltaDirElement elem)
        throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Builds a blob from successive chunks; lastChunk tells the handler the data is complete.
     */
    void                 appendFSBlob(IBasicElement elem, 
                                           byte[] chunk, 
                                           int chunkSize, 
                                           boolean lastChunk)
        throws DirectoryServiceException;    
}
