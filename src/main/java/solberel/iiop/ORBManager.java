/*
 * Static entry point to the ORB that forwards each call to an ORBManagerDelegate, which
 * initDelegate loads by class name. start must run first. It sets the system properties that
 * select the ORB, PortableRemoteObject, Util and socket factory classes and the ORB initializer,
 * and then builds the delegate. Before that, destroy, isLocal and the bind calls do nothing and
 * getORB falls back to a plain ORB.init. The other forwarding calls dereference the null delegate.
 */
package solberel.iiop;

import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.util.Set;

import javax.rmi.PortableRemoteObject;

import jrun.ejb.invocation.ClientInvocationHandlerImpl;

import org.omg.CORBA.ORB;

public class ORBManager {
  private static ORBManagerDelegate delegate;
  public static ORB orb;

  /**
   * Synchronized, with a null check, so concurrent starts build a single delegate.
   */
  private synchronized static void initDelegate() {
    if (delegate == null) {
      // Set before the delegate is built, since ORB.init and the javax.rmi.CORBA classes read
      // these properties when they first load.
      System.setProperty("org.omg.CORBA.ORBClass" ,"solberel.iiop.POAEJBORB");
      System.setProperty("org.omg.CORBA.ORBSingletonClass" ,"com.sun.corba.ee.internal.corba.ORBSingleton");
      System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass","solberel.iiop.ProxyPortableRemoteObjectDelegate");
      System.setProperty("javax.rmi.CORBA.UtilClass","solberel.iiop.ProxyUtilDelegate");
      System.setProperty("com.sun.CORBA.connection.ORBSocketFactoryClass","solberel.iiop.IIOPSSLSocketFactory");
      // Under the standard ORBInitializerClass prefix, the property name alone registers
      // J2EEInitializer; its value is not used.
      System.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.solberel.iiop.J2EEInitializer", "");

      try {
        Class delegateClass = Class.forName("solberel.iiop.ORBManagerDelegateImpl");
      	delegate = (ORBManagerDelegate)delegateClass.newInstance();
      }
      catch (ClassNotFoundException cnfe) {
        // A missing implementation class becomes an Error; the two other reflective failures leave
        // delegate null.
        throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
      }
      catch (InstantiationException ie) {
      }
      catch (IllegalAccessException iae) {
      }

    }
  }

  public static void start(int AcceptorORBPortNumber) throws Exception {
    initDelegate();
    // Each call starts the delegate again; only its creation is guarded.
    delegate.start(AcceptorORBPortNumber);

  }

  public static void destroy() {
    if (delegate != null) {
      delegate.destroy();
    }
  }

  public static boolean isEJBPOA(java.lang.Object id) {
    return delegate.isEJBPOA(id);
  }

  /**Check if a request can be processed locally
  (i.e. co-located)
  @param  effective_target The object to obtain information about
  @return true if the target is local, false if not or no delegate exists.  */
  public static boolean isLocal(org.omg.CORBA.Object effective_target) {
    if(delegate != null) {
      return delegate.isLocal(effective_target);
      }

    return false;
    }

  /**
   * With a delegate, the cached orb is refreshed from it on every call; without one, ORB.init runs
   * once and its result is kept.
   */
  public static synchronized ORB getORB() {
    if (delegate != null) {
      orb = delegate.getORB();
    } else if (orb == null) {
      orb = ORB.init((String[]) null, null);
    }
    return orb;
  }
  /**
   * obj must be a java.lang.reflect.Proxy whose handler is a ClientInvocationHandlerImpl, and the
   * stub used is the first of that handler's available servers.
   */
  public static java.lang.Object getIIOPStub (java.lang.Object obj) {
        ClientInvocationHandlerImpl cihi =
            (ClientInvocationHandlerImpl) Proxy.getInvocationHandler(obj);
        java.lang.Object stub = cihi.getAvailableServers().get(0);
        try {
            // Give Collocated Solution a try
            obj =
                PortableRemoteObject.narrow(stub, RMIIIOPProxy.class);
        } catch (ClassCastException cce) {
            // not collocated: the proxy's own IIOP reference, made on its first use under its
            // subsystem and id
            String name = cihi.getSubsystem() + (cihi.getID() == null ? "" : "/" + cihi.getID());
            // Example: subsystem orders with id 42 gives the name orders/42, and a null id gives
            // just orders.
            try {
                try {
                    obj = getIIOPReference(name);
                } catch (org.omg.PortableServer.POAPackage.ObjectNotActive ona) {
                    // ObjectNotActive means no reference exists under the name yet. obj is still
                    // the original proxy here because narrow threw before assigning, so the proxy
                    // becomes the wrapped target.
                    obj = createIIOPEJBReference(name, new RMIIIOPProxyImpl(obj));
                }
            } catch (Exception e) {
                // Any failure in lookup or creation reaches the caller as a CORBA MARSHAL
                // exception.
                throw new org.omg.CORBA.MARSHAL(e.toString());
            }
        }
     return obj;
  }

  public static void unbindIIOPObject(String name)
      throws Exception {
    if (delegate != null) {
      delegate.unbindIIOPObject(name);
    }
  }

  public static void bindIIOPReference(String name, java.lang.Object obj)
      throws Exception {
    if (delegate != null) {
      delegate.bindIIOPReference(name, obj);
    }
  }

  public static void rebindIIOPReference(String name, java.lang.Object obj)
      throws Exception {
    if (delegate != null) {
      delegate.rebindIIOPReference(name, obj);
    }
  }

  public static java.lang.Object getIIOPReference(String name)
      throws Exception {
    return delegate.getIIOPReference(name);
  }

  public static Set getIORDescriptors(byte[] object_id) {
    return delegate.getIORDescriptors(object_id);
  }

  public static java.lang.Object createIIOPEJBReference(String name, Remote pro)
      throws Exception {
    return delegate.createIIOPEJBReference(name, pro);
  }
}
