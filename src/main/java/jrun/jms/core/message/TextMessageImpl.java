/*
 * Gives this provider's text message, handing the string body to the wrapped OpenJMS text message,
 * which either constructor supplies.
 */
package jrun.jms.core.message;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * A message whose body is a string.
 */
public class TextMessageImpl extends MessageImpl implements TextMessage {

  public TextMessageImpl() throws JMSException {
    super(new org.exolab.jms.message.TextMessageImpl());
  }

  TextMessageImpl(org.exolab.jms.message.MessageImpl delegate) {
    super(delegate);
  }

  /**
   * Casts on each call; wrap tests for TextMessage before any other body type.
   */
  public void setText(String text) throws JMSException { ((TextMessage) m_delegate).setText(text); }
  public String getText() throws JMSException { return ((TextMessage) m_delegate).getText(); }
}
