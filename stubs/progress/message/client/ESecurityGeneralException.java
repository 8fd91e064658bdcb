/*
 * Stand-in for the vendor JMS client's exception of the same name, which cannot be had. It is
 * linked to a JMSException when a security failure of another kind.
 */
package progress.message.client;

public class ESecurityGeneralException extends Exception
{
    public ESecurityGeneralException(String message)
    {
        super(message);
    }
}
