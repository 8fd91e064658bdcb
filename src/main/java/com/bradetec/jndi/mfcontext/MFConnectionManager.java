package com.bradetec.jndi.mfcontext;

import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.MFSecurityException;

import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

public final class MFConnectionManager implements IExceptionListener {

	// ======================================================================================
	// managers is static and is shared by all managers, thus providing connection pooling
	// based on the unique configurations provided at bind time
	// ======================================================================================
    private static Hashtable m_managers = new Hashtable();
    private ConnectorClient m_connector = null;
    private Hashtable m_env;
    private long m_connectTimeout;
    private long m_socketConnectTimeout;
    private long m_initialConnectTimeout;
    // package visible
    MFConnection m_connection = null;
    private int m_referenceCount;
    private Object m_id;

	// ----------------------------------------------------------
	// constructors
	// ----------------------------------------------------------
	
    /**
     * @throws NamingException if the manager cannot be created
     */
	static synchronized MFConnectionManager getManager( String brokerUrls,
	                                       String user,
	                                       String password,
	                                       String agent,
	                                       String domain,
	                                       long idleTimeout,
	                                       String connectTimeout,
	                                       String socketConnectTimeout,
	                                       String connectionTag) throws NamingException {
	    
	    // The pool key is the list of all settings, password included. Only managers built from
	    // identical text for every setting are shared.
	    Object id = Arrays.asList(new Object[] { brokerUrls, user, password, agent, domain, new Long(idleTimeout), connectTimeout, socketConnectTimeout, connectionTag });
	    
	    MFConnectionManager mgr = (MFConnectionManager) m_managers.get( id);
	    if ( mgr == null) {
	        mgr = new MFConnectionManager(brokerUrls,
        	                              user,
        	                              password,
        	                              agent,
        	                              domain,
        	                              idleTimeout,
        	                              new Long(connectTimeout),
        	                              new Long(socketConnectTimeout),
        	                              id);
            m_managers.put( id, mgr);
	    }
	    else {
	        // A pooled manager gains one reference per getManager(). Each reference should be
	        // released by one close().
	        mgr.incRefCount();
	    }
	    return mgr;
	}
	
	MFConnectionManager(String brokerUrls,
            String user,
            String password,
            String agent,
            String domain,
            long idleTimeout,
            long connectTimeout, 
            long socketConnectTimeout,
            Object id) throws NamingException {
	    m_id = id;
	    m_connectTimeout = connectTimeout; 
	    m_socketConnectTimeout = socketConnectTimeout; 	    
	    m_initialConnectTimeout = connectTimeout; // for the 1st connection set initial == timeout
	    // Counts the caller that creates the manager.
	    m_referenceCount = 1;
	    m_env = new Hashtable();
	    m_env.put( "ConnectionURLs", brokerUrls);
	    // A null user or password is sent as an empty string.
	    m_env.put( "DefaultUser", user == null  ? "" : user);
	    m_env.put( "DefaultPassword", password == null  ? "" : password);
	    // Must precede creating the connection, because MFConnection.init() takes the manager's
	    // current connector.
	    connect();
	    m_connection = new MFConnection( this, agent, domain, idleTimeout);
	}

	
	// ----------------------------------------------------------
	// initialization / finalization
	// ----------------------------------------------------------

	synchronized void connect() throws NamingException {
	    try {
	        m_connector = new ConnectorClient( "JNDICLIENT");

	        m_connector.setDeliveryMode( 1);
	        // Connection loss is reported to onException.
	        m_connector.setExceptionListener(this);	        
	        m_connector.setConnectTimeout(m_connectTimeout);
	        m_connector.setSocketConnectTimeout(m_socketConnectTimeout);
	        m_connector.setDurable(false);// this connection is never durable
	        // A negative initial timeout is passed as 0.
	        m_connector.connect(m_env, m_initialConnectTimeout > 0 ? m_initialConnectTimeout : 0);
	    } catch (MFSecurityException e) {
	        throw new AuthenticationException(e.getMessage());
	    } catch (Exception e) {
	        NamingException ne =  new NamingException();
	        ne.setRootCause(e);
	        // A failed connect leaves no connector, so the next MFConnection invocation tries to
	        // connect again.
	        m_connector = null;
	        throw ne;
	    }         
	}
	
	synchronized void disconnect() {
        if (m_connector != null) {
            m_connector.close();
            m_connector = null;
        }
	}
	

    /**
     * Releases the connector if the manager is collected without its references reaching zero.
     */
    protected void finalize() {
        forceCleanup();
    }
	
	
	// ----------------------------------------------------------
	// public accessors
	// ----------------------------------------------------------
    
    ConnectorClient getConnector() {
        return m_connector;
    }
    
    MFConnection getConnection() {
        return m_connection;
    }


	// ----------------------------------------------------------
	// public manipulators
	// ----------------------------------------------------------
    
    synchronized void incRefCount() {
        m_referenceCount++;
    }
    
    /**
     * Releases one reference; cleans up once no references remain.
     */
    synchronized void close() {
        m_referenceCount--;
        if ( m_referenceCount <=0) {
            // we never want to close down with clients still present...
            forceCleanup();
        }
    }

    /**
     * Runs from close() with the lock held and from finalize() without it. It closes the connector
     * and wakes the verifier, then drops the manager from the pool, unless another manager has
     * taken its place there. A later getManager() with the same settings therefore builds a new
     * manager.
     */
    private void forceCleanup() {
        m_referenceCount=0;
        ConnectorClient connector = m_connector;
        if (connector != null) {
            connector.close();
            m_connector = null;
        }
        MFConnection mcon = m_connection;
        if (mcon != null) {
            mcon.close();
            m_connection = null;
        }
        m_managers.remove(m_id, this);
    }

    //-------------------------------------------------------------------
    // Implementation of IExceptionListener interface:
    //-------------------------------------------------------------------
    public void onException( Exception e) {
        // connection has been lost - discard connector and signal the connection
        synchronized (this) {
            ConnectorClient connector = m_connector;
            if (connector != null) {
               connector.close();
               m_connector = null;
            }
        }
        // The connection is kept and only its verifier is woken. The next invocation on it finds
        // no connector and reconnects this manager, although the manager is no longer pooled.
        MFConnection mcon = m_connection;
        if (mcon != null) 
            mcon.close();
        // remove manager id from the list of known managers, unless it now names another manager
        m_managers.remove( m_id, this);
    }

}
