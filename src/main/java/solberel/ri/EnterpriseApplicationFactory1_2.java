/*
 * Returns a requested resource from an application archive only when the archive's
 * META-INF/application.xml lists an EJB module whose META-INF/ejb-jar.xml the configured EJB
 * container factory MBean can locate, and returns null otherwise. The constructor stores that
 * factory's name. getResource later uses the name to find the MBean and call its getResource over
 * JMX. Any exception from parsing, URL building or the invocation is logged, and the method then
 * returns null.
 */
package solberel.ri;

import java.net.URL;
import java.util.Iterator;

import javax.management.ObjectInstance;

import jrun.ea.metadata.ApplicationMetaData;
import jrun.ea.metadata.ModuleMetaData;

import solberel.util.URLUtil;
import solberel.util.XMLReader;

public class EnterpriseApplicationFactory1_2
    extends EnterpriseApplicationFactory
    implements EnterpriseApplicationFactoryMBean
{
    public EnterpriseApplicationFactory1_2() {
        super();
        // getResource looks up the container factory MBean by this name, so it must be set before
        // any lookup runs.
        setEJBContainerFactoryName("RI J2EE 1.2 EJB Container Factory");
    }

    //  MBean Implementation,
    //  overrides EnterpriseApplicationFactory (base version)

    /**
      * Returns the resource only if the application.xml of the archive names an EJB module
      * whose ejb-jar.xml can be found by the EJB container factory; otherwise returns null.
      */
    public URL getResource(URL root, String filepath) {
        URL retURL = null;
        // The requested resource has to exist first; if the base lookup returns null, no
        // descriptor is parsed and null is returned.
        URL url = super.getResource(root, filepath);
        if (url != null) {
            try {
                URL appURL = super.getResource(root, "META-INF/application.xml");
                if (appURL != null) {
                    // A parse failure here throws into the catch below, so a malformed
                    // application.xml makes the lookup return null.
                    XMLReader reader = createXMLReader();
                    reader.parse(appURL);
                    ApplicationMetaData appMeta = new ApplicationMetaData();
                    appMeta.importXML(appURL);
                    Iterator modules = appMeta.getModules();
                    
                    while (modules.hasNext()) {
                        ModuleMetaData module = (ModuleMetaData) modules.next();
                        if (module.getEJB() != null) {
                            URL ejbJarURL = null;
                            // A packed .ear has its module extracted through URLUtil into the
                            // temporary directory. An exploded directory has the module URI
                            // resolved against the root instead.
                            if (root.toString().endsWith(".ear")) {
                                ejbJarURL = URLUtil.getNestedFile(root, module.getEJB(), getTemporaryDirectory()); 
                            } 
                            else {
                                String ejbURI = module.getEJB();
                                // The trailing slash makes the URL denote a directory. For
                                // example, root file:/apps/app/ and module "ejbs.jar" give
                                // file:/apps/app/ejbs.jar/.
                                if (!ejbURI.endsWith("/") && !ejbURI.endsWith("\\")) {
                                    ejbURI = ejbURI + "/";
                                }
                                ejbJarURL = new URL(root, ejbURI);
                            }
                            ObjectInstance factory = findObjectInstance(getEJBContainerFactoryName(), true);
                            Object [] params = new Object[] { ejbJarURL, 
                                "META-INF/ejb-jar.xml" };
                            String [] signature = new String [] { URL.class.getName(), String.class.getName() };
                            // The call goes through JMX by object name, with an explicit (URL,
                            // String) signature to select the factory's getResource overload.
                            retURL = (URL) invokeMethod(factory.getObjectName(), "getResource", params, signature);
                            if (retURL != null) {
                                // On success the caller gets its own requested resource, not the
                                // ejb-jar.xml URL. The loop stops at the first EJB module that is
                                // found.
                                retURL = url;
                                break;
                            }
                        }
                    } 
                }
            }
            catch (Exception e) {
                // retURL is non-null only just before the break, so any exception leaves it null.
                getLogger().logError(e.getMessage(), e);
            }
        }
        return retURL;
    }
}
