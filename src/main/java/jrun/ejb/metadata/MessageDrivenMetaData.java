package jrun.ejb.metadata;

import jrun.j2ee.metadata.ResourceRefMetaData;

/**
 * MessageDrivenMetaData holds a message-driven element of ejb-jar.xml; the instance pool sizes come
 * from the bean's entry in jrun-ejb-jar.xml.
 */
public class MessageDrivenMetaData extends EJBMetaData
{
    private String transactionType;
    private String messageSelector;
    private String acknowledgeMode;
    private MessageDrivenDestinationMetaData messageDrivenDestinationMetaData;

    /** The connection factory the bean's messages come through, if a descriptor names one. */
    private transient ResourceRefMetaData connectionFactoryResourceRefMetaData;

    public boolean isContainerManagedTx()
    {
        // Anything but exactly "Bean", including a missing transaction-type, counts as
        // container-managed.
        return(!"Bean".equals(transactionType));
    }

    public String getMessageSelector()
    {
        return(messageSelector);
    }

    public String getAcknowledgeMode()
    {
        // Returned as written. Null when the descriptor gives none.
        return(acknowledgeMode);
    }

    public MessageDrivenDestinationMetaData getMessageDrivenDestinationMetaData()
    {
        return(messageDrivenDestinationMetaData);
    }

    public ResourceRefMetaData getConnectionFactoryResourceRefMetaData()
    {
        return(connectionFactoryResourceRefMetaData);
    }

    public void setConnectionFactoryResourceRefMetaData(ResourceRefMetaData value)
    {
        connectionFactoryResourceRefMetaData = value;
    }

    private jrun.ejb.metadata.jrun.MessageDrivenMetaData jrun()
    {
        // The bean's jrun-ejb-jar entry must be a jrun MessageDrivenMetaData, or this cast throws
        // ClassCastException.
        return((jrun.ejb.metadata.jrun.MessageDrivenMetaData) getJRunMetaData());
    }

    public int getMaxPoolSize()
    {
        // Without a setting in the entry this is 2, and the minimum is 0.
        return(jrun().getMaxPoolSize());
    }

    public int getMinPoolSize()
    {
        return(jrun().getMinPoolSize());
    }
}
