package jrun.servlet.metadata;

import jrun.j2ee.metadata.ServerJ2EEMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;

/**
 * A web application's WEB-INF/web.xml (&lt;web-app&gt;): its display name, environment entries and
 * references, and beside it the JRun settings of its WEB-INF/jrun-web.xml.
 */
public class WebAppMetaData extends ServerJ2EEMetaData
{
  /**
   * Transient: the jrun-web.xml settings are not serialized with the web.xml data and come back
   * null after deserialization.
   */
  private transient JRunWebAppMetaData jrunMetaData;

  public JRunWebAppMetaData getJRunMetaData()
  {
    return jrunMetaData;
  }

  public void setJRunMetaData(JRunWebAppMetaData jrunMetaData)
  {
    this.jrunMetaData = jrunMetaData;
  }
}
