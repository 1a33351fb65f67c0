/*
 * Gives this provider's map message by handing every body call to the wrapped OpenJMS map message,
 * while header and property calls come from MessageImpl. A client builds one with an empty body
 * through the public constructor. MessageImpl.wrap builds one around an existing OpenJMS message
 * when it finds a map body, as for copied or converted messages. The body is never stored here, so
 * a copy made by MessageImpl.copy gets its own map through the delegate's clone.
 */
package jrun.jms.core.message;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * A message whose body is a set of name-value pairs.
 */
public class MapMessageImpl extends MessageImpl implements MapMessage {

  /**
   * Starts from a fresh OpenJMS map message, so the cast in body() holds for messages built by
   * clients.
   */
  public MapMessageImpl() throws JMSException {
    super(new org.exolab.jms.message.MapMessageImpl());
  }

  /**
   * Reached from MessageImpl.wrap only after it has checked that the delegate is a MapMessage and
   * not a TextMessage, which it tests first.
   */
  MapMessageImpl(org.exolab.jms.message.MessageImpl delegate) {
    super(delegate);
  }

  /**
   * Casts on each call instead of keeping a typed field; a delegate that is not a MapMessage would
   * fail here with ClassCastException, which both constructors rule out.
   */
  private MapMessage body() { return (MapMessage) m_delegate; }

  /**
   * Each getter returns what the delegate gives, including its type conversions and its errors for
   * a name that is not set.
   */
  public boolean getBoolean(String name) throws JMSException { return body().getBoolean(name); }
  public byte getByte(String name) throws JMSException { return body().getByte(name); }
  public short getShort(String name) throws JMSException { return body().getShort(name); }
  public char getChar(String name) throws JMSException { return body().getChar(name); }
  public int getInt(String name) throws JMSException { return body().getInt(name); }
  public long getLong(String name) throws JMSException { return body().getLong(name); }
  public float getFloat(String name) throws JMSException { return body().getFloat(name); }
  public double getDouble(String name) throws JMSException { return body().getDouble(name); }
  public String getString(String name) throws JMSException { return body().getString(name); }
  public byte[] getBytes(String name) throws JMSException { return body().getBytes(name); }
  public Object getObject(String name) throws JMSException { return body().getObject(name); }
  /**
   * The names come from the delegate, so they follow its map and not a copy held here.
   */
  public Enumeration getMapNames() throws JMSException { return body().getMapNames(); }
  public void setBoolean(String name, boolean value) throws JMSException { body().setBoolean(name, value); }
  public void setByte(String name, byte value) throws JMSException { body().setByte(name, value); }
  public void setShort(String name, short value) throws JMSException { body().setShort(name, value); }
  public void setChar(String name, char value) throws JMSException { body().setChar(name, value); }
  public void setInt(String name, int value) throws JMSException { body().setInt(name, value); }
  public void setLong(String name, long value) throws JMSException { body().setLong(name, value); }
  public void setFloat(String name, float value) throws JMSException { body().setFloat(name, value); }
  public void setDouble(String name, double value) throws JMSException { body().setDouble(name, value); }
  public void setString(String name, String value) throws JMSException { body().setString(name, value); }
  public void setBytes(String name, byte[] value) throws JMSException { body().setBytes(name, value); }
  /**
   * Offset and length go to the delegate unchecked, so any range error is the delegate's.
   */
  public void setBytes(String name, byte[] value, int offset, int length) throws JMSException { body().setBytes(name, value, offset, length); }
  public void setObject(String name, Object value) throws JMSException { body().setObject(name, value); }
  public boolean itemExists(String name) throws JMSException { return body().itemExists(name); }
}
