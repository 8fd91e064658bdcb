/*
 * Tests MFContext and MFConnectionManager end to end against a directory service server started on
 * a free local port before each test and stopped after it. Each test gets a fresh root context
 * built with user credentials and a 3000 connect timeout. The tests cover binding serializable
 * values and References, subcontexts and listing, renaming, connection failures, keeping pooled
 * managers apart by credentials, and closing idle connections.
 */
package com.bradetec.jndi.mfcontext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsstandin.DirectoryServiceStandIn;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.BinaryRefAddr;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MFContextTest
{
    private DirectoryServiceStandIn m_standIn;
    private String m_url;
    private MFContext m_ctx;

    /** Builds a greeting from the "text" address of a Reference. */
    public static class GreetingFactory implements ObjectFactory
    {
        /**
         * Reads the "text" address of the Reference, so the Greeting reference comes back as
         * "built hi".
         */
        public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env)
        {
            return "built " + ((Reference) obj).get("text").getContent();
        }
    }

    static class Greeting implements Referenceable
    {
        public Reference getReference()
        {
            // Names GreetingFactory as the factory with no location, so a lookup rebuilds the
            // object through it instead of returning the Reference.
            return new Reference(String.class.getName(), new StringRefAddr("text", "hi"), GreetingFactory.class.getName(), null);
        }
    }

    @BeforeEach
    void start() throws Exception
    {
        int port;
        // Binds port 0 to get a free port, then closes the socket so the server can bind that
        // port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        m_url = "tcp://localhost:" + port;
        m_standIn = new DirectoryServiceStandIn();
        // Must start before the context is built, because the constructor connects.
        m_standIn.start(port, "Domain1");
        // The empty second argument gives the root context.
        m_ctx = new MFContext(m_url, "", env());
    }

    @AfterEach
    void stop() throws Exception
    {
        m_ctx.close();
        // connectFailuresAreNamingExceptions stops the server itself and clears the field, so it
        // is not stopped twice.
        if (m_standIn != null)
        {
            m_standIn.stop();
        }
    }

    private static Hashtable env()
    {
        Hashtable env = new Hashtable();
        env.put(Context.SECURITY_PRINCIPAL, "user");
        env.put(Context.SECURITY_CREDENTIALS, "secret");
        // The connect timeout is given as a String value.
        env.put(MFContext.CONNECT_TIMEOUT, "3000");
        return env;
    }

    @Test
    void bindLookupRebindAndUnbindSerializable() throws Exception
    {
        m_ctx.bind("greeting", "hello");
        assertEquals("hello", m_ctx.lookup("greeting"));
        // A second bind on a taken name fails, while rebind replaces the value or creates the
        // binding.
        assertThrows(NameAlreadyBoundException.class, () -> m_ctx.bind("greeting", "again"));
        m_ctx.rebind("greeting", "bye");
        m_ctx.rebind("other", Integer.valueOf(7));
        // A lookup by a parsed Name gives the same result as a lookup by the String.
        assertEquals("bye", m_ctx.lookup(m_ctx.getNameParser("").parse("greeting")));
        assertEquals(7, m_ctx.lookup("other"));
        m_ctx.unbind("greeting");
        assertThrows(NameNotFoundException.class, () -> m_ctx.lookup("greeting"));
        // Unbinding a name that is already gone raises a NamingException.
        assertThrows(NamingException.class, () -> m_ctx.unbind("greeting"));
    }

    @Test
    void referenceableIsRebuiltThroughItsFactory() throws Exception
    {
        m_ctx.bind("ref", new Greeting());
        assertEquals("built hi", m_ctx.lookup("ref"));
        // A Reference with no factory comes back as a Reference with its addresses.
        m_ctx.bind("plain", new Reference("x.Y", new StringRefAddr("a", "b")));
        assertEquals("b", ((Reference) m_ctx.lookup("plain")).get("a").getContent());
        // A name holding a Reference cannot be rebound to a value that is not a reference.
        assertThrows(NamingException.class, () -> m_ctx.rebind("ref", "not a reference"));
        // A binary address keeps its bytes through storage.
        m_ctx.rebind("plain", new Reference("x.Y", new BinaryRefAddr("bin", new byte[] { 1, 2 })));
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) ((Reference) m_ctx.lookup("plain")).get("bin").getContent());
        m_ctx.rename("ref", "moved");
        assertEquals("built hi", m_ctx.lookup("moved"));
        // The moved binding keeps that rule under its new name.
        assertThrows(NamingException.class, () -> m_ctx.rebind("moved", "not a reference"));
    }

    @Test
    void subcontextsListingAndRename() throws Exception
    {
        Context sub = m_ctx.createSubcontext("sub");
        sub.bind("x", Integer.valueOf(1));
        m_ctx.bind("top", "t");
        // A subcontext's name in the namespace is relative to the root, without a leading '/'.
        assertEquals("sub", sub.getNameInNamespace());
        assertEquals("", m_ctx.getNameInNamespace());
        assertEquals(1, m_ctx.lookup("sub/x"));
        assertInstanceOf(Context.class, m_ctx.lookup("sub"));
        assertThrows(NameAlreadyBoundException.class, () -> m_ctx.createSubcontext("sub"));
        // A name taken by a plain binding is also refused for a subcontext.
        assertThrows(NameAlreadyBoundException.class, () -> m_ctx.createSubcontext("top"));

        HashMap listed = new HashMap();
        // Listing order is not assumed, so the pairs are gathered into a map by name.
        for (NamingEnumeration e = m_ctx.list(""); e.hasMore();)
        {
            NameClassPair pair = (NameClassPair) e.next();
            listed.put(pair.getName(), pair.getClassName());
        }
        // A subcontext is listed with the Context class name, a binding with the class of its
        // value.
        assertEquals(Context.class.getName(), listed.get("sub"));
        assertEquals(String.class.getName(), listed.get("top"));
        Binding binding = (Binding) m_ctx.listBindings("sub").next();
        assertEquals("x", binding.getName());
        assertEquals(1, binding.getObject());

        // A subcontext that still holds x cannot be destroyed.
        assertThrows(ContextNotEmptyException.class, () -> m_ctx.destroySubcontext("sub"));
        m_ctx.rename("sub/x", "moved");
        assertEquals(1, m_ctx.lookup("moved"));
        // The sub context no longer finds x after it moved to the root.
        assertThrows(NameNotFoundException.class, () -> sub.lookup("x"));
        m_ctx.destroySubcontext("sub");
        assertThrows(NameNotFoundException.class, () -> m_ctx.lookup("sub"));
        // composeName puts the prefix first, joined with '/'.
        assertEquals("a/b/x", m_ctx.composeName("x", "a/b"));
        sub.close();
    }

    @Test
    void connectFailuresAreNamingExceptions() throws Exception
    {
        // An unknown starting context name fails with NoInitialContextException.
        assertThrows(NoInitialContextException.class, () -> new MFContext(m_url, "missing", env()));
        // Port 1 is expected to have no server, so connecting fails.
        assertThrows(NamingException.class, () -> new MFContext("tcp://localhost:1", "", env()));
        m_standIn.stop();
        m_standIn = null;
        // With the server gone, an existing context reports a NamingException.
        assertThrows(NamingException.class, () -> m_ctx.lookup("anything"));
    }

    @Test
    void poolKeepsCredentialsApart() throws Exception
    {
        // Both credential pairs join to "abc", yet the managers must differ, so the pool tells
        // credentials apart as pairs.
        MFConnectionManager first = MFConnectionManager.getManager(m_url, "ab", "c", null, "Domain1", 60000, "3000", "0", null);
        MFConnectionManager second = MFConnectionManager.getManager(m_url, "a", "bc", null, "Domain1", 60000, "3000", "0", null);
        assertNotSame(first, second);
        first.close();
        second.close();
    }

    @Test
    void idleConnectionIsClosedAndReopened() throws Exception
    {
        // An idle value of 200 with a 1000 ms sleep gives the manager time to drop its connector.
        MFConnectionManager manager = new MFConnectionManager(m_url, "user", "secret", null, "Domain1", 200, 3000, 0, "idle");
        assertNotNull(manager.getConnector());
        Thread.sleep(1000);
        // getConnector returns null once the idle connection has been closed.
        assertNull(manager.getConnector());
        // getConnection reconnects on demand, and the empty listing shows that no directories
        // exist under "/_MFContext" yet.
        assertEquals(0, manager.getConnection().listDirectories("/_MFContext").length);
        assertTrue(manager.getConnector().isConnected());
        manager.close();
    }
}
