package solberel.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import solberel.cluster.ClusterableService;

/**
 * Remote view of an RMIBroker: the invoker of a system, and the invocation of a call; to the
 * cluster's other servers it is the server's ClusterableService.
 */
public interface RMIBrokerRemote extends Remote, ClusterableService
{
  /**
   * Null for a system with no invoker.
   */
  public Object getInvoker(int system) throws RemoteException;

  /**
   * Exceptions thrown by the system's invoker reach the caller unchanged.
   */
  public Object invoke(Invocation invocation) throws RemoteException, Exception;

  /** ClusterableService's, declared here so that RMI takes it for a remote method. */
  public Object invoke(Object invocation) throws RemoteException, Exception;
}
