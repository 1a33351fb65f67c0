/*
 * Queue-flavoured connection: it hands out queue sessions and queue connection consumers, and
 * routes the generic JMS 1.1 calls onto those queue forms. Both creation paths first reject use
 * after close, then set the inherited _idLocked flag before building anything. Sessions made here
 * are registered with the connection and started to match its running state. Durable consumers are
 * topic-only, so that call is refused.
 */
package jrun.jms.core.client;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

import solberel.util.RB;

public class JmsQueueConnection extends JmsConnection implements QueueConnection {

  
    JmsQueueConnection(JmsQueueConnectionFactory jmsQueueConnectionFactory, String connectionId)
    throws JMSException {
    super(jmsQueueConnectionFactory, connectionId);
  }

  JmsQueueConnection(JmsQueueConnectionFactory jmsQueueConnectionFactory,
                     String connectionId, String userName, String password)
    throws JMSException {
    super(jmsQueueConnectionFactory, connectionId, userName, password);
  }


  public QueueSession createQueueSession(boolean transacted,
                                         int acknowledgeMode)
                                                          throws JMSException {
    // Checked first so that a closed connection neither sets _idLocked nor builds a session.
    if(_closed) {
      throw new javax.jms.IllegalStateException(
        RB.getString(this, "jms.qconnection.CannotUseClosedConnection")); 
    }
    // Set on every successful creation; nothing in this class ever clears it again.
    _idLocked = true;

    JmsQueueSession jmsQueueSession =
      new JmsQueueSession(this, transacted, acknowledgeMode);
    // A session created while the connection is stopped stays stopped; it is left for the
    // connection to start it later.
    if (!isStopped()) {
      jmsQueueSession.start();
    }
    // Registering the session lets the connection track it alongside its other sessions.
    addSession(jmsQueueSession);
    return jmsQueueSession;
  }

  public ConnectionConsumer createConnectionConsumer(Queue queue,
                                                     String messageSelector,
                                                     ServerSessionPool sessionPool,
                                                     int maxMessages)
                                                          throws JMSException {
    if(_closed) {
      throw new javax.jms.IllegalStateException(
        RB.getString(this, "jms.qconnection.CannotUseClosedConnection")); 
    }
    _idLocked = true;

    // The consumer gets its own new transacted AUTO_ACKNOWLEDGE session. It is not passed to
    // addSession here; the consumer's constructor starts it, and the consumer's close closes it.
    return new JmsQueueConnectionConsumer(
      new JmsQueueSession(this, true, Session.AUTO_ACKNOWLEDGE),
      queue,
      sessionPool,
      messageSelector,
      maxMessages);
  }

  // JMS 1.1: sessions and connection consumers of a queue connection are on queues
  public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
    return createQueueSession(transacted, acknowledgeMode);
  }

  public ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination,
                                                     String messageSelector,
                                                     ServerSessionPool sessionPool,
                                                     int maxMessages)
                                                          throws JMSException {
    // The generic destination is converted with JmsQueue as the target class, then cast to Queue,
    // so the queue-specific checks above still apply.
    return createConnectionConsumer((Queue) JmsSession.toJmsDestination(destination, JmsQueue.class),
                                    messageSelector, sessionPool, maxMessages);
  }

  public ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic,
                                                            String subscriptionName,
                                                            String messageSelector,
                                                            ServerSessionPool sessionPool,
                                                            int maxMessages)
                                                          throws JMSException {
    // Always throws, whatever the arguments, because a queue connection has no topics.
    throw new javax.jms.IllegalStateException(
      RB.getString(this, "jms.qconnection.TopicCall"));
  }
}
