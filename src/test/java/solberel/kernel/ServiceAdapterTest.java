/*
 * Checks that a runnable scheduled on a ServiceAdapter and then unscheduled has not run by the
 * time a runnable scheduled later has fired.
 */
package solberel.kernel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ServiceAdapterTest {

  @Test
  void scheduledTaskRunsOnceUnlessUnscheduled() throws Exception {
    ServiceAdapter service = new ServiceAdapter();
    final CountDownLatch ran = new CountDownLatch(1);
    // The count sits in a one-element array so that the anonymous Runnable can change it.
    final int[] cancelledRuns = {0};
    Runnable cancelled = new Runnable() {
      public void run() { cancelledRuns[0]++; }
    };
    service.scheduleRunnable(cancelled, 50);
    service.unscheduleRunnable(cancelled);
    // This task fires 50 ms after the cancelled one was due, so once the latch opens, a count of 0
    // shows that the unschedule took effect.
    service.scheduleRunnable(new Runnable() {
      public void run() { ran.countDown(); }
    }, 100);
    assertTrue(ran.await(5, TimeUnit.SECONDS));
    assertEquals(0, cancelledRuns[0]);
  }
}
