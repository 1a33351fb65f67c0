package jrun.ejb.invocation;

import jrun.ejb.EJBContainer;

/**
 * A way calls come into containers: in this VM, from another VM through RMI, or from JMS.
 */
public interface InvocationProxy
{
  /**
   * Registers a container to receive the calls that come in this way.
   */
  public void addContainer(EJBContainer container);
}
