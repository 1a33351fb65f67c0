package jrun.servlet.metadata.jrunweb;

import solberel.xml.XMLMetaData;

/**
 * A web application's WEB-INF/jrun-web.xml (&lt;jrun-web-app&gt;): here its context root.
 */
public class JRunWebAppMetaData extends XMLMetaData {
  private String contextRoot;

  public String getContextRoot() {
    return contextRoot;
  }

  public void setContextRoot(String contextRoot) {
    this.contextRoot = contextRoot;
    sync();
  }
}
