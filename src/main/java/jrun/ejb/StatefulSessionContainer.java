/*
 * Runs one stateful session bean type. init builds an instance pool, an instance cache sized from
 * the bean's deployment data, and metric slots for timeouts. createHome makes an instance, gives
 * it a fresh ID, registers it with the cache and the persistence manager, schedules its timeout
 * and returns a proxy for that ID; remove cancels the timeout, drops the ID from the cache and the
 * persistence manager, then calls ejbRemove. init, start, stop and destroy run under the
 * container's context class loader and restore the caller's loader in finally. clusterState stores
 * bean state sent from another server so that a later call can activate it here.
 */
package jrun.ejb;

import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import jrun.ejb.cache.StatefulSessionInstanceCache;
import jrun.ejb.metadata.SessionMetaData;
import jrun.ejb.persistence.StatefulPersistentObject;
import jrun.ejb.persistence.StatefulSessionPersistenceManager;
import jrun.ejb.portable.JRunEJBMetaData;

import solberel.persistence.PersistentObject;
import solberel.util.RB;
import solberel.util.Trace;

public class StatefulSessionContainer extends ClientInvokableContainer {

	/**
	 * Built in init over the instance pool; setStatefulSessionPersistenceManager casts it to
	 * StatefulSessionInstanceCache, so any cache set through setInstanceCache must be of that
	 * type.
	 */
	private InstanceCache instanceCache;

	/**
	 * Created with the container itself, so it exists before init and is the one handed to the
	 * cache there.
	 */
	private StatefulSessionPersistenceManager statefulSessionPersistenceManager = new StatefulSessionPersistenceManager(this);
	/**
	 * Index of this bean's own timeout metric; incrementTimeout and decrementTimeout move it
	 * together with the shared total below.
	 */
	private int timeoutIndex;
	private int totalTimeoutIndex;

