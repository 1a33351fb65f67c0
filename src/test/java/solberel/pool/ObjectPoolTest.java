/*
 * Tests ObjectPool through Made, a subclass whose objects are the strings "o1", "o2" and so on,
 * which passes every validation and records each object it expires. md builds pool settings with a
 * hard maximum. The tests cover checking objects out and in through a PoolManager, shrinking idle
 * objects by cleanUp, and the background expiry of idle and over-held objects.
 */
package solberel.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectPoolTest {

  /** Pool of made-up objects "o1", "o2", ... that records what it expires. */
  static class Made extends ObjectPool {
    int made;
    List expired = new ArrayList();
    Made(PoolMetaData md) { super(md); }
    /**
     * The counter makes names show creation order, so the assertions can tell a reused object from
     * a new one.
     */
    protected Object create() { return "o" + (++made); }
    protected boolean validate(Object o) { return true; }
    protected synchronized void expire(Object o) { expired.add(o); }
  }

  /**
   * maximumSoft is false, so the maximum size is a hard limit unless a test turns it on.
   */
  static PoolMetaData md(int initial, int max, int objectTimeout, int userTimeout, int skimmer) {
    PoolMetaData md = new PoolMetaData();
    md.setInitialObjects(initial);
    md.setMaximumSize(max);
    md.setMaximumSoft(false);
    md.setObjectTimeout(objectTimeout);
    md.setUserTimeout(userTimeout);
    md.setSkimmerFrequency(skimmer);
    return md;
  }

  @Test
  void checksOutAndInWithinTheMaximum() throws Exception {
    Made pool = new Made(md(1, 2, 0, 0, 0));
    // requestObject without a name is served by p, the only pool added.
    PoolManager pm = new PoolManager() { };
    pm.addPool("p", pool);
    pool.init();
    assertEquals("o1", pm.requestObject());
    assertEquals("o2", pm.requestObject("p"));
    final Object[] third = new Object[1];
    // The third request runs on its own thread because, at a hard maximum of 2, it waits for a
    // return.
    Thread t = new Thread() { public void run() { third[0] = pool.requestObject(); } };
    t.start();
    t.join(300);
    assertTrue(t.isAlive(), "a hard maximum makes the third request wait");
    // Returning o1 wakes the waiting request, which gets o1 rather than a new object.
    pm.returnObject("o1");
    t.join(2000);
    assertEquals("o1", third[0]);
    // With a soft maximum the pool creates o3 beyond the size of 2 instead of waiting.
    pool.metadata.setMaximumSoft(true);
    assertEquals("o3", pm.requestObject());
    pm.destroyPools();
    // Destroying the pools expires all three objects.
    assertEquals(3, pool.expired.size());
  }

  @Test
  void skimmerShrinksIdleObjectsBySteps() throws Exception {
    // Four idle objects with minimum 1 and shrink step 2: the first cleanUp expires 2 (4 to 2) and
    // the next expires 1 (2 to 1). The third finds the minimum and expires none, giving 3 in all.
    PoolMetaData md = md(4, 10, 0, 0, 0);
    md.setMinimumSize(1);
    md.setShrinkBy(2);
    Made pool = new Made(md);
    pool.init();
    Thread.sleep(5);
    pool.cleanUp();
    assertEquals(2, pool.expired.size());
    pool.cleanUp();
    pool.cleanUp();
    assertEquals(3, pool.expired.size(), "never below the minimum size");
  }

  @Test
  void skimmerAndLifeguardExpireIdleAndOverheldObjects() throws Exception {
    Made pool = new Made(md(2, 10, 1, 1, 1));
    pool.init();
    Object held = pool.checkOut();
    // This waits up to 5 s, in 100 ms steps, for both the idle and the held object to expire.
    for (int i = 0; i < 50 && pool.expired.size() < 2; i++) Thread.sleep(100);
    // The TreeSet sorts the expired objects, since the order of the two expiries may vary.
    assertEquals(Arrays.asList("o1", "o2"), new ArrayList(new java.util.TreeSet(pool.expired)));
    pool.checkIn(held);
    // The held object was expired while checked out, so checking it in does not pool it, and the
    // next checkout creates o3.
    assertEquals("o3", pool.checkOut(), "an object taken back is not pooled again");
    pool.closeAllResources();
  }
}
