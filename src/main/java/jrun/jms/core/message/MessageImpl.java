/*
 * Wraps an OpenJMS message and hands every header, property and body call on to it. It adds the
 * routing data the server keeps per copy: client id, connection id, queue sequence and receiving
 * session. wrap picks the subclass that matches the body type. copy clones the delegate and
 * carries the routing data over, but not the session. acknowledge then works only on a message
 * whose session was set.
 */
package jrun.jms.core.message;

import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.exolab.jms.message.MessageSessionIfc;

import solberel.util.RB;

/**
 * Base of all the messages the sessions create and the server stores. The header, the
 * properties and the body are kept by an OpenJMS message, to which every call is handed on;
 * this class adds what the server needs to route a copy: the consumer it is delivered to, the
 * connection it was sent on and its place in a queue.
 */
public class MessageImpl implements Message, Serializable {

  /**
   * Subclasses cast this to their body interface; wrap makes sure the subclass matches the body
   * type.
   */
  protected org.exolab.jms.message.MessageImpl m_delegate;
  private long m_clientId;
  /**
   * MessageQueue.accepts compares this against a noLocal subscriber's connection, to skip messages
   * sent on that subscriber's own connection.
   */
  private String m_connectionId;
  /**
   * MessageQueue sets this from MessageManagerService.nextSequence, and its ORDER uses it to rank
   * messages of equal priority. It is transient, so a deserialized message holds 0 until a queue
   * gives it a new number.
   */
  private transient long m_sequence;
  /**
   * Transient and not copied by copy(), so acknowledge fails on a deserialized or copied message
   * until setSession is called again.
   */
  private transient MessageSessionIfc m_session;

  public MessageImpl() {
    this(new org.exolab.jms.message.MessageImpl());
  }

  protected MessageImpl(org.exolab.jms.message.MessageImpl delegate) {
    m_delegate = delegate;
  }

  /**
   * Wraps an OpenJMS message into the message class of its body type.
   */
  static MessageImpl wrap(org.exolab.jms.message.MessageImpl m) {
    // The first matching interface wins, so the order of these tests decides the class. An OpenJMS
    // message with no special body falls through to the plain MessageImpl, and its delegate still
    // holds all its data.
    if (m instanceof TextMessage) return new TextMessageImpl(m);
    if (m instanceof MapMessage) return new MapMessageImpl(m);
    if (m instanceof BytesMessage) return new BytesMessageImpl(m);
    if (m instanceof StreamMessage) return new StreamMessageImpl(m);
    if (m instanceof ObjectMessage) return new ObjectMessageImpl(m);
    return new MessageImpl(m);
  }

  /**
   * Returns a copy of this message with its own header, properties and body.
   */
  public MessageImpl copy() throws JMSException {
    try {
      // Copying the delegate gives the new message its own header, properties and body; wrap then
      // picks the same subclass again.
      MessageImpl copy = wrap((org.exolab.jms.message.MessageImpl) m_delegate.clone());
      copy.m_clientId = m_clientId;
      copy.m_connectionId = m_connectionId;
      // Carried over here, but MessageQueue.add assigns a new sequence when the copy is queued, as
      // MessageManagerService.send does for each subscription.
      copy.m_sequence = m_sequence;
      return copy;
    } catch (CloneNotSupportedException e) {
      // Only the text of the clone failure is kept; the original exception is not attached as a
      // cause.
      throw new JMSException(e.toString());
    }
  }

  public void setReadOnly(boolean readOnly) throws JMSException { m_delegate.setReadOnly(readOnly); }
  public void setSession(MessageSessionIfc session) { m_session = session; }
  /**
   * MessageQueue uses this to decide whether a message goes to, and leaves, the persistence store.
   */
  public boolean isPersistent() { return m_delegate.isPersistent(); }

  /**
   * The client and connection ids live only here and not in the delegate, so they are carried by
   * serialization and by copy, not by the header.
   */
  public long getClientId() { return m_clientId; }
  public void setClientId(long clientId) { m_clientId = clientId; }
  public String getConnectionId() { return m_connectionId; }
  public void setConnectionId(String connectionId) { m_connectionId = connectionId; }
  public long getSequence() { return m_sequence; }
  public void setSequence(long sequence) { m_sequence = sequence; }

