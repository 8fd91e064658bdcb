/*
 * Forwards directory-service reads and writes to a remote service through the manager's connector
 * client. Each call is wrapped as a nested JMX-style "invoke" on an object name built from the
 * domain and an optional agent. Every operation first calls checkIdleTimeout, which stamps a
 * strictly increasing usage time. That step either wakes the idle verifier or, when the manager
 * has no connector, reconnects and starts a new verifier. The verifier thread waits on this
 * object's monitor and disconnects the manager's connector once a full timeout passes with no new
 * stamp, or when close() wakes it. Failures are unwrapped through any getTargetException chain and
 * rethrown as DirectoryServiceException, NoPermissionException or NamingException.
 */
package com.bradetec.jndi.mfcontext;

import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.MFSecurityException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.IDeltaView;

import java.lang.reflect.Method;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

public final class MFConnection {

	// ======================================================================================
	// m_manager - reference to the manager this connect was created through
	// (used to indicate that the connection is no longer needed)
	// m_connector - the manager's connector client used for the invocations
	// m_lastUsageTime - the timestamp of the most recent invocation.
	// This timestamp changes on every invocation.
	// m_idleTimeout - maximum time without an invocation after which
	// the idle state verifier thread will disconnect the connection
	// ======================================================================================
	private MFConnectionManager m_manager = null;
    private ConnectorClient m_connector = null;
	/**
	 * String form of the service name, given to the connector as the target of every call.
	 */
	private String m_dsName;
	/**
	 * Parsed form of m_dsName, sent as the first element of the nested invoke arguments; it stays
	 * null when the constructor cannot parse the name.
	 */
	private ObjectName m_dsObjectName;
	private long m_lastUsageTime = 0;
	private long m_idleTimeout = 0;
	
	// ------------------------------------------------------------
	// constants
	// ------------------------------------------------------------
	
    private static final String READER_ROLE 								= "READER";
    private static final String COMMS_TYPE 									= "jmx";
    private static final String INVOKE_OPERATION 							= "invoke";
    /**
     * Every call invokes the operation "invoke" with this signature, so the real operation travels
     * as data: the object name, the operation name, its argument array and its own signature
     * array, in that order.
     */
    private static final String[] INVOKE_SIGNATURE							= new String[] { ObjectName.class.getName(), String.class.getName(), Object[].class.getName(), String[].class.getName() };    
    private static final String[] SET_ELEMENT_SIGNATURE						= new String[] { IBasicElement.class.getName(), IDeltaView.class.getName() };
    /**
     * Declares the Boolean wrapper type rather than boolean, which is why the callers box the flag
     * with new Boolean before sending.
     */
    private static final String[] GET_ELEMENT_SIGNATURE1					= new String[] { String.class.getName(), Boolean.class.getName() };
    private static final String[] DELETE_ELEMENT_SIGNATURE 					= new String[] { String.class.getName(), IDeltaView.class.getName() };
    private static final String[] CREATE_DIRECTORY_SIGNATURE1 				= new String[] { String.class.getName() };
    private static final String[] DELETE_DIRECTORY_SIGNATURE 				= new String[] { String.class.getName() };    
    private static final String[] LIST_DIRECTORIES_SIGNATURE 				= new String[] { String.class.getName() };
    private static final String[] LIST_ELEMENTS_SIGNATURE 					= new String[] { String.class.getName() };
    private static final String[] LIST_ALL_SIGNATURE 						= new String[] { String.class.getName() };

    private static final String[] GET_ALL_ELEMENTS_SIGNATURE1				= new String[] { String.class.getName(), Boolean.class.getName() };    
    private static final String[] GET_ALL_DIRECTORIES_SIGNATURE1			= new String[] { String.class.getName() };


	// ======================================================================================
	// Waits for m_idleTimeout; if no invocation happened in the meantime (or the
	// connection was closed or the thread interrupted), disconnects the manager's connector
	// ======================================================================================
    
    private class IdleStateVerifier extends Thread {
    	
    	/**
    	 * Snapshot of m_lastUsageTime taken before each wait; an unchanged value after waking
    	 * means no call arrived in between.
    	 */
    	private long lastUsageTime;
    	
