package jrun.ejb.invocation.jms;

import java.lang.reflect.Method;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.MessageDrivenContainer;
import jrun.ejb.invocation.InvocationProxy;
import jrun.ejb.metadata.MessageDrivenDestinationMetaData;
import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.naming.JndiSecurityHelper;
import jrun.transaction.TransactionTypes;

/**
 * Feeds a message-driven bean from JMS: a consumer of the bean's destination, found in the naming
 * service under the destination's JNDI name (by default the bean's JNDI name), through the
 * connection factory its descriptor names (by default the server provider's queue or topic
 * connection factory), hands each message to the container as a call of onMessage. When
 * onMessage runs in a container-managed transaction (Required), the transaction is begun before
 * the call and the receipt of the message is committed with it; a transaction that was rolled
 * back or marked for rollback gives the message back to be delivered again.
 */
public class MDBInvocationProxyJMSImpl implements InvocationProxy, MessageListener
{
  /** Where the server's JMS provider binds its connection factories. */
  private static final String DEFAULT_FACTORIES = "jrun:jms_provider/INTRAVM/";

  private MessageDrivenContainer container;
  private MessageDrivenMetaData meta;
  private Connection connection;
  private Session session;
  private Method onMessage;
  private boolean transacted;

  public MDBInvocationProxyJMSImpl(MessageDrivenContainer container)
  {
    this.container = container;
  }

  public void addContainer(EJBContainer container)
  {
    this.container = (MessageDrivenContainer) container;
  }

  public void setUpProxy(MessageDrivenMetaData meta) throws NoSuchMethodException
  {
    this.meta = meta;
    onMessage = MessageListener.class.getMethod("onMessage", new Class[] {Message.class});
    byte type = meta.getMethodTransactionType("onMessage", onMessage.getParameterTypes(), false);
    // Only container-managed onMessage with Required or no attribute runs in a transaction. Any
    // other attribute, or bean-managed transactions, runs without one.
    transacted = meta.isContainerManagedTx() && (type == TransactionTypes.REQUIRED || type == TransactionTypes.UNSPECIFIED);
  }

  public void startProxy() throws JMSException
  {
    // Delivery begins with start, so the consumer and its listener are in place before the first
    // message.
    setUpConnection();
    connection.start();
  }

  /**
   * Connects the consumer; the JMS part knows connections made here for a message-driven bean
   * (jrun.jms.InvocationManager).
   */
  private void setUpConnection() throws JMSException
  {
    MessageDrivenDestinationMetaData dest = meta.getMessageDrivenDestinationMetaData();
    ConnectionFactory factory;
    Destination destination;
    try {
      Context ctx = JndiSecurityHelper.getInitialContext(null);
      // The destination's own JNDI name is used when given, otherwise the bean's JNDI name.
      destination = (Destination) ctx.lookup(dest != null && dest.getDestinationJndiName() != null
          ? dest.getDestinationJndiName() : meta.getJNDIName());
      // The destination is looked up first because its kind picks the default factory:
      // TopicConnectionFactory for a topic, QueueConnectionFactory otherwise.
      factory = (ConnectionFactory) ctx.lookup(meta.getConnectionFactoryResourceRefMetaData() != null
          ? meta.getConnectionFactoryResourceRefMetaData().getJNDIName()
          : DEFAULT_FACTORIES + (destination instanceof Topic ? "TopicConnectionFactory" : "QueueConnectionFactory"));
    } catch (NamingException e) {
      JMSException je = new JMSException(e.toString());
      je.setLinkedException(e);
      throw je;
    }
    connection = factory.createConnection();
    // A transacted session ignores the acknowledge mode. Otherwise "Dups-ok-acknowledge" gives
    // DUPS_OK_ACKNOWLEDGE, and anything else, null included, gives AUTO_ACKNOWLEDGE.
    session = connection.createSession(transacted, transacted ? Session.SESSION_TRANSACTED
        : "Dups-ok-acknowledge".equals(meta.getAcknowledgeMode()) ? Session.DUPS_OK_ACKNOWLEDGE : Session.AUTO_ACKNOWLEDGE);
    MessageConsumer consumer;
    // Only a topic whose descriptor says Durable gets a durable subscriber, named after the
    // container. A queue or any other durability gets a plain consumer.
    if (destination instanceof Topic && dest != null && "Durable".equals(dest.getSubscriptionDurability()))
      consumer = session.createDurableSubscriber((Topic) destination, container.getName(), meta.getMessageSelector(), false);
    else
      consumer = session.createConsumer(destination, meta.getMessageSelector());
    consumer.setMessageListener(this);
  }

  public void stopProxy() throws JMSException
  {
    // Closing the connection also closes its session and consumer. The null check makes stopping
    // before a start, or twice, do nothing.
    if (connection != null)
      connection.close();
    connection = null;
  }

  public void onMessage(Message message)
  {
    TransactionManager tm = container.getTransactionManager();
    boolean committed = false;
    try {
      // Begun before the call so the bean's work joins the transaction that commits the receipt.
      if (transacted)
        tm.begin();
      try {
        container.invoke(new EJBInvocation(onMessage, new Object[] {message}, null, null, false, true));
      } catch (Exception e) {
        container.getLogger().logError(e);
      }
      if (transacted)
      {
        // Commits only while still active; marked for rollback, or any other status, rolls back.
        if (tm.getStatus() == Status.STATUS_ACTIVE)
        {
          tm.commit();
          committed = true;
        }
        else
          tm.rollback();
      }
    } catch (Exception e) {
      container.getLogger().logError(e);
    }
    try {
      // The session commits only after the transaction committed. If begin or commit threw,
      // committed stays false and the session rolls back, so the message is delivered again.
      if (transacted && committed)
        session.commit();
      else if (transacted)
        session.rollback();
    } catch (JMSException e) {
      container.getLogger().logError(e);
    }
  }
}
