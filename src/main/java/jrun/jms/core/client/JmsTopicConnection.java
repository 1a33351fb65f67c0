/*
 * Creates the sessions and connection consumers of a topic connection, each passing checkOpen()
 * first. A topic session is started at once unless the connection is stopped, then added to the
 * connection. A plain connection consumer is a durable one with a null subscription name, built on
 * a transacted, auto-acknowledged session of its own. The JMS 1.1 Session and Destination calls
 * map onto the topic calls.
 */
package jrun.jms.core.client;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import solberel.util.RB;

/**
 * Topic variant of JmsConnection, as JmsQueueConnection is for queues.
 */
public class JmsTopicConnection extends JmsConnection implements TopicConnection {

  JmsTopicConnection(JmsTopicConnectionFactory factory, String connectionId) throws JMSException {
    super(factory, connectionId);
  }

  JmsTopicConnection(JmsTopicConnectionFactory factory, String connectionId, String userName, String password)
      throws JMSException {
    super(factory, connectionId, userName, password);
  }

  /**
   * Throws IllegalStateException once _closed is set; otherwise it sets _idLocked, so it stays
   * true from the first session or consumer created on.
   */
  private void checkOpen() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException(RB.getString(this, "jms.tconnection.CannotUseClosedConnection"));
    _idLocked = true;
  }

  public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
    checkOpen();
    JmsTopicSession session = new JmsTopicSession(this, transacted, acknowledgeMode);
    // A session made while the connection is stopped is left unstarted here.
    if (!isStopped())
      session.start();
    addSession(session);
    return session;
  }

  public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
                                                     ServerSessionPool sessionPool, int maxMessages)
      throws JMSException {
    // A null subscription name makes JmsTopicConnectionConsumer create a plain subscriber instead
    // of a durable one.
    return createDurableConnectionConsumer(topic, null, messageSelector, sessionPool, maxMessages);
  }

  /**
   * @param subscriptionName null for a consumer whose subscription ends with it
   */
  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
                                                            String messageSelector,
                                                            ServerSessionPool sessionPool, int maxMessages)
      throws JMSException {
    checkOpen();
    // This session is built here without addSession, and the consumer starts it itself once its
    // subscriber has a listener.
    return new JmsTopicConnectionConsumer(new JmsTopicSession(this, true, Session.AUTO_ACKNOWLEDGE),
        topic, subscriptionName, sessionPool, messageSelector, maxMessages);
  }

  // ---------------------------------------------------------------- JMS 1.1
  public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
    return createTopicSession(transacted, acknowledgeMode);
  }

  public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
                                                     ServerSessionPool sessionPool, int maxMessages)
      throws JMSException {
    // The Destination is converted to a JmsTopic before delegating, so the conversion runs before
    // checkOpen().
    return createConnectionConsumer((Topic) JmsSession.toJmsDestination(destination, JmsTopic.class),
                                    messageSelector, sessionPool, maxMessages);
  }
}
