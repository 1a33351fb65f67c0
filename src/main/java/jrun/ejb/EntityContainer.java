/*
 * Serves an entity bean by turning each home or component interface method into a call on this
 * container or on the bean. mapHomeMethods picks a container method from the home method's name,
 * and mapObjectMethods sends component methods either to same-named container methods or to the
 * bean's own method. Every bean call goes through invokeBean, which sets the instance's operation
 * code and the container's class loader for the duration. Setup must run in init's order: pool,
 * generated CMP 2.0 class, persistence manager, store, interceptors.
 */
package jrun.ejb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EnterpriseBean;
import javax.ejb.EntityBean;
import javax.ejb.Handle;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import jrun.deployment.DeploymentException;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.persistence.EntityPersistenceManager;
import jrun.ejb.portable.JRunEJBMetaData;

import solberel.util.RB;

/**
 * The container of a bean-managed or CMP 1.x entity bean, and the base of the CMP 2.0 one. Home
 * create, find and remove methods and home business methods run on a pooled instance; an entity
 * once created or found is kept in the instance cache under its primary key, loaded and stored
 * around each call by the EntitySynchronizationInterceptor through the
 * {@link EntityPersistenceManager}.
 */
public class EntityContainer extends ClientInvokableContainer
{
  /**
   * Shared by createHome and removeHome, which insert, and by remove, which takes the key out;
   * findHome never adds to it.
   */
  private InstanceCache instanceCache = new EntityInstanceCache();
  /**
   * Built with the container itself at construction, but its init runs only in init, after the
   * bean class is final.
   */
  private EntityPersistenceManager entityPersistenceManager = new EntityPersistenceManager(this);

  public EntityContainer() throws Exception
  {
  }