  /**
   * None of the header fields are held here; each getter reads the delegate's current value.
   */
  public String getJMSMessageID() throws JMSException { return m_delegate.getJMSMessageID(); }
  public void setJMSMessageID(String id) throws JMSException { m_delegate.setJMSMessageID(id); }
  public long getJMSTimestamp() throws JMSException { return m_delegate.getJMSTimestamp(); }
  public void setJMSTimestamp(long timestamp) throws JMSException { m_delegate.setJMSTimestamp(timestamp); }
  public byte[] getJMSCorrelationIDAsBytes() throws JMSException { return m_delegate.getJMSCorrelationIDAsBytes(); }
  public void setJMSCorrelationIDAsBytes(byte[] id) throws JMSException { m_delegate.setJMSCorrelationIDAsBytes(id); }
  public void setJMSCorrelationID(String id) throws JMSException { m_delegate.setJMSCorrelationID(id); }
  public String getJMSCorrelationID() throws JMSException { return m_delegate.getJMSCorrelationID(); }
  public Destination getJMSReplyTo() throws JMSException { return m_delegate.getJMSReplyTo(); }
  public void setJMSReplyTo(Destination replyTo) throws JMSException { m_delegate.setJMSReplyTo(replyTo); }
  public Destination getJMSDestination() throws JMSException { return m_delegate.getJMSDestination(); }
  public void setJMSDestination(Destination destination) throws JMSException { m_delegate.setJMSDestination(destination); }
  public int getJMSDeliveryMode() throws JMSException { return m_delegate.getJMSDeliveryMode(); }
  public void setJMSDeliveryMode(int mode) throws JMSException { m_delegate.setJMSDeliveryMode(mode); }
  public boolean getJMSRedelivered() throws JMSException { return m_delegate.getJMSRedelivered(); }
  public void setJMSRedelivered(boolean redelivered) throws JMSException { m_delegate.setJMSRedelivered(redelivered); }
  public String getJMSType() throws JMSException { return m_delegate.getJMSType(); }
  public void setJMSType(String type) throws JMSException { m_delegate.setJMSType(type); }
  public long getJMSExpiration() throws JMSException { return m_delegate.getJMSExpiration(); }
  public void setJMSExpiration(long expiration) throws JMSException { m_delegate.setJMSExpiration(expiration); }
  public int getJMSPriority() throws JMSException { return m_delegate.getJMSPriority(); }
  public void setJMSPriority(int priority) throws JMSException { m_delegate.setJMSPriority(priority); }

  /**
   * Properties, like the header, live only in the delegate, so a copy made by copy() gets its own
   * through the clone.
   */
  public void clearProperties() throws JMSException { m_delegate.clearProperties(); }
  public boolean propertyExists(String name) throws JMSException { return m_delegate.propertyExists(name); }
  public boolean getBooleanProperty(String name) throws JMSException { return m_delegate.getBooleanProperty(name); }
  public byte getByteProperty(String name) throws JMSException { return m_delegate.getByteProperty(name); }
  public short getShortProperty(String name) throws JMSException { return m_delegate.getShortProperty(name); }
  public int getIntProperty(String name) throws JMSException { return m_delegate.getIntProperty(name); }
  public long getLongProperty(String name) throws JMSException { return m_delegate.getLongProperty(name); }
  public float getFloatProperty(String name) throws JMSException { return m_delegate.getFloatProperty(name); }
  public double getDoubleProperty(String name) throws JMSException { return m_delegate.getDoubleProperty(name); }
  public String getStringProperty(String name) throws JMSException { return m_delegate.getStringProperty(name); }
  public Object getObjectProperty(String name) throws JMSException { return m_delegate.getObjectProperty(name); }
  public Enumeration getPropertyNames() throws JMSException { return m_delegate.getPropertyNames(); }
  public void setBooleanProperty(String name, boolean value) throws JMSException { m_delegate.setBooleanProperty(name, value); }
  public void setByteProperty(String name, byte value) throws JMSException { m_delegate.setByteProperty(name, value); }
  public void setShortProperty(String name, short value) throws JMSException { m_delegate.setShortProperty(name, value); }
  public void setIntProperty(String name, int value) throws JMSException { m_delegate.setIntProperty(name, value); }
  public void setLongProperty(String name, long value) throws JMSException { m_delegate.setLongProperty(name, value); }
  public void setFloatProperty(String name, float value) throws JMSException { m_delegate.setFloatProperty(name, value); }
  public void setDoubleProperty(String name, double value) throws JMSException { m_delegate.setDoubleProperty(name, value); }
  public void setStringProperty(String name, String value) throws JMSException { m_delegate.setStringProperty(name, value); }
  public void setObjectProperty(String name, Object value) throws JMSException { m_delegate.setObjectProperty(name, value); }

  /**
   * Acknowledges, through the session that received it, the messages that session consumed.
   */
  public void acknowledge() throws JMSException {
    // A message whose session was never set, as after copy or deserialization, cannot be
    // acknowledged; the error text comes from the resource bundle.
    if (m_session == null)
      throw new javax.jms.IllegalStateException(RB.getString(this, "jms.message.NoSession"));
    // Passes this message; the session decides which of its consumed messages the acknowledgement
    // covers.
    m_session.acknowledgeMessage(this);
  }
  public void clearBody() throws JMSException { m_delegate.clearBody(); }

  /**
   * Shows the delegate only, not the client id, connection id or sequence kept here.
   */
  public String toString() { return m_delegate.toString(); }
}
