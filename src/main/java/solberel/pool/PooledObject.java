package solberel.pool;

import java.io.Serializable;

/**
 * Interface for a controlled object
 *
 */

public interface PooledObject extends Serializable {
    public boolean clean();
    /**
     * Lets an object reach the ObjectPool that owns it.
     */
    public ObjectPool getPool();
    public void closeAllResources();
}
