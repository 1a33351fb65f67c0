package solberel.jrun3;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jrun.deployment.DeploymentException;
import jrun.servlet.WebApplicationService;
import jrun.servlet.metadata.jrunweb.CookieConfigMetaData;
import jrun.servlet.metadata.jrunweb.InitParamMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;
import jrun.servlet.metadata.jrunweb.PersistenceConfigMetaData;
import jrun.servlet.metadata.jrunweb.SessionConfigMetaData;
import jrun.servlet.metadata.jrunweb.VirtualMappingMetaData;

import solberel.util.OrderedProperties;
import solberel.util.PropertiesUtil;
import solberel.util.RB;

/**
 * Creates WebApplications with JRun3.x specific configuration information from 
 * configuration directories with WEB-INF/web.xml and other files, such as WEB-INF/webapp.properties.
 * 
 * @see jrun.servlet.WebApplicationFactory
 */
public class WebApplicationFactory extends jrun.servlet.WebApplicationFactory implements WebApplicationFactoryMBean
{
  /**
   * Creates the web application through the superclass and then applies
   * the settings found in WEB-INF/webapp.properties, if that file exists.
   *
   * @param url the URL to the web application directory.
   * @param deploymentOrigin URL that stored the deployment.
   * @param webModuleName the name of the war in the ear.  
   * Null if this is standalone.
   * @param altDDURL URL to alternative deployment descriptor.
   * @param contextRoot Context root override of the web app
   * @param earName the name of the ear this deployment is
   * part of or null if there is no ear.
   * @exception DeploymentException if the web application could not be deployed successfully.
   */
  public Collection create(URL url, String deploymentOrigin, String webModuleName, URL altDDURL, String contextRoot, String earName) 
      throws DeploymentException 
  {
    // The superclass builds the application from web.xml; only the first element of the returned
    // collection is adjusted below, so the collection is assumed non-empty.
    Collection webApplicationCollection = super.create(url, deploymentOrigin, webModuleName, altDDURL, contextRoot, earName);
    //We now have a collection, there should be at least one            
    String urlString = url.toString();
    String urlDirectoryString = null;  
    // Properties are looked up relative to the directory holding the deployment, not the file
    // itself. For "file:/apps/shop/app.war" the base becomes "file:/apps/shop/", the trailing
    // slash kept so URLClassLoader treats it as a directory.
    if(urlString.equals(deploymentOrigin)) {
      urlDirectoryString = urlString.substring(0, urlString.lastIndexOf("/") + 1);  
    }
    else {
      urlDirectoryString = deploymentOrigin.substring(0, deploymentOrigin.lastIndexOf("/") + 1); 
    }
    WebApplicationService webApplicationService = (WebApplicationService) webApplicationCollection.iterator().next();
    try {      
      URL descriptorLocation = new URL(urlDirectoryString);
      // A throwaway loader rooted at that directory is used only to resolve
      // WEB-INF/webapp.properties against it.
      ClassLoader descriptorLoader = new URLClassLoader(new URL[] {descriptorLocation});
      URL webappPropsURL = descriptorLoader.getResource("WEB-INF/webapp.properties");
      if (webappPropsURL != null)
      {
        // We have a webapp.properties file, apply those settings. 
        OrderedProperties props = new OrderedProperties();

        // OrderedProperties keeps file order, so the unknown-key warning lists keys in the order
        // they were written.
        props.load(webappPropsURL.openStream());
        //Get the JRun3.x specific metadata; create its session config if there isn't one
        JRunWebAppMetaData jrunMetaData = webApplicationService.getWebAppMetaData().getJRunMetaData();
        // A session config created here is linked to its parent but not otherwise stored; any
        // settings on it are kept only if setParent attaches it.
        SessionConfigMetaData sessionData = jrunMetaData.getSessionConfigMetaData();          
        if(sessionData == null) {
          sessionData = new SessionConfigMetaData();
          sessionData.setParent(jrunMetaData);                  
        }
        //Now set the metadata based on the properties files to be used for configuration
        //during application startup                                                                                                                                                                                  
        setCookieConfig(sessionData, props);
        // Numeric values are parsed with Integer and Long constructors; a non-numeric value throws
        // NumberFormatException, which is handled by the catch below as a failed deployment.
        setPersistenceConfig(sessionData, props);
        setVirtualMappings(jrunMetaData, props);
      
        
        // If webapp properties has anything left that was not
        // consumed above, then we should complain about it
        Set keys = props.keySet();

        // Unknown keys only produce a warning; deployment still succeeds.
        if (keys.size() != 0)
        {
          StringBuffer sb = new StringBuffer();
          
          sb.append(RB.getString(this, "WebApplicationFactory.UnknownProperties", 
              webappPropsURL));

          Iterator iterator = keys.iterator();
          while (iterator.hasNext()) {
            sb.append(" '");
            sb.append(iterator.next().toString());
            sb.append("'");
          }   
          getLogger().logWarning(sb.toString());
        }
      }
    }
    catch (Exception e)
    {
      // Any failure while applying the properties destroys the already created application before
      // rethrowing; errors during destroy are logged so they do not hide the original cause.
      if (webApplicationService != null)
      {
        // Destroy to clean up any old allocated resources
        try
        {
          webApplicationService.destroy();
        }
        catch (Exception e2)
        {
          getLogger().logError(e2);
        }
      }

      String message = RB.getString(this,
        "EnterpriseApplicationFactory.CouldNotDeploy",
        url.toString());
      
      // An existing DeploymentException is rethrown with the extra message appended, keeping its
      // original type and detail; any other exception is wrapped.
      if (e instanceof DeploymentException)
      {
        DeploymentException de = (DeploymentException) e;
        de.addMessage(message);
        throw de;
      }
      
      throw new DeploymentException(message, e);
    }
    return webApplicationCollection;
  }

