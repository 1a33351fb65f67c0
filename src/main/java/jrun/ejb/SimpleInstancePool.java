package jrun.ejb;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

/**
 *
 * This is a simple InstancePool implementation that
 * does not use any caching or other complex feature.
 * Instances above the maximum size are trimmed
 * periodically by a scheduled run.
 */
public class SimpleInstancePool extends ServiceAdapter implements InstancePool, Runnable {
	List pool = new ArrayList();

	int maxSize = 2;
	int minSize = 0;

	// Pool cleaning interval, seconds
	int interval = 10;

	// The container for which this class is the instance pool
	private EJBContainer ejbContainer;

	/**
	 * Constructs a SimpleInstancePool.
	 * @param ejbContainer The EJBContainer for which this InstancePoolimpl is the pool.
	 */
	public SimpleInstancePool(EJBContainer ejbContainer) {
		this.ejbContainer = ejbContainer;
		try {
			// The interval is in seconds, so the default of 10 gives a first run 10,000 ms after
			// construction.
			scheduleRunnable(this, 1000*interval);
		} catch (Exception e) {
			if (getLogger().isErrorEnabled()) {
				String err = RB.getString(this, "SimpleInstancePool.ScheduleFailed");
				getLogger().logError(err, e);
			}
		}
	}

	/**
	 * Gets the EJBContainer holding this instance pool
	 * @return The container holding this instance cache
	 */
	public EJBContainer getEJBContainer() {
		return this.ejbContainer;
	}


   public SimpleInstancePool() {
		try {
			scheduleRunnable(this, 1000*interval);
		} catch (Exception e) {
			if (getLogger().isErrorEnabled()) {
				String err = RB.getString(this, "SimpleInstancePool.ScheduleFailed");
				getLogger().logError(err, e);
			}
		}
	}

	public int getMaxSize() {
		return maxSize;
	}

	public int getMinSize() {
		return minSize;
	}

	public void setMaxSize(int size) {
		this.maxSize = size;
	}

	public void setMinSize(int size) {
		this.minSize = size;
	}

	public Instance get() {
		Instance result = null;

		synchronized (this) {
			// Returns null when the pool is empty, and then the container count is left unchanged.
			if (pool.size() > 0) {
				result = (Instance) pool.remove(0);
				if (ejbContainer != null)
					ejbContainer.decrementPool();
			}
		}

		return result;
	}

	public void pool(Instance instance) {
		if (instance == null) {
			String err = RB.getString(this, "SimpleInstancePool.PoolingNull");
			throw new IllegalArgumentException(err);
		}

		synchronized (this) {
			// A duplicate is ignored, so the container's pool count rises only once per instance.
			if (!pool.contains(instance)) {
				pool.add(instance);
				if (ejbContainer != null)
					ejbContainer.incrementPool();
			}
		}
	}

	public void discard(Instance instance) throws NoSuchElementException {
		synchronized (this) {
			int idx = pool.indexOf(instance);
			// The container count is decremented only when the instance is found; a missing one
			// throws NoSuchElementException with the count unchanged.
			if (idx != -1) {
            pool.remove(idx);
			} else {
				String err = RB.getString(this, "SimpleInstancePool.NotFound");
				throw new NoSuchElementException(err);
			}
			if (ejbContainer != null)
				ejbContainer.decrementPool();
		}
	}

	/**
	 * Implement to decrease pool size if greater than maximum set.
	 */
	public void run() {
		try {
			synchronized (this) {
				// Trimming takes from the head, where get() also takes and pool() does not add, so
				// the longest-pooled instances go first. For example, 5 pooled with maxSize 2
				// leaves 2, and the container's pool count goes down by 3.
				while (pool.size() > maxSize) {
					pool.remove(0);
					if (ejbContainer != null)
						ejbContainer.decrementPool();
				}
			}
		} finally {
			// Reschedule pool cleaning
			try {
				// This sits in finally so trimming keeps running every interval even when a run
				// throws.
				scheduleRunnable(this, 1000*interval);
			} catch (Exception e) {
				if (getLogger().isErrorEnabled()) {
					String err = RB.getString(this, "SimpleInstancePool.ScheduleFailed");
					getLogger().logError(err, e);
				}
			}
		}
	}

}
