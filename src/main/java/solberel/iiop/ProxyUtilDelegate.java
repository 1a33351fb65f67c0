package solberel.iiop;

import java.lang.reflect.Proxy;

import jrun.ejb.invocation.ClientInvocationHandlerImpl;

import org.omg.CORBA.portable.OutputStream;

/**
 * The javax.rmi.CORBA.Util delegate ORBManager names: an EJB client proxy is written as the IIOP
 * stub of its server (ORBManager.getIIOPStub).
 */
public class ProxyUtilDelegate extends com.sun.corba.ee.impl.javax.rmi.CORBA.Util {
  public void writeRemoteObject(OutputStream out, Object obj) {
    // Marshals an EJB proxy as its server's stub, so IIOP peers receive a CORBA reference.
    super.writeRemoteObject(out, isEJBProxy(obj) ? ORBManager.getIIOPStub(obj) : obj);
  }

  static boolean isEJBProxy(Object obj) {
    // Null, plain objects and proxies of other handlers are not EJB proxies.
    return obj != null && Proxy.isProxyClass(obj.getClass())
        && Proxy.getInvocationHandler(obj) instanceof ClientInvocationHandlerImpl;
  }
}
