/*
 * Abstract ServicePartition that is also a JMSService; its restart, resume and suspend do nothing
 * unless a subclass overrides them.
 */
package jrun.jms.core.util;

import solberel.kernel.ServiceException;
import solberel.kernel.ServicePartition;

public abstract class JMSServicePartition extends ServicePartition
  implements JMSServicePartitionMBean, JMSService {

  public void restart() throws ServiceException {}
  public void resume() throws ServiceException {}
  public void suspend() throws ServiceException {}

}
