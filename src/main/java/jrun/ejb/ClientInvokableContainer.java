/*
 * Containers built on this class must run init before start: init loads the interface classes
 * through the container's class loader, has the subclass map their methods, and creates a home
 * proxy for each view the metadata supports. Start, stop and the IIOP binding then act only on the
 * proxies that exist, so a null proxy means that view is absent. Destroy detaches the container
 * from the local and remote invocation proxies. The IIOP flag and the RMI broker are set from
 * outside through their setters.
 */
package jrun.ejb;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.Context;

import jrun.ejb.invocation.ClientInvocationHandlerImpl;
import jrun.ejb.invocation.LocalInvocationProxyImpl;
import jrun.ejb.invocation.RemoteInvocationProxyImpl;
import jrun.ejb.metadata.ClientInvokableMetaData;
import jrun.ejb.metadata.SecurityRoleRefMetaData;
import jrun.ejb.portable.HandleImpl;
import jrun.naming.JndiSecurityHelper;

import solberel.iiop.ORBManager;
import solberel.iiop.RMIIIOPProxyImpl;
import solberel.rmi.RMIBroker;
import solberel.rmi.RMIBrokerRemote;
import solberel.util.ContextUtil;

/**
 * Base of the containers of beans that clients call (session and entity beans): it maps the
 * methods of the home and component interfaces, makes the homes as dynamic proxies and binds the
 * remote home under the bean's JNDI name and the local home under "local/" and that name while it
 * is started. Remote calls come in through its RMI broker.
 */
public abstract class ClientInvokableContainer extends EJBContainer
{
  /**
   * Null unless init found remote interfaces supported; start, stop and the IIOP steps test it for
   * that.
   */
  protected Object ejbHomeProxy;
  /**
   * Null unless init found local interfaces supported.
   */
  protected Object ejbLocalHomeProxy;
  /**
   * Returned as is by getHomeMethodMap, so callers share this map, not a copy.
   */
  protected Map homeMethodMap = new HashMap();

  private RMIBrokerRemote rmiBroker;
  /**
   * When true, start also binds an IIOP reference to the remote home under the JNDI name.
   */
  private boolean iiop;
  private Class homeClass;
  private Class remoteClass;
  private Class localHomeClass;
  private Class localClass;

  /**
   * Called by init with the methods of each supported home interface, remote first, then local.
   */
  protected abstract void mapHomeMethods(Method[] methods) throws NoSuchMethodException;

  /**
   * Called by init with the methods of each supported component interface, in the same order.
   */
  protected abstract void mapObjectMethods(Method[] methods);

  public void init() throws Exception
  {
    super.init();
    ClientInvokableMetaData meta = (ClientInvokableMetaData) getEJBMetaData();
    ClassLoader loader = getClassLoader();
    // A new map on each init, so methods mapped by an earlier init do not remain.
    objectMethodMap = new HashMap();
    if (meta.isRemoteInterfacesSupported())
    {
      homeClass = loader.loadClass(meta.getHome());
      remoteClass = loader.loadClass(meta.getRemote());
      mapHomeMethods(homeClass.getMethods());
      mapObjectMethods(remoteClass.getMethods());
      // The boolean picks the view: false for the remote home here, true for the local one below.
      ejbHomeProxy = EJBProxyFactory.createHomeProxy(this, false);
    }
    if (meta.isLocalInterfacesSupported())
    {
      localHomeClass = loader.loadClass(meta.getLocalHome());
      localClass = loader.loadClass(meta.getLocal());
      mapHomeMethods(localHomeClass.getMethods());
      mapObjectMethods(localClass.getMethods());
      ejbLocalHomeProxy = EJBProxyFactory.createHomeProxy(this, true);
    }
  }

  public void start() throws Exception
  {
    // The homes are bound only after the base container's start has returned.
    super.start();
    Context ctx = JndiSecurityHelper.getInitialContext(null);
    // With JNDI name "ejb/Account", the remote home goes to ejb/Account and the local home to
    // LOCAL followed by ejb/Account.
    if (ejbHomeProxy != null)
      ContextUtil.rebind(ctx, getJNDIName(), ejbHomeProxy);
    if (ejbLocalHomeProxy != null)
      ContextUtil.rebind(ctx, LOCAL + getJNDIName(), ejbLocalHomeProxy);
    // IIOP needs the remote view: a bean with only local interfaces gets no IIOP reference even
    // when iiop is true.
    if (iiop && ejbHomeProxy != null)
      ORBManager.bindIIOPReference(getJNDIName(), ORBManager.createIIOPEJBReference(getJNDIName(), new RMIIIOPProxyImpl(ejbHomeProxy)));
  }

