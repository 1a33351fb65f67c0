package jrun.ejb;

/**
 * Removes a stateful session instance, active or passivated, when its timeout runs out; an
 * instance in a call or a transaction gets a new timeout instead.
 */
public class StatefulSessionTimeout implements Runnable
{
  private Object id;
  private StatefulSessionContainer container;

  public StatefulSessionTimeout(Object id, StatefulSessionContainer container)
  {
    this.id = id;
    this.container = container;
  }

  public void run()
  {
    try {
      Instance instance = container.getInstanceCache().get(id);
      if (instance != null)
      {
        // An instance in a call or in a transaction is not removed; it gets a new timeout.
        if (instance.isLocked() || instance.getXid() != null)
        {
          container.scheduleTimeout((StatefulSessionInstance) instance);
          return;
        }
        // An active instance leaves the cache and the active count.
        container.getInstanceCache().remove(id);
        container.decrementActive();
      }
      else
      {
        // An instance not in the cache is counted as passivated.
        container.decrementPassive();
      }
      // Stored state is removed in both cases.
      container.getStatefulSessionPersistenceManager().remove(id);
      container.incrementTimeout();
    } catch (Exception e) {
      // Errors are only logged, since run() is a Runnable and cannot throw them.
      container.getLogger().logError(e);
    }
  }
}
