/*
 * Stand-in for the vendor JMS client's exception of the same name, which cannot be had. It is
 * linked to a JMSException when the broker's security policy refuses the operation.
 */
package progress.message.client;

public class ESecurityPolicyViolation extends Exception
{
    public ESecurityPolicyViolation(String message)
    {
        super(message);
    }
}
