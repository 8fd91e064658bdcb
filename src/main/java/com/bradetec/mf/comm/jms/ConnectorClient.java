package com.bradetec.mf.comm.jms;

import com.bradetec.mf.comm.ConnectTimeoutException;
import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.IConnectorClient;
import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.comm.INotificationListener;
import com.bradetec.mf.comm.IOrphanedReplyListener;
import com.bradetec.mf.comm.IRetryCallback;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.MFConnectAbortedException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.MFSecurityException;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.IStateListener;
import com.bradetec.mf.common.runtime.Level;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mx.util.LoaderInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TopicConnectionFactory;

/**
 * This class provides the capability to create a client connection to the 
 * Management Framework. One object of this type provides threadsafe access to the 
 *  Management Framework for many threads.  
 *
 */
public class ConnectorClient implements IConnectorClient, MessageListener {
	private static boolean DEBUG_TRACE_CONNECTION_STATE = false;
	private static boolean DEBUG_TRACE_REQUEST = false;
	private static boolean DEBUG_TRACE_INVOCATION = false;
    private static boolean DEBUG_TRACE_RETRY_CALLBACK = false;
    
	protected int				        m_traceMask;

	protected boolean			        m_logConnectionMessages = false; 

	protected String			        m_domainName; 
	protected String			        m_containerName; 
    protected String                    m_managementNode;
	protected long				        m_requestTimeout = REQUEST_TIMEOUT_DEFAULT; 
	protected long				        m_connectTimeout = CONNECT_TIMEOUT_DEFAULT; 
	private int                         m_deliveryMode = DeliveryMode.PERSISTENT;
	private boolean                     m_isDurable = true;
	protected long                      m_socketConnectTimeout = SOCKET_CONNECT_TIMEOUT_DEFAULT; 
	private String				        m_directedSubscriptionSubject; 
	private String				        m_directedReplyToSubject; 
	private String				        m_subscriptionName; 
	private String				        m_connectID; 
    private String                      m_defaultRole;
	private Hashtable			        m_notificationListeners = new Hashtable();
	protected DurableConnector	        m_connector; 
	protected ConnectionStateManager    m_stateManager;
	protected IConsumer			        m_subscription; 
	protected HashMap			        m_activeRequests = new HashMap();
	protected IExceptionListener        m_exceptionListener; 
	protected IConnectionListener       m_connectionListener; 
	protected IOrphanedReplyListener    m_orphanedReplyListener; 
	protected boolean			        m_inContainer = false; 
    
    private TopicConnectionFactory      m_connectionFactory;
    private IRetryCallback		        m_retryCallback = null;
    private Object                      m_requestLock = new Object();
    private RetryCallbackManager        m_retryCallbackManager = null;
    
    private static final ClassLoader m_loader = ConnectorClient.class.getClassLoader();

    // replies and notifications are read back only from the JDK's and the framework's own classes
    private static final ObjectInputFilter MESSAGE_CONTENT_FILTER = ObjectInputFilter.Config.createFilter("java.**;javax.**;com.bradetec.**;!*");
    
    public static long REQUEST_TIMEOUT_DEFAULT = 30000; 

    public static String REQUEST_TIMEOUT_DEFAULT_PROPERTY = "bradetec.mf.requestTimeoutDefault"; 

    /**
     * minimum timeout in milliseconds, values less than this amount 
     * will be set to this value. This will be 10 seconds.
     */
    public static final long	        REQUEST_TIMEOUT_MINIMUM = 10000; 

    /**
     * Connection Timeout in milliseconds. This is the time to try
     * to contact a container before it is considered not available.
     * This will be 10 seconds.
     */
    public static final long	        CONNECT_TIMEOUT_DEFAULT = 10000; 

    /**
     * This is the minimum connect timeout a call to connect will use.
     * This will be 10 seconds.
     */
    public static final long            CONNECT_TIMEOUT_MINIMUM = 10000;

    /**
     * Socket Connect Timeout in milliseconds. This is default time to try
     * to contact a container directly (socket) before it is considered not available.
     * This will be 0 seconds; that is to say none.
     */
    public static final long	        SOCKET_CONNECT_TIMEOUT_DEFAULT = 0; 

    /**
     * minimum socket connection timeout in milliseconds.
     */
    public static final long	        SOCKET_CONNECT_TIMEOUT_MINIMUM = 0; 

    /**
     * This string begins each subject used to contact services in the
     * management framework.
     */
    public static final String	        MF_SUBJECT_ROOT = "SonicMQ.mf."; 

    /**
     * This is the prefix for all connection IDs that use the management fabric.
     */
    public static final String	        MF_CONNECTID_PREFIX = "SonicMQ/mf/"; 

    /**
     * This string is the name of the Directory Service.
     */
    public static final String	        MF_DIRECTORY_SERVICE_STR = "DIRECTORY SERVICE"; 

    /**
     * This string is the name of the Agent Mgr.
     */
    public static final String	        MF_AGENT_MANAGER_STR = "AGENT MANAGER"; 

    /**
     * This String identifies the Directory Service. 
     */
    public static final String	        MF_DIRECTORY_SERVICE_ID = "ID=" + MF_DIRECTORY_SERVICE_STR; 

    /**
     * This String identifies the Agent Mgr. 
     */
    public static final String	        MF_AGENT_MANAGER_ID = "ID=" + MF_AGENT_MANAGER_STR;

    private static final int REQUEST_ARRAY_LENGTH = 4;
    
    /**
     * This is the index of the requestID in the requestArray. 
     */
    public static final int             REQUEST_ID_INDEX = 0;
    
    /**
     * This is the index in the request array at which the target is stored.
     */
    public static final int             REQUEST_TARGET_INDEX = 1;
    
    /**
     * This is the index into the request array at which is maintained
     * the number of times the request has been attempted. This is
     * initialized to 1 by buildRequestArray().
     */
    public static final int             REQUEST_ATTEMPT_COUNT_INDEX = 2;
    
    /**
     * This is the index into the request array in which the prospective reply message
     * is placed, if one is received.
     */
    public static final int             REQUEST_REPLY_MESSAGE_INDEX = 3;

    /**
     * Maximum number of attempts to make to send a request.
     */
    public static final int                    MAX_REQUEST_ATTEMPT_COUNT = 3;
    
    /**
     * This is the prefix for all JMS properties used to address MF needs. 
     */
    protected static final String			    JMS_PROPERTY_PREFIX = "JMS_SonicMQ_mf_"; 
    
    /**
     * This property carries the comms type of a request.
     */
    protected static final String		        JMS_COMMS_TYPE_PROPERTY = JMS_PROPERTY_PREFIX + "comms_type"; 
    
    /**
     * This property is always present; it indicates whether a request,
     * reply, or notification message is in progress.
     */
    protected static final String		        JMS_CONTENT_TYPE_PROPERTY = JMS_PROPERTY_PREFIX + "content_type"; 
    
    /**
     * This property indicates the message contains a notification.
     */
    protected static final short		        NOTIFICATION_CONTENT_TYPE = 0; 
    
    /**
     * This property indicates the message contains a request.
     */
    protected static final short		        REQUEST_CONTENT_TYPE = 1; 
    
    /**
     * This property indicates the messages contains a reply.
     */
    protected static final short		        REPLY_CONTENT_TYPE = 2; 
    
    /**
     * This property is on Invokes to specify the subject for the reply. 
     */
    protected static final String		        JMS_REPLY_TO_PROPERTY = JMS_PROPERTY_PREFIX + "reply_subject"; 
    
    /**
     * This property is on Invokes to specify the management node (location) 
     * of the originator. 
     */
    protected static final String		        MY_MGMT_NODE_PROPERTY = JMS_PROPERTY_PREFIX + "my_mgmt_node"; 
    
    /**
     * This property is used to identify requests being sent oneway
     * (this is, with no reply expected).
     */
    protected static final String               JMS_ONEWAY_REQUEST_PROPERTY = JMS_PROPERTY_PREFIX + "oneway_request";

    /**
     * This property is on notifications to specify the directed 
     * listener ID that the Notification is for. 
     */
    protected static final String		        JMS_LISTENER_ID_PROPERTY = JMS_PROPERTY_PREFIX + "listener_ID"; 
    
    
    
    /**
     * This property is used in a reply to an orphaned request to 
     * indicate the target to which the request was sent (potentially
     * indirectly).
     */
    protected static final String               JMS_REQUEST_TARGET_PROPERTY = 
        JMS_PROPERTY_PREFIX + "target";
    
