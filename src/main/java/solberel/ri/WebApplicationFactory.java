/*
 * Extends the jrun web application factory with RI deployment descriptors. After the base factory
 * creates the web application service, create reads an RI runtime descriptor. From it, create sets
 * the context path and binds EJB, resource and resource-env references on the service's web
 * metadata. Any failure destroys the service and surfaces as a DeploymentException. getResource
 * falls back to the directory that contains the archive and caches what it finds there.
 */
package solberel.ri;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Properties;

import jrun.deployment.DeploymentException;
import jrun.servlet.WebApplicationService;
import jrun.servlet.metadata.WebAppMetaData;

import solberel.ri.metadata.J2EERISpecificInformationMetaData;
import solberel.ri.metadata.WebMetaData;
import solberel.util.JRunURLClassLoader;
import solberel.util.PropertiesUtil;
import solberel.util.RB;

public class WebApplicationFactory
    extends jrun.servlet.WebApplicationFactory
    implements WebApplicationFactoryMBean
{

    public Collection create(URL            source,
                             String        deploymentOrigin,
                             String     fileName,
                             URL            altDDURL,
                             String           contextRoot,
                             String               earName)
    throws DeploymentException
    {
        Collection coll = super.create(source, deploymentOrigin, fileName, altDDURL, contextRoot, earName);

        String sourcePath = source.toString();
        String deployPath = null;

        // deployPath is the directory prefix with its trailing slash. It is taken from the source
        // when the source is the deployment origin, and from the origin otherwise. For example,
        // origin file:/deploy/app.ear gives file:/deploy/.
        if (sourcePath.equals(deploymentOrigin)) {
            deployPath = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1);
        } else {
            deployPath = deploymentOrigin.substring(0, deploymentOrigin.lastIndexOf("/") + 1);
        }

        // The service to configure is the first element returned by the base create.
        WebApplicationService svc = (WebApplicationService) coll.iterator().next();

        try {
            // take append xml file name and create a loader
            // to find and load the context path from it.
            URL deployURL = new URL(deployPath);
            ClassLoader loader = new URLClassLoader( new URL[] { deployURL });
            // Drops the last four characters, which are the extension. For example, "shop.war"
            // becomes "shop.runtime.xml", looked up in the deploy directory.
            String riDescriptorName = fileName.substring(0, fileName.length()-4)
                                     + ".runtime.xml";
            URL riDescriptorURL = loader.getResource(riDescriptorName);
      
            if ( riDescriptorURL == null ) {
              // maybe this is the ear file
              loader = new JRunURLClassLoader( new URL[] { new URL( deploymentOrigin ) }, null );
              riDescriptorURL = loader.getResource("META-INF/sun-j2ee-ri.xml");
            } 
            
            J2EERISpecificInformationMetaData j2eeMetaData = new J2EERISpecificInformationMetaData(); 
            j2eeMetaData.importXML(riDescriptorURL);
            
            WebAppMetaData webMeta = svc.getWebAppMetaData();

            // now, set the server descriptor info
            WebMetaData metaData = j2eeMetaData.getWebByModuleName(fileName);
    
            if ( metaData == null ) {
                // maybe was not set the module name, let's try the display name
                String dispName = webMeta.getDisplayName();
                metaData = j2eeMetaData.getWebByDisplayName(dispName);
            }
            if ( metaData == null ) {
                throw new DeploymentException(RB.getString(this, "WebApplicationFactory.NoMetaData", 
                                      fileName));
            }

            String jbCtxPath = metaData.getContextRoot();
    
            // A leading slash is added when missing. For example, "shop" becomes "/shop".
            if ( jbCtxPath.charAt(0) != '/') {
                jbCtxPath = '/' + jbCtxPath;
            }

            svc.setContextPath(jbCtxPath);
            FactoryUtil.createEJBRefBindings(metaData, webMeta, getLogger());
            FactoryUtil.createResourceRefBindings(metaData, webMeta, getLogger());
            FactoryUtil.createResourceEnvRefBindings(metaData, webMeta, getLogger());

            return coll;
        } catch (Exception e) {
        	
            // The service created by the base factory is destroyed so a partly configured
            // application is not left behind. A failure during destroy is only logged.
            if (svc != null) {
                try {
                    svc.destroy();
                } catch (Exception ex) {
                    getLogger().logError(ex);
                }
            }
            
            String msg = RB.getString(this,
                "EnterpriseApplicationFactory.CouldNotDeploy",
                source.toString());

            // An existing DeploymentException keeps its original messages and gains the
            // deploy-failure message. Any other exception is wrapped.
            if (e instanceof DeploymentException) {
                DeploymentException de = (DeploymentException)e;
                de.addMessage(msg);
                throw de;
            }

            throw new DeploymentException(msg, e);
        }
    }

    /**
     * The fallback runs only when the base lookup finds nothing. It searches the directory that
     * holds the archive for filepath, after dynamic variables in filepath have been expanded.
     */
    public URL getResource(URL root, String filepath) {
        URL retURL = super.getResource(root, filepath);

        // if we couldn't find it via the normal mechanism, then look in the directory containing the archive
        if ( retURL == null ) {
            String jbossFingerPrint = null;
            String rootFile = root.getFile();
            
            Properties props = new Properties();
            // For a .war root, warFileName is the archive's base name. For example, root file
            // /deploy/shop.war gives "shop"; other roots expand with no properties.
            if (rootFile.endsWith(".war")) {  
                props.setProperty("warFileName", rootFile.substring(rootFile.lastIndexOf("/") + 1, rootFile.length()-4));
            }
            jbossFingerPrint = PropertiesUtil.expandDynamicVariables(filepath, null, props);

            // look for this file in the directory containing the archive
            String rootContext = root.toString();
            // The directory prefix keeps its trailing slash so that URLClassLoader treats it as a
            // directory.
            String servicesContext = rootContext.substring(0, rootContext.lastIndexOf("/")+1);
            try {
                URL servicesURL = new URL(servicesContext);
                ClassLoader jbossLoader = new URLClassLoader( new URL[] { servicesURL });
                retURL = jbossLoader.getResource(jbossFingerPrint);
            } catch (MalformedURLException ex) {
                String msg = RB.getString(this,
                    "WebApplicationFactory.ContainsFailed", servicesContext, jbossFingerPrint);
                // A malformed directory URL is logged, and the method then returns null.
                getLogger().logError(msg, ex);
            }
            
            // now that we have it, cache it
            if ( retURL != null ) {
                // Found resources are cached under the archive root.
                cacheResource( root, retURL );
            }
        }

        return retURL;
    }
}
