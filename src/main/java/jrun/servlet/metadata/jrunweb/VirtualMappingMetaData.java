package jrun.servlet.metadata.jrunweb;

import solberel.xml.XMLMetaData;

/**
 * A &lt;virtual-mapping&gt; of jrun-web.xml: a resource path of the web application served from a
 * path of the file system.
 */
public class VirtualMappingMetaData extends XMLMetaData {
  private String resourcePath;
  private String systemPath;

  public String getResourcePath() {
    return resourcePath;
  }

  /**
   * A plain setter that does not call sync, unlike JRunWebAppMetaData.setContextRoot.
   */
  public void setResourcePath(String value) {
    resourcePath = value;
  }

  public String getSystemPath() {
    return systemPath;
  }

  public void setSystemPath(String value) {
    systemPath = value;
  }
}
