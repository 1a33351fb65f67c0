/*
 * Abstract base for EJB containers that holds the instance pool, persistence store, transaction
 * and security managers, and routes object-method calls into the interceptor chain that begins at
 * firstInterceptor. Bean metadata is the EJBMetaData stored through setJ2EEMetaData, and the JNDI
 * name and method permissions are read from it. When the logger has metrics enabled, init creates
 * per-bean counters and shared totals that the increment and decrement methods update in pairs;
 * otherwise those methods do nothing. The container lifecycle runs init, start, stop and destroy,
 * while the interceptor chain is walked by matching methods, and the two persist methods write
 * back the standard and JRun-specific descriptors, turning failures into RemoteException.
 */
package jrun.ejb;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.transaction.TransactionManager;

import jrun.ejb.interceptors.InvokerInterceptor;
import jrun.ejb.invocation.ClientInvocationHandlerImpl;
import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.jrun.JRunEJBJarMetaData;
import jrun.naming.JndiSecurityHelper;
import jrun.security.JRunSecurityManager;

import solberel.metrics.Metrics;
import solberel.metrics.MetricsConstants;
import solberel.persistence.PersistenceStore;
import solberel.util.EncContextUtil;
import solberel.util.RB;
import solberel.xml.MetaDataException;
import solberel.xml.PersistenceContext;

public abstract class EJBContainer extends Container implements EJBContainerMBean, MetricsConstants
{

  // Constants
  public static final String OBJECT_NAME = "EJBContainer";
  public static final String LOCAL="local/";
  // Protected Datamembers
  protected InstancePool instancePool;
  protected PersistenceStore persistenceStore = null;
  protected InvokerInterceptor invoker;
  protected TransactionManager tm;
  protected JRunSecurityManager jsm;

  /**
   * Caches the permission Set computed for each Method so later checks skip the metadata lookup;
   * the synchronized wrapper lets concurrent invocations share it.
   */
  private Map methodPermissionsCache = Collections.synchronizedMap(new HashMap());

  protected Map objectMethodMap;

  /**
   * ejb module associated with this container
   */
  private String ejbModuleName;

  /**
   * metrics supported
   */
  private Metrics metrics;

  /**
   * metric indexes
   */
  private int activeIndex;
  private int passiveIndex;
  private int poolIndex;
  private int methodCountIndex;
  private int methodDurationIndex;
  /**
   * The total indexes refer to metrics named without the bean name, such as ejb.active, so every
   * container that finds them in the same Metrics object updates one shared counter.
   */
  private int totalActiveIndex;
  private int totalPassiveIndex;
  private int totalPoolIndex;
  private int totalMethodCountIndex;
  private int totalMethodDurationIndex;

  public Metrics getMetrics()
  {
    return metrics;
  }

  /**
   * Each update touches the per-bean counter and the shared total together; when metrics is null
   * because metrics were disabled at init, nothing is recorded.
   */
  public void incrementActive()
  {
    if (metrics != null)
    {
      metrics.updateMetric(activeIndex, 1);
      metrics.updateMetric(totalActiveIndex, 1);
    }
  }

  public void decrementActive()
  {
    if (metrics != null)
    {
      metrics.updateMetric(activeIndex, -1);
      metrics.updateMetric(totalActiveIndex, -1);
    }
  }

  public void incrementPassive()
  {
    if (metrics != null)
    {
      metrics.updateMetric(passiveIndex, 1);
      metrics.updateMetric(totalPassiveIndex, 1);
    }
  }

  public void decrementPassive()
  {
    if (metrics != null)
    {
      // Reads the per-bean passive count first and skips both updates when it is 0, so the
      // per-bean count never goes below zero and the total moves only when the per-bean one does.
      int passive = metrics.getMetric(passiveIndex);
      if (passive > 0)
      {
        metrics.updateMetric(passiveIndex, -1);
        metrics.updateMetric(totalPassiveIndex, -1);
      }
    }
  }

  public void incrementPool()
  {
    if (metrics != null)
    {
      metrics.updateMetric(poolIndex, 1);
      metrics.updateMetric(totalPoolIndex, 1);
    }
  }

  public void decrementPool()
  {
    if (metrics != null)
    {
      metrics.updateMetric(poolIndex, -1);
      metrics.updateMetric(totalPoolIndex, -1);
    }
  }

  public void incrementMethodCount()
  {
    if (metrics != null)
    {
      metrics.updateMetric(methodCountIndex, 1);
      metrics.updateMetric(totalMethodCountIndex, 1);
    }
  }

