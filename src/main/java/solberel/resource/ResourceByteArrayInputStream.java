package solberel.resource;

import java.io.ByteArrayInputStream;

/**
 * A small wrapper extension of ByteArrayInputStream to allow retrieval of
 * the underlying byte array.
 */
public class ResourceByteArrayInputStream extends ByteArrayInputStream
{

  /**
   * Keeps the array reference held by this subclass so that getByteArray can return it.
   */
  protected byte[] buf;

  public ResourceByteArrayInputStream(byte[] buf) {
    super(buf);
    // The caller's array is shared, not copied.
    this.buf = buf;
  }

  /**
   * Get a reference to the underlying byte array that backs this stream
   */
  public byte[] getByteArray() { return buf; }

}
