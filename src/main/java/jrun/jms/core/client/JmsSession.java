package jrun.jms.core.client;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import jrun.jms.core.message.BytesMessageImpl;
import jrun.jms.core.message.MapMessageImpl;
import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.message.ObjectMessageImpl;
import jrun.jms.core.message.StreamMessageImpl;
import jrun.jms.core.message.TextMessageImpl;

import org.exolab.jms.message.MessageSessionIfc;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * The part of a queue or topic session that does not depend on the kind of destination: it
 * creates messages, hands sends and receives to its session in the server, acknowledges what
 * its consumers took, runs transactions, and takes the messages the server pushes to consumers
 * that have a listener. Used by a server session pool, it also runs the messages a connection
 * consumer loads into it through its own listener.
 */
public abstract class JmsSession implements Session, JmsMessageListener, MessageSessionIfc {

  private JmsConnection _connection;
  private JmsSessionStubIfc _stub;
  private boolean _transacted;
  private int _ackMode;
  private boolean _closed;
  private Hashtable _consumers = new Hashtable();
  private Vector _producers = new Vector();

  // session listener and the messages loaded for it, when used by a server session pool
  private MessageListener _listener;
  private Vector _loaded = new Vector();
  private JmsSession _parent;
  private boolean _usedByAppServer;

  /**
   * Shared by every session in the VM, and guarded by the synchronized static nextClientId.
   */
  private static long s_lastClientId;

  JmsSession(JmsConnection connection, boolean transacted, int ackMode) throws JMSException {
    _connection = connection;
    _transacted = transacted;
    // Transacted forces SESSION_TRANSACTED, whatever ackMode was given.
    _ackMode = transacted ? Session.SESSION_TRANSACTED : ackMode;
    // The server session must exist before this session can be set as the listener of pushed
    // messages.
    _stub = connection.getJmsConnectionStub().createSession(_ackMode, transacted);
    _stub.setMessageListener(this);
  }

  JmsConnection getConnection() {
    return _connection;
  }

  JmsSessionStubIfc getStub() throws JMSException {
    // Every public call goes through here, so a closed session fails with IllegalStateException.
    if (_closed)
      throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.Closed"));
    return _stub;
  }

  static synchronized long nextClientId() {
    // The first id is 1.
    return ++s_lastClientId;
  }

  public boolean getTransacted() throws JMSException {
    // Called only to fail on a closed session.
    getStub();
    return _transacted;
  }

  public int getAcknowledgeMode() throws JMSException {
    getStub();
    return _ackMode;
  }

  // ---------------------------------------------------------------- messages
  public Message createMessage() throws JMSException { getStub(); return new MessageImpl(); }
  public BytesMessage createBytesMessage() throws JMSException { getStub(); return new BytesMessageImpl(); }
  public MapMessage createMapMessage() throws JMSException { getStub(); return new MapMessageImpl(); }
  public StreamMessage createStreamMessage() throws JMSException { getStub(); return new StreamMessageImpl(); }
  public ObjectMessage createObjectMessage() throws JMSException { getStub(); return new ObjectMessageImpl(); }