    	private IdleStateVerifier() {
    		super.setName("JNDI connection - idle state verifier " + hashCode());
    	}
    	public void run() {
    		// Holds the connection's monitor for the whole loop; wait releases it, which lets
    		// checkIdleTimeout and close run and notify in the meantime.
    		synchronized (MFConnection.this) {
    			// grab last usage time for comparison to see if an invocation happened during the wait
    			while (true) {
    				lastUsageTime = m_lastUsageTime;
	    			try {
	    				// Returns on timeout or on notifyAll. A notify from checkIdleTimeout comes
	    				// with a newer stamp, so the loop snapshots again and waits a full timeout
	    				// afresh. A notify from close leaves the stamp unchanged and ends the
	    				// loop. With an idle timeout of 0, wait has no time limit, so only such a
	    				// notify or an interrupt ends it.
	    				MFConnection.this.wait(m_idleTimeout);
	    				// no invocation happened, break the wait loop for disconnect
	    				if (m_lastUsageTime == lastUsageTime) break;
	    			} catch (InterruptedException iEx) {
	    				// An interrupt also ends the thread through the disconnect below.
	    				break;
	    			}
    			}
    		}
    		// Runs after the connection's monitor is released; disconnect locks the manager and
    		// does nothing once the connector is already null, so a verifier woken by close after
    		// cleanup has nothing left to close.
    		m_manager.disconnect();
    	}
    }

	// ----------------------------------------------------------
	// constructors
	// ----------------------------------------------------------
	
	MFConnection(MFConnectionManager manager, String agent, String domain, long idleTimeout) {
		m_manager = manager;
        String at = "";
        if (agent != null && agent.length() != 0) {
        	at = "@" + agent;
        }
        // Example: domain "D" with agent "A" gives "D.DIRECTORY SERVICE@A:ID=DIRECTORY SERVICE"; a
        // null or empty agent drops the "@A" part.
        m_dsName = domain + ".DIRECTORY SERVICE" + at + ":ID=DIRECTORY SERVICE";
        try {
            // A malformed name is swallowed, leaving m_dsObjectName null while m_dsName is still
            // used as the target string.
            m_dsObjectName = new ObjectName(m_dsName);
        } catch (MalformedObjectNameException e) {
            // ignored
        }
        // Must be set before init, because init starts the verifier that reads it.
        m_idleTimeout = idleTimeout;
        // attach to the manager's connector
        init();
	}


	// ----------------------------------------------------------
	// initialization / finalization
	// ----------------------------------------------------------
	
    synchronized void init() {
    	// from the manager pool
    	m_connector = m_manager.getConnector();
    	// create the idle state verifier
    	// this will terminate the connection if it is not used over a period
    	IdleStateVerifier isv = new IdleStateVerifier();
    	// One verifier is started per init: once from the constructor and again on every reconnect
    	// in checkIdleTimeout. The operations use the connector reference cached by init, not
    	// whatever the manager holds later.
    	isv.start();
    }


	/**
	 * notifyAll without touching m_lastUsageTime, so the verifier wakes, sees the same stamp and
	 * exits through disconnect. The manager calls this after nulling its connector, so that
	 * disconnect finds nothing to close.
	 */
	synchronized void close() {
		// signal idle state verifier thread to terminate
		notifyAll();
    }


