package jrun.ejb;

import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.ejb.operations.MessageDrivenOperations;

/**
 * The <code>MessageDrivenInstance</code> class represents an individual message-driven bean
 * instance, with the operations a message-driven bean is allowed.
 */
public class MessageDrivenInstance extends Instance
{
    public MessageDrivenInstance(MessageDrivenMetaData messageDrivenMetaData)
    {
        // The allowed operations depend on the transaction type: bean-managed when the metadata is
        // not container-managed.
        setOperations(new MessageDrivenOperations(!messageDrivenMetaData.isContainerManagedTx()));
    }
}
