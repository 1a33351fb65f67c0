package solberel.pool;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * A pool of reusable objects sized by a PoolMetaData. Idle objects sit in <code>unlocked</code>
 * and checked-out ones in <code>locked</code>, each with the time it moved there. A skimmer
 * (PoolSkimmerThread) expires objects idle past the object timeout, and a lifeguard
 * (LifeGuardThread) takes back objects checked out past the user timeout. Subclasses say how
 * objects are made, checked and destroyed.
 */
public abstract class ObjectPool implements Pool
{
  protected PoolMetaData metadata;
  /**
   * Both maps key on the pooled objects themselves, so equal objects share one entry.
   */
  protected Map unlocked = new Hashtable();
  protected Map locked = new Hashtable();
  /**
   * Objects alive in either map; rises on each create and drops on each expire.
   */
  protected int count;
  protected transient Thread skimmer;
  protected transient Thread lifeguard;
  private boolean isDefault;
  private transient Logger logger;

  public ObjectPool(PoolMetaData metadata) {
    this.metadata = metadata;
  }

  /**
   * Logs to the pool's log file when one is set (at debug level when debugging), else to the
   * server's log.
   */
  protected void initLogger() {
    logger = LoggerService.createDefaultLogger();
    // If the log file cannot be opened, the error goes to the default logger, which stays in use.
    if (metadata.getLogFile() != null) {
      try {
        // Opened in append mode with autoflush, so entries from earlier runs are kept.
        logger = new Logger(metadata.isDebugging() ? Logger.DEBUG : Logger.INFO,
                            new PrintStream(new FileOutputStream(metadata.getLogFile(), true), true));
      } catch (Exception ex) {
        logger.logError(ex);
      }
    }
  }

  public Logger getLogger() {
    if (logger == null) initLogger();
    return logger;
  }

  /**
   * Creates the initial objects and starts the skimmer and the lifeguard as the metadata says.
   */
  public void init() throws Exception {
    initLogger();
    ArrayList initial = new ArrayList();
    // All are checked out before any is checked in; checking each in at once would hand the same
    // idle object out again and create only one.
    for (int i = 0; i < metadata.getInitialObjects(); i++) {
      initial.add(checkOut());
    }
    for (int i = 0; i < initial.size(); i++) {
      checkIn(initial.get(i));
    }
    // Skimming needs both a frequency and an object timeout above zero.
    if (metadata.getSkimmerFrequency() > 0 && metadata.getObjectTimeout() > 0) {
      skimmer = new Thread(new PoolSkimmerThread(metadata.getSkimmerFrequency(), this), metadata.getName() + "-skimmer");
      // Daemon threads, so the pool threads never keep the JVM alive.
      skimmer.setDaemon(true);
      skimmer.start();
    }
    if (metadata.getUserTimeout() > 0) {
      lifeguard = new Thread(new LifeGuardThread(metadata.getUserTimeout(), this), metadata.getName() + "-lifeguard");
      lifeguard.setDaemon(true);
      lifeguard.start();
    }
  }

  protected abstract Object create() throws Exception;

  protected abstract boolean validate(Object o);

  protected abstract void expire(Object o);

  /**
   * Hands out an idle object that still validates, else a new one while the pool is below its
   * maximum size (or the maximum is soft); at a hard maximum, waits for a check-in.
   */
  public synchronized Object checkOut() throws Exception {
    Object o = null;
    while (o == null) {
      // Takes whichever idle object the Hashtable iterates first, not the oldest.
      Iterator i = unlocked.keySet().iterator();
      if (i.hasNext()) {
        o = i.next();
        i.remove();
        // An object that fails validation is destroyed and the loop tries the next.
        if (!validate(o)) {
          expire(o);
          count--;
          o = null;
        }
      } else if (count < metadata.getMaximumSize() || metadata.isMaximumSoft()) {
        o = create();
        // A new object is returned without validation.
        locked.put(o, new Long(System.currentTimeMillis()));
        count++;
        return o;
      } else {
        // Releases the monitor until checkIn or reclaim calls notifyAll; the loop then looks
        // again.
        wait();
      }
    }
    locked.put(o, new Long(System.currentTimeMillis()));
    return o;
  }

  /**
   * Takes back a checked-out object; one the pool no longer holds (taken back by the lifeguard)
   * is ignored. With pooling disabled the object is expired instead of kept.
   */
  public synchronized void checkIn(Object o) {
    // A second check-in of the same object is ignored too.
    if (locked.remove(o) == null) return;
    if (metadata.isDisablePooling()) {
      expire(o);
      count--;
    } else {
      unlocked.put(o, new Long(System.currentTimeMillis()));
    }
    // Wakes callers waiting in checkOut; after an expiry count has dropped, so one of them may
    // create.
    notifyAll();
  }

  /**
   * Run by the skimmer: expires objects idle longer than the object timeout, at most shrinkBy of
   * them and never below the minimum size.
   */
  public synchronized void cleanUp() {
    // For example, a 300 s timeout at time T gives T - 300000 ms; idle objects stamped before that
    // expire.
    long oldest = System.currentTimeMillis() - metadata.getObjectTimeout() * 1000L;
    int shrunk = 0;
    // The conditions are checked before each entry, so expiry stops once count reaches the minimum
    // size.
    for (Iterator i = unlocked.entrySet().iterator(); i.hasNext() && shrunk < metadata.getShrinkBy()
           && count > metadata.getMinimumSize();) {
      Map.Entry e = (Map.Entry)i.next();
      if (((Long)e.getValue()).longValue() < oldest) {
        i.remove();
        expire(e.getKey());
        count--;
        shrunk++;
      }
    }
  }

  /**
   * Run by the lifeguard: expires objects checked out longer than the user timeout, so that the
   * pool can make new ones in their place.
   */
  public synchronized void reclaim() {
    long oldest = System.currentTimeMillis() - metadata.getUserTimeout() * 1000L;
    for (Iterator i = locked.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry)i.next();
      // An object reclaimed here may still be in use; its later checkIn is ignored because it is
      // no longer in locked.
      if (((Long)e.getValue()).longValue() < oldest) {
        i.remove();
        getLogger().logWarning(RB.getString(ObjectPool.class, "ObjectPool.reclaimed", e.getKey(), getPoolname()));
        expire(e.getKey());
        count--;
      }
    }
    // Notifies even if nothing was reclaimed; waiters simply look again.
    notifyAll();
  }

  /**
   * Expires every object, idle or checked out, and stops the lifeguard.
   */
  public synchronized void closeAllResources() {
    if (lifeguard != null) lifeguard.interrupt();
    for (Iterator i = unlocked.keySet().iterator(); i.hasNext();) expire(i.next());
    for (Iterator i = locked.keySet().iterator(); i.hasNext();) expire(i.next());
    unlocked.clear();
    locked.clear();
    // Both maps are empty now, so count starts again from zero.
    count = 0;
  }

  public Object requestObject() {
    try {
      return checkOut();
    } catch (Exception e) {
      getLogger().logError(e);
      // Failures are logged and give null instead of an exception.
      return null;
    }
  }

  public void returnObject(Object o) {
    checkIn(o);
  }

  public String getPoolname() {
    return metadata.getName();
  }

  public void setIsDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }

  public boolean isDefault() {
    return isDefault;
  }

}