	// ----------------------------------------------------------
	// public manipulators
	// ----------------------------------------------------------
	
	
	// methods that issue changes to the DS
	//
	void setElement(IBasicElement element, IDeltaView delta) throws DirectoryServiceException , NamingException   {
        // Stamps usage and, if the manager has no connector, reconnects before the remote call; a
        // reconnect failure is thrown from here as NamingException.
        checkIdleTimeout();
        try {
	        // Write calls pass no READER_ROLE argument, unlike the read calls below, and discard
	        // the result.
	        m_connector.invoke(COMMS_TYPE, m_dsName,
                                   INVOKE_OPERATION,
                                   new Object[] {
                                       m_dsObjectName,
                                       "setElement",
                                       new Object[] { element, delta},
                                       SET_ELEMENT_SIGNATURE
                                    },
                                    INVOKE_SIGNATURE);
       
        } catch (Exception e) {
            // Never returns normally; every path in throwException throws.
            throwException(e);
        }

	}
	IDirElement getElement(String name, boolean originalValuesOnly) throws DirectoryServiceException , NamingException {
        checkIdleTimeout();
        try {
            // A remote result of another type would raise ClassCastException here, which the catch
            // turns into a NamingException.
            return (IDirElement) m_connector.invoke(COMMS_TYPE, m_dsName,
                                   INVOKE_OPERATION,
                                   new Object[] {
                                       m_dsObjectName,
                                       "getElement",
                                       new Object[] { name, new Boolean(originalValuesOnly)},
                                       GET_ELEMENT_SIGNATURE1
                                   },
                                   INVOKE_SIGNATURE,
                                   READER_ROLE);
        } catch (Exception e) {
            throwException(e);
        }
        // Not reached in practice, since throwException always throws; Java still requires a
        // return because that method's signature does not show it.
        return null;
	}
	IElementIdentity deleteElement(String name, IDeltaView delta) throws DirectoryServiceException, VersionOutofSyncException, NamingException {
        checkIdleTimeout();
        try {
            return (IElementIdentity) m_connector.invoke(COMMS_TYPE, m_dsName,
					  INVOKE_OPERATION,
					  new Object[] {
                                  m_dsObjectName,
                                  "deleteElement",
					  new Object[] { name, delta},
					  DELETE_ELEMENT_SIGNATURE
                                  },
					  INVOKE_SIGNATURE);
        } catch (Exception e) {
            throwException(e);
        }
        return null;
	}
	void createDirectory(String path) throws DirectoryServiceException , NamingException{
        checkIdleTimeout();
        try {
	        m_connector.invoke(COMMS_TYPE, m_dsName,
                                   INVOKE_OPERATION,
                                   new Object[] {
                                       m_dsObjectName,
                                       "createDirectory",
                                       new Object[] { path},
                                       CREATE_DIRECTORY_SIGNATURE1
                                   },
                                   INVOKE_SIGNATURE);
        } catch (Exception e) {
            throwException(e);
       }
	}
	void deleteDirectory(String path)throws DirectoryServiceException , NamingException {
        checkIdleTimeout();
        try {
	        m_connector.invoke(COMMS_TYPE, m_dsName,
                                   INVOKE_OPERATION,
                                   new Object[] {
                                       m_dsObjectName,
                                       "deleteDirectory",
                                       new Object[] { path},
                                       DELETE_DIRECTORY_SIGNATURE
                                    },
                                   INVOKE_SIGNATURE);
        } catch (Exception e) {
            throwException(e);
        }
	}


	// inquiries into the DS
    IDirIdentity[] listDirectories(String path) throws DirectoryServiceException, NamingException {
        checkIdleTimeout();
        try {
    	    // Reads add READER_ROLE as a final argument to invoke.
    	    return (IDirIdentity[])m_connector.invoke(COMMS_TYPE,
    	                                               m_dsName,
                                                       INVOKE_OPERATION,
                                                       new Object[] {
                                                           m_dsObjectName,
                                                           "listDirectories",
                                                           new Object[] { path},
                                                           LIST_DIRECTORIES_SIGNATURE
                                                        },
                                                       INVOKE_SIGNATURE,
                                	                   READER_ROLE);
        } catch (Exception e) {
            throwException(e);
        }
        return null;
	}
	IElementIdentity[] listElements( String path) throws DirectoryServiceException, NamingException {
        checkIdleTimeout();
        try {
	        return (IElementIdentity[])m_connector.invoke(COMMS_TYPE, 
	        		m_dsName,
                                    INVOKE_OPERATION,
                                    new Object[] {
                                    	m_dsObjectName,
                                        "listElements",
                                        new Object[] { path},
                                        LIST_ELEMENTS_SIGNATURE
                                    },
                                    INVOKE_SIGNATURE,
					                READER_ROLE);
        } catch (Exception e) {
            throwException(e);
        }
        return null;
	}

    IIdentity[] listAll( String path) throws DirectoryServiceException, NamingException {
        checkIdleTimeout();
        try {
            return (IIdentity[])m_connector.invoke(COMMS_TYPE, 
                    m_dsName,
                                    INVOKE_OPERATION,
                                    new Object[] {
                                        m_dsObjectName,
                                        "listAll",
                                        new Object[] { path},
                                        LIST_ALL_SIGNATURE
                                   },
                                   INVOKE_SIGNATURE,
                                   READER_ROLE);
         } catch (Exception e) {
             throwException(e);
         }
        return null;
	}

