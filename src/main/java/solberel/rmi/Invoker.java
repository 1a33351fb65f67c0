package solberel.rmi;

/**
 * The receiving side of one system of invocations of an RMIBroker.
 */
public interface Invoker
{
  /**
   * The broker returns the result and passes any exception to the caller unchanged.
   */
  public Object invoke(Invocation invocation) throws Exception;
}