  public void stop() throws Exception
  {
    // Undoes start's bindings before super.stop, so clients lose the homes before the container
    // stops.
    Context ctx = JndiSecurityHelper.getInitialContext(null);
    if (ejbHomeProxy != null)
      ctx.unbind(getJNDIName());
    if (ejbLocalHomeProxy != null)
      ctx.unbind(LOCAL + getJNDIName());
    if (iiop && ejbHomeProxy != null)
      ORBManager.unbindIIOPObject(getJNDIName());
    super.stop();
  }

  /** Takes the container out of the invocation proxies and stops a broker of its own. */
  public void destroy() throws Exception
  {
    LocalInvocationProxyImpl.getInstance().removeContainer(this);
    if (rmiBroker != null)
    {
      ((RemoteInvocationProxyImpl) rmiBroker.getInvoker(1)).removeContainer(this);
      // A named broker is left running; only an unnamed RMIBroker is stopped here.
      if (rmiBroker instanceof RMIBroker && ((RMIBroker) rmiBroker).getName() == null)
        ((RMIBroker) rmiBroker).stop();
    }
    super.destroy();
  }

  /** Passes a home method call to the first interceptor. */
  public Object invokeHomeMethod(EJBInvocation invocation) throws Exception
  {
    return firstInterceptor.invokeHomeMethod(invocation);
  }

  public Map getHomeMethodMap()
  {
    return homeMethodMap;
  }

  public Object getEJBHome(EJBInvocation invocation)
  {
    return ejbHomeProxy;
  }

  public Object getEJBLocalHome(EJBInvocation invocation)
  {
    return ejbLocalHomeProxy;
  }

  public Object getHandle(EJBInvocation invocation)
  {
    // Each call builds a new remote instance proxy from the invocation's ID and security ID and
    // wraps it in a handle.
    return new HandleImpl((EJBObject) EJBProxyFactory.createInstanceProxy(this, invocation.getID(), invocation.getSecurityID(), false));
  }

  public Object getHomeHandleHome(EJBInvocation invocation)
  {
    // The handle wraps the remote home proxy, so it relies on the remote view.
    return new HandleImpl((EJBHome) ejbHomeProxy);
  }

  public Object getIdFromHandle(Handle handle) throws java.rmi.RemoteException
  {
    // Needs the handle's EJB object to be a dynamic proxy whose handler is a
    // ClientInvocationHandlerImpl; otherwise the lookup or the cast throws.
    return ((ClientInvocationHandlerImpl) Proxy.getInvocationHandler(handle.getEJBObject())).getID();
  }

  /**
   * The role the bean's security-role-ref of the name links to; null (the name is the role)
   * without one.
   */
  public String getRoleLink(String roleName)
  {
    for (Iterator i = ((ClientInvokableMetaData) getEJBMetaData()).getSecurityRoleRefs(); i.hasNext();)
    {
      SecurityRoleRefMetaData ref = (SecurityRoleRefMetaData) i.next();
      // The first ref of that name wins; a match without a role link also returns null.
      if (ref.getRoleName().equals(roleName))
        return ref.getRoleLink();
    }
    return null;
  }

  public boolean isLocal()
  {
    return ((ClientInvokableMetaData) getEJBMetaData()).isLocalInterfacesSupported();
  }

  public boolean isRemote()
  {
    return ((ClientInvokableMetaData) getEJBMetaData()).isRemoteInterfacesSupported();
  }

  public Class getHomeClass()
  {
    return homeClass;
  }

  public Class getRemoteClass()
  {
    return remoteClass;
  }

  public Class getLocalHomeClass()
  {
    return localHomeClass;
  }

  public Class getLocalClass()
  {
    return localClass;
  }

  public boolean isIIOP()
  {
    return iiop;
  }

  public void setIIOP(boolean iiop)
  {
    this.iiop = iiop;
  }

  public RMIBrokerRemote getRmiBroker()
  {
    return rmiBroker;
  }

  public void setRmiBroker(RMIBrokerRemote rmiBroker)
  {
    this.rmiBroker = rmiBroker;
  }

  /** The stubs of the brokers that remote calls go to. */
  public List getAvailableServers()
  {
    List servers = new ArrayList();
    // An RMIBroker contributes its stub, any other broker itself; with no broker the list is
    // empty.
    if (rmiBroker instanceof RMIBroker)
      servers.add(((RMIBroker) rmiBroker).getStub());
    else if (rmiBroker != null)
      servers.add(rmiBroker);
    return servers;
  }
}
