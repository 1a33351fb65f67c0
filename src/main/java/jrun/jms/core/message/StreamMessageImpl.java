/*
 * Gives this provider's stream message by handing every read, write and reset to the wrapped
 * OpenJMS stream message. The stream's position and its read or write mode live in the delegate,
 * so this class keeps no body state. Values must be read back in the order they were written, and
 * reset switches a written body over to reading.
 */
package jrun.jms.core.message;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/**
 * A message whose body is a stream of typed values, read back in the order written.
 */
public class StreamMessageImpl extends MessageImpl implements StreamMessage {

  /**
   * Starts with an empty OpenJMS stream body, so the cast in body() holds.
   */
  public StreamMessageImpl() throws JMSException {
    super(new org.exolab.jms.message.StreamMessageImpl());
  }

  /**
   * Reached from MessageImpl.wrap once it has found a StreamMessage delegate that is neither text,
   * map nor bytes.
   */
  StreamMessageImpl(org.exolab.jms.message.MessageImpl delegate) {
    super(delegate);
  }

  /**
   * A delegate that is not a StreamMessage would fail here with ClassCastException; both
   * constructors rule this out.
   */
  private StreamMessage body() { return (StreamMessage) m_delegate; }

  public boolean readBoolean() throws JMSException { return body().readBoolean(); }
  public byte readByte() throws JMSException { return body().readByte(); }
  public short readShort() throws JMSException { return body().readShort(); }
  public char readChar() throws JMSException { return body().readChar(); }
  public int readInt() throws JMSException { return body().readInt(); }
  public long readLong() throws JMSException { return body().readLong(); }
  public float readFloat() throws JMSException { return body().readFloat(); }
  public double readDouble() throws JMSException { return body().readDouble(); }
  public String readString() throws JMSException { return body().readString(); }
  /**
   * Returns the delegate's count of bytes read into the array, so the caller sees the same
   * end-of-field result the delegate gives.
   */
  public int readBytes(byte[] value) throws JMSException { return body().readBytes(value); }
  public Object readObject() throws JMSException { return body().readObject(); }
  public void writeBoolean(boolean value) throws JMSException { body().writeBoolean(value); }
  public void writeByte(byte value) throws JMSException { body().writeByte(value); }
  public void writeShort(short value) throws JMSException { body().writeShort(value); }
  public void writeChar(char value) throws JMSException { body().writeChar(value); }
  public void writeInt(int value) throws JMSException { body().writeInt(value); }
  public void writeLong(long value) throws JMSException { body().writeLong(value); }
  public void writeFloat(float value) throws JMSException { body().writeFloat(value); }
  public void writeDouble(double value) throws JMSException { body().writeDouble(value); }
  public void writeString(String value) throws JMSException { body().writeString(value); }
  public void writeBytes(byte[] value) throws JMSException { body().writeBytes(value); }
  /**
   * Offset and length go to the delegate unchecked, so any range error is the delegate's.
   */
  public void writeBytes(byte[] value, int offset, int length) throws JMSException { body().writeBytes(value, offset, length); }
  public void writeObject(Object value) throws JMSException { body().writeObject(value); }
  /**
   * Switches the delegate's stream from writing to reading from its start, so reads after writes
   * go through this call first.
   */
  public void reset() throws JMSException { body().reset(); }
}
