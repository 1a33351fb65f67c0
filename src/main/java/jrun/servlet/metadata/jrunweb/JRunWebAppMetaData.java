/*
 * Holds a jrun-web.xml's context root, session config and virtual mappings; the mappings are kept
 * in a list that starts empty.
 */
package jrun.servlet.metadata.jrunweb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * A web application's WEB-INF/jrun-web.xml (&lt;jrun-web-app&gt;): its context root, session
 * settings and virtual path mappings.
 */
public class JRunWebAppMetaData extends XMLMetaData {
  private String contextRoot;
  private SessionConfigMetaData sessionConfigMetaData;
  private List virtualMappingMetaData = new ArrayList();

  /**
   * WebApplicationFactory reads this when no context root is passed in; when it is null the
   * factory falls back to the module's folder name, and either way the factory adds a leading
   * slash.
   */
  public String getContextRoot() {
    return contextRoot;
  }

  public void setContextRoot(String contextRoot) {
    this.contextRoot = contextRoot;
    sync();
  }

  public SessionConfigMetaData getSessionConfigMetaData() {
    return sessionConfigMetaData;
  }

  public void addVirtualMapping(VirtualMappingMetaData mapping) {
    mapping.setParent(this);
  }

  public Iterator getVirtualMappings() {
    return virtualMappingMetaData.iterator();
  }
}
