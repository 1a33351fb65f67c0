/*
 * Runs tasks on one dedicated thread, started in the constructor. The thread adds this worker to
 * the pool's shared free-workers queue, then blocks on its private task queue until process hands
 * it a Runnable, runs that task and loops. ThreadPool.execute takes a worker from the free queue
 * and calls process, so only idle workers are handed out.
 */
package jrun.jms.core.threads;

import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * A worker thread of a JMS Core ThreadPool
 */
public class ThreadPoolWorker {

  //=====================================================================
  //
  // Class Variables
  //
  //=====================================================================
  private static int m_nextID = 0;

  //=====================================================================
  //
  // Instance Variables
  //
  //=====================================================================
  private int m_ID;

  private FIFOQueue m_taskQueue = null;
  private Thread m_workerThread = null;
  /**
   * Volatile so the worker thread sees a stop set by another thread at its next loop check.
   */
  private volatile boolean bStop = false;
  private FIFOQueue m_freeWorkers = null;

  /**
   * Shared by all workers and incremented under the class lock in nextName, so thread names are
   * numbered uniquely from 1.
   */
  private static long count = 1;

  private static String nextName() {
    long n;
    synchronized (ThreadPoolWorker.class) {
      n = count++;
    }
    return "jms-fifo-" + n;
  }

  //=====================================================================
  //
  // Constructors
  //
  //=====================================================================
  ThreadPoolWorker(FIFOQueue queue) {

    m_freeWorkers = queue;
    // Capacity 1: a second process call blocks until the thread has taken the first task.
    m_taskQueue = new FIFOQueue(1);
    m_ID = getNextID();
    Runnable r = new Runnable() {
      public void run() {
        try {
          runWorker();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    m_workerThread = new Thread(r, nextName());
    m_workerThread.start();

  }

  //=====================================================================
  //
  // Class Operations
  //
  //=====================================================================
  public synchronized int getNextID() {
    int id = m_nextID;
    m_nextID++;
    return id;
  }

  public void process(Object task) throws InterruptedException {
    m_taskQueue.add(task);
  }

  public boolean isRunning() {
    return (m_workerThread.isAlive());
  }

  public void stop() {
    m_workerThread.stop();
    bStop = true;
  }

  public void runWorker() {
    Runnable task;
    while (!bStop) {
      try {
        m_freeWorkers.add(this);
        task = (Runnable) m_taskQueue.get();
        runTask(task);
      }
      catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Catches every Throwable from the task and logs it, so a failing task does not end the worker
   * thread. The finally block clears the interrupt flag so that a task's interrupt does not carry
   * into the next queue wait.
   */
  public void runTask(Runnable task) {
    try {
      task.run();
    }
    catch (Throwable t) {
      // LOG A MESSAGE SAYING CAN'T RUN THE TASK
      LoggerService.createDefaultLogger().logError(
          RB.getString(this,"jms.core.threads.RunTaskError",
                              t.getLocalizedMessage()));
    }
    finally {
      // Clear interrupt status
      Thread.interrupted();
    }
  }
}
