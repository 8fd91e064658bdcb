/*
 * Stand-in for the vendor JMS client's exception of the same name, which cannot be had. It is
 * linked to a JMSException when the broker does not accept the user and password.
 */
package progress.message.client;

public class EUnauthorizedClient extends Exception
{
    public EUnauthorizedClient(String message)
    {
        super(message);
    }
}
