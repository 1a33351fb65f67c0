/*
 * Writes an object graph to a byte array and reads one back, the reading side trying the thread's
 * context class loader before the stream's default class resolution.
 */
package solberel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from byte arrays.
 */
public class ObjectUtil {

  public static byte[] serialize(Object o) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(o);
    // Closing flushes the stream's buffered block data; taking the bytes before that would cut the
    // output short.
    out.close();
    return bytes.toByteArray();
  }

  /** Reads the object back, resolving classes through the thread's context class loader. */
  public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
      protected Class resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
          return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
          // Classes the context loader cannot find fall back to ObjectInputStream's own
          // resolution, so either loader may supply them.
          return super.resolveClass(desc);
        }
      }
    };
    try {
      return in.readObject();
    } finally {
      in.close();
    }
  }
}
