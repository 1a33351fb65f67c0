package solberel.scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread that runs requests. It keeps the targets of the filter chains it is in: pushing a
 * target starts a chain at filter 0, popping it returns to the chain (and filter) it interrupted.
 */
public class WorkerThread extends Thread {

  /**
   * targets and savedIndexes are parallel stacks and always have the same size.
   */
  private final List targets = new ArrayList();
  private final List savedIndexes = new ArrayList();
  private int filterIndex;

  public WorkerThread(Runnable r, String name) {
    super(r, name);
  }

  public void pushFilterTarget(Object target) {
    targets.add(target);
    savedIndexes.add(Integer.valueOf(filterIndex));
    filterIndex = 0;
  }

  public Object popFilterTarget() {
    // Must pair with an earlier push; popping with nothing pushed throws.
    filterIndex = ((Integer) savedIndexes.remove(savedIndexes.size() - 1)).intValue();
    return targets.remove(targets.size() - 1);
  }

  /** The index of the next filter of the current chain; each call moves on by one. */
  public int getFilterIndex() {
    // Example: after a push, calls return 0, then 1. A nested push saves 2. After the pop, the
    // next call returns 2.
    return filterIndex++;
  }
}
