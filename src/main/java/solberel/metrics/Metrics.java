package solberel.metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of named integer metrics addressed by index. A metric created as an interval metric
 * goes back to 0 each time the table is reported.
 */
public class Metrics {

  private final List names = new ArrayList();
  private final List intervals = new ArrayList();
  /**
   * Slot i holds the value of names.get(i). The array grows by doubling.
   */
  private int[] values = new int[8];

  public int createMetric(String name) {
    return createMetric(name, false);
  }

  /** Adds a metric starting at 0 and returns its index. */
  public synchronized int createMetric(String name, boolean interval) {
    // Full when there are as many names as slots: 8 metrics fill it, and the ninth doubles it to
    // 16.
    if (names.size() == values.length) {
      int[] grown = new int[values.length * 2];
      System.arraycopy(values, 0, grown, 0, values.length);
      values = grown;
    }
    names.add(name);
    intervals.add(Boolean.valueOf(interval));
    return names.size() - 1;
  }

  /** The index of the metric, or -1 if there is none of that name. */
  public synchronized int findMetric(String name) {
    // Names may repeat; this finds the first of them.
    return names.indexOf(name);
  }

  public synchronized int getMetric(int index) {
    // An index never created but below the array size reads 0 instead of failing.
    return values[index];
  }

  public synchronized void setMetric(int index, int value) {
    values[index] = value;
  }

  public synchronized void updateMetric(int index, int delta) {
    values[index] += delta;
  }

  /** "name=value" of each metric, one a line; interval metrics are then set back to 0. */
  public synchronized String report() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < names.size(); i++) {
      sb.append(names.get(i)).append('=').append(values[i]).append('\n');
      // Reset after appending, so the report holds the value of the interval just ended.
      if (((Boolean) intervals.get(i)).booleanValue())
        values[i] = 0;
    }
    return sb.toString();
  }
}
