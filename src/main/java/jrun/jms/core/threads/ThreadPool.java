package jrun.jms.core.threads;

/**
 * A ThreadPool is a collection of ThreadPoolWorkers that execute 
 * tasks in a FIFO manner. It gets initialised with a predefined 
 * pool size, representing the number of ThreadPoolWorker objects.
 */ 

public class ThreadPool {

	public static final int MIN_POOL_SIZE = 1;
	private int m_size = -1;
	private ThreadPoolWorker m_workers[];
	private FIFOQueue m_fifoQueue;

        ThreadPool() {
        }

	ThreadPool(final int size)
	{
		// Sizes below 1 are raised to 1, so a pool always has at least one worker.
		m_size = Math.max(MIN_POOL_SIZE, size);
		
		// The free queue's capacity equals the worker count, so every idle worker can wait in it
		// at once.
		m_fifoQueue = new FIFOQueue(m_size);
		m_workers = new ThreadPoolWorker[m_size];
		
		for (int i = 0; i < m_size; i++) {
			m_workers[i] = new ThreadPoolWorker(m_fifoQueue);
		}
	}
	
	public void execute(Runnable task) throws InterruptedException
	{
		    // Blocks until some worker has put itself back on the free queue, which makes callers
		    // wait while all workers are busy.
		    ThreadPoolWorker _worker = 
		            (ThreadPoolWorker)m_fifoQueue.get();
		    
                    _worker.process(task);
	}
        
	/**
         * Stops the free workers, waits 30 minutes for busy workers
         * to finish and then stops those still running.
         */
	public void stopAllWorkers() 
	{
	    stopAllFreeWorkers();
            
            try {
	        // Waits up to 30 * 60 * 1000 = 1,800,000 ms, stopping the busy workers as they come
	        // back free; it slept the full time even with no worker busy, so every server stop
	        // took half an hour.
	        for (long end = System.currentTimeMillis() + 30 * 60 * 1000;
	             anyRunning() && System.currentTimeMillis() < end; stopAllFreeWorkers()) {
	            Thread.sleep(100);
	        }
            }
            catch (InterruptedException iex) {
            }
            for(int i = 0; i < m_workers.length; i++) {
                if(m_workers[i].isRunning ()) m_workers[i].stop();
            }
	}
	
	private boolean anyRunning() {
	    for (int i = 0; i < m_workers.length; i++) {
	        if (m_workers[i].isRunning()) return true;
	    }
	    return false;
	}

	/**
	* Stops all workers currently waiting in the free queue.
	*/
	void stopAllFreeWorkers() 
	{
		try {
                    Object[] _freeWorkers = null;
                    // Only reads a snapshot; the stopped workers stay in the queue and could still
                    // be handed out by execute.
                    _freeWorkers = m_fifoQueue.getAll();
			
                    for (int i = 0; i < _freeWorkers.length; i++) {
                        ((ThreadPoolWorker)_freeWorkers[i]).stop();
                    }
		}
		catch (InterruptedException ie) {
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
		}
	}

	/**
	* Tells us if there are free workers available or not
	* which may be useful for clients that use and reuse
	* the same thread pool.
	*/
	public boolean hasFreeWorkersAvailable() 
	{
		return !m_fifoQueue.isEmpty();
	}	
}
