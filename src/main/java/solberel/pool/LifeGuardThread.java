package solberel.pool;

/**
 * Every user timeout, has the pool take back the objects checked out for longer than that;
 * ends when interrupted (ObjectPool.closeAllResources).
 */
public class LifeGuardThread implements Runnable {
    private long timeout;
    private ObjectPool pool;

    public LifeGuardThread(int userTimeoutSecs, ObjectPool pool) {
        // Multiplying by 1000L makes the product a long, so large second counts do not overflow an
        // int.
        timeout = userTimeoutSecs * 1000L;
        this.pool = pool;
    }

    public void run() {
        while (true) {
            try {
                synchronized (this) {
                    // wait(0) would block until notified, so a zero timeout must not start this
                    // thread.
                    wait(timeout);
                }
            } catch (InterruptedException ie) {
                return;
            }
            pool.reclaim();
        }
    }
}
