package solberel.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote view of an RMIBroker: the invoker of a system, and the invocation of a call.
 */
public interface RMIBrokerRemote extends Remote
{
  public Object getInvoker(int system) throws RemoteException;

  public Object invoke(Invocation invocation) throws RemoteException, Exception;
}
