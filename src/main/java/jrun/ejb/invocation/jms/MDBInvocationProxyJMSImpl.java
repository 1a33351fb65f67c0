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

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.MessageDrivenContainer;
import jrun.ejb.invocation.InvocationProxy;
import jrun.ejb.metadata.MessageDrivenDestinationMetaData;
import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.naming.JndiSecurityHelper;

/**
 * Feeds a message-driven bean from JMS: a consumer of the bean's destination, through the
 * connection factory its descriptor names, hands each message to the container as a call of
 * onMessage.
 */
public class MDBInvocationProxyJMSImpl implements InvocationProxy, MessageListener
{
  private MessageDrivenContainer container;
  private MessageDrivenMetaData meta;
  private Connection connection;
  private Method onMessage;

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
  }

  public void startProxy() throws JMSException
  {
    MessageDrivenDestinationMetaData dest = meta.getMessageDrivenDestinationMetaData();
    ConnectionFactory factory;
    Destination destination;
    try {
      Context ctx = JndiSecurityHelper.getInitialContext(null);
      factory = (ConnectionFactory) ctx.lookup(meta.getConnectionFactoryResourceRefMetaData().getJNDIName());
      destination = (Destination) ctx.lookup(dest.getDestinationJndiName());
    } catch (NamingException e) {
      JMSException je = new JMSException(e.toString());
      je.setLinkedException(e);
      throw je;
    }
    connection = factory.createConnection();
    Session session = connection.createSession(false, "Dups-ok-acknowledge".equals(meta.getAcknowledgeMode())
        ? Session.DUPS_OK_ACKNOWLEDGE : Session.AUTO_ACKNOWLEDGE);
    MessageConsumer consumer;
    if (destination instanceof Topic && "Durable".equals(dest.getSubscriptionDurability()))
      consumer = session.createDurableSubscriber((Topic) destination, container.getName(), meta.getMessageSelector(), false);
    else
      consumer = session.createConsumer(destination, meta.getMessageSelector());
    consumer.setMessageListener(this);
    connection.start();
  }

  public void stopProxy() throws JMSException
  {
    if (connection != null)
      connection.close();
    connection = null;
  }

  public void onMessage(Message message)
  {
    try {
      container.invoke(new EJBInvocation(onMessage, new Object[] {message}, null, null, false, true));
    } catch (Exception e) {
      container.getLogger().logError(e);
    }
  }
}
