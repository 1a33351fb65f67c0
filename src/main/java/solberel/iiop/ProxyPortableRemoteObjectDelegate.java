package solberel.iiop;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;

/**
 * The javax.rmi.PortableRemoteObject delegate ORBManager names: the stub of an EJB client proxy
 * is the IIOP stub of its server (ORBManager.getIIOPStub).
 */
public class ProxyPortableRemoteObjectDelegate extends com.sun.corba.ee.impl.javax.rmi.PortableRemoteObject {
  public Remote toStub(Remote obj) throws NoSuchObjectException {
    // An EJB client proxy has no stub of its own, so its server's IIOP stub stands in for it.
    // Other objects go to the usual delegate.
    return ProxyUtilDelegate.isEJBProxy(obj) ? (Remote) ORBManager.getIIOPStub(obj) : super.toStub(obj);
  }
}
