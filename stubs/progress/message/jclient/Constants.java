/*
 * Stand-in for the vendor JMS client's constants, which cannot be had: the flow-to-disk choices
 * that TopicConnectionFactory.setFlowToDisk takes.
 */
package progress.message.jclient;

public final class Constants
{
    public static final int FLOW_TO_DISK_USE_BROKER_SETTING = 0;
    public static final int FLOW_TO_DISK_ON = 1;
    public static final int FLOW_TO_DISK_OFF = 2;

    private Constants()
    {
    }
}
