/*
 * Configuration element made of an identity and a top-level attribute set; the identity holds the
 * name, type, release version and stored version. When the store sets the version, the identity is
 * replaced rather than changed. copy makes a deep copy through Java serialization, so every
 * attribute value must be serializable. doneUpdate returns such a copy, wrapped as a DeltaElement
 * once the version is nonzero.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The element that ElementFactory creates and the Directory Service stores.
 */
public class Element implements IDirElement
{
    private ElementIdentity m_identity;
    private AttributeSet m_attributes;

    public Element(String name, String type, String releaseVersion)
    {
        // A new element starts at version 0, meaning it has never been stored.
        m_identity = new ElementIdentity(name, type, releaseVersion, 0);
        m_attributes = new AttributeSet(null);
    }

    Element(IElementIdentity identity, AttributeSet attributes)
    {
        // The identity must be an ElementIdentity, or the cast throws ClassCastException.
        m_identity = (ElementIdentity) identity;
        m_attributes = attributes;
    }

    public IElementIdentity getIdentity()
    {
        return m_identity;
    }

    public IAttributeSet getAttributes()
    {
        return m_attributes;
    }

    /**
     * Gives the element the version it is stored at; used by the Directory Service.
     */
    public void setVersion(long version)
    {
        // A new identity keeps the name, type and release version; identity objects obtained
        // earlier still report the old version.
        m_identity = new ElementIdentity(m_identity.getName(), m_identity.getType(), m_identity.getReleaseVersion(), version);
    }

    /**
     * @return a copy of this element, as a DeltaElement once the element has been stored
     */
    public IBasicElement doneUpdate()
    {
        Element copy = copy();
        // At version 0 a plain Element copy comes back; after setVersion(3) the same copy's
        // identity and attributes come back inside a DeltaElement.
        return m_identity.getVersion() == 0 ? copy : new DeltaElement(copy.m_identity, copy.m_attributes);
    }

    /**
     * @return a deep copy of this element
     */
    public Element copy()
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // Both objects go through one stream, so any object they share is written once and
            // shared again in the copy.
            oos.writeObject(m_identity);
            oos.writeObject(m_attributes);
            oos.close();
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            return new Element((IElementIdentity) ois.readObject(), (AttributeSet) ois.readObject());
        }
        catch (IOException e)
        {
            // A non-serializable attribute value raises NotSerializableException, which is an
            // IOException and so ends up here.
            throw new IllegalStateException("Attribute values must be serializable: " + e);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }
}