  public void updateMethodDuration(int duration)
  {
    if (metrics != null)
    {
      // Uses setMetric rather than updateMetric, passing the same duration to both the per-bean
      // and the total metric.
      metrics.setMetric(methodDurationIndex, duration);
      metrics.setMetric(totalMethodDurationIndex, duration);
    }
  }

//-------------------------------------------------------------------------
// Setters and Getters.
//-------------------------------------------------------------------------
  public void setEJBModuleName(String ejbModuleName)
  {
    this.ejbModuleName = ejbModuleName;
  }

  public String getEJBModuleName()
  {
    return ejbModuleName;
  }

  /**
   * Sets the persistence store used by this container.
   */

  public void setPersistenceStore(PersistenceStore persistenceStore)
  {
    this.persistenceStore = persistenceStore;
  }

  public PersistenceStore getPersistenceStore()
  {
    return persistenceStore;
  }

  /**
   *  This method is invoked when an object method should be performed on
   *  EJBHome or EJBObject; it is passed to the first interceptor.
   */
  public Object invokeObjectMethod(EJBInvocation invocation) throws Exception
  {
    // Delegates to the head of the chain, firstInterceptor, inherited from Container; if it is
    // still null this throws NullPointerException.
    return firstInterceptor.invokeObjectMethod(invocation);
  }

  /**
   * Set the instancePool; it must not be null.
   */
  public void setInstancePool(InstancePool instancePool)
  {
    if (instancePool == null)
    {
      // Rejecting null here lets code that reads instancePool rely on it once it has been set.
      throw new IllegalArgumentException("Null instance pool");
    }
    this.instancePool = instancePool;
  }

  public InstancePool getInstancePool()
  {
    return instancePool;
  }

  /**
   * getObjectMethodMap
   */
  public Map getObjectMethodMap()
  {
    return objectMethodMap;
  }

  /**
   * sets the tranaction manager for the container
   */
  public void setTransactionManager(TransactionManager tm)
  {
    this.tm = tm;
  }

  public TransactionManager getTransactionManager()
  {
    return tm;
  }

  /**
   * sets the security manager for the container
   */
  public void setSecurityManager(JRunSecurityManager sm)
  {
    this.jsm = sm;
  }

  public JRunSecurityManager getSecurityManager()
  {
    return jsm;
  }

  public void setEJBMetaData(EJBMetaData ejbMetaData)
  {
    setJ2EEMetaData(ejbMetaData);
  }

  public EJBMetaData getEJBMetaData()
  {
    return (EJBMetaData)getJ2EEMetaData();
  }

  public String getDescription()
  {
    return getEJBMetaData().getDescription();
  }

  public String getDisplayName()
  {
    String display_name = getEJBMetaData().getDisplayName();
    // Falls back to the container's own name when the descriptor gives no display name.
    if (display_name == null)
    {
      display_name = getName();
    }
    return display_name;
  }

  public void setJNDIName(String jndiName)
  {
    EJBMetaData ejbMetaData = getEJBMetaData();
    // The JNDI name lives in the JRun-specific bean metadata; the cast expects getJRunMetaData to
    // return jrun.ejb.metadata.jrun.EJBMetaData and throws ClassCastException for any other type.
    jrun.ejb.metadata.jrun.EJBMetaData jrun_ejb_metadata = (jrun.ejb.metadata.jrun.EJBMetaData)ejbMetaData.getJRunMetaData();
    jrun_ejb_metadata.setJNDIName(jndiName);
  }

  public String getJNDIName()
  {
    EJBMetaData ejbMetaData = getEJBMetaData();
    jrun.ejb.metadata.jrun.EJBMetaData jrun_ejb_metadata = (jrun.ejb.metadata.jrun.EJBMetaData)ejbMetaData.getJRunMetaData();
    return jrun_ejb_metadata.getJNDIName();
  }

  /**
   * returns the method permissions for a given method
   */
  public java.util.Set getMethodPermissions(Method m, boolean _remote)
  {
    java.util.Set permissions;
    // A cache hit returns the stored Set directly; on a miss the permissions are computed from the
    // method name and parameter types and stored under the Method.
    if (methodPermissionsCache.containsKey(m))
    {
      permissions = ((java.util.Set)methodPermissionsCache.get(m));
    }
    else
    {
      // Message-driven beans are looked up as non-remote whatever the caller passed.
      if (this instanceof MessageDrivenContainer)
        _remote = false;
      permissions = getEJBMetaData().getMethodPermissions(m.getName(), m.getParameterTypes(), _remote);
      methodPermissionsCache.put(m, permissions);
    }
    return permissions;
  }
  
