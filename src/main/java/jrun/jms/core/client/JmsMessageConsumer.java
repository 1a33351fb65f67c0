package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * Base of receivers, browsers and subscribers: a consumer known to its session, and to the
 * session's counterpart in the server, by a client id. Receives go through the session; with a
 * listener set the server pushes the messages, which the session hands to onMessage.
 */
public abstract class JmsMessageConsumer implements MessageConsumer, MessageListener {

  protected JmsSession _session;
  private long _clientId;
  private String _selector;
  private MessageListener _listener;
  private boolean _closed;

  public JmsMessageConsumer(JmsSession session, long clientId, String selector) throws JMSException {
    if (session == null)
      throw new JMSException(RB.getString(this, "jms.msgconsumer.NullSession"));
    _session = session;
    _clientId = clientId;
    _selector = selector;
  }

  public boolean isClosed() {
    return _closed;
  }

  public long getClientId() {
    return _clientId;
  }

  private void checkOpen(String method) throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException(RB.getString(this, "jms.closed.message-consumer", method));
  }

  public String getMessageSelector() throws JMSException {
    checkOpen("getMessageSelector");
    return _selector;
  }

  public MessageListener getMessageListener() throws JMSException {
    checkOpen("getMessageListener");
    return _listener;
  }

  public void setMessageListener(MessageListener listener) throws JMSException {
    checkOpen("setMessageListener");
    _listener = listener;
    // Null turns server push for this client id off; any other listener turns it on.
    _session.enableAsynchronousDelivery(_clientId, listener != null);
  }

  public Message receive() throws JMSException {
    // A wait of 0 means no limit. receiveNoWait passes -1 instead.
    return receive(0);
  }

  public Message receive(long timeout) throws JMSException {
    checkOpen("receive");
    return _session.receiveMessage(_clientId, timeout);
  }

  public Message receiveNoWait() throws JMSException {
    checkOpen("receiveNoWait");
    return _session.receiveMessage(_clientId, -1);
  }

  public void onMessage(Message message) {
    // Read once, so a close clearing _listener between the test and the call cannot give a
    // NullPointerException.
    MessageListener listener = _listener;
    if (listener != null)
      listener.onMessage(message);
  }

  /**
   * Subclasses first take the consumer off their session.
   */
  public void close() throws JMSException {
    // Does not tell the server. Subclasses must take the consumer off the session before this, as
    // _session is null afterwards.
    _closed = true;
    _listener = null;
    _session = null;
  }

  /**
   * Same local teardown as close; used when the session itself is dropped.
   */
  public synchronized void destroy() throws JMSException {
    _closed = true;
    _listener = null;
    _session = null;
  }

  protected Logger getLogger() {
    // A new default logger on every call.
    return LoggerService.createDefaultLogger();
  }

  /**
   * The destination this consumer takes messages from.
   */
  public abstract JmsDestination getJmsDestination();
}
