/*
 * Orders method results so that the largest elapsed time comes first, falling back to comparing
 * the string keys when the times are equal.
 */
package solberel.instrument;

import java.util.Comparator;

/**
 * Orders results by descending elapsed time, then by key.
 */
public class MethodInstrumentationResultComparator implements Comparator {

  public int compare(Object o1, Object o2) {
    MethodInstrumentationResult r1 = (MethodInstrumentationResult)o1;
    MethodInstrumentationResult r2 = (MethodInstrumentationResult)o2;
    int rc = 0; 
    if (r1.getElapsedTime() < r2.getElapsedTime()) {
      // The signs are swapped from the usual order, so a smaller time sorts after a larger one.
      rc = 1;
    } else if (r1.getElapsedTime() > r2.getElapsedTime()) {
      rc = -1;
    } else {
      rc = r1.getKey().compareTo(r2.getKey());
    }
    return rc;
  }
}
