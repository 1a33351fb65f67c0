/*
 * Adds restart, resume and suspend lifecycle operations to Service, each able to throw
 * ServiceException.
 */
package jrun.jms.core.util;

import solberel.kernel.Service;
import solberel.kernel.ServiceException;

public interface JMSService extends Service {
  public void restart() throws ServiceException;
  public void resume() throws ServiceException;
  public void suspend() throws ServiceException;
}
