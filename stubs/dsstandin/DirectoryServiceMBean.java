/*
 * Stand-in for the management framework's Directory Service, which cannot be had: the operations
 * of its in-memory directory, as MFConnection invokes them through the JMX "invoke" request.
 */
package dsstandin;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.view.IDeltaView;

public interface DirectoryServiceMBean
{
    void setElement(IBasicElement element, IDeltaView view) throws DirectoryServiceException;

    IDirElement getElement(String name, Boolean originalValuesOnly) throws DirectoryServiceException;

    IElementIdentity deleteElement(String name, IDeltaView view) throws DirectoryServiceException;

    void createDirectory(String path) throws DirectoryServiceException;

    void deleteDirectory(String path) throws DirectoryServiceException;

    IDirIdentity[] listDirectories(String path) throws DirectoryServiceException;

    IElementIdentity[] listElements(String path) throws DirectoryServiceException;

    IIdentity[] listAll(String path) throws DirectoryServiceException;

    IDirElement[] getAllElements(String path, Boolean originalValuesOnly) throws DirectoryServiceException;
}
