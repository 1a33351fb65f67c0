/*
 * Runs a chain of instrumentors over class bytes. start collects the partition's child services
 * that implement Instrumentor, logs a warning for each that does not, and then publishes this
 * instance through a static field; stop clears that field before stopping. instrument passes the
 * bytes through the collected instrumentors in list order, each receiving the previous one's
 * output.
 */
package solberel.instrument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.kernel.ConfigurableServicePartition;
import solberel.util.RB;

/**
 * Instrumentation Service
 *
 */
public class InstrumentationService extends ConfigurableServicePartition implements InstrumentationServiceMBean {

  /**
   * Rebuilt on each start and read by instrument without taking the lock.
   */
  protected List instrumentors = new ArrayList();
  protected static volatile InstrumentationService instrumentationService;

  public synchronized void start() throws Exception {
    super.start();
    // Clearing first keeps a restart from adding the same services a second time.
    instrumentors.clear();
    Iterator i = getServices();
    while (i.hasNext()) {
      Object service = i.next();
      if (service instanceof Instrumentor) {
        instrumentors.add(service);
      } else {
        getLogger().logWarning(RB.getString(this, "InstrumentationService.NotInstrumentor", service.getClass().getName(), Instrumentor.class.getName()));
      }
    }
    // Set only after the list is built, so getInstrumentationService does not hand out this
    // instance before its chain is filled.
    instrumentationService = this;
  }

  public synchronized void stop() throws Exception {
    instrumentationService = null;
    super.stop();
  }

  public byte[] instrument(String className, byte[] bytes, ClassLoader classLoader) throws IOException {
    for (int i = 0; i < instrumentors.size(); i++) {
      Instrumentor ins = (Instrumentor)instrumentors.get(i);
      // With an empty list the input array is returned as is.
      bytes = ins.instrument(className, bytes, classLoader);
    }
    return bytes;
  }

  /**
   * Returns null before start and after stop.
   */
  public static synchronized InstrumentationService getInstrumentationService() {
    return instrumentationService;
  }
}
