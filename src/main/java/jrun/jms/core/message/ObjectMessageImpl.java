/*
 * Gives this provider's object message by handing the serializable body to the wrapped OpenJMS
 * object message, which either constructor supplies.
 */
package jrun.jms.core.message;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 * A message whose body is a serializable object.
 */
public class ObjectMessageImpl extends MessageImpl implements ObjectMessage {

  public ObjectMessageImpl() throws JMSException {
    super(new org.exolab.jms.message.ObjectMessageImpl());
  }

  ObjectMessageImpl(org.exolab.jms.message.MessageImpl delegate) {
    super(delegate);
  }

  /**
   * Casts on each call; wrap only passes delegates that are ObjectMessages.
   */
  public void setObject(Serializable object) throws JMSException { ((ObjectMessage) m_delegate).setObject(object); }
  public Serializable getObject() throws JMSException { return ((ObjectMessage) m_delegate).getObject(); }
}
