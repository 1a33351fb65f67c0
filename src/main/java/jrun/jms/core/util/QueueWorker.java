/*
 * Callback that BlockingWorkerQueue's thread invokes with each queued message in turn.
 */
package jrun.jms.core.util;

public interface QueueWorker {
  public void execute(Object msg);
}
