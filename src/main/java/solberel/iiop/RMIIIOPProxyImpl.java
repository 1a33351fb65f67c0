package solberel.iiop;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import com.sun.corba.ee.impl.presentation.rmi.ReflectiveTie;
import com.sun.corba.ee.spi.orb.ORB;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * An EJB home or object exported over IIOP: holds the client proxy (ClientInvocationHandlerImpl)
 * the calls go to. Its tie takes the calls of the proxy's interfaces.
 */
public class RMIIIOPProxyImpl implements RMIIIOPProxy {
  private Object proxy;

  public RMIIIOPProxyImpl(Object proxy) throws RemoteException {
    this.proxy = proxy;
    // Registers a new tie for this export; the tie's setTarget builds the dispatch proxy.
    Util.registerTarget(new ProxyTie(), this);
  }

  public Object getProxy() {
    return proxy;
  }

  /**
   * The tie of an export: dispatches on the interfaces of its proxy, reporting the export as its
   * target; a bean's home or object that a call returns goes out as its IIOP reference. Its POA id
   * is deactivated by ORBManagerDelegateImpl.unbindIIOPObject.
   */
  static class ProxyTie extends Servant implements Tie, InvokeHandler, InvocationHandler {
    /**
     * The reflective tie dispatches through the presentation manager. Its target is the dynamic
     * proxy setTarget makes, not the export itself.
     */
    private ReflectiveTie calls = new ReflectiveTie(ORB.getPresentationManager());
    private RMIIIOPProxyImpl target;

    public String[] _all_interfaces(POA poa, byte[] id) {
      return calls._all_interfaces(poa, id);
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
      return calls._invoke(method, in, rh);
    }

    public void setTarget(Remote target) {
      this.target = (RMIIIOPProxyImpl) target;
      // A null target clears the tie. Otherwise the tie gets a dynamic proxy over every interface
      // of the client proxy's class, with this tie as its handler, so every call passes through
      // invoke.
      Object proxy = target == null ? null : this.target.getProxy();
      calls.setTarget(target == null ? null
          : (Remote) Proxy.newProxyInstance(proxy.getClass().getClassLoader(), proxy.getClass().getInterfaces(), this));
    }

    public Object invoke(Object p, Method method, Object[] args) throws Throwable {
      try {
        // Calls the same Method on the client proxy; the method comes from one of that proxy's
        // interfaces.
        Object result = method.invoke(target.getProxy(), args);
        // A returned EJB proxy becomes an IIOP stub narrowed to the return type, so the reply
        // carries a reference rather than a local proxy.
        return ProxyUtilDelegate.isEJBProxy(result)
            ? PortableRemoteObject.narrow(ORBManager.getIIOPStub(result), method.getReturnType()) : result;
      } catch (InvocationTargetException e) {
        // Unwraps the exception so the caller sees the bean's own exception, not
        // InvocationTargetException.
        throw e.getTargetException();
      }
    }

    public Remote getTarget() {
      return target;
    }

    public org.omg.CORBA.Object thisObject() {
      return _this_object();
    }

    public void deactivate() {
    }

    public org.omg.CORBA.ORB orb() {
      return _orb();
    }

    /**
     * The ORB must be a CORBA_2_3 ORB; set_delegate binds this servant to it.
     */
    public void orb(org.omg.CORBA.ORB orb) {
      ((org.omg.CORBA_2_3.ORB) orb).set_delegate(this);
    }
  }
}
