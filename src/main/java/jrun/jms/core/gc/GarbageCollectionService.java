/*
 * Runs a daemon thread that wakes every memory-check interval, tests free memory and elapsed time,
 * and calls collectGarbage() on each registered collectable whose event bits include the event
 * that fired. init() has to run before start(), as start() reads the thread priority from the
 * configuration. stop() clears the thread field, which ends the loop.
 */
package jrun.jms.core.gc;

import java.util.Vector;

import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.GarbageCollectionMetaData;
import jrun.jms.core.util.JMSServiceAdapter;

/**
 * Has the registered GarbageCollectables collect their garbage, from a thread of the configured
 * priority: every garbage-collection-interval seconds (the timed event), and whenever a check
 * made every memory-check-interval seconds finds less free memory than the low threshold, in
 * percent of the most the VM may use (the low-memory event).
 */
public class GarbageCollectionService extends JMSServiceAdapter
  implements GarbageCollectionServiceMBean, Runnable {

  public static final String OBJECT_NAME = "GarbageCollectionService";

  /**
   * Events, as bits of GarbageCollectable.getGarbageCollectionEvent().
   */
  public static final int LOW_MEMORY_EVENT = 1;
  public static final int TIMED_EVENT = 2;

  private static GarbageCollectionService m_instance = new GarbageCollectionService();

  private Vector m_collectables = new Vector();
  private GarbageCollectionMetaData m_config;
  private Thread m_thread;

  public static GarbageCollectionService instance() {
    return m_instance;
  }

  public GarbageCollectionService() {
    setName(OBJECT_NAME);
  }

  public void init() throws Exception {
    m_config = ConfigurationManagerService.instance().getConfig().getGCMetaData();
    if (m_config == null)
      m_config = new GarbageCollectionMetaData();
    m_config.init();
    status = 1;
  }

  public void start() throws Exception {
    m_thread = new Thread(this, "jms-gc");
    m_thread.setDaemon(true);
    m_thread.setPriority(m_config.getGarbageCollectionThreadPriority());
    m_thread.start();
    status = 3;
  }

  public void stop() throws Exception {
    // Clearing the field first is what stops run(), whose loop continues only while m_thread is
    // the running thread; the interrupt cuts short its sleep.
    Thread thread = m_thread;
    m_thread = null;
    if (thread != null)
      thread.interrupt();
    super.stop();
  }

  public void register(GarbageCollectable collectable) {
    if (!m_collectables.contains(collectable))
      m_collectables.add(collectable);
  }

  public void unregister(GarbageCollectable collectable) {
    m_collectables.remove(collectable);
  }

  private void collect(int event) {
    // Iterates over a snapshot, so collectables may register or unregister, even from
    // collectGarbage(), during the loop.
    Object[] collectables = m_collectables.toArray();
    for (int i = 0; i < collectables.length; i++) {
      GarbageCollectable collectable = (GarbageCollectable) collectables[i];
      if ((collectable.getGarbageCollectionEvent() & event) != 0)
        collectable.collectGarbage();
    }
  }

  public void run() {
    long lastCollection = System.currentTimeMillis();
    while (m_thread == Thread.currentThread()) {
      try {
        Thread.sleep(m_config.getMemoryCheckInterval() * 1000L);
      } catch (InterruptedException e) {
        // An interrupt only rechecks the loop condition, which ends the loop after stop().
        continue;
      }
      Runtime runtime = Runtime.getRuntime();
      // Counts heap not yet claimed as free: with a max of 1000 MB, a total of 600 MB and 100 MB
      // free, this gives 500 MB, or 50 percent, checked against the low threshold.
      long free = runtime.freeMemory() + runtime.maxMemory() - runtime.totalMemory();
      if (free * 100 / runtime.maxMemory() < m_config.getLowWaterTreshHold())
        collect(LOW_MEMORY_EVENT);
      if (System.currentTimeMillis() - lastCollection >= m_config.getGarbageCollectionInterval() * 1000L) {
        collect(TIMED_EVENT);
        lastCollection = System.currentTimeMillis();
      }
    }
  }
}