	IDirElement[] getAllElements(String path, boolean originalValuesOnly) throws DirectoryServiceException, NamingException {
        checkIdleTimeout();
        try {
            // The flag is boxed to match the Boolean entry in GET_ALL_ELEMENTS_SIGNATURE1.
            return (IDirElement[])m_connector.invoke(COMMS_TYPE,
                                                      m_dsName,
                                                      INVOKE_OPERATION,
                                                      new Object[] {
                                                          m_dsObjectName,
                                                          "getAllElements",
                                                          new Object[] { path, new Boolean( originalValuesOnly) },
                                                          GET_ALL_ELEMENTS_SIGNATURE1
                                                      },
                                                      INVOKE_SIGNATURE,
                                                      READER_ROLE);
            
        } catch (Exception e) {
            throwException(e);
        }
        return null;
	}

    IDirIdentity[] getAllDirectories(String path) throws DirectoryServiceException, NamingException {
        checkIdleTimeout();
        try {
            // Makes the same remote call as listDirectories: the same operation name
            // "listDirectories", an equal one-String signature and the same role.
            return (IDirIdentity[])m_connector.invoke(COMMS_TYPE,
                                                       m_dsName,
                                                       INVOKE_OPERATION,
                                                       new Object[] {
                                                           m_dsObjectName,
                                                           "listDirectories",
                                                           new Object[] { path},
                                                           GET_ALL_DIRECTORIES_SIGNATURE1
                                                        },
                                                       INVOKE_SIGNATURE,
                                                       READER_ROLE);
        
        } catch (Exception e) {
            throwException(e);
        }
        return null;
    }

    
    // ----------------------------------------------------------
	// private helper methods
	// ----------------------------------------------------------
	
    // This is synchronized to ensure the consistent disconnection and reconnection
    // of the connector client.
	private synchronized void checkIdleTimeout() throws NamingException {
		// Every invocation must store a usage time later than the previous one, or the verifier
		// would treat a wake-up as idle. For example, a last usage of 1000 and a current time of
		// 1000 stores 1001.
		long currentTimeMillis = System.currentTimeMillis();
		// ensure that every invocation changes the usage time
		if (currentTimeMillis <= m_lastUsageTime) currentTimeMillis = m_lastUsageTime + 1;
		m_lastUsageTime = currentTimeMillis;
		
		// if there is no connector, reconnect
		if (m_manager.getConnector() == null) {
			// connect replaces the manager's connector; a failure escapes as NamingException
			// before any remote call and skips init.
			m_manager.connect();
			// reattach to the manager's connector
			init();
		}
		// if there is a connector, notify the wait from the idle state verifier
		else notifyAll();
	}

	
    /**
     * Maps any failure from a remote call to a checked exception. Only the outermost exception is
     * tested for MFSecurityException, before any unwrapping takes place.
     */
    private void throwException(Exception e) throws DirectoryServiceException, NamingException {
        if (e instanceof MFSecurityException) {
            throw new NoPermissionException(e.getMessage());
        }
        // Unwraps nested target exceptions; for example, a wrapper holding a
        // DirectoryServiceException is rethrown as that DirectoryServiceException itself.
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException) 
            throw (DirectoryServiceException) mapped;
        // Treat generic exceptions as NamingExceptions
        NamingException ne =  new NamingException();
        // The root cause is the original exception e, not the unwrapped one.
        ne.setRootCause(e);
        throw ne;
    }
    

    /**
     * If the exception has an associated target exception,
     * the target exception is mapped.
     *
     * @param e The exception to map
     * @return mapped exception
     */
    private Exception mapException(Exception e) {
        Class type = e.getClass();
        Method m = null;
        try {
            // getMethod finds only public methods, inherited ones included; a class without a
            // public getTargetException ends the unwrapping.
            m = type.getMethod("getTargetException");
        } catch (NoSuchMethodException ex) {
            // this object has no target exception method!
            return e;
        }
        Object o = null;
        try {
            o = m.invoke(e);
        } catch (Exception ex) {
            // A failing reflective call replaces the original exception with an unchecked one,
            // which escapes throwException unmapped.
            throw new RuntimeException("Error extracting target exception");
        }
        // A null target ends the chain and keeps the current exception.
        if (o == null) return e;
        e = (Exception) o;
        // Recurses on the target, so a wrapper inside a wrapper around a DirectoryServiceException
        // yields that innermost DirectoryServiceException.
        return mapException(e);
    }

}
