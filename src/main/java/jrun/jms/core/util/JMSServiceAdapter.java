/*
 * Abstract ServiceAdapter that is also a JMSService. It holds an XMLMetaData reference set through
 * setMetaData and has no-op restart, resume and suspend that subclasses may override.
 */
package jrun.jms.core.util;

import solberel.kernel.ServiceAdapter;
import solberel.kernel.ServiceException;
import solberel.xml.XMLMetaData;

public abstract class JMSServiceAdapter extends ServiceAdapter
  implements JMSServiceAdapterMBean, JMSService {

  private XMLMetaData m_metaData = null;

  public void setMetaData(XMLMetaData _metaData) {
    m_metaData = _metaData;
  }

  public XMLMetaData getMetaData() {
    return m_metaData;
  }

  public void restart() throws ServiceException {}
  public void resume() throws ServiceException {}
  public void suspend() throws ServiceException {}

}
