/*
 * Stand-in for the vendor JMS client's exception of the same name, which cannot be had. It is
 * linked to a JMSException when the user's password has expired.
 */
package progress.message.client;

public class EPasswordExpired extends Exception
{
    public EPasswordExpired(String message)
    {
        super(message);
    }
}
