/*
 * Stand-in for the vendor JMS client's bytes message, which cannot be had: a working ActiveMQ
 * bytes message that can be built before any session exists.
 */
package progress.message.jimpl;

import org.apache.activemq.command.ActiveMQBytesMessage;

public class BytesMessage extends ActiveMQBytesMessage
{
}
