package com.bradetec.mx.jndi;

import com.bradetec.mf.comm.ConnectTimeoutException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.naming.BinaryRefAddr;
import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Serialization of bound objects, conversion of stored elements back to References, and the
 * mapping of failures to NamingExceptions.
 */
public final class ObjHelper
{
    private ObjHelper()
    {
    }

    public static byte[] serializeObject(Object obj) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        oos.close();
        return bos.toByteArray();
    }

    /**
     * Reads the object back, with its classes resolved through the thread's context class loader
     * where there is one.
     */
    public static Object deserializeObject(byte[] data) throws NamingException
    {
        try
        {
            ClassLoader ccl = Thread.currentThread().getContextClassLoader();
            ObjectInputStream ois = ccl == null ? new ObjectInputStream(new ByteArrayInputStream(data))
                : new com.bradetec.mx.util.LoaderInputStream(new ByteArrayInputStream(data), ccl);
            Object obj = ois.readObject();
            ois.close();
            return obj;
        }
        catch (Exception e)
        {
            throwNamingException(e, true);
            return null;
        }
    }

    /**
     * Rebuilds the Reference stored in a "ReferenceObject" element: its class name, factory class
     * name and location, and one address for each item of the "RefAdresses" list (a String
     * content gives a StringRefAddr, a byte[] content a BinaryRefAddr).
     */
    public static Reference convertElementToRef(IElement elt, boolean verboseTracing) throws NamingException
    {
        IAttributeSet attrs = elt.getAttributes();
        Reference ref = new Reference((String) attrs.getAttribute("classname"),
                                      (String) attrs.getAttribute("factoryclassname"),
                                      (String) attrs.getAttribute("factorylocation"));
        IAttributeList addresses = (IAttributeList) attrs.getAttribute("RefAdresses");
        if (addresses != null)
        {
            ArrayList items = addresses.getItems();
            for (int i = 0; i < items.size(); i++)
            {
                Iterator it = ((IAttributeSet) items.get(i)).getAttributes().entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    if (entry.getValue() instanceof byte[])
                        ref.add(new BinaryRefAddr((String) entry.getKey(), (byte[]) entry.getValue()));
                    else
                        ref.add(new StringRefAddr((String) entry.getKey(), (String) entry.getValue()));
                }
            }
        }
        return ref;
    }

    /**
     * Always throws. A NamingException is rethrown as it is, unless it only wraps a failure to
     * reach the Directory Service, which becomes a CommunicationException. Any other exception
     * becomes a NamingException with its message, and with it as root cause when verboseTracing is
     * set.
     */
    public static void throwNamingException(Exception ex, boolean verboseTracing) throws NamingException
    {
        NamingException ne;
        if (ex instanceof NamingException)
        {
            ne = (NamingException) ex;
            Throwable cause = ne.getRootCause();
            if (ne.getClass() != NamingException.class || !(cause instanceof InvokeTimeoutException
                || cause instanceof ConnectTimeoutException || cause instanceof JMSException))
                throw ne;
            ne = new CommunicationException(cause.getMessage());
            ne.setRootCause(cause);
            throw ne;
        }
        ne = new NamingException(ex.getMessage());
        if (verboseTracing)
            ne.setRootCause(ex);
        throw ne;
    }
}