  public Class getBeanClass() 
  {
      return getEJBMetaData().getBeanClass();
  }

  /**
   * Checks if two EJBObjects are identical or not.
   */
  public Object isIdentical(EJBInvocation invoc)
  {
    Object result = null;

    try
    {
      // The first argument is the other EJB object, expected to be a dynamic proxy whose handler
      // is a ClientInvocationHandlerImpl; a non-proxy or another handler type throws, which lands
      // in the catch below.
      Object obj = invoc.getArgs()[0];
      ClientInvocationHandlerImpl hdlr = (ClientInvocationHandlerImpl) Proxy.getInvocationHandler(obj);
      // Two objects with no ID count as identical only when the other proxy's subsystem equals
      // this container's name; otherwise the IDs are compared with equals, so IDs "A" and "A" give
      // TRUE while "A" and "B" give FALSE.
      if ((invoc.getID() == null) && (hdlr.getID() == null) && hdlr.getSubsystem().equals(this.getName()))
        result = Boolean.TRUE;
      else
      {
        if (invoc.getID().equals(hdlr.getID()))
          result = Boolean.TRUE;
        else
          result = Boolean.FALSE;
      }
    }
    catch (Exception e)
    {
      // Any failure is logged and the method returns null rather than a Boolean.
      getLogger().logError(e);
    }
    return result;
  }

  /**
   * function to retrieve EJBHome object, used to create the the home interface which client would make
   * use of to create,find,remove the EJBObject.
   */
  public abstract Object getEJBHome(EJBInvocation invocation);

  /**
   * function to retrieve EJBLocalHome object, used to create the the home interface which client would make
   * use of to create,find,remove the EJBObject.
   */
  public abstract Object getEJBLocalHome(EJBInvocation invocation);

  public abstract Object getHandle(EJBInvocation invocation);

  /**
   * Set the state of the MBean.
   */
  public void init() throws Exception
  {
    // The status codes passed to updateStatus are 1 here, 3 in start, 5 in stop and 0 in destroy.
    updateStatus(1);
    if (getLogger().isMetricsEnabled())
    {
      metrics = createMetrics();

      // Per-bean metric names embed the EJB name, so a bean named Cart gets ejb.Cart.active,
      // ejb.Cart.passive, ejb.Cart.pool and so on.
      String ejb_name = getEJBMetaData().getEJBName();
      activeIndex = metrics.createMetric("ejb." + ejb_name + "." + "active");
      passiveIndex = metrics.createMetric("ejb." + ejb_name + "." + "passive");
      poolIndex = metrics.createMetric("ejb." + ejb_name + "." + "pool");
      methodCountIndex = metrics.createMetric("ejb." + ejb_name + "." + "methodCount", true);
      methodDurationIndex = metrics.createMetric("ejb." + ejb_name + "." + "methodDuration", true);


      // findMetric returns -1 when no metric has that name, so each total is created only if it
      // does not already exist in this Metrics object and is reused otherwise.
      totalActiveIndex = metrics.findMetric("ejb.active");
      if (totalActiveIndex == -1)
        totalActiveIndex = metrics.createMetric("ejb.active");

      totalPassiveIndex = metrics.findMetric("ejb.passive");
      if (totalPassiveIndex == -1)
        totalPassiveIndex = metrics.createMetric("ejb.passive");

      totalPoolIndex = metrics.findMetric("ejb.pool");
      if (totalPoolIndex == -1)
        totalPoolIndex = metrics.createMetric("ejb.pool");

      totalMethodCountIndex = metrics.findMetric("ejb.methodCount");
      if (totalMethodCountIndex == -1)
        totalMethodCountIndex = metrics.createMetric("ejb.methodCount", true);

      totalMethodDurationIndex = metrics.findMetric("ejb.methodDuration");
      if (totalMethodDurationIndex == -1)
        totalMethodDurationIndex = metrics.createMetric("ejb.methodDuration", true);
    }

    EJBMetaData ejbcommon_metadata = getEJBMetaData();
    // EJB links in local references are resolved before those in remote references, and both
    // before the server ENC is built from the same metadata.
    resolveEJBLinks(ejbcommon_metadata.getEJBLocalRefs());
    resolveEJBLinks(ejbcommon_metadata.getEJBRefs());

    EncContextUtil.initializeServerENC(JndiSecurityHelper.getInitialContext(null),
        ejbcommon_metadata, getLogger());

    // A failure in persistenceStore.init is only logged, so init still completes without
    // rethrowing it.
    try
    {
      if (persistenceStore != null)
        persistenceStore.init();
    }
    catch (Exception ex)
    {
      getLogger().logError(ex.getMessage(), ex);
    }
  }

