package jrun.jms.core.scheduler;

import java.util.LinkedList;

import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.SchedulerMetaData;
import jrun.jms.core.threads.ThreadPool;
import jrun.jms.core.threads.ThreadPoolManagerService;
import jrun.jms.core.util.JMSServiceAdapter;

/**
 * Runs the tasks of the JMS server (the delivery runs of the sessions) on a thread pool of the
 * message manager's max-threads size. Tasks are queued and handed to the pool by a thread of
 * the scheduler, so that adding one never waits for a free worker; with nothing to do, that
 * thread sleeps for the configured sleep interval at most.
 */
public class JMSSchedulerService extends JMSServiceAdapter implements Runnable {

  /**
   * Registered and logged under this name.
   */
  public static final String OBJECT_NAME = "JMSSchedulerService";
  private static final String POOL_NAME = "JMSScheduler";

  /**
   * Created eagerly; every caller of instance() shares this one scheduler.
   */
  private static JMSSchedulerService m_instance = new JMSSchedulerService();

  private LinkedList m_tasks = new LinkedList();
  private long m_sleepTime;
  private ThreadPool m_pool;
  private Thread m_thread;

  public static JMSSchedulerService instance() {
    return m_instance;
  }

  public JMSSchedulerService() {
    setName(OBJECT_NAME);
  }

  public void init() throws Exception {
    SchedulerMetaData config = ConfigurationManagerService.instance().getConfig().getSchedulerMetaData();
    config.init();
    m_sleepTime = config.getSleepTime();
    status = 1;
  }

  public void start() throws Exception {
    m_pool = ThreadPoolManagerService.instance().createThreadPool(POOL_NAME,
        ConfigurationManagerService.instance().getConfig().getMessageManagerMetaData().getMaxThreads());
    m_thread = new Thread(this, "jms-scheduler");
    // A daemon, so the scheduler never keeps the VM alive.
    m_thread.setDaemon(true);
    m_thread.start();
    status = 3;
  }

  public void stop() throws Exception {
    synchronized (m_tasks) {
      m_thread = null;
      m_tasks.clear();
      m_tasks.notifyAll();
    }
    m_pool = null; // the pool is stopped with the thread pool manager
    super.stop();
  }

  public void add(Runnable task) {
    synchronized (m_tasks) {
      m_tasks.addLast(task);
      m_tasks.notifyAll();
    }
  }

  public void run() {
    while (true) {
      Runnable task;
      synchronized (m_tasks) {
        // stop() clears m_thread under this lock, so the loop ends at its next pass. A thread from
        // an earlier start also ends once m_thread names another thread.
        if (m_thread != Thread.currentThread())
          return;
        if (m_tasks.isEmpty()) {
          try {
            // add() and stop() notify, so the wait ends early on a new task or a stop. A sleep
            // time of 0 waits until notified.
            m_tasks.wait(m_sleepTime);
          } catch (InterruptedException e) {
          }
          continue;
        }
        // Tasks go to the pool in the order they were added.
        task = (Runnable) m_tasks.removeFirst();
      }
      // This runs outside the lock, so add() is not blocked while the pool waits for a free
      // worker.
      try {
        m_pool.execute(task);
      } catch (InterruptedException e) {
        // An interrupted hand-off puts the task back at the end of the queue instead of dropping
        // it.
        add(task);
      }
    }
  }
}
