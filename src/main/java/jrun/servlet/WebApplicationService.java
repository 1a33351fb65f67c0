package jrun.servlet;

import javax.management.ObjectName;

import jrun.j2ee.J2EEModule;
import jrun.servlet.metadata.WebAppMetaData;

/**
 * A deployed web application. The tree has no web server: serving HTTP is not rebuilt here. The
 * service keeps what the module factories need of the web module: its descriptors (web.xml with
 * jrun-web.xml), the class loader of WEB-INF/classes and WEB-INF/lib, and its context path.
 */
public class WebApplicationService extends J2EEModule
{
  private String contextPath;

  public WebAppMetaData getWebAppMetaData()
  {
    // The cast holds only while the metadata set on the service is a WebAppMetaData, as
    // WebApplicationFactory sets it.
    return (WebAppMetaData) getJ2EEMetaData();
  }

  public String getDisplayName()
  {
    return getWebAppMetaData().getDisplayName();
  }

  public String getContextPath()
  {
    return contextPath;
  }

  public void setContextPath(String value)
  {
    contextPath = value;
  }

  /** Also takes the service out of the MBeanServer it was registered with. */
  public void destroy() throws Exception
  {
    // The parent is destroyed first.
    super.destroy();
    ObjectName objectName = new ObjectName(getDomainName(), "service", getName());
    // Unregisters only when a server is present and the name is registered, so destroying a
    // service that was never registered, or already removed, does not throw.
    if (server != null && server.isRegistered(objectName))
      server.unregisterMBean(objectName);
  }
}