  public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
    ObjectMessage message = createObjectMessage();
    message.setObject(object);
    return message;
  }

  public TextMessage createTextMessage() throws JMSException { getStub(); return new TextMessageImpl(); }

  public TextMessage createTextMessage(String text) throws JMSException {
    TextMessage message = createTextMessage();
    message.setText(text);
    return message;
  }

  // ---------------------------------------------------------------- producers and consumers
  void sendMessage(Message message) throws JMSException {
    getStub().sendMessage(message);
  }

  Message receiveMessage(long clientId, long wait) throws JMSException {
    MessageImpl message = (MessageImpl) getStub().receiveMessage(clientId, wait);
    if (message != null) {
      message.setSession(this);
      // AUTO and DUPS_OK are acknowledged on receipt. CLIENT waits for acknowledge() and
      // transacted sessions for commit. _stub is used directly, as getStub already checked it.
      if (_ackMode == AUTO_ACKNOWLEDGE || _ackMode == DUPS_OK_ACKNOWLEDGE)
        _stub.acknowledgeMessage(clientId, message.getJMSMessageID());
    }
    return message;
  }

  Vector retrieveMessages(long clientId, int max) throws JMSException {
    return getStub().receiveMessages(clientId, max);
  }

  void enableAsynchronousDelivery(long clientId, boolean enable) throws JMSException {
    getStub().enableAsynchronousDelivery(clientId, enable);
  }

  void addConsumer(JmsMessageConsumer consumer) {
    // Keyed by client id. The same id replaces the earlier consumer.
    _consumers.put(new Long(consumer.getClientId()), consumer);
  }

  void removeConsumer(JmsMessageConsumer consumer) throws JMSException {
    // Removed locally first. On a closed session getStub then throws, but the consumer is already
    // gone here.
    _consumers.remove(new Long(consumer.getClientId()));
    getStub().deleteConsumer(consumer.getClientId());
  }

  void addProducer(JmsMessageProducer producer) {
    _producers.add(producer);
  }

  void removeProducer(JmsMessageProducer producer) {
    _producers.remove(producer);
  }

  /**
   * Casts a destination given to a JMS call to this provider's kind, as the server knows only its own.
   */
  static JmsDestination toJmsDestination(Destination destination, Class kind) throws JMSException {
    // A null destination fails isInstance too and is reported as "null".
    if (!kind.isInstance(destination))
      throw new InvalidDestinationException(RB.getString(JmsSession.class, "jms.session.InvalidDestination",
                                                         String.valueOf(destination)));
    return (JmsDestination) destination;
  }

  void deleteTemporaryDestination(JmsDestination destination) throws JMSException {
    getStub().deleteTemporaryDestination(destination);
  }

  /**
   * Messages pushed by the server to a consumer with a listener; acknowledged once the listener returned.
   */
  public void onMessage(Message message) {
    MessageImpl m = (MessageImpl) message;
    // A message for a consumer this session no longer has is dropped without acknowledgement.
    JmsMessageConsumer consumer = (JmsMessageConsumer) _consumers.get(new Long(m.getClientId()));
    if (consumer == null)
      return;
    m.setSession(this);
    // The acknowledgement follows the listener. If the listener throws, there is none and the
    // exception goes to the caller.
    consumer.onMessage(m);
    try {
      if (_ackMode == AUTO_ACKNOWLEDGE || _ackMode == DUPS_OK_ACKNOWLEDGE)
        getStub().acknowledgeMessage(m.getClientId(), m.getJMSMessageID());
    } catch (JMSException e) {
      // Logged, as onMessage cannot throw.
      getLogger().logError(e);
    }
  }

  public void onMessages(Vector messages) {
    for (int i = 0; i < messages.size(); i++)
      onMessage((Message) messages.get(i));
  }

  /**
   * Called by a message's acknowledge(): acknowledges all that this session consumed.
   */
  public void acknowledgeMessage(Message message) throws JMSException {
    // Does nothing in any mode but CLIENT_ACKNOWLEDGE.
    if (_ackMode == CLIENT_ACKNOWLEDGE)
      getStub().acknowledgeMessage(((MessageImpl) message).getClientId(), message.getJMSMessageID());
  }

  // ---------------------------------------------------------------- transactions
  public void commit() throws JMSException {
    // On a closed session getTransacted throws IllegalStateException before this test.
    if (!getTransacted())
      throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.NotTransacted"));
    _stub.commit();
  }

  /**
   * Commits the receipt of the given messages only, for a connection consumer's session.
   */
  void commit(String[] msgIds) throws JMSException {
    // No transacted check: this is used on the connection consumer's session for its messages.
    getStub().commit(msgIds);
  }

  public void rollback() throws JMSException {
    if (!getTransacted())
      throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.NotTransacted"));
    _stub.rollback();
  }

  public void recover() throws JMSException {
    if (getTransacted())
      throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.Transacted"));
    _stub.recover();
  }

  // ---------------------------------------------------------------- server session pools
  public MessageListener getMessageListener() throws JMSException {
    getStub();
    return _listener;
  }

  public void setMessageListener(MessageListener listener) throws JMSException {
    getStub();
    // This is the session's own listener, apart from its consumers' listeners; run hands loaded
    // messages to it.
    _listener = listener;
  }

  void setUseByAplicationServerFacilities() {
    _usedByAppServer = true;
  }

  void setParent(JmsSession parent) {
    _parent = parent;
  }

  /**
   * Loads a message taken by a connection consumer for the next run(); unless already
   * committed, its receipt is committed on the consumer's session once the listener had it.
   */
  void onMessage(Message message, boolean autocommit) {
    // The parent is captured now, so a later setParent does not change messages already loaded.
    // autocommit true means the receipt was committed already.
    _loaded.add(new Object[] {message, new Boolean(autocommit), _parent});
  }

  public void run() {
    // Outside a server session pool, run does nothing and loaded messages stay. Messages loaded
    // while running are taken in the same call.
    while (_usedByAppServer && !_loaded.isEmpty()) {
      Object[] loaded = (Object[]) _loaded.remove(0);
      Message message = (Message) loaded[0];
      try {
        if (_listener != null)
          _listener.onMessage(message);
        // Only this message's receipt is committed, on the parent, and only when it was not
        // committed before and there is a parent.
        if (!((Boolean) loaded[1]).booleanValue() && loaded[2] != null)
          ((JmsSession) loaded[2]).commit(new String[] {message.getJMSMessageID()});
      } catch (Exception e) {
        // Logged per message so the rest still run. If the listener threw, the commit for that
        // message is skipped.
        getLogger().logError(e);
      }
    }
  }

  // ---------------------------------------------------------------- life cycle
  void start() throws JMSException {
    getStub().startMessageDelivery();
  }

  void stop() throws JMSException {
    getStub().stopMessageDelivery();
  }

  public synchronized void close() throws JMSException {
    if (!_closed) {
      // Copies, so the loops are not affected if closing a consumer or producer changes these
      // collections.
      Object[] consumers = _consumers.values().toArray();
      for (int i = 0; i < consumers.length; i++)
        ((JmsMessageConsumer) consumers[i]).close();
      Object[] producers = _producers.toArray();
      for (int i = 0; i < producers.length; i++)
        ((JmsMessageProducer) producers[i]).close();
      // The server is told only after every consumer and producer is closed. destroy then runs its
      // body, as _closed is still false.
      _stub.close();
      destroy();
    }
  }

  /**
   * Drops the session without telling the server, whose connection is going away.
   */
  synchronized void destroy() throws JMSException {
    if (!_closed) {
      Object[] consumers = _consumers.values().toArray();
      for (int i = 0; i < consumers.length; i++)
        ((JmsMessageConsumer) consumers[i]).destroy();
      Object[] producers = _producers.toArray();
      for (int i = 0; i < producers.length; i++)
        ((JmsMessageProducer) producers[i]).destroy();
      _consumers.clear();
      _producers.clear();
      _loaded.clear();
      // Set before removeSession, so a second close or destroy does nothing.
      _closed = true;
      _connection.removeSession(this);
    }
  }

  protected Logger getLogger() {
    return LoggerService.createDefaultLogger();
  }
}
