package jrun.ejb.cache;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.ejb.EJBException;

import jrun.ejb.Instance;
import jrun.ejb.InstanceCache;
import jrun.ejb.InstancePool;
import jrun.ejb.persistence.StatefulSessionPersistenceManager;

/**
 * The active instances of a stateful session bean, at most size of them: beyond that, the least
 * recently used instance that is not in a call or a transaction is passivated through the
 * persistence manager.
 */
public class StatefulSessionInstanceCache implements InstanceCache
{
  private InstancePool pool;
  private StatefulSessionPersistenceManager manager;
  private int size;
  /**
   * With access order, iteration starts at the least recently used entry, and get() counts as a
   * use.
   */
  private LinkedHashMap instances = new LinkedHashMap(16, 0.75f, true);

  public StatefulSessionInstanceCache(InstancePool pool, StatefulSessionPersistenceManager manager, int size)
  {
    this.pool = pool;
    this.manager = manager;
    this.size = size;
  }

  public void setStatefulSessionPersistenceManager(StatefulSessionPersistenceManager manager)
  {
    this.manager = manager;
  }

  public synchronized Instance get(Object id)
  {
    return (Instance) instances.get(id);
  }

  public synchronized void insert(Object id, Instance instance) throws EJBException, RemoteException
  {
    instances.put(id, instance);
    // The loop stops once the cache is back to its size or no entries are left. If every other
    // instance is busy, the cache stays over size.
    for (Iterator i = instances.entrySet().iterator(); instances.size() > size && i.hasNext();)
    {
      Instance eldest = (Instance) ((Map.Entry) i.next()).getValue();
      // The instance just inserted is never passivated, nor is one in a call or in a transaction.
      if (eldest == instance || eldest.isLocked() || eldest.getXid() != null)
        continue;
      try {
        // Passivation comes before removal, so an instance whose passivation fails stays in the
        // cache.
        manager.passivate(eldest);
      } catch (Exception e) {
        throw new EJBException(e);
      }
      // Removal through the iterator keeps the iteration valid.
      i.remove();
    }
  }

  public synchronized void remove(Object id) throws NoSuchElementException
  {
    instances.remove(id);
  }
}