    /**
     * This property is used in a reply to an orphaned request to 
     * indicate the operation for which the request was made.
     */
    protected static final String               JMS_REQUEST_OPERATION_PROPERTY = 
        JMS_PROPERTY_PREFIX + "operation";

    /**
     * This propery is used to indicate the request timeout value for
     * a synchronous invocation.
     */
    protected static final String               JMS_REQUEST_TIMEOUT_PROPERTY = 
        JMS_PROPERTY_PREFIX + "timeout";

    /**
     * This property is used in a reply to indicate when a request was 
     * received.
     */
    protected static final String               JMS_REQUEST_RECEIVED_PROPERTY = 
        JMS_PROPERTY_PREFIX + "received";
    
    /**
     * This property is used in a reply to indicate when a request was
     * replied to.
     */
    protected static final String               JMS_REQUEST_REPLIED_PROPERTY =
        JMS_PROPERTY_PREFIX + "replied";

    private static SimpleDateFormat SIMPLE_DATE_FORMAT;
    
    public static final String NEWLINE = System.getProperty("line.separator");
    
    private static boolean DISABLE_FT_CLIENT;
    private static String DISABLE_FT_CLIENT_PROPERTY = "bradetec.mf.disableFTClient";
    private static String FLOW_TO_DISK;
    private static String FLOW_TO_DISK_PROPERTY = "bradetec.mf.flowToDisk";
    
    private static boolean REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST;
    private static String REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST_PROPERTY = "bradetec.mf.replaceIPAddressOrHostNameWithLocalHost";
    
    /**
     * This definition allows for infinite automatic retry of invoke
     * operations which time out as a result of comms failure or
     * request timeout. This option should be used with extreme
     * caution. 
     */
    private static boolean INFINITE_RETRY;
    private static String INFINITE_RETRY_PROPERTY = "bradetec.mf.infiniteRetry";
    
    static {
        SIMPLE_DATE_FORMAT = new SimpleDateFormat();
        SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd HH:mm:ss"); 
        String value = System.getProperty(REQUEST_TIMEOUT_DEFAULT_PROPERTY);
        if (value != null) {
            REQUEST_TIMEOUT_DEFAULT = new Long(value).longValue();
        }
        
        value=System.getProperty(DISABLE_FT_CLIENT_PROPERTY, "false");
        if (value != null) {
            DISABLE_FT_CLIENT = value.equals("true"); 
        }
        
        FLOW_TO_DISK = System.getProperty(FLOW_TO_DISK_PROPERTY);
        
        value = System.getProperty(REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST_PROPERTY,"false");
        REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST = value.equalsIgnoreCase("true");
        
        value = System.getProperty(INFINITE_RETRY_PROPERTY,"false");
        if (value != null) {
            INFINITE_RETRY = value.equals("true");
        }
    }
        
    /**
     * This is the constructor used to create management clients which do not 
     * reside in containers. This type of client provides the capability to send
     *  messages to containers but not to the platform (container-less) services. 
     * @param defaultRole - the default role used for requests
     */
    public ConnectorClient(String defaultRole){
        
        String ipaddress = "0_0_0_0";
        try {
            ipaddress = InetAddress.getLocalHost().getHostAddress().replace('.', '_');
        }
        catch(Throwable ignore) { 
        	// catch any failure problem and use all 0s
        }
        // Compose the connection ID from role + IP address + UID. Not we *shouldn't*
        // use a UID for anything except reqeusts, but if we don't have this ignominy,
        // then any management clients running on the same system with same role can 
        // conflict with each other. This is an interim measure until a better way to
        // identify these type of clients is devised.
        StringBuffer connectionID = new StringBuffer(defaultRole); 
        connectionID.append('.'); 
        connectionID.append(ipaddress); 
        connectionID.append('.'); 
        connectionID.append(new UID().toString()); 

        m_directedSubscriptionSubject = new StringBuffer(MF_SUBJECT_ROOT).append(connectionID).toString(); 
        m_directedReplyToSubject = m_directedSubscriptionSubject; 
        // Subscription names use forward slashes instead of dots.
        String uid = connectionID.toString().replace('.', '/');
        m_subscriptionName = uid; 

        initialize(uid);

        m_defaultRole = defaultRole;
    }
    
    /**
     * This is the constructor used to create management clients which do reside in containers. 
     * This type of client provides the capability to send messages to containers, and containers 
     * to containers but not not to the platform (container-less) services. 
     * @param containerIdentity - the identity of the container that is creating 
     * this client.
     */
    public ConnectorClient(IContainerIdentity containerIdentity){

        m_domainName = containerIdentity.getDomainName();
        m_containerName = containerIdentity.getContainerName();
        
        StringBuffer sb = new StringBuffer(m_domainName);
        sb.append('.'); 
        sb.append(m_containerName); 
        String dotSeparated = sb.toString();

        // Messages from DirSvc/AgtsMgr have replyTo of SonicMQ.mf..Domain1.Cont1
        // while they are sent TO SonicMQ.mf.Domain1.Cont1

        m_directedSubscriptionSubject = MF_SUBJECT_ROOT + "*." + dotSeparated; 
        m_directedReplyToSubject = MF_SUBJECT_ROOT + "." + dotSeparated; 
        String slashSeparated = new StringBuffer(m_domainName).append('/').append(m_containerName).toString();
        m_subscriptionName = slashSeparated; 
        
        initialize(slashSeparated);

        m_defaultRole = "MFCLIENT";
    }
    
    private void initialize(String uid)
    {
        m_logConnectionMessages = Boolean.getBoolean("bradetec.mf.logConnectionMessages"); 
        String traceConnection = System.getProperty("enableConnectorClientConnectionTracing"); //$NON-NLS-1$
        
        if(traceConnection != null && traceConnection.equalsIgnoreCase("true")) //$NON-NLS-1$
            DEBUG_TRACE_CONNECTION_STATE=true; 
        
        m_connectID = new StringBuffer(MF_CONNECTID_PREFIX).append(uid).toString(); 

        m_stateManager = new ConnectionStateManager();
        m_stateManager.registerStateListener(new ConnectionStateListener(), "ConnectorClient");
    }
    
    public final class ConnectionStateListener implements IStateListener{
        
        public void stateChanging(short oldState, short newState) {
            if ((getTraceMask() & 0x80) > 0) {
                StringBuffer sb = new StringBuffer("Management Connection state changing from state="); //$NON-NLS-1$
                sb.append(oldState);
                sb.append(" to state= ");   //$NON-NLS-1$
                sb.append(newState);

                logMessage(sb.toString(), Level.TRACE);
            }
        }
        
        public void stateChanged(short oldState, short newState) {
            if ((getTraceMask() & 0x80) > 0) {
                StringBuffer sb = new StringBuffer("Management Connection state successfully changed from state="); //$NON-NLS-1$
                sb.append(oldState);
                sb.append(" to state= "); //$NON-NLS-1$
                sb.append(newState);

                logMessage(sb.toString(), Level.TRACE);
            }
        }
        
        public void stateChangeFailed(short oldState, short newState) {
            if ((getTraceMask() & 0x80) > 0) {
                StringBuffer sb = new StringBuffer("Management Connection state failed to change from state="); //$NON-NLS-1$
                sb.append(oldState);
                sb.append(" to state= ");   //$NON-NLS-1$
                sb.append(newState);

                logMessage(sb.toString(), Level.TRACE);
            }
        }
        
    }

    /**
     * This is the current setting for the default request timeout. 
     * @return the default request timeout
     */
    public long getRequestTimeout(){
        return m_requestTimeout;
    }

    /**
     * This setting configures the default request timeout. It may
     * never be set to a value less than REQUEST_TIMEOUT_MINIMUM. 
     * @param timeout the value for the default request timeout
     */
    public void setRequestTimeout(long timeout){
        m_requestTimeout = (timeout<REQUEST_TIMEOUT_MINIMUM ? REQUEST_TIMEOUT_MINIMUM : timeout);
        setPingInterval();
    }
    
    private void setPingInterval() {
        int interval = (int)(getRequestTimeout()*9L/REQUEST_TIMEOUT_MINIMUM);
        if (interval < 20) {
            interval = 20;
        }
        if (m_connectionFactory!=null) { 
            ((progress.message.jclient.TopicConnectionFactory)m_connectionFactory).setPingInterval(interval);
        }
    }
    
    /**
     * This is the current setting for the default connection timeout.  
     * @return the default connection timeout
     */
    public long getConnectTimeout(){
        return m_connectTimeout;
    }

