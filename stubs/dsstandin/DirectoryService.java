/*
 * Stand-in for the management framework's Directory Service, which cannot be had: an in-memory
 * directory of elements and directories. Elements are stored by name with a version raised on
 * every write; a write with another version than the stored one, or a new element under a taken
 * name, raises VersionOutofSyncException. "/" and "/_MFContext" exist from the start.
 */
package dsstandin;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.DirIdentity;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.IDeltaView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

public class DirectoryService implements DirectoryServiceMBean
{
    private TreeMap m_elements = new TreeMap();
    private TreeSet m_directories = new TreeSet();

    public DirectoryService()
    {
        m_directories.add("/");
        m_directories.add("/_MFContext");
    }

    public synchronized void setElement(IBasicElement element, IDeltaView view) throws DirectoryServiceException
    {
        IElementIdentity identity = element.getIdentity();
        String name = normalize(identity.getName());
        Element stored = (Element) m_elements.get(name);
        long storedVersion = stored == null ? 0 : stored.getIdentity().getVersion();
        if (identity.getVersion() != storedVersion)
            throw new VersionOutofSyncException(name + " is at version " + storedVersion + ", not " + identity.getVersion());
        if (stored == null)
            checkNewName(name);
        Element copy = ((Element) element).copy();
        copy.setVersion(storedVersion + 1);
        m_elements.put(name, copy);
    }

    public synchronized IDirElement getElement(String name, Boolean originalValuesOnly) throws DirectoryServiceException
    {
        Element stored = (Element) m_elements.get(normalize(name));
        return stored == null ? null : stored.copy();
    }

    public synchronized IElementIdentity deleteElement(String name, IDeltaView view) throws DirectoryServiceException
    {
        Element stored = (Element) m_elements.remove(normalize(name));
        if (stored == null)
            throw new DirectoryServiceException(name + " does not exist");
        return stored.getIdentity();
    }

    public synchronized void createDirectory(String path) throws DirectoryServiceException
    {
        path = normalize(path);
        checkNewName(path);
        m_directories.add(path);
    }

    public synchronized void deleteDirectory(String path) throws DirectoryServiceException
    {
        if (listAll(path).length > 0)
            throw new DirectoryServiceException(path + " is not empty");
        m_directories.remove(normalize(path));
    }

    public synchronized IDirIdentity[] listDirectories(String path) throws DirectoryServiceException
    {
        ArrayList result = new ArrayList();
        for (Iterator it = children(m_directories, path).iterator(); it.hasNext(); )
            result.add(new DirIdentity((String) it.next()));
        return (IDirIdentity[]) result.toArray(new IDirIdentity[result.size()]);
    }

    public synchronized IElementIdentity[] listElements(String path) throws DirectoryServiceException
    {
        ArrayList names = children(m_elements.keySet(), path);
        IElementIdentity[] result = new IElementIdentity[names.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ((Element) m_elements.get(names.get(i))).getIdentity();
        return result;
    }

    public synchronized IIdentity[] listAll(String path) throws DirectoryServiceException
    {
        IDirIdentity[] directories = listDirectories(path);
        IElementIdentity[] elements = listElements(path);
        IIdentity[] result = new IIdentity[directories.length + elements.length];
        System.arraycopy(directories, 0, result, 0, directories.length);
        System.arraycopy(elements, 0, result, directories.length, elements.length);
        return result;
    }

    public synchronized IDirElement[] getAllElements(String path, Boolean originalValuesOnly) throws DirectoryServiceException
    {
        ArrayList result = new ArrayList();
        for (Iterator it = children(m_elements.keySet(), path).iterator(); it.hasNext(); )
            result.add(((Element) m_elements.get(it.next())).copy());
        return (IDirElement[]) result.toArray(new IDirElement[result.size()]);
    }

    /**
     * @return the names of the set whose parent is the directory path
     * @throws DirectoryServiceException if the directory does not exist
     */
    private ArrayList children(java.util.Set names, String path) throws DirectoryServiceException
    {
        path = normalize(path);
        if (!m_directories.contains(path))
            throw new DirectoryServiceException("Directory " + path + " does not exist");
        ArrayList result = new ArrayList();
        for (Iterator it = names.iterator(); it.hasNext(); )
        {
            String name = (String) it.next();
            if (!name.equals("/") && parent(name).equals(path))
                result.add(name);
        }
        return result;
    }

    /**
     * A new entry needs an existing parent directory and a name that no entry has.
     */
    private void checkNewName(String name) throws DirectoryServiceException
    {
        if (m_elements.containsKey(name) || m_directories.contains(name))
            throw new VersionOutofSyncException(name + " already exists");
        if (!m_directories.contains(parent(name)))
            throw new DirectoryServiceException("Directory " + parent(name) + " does not exist");
    }

    private static String normalize(String name) throws DirectoryServiceException
    {
        return entityName(name).toString();
    }

    private static String parent(String name) throws DirectoryServiceException
    {
        return entityName(name).getParent();
    }

    private static EntityName entityName(String name) throws DirectoryServiceException
    {
        try
        {
            return new EntityName(name);
        }
        catch (Exception e)
        {
            throw new DirectoryServiceException(e.getMessage());
        }
    }
}
