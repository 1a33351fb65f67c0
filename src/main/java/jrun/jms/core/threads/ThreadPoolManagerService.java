package jrun.jms.core.threads;

import java.util.HashMap;

import jrun.jms.core.util.JMSServiceAdapter;

/**
 * The ThreadPoolManager manages the creation of ThreadPools
 */
public class ThreadPoolManagerService extends JMSServiceAdapter implements ThreadPoolManager {
    public static final String OBJECT_NAME = "ThreadPoolManagerService";

    /**
     * Shared static map; null until init runs and again after stop, so pool methods called outside
     * that window fail on the null lock.
     */
    private static HashMap _pools = null;

    private static final String THREADPOOLMGR_NAME = "ThreadPoolManager";
    private static ThreadPoolManagerService m_instance =
        new ThreadPoolManagerService();

    public static ThreadPoolManagerService instance() {
        return (m_instance);
    }

    /**
     * Registered under OBJECT_NAME, which was given nowhere.
     */
    public ThreadPoolManagerService() {
        setName(OBJECT_NAME);
    }

    /**
     * Creates the pool map when the service is still in its created state
     * and marks the service as initialised.
     */
    public void init() throws Exception {
        // Runs only from the created state, so a second init keeps the existing pools.
        if (status == 0) {
            _pools = new HashMap();
            status = 1;
        }
    }

    /**
     * Creates a new ThreadPool object of specified size an adds
     * to the HashMap
     * @param name
     * @param size
     * @return newly created ThreadPool
     * @throws ThreadPoolException if a pool with that name already exists
     */
    public ThreadPool createThreadPool(String name, int size) throws
        ThreadPoolException {
        synchronized (_pools) {

            if (_pools.containsKey(name)) {
                throw new ThreadPoolException
                    ("ThreadPoolException.PoolAlreadyExists", name);
            }

            // Made while holding the lock so no second pool of the same name can be created
            // concurrently; its worker threads start now.
            ThreadPool pool = new ThreadPool(size);
            _pools.put(name, pool);
            return pool;
        }
    }

    /**
     * Gets a ThreadPool from the HashMap depending on name
     * @param name name of threadpool
     * @return ThreadPool
     * @throws ThreadPoolException if ThreadPool not found
     */
    public ThreadPool getThreadPool(String name) throws ThreadPoolException {
        ThreadPool pool = null;

        synchronized (_pools) {
            pool = (ThreadPool) _pools.get(name);
        }

        if (pool == null) {
            // A missing name leads to the unknown-exception message carrying that name.
            throw new ThreadPoolException(name);
        }

        return pool;
    }

    /**
     * Removes the specified ThreadPool by name
     * @param name ThreadPool name
     * @throws ThreadPoolException is ThreadPooL not found
     */
    public void deleteThreadPool(String name) throws ThreadPoolException {
        ThreadPool pool = null;

        synchronized (_pools) {
            pool = (ThreadPool) _pools.remove(name);
        }

        if (pool == null) {
            throw new ThreadPoolException(name);
        }

        // Called outside the lock, so the long wait in stopAllWorkers does not block other pool
        // lookups.
        pool.stopAllWorkers();
    }

    public void stop() throws Exception {
        // Every pool's stopAllWorkers can block for up to 30 minutes while its workers are busy,
        // so the pools are taken from the map first and stopped outside the map lock.
        Object[] pools;
        int count;
        synchronized (_pools) {
            pools = _pools.values().toArray();
            count = _pools.size();

            _pools.clear();
        }
        for (int i = 0; i < count; i++) {
            ( (ThreadPool) pools[i]).stopAllWorkers();
        }
        _pools = null;
        super.stop();
    }
}
