/*
 * Stand-in for the vendor JMS client's topic connection factory, which cannot be had. It hands
 * the work on to an ActiveMQ connection factory: ConnectionURLs (a comma-separated list, tried in
 * order, or from a random one when load balancing is on and sequential is off), DefaultUser,
 * DefaultPassword (empty means none), ConnectID (the JMS client ID) and SocketConnectTimeout
 * (the tcp connectionTimeout) reach the ActiveMQ connection. Sends are synchronous, so a refused
 * send fails at once. The settings ActiveMQ has no counterpart for (ping and monitor intervals,
 * fault tolerance, initial connect timeout, persistent delivery, flow to disk) are kept only.
 * A refused user is raised as a JMSSecurityException linked to an EUnauthorizedClient.
 */
package progress.message.jclient;

import java.util.Random;
import java.util.StringTokenizer;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

import progress.message.client.EUnauthorizedClient;

public class TopicConnectionFactory extends ActiveMQConnectionFactory
{
    private static final Random RANDOM = new Random();

    private String m_connectionURLs = "";
    private boolean m_loadBalancing;
    private boolean m_sequential = true;
    private int m_socketConnectTimeout;
    private int m_pingInterval;
    private Integer m_monitorInterval;
    private Boolean m_faultTolerant;
    private Integer m_faultTolerantReconnectTimeout;
    private Integer m_initialConnectTimeout;
    private boolean m_persistentDelivery;
    private Integer m_flowToDisk;

    public TopicConnectionFactory()
    {
        setAlwaysSyncSend(true);
    }

    public void setConnectionURLs(String urls)
    {
        m_connectionURLs = urls;
    }

    public String getConnectionURLs()
    {
        return m_connectionURLs;
    }

    public void setDefaultUser(String user)
    {
        setUserName(user == null || user.length() == 0 ? null : user);
    }

    public void setDefaultPassword(String password)
    {
        setPassword(password == null || password.length() == 0 ? null : password);
    }

    public void setConnectID(String connectID)
    {
        setClientID(connectID);
    }

    public void setLoadBalancing(boolean loadBalancing)
    {
        m_loadBalancing = loadBalancing;
    }

    public void setLoadBalancingBoolean(Boolean loadBalancing)
    {
        m_loadBalancing = loadBalancing.booleanValue();
    }

    public void setSequential(boolean sequential)
    {
        m_sequential = sequential;
    }

    public void setSocketConnectTimeout(Integer millis)
    {
        m_socketConnectTimeout = millis.intValue();
    }

    public void setPingInterval(int seconds)
    {
        m_pingInterval = seconds;
    }

    public void setMonitorInterval(Integer seconds)
    {
        m_monitorInterval = seconds;
    }

    public void setFaultTolerant(Boolean faultTolerant)
    {
        m_faultTolerant = faultTolerant;
    }

    public void setFaultTolerantReconnectTimeout(Integer seconds)
    {
        m_faultTolerantReconnectTimeout = seconds;
    }

    public void setInitialConnectTimeout(Integer seconds)
    {
        m_initialConnectTimeout = seconds;
    }

    public void setPersistentDelivery(boolean persistentDelivery)
    {
        m_persistentDelivery = persistentDelivery;
    }

    public void setFlowToDisk(Integer flowToDisk)
    {
        m_flowToDisk = flowToDisk;
    }

    /**
     * Connects to the first of the URLs that answers and logs in.
     */
    public javax.jms.TopicConnection createTopicConnection() throws JMSException
    {
        StringTokenizer st = new StringTokenizer(m_connectionURLs, ", ");
        String[] urls = new String[st.countTokens()];
        for (int i = 0; i < urls.length; i++)
            urls[i] = st.nextToken();
        if (urls.length == 0)
            throw new JMSException("No ConnectionURLs set");
        int first = m_loadBalancing && !m_sequential ? RANDOM.nextInt(urls.length) : 0;
        JMSException failure = null;
        for (int i = 0; i < urls.length; i++)
        {
            String url = urls[(first + i) % urls.length];
            if (m_socketConnectTimeout > 0 && url.startsWith("tcp:"))
                url += (url.indexOf('?') < 0 ? "?" : "&") + "connectionTimeout=" + m_socketConnectTimeout;
            javax.jms.TopicConnection connection;
            synchronized (this)
            {
                setBrokerURL(url);
                try
                {
                    connection = super.createTopicConnection();
                }
                catch (JMSException e)
                {
                    failure = e;
                    continue;
                }
            }
            try
            {
                // log in now, as the vendor's client does
                connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).close();
                return connection;
            }
            catch (JMSSecurityException e)
            {
                connection.close();
                JMSSecurityException refused = new JMSSecurityException(e.getMessage());
                refused.setLinkedException(new EUnauthorizedClient(e.getMessage()));
                throw refused;
            }
            catch (JMSException e)
            {
                connection.close();
                failure = e;
            }
        }
        throw failure;
    }
}
