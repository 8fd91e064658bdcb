package com.bradetec.mf.comm.jms;

import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.MFConnectAbortedException;
import com.bradetec.mf.common.MFSecurityException;

import java.util.ArrayList;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * The JMS connection behind a ConnectorClient. It connects within a timeout, publishes requests,
 * keeps subscriptions, and when the connection is lost it tells the client, tries to connect
 * again within the same timeout, subscribes again and tells the client of the reconnect, or of
 * the failure. Subjects may carry a routing node prefix, "node::subject"; a plain JMS connection
 * reaches a single broker, so the subject alone is used there.
 */
public final class DurableConnector implements ExceptionListener
{
    private static final long RETRY_INTERVAL = 250;

    private ConnectorClient m_client;
    private TopicConnectionFactory m_factory;
    private long m_timeout;
    private ConnectionStateManager m_stateManager;
    private TopicConnection m_connection;
    private TopicSession m_publishSession;
    private TopicPublisher m_publisher;
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    private ArrayList m_consumers = new ArrayList();
    private boolean m_closed;
    private int m_pendingGeneration;

    /**
     * Connects, trying again until the timeout has passed; a timeout of 0 or less makes one
     * attempt, whose failure is thrown. The connector is left unconnected when the timeout passes.
     * @throws MFSecurityException if the broker refuses the user
     * @throws MFConnectAbortedException if the thread is interrupted while it waits to try again
     */
    public DurableConnector(ConnectorClient client, TopicConnectionFactory factory, long timeout, ConnectionStateManager stateManager)
        throws MFConnectAbortedException, MFSecurityException, JMSException
    {
        m_client = client;
        m_factory = factory;
        m_timeout = timeout;
        m_stateManager = stateManager;
        long deadline = System.currentTimeMillis() + timeout;
        while (true)
        {
            try
            {
                open();
                return;
            }
            catch (JMSSecurityException e)
            {
                throw securityException("Authentication failure", e);
            }
            catch (JMSException e)
            {
                if (timeout <= 0)
                    throw e;
            }
            if (System.currentTimeMillis() + RETRY_INTERVAL > deadline)
                return;
            try
            {
                Thread.sleep(RETRY_INTERVAL);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new MFConnectAbortedException("Connect aborted");
            }
        }
    }

    public void setDeliveryMode(int deliveryMode)
    {
        m_deliveryMode = deliveryMode;
    }

    public synchronized boolean isConnected()
    {
        return m_connection != null;
    }

    /**
     * @return the routing node of the broker, which a plain JMS connection does not name: null
     */
    public String getLocalRoutingNodeName()
    {
        return null;
    }

    /**
     * Subscribes the listener to the subject; the subscription is made again after a reconnect.
     * @param durableName the durable subscription name, or null for a non-durable subscription
     * @param selector a JMS message selector, or null
     */
    public synchronized IConsumer subscribe(String subject, String durableName, MessageListener listener, String selector)
        throws JMSException
    {
        if (m_connection == null)
            throw new JMSException("Not connected");
        Consumer consumer = new Consumer(subject(subject), durableName, listener, selector);
        consumer.open(m_connection);
        m_consumers.add(consumer);
        return consumer;
    }

    /**
     * Publishes the message, waiting up to timeout for the connection while it is down.
     * @param overallTimeout the time to live of the message, 0 for no limit
     * @param requestArray the request the message belongs to, as ConnectorClient keeps it
     * @throws InvokeTimeoutCommsException if there was no connection in time
     */
    public synchronized void publish(String topicName, Message message, long timeout, long overallTimeout, Object[] requestArray)
        throws JMSException, MFSecurityException
    {
        long deadline = System.currentTimeMillis() + timeout;
        int generation = m_pendingGeneration;
        while (m_connection == null)
        {
            long wait = deadline - System.currentTimeMillis();
            if (m_closed || wait <= 0 || generation != m_pendingGeneration)
                throw new InvokeTimeoutCommsException("No connection to publish on " + topicName);
            try
            {
                wait(wait);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new InvokeTimeoutCommsException("Interrupted while waiting to publish on " + topicName);
            }
        }
        try
        {
            m_publisher.publish(m_publishSession.createTopic(subject(topicName)), message, m_deliveryMode,
                                Message.DEFAULT_PRIORITY, overallTimeout > 0 ? overallTimeout : 0);
        }
        catch (JMSSecurityException e)
        {
            throw securityException("Authorization failure", e);
        }
    }

