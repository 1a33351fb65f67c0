/*
 * Wraps a delegate message and passes each read, write and reset to it unchanged; only
 * getBodyLength does work of its own. The no-argument constructor makes a new delegate, and the
 * package constructor wraps an existing one.
 */
package jrun.jms.core.message;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * A message whose body is a stream of uninterpreted bytes.
 */
public class BytesMessageImpl extends MessageImpl implements BytesMessage {

  public BytesMessageImpl() throws JMSException {
    super(new org.exolab.jms.message.BytesMessageImpl());
  }

  /**
   * The delegate has to be a BytesMessage, since body() casts it; otherwise each body call fails
   * with ClassCastException.
   */
  BytesMessageImpl(org.exolab.jms.message.MessageImpl delegate) {
    super(delegate);
  }

  private BytesMessage body() { return (BytesMessage) m_delegate; }

  /**
   * Counts the body's bytes by reading a read-only copy of it (JMS 1.1).
   */
  public long getBodyLength() throws JMSException {
    // The read-mode check comes first, as JMS 1.1 has getBodyLength fail on a message in
    // write-only mode.
    m_delegate.checkRead();
    try {
      // Reading a clone leaves this message's read position untouched, and reset() rewinds the
      // copy, so the count covers the whole body whatever has been read already.
      BytesMessage copy = (BytesMessage) m_delegate.clone();
      copy.reset();
      byte[] buffer = new byte[4096];
      long length = 0;
      // Reads 4096-byte chunks until readBytes gives -1 at the end: a 10000-byte body reads 4096,
      // 4096, 1808, then -1, giving 10000.
      for (int n; (n = copy.readBytes(buffer)) > 0; length += n);
      return length;
    } catch (CloneNotSupportedException e) {
      throw new JMSException(e.toString());
    }
  }

  public boolean readBoolean() throws JMSException { return body().readBoolean(); }
  public byte readByte() throws JMSException { return body().readByte(); }
  public int readUnsignedByte() throws JMSException { return body().readUnsignedByte(); }
  public short readShort() throws JMSException { return body().readShort(); }
  public int readUnsignedShort() throws JMSException { return body().readUnsignedShort(); }
  public char readChar() throws JMSException { return body().readChar(); }
  public int readInt() throws JMSException { return body().readInt(); }
  public long readLong() throws JMSException { return body().readLong(); }
  public float readFloat() throws JMSException { return body().readFloat(); }
  public double readDouble() throws JMSException { return body().readDouble(); }
  public String readUTF() throws JMSException { return body().readUTF(); }
  public int readBytes(byte[] value) throws JMSException { return body().readBytes(value); }
  public int readBytes(byte[] value, int length) throws JMSException { return body().readBytes(value, length); }
  public void writeBoolean(boolean value) throws JMSException { body().writeBoolean(value); }
  public void writeByte(byte value) throws JMSException { body().writeByte(value); }
  public void writeShort(short value) throws JMSException { body().writeShort(value); }
  public void writeChar(char value) throws JMSException { body().writeChar(value); }
  public void writeInt(int value) throws JMSException { body().writeInt(value); }
  public void writeLong(long value) throws JMSException { body().writeLong(value); }
  public void writeFloat(float value) throws JMSException { body().writeFloat(value); }
  public void writeDouble(double value) throws JMSException { body().writeDouble(value); }
  public void writeUTF(String value) throws JMSException { body().writeUTF(value); }
  public void writeBytes(byte[] value) throws JMSException { body().writeBytes(value); }
  public void writeBytes(byte[] value, int offset, int length) throws JMSException { body().writeBytes(value, offset, length); }
  public void writeObject(Object value) throws JMSException { body().writeObject(value); }
  public void reset() throws JMSException { body().reset(); }
}
