/*
 * Restricts a JRun enterprise application factory to applications that this package's own rules
 * accept. The constructor points it at the JRun 3.X EJB and web factories by name. getResource
 * imports the application metadata found by the superclass and resolves each module's location,
 * either extracted from an .ear or relative to the deployment URL. It asks the named EJB factory
 * whether it accepts an EJB module, or looks for webapp.properties near a web module, and returns
 * the superclass's URL after any acceptance, otherwise null.
 */
package solberel.jrun3;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;

import javax.management.ObjectInstance;

import jrun.ea.metadata.ApplicationMetaData;
import jrun.ea.metadata.ModuleMetaData;
import jrun.ea.metadata.WebMetaData;

import solberel.util.URLUtil;

/**
 * EnterpriseApplicationFactory.
 *
 * <p> Accepts an application when one of its EJB modules is accepted by the
 * EJB container factory, or when a WEB-INF/webapp.properties is found for one
 * of its web modules.
 *
 */
public class EnterpriseApplicationFactory extends jrun.ea.EnterpriseApplicationFactory implements EnterpriseApplicationFactoryMBean {

  public EnterpriseApplicationFactory() {
    // getResource looks the EJB factory up by this name.
    setEJBContainerFactoryName(EJBContainerFactoryMBean.OBJECT_NAME);
    setWebApplicationFactoryName(WebApplicationFactoryMBean.OBJECT_NAME);
  }

  public URL getResource(URL deploymentFileURL, String finger) {
    URL returnURL = null;
    // The superclass's result is imported as the application descriptor; when it is null nothing
    // is examined.
    URL orig = super.getResource(deploymentFileURL, finger);
    if (orig != null) {
      try {
        ApplicationMetaData applicationMetaData = new ApplicationMetaData();
        applicationMetaData.importXML(orig);
        Iterator modules = applicationMetaData.getModules();
        while (modules.hasNext()) {
          ModuleMetaData moduleMetaData = (ModuleMetaData)modules.next();
          if (moduleMetaData.getEJB() != null) {
            String ejbModuleName;
            URL url;
            // A packed .ear needs the module extracted to the temporary directory; otherwise the
            // module path is resolved against the deployment URL.
            if (deploymentFileURL.toString().endsWith(".ear")) {
              ejbModuleName = moduleMetaData.getEJB();
              url = URLUtil.getNestedFile(deploymentFileURL, ejbModuleName, getTemporaryDirectory());
            } else {
              ejbModuleName = URLUtil.uriSlash(moduleMetaData.getEJB());
              url = new URL(deploymentFileURL, ejbModuleName);
            }

            // The factory is looked up under the JRun 3.X EJB name set in the constructor and
            // invoked with the module URL and the standard descriptor path.
            ObjectInstance containerFactory = findObjectInstance(getEJBContainerFactoryName(), true);
            Object[] params = { url, "META-INF/ejb-jar.xml" };
            String[] signature = { "java.net.URL", "java.lang.String" };
            URL ejbJarURL = (URL)invokeMethod(containerFactory.getObjectName(), "getResource", params, signature);
            // One accepted EJB module is enough, so the loop stops here.
            if (ejbJarURL != null) {
              returnURL = orig;
              break;
            }
          } else if (moduleMetaData.getWebMetaData() != null) { // Search for webapp.properties
            WebMetaData webMetaData = moduleMetaData.getWebMetaData();
            URL url;
            if (deploymentFileURL.toString().endsWith(".ear")) {
              String webModuleName = webMetaData.getWebURI();
              url = URLUtil.getNestedFile(deploymentFileURL, webModuleName, getTemporaryDirectory());
            } else {
              String webModuleName = webMetaData.getWebURI();
              webModuleName = URLUtil.uriSlash(webModuleName);
              url = new URL(deploymentFileURL, webModuleName);
              url = makeCopyIfNecessary(url);
            }
            String urlString = url.toString();
            // Cutting after the last slash keeps file:/d/app/web/ unchanged but turns
            // file:/d/app/web.war into file:/d/app/, so the search root is that enclosing
            // directory.
            String directoryString = urlString.substring(0, urlString.lastIndexOf("/") + 1);
            URL directoryURL = new URL(directoryString);
            // The default parent is the system class loader, which getResource consults before
            // directoryURL.
            ClassLoader cl = new URLClassLoader(new URL[] { directoryURL });
            URL webappProperties = cl.getResource("WEB-INF/webapp.properties");
            if (webappProperties != null) {
              // The loop goes on after a match here, but returnURL stays set to orig.
              returnURL = orig;
            }
          }
        }
      } catch (Exception e) {
        // Any failure is logged and returnURL keeps whatever value it had reached.
        getLogger().logError(e.getMessage(), e);
      }
    }
    return returnURL;
  }

}