	public void init() throws Exception {
		// Saved before anything can throw, so the finally block restores it even when super.init
		// or metric setup fails.
		ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(getClassLoader());
			super.init();

			SessionMetaData metaData = (SessionMetaData) getEJBMetaData();

			// Without metrics both indices stay 0; the timeout counters check getMetrics again and
			// do nothing in that case.
			if (getMetrics() != null) {
				timeoutIndex = getMetrics().createMetric("ejb."+metaData.getEJBName()+"."+"timeouts");
				// findMetric gives -1 when the name is absent, so the first container creates the
				// shared "ejb.timeouts" metric and later containers reuse its index.
				totalTimeoutIndex = getMetrics().findMetric("ejb."+"timeouts");
				if (totalTimeoutIndex == -1) {
					totalTimeoutIndex = getMetrics().createMetric("ejb."+"timeouts");
				}
			}

			// The pool is given this container, so its get, pool, discard and periodic trim adjust
			// this container's pool count; its trim run is scheduled as soon as it is constructed,
			// before the sizes are set below.
			instancePool = new SimpleInstancePool(this);
			instancePool.setMaxSize(metaData.getMaxInstancePoolSize());
			instancePool.setMinSize(metaData.getMinInstancePoolSize());

			// The cache size comes from the server-specific session metadata, reached by casting
			// what getJRunMetaData returns.
			int size = ((jrun.ejb.metadata.jrun.SessionMetaData) metaData.getJRunMetaData()).getCacheSize();

			// The cache holds the pool and the current persistence manager; replacing the manager
			// later must go through setStatefulSessionPersistenceManager so the cache sees the new
			// one.
			instanceCache = new StatefulSessionInstanceCache(instancePool, this.statefulSessionPersistenceManager, size);

			initInterceptors();
		} finally {
			Thread.currentThread().setContextClassLoader(origClassLoader);
		}
	}

	public void start() throws Exception {
		ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getClassLoader());
		try {
			// The superclass starts before the interceptors; stop and destroy keep the same order.
			super.start();
			startInterceptors();
		} finally {
			Thread.currentThread().setContextClassLoader(origLoader);
		}
	}

	public void stop() throws Exception {
		ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getClassLoader());
		try {
			super.stop();
			stopInterceptors();
		} finally {
			Thread.currentThread().setContextClassLoader(origLoader);
		}
	}

	public void destroy() throws Exception {
		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getClassLoader());
		try {

			super.destroy();
			destroyInterceptors();
		} finally {
			Thread.currentThread().setContextClassLoader(oldCl);
		}
	}

	/**
	 * Every home method whose name starts with "create" maps to createHome, so
	 * createWithName(String) and create() both dispatch there with an EJBInvocation. Each method's
	 * lookup failure is logged and the loop goes on, so one bad method does not stop the others
	 * from being mapped.
	 */
	protected void mapHomeMethods(Method[] methods) throws NoSuchMethodException {
		try {
			Class[] paramClasses = new Class[] {EJBInvocation.class};
			for (int i = 0; i < methods.length; i++) {
				String methodName = methods[i].getName();
				try {
					if (methodName.startsWith("create")) {
						homeMethodMap.put(methods[i], getClass().getMethod("createHome", paramClasses));
					} else if (methodName.equals("getEJBMetaData")) {
						homeMethodMap.put(methods[i], getClass().getMethod("getEJBMetaDataHome", paramClasses));
					} else if (methodName.equals("getHomeHandle")) {
						homeMethodMap.put(methods[i], getClass().getMethod("getHomeHandleHome", paramClasses));
					} else if (methodName.equals("remove")) {
						homeMethodMap.put(methods[i], getClass().getMethod("removeHome", paramClasses));
					} else {
						Class declaringClass = methods[i].getDeclaringClass();
						String declaringClassName = declaringClass.getName();
						// Methods declared by javax.ejb.EJBHome that match none of the names above
						// are skipped without logging.
						if (!declaringClassName.equals("javax.ejb.EJBHome")) {
							getLogger().logError(RB.getString(this, "Container.HomeMethodNotMapped", methodName));
						}
					}




				} catch (NoSuchMethodException nsme) {
					getLogger().logError(RB.getString(this, "Container.HomeMethodNotMapped", methodName));
				} catch (NoClassDefFoundError ncdfe) {
					getLogger().logError(RB.getString(this, "Container.DependentClassNotFound", methodName));
				}

			}
			// Debugging
			if (Trace.ejb) {
				Trace.trace("Set Home Method Map in StatefulSessionContainer");
			}

		} catch (Exception e) {
			getLogger().logError(e.getMessage(), e);
		}
	}

	/**
	 * Methods declared by EJBObject or EJBLocalObject map to this container's same-named method
	 * taking an EJBInvocation, so remove goes to remove(EJBInvocation) here; every other method
	 * maps to the bean class method with the same name and parameter types. Failures are logged
	 * per method, and the unmapped method is left out of the map.
	 */
	protected void mapObjectMethods(Method[] methods) {

		Class[] paramClasses = new Class[] {EJBInvocation.class};
		for (int i = 0; i < methods.length; i++) {
			String methodName = methods[i].getName();
			try {
				String declaringClassName = methods[i].getDeclaringClass().getName();
				if (declaringClassName.equals("javax.ejb.EJBObject") || declaringClassName.equals("javax.ejb.EJBLocalObject")) {
					objectMethodMap.put(methods[i], getClass().getMethod(methodName, paramClasses));
				} else {
					objectMethodMap.put(methods[i], getBeanClass().getMethod(methodName, methods[i].getParameterTypes()));
				}
			} catch (NoSuchMethodException nsme) {
				getLogger().logError(RB.getString(this, "Container.ObjectMethodNotMapped", methodName));
			} catch (NoClassDefFoundError ncdfe) {
				getLogger().logError(RB.getString(this, "Container.DependentClassNotFound", methodName));
			}
		}

	}


	/**
	 * A new metadata object is built on each call, with the home proxy chosen by whether the call
	 * is local.
	 */
	public EJBMetaData getEJBMetaDataHome(EJBInvocation context) throws RemoteException {
		JRunEJBMetaData metaData;
		if (context.isLocal()) {
			metaData = new JRunEJBMetaData((EJBHome) ejbLocalHomeProxy, false, getHomeClass(), getRemoteClass());
		} else {
			metaData = new JRunEJBMetaData((EJBHome) ejbHomeProxy, false, getHomeClass(), getRemoteClass());
		}

		return metaData;
	}
	public InstanceCache getInstanceCache() {
		return instanceCache;
	}

	public void setInstanceCache(InstanceCache instancCache) {
		this.instanceCache = instancCache;
	}


	public StatefulSessionPersistenceManager getStatefulSessionPersistenceManager() {
		return statefulSessionPersistenceManager;
	}

	/**
	 * Needs init to have run, since it forwards the new manager to the cache built there.
	 */
	public void setStatefulSessionPersistenceManager(StatefulSessionPersistenceManager statefulSessionPersistenceManager) {
		this.statefulSessionPersistenceManager = statefulSessionPersistenceManager;
		((StatefulSessionInstanceCache) this.instanceCache).setStatefulSessionPersistenceManager(this.statefulSessionPersistenceManager);
	}

	public Object createHome(EJBInvocation context) throws Exception {
		Instance instance = StatefulSessionInstanceFactory.createInstance(context, this);
		// Counted once the bean's create has returned, so a create that throws leaves the count.
		incrementActive();
		// The same ID keys the cache entry, the persistence manager entry, the timeout and the
		// returned proxy.
		Object id = new ID();
		instance.setID(id);

		instanceCache.insert(id, instance);
		statefulSessionPersistenceManager.insert(instance);

		// The timeout is scheduled only after the instance is in both the cache and the
		// persistence manager.
		scheduleTimeout((StatefulSessionInstance) instance);

		// The returned proxy matches the caller's view: a local proxy for a local call, a remote
		// one otherwise.
		Object obj = EJBProxyFactory.createInstanceProxy(this, id, context.getSecurityID(), context.isLocal());

		// Make sure that EJBObject and EJBLocalObject are always available.
		SessionInstanceContext instanceCtx = (SessionInstanceContext) instance.getInstanceContext();
		SessionMetaData metaData = (SessionMetaData) getEJBMetaData();
		if (metaData.isRemoteInterfacesSupported()) {
			// Set the home to the remote home always
			instanceCtx.setEJBHome((EJBHome) ejbHomeProxy);
			// Set the remote object to the remote object if this is a remote call; to a new remote
			// object if this is a local call.
			if (context.isLocal()) {
				Object remoteObj = EJBProxyFactory.createInstanceProxy(this, id, context.getSecurityID(), false);
				instanceCtx.setEJBObject((EJBObject) remoteObj);
			} else {
				instanceCtx.setEJBObject((EJBObject) obj);
			}

		}
		if (metaData.isLocalInterfacesSupported()) {
			// Set the local home to the local home always
			instanceCtx.setEJBLocalHome((EJBLocalHome) ejbLocalHomeProxy);
			// Set the local object to the local object if this is a local call; to a new local
			// object if this is a remote call.
			if (!context.isLocal()) {
				Object localObj = EJBProxyFactory.createInstanceProxy(this, id, context.getSecurityID(), true);
				instanceCtx.setEJBLocalObject((EJBLocalObject) localObj);
			} else {
				instanceCtx.setEJBLocalObject((EJBLocalObject) obj);
			}

		}

		// Make active
		instance.setInUse(true);

		return obj;
	}

	/**
	 * A session bean has no primary key, so this always throws: EJBException for a local call,
	 * RemoteException for a remote one.
	 */
	public Object getPrimaryKey(EJBInvocation context) throws Throwable {
		String err = RB.getString(this, "SessionContainer.NoPrimaryKey");
		if (context.isLocal()) {
			throw new EJBException(err);
		} else {
			throw new RemoteException(err);
		}
	}

	/**
	 * The timeout is cancelled and the cache and persistence manager entries are dropped before
	 * ejbRemove runs. If ejbRemove throws, the class loader is restored and the operation cleared,
	 * but the active count is not decremented.
	 */
	public void remove(EJBInvocation context)  throws RemoteException, RemoveException {

		Instance instance = context.getInstance();

		unscheduleTimeout((StatefulSessionInstance) instance);

		instanceCache.remove(instance.getID());

		statefulSessionPersistenceManager.remove(instance.getID());

		SessionBean self = (SessionBean) instance.getEnterpriseBean();

		// The transaction type is looked up for an ejbRemove with no parameters.
		byte txvalue = getEJBMetaData().getMethodTransactionType("ejbRemove", new Class[0], true);
		instance.setOperation(2, txvalue);

		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(getClassLoader());
			self.ejbRemove();
		} finally {
			Thread.currentThread().setContextClassLoader(originalClassLoader);
			instance.unsetOperation();
		}

		decrementActive();
	}

	/**
	 * Only the Handle form of remove is supported; any other first argument ends in
	 * RemoveException. If the ID is not in the cache, the instance is activated from persistence
	 * and inserted so that remove can drop it from both places.
	 */
	public void removeHome(EJBInvocation context)  throws RemoteException, RemoveException {

		Object[] args = context.getArgs();
		if (args[0] instanceof Handle) {
			Handle handle = (Handle) args[0];

			Object id = getIdFromHandle(handle);
			Instance instance = getInstanceCache().get(id);
			if (instance == null) {
				try {
					instance = getStatefulSessionPersistenceManager().activate(id);
					getInstanceCache().insert(id, instance);
				} catch (NotPassivatedException npe) {

					// A bean that was never passivated becomes NoSuchObjectLocalException or
					// NoSuchObjectException, matching the caller's view.
					String err = npe.getMessage();
					if (context.isLocal()) {
						throw new NoSuchObjectLocalException(err);
					} else {
						throw new NoSuchObjectException(err);
					}

				}
			}

			context.setInstance(instance);
			remove(context);

		} else {
			String err = RB.getString(this, "Session.RemoveNotSupported");
			throw new RemoveException(err);
		}

	}

	/**
	 * Does nothing when no marshalled bean came with the invocation. Otherwise the received bytes
	 * are deserialized into a persistent object wrapping a new empty instance's context and stored
	 * under the received ID. No timeout is scheduled, the cache is not touched and the active
	 * count is unchanged.
	 */
	public void clusterState(EJBContainerInvocation inv)  throws Exception {
		Object bean = inv.getMarshalledBean();
		if (bean != null) {
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(RB.getString(StatefulSessionContainer.class, "StatefulSessionContainer.backingUpState", getName()));
			}
			byte[] serializedState = inv.getSerializedInstanceBean();

			Instance instance = StatefulSessionInstanceFactory.createEmptyInstance(this);
			instance.setID(inv.getID());

			// Set the state
			PersistentObject obj = new StatefulPersistentObject((SessionContext) instance.getInstanceContext());
			obj.deserialize(serializedState);

			getPersistenceStore().store(inv.getID(), obj);
			// known to the persistence manager, so that a call failed over to this server activates it
			getStatefulSessionPersistenceManager().insert(instance);
		}
	}

	/**
	 * Both the per-bean and the total metric move by one together; without metrics nothing
	 * happens.
	 */
	public void incrementTimeout() {
		if (getMetrics() != null) {
			getMetrics().updateMetric(timeoutIndex, 1);
			getMetrics().updateMetric(totalTimeoutIndex, 1);
		}

	}

	public void decrementTimeout() {
		if (getMetrics() != null) {
			getMetrics().updateMetric(timeoutIndex, -1);
			getMetrics().updateMetric(totalTimeoutIndex, -1);
		}
	}

	/**
	 * The timeout object is stored on the instance so unscheduleTimeout can find it later. The
	 * delay is the metadata timeout in seconds times 1000L, so 600 gives 600000 ms, computed as a
	 * long.
	 */
	public void scheduleTimeout(StatefulSessionInstance instance)  throws Exception {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug("StatefulSessionContainer.scheduleTimeout: " + instance.getID());
		}
		StatefulSessionTimeout timeout = new StatefulSessionTimeout(instance.getID(), this);
		instance.setStatefulSessionTimeout(timeout);

		SessionMetaData metaData = (SessionMetaData) getEJBMetaData();
		scheduleRunnable(timeout, 1000L*metaData.getTimeout());
	}

	/**
	 * A failure to unschedule is logged, not thrown, so remove goes on to drop the instance.
	 */
	public void unscheduleTimeout(StatefulSessionInstance instance) {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug("StatefulSessionContainer.unscheduleTimeout: " + instance.getID());
		}
		StatefulSessionTimeout timeout = instance.getStatefulSessionTimeout();
		try {
			unscheduleRunnable(timeout);
		} catch (Exception e) {
			String err = RB.getString(this, "StatefulSessionContainer.UnscheduleTimeoutFailed", getEJBMetaData().getEJBName());
			getLogger().logError(err, e);
		}
	}
}
