package jrun.ejb;

import java.lang.reflect.Proxy;

import jrun.ejb.invocation.ClientInvocationHandlerImpl;

/**
 * Makes the homes and component objects of a bean as dynamic proxies of its interfaces.
 */
public class EJBProxyFactory
{
  /** An EJBObject (or EJBLocalObject when local) of the instance of that id. */
  public static Object createInstanceProxy(EJBContainer container, Object id, Object securityID, boolean local)
  {
    ClientInvokableContainer c = (ClientInvokableContainer) container;
    Class type = local ? c.getLocalClass() : c.getRemoteClass();
    return Proxy.newProxyInstance(c.getClassLoader(), new Class[] {type},
        new ClientInvocationHandlerImpl(c.getName(), id, securityID, local, false, c.getAvailableServers()));
  }

  /** The EJBHome (or EJBLocalHome when local) of the container. */
  public static Object createHomeProxy(ClientInvokableContainer c, boolean local)
  {
    Class type = local ? c.getLocalHomeClass() : c.getHomeClass();
    return Proxy.newProxyInstance(c.getClassLoader(), new Class[] {type},
        new ClientInvocationHandlerImpl(c.getName(), null, null, local, true, c.getAvailableServers()));
  }
}
