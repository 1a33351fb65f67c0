package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * MessageDrivenDestinationMetaData holds the message-driven-destination of a message-driven bean:
 * the destination type, the durability of a topic subscription, and the destination's name and
 * JNDI name where a deployer sets them.
 */
public class MessageDrivenDestinationMetaData extends XMLMetaData
{
    private String destinationType;
    private String subscriptionDurability;

    /**
     * These are not read from the descriptor. They stay null until set, and serialization drops
     * them.
     */
    private transient String destinationName;
    private transient String destinationJndiName;

    public String getDestinationType()
    {
        return(destinationType);
    }

    public boolean isQueue()
    {
        // The type name is compared exactly and case-sensitively. A topic, or a missing type,
        // reads as not a queue.
        return("javax.jms.Queue".equals(destinationType));
    }

    public String getSubscriptionDurability()
    {
        // Returned as written. Null when the element is absent.
        return(subscriptionDurability);
    }

    public String getDestinationName()
    {
        return(destinationName);
    }

    public void setDestinationName(String value)
    {
        destinationName = value;
    }

    public String getDestinationJndiName()
    {
        return(destinationJndiName);
    }

    public void setDestinationJndiName(String value)
    {
        destinationJndiName = value;
    }
}