    /**
     * Makes the publishers that wait for the connection give up now.
     */
    public synchronized void cleanupPending()
    {
        m_pendingGeneration++;
        notifyAll();
    }

    /**
     * Closes the connection and its subscriptions for good.
     */
    public void cleanup()
    {
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
            closeConnection();
            m_consumers.clear();
            notifyAll();
        }
        m_stateManager.stateChanged(ConnectionStateManager.CLOSED);
    }

    /**
     * The JMS provider reports the connection lost: tell the client and reconnect in the
     * background.
     */
    public void onException(final JMSException reason)
    {
        synchronized (this)
        {
            if (m_closed || m_connection == null)
                return;
            closeConnection();
        }
        m_stateManager.stateChanged(ConnectionStateManager.DISCONNECTED);
        m_client.onDisconnect();
        new Thread("DurableConnector reconnect")
        {
            public void run()
            {
                reconnect(reason);
            }
        }.start();
    }

    private void reconnect(Exception reason)
    {
        long deadline = System.currentTimeMillis() + m_timeout;
        while (true)
        {
            synchronized (this)
            {
                if (m_closed)
                    return;
            }
            try
            {
                open();
                m_client.onReconnect(m_connection.getClientID());
                return;
            }
            catch (Exception e)
            {
                reason = e;
            }
            if (System.currentTimeMillis() + RETRY_INTERVAL > deadline)
                break;
            try
            {
                Thread.sleep(RETRY_INTERVAL);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
        m_client.onFailure(reason);
    }

    private void open() throws JMSException
    {
        m_stateManager.stateChanging(ConnectionStateManager.CONNECTED);
        TopicConnection connection = null;
        try
        {
            synchronized (this)
            {
                if (m_closed)
                    throw new JMSException("Connector closed");
                connection = m_factory.createTopicConnection();
                connection.setExceptionListener(this);
                TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                TopicPublisher publisher = session.createPublisher(null);
                for (int i = 0; i < m_consumers.size(); i++)
                    ((Consumer) m_consumers.get(i)).open(connection);
                connection.start();
                m_connection = connection;
                m_publishSession = session;
                m_publisher = publisher;
                notifyAll();
            }
        }
        catch (JMSException e)
        {
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (JMSException ignore)
                {
                }
            }
            m_stateManager.stateChangeFailed(ConnectionStateManager.CONNECTED);
            throw e;
        }
        m_stateManager.stateChanged(ConnectionStateManager.CONNECTED);
    }

    private void closeConnection()
    {
        TopicConnection connection = m_connection;
        m_connection = null;
        m_publishSession = null;
        m_publisher = null;
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (JMSException ignore)
            {
                // the connection is being dropped
            }
        }
    }

    private static MFSecurityException securityException(String message, JMSException e)
    {
        MFSecurityException mse = new MFSecurityException(message);
        mse.setLinkedException(e.getLinkedException() != null ? e.getLinkedException() : e);
        return mse;
    }

    private static String subject(String name)
    {
        int pos = name.indexOf("::");
        return pos < 0 ? name : name.substring(pos + 2);
    }

    private final class Consumer implements IConsumer
    {
        private String m_subject;
        private String m_durableName;
        private MessageListener m_listener;
        private String m_selector;
        private TopicSession m_session;

        Consumer(String subject, String durableName, MessageListener listener, String selector)
        {
            m_subject = subject;
            m_durableName = durableName;
            m_listener = listener;
            m_selector = selector;
        }

        void open(TopicConnection connection) throws JMSException
        {
            m_session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = m_durableName != null
                ? m_session.createDurableSubscriber(m_session.createTopic(m_subject), m_durableName, m_selector, false)
                : m_session.createSubscriber(m_session.createTopic(m_subject), m_selector, false);
            subscriber.setMessageListener(m_listener);
        }

        public void close()
        {
            synchronized (DurableConnector.this)
            {
                m_consumers.remove(this);
            }
            try
            {
                m_session.close();
            }
            catch (JMSException ignore)
            {
                // the connection may already be gone
            }
        }
    }
}
