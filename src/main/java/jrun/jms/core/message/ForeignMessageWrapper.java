package jrun.jms.core.message;

import javax.jms.JMSException;
import javax.jms.Message;

import org.exolab.jms.message.MessageConverterFactory;

/**
 * Turns a message of another JMS provider into one of this provider's own, with the same
 * header, properties and body.
 */
public class ForeignMessageWrapper {

  public static Message createMessage(Message message) throws JMSException {
    // The converter is picked for the foreign message. Its result must be an OpenJMS MessageImpl
    // for the cast to hold, and wrap then picks the subclass from its body type.
    return MessageImpl.wrap((org.exolab.jms.message.MessageImpl)
        MessageConverterFactory.create(message).convert(message));
  }
}
