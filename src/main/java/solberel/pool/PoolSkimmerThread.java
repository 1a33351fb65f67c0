/*
 * Runnable that waits skimmerSecs seconds, then calls cleanUp on its pool, and repeats without
 * end.
 */
package solberel.pool;

public class PoolSkimmerThread implements Runnable {
    private long timeout;
    private ObjectPool pool;
    
    public PoolSkimmerThread(int skimmerSecs, ObjectPool pool) {
        // For example, 420 seconds becomes 420000 ms; zero makes wait block until notified.
        timeout = skimmerSecs * 1000;
        this.pool = pool;
    }
    
    public void run() {
        while (true) {
            try {
                synchronized (this) {
                    wait(timeout);
                }
            } catch (InterruptedException ie) {}
            pool.cleanUp();
        }
    }
}
