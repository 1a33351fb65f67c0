/*
 * Calls must follow this order: insert adds an id with a null timeout; passivate fills in the
 * instance's timeout after writing its context to the store; activate needs the id still to be a
 * key before rebuilding an instance from the store; remove drops the id and any stored state.
 * Every public method is synchronized on the manager, so these steps never interleave. Passivate
 * and activate each move one unit between the container's active and passive counts, but only
 * after their callback and store calls return without throwing.
 */
package jrun.ejb.persistence;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import jrun.ejb.EJBProxyFactory;
import jrun.ejb.Instance;
import jrun.ejb.InstanceContext;
import jrun.ejb.NotPassivatedException;
import jrun.ejb.StatefulSessionContainer;
import jrun.ejb.StatefulSessionInstance;
import jrun.ejb.StatefulSessionInstanceFactory;
import jrun.ejb.StatefulSessionTimeout;

import solberel.util.RB;

/**
 * Passivates the instances of a stateful session bean to the container's persistence store
 * (ejbPassivate, then the state) and activates them again (the state, then ejbActivate); it
 * knows the ids of the instances that live, so that one removed or timed out is not activated.
 */
public class StatefulSessionPersistenceManager
{
  private StatefulSessionContainer container;
  /**
   * Keys are the ids of live instances, passivated or not; a value is the timeout saved at
   * passivation, or null for an instance never passivated. activate tests containsKey rather than
   * get, because null values are expected.
   */
  private Map timeouts = new HashMap();

  public StatefulSessionPersistenceManager(StatefulSessionContainer container)
  {
    this.container = container;
  }

  /** Records a new instance. */
  public synchronized void insert(Instance instance)
  {
    timeouts.put(instance.getID(), null);
  }

  public synchronized void passivate(Instance instance) throws Exception
  {
    // If ejbPassivate throws, nothing is stored and neither the map nor the counts change.
    callback(instance, 6, "ejbPassivate");
    container.getPersistenceStore().store(instance.getID(), new StatefulPersistentObject((SessionContext) instance.getInstanceContext()));
    // The timeout object is kept in memory, not in the store, and is handed to the rebuilt
    // instance on activation.
    timeouts.put(instance.getID(), ((StatefulSessionInstance) instance).getStatefulSessionTimeout());
    container.decrementActive();
    container.incrementPassive();
  }

  public synchronized Instance activate(Object id) throws NotPassivatedException
  {
    // The message is built once because all three failure paths below report it.
    String message = RB.getString(this, "StatefulSessionPersistenceManager.NotPassivated", container.getName(), id);
    if (!timeouts.containsKey(id))
      throw new NotPassivatedException(message);
    // A fresh empty instance gets the id and then the stored context; no earlier instance object
    // is reused.
    Instance instance = StatefulSessionInstanceFactory.createEmptyInstance(container);
    instance.setID(id);
    try {
      // A false return means the store holds no state under the id, which is reported as not
      // passivated and is not logged.
      if (!container.getPersistenceStore().load(id, new StatefulPersistentObject((SessionContext) instance.getInstanceContext())))
        throw new NotPassivatedException(message);
      // The stored state is deleted before ejbActivate runs, so if the callback fails there is
      // nothing left to load again.
      container.getPersistenceStore().remove(id);
      ((StatefulSessionInstance) instance).setStatefulSessionTimeout((StatefulSessionTimeout) timeouts.get(id));
      // The homes and proxies are set before ejbActivate, so they are already in place when the
      // bean's callback runs.
      setContextObjects(instance);
      callback(instance, 5, "ejbActivate");
    } catch (NotPassivatedException e) {
      throw e;
    } catch (Exception e) {
      container.getLogger().logError(message, e);
      throw new NotPassivatedException(message + ": " + e);
    }
    container.decrementPassive();
    container.incrementActive();
    return instance;
  }

  public synchronized void remove(Object id)
  {
    // The key is dropped first, so a later activate of this id fails even if deleting the stored
    // state throws, which is only logged.
    timeouts.remove(id);
    try {
      container.getPersistenceStore().remove(id);
    } catch (Exception e) {
      container.getLogger().logError(e);
    }
  }

  /** The homes and objects of an activated instance's context. */
  private void setContextObjects(Instance instance)
  {
    InstanceContext ctx = instance.getInstanceContext();
    // The two checks are independent: a container may expose the remote view, the local view, both
    // or neither, and each sets its own home and object.
    if (container.isRemote())
    {
      ctx.setEJBHome((EJBHome) container.getEJBHome(null));
      ctx.setEJBObject((EJBObject) EJBProxyFactory.createInstanceProxy(container, instance.getID(), null, false));
    }
    if (container.isLocal())
    {
      ctx.setEJBLocalHome((EJBLocalHome) container.getEJBLocalHome(null));
      ctx.setEJBLocalObject((EJBLocalObject) EJBProxyFactory.createInstanceProxy(container, instance.getID(), null, true));
    }
  }

  private void callback(Instance instance, int operation, String name) throws Exception
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    // The operation and the transaction type of the no-argument callback method are set on the
    // instance only for the call; the finally clause clears them even when the bean throws.
    instance.setOperation(operation, container.getEJBMetaData().getMethodTransactionType(name, new Class[0], true));
    try {
      // The bean runs with the container's class loader as the context loader, and the caller's
      // loader is restored afterwards.
      Thread.currentThread().setContextClassLoader(container.getClassLoader());
      if (operation == 5)
        ((SessionBean) instance.getEnterpriseBean()).ejbActivate();
      else
        ((SessionBean) instance.getEnterpriseBean()).ejbPassivate();
    } finally {
      Thread.currentThread().setContextClassLoader(loader);
      instance.unsetOperation();
    }
  }
}