  ////////////////////////////////////////////////////////////////
  // Private Methods ///////////////////////////////////////////// 

  private void setVirtualMappings(JRunWebAppMetaData jrunMetaData, OrderedProperties props) {
    // Each child key under "webapp.path-mapping" becomes one virtual mapping from resource path to
    // system path, and the full key is removed so it is not reported as unknown.
    Properties mappings = PropertiesUtil.getChildren(props, "webapp.path-mapping");
    Iterator iterator = mappings.entrySet().iterator();
    while(iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      String resource = (String)entry.getKey();
      String system = (String)entry.getValue();
      VirtualMappingMetaData virtualData = new VirtualMappingMetaData();      
      virtualData.setResourcePath(resource);
      virtualData.setSystemPath(system);
      jrunMetaData.addVirtualMapping(virtualData);
      props.remove("webapp.path-mapping." + resource);
    }        
  }
  
  
  private void setPersistenceConfig(SessionConfigMetaData sessionData, OrderedProperties props) {
    //Get an existing PersistenceConfig metadata or create a new one
    PersistenceConfigMetaData persistenceData = sessionData.getPersistenceConfig();
    if(persistenceData == null) {
      persistenceData = new PersistenceConfigMetaData();
      persistenceData.setParent(sessionData);
    }      
    // Boolean values other than "true" (ignoring case) become false rather than failing.
    String propValue = getProp("session.persistence", props); 
    if(propValue != null) {
      persistenceData.setActive(new Boolean(propValue));
    }
    
    propValue = getProp("session.swapping", props); 
    if(propValue != null) {
      persistenceData.setSessionSwapping(new Boolean(propValue));      
    }
    
    propValue = getProp("session.swapinterval", props);
    if (propValue != null) {
      persistenceData.setSessionSwapInterval(new Long(propValue));
    }
    
    propValue = getProp("session.maxresident", props); 
    if(propValue != null) {
      persistenceData.setSessionMaxResident(new Integer(propValue));        
    }
        
    propValue = getProp("session.persistence.service", props);    
    if(propValue != null) {
      persistenceData.setPersistenceType(propValue);  
    }
    
    propValue = getProp("session.persistence.file.class", props);
    // Class names in the "allaire.jrun.session." package are skipped but still removed from props,
    // so they neither apply nor trigger the unknown-key warning.
    if(propValue != null && !propValue.startsWith("allaire.jrun.session.")) {      
      persistenceData.setPersistenceClass(propValue);
    }    
    propValue = getProp("session.persistence.file.path", props);
    if(propValue != null) {
      // File and JDBC options are passed as init params on the persistence config; every present
      // key adds a new param, without checking for an existing one of the same name.
      persistenceData.addInitParam(new InitParamMetaData("path", propValue, ""));
    }
    
    propValue = getProp("session.persistence.jdbc.JDBCSessionTable", props); 
    if(propValue != null) {
      persistenceData.addInitParam(new InitParamMetaData("JDBCSessionTable", propValue, ""));
    } 
    
    propValue = getProp("session.persistence.jdbc.JDBCSessionIDPrefix", props); 
    if(propValue != null) {
      persistenceData.addInitParam(new InitParamMetaData("JDBCSessionIDPrefix", propValue, ""));
    } 
    
    propValue = getProp("session.persistence.jdbc.JDBCSessionIDColumn", props);
    if(propValue != null) {
      persistenceData.addInitParam(new InitParamMetaData("JDBCSessionIDColumn", propValue, ""));
    } 

    propValue = getProp("session.persistence.jdbc.JDBCSessionDataColumn", props); 
    if(propValue != null) {
      persistenceData.addInitParam(new InitParamMetaData("JDBCSessionDataColumn", propValue, ""));
    }                
  }
  
  private void setCookieConfig(SessionConfigMetaData sessionData, OrderedProperties props) {
    //Get an existing CookieConfig metadata or create a new one    
    CookieConfigMetaData cookieData = sessionData.getCookieConfig();                               
    if(cookieData == null) {
      cookieData = new CookieConfigMetaData();
      cookieData.setParent(sessionData);
    }            
    String propValue = getProp("session.cookie.maxage", props); 
    if(propValue != null) {
      cookieData.setCookieMaxAge(new Integer(propValue));
    }
     
    propValue = getProp("session.cookie.secure", props); 
    if(propValue != null) {
      cookieData.setCookieSecure(new Boolean(propValue));
    }
    
    propValue = getProp("session.cookie.active", props); 
    if(propValue != null) {
      cookieData.setActive(new Boolean(propValue));
    }
    
    propValue = getProp("session.cookie.domain", props); 
    if(propValue != null) {
      cookieData.setCookieDomain(propValue);
    }
     
    propValue = getProp("session.cookie.comment", props);  
    if(propValue != null) {
      cookieData.setCookieComment(propValue);
    }
      
    propValue = getProp("session.cookie.path", props);  
    if(propValue != null) {
      cookieData.setCookiePath(propValue);
    }
    
    propValue = getProp("session.cookie.name", props); 
    if(propValue != null) {
      cookieData.setCookieName(propValue);
    }            
  }
  
  
  /**
   * Returns the trimmed value, or null when the key is absent or blank. Only non-blank keys are
   * removed, so a key set to an empty or whitespace-only value stays in props and is reported as
   * unknown.
   */
  private String getProp(String key, Properties props) {
    String value = props.getProperty(key);
    if (value != null)
    {
      value = value.trim();
      if (value.equals("")) 
      {
        value = null;        
      }
      else 
      {
        props.remove(key);        
      }
    }
    return value;
  }    
}
