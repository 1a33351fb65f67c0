package jrun.jms.core.server;

import javax.naming.Context;

/**
 * A transport of the JMS server, created by JMSCoreService from the class a &lt;transport&gt;
 * names: it gets ready to take connections, then binds its connection factories.
 */
public interface JmsServerIfc {

  /**
   * Runs first: RMI's stub and TCPIP's bound port are set here, then bound.
   */
  public void init() throws FailedToInitialiseServerException;

  public void bindConnectionFactories(Context context) throws FailedToBindFactoriesException;
}
