/*
 * Runs stateless session beans: init builds and sizes the instance pool from the bean's metadata,
 * and each lifecycle step runs the superclass step and then the interceptor step under the bean's
 * class loader. Home and component-interface methods are mapped once to container or bean methods;
 * the container methods here each take the whole EJBInvocation.
 */
package jrun.ejb;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

import jrun.ejb.metadata.SessionMetaData;
import jrun.ejb.portable.JRunEJBMetaData;

import solberel.util.RB;

/**
 * The container of a stateless session bean: instances come from a pool, one per call; create
 * hands out an object of no identity, and removing it does nothing.
 */
public class StatelessSessionContainer extends ClientInvokableContainer
{
  public void init() throws Exception
  {
    ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      // The bean's loader is current during super.init, so classes it loads resolve against the
      // bean, and the caller's loader is restored in finally even on failure.
      Thread.currentThread().setContextClassLoader(getClassLoader());
      super.init();
      SessionMetaData metaData = (SessionMetaData) getEJBMetaData();
      instancePool = new SimpleInstancePool(this);
      instancePool.setMaxSize(metaData.getMaxInstancePoolSize());
      instancePool.setMinSize(metaData.getMinInstancePoolSize());
      initInterceptors();
    } finally {
      Thread.currentThread().setContextClassLoader(origClassLoader);
    }
  }

  public void start() throws Exception
  {
    ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
      // The superclass step runs before the interceptor step; stop and destroy keep the same
      // order.
      super.start();
      startInterceptors();
    } finally {
      Thread.currentThread().setContextClassLoader(origLoader);
    }
  }

  public void stop() throws Exception
  {
    ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
      super.stop();
      stopInterceptors();
    } finally {
      Thread.currentThread().setContextClassLoader(origLoader);
    }
  }

  public void destroy() throws Exception
  {
    ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
      super.destroy();
      destroyInterceptors();
    } finally {
      Thread.currentThread().setContextClassLoader(origLoader);
    }
  }

  protected void mapHomeMethods(Method[] methods) throws NoSuchMethodException
  {
    Class[] paramClasses = new Class[] {EJBInvocation.class};
    for (int i = 0; i < methods.length; i++)
    {
      String methodName = methods[i].getName();
      // Home methods are routed by name alone, so create of any signature goes to createHome; an
      // unknown name is logged and gets no entry in homeMethodMap.
      String target = methodName.equals("create") ? "createHome"
          : methodName.equals("getEJBMetaData") ? "getEJBMetaDataHome"
          : methodName.equals("getHomeHandle") ? "getHomeHandleHome"
          : methodName.equals("remove") ? "removeHome" : null;
      if (target != null)
        homeMethodMap.put(methods[i], getClass().getMethod(target, paramClasses));
      else
        getLogger().logError(RB.getString(this, "Container.HomeMethodNotMapped", methodName));
    }
  }

  /** EJBObject and EJBLocalObject methods go to the container, the others to the bean. */
  protected void mapObjectMethods(Method[] methods)
  {
    Class[] paramClasses = new Class[] {EJBInvocation.class};
    for (int i = 0; i < methods.length; i++)
    {
      String methodName = methods[i].getName();
      try {
        String declaring = methods[i].getDeclaringClass().getName();
        // Methods declared by EJBObject or EJBLocalObject map to the container method of the same
        // name taking an EJBInvocation, business methods to the bean's method with the same name
        // and parameter types; a method with no match is logged and skipped.
        if (declaring.equals("javax.ejb.EJBObject") || declaring.equals("javax.ejb.EJBLocalObject"))
          objectMethodMap.put(methods[i], getClass().getMethod(methodName, paramClasses));
        else
          objectMethodMap.put(methods[i], getBeanClass().getMethod(methodName, methods[i].getParameterTypes()));
      } catch (NoSuchMethodException nsme) {
        getLogger().logError(RB.getString(this, "Container.ObjectMethodNotMapped", methodName));
      }
    }
  }

  public Object createHome(EJBInvocation context) throws Exception
  {
    // The proxy carries a null identity, plus the caller's security ID and whether the call was
    // local.
    return EJBProxyFactory.createInstanceProxy(this, null, context.getSecurityID(), context.isLocal());
  }

  /** remove(Handle) leaves nothing to do; remove(Object primaryKey) is refused. */
  public void removeHome(EJBInvocation context) throws RemoteException, RemoveException
  {
    // A Handle as first argument means remove(Handle), which needs no work; anything else is the
    // primary-key form.
    if (!(context.getArgs()[0] instanceof Handle))
      throw new RemoveException(RB.getString(this, "Session.RemoveNotSupported"));
  }

  public void remove(EJBInvocation context) throws RemoteException, RemoveException
  {
  }

  public Object getPrimaryKey(EJBInvocation context) throws RemoteException
  {
    String err = RB.getString(this, "SessionContainer.NoPrimaryKey");
    // A local client gets the unchecked EJBException, a remote client the RemoteException.
    if (context.isLocal())
      throw new EJBException(err);
    throw new RemoteException(err);
  }

  public EJBMetaData getEJBMetaDataHome(EJBInvocation context) throws RemoteException
  {
    return new JRunEJBMetaData((EJBHome) ejbHomeProxy, true, getHomeClass(), getRemoteClass());
  }
}
