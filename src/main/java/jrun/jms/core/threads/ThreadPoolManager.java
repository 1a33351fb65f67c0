package jrun.jms.core.threads;

/**
 * The ThreadPoolManager is an interface that helps with the creation
 * and delisting of thread pools, things that will aid in the execution of
 * tasks
 */
public interface ThreadPoolManager
    extends ThreadPoolManagerServiceMBean {

    /**
     * Removes the pool and stops its workers; fails if no pool has that name.
     */
    public void deleteThreadPool(String name) throws ThreadPoolException;

    /**
     * Fails if a pool with that name already exists.
     */
    public ThreadPool createThreadPool(String name, int size)
        throws ThreadPoolException;

    public ThreadPool getThreadPool(String name) throws ThreadPoolException;

}
