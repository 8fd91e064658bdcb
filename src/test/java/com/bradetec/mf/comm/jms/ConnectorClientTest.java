/*
 * Tests ConnectorClient against a DirectoryServiceStandIn that start creates for each test on a
 * free local port, together with a fresh client named TESTCLIENT. Requests travel through invoke
 * as a JMX "invoke" call, and the tests check replies, remote exceptions, timeouts, retries, late
 * replies, directed notifications and a lost broker through the listeners the client accepts. stop
 * closes the client and stops the DirectoryServiceStandIn, unless a test has already stopped it
 * and set m_standIn to null. The helpers connect and invokeDS hold the connection properties and
 * the four-part argument layout that most tests share.
 */
package com.bradetec.mf.comm.jms;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.comm.ConnectTimeoutException;
import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.comm.INotificationListener;
import com.bradetec.mf.comm.IOrphanedReplyListener;
import com.bradetec.mf.comm.IRetryCallback;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.runtime.INotification;

import dsstandin.DirectoryServiceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Session;
import javax.management.MBeanException;
import javax.management.ObjectName;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectorClientTest
{
    /**
     * Serves both as the routing target passed to invoke and, parsed by invokeDS, as the
     * ObjectName of the directory MBean that the remote invoke addresses.
     */
    static final String DS = "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE";
    /**
     * Parameter types of MBeanServer.invoke(ObjectName, String, Object[], String[]), matching the
     * four-element argument arrays built in invokeDS and in the tests.
     */
    static final String[] INVOKE_SIGNATURE = { ObjectName.class.getName(), String.class.getName(), Object[].class.getName(), String[].class.getName() };

    private DirectoryServiceStandIn m_standIn;
    private String m_url;
    private ConnectorClient m_client;

    public interface SlowMBean
    {
        String answerLate() throws InterruptedException;
    }

    /**
     * Standard MBean, found by JMX through the SlowMBean interface name; its 600 ms sleep outlasts
     * the 200 ms timeout in lateReplyReachesOrphanedReplyListener, so the reply arrives after the
     * caller has given up.
     */
    public static class Slow implements SlowMBean
    {
        public String answerLate() throws InterruptedException
        {
            Thread.sleep(600);
            return "late";
        }
    }

    /**
     * Empty notification payload, serialized by hand in directedNotificationReachesListener and
     * checked by type on arrival.
     */
    static class Note implements INotification
    {
    }

    @BeforeEach
    void start() throws Exception
    {
        int port;
        // Binding port 0 lets the operating system choose a free port; the socket closes at the
        // end of the block so the DirectoryServiceStandIn can bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        m_url = "tcp://localhost:" + port;
        m_standIn = new DirectoryServiceStandIn();
        m_standIn.start(port, "Domain1");
        m_client = new ConnectorClient("TESTCLIENT");
    }

    @AfterEach
    void stop() throws Exception
    {
        // Runs even after a test has closed the client itself, as
        // invokeReturnsResultAndRethrowsRemoteException does, so close is called twice there.
        m_client.close();
        // Null when the test already stopped the broker, which avoids a second stop.
        if (m_standIn != null)
        {
            m_standIn.stop();
        }
    }

    private void connect() throws Exception
    {
        // The 2000 ms connect timeout below is what connectWithoutBrokerTimesOut waits out.
        HashMap props = new HashMap();
        props.put("ConnectionURLs", m_url);
        props.put("DefaultUser", "user");
        props.put("DefaultPassword", "secret");
        m_client.connect(props, 2000);
    }

    /**
     * Sends one String argument as the remote MBeanServer.invoke layout: the DS ObjectName, the
     * operation, the single argument and its signature; timeout is in milliseconds.
     */
    private Object invokeDS(String operation, Object arg, long timeout) throws Exception
    {
        return m_client.invoke("jmx", DS, "invoke",
            new Object[] { new ObjectName(DS), operation, new Object[] { arg }, new String[] { String.class.getName() } },
            INVOKE_SIGNATURE, timeout);
    }

    @Test
    void invokeReturnsResultAndRethrowsRemoteException() throws Exception
    {
        connect();
        // A second connect on a client that is already connected is expected to pass without
        // error.
        connect();
        // /_MFContext exists from the start, so after this call the listing returns exactly the
        // new directory.
        invokeDS("createDirectory", "/_MFContext/a", 5000);
        IDirIdentity[] dirs = (IDirIdentity[]) invokeDS("listDirectories", "/_MFContext", 5000);
        assertEquals("/_MFContext/a", dirs[0].getName());

        // The remote side rejects the missing path, and its DirectoryServiceException comes back
        // wrapped as the target of an MBeanException.
        MBeanException e = assertThrows(MBeanException.class, () -> invokeDS("deleteDirectory", "/missing", 5000));
        assertInstanceOf(DirectoryServiceException.class, e.getTargetException());

        m_client.close();
        assertFalse(m_client.isConnected());
    }

    @Test
    void routingNodePrefixReachesTheSingleBroker() throws Exception
    {
        // With a management node prefix set, requests must still reach the one broker; the listing
        // is empty because nothing has been created.
        m_client.setManagementNode("node1");
        connect();
        assertEquals(0, ((IDirIdentity[]) invokeDS("listDirectories", "/_MFContext", 5000)).length);
    }

    @Test
    void invokeOnewayIsCarriedOut() throws Exception
    {
        connect();
        m_client.invokeOneway("jmx", DS, "invoke",
            new Object[] { new ObjectName(DS), "createDirectory", new Object[] { "/_MFContext/one" }, new String[] { String.class.getName() } },
            INVOKE_SIGNATURE, 5000);
        // invokeOneway returns without waiting for a reply, so the test polls up to 50 times at
        // 100 ms, about 5 s, until the directory shows up.
        for (int i = 0; i < 50 && ((IDirIdentity[]) invokeDS("listDirectories", "/_MFContext", 5000)).length == 0; i++)
            Thread.sleep(100);
        assertEquals("/_MFContext/one", ((IDirIdentity[]) invokeDS("listDirectories", "/_MFContext", 5000))[0].getName());
    }

    @Test
    void invokeTimesOutWhenNobodyAnswers() throws Exception
    {
        connect();
        // No MBean answers under the NOBODY name, so no reply arrives within 300 ms and invoke
        // throws.
        assertThrows(InvokeTimeoutException.class,
            () -> m_client.invoke("jmx", "Domain1.NOBODY:ID=NOBODY", "invoke", new Object[0], new String[0], 300));
    }

    @Test
    void interruptedInvokeThrows() throws Exception
    {
        connect();
        // outcome[0] receives the result or exception, and outcome[1] receives the thread's
        // interrupt flag after invoke returns; the test requires the flag to still be set.
        final Object[] outcome = new Object[2];
        Thread caller = new Thread() {
            public void run()
            {
                try
                {
                    outcome[0] = m_client.invoke("jmx", "Domain1.NOBODY:ID=NOBODY", "invoke", new Object[0], new String[0], 5000);
                }
                catch (Exception e)
                {
                    outcome[0] = e;
                }
                outcome[1] = Boolean.valueOf(isInterrupted());
            }
        };
        caller.start();
        // The 300 ms pause lets the caller block inside its 5000 ms wait before the interrupt
        // arrives.
        Thread.sleep(300);
        caller.interrupt();
        caller.join(5000);
        assertInstanceOf(InterruptedException.class, outcome[0]);
        assertEquals(Boolean.TRUE, outcome[1]);
    }

    @Test
    void retryCallbackDecidesOnTimeout() throws Exception
    {
        connect();
        // A thread-safe list, because the callback may run on a thread other than the test's.
        final List reasons = new CopyOnWriteArrayList();
        m_client.registerRetryCallback(new IRetryCallback() {
            public short onRequestFailure(String target, String urls, Exception reason, short[] actions)
            {
                reasons.add(reason);
                return (short) (reasons.size() == 1 ? 1 : 0); // retry once, then give up
            }
        });
        // The first failure returns 1, so the request is sent again; the second returns 0, so the
        // timeout reaches the caller, and the callback has run exactly twice.
        assertThrows(InvokeTimeoutException.class,
            () -> m_client.invoke("jmx", "Domain1.NOBODY:ID=NOBODY", "invoke", new Object[0], new String[0], 300));
        assertEquals(2, reasons.size());
        assertInstanceOf(InvokeTimeoutException.class, reasons.get(0));
    }

    @Test
    void lateReplyReachesOrphanedReplyListener() throws Exception
    {
        // Registered before connect on the broker's MBean server; the request below still goes to
        // DS, whose remote invoke names test:type=Slow.
        m_standIn.getMBeanServer().registerMBean(new Slow(), new ObjectName("test:type=Slow"));
        connect();
        final Object[] heard = new Object[2];
        final CountDownLatch latch = new CountDownLatch(1);
        m_client.setOrphanedReplyListener(new IOrphanedReplyListener() {
            public void onSuccess(String target, String operation, Object reply, long requestTime, long completeTime)
            {
                heard[0] = target;
                heard[1] = reply;
                latch.countDown();
            }
            public void onFailure(String target, String operation, Exception e, long requestTime, long completeTime)
            {
                heard[1] = e;
                latch.countDown();
            }
        });
        // The 200 ms timeout expires before answerLate's 600 ms sleep ends, so the "late" reply
        // reaches the orphaned-reply listener along with the original target DS.
        assertThrows(InvokeTimeoutException.class, () -> m_client.invoke("jmx", DS, "invoke",
            new Object[] { new ObjectName("test:type=Slow"), "answerLate", new Object[0], new String[0] }, INVOKE_SIGNATURE, 200));
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals(DS, heard[0]);
        assertEquals("late", heard[1]);
    }

    @Test
    void directedNotificationReachesListener() throws Exception
    {
        connect();
        final Object[] heard = new Object[2];
        final CountDownLatch latch = new CountDownLatch(1);
        INotificationListener listener = new INotificationListener() {
            public void handleNotification(INotification notification, Object handback)
            {
                heard[0] = notification;
                heard[1] = handback;
                latch.countDown();
            }
        };
        // The listener's hashCode is what the message below puts in listener_ID to address it.
        m_client.addDirectedNotificationListener(listener);

        // The body is an int length followed by the serialized notification and then the handback,
        // in the order the listener receives them.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(new Note());
        oos.writeObject("handback");
        oos.close();
        // A separate plain ActiveMQ connection acts as the sender, publishing to the client's
        // reply-to topic.
        Connection connection = new ActiveMQConnectionFactory(m_url).createConnection();
        try
        {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            BytesMessage message = session.createBytesMessage();
            // Content type 0 and the listener_ID header carry the JMS_PROPERTY_PREFIX that the
            // client reads.
            message.setShortProperty(ConnectorClient.JMS_PROPERTY_PREFIX + "content_type", (short) 0);
            message.setIntProperty(ConnectorClient.JMS_PROPERTY_PREFIX + "listener_ID", listener.hashCode());
            message.writeInt(bos.size());
            message.writeBytes(bos.toByteArray());
            session.createProducer(session.createTopic(m_client.getReplyTo())).send(message);
        }
        finally
        {
            connection.close();
        }
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertInstanceOf(Note.class, heard[0]);
        assertEquals("handback", heard[1]);
    }

    @Test
    void lostBrokerIsReportedToListeners() throws Exception
    {
        // Events are recorded in arrival order, and the assert below fixes that order: disconnect,
        // failure, exception.
        final List events = new CopyOnWriteArrayList();
        final CountDownLatch latch = new CountDownLatch(1);
        m_client.setConnectionListener(new IConnectionListener() {
            public void onFailure(Exception e)
            {
                events.add("failure");
            }
            public void onReconnect(String name)
            {
                events.add("reconnect");
            }
            public void onDisconnect()
            {
                events.add("disconnect");
            }
        });
        m_client.setExceptionListener(new IExceptionListener() {
            public void onException(Exception e)
            {
                events.add("exception");
                latch.countDown();
            }
        });
        connect();
        // The broker is stopped after a successful connect; m_standIn is nulled so stop in the
        // teardown skips it.
        m_standIn.stop();
        m_standIn = null;
        // The latch waits for the exception listener, the last of the three expected calls.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("disconnect", "failure", "exception"), events);
        assertFalse(m_client.isConnected());
    }

    @Test
    void connectWithoutBrokerTimesOut() throws Exception
    {
        // With no broker listening, connect must fail with ConnectTimeoutException once its 2000
        // ms runs out.
        m_standIn.stop();
        m_standIn = null;
        assertThrows(ConnectTimeoutException.class, this::connect);
    }
}