    /**
     * This setting configures the default connection timeout. 
     * It may never be set to a value less than CONNECT_TIMEOUT_MINIMUM. 
     * @param timeout the value for the default connection timeout
     */
    public void setConnectTimeout(long timeout){
        m_connectTimeout = (timeout<CONNECT_TIMEOUT_MINIMUM ? CONNECT_TIMEOUT_MINIMUM : timeout);
        try {
            if(m_connectionFactory !=null) {
            	setSonicMQFaultTolerance(m_connectionFactory); 
            }
        } catch(Exception ignore) { }
    }

	public void setDeliveryMode(int defaultDeliveryMode) {
		m_deliveryMode = defaultDeliveryMode;
	}

	public void setDurable(boolean durable) {
		m_isDurable = durable;
	}

    /**
     * This is the current setting for the default Socket connection timeout.
     * @return the default socket connection timeout
     */
    public long getSocketConnectTimeout(){
        return m_socketConnectTimeout;
    }

    /**
     * This setting configures the default Socket connection timeout. 
     * Values between 0 and 2000 milliseconds are raised to 2000. 
     * If it's 0 or less, then there is no timeout (ie. maximum time allowed by the kernel). 
     * @param socketConnectTimeout the value for the default socket connection timeout
     */
    public void setSocketConnectTimeout(long socketConnectTimeout){
        if(socketConnectTimeout <= 0)
            m_socketConnectTimeout = 0; 
        else if(socketConnectTimeout >= 2000)
            m_socketConnectTimeout = socketConnectTimeout; 
        else
            m_socketConnectTimeout = 2000; 
    }
    
    /**
     * This method sets the management node. This is the management node value
     * which will be seen on messages originating from this client. 
     * @param mgmtNode the new value for the management node
     */
    public void setManagementNode(String mgmtNode){
        m_managementNode = mgmtNode;
    }
    
    
    /**
     * This method opens a JMS Connection and creates JMS TopicSubscriber 
     * Session for a standalone (ie non containerized caller).
     * @param connectionProps the extended properties to be passed in with connection
     * @param timeout the timeout value for the connection
     * @return no return value
     */

