package jrun.jms.core.kernel;

import java.rmi.Remote;

/**
 * A JmsInvoker reached over RMI: the server of the RMI transport, and the listeners of its
 * clients' sessions in their VM.
 */
public interface JmsRemoteInvokerIfc extends Remote {

  /**
   * @param request {target id, method name, parameter types, arguments}
   */
  public Object invoke(Object[] request) throws Exception;
}
