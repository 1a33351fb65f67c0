/*
 * Contract for a class transformer: given a class name, its bytes and its loader, return the bytes
 * to use, which may be the same array.
 */
package solberel.instrument;

import java.io.IOException;

/**
 * Instrumentor Interface.
 *
 */
public interface Instrumentor {

  public byte[] instrument(String className, byte[] bytes, ClassLoader classLoader) throws IOException;
}
