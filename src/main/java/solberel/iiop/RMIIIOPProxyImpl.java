package solberel.iiop;

import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

/**
 * An EJB home or object exported over IIOP: holds the client proxy (ClientInvocationHandlerImpl)
 * the calls go to.
 */
public class RMIIIOPProxyImpl extends PortableRemoteObject implements RMIIIOPProxy {
  private Object proxy;

  public RMIIIOPProxyImpl(Object proxy) throws RemoteException {
    this.proxy = proxy;
  }

  public Object getProxy() {
    return proxy;
  }
}
