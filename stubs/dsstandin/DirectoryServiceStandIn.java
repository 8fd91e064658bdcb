/*
 * Stand-in for the management framework's Directory Service server, which cannot be had. It starts
 * an embedded ActiveMQ broker on localhost, registers the in-memory DirectoryService as an MBean
 * named "<domain>.DIRECTORY SERVICE:ID=DIRECTORY SERVICE" in its own JMX MBeanServer, and answers
 * the management requests that ConnectorClient publishes to the "DIRECTORY SERVICE" container of
 * the domain: a "jmx" "invoke" request runs through MBeanServer.invoke and its result, or the
 * exception it raised, is sent back to the request's reply subject. One-way requests get no reply.
 *
 * Run: main [port [domain]]; the port defaults to the dsstandin.port system property, else 61616.
 */
package dsstandin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.bradetec.mf.comm.jms.ConnectorClient;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

public final class DirectoryServiceStandIn implements MessageListener
{
    public static final int DEFAULT_PORT = 61616;
    public static final String DEFAULT_DOMAIN = "Domain1";

    // the message properties of ConnectorClient's requests and replies: its subject root with
    // '_' for '.', after "JMS_"
    private static final String PREFIX = "JMS_" + ConnectorClient.MF_SUBJECT_ROOT.replace('.', '_');
    private static final short REPLY_CONTENT_TYPE = 2;

    private BrokerService m_broker;
    private Connection m_connection;
    private Session m_session;
    private MessageProducer m_producer;
    private MBeanServer m_mbeanServer;

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("dsstandin.port", DEFAULT_PORT).intValue();
        String domain = args.length > 1 ? args[1] : DEFAULT_DOMAIN;
        new DirectoryServiceStandIn().start(port, domain);
        System.out.println("Directory Service stand-in: broker tcp://localhost:" + port + ", domain " + domain);
        Thread.currentThread().join();
    }

    /**
     * Starts the broker on localhost:port and answers the requests for the domain's Directory
     * Service.
     */
    public void start(int port, String domain) throws Exception
    {
        m_broker = new BrokerService();
        m_broker.setBrokerName("dsstandin" + port);
        m_broker.setPersistent(false);
        m_broker.setUseJmx(false);
        m_broker.addConnector("tcp://localhost:" + port);
        m_broker.start();
        m_broker.waitUntilStarted();

        m_mbeanServer = MBeanServerFactory.newMBeanServer();
        m_mbeanServer.registerMBean(new DirectoryService(), new ObjectName(domain + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE"));

        m_connection = new ActiveMQConnectionFactory("vm://dsstandin" + port + "?create=false").createConnection();
        m_session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        m_producer = m_session.createProducer(null);
        // requests come under any role: <subject root><role>.<domain>.<container>
        m_session.createConsumer(m_session.createTopic(ConnectorClient.MF_SUBJECT_ROOT + "*." + domain + ".DIRECTORY SERVICE")).setMessageListener(this);
        m_connection.start();
    }

    /**
     * Stops answering and stops the broker, which drops its clients' connections.
     */
    public void stop() throws Exception
    {
        m_connection.close();
        m_broker.stop();
        m_broker.waitUntilStopped();
    }

    /**
     * @return the MBeanServer the requests are invoked on
     */
    public MBeanServer getMBeanServer()
    {
        return m_mbeanServer;
    }

    public void onMessage(Message message)
    {
        try
        {
            long received = System.currentTimeMillis();
            BytesMessage request = (BytesMessage) message;
            Object result;
            try
            {
                result = invoke(request);
            }
            catch (Exception e)
            {
                result = e;
            }
            if (request.propertyExists(PREFIX + "oneway_request") && request.getBooleanProperty(PREFIX + "oneway_request"))
                return;

            BytesMessage reply = m_session.createBytesMessage();
            reply.setJMSCorrelationID(request.getJMSCorrelationID());
            reply.setShortProperty(PREFIX + "content_type", REPLY_CONTENT_TYPE);
            reply.setStringProperty(PREFIX + "target", request.getStringProperty(PREFIX + "target"));
            reply.setStringProperty(PREFIX + "operation", request.getStringProperty(PREFIX + "operation"));
            reply.setLongProperty(PREFIX + "received", received);
            reply.setLongProperty(PREFIX + "replied", System.currentTimeMillis());
            reply.writeBoolean(result == null);
            if (result != null)
            {
                byte[] bytes = serialize(result);
                reply.writeInt(bytes.length);
                reply.writeBytes(bytes);
            }
            m_producer.send(m_session.createTopic(subject(request.getStringProperty(PREFIX + "reply_subject"))), reply);
        }
        catch (Exception e)
        {
            System.err.println("Directory Service stand-in: request dropped: " + e);
        }
    }

    /**
     * Decodes the request as ConnectorClient.buildRequestMessage writes it and runs it.
     */
    private Object invoke(BytesMessage request) throws Exception
    {
        String commsType = request.getStringProperty(PREFIX + "comms_type");
        String operation = request.getStringProperty(PREFIX + "operation");
        if (!"jmx".equals(commsType) || !"invoke".equals(operation))
            throw new UnsupportedOperationException(commsType + " " + operation + " is not supported by the Directory Service stand-in");
        Object[] parms = new Object[0];
        if (!request.readBoolean())
        {
            byte[] bytes = new byte[request.readInt()];
            request.readBytes(bytes);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            ois.readObject(); // the parameter types
            parms = (Object[]) ois.readObject();
        }
        if (parms.length != 4)
            throw new IllegalArgumentException("invoke takes an ObjectName, an operation, its arguments and its signature");
        return m_mbeanServer.invoke((ObjectName) parms[0], (String) parms[1], (Object[]) parms[2], (String[]) parms[3]);
    }

    /**
     * @return the result alone, serialized as ConnectorClient reads it back
     */
    private static byte[] serialize(Object result) throws java.io.IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(result);
        oos.close();
        return bos.toByteArray();
    }

    /**
     * One broker serves every routing node, so a "node::" prefix is dropped.
     */
    private static String subject(String name)
    {
        int pos = name.indexOf("::");
        return pos < 0 ? name : name.substring(pos + 2);
    }
}
