/*
 * A service that joins class instrumentation only by logging each class name it is given and
 * returning the bytes unchanged, with one string attribute exposed through its MBean interface.
 */
package solberel.instrument;

import java.io.IOException;

import solberel.kernel.ServiceAdapter;

public class CustomInstrumentor extends ServiceAdapter implements CustomInstrumentorMBean {

  private String someAttribute;

  public void setSomeAttribute(String value) {
    someAttribute = value;
  }

  public String getSomeAttribute() {
    return someAttribute;
  }

  public byte[] instrument(String className, byte[] bytes, ClassLoader classLoader) throws IOException {
    getLogger().logInfo("instrument " + className);
    // Returning the same array leaves the class as it was, so a following instrumentor in a chain
    // receives identical bytes.
    return bytes;
  }
}