  public void init() throws Exception
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(getClassLoader());
      // the store is initialised (its tables created) once its mappings are complete
      solberel.persistence.PersistenceStore store = persistenceStore;
      persistenceStore = null;
      super.init();
      persistenceStore = store;
      instancePool = new SimpleInstancePool(this);
      // Runs before entityPersistenceManager.init, so the metadata already carries the generated
      // class when the manager is set up.
      if (((EntityMetaData) getEJBMetaData()).isCMP20())
        generateBeanClass();
      entityPersistenceManager.init();
      if (store != null)
        store.init();
      // Interceptors come last, once the pool, the bean class and the store are ready.
      initInterceptors();
    } finally {
      Thread.currentThread().setContextClassLoader(loader);
    }
  }

  /**
   * Writes the concrete class of the abstract CMP 2.0 bean class (EntityGenerator), compiles it
   * into the jar's temporary folder and makes it the bean class.
   */
  private void generateBeanClass() throws Exception
  {
    EntityMetaData metaData = (EntityMetaData) getEJBMetaData();
    String name = EntityGenerator.getJRunClassName(metaData.getBeanClass().getName());
    File dir = new File(metaData.getEJBJarMetaData().getTemporaryDirectory(), "cmp20");
    // The package is everything before the last dot, e.g. a class name "x.y.Z" gives "x.y".
    File source = EntityGenerator.generate(metaData, dir, name.substring(0, name.lastIndexOf('.')));
    StringBuffer classpath = new StringBuffer(System.getProperty("java.class.path"));
    // Adds the URLs of every URLClassLoader from the container's loader up to the root, so the
    // generated source compiles against the bean jar and its parents; other loader types add
    // nothing.
    for (ClassLoader l = getClassLoader(); l != null; l = l.getParent())
    {
      URL[] urls = l instanceof URLClassLoader ? ((URLClassLoader) l).getURLs() : new URL[0];
      for (int i = 0; i < urls.length; i++)
        classpath.append(File.pathSeparator).append(new File(urls[i].getFile()).getPath());
    }
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    // A null compiler (no JDK tools available) and a nonzero exit code both end deployment, with
    // the compiler's standard output and error, collected in one buffer, in the message.
    if (compiler == null || compiler.run(null, errors, errors, new String[] {"-nowarn", "-classpath", classpath.toString(),
        "-d", dir.getPath(), source.getPath()}) != 0)
      throw new DeploymentException(RB.getString(this, "EntityContainer.CompileFailed", source.getPath(), errors.toString()));
    // A child of the container's loader, so the generated class still sees the abstract bean class
    // and its dependencies.
    ClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, getClassLoader());
    metaData.setBeanClass(loader.loadClass(name));
  }

  public void start() throws Exception
  {
    // In start, stop and destroy the superclass step runs before the interceptors' step.
    super.start();
    startInterceptors();
  }

  public void stop() throws Exception
  {
    super.stop();
    stopInterceptors();
  }

  public void destroy() throws Exception
  {
    super.destroy();
    destroyInterceptors();
  }

  public EntityPersistenceManager getEntityPersistenceManager()
  {
    return entityPersistenceManager;
  }

  public InstanceCache getInstanceCache()
  {
    return instanceCache;
  }

  protected void mapHomeMethods(Method[] methods) throws NoSuchMethodException
  {
    Class[] params = new Class[] {EJBInvocation.class};
    for (int i = 0; i < methods.length; i++)
    {
      String name = methods[i].getName();
      // For example "createWithName" maps to createHome, "findByOwner" to findHome, only the exact
      // name "remove" to removeHome, and anything else, say "countAll", to homeMethodHome.
      String target = name.startsWith("create") ? "createHome" : name.startsWith("find") ? "findHome"
          : name.equals("remove") ? "removeHome" : name.equals("getHomeHandle") ? "getHomeHandleHome"
          : name.equals("getEJBMetaData") ? "getEJBMetaDataHome" : "homeMethodHome";
      // getClass() is the runtime class, so a subclass's public override of the target method is
      // the one mapped.
      homeMethodMap.put(methods[i], getClass().getMethod(target, params));
    }
  }

  public Object getEJBMetaDataHome(EJBInvocation invocation) throws Exception
  {
    // Built only from the container's classes and home proxy; the invocation is not read.
    return new JRunEJBMetaData((EJBHome) ejbHomeProxy, getHomeClass(), getRemoteClass(),
        ((EntityMetaData) getEJBMetaData()).getPrimaryKeyClass());
  }

  protected void mapObjectMethods(Method[] methods)
  {
    Class[] params = new Class[] {EJBInvocation.class};
    for (int i = 0; i < methods.length; i++)
    {
      String name = methods[i].getName();
      try {
        String declaring = methods[i].getDeclaringClass().getName();
        // EJBObject and EJBLocalObject methods (remove, getPrimaryKey and so on) go to the
        // container's method of that name taking an EJBInvocation; business methods go to the bean
        // method with the same parameter types.
        if (declaring.equals("javax.ejb.EJBObject") || declaring.equals("javax.ejb.EJBLocalObject"))
          objectMethodMap.put(methods[i], getClass().getMethod(name, params));
        else
          objectMethodMap.put(methods[i], getBeanClass().getMethod(name, methods[i].getParameterTypes()));
      } catch (NoSuchMethodException nsme) {
        // A method with no match is logged and left unmapped, so deployment continues.
        getLogger().logError(RB.getString(this, "Container.ObjectMethodNotMapped", name));
      }
    }
  }

  /** A pooled instance, or a new one, for a home method. */
  public Instance getInstance(EJBInvocation invocation) throws Exception
  {
    // A null from the pool means none is free, so a new instance is made; a pooled instance whose
    // bean was released gets a new bean.
    Instance instance = instancePool.get();
    Object home = invocation.isLocal() ? getEJBLocalHome(invocation) : getEJBHome(invocation);
    if (instance == null)
      instance = EntityInstanceFactory.createInstance(this, invocation.isLocal(), true, home);
    else if (instance.getEnterpriseBean() == null)
      EntityInstanceFactory.initInstance(this, instance, invocation.isLocal(), true, home);
    instance.setInUse(true);
    return instance;
  }

  /** Gives the instance's context the component objects of its key. */
  public void setObjects(Instance instance, Object id, Object securityID)
  {
    // A container exposing both views sets both objects.
    if (isRemote())
      instance.getInstanceContext().setEJBObject((EJBObject) EJBProxyFactory.createInstanceProxy(this, id, securityID, false));
    if (isLocal())
      instance.getInstanceContext().setEJBLocalObject((EJBLocalObject) EJBProxyFactory.createInstanceProxy(this, id, securityID, true));
  }

  /**
   * The CMP fields of a new bean get their Java default values (bean-managed beans keep theirs).
   */
  protected void initializeFields(EnterpriseBean bean, EntityMetaData metaData)
      throws IllegalAccessException, InvocationTargetException
  {
    // A null field array leaves the bean untouched.
    Field[] fields = entityPersistenceManager.getFields();
    for (int i = 0; fields != null && i < fields.length; i++)
    {
      Class type = fields[i].getType();
      if (!type.isPrimitive())
        fields[i].set(bean, null);
      else if (type == boolean.class)
        fields[i].setBoolean(bean, false);
      else if (type == char.class)
        fields[i].setChar(bean, '\0');
      else
        fields[i].set(bean, convertZero(type));
    }
  }

  /**
   * Field.set only widens, never narrows, so each numeric type needs its own wrapper: an Integer
   * put into a short field would fail. Every type not matched above, which leaves only byte, gets
   * a Byte. boolean and char are set apart because a Byte cannot widen to them.
   */
  private static Object convertZero(Class type)
  {
    if (type == int.class) return new Integer(0);
    if (type == long.class) return new Long(0);
    if (type == short.class) return new Short((short) 0);
    if (type == float.class) return new Float(0);
    if (type == double.class) return new Double(0);
    return new Byte((byte) 0);
  }

  //--Home methods

  /**
   * Creates an entity on a new instance: ejbCreate, the row inserted (CMP), ejbPostCreate; the
   * instance goes to the cache and to the invocation, to be stored after the call.
   */
  public Object createHome(EJBInvocation invocation) throws Exception
  {
    EntityMetaData metaData = (EntityMetaData) getEJBMetaData();
    Object home = invocation.isLocal() ? getEJBLocalHome(invocation) : getEJBHome(invocation);
    EntityInstance instance = (EntityInstance) EntityInstanceFactory.createInstance(this, invocation.isLocal(), false, home);
    // The principal comes from the pooled instance that the invocation carries, if any.
    instance.setPrincipal(invocation.getInstance() == null ? null : invocation.getInstance().getPrincipal());
    instance.setEJBInvocation(invocation);
    instance.setInUse(true);
    // Drops the leading "c": "create" gives "ejbCreate", "createByName" gives "ejbCreateByName".
    String name = "ejbC" + invocation.getMethod().getName().substring(1);
    // For a bean-managed entity the key is ejbCreate's return value; for CMP it is read back from
    // the instance by the persistence manager.
    Object key = invokeBean(instance, 1, name, invocation);
    if (metaData.isContainerManaged())
      key = entityPersistenceManager.getPrimaryKey(instance);
    instance.setID(key);
    ((EntityInstanceContext) instance.getInstanceContext()).setPrimaryKey(key);
    // The insert runs once the key is set, and before ejbPostCreate, which already finds the
    // component objects set on its context.
    entityPersistenceManager.insert(instance);
    setObjects(instance, key, invocation.getSecurityID());
    invokeBean(instance, 7, "ejbPostC" + invocation.getMethod().getName().substring(1), invocation);
    instance.updateImage();
    instance.setCached(true);
    instanceCache.insert(key, instance);
    invocation.setInstance(instance);
    // The caller gets a new proxy of the key, not the object set on the context.
    return EJBProxyFactory.createInstanceProxy(this, key, invocation.getSecurityID(), invocation.isLocal());
  }

  /**
   * Runs a finder: ejbFind of a bean-managed entity, else the query of the finder's name (the
   * row of the key for findByPrimaryKey). A single-entity finder with no result gives
   * ObjectNotFoundException.
   */
  public Object findHome(EJBInvocation invocation) throws Exception
  {
    EntityMetaData metaData = (EntityMetaData) getEJBMetaData();
    Method method = invocation.getMethod();
    Collection keys;
    if (metaData.isBeanManaged())
    {
      // For example "findByOwner" runs "ejbFindByOwner" on the pooled instance bound to the
      // invocation, with operation code 9.
      Object found = invokeBean(invocation.getInstance(), 9, "ejbF" + method.getName().substring(1), invocation);
      // The result becomes a key collection: a Collection as it is, an Enumeration listed, null
      // empty, anything else one key.
      keys = found instanceof Collection ? (Collection) found
          : found instanceof Enumeration ? Collections.list((Enumeration) found)
          : found == null ? Collections.EMPTY_LIST : Collections.singletonList(found);
    }
    else if (method.getName().equals("findByPrimaryKey"))
    {
      Object key = invocation.getArgs()[0];
      // Only checks that the row exists; no state is loaded here.
      keys = entityPersistenceManager.exists(key) ? Collections.singletonList(key) : Collections.EMPTY_LIST;
    }
    else
    {
      keys = entityPersistenceManager.findEntityCollection(null, method, invocation.getArgs());
    }
    // Multi-entity finders return one proxy per key, possibly none, wrapped as an Enumeration when
    // the method declares one.
    if (Collection.class.isAssignableFrom(method.getReturnType()) || Enumeration.class.isAssignableFrom(method.getReturnType()))
    {
      Collection result = new ArrayList();
      for (Iterator i = keys.iterator(); i.hasNext();)
        result.add(EJBProxyFactory.createInstanceProxy(this, i.next(), invocation.getSecurityID(), invocation.isLocal()));
      return Enumeration.class.isAssignableFrom(method.getReturnType()) ? (Object) Collections.enumeration(result) : result;
    }
    if (keys.isEmpty())
      throw new ObjectNotFoundException(RB.getString(this, "EntityContainer.ObjectNotFound", method.getName(), getEJBMetaData().getEJBName()));
    // A single-entity finder with several keys returns the first and ignores the rest.
    return EJBProxyFactory.createInstanceProxy(this, keys.iterator().next(), invocation.getSecurityID(), invocation.isLocal());
  }

  /** A home business method: ejbHome plus the method's name, on a pooled instance. */
  public Object homeMethodHome(EJBInvocation invocation) throws Exception
  {
    String name = invocation.getMethod().getName();
    // Capitalises the first letter: "countAll" runs "ejbHomeCountAll".
    return invokeBean(invocation.getInstance(), 9, "ejbHome" + Character.toUpperCase(name.charAt(0)) + name.substring(1), invocation);
  }

  /** Removes the entity of a handle or a primary key. */
  public void removeHome(EJBInvocation invocation) throws Exception
  {
    Object arg = invocation.getArgs()[0];
    Object key = arg instanceof Handle ? getIdFromHandle((Handle) arg) : arg;
    // An entity not in the cache is activated and cached; a cached one whose bean was released by
    // unsetContext gets a new bean and its key again.
    Instance instance = instanceCache.get(key);
    if (instance == null)
    {
      instance = entityPersistenceManager.activate(key, invocation.isLocal(), invocation.getSecurityID(),
          invocation.isLocal() ? getEJBLocalHome(invocation) : getEJBHome(invocation));
      instanceCache.insert(key, instance);
    }
    else if (instance.getEnterpriseBean() == null)
    {
      EntityInstanceFactory.initInstance(this, instance, invocation.isLocal(), false, null);
      ((EntityInstanceContext) instance.getInstanceContext()).setPrimaryKey(key);
    }
    ((EntityInstance) instance).setEJBInvocation(invocation);
    // The state is loaded before ejbRemove, so the bean sees its current values.
    entityPersistenceManager.load((EntityInstance) instance);
    remove(instance, invocation.getMethod(), invocation.getArgs());
  }

  //--Object methods

  public void remove(EJBInvocation invocation) throws RemoteException, RemoveException
  {
    remove(invocation.getInstance(), invocation.getMethod(), invocation.getArgs());
  }

  public Object getPrimaryKey(EJBInvocation invocation)
  {
    // The key is the id the proxy was made with; the bean is not called.
    return invocation.getID();
  }

  /** ejbRemove, then the row deleted (CMP); the instance leaves the cache. */
  protected void remove(Instance instance, Method method, Object[] args) throws RemoteException, RemoveException
  {
    // ejbRemove runs before the row delete; an exception from either skips all the cache and bean
    // cleanup below.
    try {
      invokeBean(instance, 2, "ejbRemove", null);
      entityPersistenceManager.remove((EntityInstance) instance);
    } catch (RemoveException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      // Checked exceptions other than the two declared ones are wrapped, as this method may throw
      // only those.
      throw new EJBException(e);
    }
    try {
      // A key already missing from the cache is ignored.
      instanceCache.remove(instance.getID());
    } catch (NoSuchElementException e) {
    }
    ((EntityInstance) instance).setCached(false);
    // The instance is not returned to the pool here.
    instance.setEnterpriseBean(null);
  }

  /**
   * Releases the bean of a cached instance (commit option C, or after a failure): ejbPassivate
   * and unsetEntityContext; the next call gives the instance a new bean and loads it.
   */
  public void unsetContext(Instance instance)
  {
    EntityBean bean = (EntityBean) instance.getEnterpriseBean();
    // An instance already released is left alone.
    if (bean == null)
      return;
    try {
      invokeBean(instance, 6, "ejbPassivate", null);
      invokeBean(instance, 4, "unsetEntityContext", null);
    } catch (Exception e) {
      // A failing callback is only logged; the bean is still dropped below.
      getLogger().logError(e);
    }
    instance.setEnterpriseBean(null);
    ((EntityInstance) instance).setCached(false);
  }

  /**
   * Calls a bean method under an operation code: with the invocation's arguments, or none when
   * the invocation is null. Exceptions the bean throws reach the caller as they are.
   */
  public Object invokeBean(Instance instance, int operation, String name, EJBInvocation invocation) throws Exception
  {
    Object bean = instance.getEnterpriseBean();
    // The bean method must take the same parameter types as the interface method; a null
    // invocation means a lifecycle method with no arguments.
    Class[] types = invocation == null ? new Class[0] : invocation.getMethod().getParameterTypes();
    Method method = bean.getClass().getMethod(name, types);
    // The outer operation code and transaction type are saved and put back in finally, so a nested
    // bean call leaves the caller's state as it was.
    int originalOperation = instance.getOperation();
    byte originalType = instance.getTransactionType();
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      // The transaction type is looked up by the bean method's name and types; the flag is true
      // for a remote call or a call with no invocation.
      instance.setOperation(operation, getEJBMetaData().getMethodTransactionType(name, types, invocation == null || !invocation.isLocal()));
      Thread.currentThread().setContextClassLoader(getClassLoader());
      return method.invoke(bean, invocation == null ? new Object[0] : invocation.getArgs());
    } catch (InvocationTargetException e) {
      // Unwraps the reflection wrapper, so the bean's own exception or error reaches the caller.
      Throwable t = e.getTargetException();
      if (t instanceof Exception)
        throw (Exception) t;
      throw (Error) t;
    } finally {
      Thread.currentThread().setContextClassLoader(loader);
      instance.setOperation(originalOperation, originalType);
    }
  }

  /** The cache of the entity instances by primary key. */
  private static class EntityInstanceCache implements InstanceCache
  {
    /**
     * A synchronized map, so each get, put or remove is one atomic step across threads.
     */
    private Map instances = Collections.synchronizedMap(new HashMap());

    public Instance get(Object primaryKey)
    {
      return (Instance) instances.get(primaryKey);
    }

    public void insert(Object primaryKey, Instance instance)
    {
      instances.put(primaryKey, instance);
    }

    public void remove(Object primaryKey) throws NoSuchElementException
    {
      // A missing key throws, which remove above catches and ignores.
      if (instances.remove(primaryKey) == null)
        throw new NoSuchElementException(String.valueOf(primaryKey));
    }
  }
}