  /**
   * Set the state of the MBean.
   */
  public void start() throws Exception
  {
    updateStatus(3);
  }

  /**
   * Set the state of the MBean.
   */
  public void stop() throws Exception
  {
    updateStatus(5);
  }

  /**
   * Set the state of the MBean and unregister it.
   */
  public void destroy() throws Exception
  {
    // The finally block unregisters the MBean named domain:service=name even when
    // persistenceStore.destroy throws; updateStatus(0) runs only if both steps complete without an
    // exception.
    try
    {
      if (persistenceStore != null)
        persistenceStore.destroy();
    }
    finally
    {
      if (getLogger().isInfoEnabled())
      {
        getLogger().logInfo(RB.getString(this, "EJBContainer.Unregistering", getEJBMetaData().getEJBName()));
      }
      server.unregisterMBean(new ObjectName(getDomainName() + ":service=" + getName()));
    }
    updateStatus(0);
  }

  public void initInterceptors() throws Exception
  {
    // Walks the singly linked chain from firstInterceptor through getNext, calling init on each in
    // order; an exception stops the walk and leaves later interceptors uninitialised.
    Interceptor intrcpt = firstInterceptor;
    while (intrcpt != null)
    {
      intrcpt.init();
      intrcpt = intrcpt.getNext();
    }
  }

  public void startInterceptors() throws Exception
  {
    // Same walk as initInterceptors, calling start on each interceptor in chain order.
    Interceptor intrcpt = firstInterceptor;
    while (intrcpt != null)
    {
      intrcpt.start();
      intrcpt = intrcpt.getNext();
    }
  }

  public void stopInterceptors() throws Exception
  {
    // Same walk again, calling stop on each interceptor in chain order.
    Interceptor intrcpt = firstInterceptor;
    while (intrcpt != null)
    {
      intrcpt.stop();
      intrcpt = intrcpt.getNext();
    }
  }

  public void destroyInterceptors() throws Exception
  {
    Interceptor intrcpt = firstInterceptor;
    Interceptor remove_intrcpt;
    while (intrcpt != null)
    {
      remove_intrcpt = intrcpt;
      // The next link is read before destroy and removeInterceptor run on the current interceptor,
      // so the walk never follows links of one already removed.
      intrcpt = intrcpt.getNext();
      remove_intrcpt.destroy();
      removeInterceptor(remove_intrcpt);
    }
  }

  public Interceptor createInvokerInterceptor()
  {
    // Creates a fresh InvokerInterceptor bound to this container on each call; the invoker field
    // is not assigned here.
    return new InvokerInterceptor(this);
  }

  public void persistEJBXML() throws RemoteException
  {
    EJBJarMetaData ejbJarMetaData = getEJBMetaData().getEJBJarMetaData();
    PersistenceContext persistenceContext = ejbJarMetaData.getPersistenceContext();
    // Without a persistence context the descriptor cannot be written, so a RemoteException with a
    // localized message is thrown; a MetaDataException is reported by its root cause's message and
    // any other failure by its own.
    if (persistenceContext != null)
    {
      try
      {
        persistenceContext.persist();
      }
      catch(MetaDataException mde)
      {
        throw new RemoteException(mde.getRootCause().getLocalizedMessage());
      }
      catch(Exception e)
      {
        throw new RemoteException(e.getLocalizedMessage());
      }
    }
    else
    {
      throw new RemoteException(RB.getString(this, "EJBContainer.CouldNotPersistEJBXML"));
    }
  }

  public void persistJRunEJBXML() throws RemoteException
  {
    EJBJarMetaData ejbJarMetaData = getEJBMetaData().getEJBJarMetaData();
    JRunEJBJarMetaData jrunEJBJarMetaData = ejbJarMetaData.getJRunEJBJarMetaData();
    // Same flow as persistEJBXML, but using the persistence context of the JRun-specific jar
    // metadata reached through the standard jar metadata.
    PersistenceContext persistenceContext = jrunEJBJarMetaData.getPersistenceContext();
    if (persistenceContext != null)
    {
      try
      {
        persistenceContext.persist();
      }
      catch(MetaDataException mde)
      {
        throw new RemoteException(mde.getRootCause().getLocalizedMessage());
      }
      catch(Exception e)
      {
        throw new RemoteException(e.getLocalizedMessage());
      }
    }
    else
    {
      throw new RemoteException(RB.getString(this, "EJBContainer.CouldNotPersistJRunEJBXML"));
    }
  }
}