    public void connect(Map connectionProps, long timeout)throws Exception{

        connectionProps.put("ConnectID", m_connectID); 
        Map connectProps = new HashMap(connectionProps);

        m_connectionFactory = new progress.message.jclient.TopicConnectionFactory();
        setConnectionFactoryProperties(m_connectionFactory, connectProps);
    
        if (m_connector != null) {
            m_connector.cleanup(); //Lose the last one
            m_connector = null;
        }
        
        try { // Open up a new connection
            if(m_connector == null) {
                m_connector = new DurableConnector( this, m_connectionFactory, timeout, m_stateManager); 
            }
            m_connector.setDeliveryMode(m_deliveryMode);
        } catch(MFConnectAbortedException mcae) { 
            if(m_connector != null) {
                m_connector.cleanup();
                m_connector = null; 
            }
            throw mcae; 
        } catch(MFSecurityException mse) { 
            if(m_connector !=null) {
                m_connector.cleanup();
                m_connector=null; 
            }
            if(m_connectionListener != null) {
                m_connectionListener.onFailure(mse);
            }
            if(m_exceptionListener != null) {
                m_exceptionListener.onException(mse);
            }
                
            throw mse; 
        }

        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
        } else {
            if (timeout > 0 && !m_connector.isConnected()) {
                m_connector.cleanup();
                m_connector = null;
                throw new ConnectTimeoutException("Timeout occured while attempting to connect");
            }

            try {
        		if(DEBUG_TRACE_CONNECTION_STATE)
        			System.out.println("ConnectorClient.connect: subscription subject = " + m_directedSubscriptionSubject + //$NON-NLS-1$
									", subscription name = " + m_subscriptionName); //$NON-NLS-1$
                m_subscription = m_connector.subscribe(m_directedSubscriptionSubject, (m_isDurable==true)?m_subscriptionName:null, this, null);
				if(DEBUG_TRACE_CONNECTION_STATE)
					System.out.println("ConnectorClient.connect: connection successfully established, m_subscription = " + //$NON-NLS-1$
										m_subscription);
            } 
            catch(javax.jms.JMSException jmse) {
            	Exception le = jmse.getLinkedException();
            	if(le!=null && (le instanceof progress.message.client.ESecurityPolicyViolation ||
            			le instanceof progress.message.client.ESecurityGeneralException ||
            			le instanceof progress.message.client.EPasswordExpired ||
            			le instanceof progress.message.client.EUnauthorizedClient)) {
                	MFSecurityException jmfse = new MFSecurityException("Authentication failure"); //$NON-NLS-1$
                	jmfse.setLinkedException(le);
                	throw jmfse;
            	}
            	else throw jmse;
            }
        }
    }
    
    public boolean isConnected() {
        if (m_connector == null) {
            return false;
        } else {
            try {
                return m_connector.isConnected();
            } catch (NullPointerException ignore) {
                // the connector may be closed asynchronously
                return false;
            }
        }
    }
    
    /**
     * This method allows for getting the currently registered exception listener
     * @return m_exceptionListener the exception listener
     */
    public IExceptionListener getExceptionListener(){
        return m_exceptionListener;
    }

    /**
     * This method allows for setting of an exception listener.
     * @return no return value
     * @param listener - the exception listener
     */
    public void setExceptionListener(IExceptionListener listener){
        m_exceptionListener = listener;
    }
    
    /**
     * This method allows for getting the currently registered connection listener.
     * @return m_connectionListener the connection listener
     */
    public IConnectionListener getConnectionListener(){
        return m_connectionListener;
    }

    /**
     * This method allows for setting of an connection listener.
     * @return no return value
     * @param listener - the connection listener
     */
    public void setConnectionListener(IConnectionListener listener){
        m_connectionListener = listener;
    }

    /**
     * This method allows for getting the currently registered orphaned reply
     * listener.
     * @return m_orphanedReplyListener the orphaned reply listener 
     */
    public IOrphanedReplyListener getOrphanedReplyListener(){
        return m_orphanedReplyListener;
    }

    /**
     * This method allows for setting of an orphaned reply listener.
     * @return no return value
     * @param listener - the orphaned reply listener
     */
    public void setOrphanedReplyListener(IOrphanedReplyListener listener){
        m_orphanedReplyListener = listener; 
    }
    
    /**
     * This method allows for the registration of a callback that will be
     * invoked when a problem occurs with a synchronous invocation.
     * @param listener the callback
     * @return no return value
     */
    public synchronized void registerRetryCallback(IRetryCallback listener) {
        if (m_retryCallback != null) {
            throw new IllegalArgumentException("Retry callback already registered; only a single callback may be registered");
        }
        m_retryCallback = listener;
        m_retryCallbackManager = new RetryCallbackManager();
    	if(DEBUG_TRACE_RETRY_CALLBACK)
    		System.out.println("ConnectorClient.registerRetryCallback: m_retryCallback = " + m_retryCallback);
    }

    /**
     * This method allows for the deregistration of the previously registered
     * retry callback.
     * @return no return value
     */
    public synchronized void deregisterRetryCallback() {
        m_retryCallback = null;
        m_retryCallbackManager = null;
    	if(DEBUG_TRACE_RETRY_CALLBACK)
    		System.out.println("ConnectorClient.deregisterRetryCallback: m_retryCallback = " + m_retryCallback); //$NON-NLS-1$
    }
    
    /**
     * This method asks the connector to clean up its pending resources. 
     * @return no return value
     */
    public void closePending(){
        if (m_connector != null) {
            m_connector.cleanupPending();
        }
    }

    /**
     * This method closes the connector, drops registered notification
     * listeners and wakes all waiting requests. 
     * @return no return value
     */
    public void close(){
        if (m_connector != null) {
            m_connector.cleanup();
            m_connector = null;
        }

        m_notificationListeners.clear();
        
        synchronized(m_activeRequests) {
            Iterator iter = m_activeRequests.values().iterator();
            while(iter.hasNext()) {
                Object[] requestArray = (Object[]) iter.next();
                synchronized(requestArray) {
                    requestArray.notifyAll();
                }
            }
            m_activeRequests.clear();
        }   
        
        synchronized(this) {
            //Wake anybody that is waiting on the callback, we closed the connector. 
            if(m_retryCallback !=null) {
                synchronized(m_requestLock) {
                    if(m_retryCallbackManager.waiters > 0) {
                        m_retryCallbackManager.callbackAction = 0; // abort
                        m_requestLock.notifyAll();    
                    }
                }
                deregisterRetryCallback();
            }
        }
        
    }
    
	/**
	 * This method registers an INotificationListener for directed
	 * notifications, keyed by the listener's hash code. 
	 * @param listener - the notification listener which will be registered
	 * @return a consumer which can be closed to remove the listener
	 */

    public IConsumer addDirectedNotificationListener(INotificationListener listener){
        NotificationListenerDelegate delegate = new NotificationListenerDelegate(listener);
        m_notificationListeners.put(new Integer(listener.hashCode()), delegate);
        return delegate;
    }

    public Object invoke(String commsType, String target, String operation, Object[] parms, String[] parmTypes) throws Exception {
        return invoke(commsType, target, operation, parms, parmTypes, m_defaultRole, m_requestTimeout);
    }
    
    public Object invoke(String commsType, String target, String operation, Object[] parms, String[] parmTypes, long timeout) throws Exception {
        return invoke(commsType, target, operation, parms, parmTypes, m_defaultRole, timeout);
    }
    
    public Object invoke(String commsType, String target, String operation, Object[] parms, String[] parmTypes, String role) throws Exception {
        return invoke(commsType, target, operation, parms, parmTypes, role, m_requestTimeout);
    }
    
    public Object invoke(String commsType, String target, String operation, Object[] parms, String[] parmTypes, String role, long timeout) throws Exception {
        
        while(true) {
            BytesMessage message = null;
            Object[] requestArray = null;
            String requestID = null;
            Object result = null;
            
            // a non-positive timeout means the default request timeout
            if (timeout <= 0) {
                timeout = m_requestTimeout;
            }
            long localTimeout = determineOverallTimeoutValue(timeout);
            
            try {
                try { 
                    message = buildRequestMessage(commsType, target, operation, parms, parmTypes);
                } catch(Exception e) {
                    if ((m_traceMask & 0x20) > 0) {
                        logMessage("Failed to marshal request, trace follows...", e, Level.TRACE);
                    }
                    throw e;
                } catch(Error e) {
                    if ((m_traceMask & 0x20) > 0) {
                        logMessage("Failed to marshal request, trace follows...", e, Level.TRACE);
                    }
                    throw e;
                }
                requestID = message.getJMSCorrelationID();
                
                if (DEBUG_TRACE_INVOCATION) { 
                    System.out.println("ConnectorClient.invoke: requestID = " + requestID);
                }
                
                requestArray = buildRequestArray(target, requestID);
                
                synchronized(m_activeRequests) {
                    m_activeRequests.put(requestID, requestArray);
                }
                
                if (DEBUG_TRACE_INVOCATION) { 
                    System.out.println("ConnectorClient.invoke: added active request entry for requestID: " + requestID);
                }
    
                boolean requestCycleComplete = false;

                CanonicalName cName = null;
                long startTime = System.currentTimeMillis();

                cName = new CanonicalName(target);
                
                String topicName = new StringBuilder(getNodePrefix(cName)).
                    append(MF_SUBJECT_ROOT).
                    append(role).
                    append('.').
                    append(cName.getDomainName()).
                    append('.').
                    append(cName.getContainerName()).toString();
    
                while(!requestCycleComplete) {
    
                    synchronized(requestArray) {
                        requestArray[REQUEST_REPLY_MESSAGE_INDEX] = null;
                    }
    
                    if (DEBUG_TRACE_INVOCATION) { 
                        System.out.println("ConnectorClient.invoke: connectionState: " + m_stateManager.getState("ConnectorClient"));
                    }
                    
                    if(DEBUG_TRACE_RETRY_CALLBACK) {
                        System.out.println("ConnectorClient.invoke: m_retryCallback = " + m_retryCallback);
                    }
                    

                    // if no callback registered, respect specified timeout across
                    // both reconnect and reissue.
                    if(m_retryCallback == null) {
                        if(System.currentTimeMillis() > startTime + localTimeout) {
                            if ((m_traceMask & 0x20) > 0) { 
                                logMessage("Timeout of synchronous invoke occurred while trying to " +  //$NON-NLS-1$
                                           "establish management connection, target - " + //$NON-NLS-1$
                                           operation + "()", Level.TRACE); //$NON-NLS-1$
                            }
                            cleanupRequestArray(requestArray);
                            throw new InvokeTimeoutException("Request timed out while trying to establish management connection, target - " + operation + "()");
                        }
                    }
                    
                    long attemptTimeout;
                    try {
                        // Recompute the timeout for this attempt, since the
                        // connection state may have changed.
                        attemptTimeout = determineOverallTimeoutValue(timeout);
                        
                        if (DEBUG_TRACE_INVOCATION) {
                            System.out.println("ConnectorClient.invoke: operationName = " + operation + ", role = " + role);
                        }
                        
                        message.setLongProperty(JMS_REQUEST_TIMEOUT_PROPERTY,attemptTimeout);
                        if(DEBUG_TRACE_INVOCATION)
                            System.out.println("topic=" + topicName + ", target=" + target + ", operationName=" + operation + ", replyTo=" + getReplyTo()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        
                        DurableConnector connector = m_connector;
                        if (connector == null) throw new InvokeTimeoutCommsException("No connection to publish on " + topicName);
                        connector.publish(topicName, message, attemptTimeout, timeout, requestArray);
                        
                        if (DEBUG_TRACE_INVOCATION) { 
                            System.out.println("ConnectorClient.invoke: published request to topicName: " + topicName);
                        }
                    } catch(InvokeTimeoutException texc) {
                        requestCycleComplete = handleRequestAttemptFailure(target, operation, texc, cName);
                        if (DEBUG_TRACE_INVOCATION) {
                            System.out.println("ConnectorClient.invoke: request cycle complete = " + requestCycleComplete);
                        }
                        if (requestCycleComplete) {
                            if (texc instanceof InvokeTimeoutCommsException) {
                                throw new InvokeTimeoutCommsException(target + " - " + operation + "()");
                            } else {
                                throw new InvokeTimeoutException(target + " - " + operation + "()");
                            }
                        } else {
                            continue;
                        }
                    } catch(JMSException jmse) {
                        Exception linkedException = jmse.getLinkedException();
                        
                        if (DEBUG_TRACE_INVOCATION) {
                            linkedException.printStackTrace();
                        }
                        
                        if(linkedException != null &&
                                (linkedException instanceof progress.message.client.ESecurityPolicyViolation || 
                                 linkedException instanceof progress.message.client.ESecurityGeneralException ||
                                 linkedException instanceof progress.message.client.EPasswordExpired ||
                                 linkedException instanceof progress.message.client.EUnauthorizedClient)) {
                            MFSecurityException jmfse = new MFSecurityException("Authorization failure"); //$NON-NLS-1$
                            jmfse.setLinkedException(linkedException);
                            throw jmfse;
                        }
                        else throw jmse;
                    } catch(Exception e) {
                    	if (DEBUG_TRACE_INVOCATION) {
                    		e.printStackTrace();
                    	}
                    	throw e;
                    } catch(Error e) {
                    	if (DEBUG_TRACE_INVOCATION) {
                    		e.printStackTrace();
                    	}
                    	throw e;
                    }

                    BytesMessage replyMessage = null;
                    
                    try {
                        if (DEBUG_TRACE_INVOCATION) { 
                            System.out.println("ConnectorClient.invoke: preparing to wait for reply to requestID: " + requestID);
                        }
                        
                        synchronized(requestArray) {
                            if (requestArray[REQUEST_REPLY_MESSAGE_INDEX] == null) {
                                requestArray.wait(attemptTimeout);
                            }
                            replyMessage = (BytesMessage) requestArray[REQUEST_REPLY_MESSAGE_INDEX];
                        }
                        
                        if (replyMessage == null) {
                            
                            if (DEBUG_TRACE_INVOCATION) {
                                System.out.println("ConnectorClient.invoke: timeout for requestID: " + requestID);
                            }

                            // Request timeout: if connector still connected, 
                            // it was a request timeout.
                            // If it wasn't, it was a comms timeout.
                            DurableConnector connector = m_connector;
                            InvokeTimeoutException texc = connector==null || !connector.isConnected() ? 
                                    new InvokeTimeoutCommsException(target + " - " + operation + "()") :
                                        new InvokeTimeoutException(target + " - " + operation + "()");
                            
                            requestCycleComplete = handleRequestAttemptFailure(target, operation, texc, cName);
                            if (requestCycleComplete) {
                                if ((m_traceMask & 0x20) > 0) { 
                                    StringBuffer mssg = new StringBuffer("Timeout of synchronous invoke occurred");
                                    if ((m_traceMask & 1) > 0) { 
                                        mssg.append(", details...");
                                        mssg.append("\n\ttarget = ").append(target);
                                        mssg.append("\n\trequest = ").append(operation);
                                    }
                                    logMessage(mssg.toString(), Level.TRACE);
                                }
                                throw texc;
                            } else {
                                continue;
                            }
                        }
                    } catch(InterruptedException ie) {
                        if (DEBUG_TRACE_INVOCATION) { 
                            System.out.println("ConnectorClient.invoke: InterruptedException thrown while waiting for reply...");
                        }
                        Thread.currentThread().interrupt();
                        throw ie;
                    }
                    
                    try {
                        result = unpackResponse(replyMessage);
                    } catch(Exception e) {
                        if ((m_traceMask & 0x20) > 0) {
                            logMessage("Failed to unmarshal reply, trace follows...", e, Level.TRACE);
                        }
                        throw e;
                    } catch(Error e) {
                        if ((m_traceMask & 0x20) > 0) {
                            logMessage("Failed to unmarshal reply, trace follows...", e, Level.TRACE);
                        }
                        throw e;
                    }

                    if (result instanceof MFServiceNotActiveException) {
                        if (DEBUG_TRACE_INVOCATION) { 
                            System.out.println("ConnectorClient.invoke: received MFServiceNotActiveException while publishing service request, set up for next FT attempt, requestID: " + requestID);
                        }
                        requestCycleComplete = 
                            handleRequestAttemptFailure(target, operation, (MFServiceNotActiveException) result, cName);
                        if (requestCycleComplete) {
                            throw new MFServiceNotActiveException("Requested service not in active state, target: " + target);
                        } else {
                            continue;
                        }
                    }
                    
                    if (result instanceof Error) {
                        if ((m_traceMask & 0x20) > 0) { 
                            logMessage("Error thrown during attempted operation, trace follows...", (Error) result, Level.TRACE);
                        }
                        throw (Error)result;
                    } else if (result instanceof Exception) {
                        if ((m_traceMask & 0x20) > 0) {
                            logMessage("Exception thrown during attempted operation, trace follows...", (Exception) result, Level.TRACE);
                        }
                        throw (Exception)result;
                    }
                    
                    if (DEBUG_TRACE_INVOCATION) { 
                        System.out.println("ConnectorClient.invoke: successfully received proper response to request, requestID: " + requestID);
                    }
                    
                    return result;
                }

            } catch (InvokeTimeoutException texc) {
                if (INFINITE_RETRY) {
                    logMessage("Request failure, retrying...", Level.ERROR);
                } else {
                    throw texc;
                }
            } finally {
                synchronized(m_activeRequests) {
                    requestArray = (Object[]) m_activeRequests.remove(requestID);
                }
                cleanupRequestArray(requestArray);
            }
        }

    }
    
    public void invokeOneway(String commsType, String target, String operation, Object[] parms,
                             String[] parmTypes, Long timeout)
    throws InvokeTimeoutException, Exception {
        invokeOneway(commsType, target, operation, parms, parmTypes, timeout.longValue());
    }
    
    public void invokeOneway(String commsType, String target, String operation, Object[] parms,
                                String[] parmTypes, long timeout) 
                throws InvokeTimeoutException, Exception {
        invokeOneway(commsType, target, operation, parms, parmTypes, timeout, timeout);
    }

    public void invokeOneway(String commsType, String target, String operation, Object[] parms, String[] parmTypes, long timeout, long overallTimeout) 
                throws InvokeTimeoutException, Exception {

        // Check for a legal target, if illegal it'll throw an exception
        CanonicalName cName = new CanonicalName(target);

        Object[] requestArray = null;
        String topicName = null;
        BytesMessage message = null;
                
        cName = new CanonicalName(target);
        
        topicName = new StringBuilder(getNodePrefix(cName)).
                append(MF_SUBJECT_ROOT).
                append(m_defaultRole).append('.').
                append(cName.getDomainName()).append('.').
                append(cName.getContainerName()).toString();
        
        // We always send oneway requests with a request ID of 2
        requestArray = buildRequestArray(target, new String("2")); //$NON-NLS-1$

        // a timeout of 0 means the default request timeout
        if(timeout == 0) timeout = m_requestTimeout;

        try {
            message = buildRequestMessage(commsType, cName.getCanonicalName(), operation, parms, parmTypes);
            message.setBooleanProperty(JMS_ONEWAY_REQUEST_PROPERTY, true);
        } catch(Throwable e) {
            if ((m_traceMask & 0x20) > 0) {
                logMessage("Failed to marshal (oneway) request, trace follows...", e, Level.TRACE);
            }
            throw new Exception("Failed to marshal (oneway) request."); //$NON-NLS-1$
        }

        try {
            DurableConnector connector = m_connector;
            if (connector == null) throw new InvokeTimeoutCommsException("No connection to publish on " + topicName);
            connector.publish(topicName, message, timeout, overallTimeout, requestArray);
        } catch(InvokeTimeoutCommsException e){
			throw new InvokeTimeoutCommsException(cName + " : " + operation + "()"); //$NON-NLS-1$ //$NON-NLS-2$

        }catch(InvokeTimeoutException e){
			throw new InvokeTimeoutException(cName + " : " + operation + "()"); //$NON-NLS-1$ //$NON-NLS-2$

        }catch(Throwable e) {
			if ((m_traceMask & 0x20) > 0) {
				logMessage("Failed to publish (oneway) request, trace follows...", e, Level.TRACE);
			}
			throw new Exception("Failed to publish (oneway) request"); //$NON-NLS-1$
        }
    }
    
    public void dumpRequestArray(Object[] arr) {
    	System.out.println("ConnectorClient.dumpRequestArray: "); //$NON-NLS-1$
        System.out.println("ConnectorClient.dumpRequestArray: requestID = " + arr[REQUEST_ID_INDEX]); //$NON-NLS-1$
        System.out.println("ConnectorClient.dumpRequestArray: reply message = " + arr[REQUEST_REPLY_MESSAGE_INDEX]); //$NON-NLS-1$
        System.out.println("ConnectorClient.dumpRequestArray: target = " + arr[REQUEST_TARGET_INDEX]); //$NON-NLS-1$
        System.out.println("ConnectorClient.dumpRequestArray: request attempt count = " + arr[REQUEST_ATTEMPT_COUNT_INDEX]); //$NON-NLS-1$
    }
    
    private void cleanupRequestArray(Object[] arr) {
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                arr[i] = null;
            }
        }
    }

    /**
     * This method returns the current tracing mask variable setting.
     * @return mask the current tracing mask setting
     */
    public int getTraceMask(){
        return m_traceMask;
    }
    
    /**
     * This method is used to set the current tracing mask variable setting.
     * Negative values are treated as 0.
     * @param mask the new tracing mask setting
     * @return no return value
     */
    public void setTraceMask(int mask){
        m_traceMask = mask;

        if(m_traceMask < 0)
            m_traceMask = 0; 
    }
    
    
    /** 
	 *   This method returns the name of the local routing node.  
	 *   @return - the local routing node name or null if not found
	 */
    
    public String getLocalRoutingNodeName() {
        String host = null;
        if (m_connector != null) {
            host = m_connector.getLocalRoutingNodeName();
        }
        if (host == null && m_containerName != null) {
            int pos = m_containerName.indexOf('@');
            if (pos > 0 && ++pos < m_containerName.length()) {
                host = m_containerName.substring(pos);
            }
        }
        return host;
    }

    /**
     * This utility method builds a replyTo for use with JMS messages
     * coming through this connector.
     * @return String value containing appropriate form for reply subject
     */
    public String getReplyTo() {
        StringBuffer sb = new StringBuffer();
        String host = getLocalRoutingNodeName();
        if (host != null) {
            sb.append(host).append("::"); // we specify the host
        }
        sb.append(m_directedReplyToSubject);
        return sb.toString();
    }

    /**
     * This utility method builds a pseudo container ID including an
     * embedded JMS node name for the indicated target.
     * @param target containerID - nodeName pair containing the container ID
     * @param node String containing node name for target
     * @return String value containing appropriate form for pseudo container ID
     */
    public static String getPseudoContainerID(String target, String node) {
        StringBuffer sb = new StringBuffer();
        if (node != null) {
            sb.append('[').append(node).append(']');
        }
        sb.append(target);
        return sb.toString();
    }
    
    /**
     *
     * A utility routine to build a request message from the given args.
     * This message has its content type set to request and its correlation ID
     * set to a new UID string
     */
    
    protected BytesMessage buildRequestMessage(String commsType, String target, String operationName, Object[] parms, String[] parmTypes)
    throws Exception {
        BytesMessage message = null;
        String requestID = null;
        
        requestID = new UID().toString();
        message = new progress.message.jimpl.BytesMessage();
        message.setJMSCorrelationID(requestID);
        if (m_managementNode != null) {
            // specify a management node if we have one
            message.setStringProperty(MY_MGMT_NODE_PROPERTY, m_managementNode);
        }
        message.setStringProperty(JMS_REPLY_TO_PROPERTY, getReplyTo());
        message.setStringProperty(JMS_COMMS_TYPE_PROPERTY, commsType);
        message.setShortProperty(JMS_CONTENT_TYPE_PROPERTY, REQUEST_CONTENT_TYPE);

        message.setStringProperty(JMS_REQUEST_TARGET_PROPERTY, target);
        message.setStringProperty(JMS_REQUEST_OPERATION_PROPERTY, operationName);
        
        if (DEBUG_TRACE_INVOCATION) {
            System.out.println("ConnectorClient.buildInvokeRequest: replyTo = " + message.getStringProperty(ConnectorClient.JMS_REPLY_TO_PROPERTY) +
                    ", MY_MGMT_NODE = " + message.getStringProperty(ConnectorClient.MY_MGMT_NODE_PROPERTY) + 
                    ", target = " + message.getStringProperty(JMS_REQUEST_TARGET_PROPERTY) +
                    ", operation = " + message.getStringProperty(JMS_REQUEST_OPERATION_PROPERTY) +
                    " for requestID = " + requestID);
        }
        
        message.writeBoolean(parmTypes.length==0); // indicate whether operation requires args
        
        // we don't write args if we don't have to
        if (parmTypes.length > 0) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(parmTypes); // write out the array of types
            oos.writeObject(parms); // write out the array of args
            oos.flush();
            
            message.writeInt(bos.size()); // write an int so we can read it later
            message.writeBytes(bos.toByteArray());
            oos.close();
        }
        return message;
    }

    
    protected String getNodePrefix(CanonicalName cName) {
        String containerName = cName.getContainerName();
        int pos = containerName.indexOf('@');
        if (pos > 0 && ++pos < containerName.length()) {
            return containerName.substring(pos)+"::";
        }
        if (m_managementNode != null) {
            return m_managementNode+"::";
        }
        return "";
    }

    protected void logMessage(String message, int level) {
        if (m_logConnectionMessages) {
            StringBuffer sb = new StringBuffer();
            sb.append('[');
            sb.append(SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis())));
            sb.append("]");
            sb.append(" (");
            sb.append(Level.LEVEL_TEXT[level]);
            sb.append(") ");
            
            sb.append(message);
            
            System.err.println(sb.toString());
            System.err.flush();
        }
    }

    protected void logMessage(String message, Throwable e, int level) {
        StringBuffer sb = new StringBuffer(message);
        sb.append(NEWLINE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(out,true);
        printStackTrace(e,pw);
        byte [] bytes = out.toByteArray();
        try {
            out.close();
        } catch (IOException ignore) { 
        	// nothing to do but satisfy compiler
        }
        sb.append(new String(bytes));
        logMessage(sb.toString(), level);
    }
    
    /**
     * This allows users of the management fabric connection to gain
     * access to the connection factory in order to modify its behavior.
     * Note that any 3rd party which pulls the connection out
     * of us and modifies it is responsible for configuring
     * it to be compatible with how we wish it to be configured.
     * @return The underlying TopicConnectionFactory used to create
     * the connection to the broker
     */
    public synchronized TopicConnectionFactory getConnectionFactory() {
        return m_connectionFactory;
    }

    /**
     * This tells the caller whether or not the ConnectorClient
     * is inside a container.
     */
    synchronized public boolean isInContainer() {
        return m_inContainer;
    }
    
    
    private void setSonicMQFaultTolerance(TopicConnectionFactory factory) throws RuntimeException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        if(!DISABLE_FT_CLIENT) {
            Boolean trueArg = new Boolean(true);
            Method mthds[] = new Method[3];
            mthds[0] = progress.message.jclient.TopicConnectionFactory.class.getMethod("setFaultTolerant", new Class[] {
                trueArg.getClass()
            });
            mthds[0].invoke(factory, new Object[] {
                trueArg
            });
            Integer ftTimeoutSecs = new Integer((int)m_connectTimeout / 1000);
            mthds[1] = progress.message.jclient.TopicConnectionFactory.class.getMethod("setFaultTolerantReconnectTimeout", new Class[] {
                ftTimeoutSecs.getClass()
            });
            mthds[1].invoke(factory, new Object[] {
                ftTimeoutSecs
            });
            mthds[2] = progress.message.jclient.TopicConnectionFactory.class.getMethod("setInitialConnectTimeout", new Class[] {
                ftTimeoutSecs.getClass()
            });
            mthds[2].invoke(factory, new Object[] {
                ftTimeoutSecs
            });
        }        
    }

    private void setConnectionFactoryProperties(TopicConnectionFactory connectionFactory, Map connectionProps) throws NoSuchMethodException, NoSuchFieldException, InvocationTargetException, IllegalAccessException
    {
        // optional monitor interval from a system property
        String monitorInterval = System.getProperty("monitorInterval");
        if(monitorInterval !=null) {
            int interval = Integer.parseInt(monitorInterval);
            if(interval >=0)
            	((progress.message.jclient.TopicConnectionFactory)connectionFactory).setMonitorInterval(new Integer(interval));
        }
        
        Iterator iter;

        // Load balancing is on unless the given properties set it otherwise
        ((progress.message.jclient.TopicConnectionFactory)connectionFactory).setLoadBalancing(true);

        iter = connectionProps.entrySet().iterator();

        while (iter.hasNext()) {
            Entry propEntry = (Entry) iter.next();
            try {
                String propName = (String) propEntry.getKey();
                Object propValue = propEntry.getValue();

                // the local host in the connection URLs may be replaced by localhost
                if (propName.equals("ConnectionURLs")) {
                    propValue = fixupURLs((String)propValue);
                }

                // all LoadBalancing properties go through the Boolean setter
                if (propName.startsWith("LoadBalancing")) {
                    propName = "LoadBalancingBoolean"; 
                    // fall through, we call setter below...
                } 
                Class clazz = connectionFactory.getClass();
                Method methods[] = new Method[1];
                methods[0] = clazz.getMethod("set" + propName, propValue.getClass());
                methods[0].invoke(connectionFactory, new Object[]{propValue});
            } catch(NoSuchMethodException e) {
                throw new NoSuchMethodException(
						"The TopicConnectionFactory class does not have a '" //$NON-NLS-1$
							+ propEntry.getKey()
							+ "' " //$NON-NLS-1$
							+ propEntry.getValue().getClass().getName()
							+ " property."); //$NON-NLS-1$
            }
        }
        // set after the props so that they cannot be overridden.
        ((progress.message.jclient.TopicConnectionFactory)connectionFactory).setSequential(true);

        // enable persistent delivery and set the default connect timeout
        ((progress.message.jclient.TopicConnectionFactory)connectionFactory).setPersistentDelivery(true);
        ((progress.message.jclient.TopicConnectionFactory)connectionFactory).setInitialConnectTimeout(new Integer((int)m_connectTimeout / 1000)); //secs
        ((progress.message.jclient.TopicConnectionFactory)connectionFactory).setSocketConnectTimeout(new Integer((int)m_socketConnectTimeout)); // msecs

        setPingInterval();
        
        setSonicMQFaultTolerance(connectionFactory);
         
        Field onField = progress.message.jclient.Constants.class.getField("FLOW_TO_DISK_ON"); // request brokerFlowToDisk
        Field offField = progress.message.jclient.Constants.class.getField("FLOW_TO_DISK_OFF"); // don't request brokerFlowToDisk
        Field brokerSettingField = progress.message.jclient.Constants.class.getField("FLOW_TO_DISK_USE_BROKER_SETTING"); // use the brokers setting for FlowToDisk
        int flowToDiskOn = onField.getInt(null);
        int flowToDiskOff = offField.getInt(null);
        int flowToDiskBrokerSetting = brokerSettingField.getInt(null);
        
        int flowToDisk = flowToDiskOn;
        if(FLOW_TO_DISK!=null) {
        	flowToDisk = Integer.parseInt(FLOW_TO_DISK);
        	if (flowToDisk != flowToDiskOn && flowToDisk != flowToDiskOff && flowToDisk != flowToDiskBrokerSetting) {
        		//its not a valid value, set to default
        		flowToDisk = flowToDiskOn;
        	}
        }
        ((progress.message.jclient.TopicConnectionFactory)connectionFactory).setFlowToDisk(new Integer(flowToDisk));
    }

    /**
     * Determines the actual value for the overall timeout based
     * on the provided timeout for comms only and the established
     * state of the connection.
     */
    public long determineOverallTimeoutValue(long timeoutPortion) {
        DurableConnector connector = m_connector;
        if (connector != null && connector.isConnected()) {
            return timeoutPortion;
        }
        return timeoutPortion + m_connectTimeout;
    }
    
    /**
     * Creates a request array for the indicated correlationID and target. 
     * @param target the target for which the request array is being created
     * @param correlationID the correlationID for which the request array is being created
     * @return the constructed array
     */
    public Object[] buildRequestArray(String target, String correlationID) {
        
        if (DEBUG_TRACE_REQUEST) {
			System.out.println("ConnectorClient.buildRequestArr: target = " +  //$NON-NLS-1$
								target + ", requestID: " + correlationID); //$NON-NLS-1$
		}
            
        Object[] requestArray = new Object[REQUEST_ARRAY_LENGTH];
        requestArray[REQUEST_ID_INDEX] = correlationID;
        requestArray[REQUEST_REPLY_MESSAGE_INDEX] = null;
        requestArray[REQUEST_TARGET_INDEX] = target;
        requestArray[REQUEST_ATTEMPT_COUNT_INDEX] = new Short((short)1);
        return requestArray;
    }
    
    /*
     * Processes a request attempt failure in the following way:
     * 
     * 1.  If NO callback is registered, indicate to the caller
     *     that the request cycle is complete.  Note that in this
     *     case *none* of the call parameters are used.
     *     
     * 2.  For all other cases, let the registered callback deal with the
     *     failure notification.
     */
    private boolean handleRequestAttemptFailure(String target, 
                                                String operation,
                                                MFRuntimeException rtExc,
                                                CanonicalName cName) throws InvokeTimeoutException, RuntimeException {

        if (DEBUG_TRACE_RETRY_CALLBACK) {
            System.out.println("ConnectorClient.handleRequestAttemptFailure: m_retryCallback = " + m_retryCallback);
        }
       
        if (m_retryCallback == null) {
            return true;
        } 
       
        //test the call back to see if we should retry or abort
        return testRetryCallback( cName, operation, rtExc);
        
    }
    
    /*
     * This method provides a common entry point to the performCallback() method 
     * and does all the management of multiple threads converging in this code and deciding whether 
     * their request cycles are done. Returns true if the request cycle is complete.
     */
    private boolean testRetryCallback(CanonicalName cName, String requestName, Exception retryReason)
    	throws InvokeTimeoutException, RuntimeException {

    	boolean amOnlyWaiter = false;
    	
        if(DEBUG_TRACE_RETRY_CALLBACK) {
            System.out.println("ConnectorClient.testRetryCallback: cName = " + cName.getCanonicalName());
        }

		Object lock = m_requestLock;
		RetryCallbackManager retryCallbackMgr = m_retryCallbackManager;
		boolean   requestCycleComplete;
        try {
        	// Check to see if we're clearly the only one doing this wait. If so, we will take it upon ourselves 
    		// to invoke the callback and handle all waits.
            synchronized (lock) {
                ++(retryCallbackMgr.waiters);
                if (retryCallbackMgr.waiters == 1) {
                    amOnlyWaiter = true;
                }
            }

            // Do the work to wait for the callback to complete from any other threads that ever come
            // here while the first caller is waiting on the callback execution.
            if (amOnlyWaiter) {
            	// case: amOnlyWaiter - then do the whole callback and stuff
				short action = 0; // a callback that fails aborts
				try {
					action = performCallback(cName, retryReason);
				} finally {
                    // set the callback action and wake other waiters
                    synchronized (lock) { 
                        retryCallbackMgr.callbackAction = action;
                        lock.notifyAll();
                    }
				}
            } else { 
                // case: OTHER WAITERS - they just have to wait the work is done
                synchronized (lock) {
                    if (retryCallbackMgr.callbackAction == -1) { // no action decided yet
                        try {
                            lock.wait();
                        } catch (InterruptedException ignore) {
                            if (DEBUG_TRACE_RETRY_CALLBACK) {
                                System.out.println("ConnectorClient.testRetryCallback: InterruptedException ignored"); //$NON-NLS-1$
                            }
                        }
                    }
                }
            }
        } finally {
            // No matter what, check the callback action: an action of 0 (abort)
            // completes the request cycle, anything else means retry.
            synchronized (lock) {
                try {
                    // set the request cycle complete flag accordingly
                    requestCycleComplete = retryCallbackMgr.callbackAction == 0;
                    
                    if (DEBUG_TRACE_RETRY_CALLBACK) {
                        System.out.println("ConnectorClient.testRetryCallback: callbackAction = " + retryCallbackMgr.callbackAction + ", requestCycleComplete = " + requestCycleComplete);
                    }
                    
                } finally {
                    --(retryCallbackMgr.waiters);
                    if (retryCallbackMgr.waiters == 0) {
                        retryCallbackMgr.callbackAction = -1;
                    }
                }
            }
        }
		return requestCycleComplete;
    }

    /*
     * This method performs the user's registered callback and checks the action
     * returned by the callback.
     */
	private short performCallback(CanonicalName cName, Exception retryReason) {
        String formattedTarget;
    	short rValAction;
    	
        if(DEBUG_TRACE_RETRY_CALLBACK) {
            System.out.println("ConnectorClient.performCallback: cName = " + cName.getCanonicalName());
        }

		// Obtain list of possible actions
		short[] possActions = new short[2];
		possActions[0] = 0;
		possActions[1] = 1;
		
		// Obtain current FT URL list in use
		TopicConnectionFactory iCF = getConnectionFactory();
		String ftUrlList = ((progress.message.jclient.TopicConnectionFactory)iCF).getConnectionURLs();
		if(DEBUG_TRACE_RETRY_CALLBACK) {
			System.out.println("ConnectorClient.performCallback: current connection URLs = " + ftUrlList);
		}
		
		// Format the target so it will be useful to callback
		if ( cName.getContainerName().endsWith( cName.getComponentName() ) )
		{
			formattedTarget = cName.getContainerName();
		} else {
			formattedTarget = cName.getCanonicalName();
		}
		if(DEBUG_TRACE_RETRY_CALLBACK) {
			System.out.println("ConnectorClient.performCallback: formulated targetName = " + formattedTarget);
		}
		// Finally, call retry callback for decision
        short callbackAction = m_retryCallback.onRequestFailure(formattedTarget, ftUrlList, retryReason, possActions);

        if(DEBUG_TRACE_RETRY_CALLBACK) {
            System.out.println("ConnectorClient.handleCallback: returned action = " + callbackAction);
        }

		// Redundant range checking but doesn't hurt. 
        if (callbackAction >= 0 && 
            callbackAction <= 2) {
        	rValAction = callbackAction;
        } else {
            // fail the request cycle for user error
            throw new RuntimeException("Invalid action specified for retry of failed request: request will be cancelled.");
        }
		return rValAction;
	}

	// also prints the target of an InvocationTargetException
    private void printStackTrace(Throwable throwable, PrintWriter p) {
        throwable.printStackTrace(p);
        if (throwable instanceof java.lang.reflect.InvocationTargetException) {
            java.lang.reflect.InvocationTargetException ite = (java.lang.reflect.InvocationTargetException) throwable;
            printStackTrace(ite.getTargetException(), p);
        }
    }

    public void onMessage(Message message) {
    	
    	if (DEBUG_TRACE_REQUEST) {
			System.out.println("ConnectorClient.onMessage: reply received..."); //$NON-NLS-1$
		}
    	
        if (isRedelivered(message)) {
            return; // drop it
        }
        try {
            short msgType = message.getShortProperty(JMS_CONTENT_TYPE_PROPERTY);
            switch (msgType) {
            case NOTIFICATION_CONTENT_TYPE:
            	
            	if (DEBUG_TRACE_REQUEST) {
        			System.out.println("ConnectorClient.onMessage: " +  //$NON-NLS-1$
        								"reply received, DirectedNotification..."); //$NON-NLS-1$
        		}
                
                handleDirectedNotification(message);
                break;
            case REPLY_CONTENT_TYPE:
            	
            	if (DEBUG_TRACE_REQUEST) {
        			System.out.println("ConnectorClient.onMessage: " + //$NON-NLS-1$
        								"reply received, BytesMessage..."); //$NON-NLS-1$
        		}
                
                handleReplyMessage((BytesMessage) message);
                break;
            default:
            	
            	if (DEBUG_TRACE_REQUEST) {
        			System.out.println("ConnectorClient.onMessage: " + //$NON-NLS-1$
        								"reply received, unknown content type..."); //$NON-NLS-1$
        		}
                
                logMessage("Unknown message content type: " + message.getShortProperty(JMS_CONTENT_TYPE_PROPERTY), Level.ERROR); //$NON-NLS-1$
            }
        } catch(Throwable t) {
            if ((m_traceMask & 0x20) > 0) {
                logMessage("Failed to identify message content type, trace follows", t, Level.TRACE);
            }
        }
    }

    protected boolean isRedelivered(Message message) {
        try {
            return message.getJMSRedelivered();
        }
        catch (JMSException ex) {
            if ((m_traceMask & 0x20) > 0) {
                logMessage("Bad MF JMS message redelivered (dropping message), trace follows...", ex, Level.TRACE);
            }
            return true;
        }
    }
    
    private void handleReplyMessage(BytesMessage message) {

        String replyID = null;
    
        try {
            replyID = message.getJMSCorrelationID();
            
            Object[] requestArray = null;

            synchronized(m_activeRequests) {
                requestArray = (Object[]) m_activeRequests.get(replyID);
                
                if (DEBUG_TRACE_REQUEST) {
        			System.out.println("ConnectorClient.handleReplyMessage: " +  //$NON-NLS-1$
										"requestArray = " + requestArray + //$NON-NLS-1$
										" for requestID:" + replyID); //$NON-NLS-1$
        		}
                
                if (requestArray == null) {
                    IOrphanedReplyListener listener = m_orphanedReplyListener;
                    if (listener != null) {
                        // reply is an orphan
                        handleOrphanedReplyMessage(listener, message);
                    }
                    return; // drop message.
                }
            }
            
            synchronized(requestArray) {
                requestArray[REQUEST_REPLY_MESSAGE_INDEX] = message;
                requestArray.notify();
            }
            
            if (DEBUG_TRACE_REQUEST) {
    			System.out.println("ConnectorClient.handleReplyMessage: " +  //$NON-NLS-1$
									"notified waiter of requestArray object..."); //$NON-NLS-1$
    		}
            
        } catch(JMSException jmse) {
            if ((m_traceMask & 0x20) > 0) {
                logMessage("Failed to identify reply ID, trace follows...", jmse, Level.TRACE); //$NON-NLS-1$
            }
        } catch(Throwable t) {
            if ((m_traceMask & 0x20) > 0) {
                logMessage("Failed to handle reply, trace follows...", t, Level.TRACE); //$NON-NLS-1$
            }
        }
    }
    
    /**
     *
     * This utility method unpacks a Message response if it is a reply and returns
     * the reponse value it contains, or returns null.
     */
    
    private Object unpackResponse(BytesMessage message) throws Exception {
        Object reply = null;
        if (message != null) {
            boolean isNull = message.readBoolean(); // returning null
            if (!isNull) {

                ClassLoader ccl = Thread.currentThread().getContextClassLoader();
                byte [] bytes = new byte[message.readInt()];
                message.readBytes(bytes);
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = null;
            	if (m_containerName == null && ccl != null && ccl != m_loader) {
                	ois = new LoaderInputStream(bis,ccl);
            	} else {
                	ois = new ObjectInputStream(bis);
                }
                ois.setObjectInputFilter(MESSAGE_CONTENT_FILTER);
                reply = ois.readObject(); // reads back the return object
                ois.close();
            }
        }
        return reply;
    }
    
    private void handleOrphanedReplyMessage(IOrphanedReplyListener listener, BytesMessage message) {
        String target=null;
        String operation=null;
        long   requestTime=0;
        long   completeTime=0;
        Object reply=null;

        try {
            target = message.getStringProperty(ConnectorClient.JMS_REQUEST_TARGET_PROPERTY);
            operation = message.getStringProperty(ConnectorClient.JMS_REQUEST_OPERATION_PROPERTY);
            requestTime = message.getLongProperty(ConnectorClient.JMS_REQUEST_RECEIVED_PROPERTY);
            completeTime = message.getLongProperty(ConnectorClient.JMS_REQUEST_REPLIED_PROPERTY);
            reply = unpackResponse(message);
        } catch(Exception e) {
            if ((m_traceMask & 0x20) > 0) {
                logMessage("Failed to unmarshal orphaned reply, trace follows...", e, Level.TRACE); //$NON-NLS-1$
            }
        }
        if (reply instanceof Exception) {
            listener.onFailure(target, operation, (Exception)reply, requestTime, completeTime);
        } else {
            listener.onSuccess(target, operation, reply, requestTime, completeTime);
        }
    }

    private void handleDirectedNotification(Message message) {
        try {
            Integer listenerID = new Integer(message.getIntProperty(JMS_LISTENER_ID_PROPERTY));
            NotificationListenerDelegate delegate = (NotificationListenerDelegate) m_notificationListeners.get(listenerID);
            delegate.onMessage(message);
        } catch(Throwable t) {
            if ((m_traceMask & 0x20) > 0) {
                logMessage("Failed to identify notification listener (dropping notification), trace follows...", t, Level.TRACE); //$NON-NLS-1$
            }
        }
    }

	public void onFailure(Exception e){
		close();
		// Notify all registered listeners when connection failure occurs.
		if(m_connectionListener !=null)
			m_connectionListener.onFailure(e);

		if(m_exceptionListener !=null)
			m_exceptionListener.onException(e);
	}

    public void onReconnect(String name)
    {

        // Notify all registered listeners when connection reconnects occurs.
        if(m_connectionListener !=null)
            m_connectionListener.onReconnect(name);
    }
    

    public void onDisconnect() {
        // Notify all registered listeners when disconnection occurs.
        if(m_connectionListener !=null) {
            m_connectionListener.onDisconnect();
        }
    }
    
    private String fixupURLs(String URLs) {
        StringBuffer buf= new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(URLs,", ");
        
        InetAddress hostAddr = null;
        
        try {
 			hostAddr = InetAddress.getLocalHost();
 			InetAddress.getByName("localhost");
        }
        catch(UnknownHostException e) {
 	        hostAddr = null;	
        }
        
        int index = 0;
        
        while(tokenizer.hasMoreTokens()) {
            
            if (index > 0) {
                buf.append(',');
            }   
            
            String URL = tokenizer.nextToken();
            int protLen = URL.indexOf("://");
            if (protLen>-1) {
                //parse prot out
                buf.append(URL.substring(0,protLen+3));    
                URL=URL.substring(protLen+3);
            }    
            
            int nPortIndex = URL.indexOf(":");
        
            String host =  nPortIndex<0 ? URL : URL.substring(0, nPortIndex);
        
            if (REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST) 
            {
                try {
                    if(hostAddr !=null) {
                        InetAddress otherhostAddr = InetAddress.getByName(host);
                        if(hostAddr.equals(otherhostAddr)) {
                            host = "localhost"; //$NON-NLS-1$
                        }
                    }
                }
                catch(UnknownHostException ueh) {
                }    
            }
            
            buf.append(host);
            
            if(nPortIndex>-1)
                buf.append(URL.substring(nPortIndex));
            index++;
        }
        return buf.toString();
    }
    
    private final class RetryCallbackManager {
        // this is a shared object; an action of -1 means none decided yet
        private int waiters = 0;
        private short callbackAction = -1;
    }

    private class NotificationListenerDelegate implements MessageListener, IConsumer {
        INotificationListener listener;
        
        private NotificationListenerDelegate(INotificationListener listener) {
            this.listener = listener;
        }
        
        public void onMessage(Message message) {
            try {
                BytesMessage bytesMessage = (BytesMessage) message;
                byte [] bytes = new byte[bytesMessage.readInt()];
                bytesMessage.readBytes(bytes);
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bis);
                ois.setObjectInputFilter(MESSAGE_CONTENT_FILTER);
                final INotification notification = (INotification) ois.readObject();
                final Object handback = ois.readObject();
                Thread thread = new Thread() {
                    public void run() {
                        listener.handleNotification(notification,handback);
                    }
                };
                thread.start();
            } catch (Throwable t) {
                if ((m_traceMask & 0x20) > 0) {
                    logMessage("Failed to read notification, trace follows...", t, Level.TRACE); //$NON-NLS-1$
                }
            }
        }
        
        public void close() {
            // listeners are registered under the listener's hash code
            m_notificationListeners.remove(new Integer(listener.hashCode()));
        }
    }
    
}
