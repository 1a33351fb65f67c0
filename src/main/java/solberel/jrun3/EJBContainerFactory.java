/*
 * Narrows a JRun EJB container factory to older deployments and changes how their metadata is
 * loaded. getResource opens the jar's ejb-jar.xml and accepts the deployment only under the rule
 * in its comment, returning null otherwise or on any error. loadEJBJarMetaData finds a descriptor,
 * builds metadata with a persistence context and a default 2.0 DTD identity, imports the standard
 * and JRun descriptors, forces every entity bean to CMP 1.x and then initialises. When persistence
 * is enabled, both descriptors are stored afterwards even if initialisation failed.
 */
package solberel.jrun3;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;

import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EnterpriseBeansMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.jrun.JRunEJBJarMetaData;
import jrun.j2ee.metadata.EnvEntryMetaData;

import solberel.util.FileUtils;
import solberel.util.NullClassLoader;
import solberel.util.RB;
import solberel.util.XMLReader;
import solberel.xml.PersistenceContext;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * EJBContainerFactory.
 *
 */
public class EJBContainerFactory extends jrun.ejb.EJBContainerFactory implements EJBContainerFactoryMBean {

  /*
   * Accepts the deployment only if its ejb-jar.xml declares an EJB 1.1 DTD,
   * or has no DOCTYPE and some bean has an env entry starting with "ejipt".
   */
  public URL getResource(URL deploymentFile, String prefix) {
    URL result = null;
    // The superclass must find the resource first; if it does not, nothing is parsed and null is
    // returned.
    URL resource = super.getResource(deploymentFile, prefix);
    if (resource != null) {
      try {
        // A null parent means the bootstrap loader is the only one consulted before the deployment
        // file, so an ejb-jar.xml on the application class path is not picked up.
        ClassLoader classLoader = new URLClassLoader(new URL[] { deploymentFile }, null);
        URL descriptorURL = getResource(deploymentFile, classLoader, "META-INF/ejb-jar.xml");
        XMLReader xmlReader = createXMLReader(); 
        Document document = xmlReader.parse(descriptorURL);
        DocumentType documentType = document.getDoctype();
        if (documentType != null) {
          String publicID = documentType.getPublicId();
          // Two spellings of the 1.1 public ID are accepted, with and without the space in
          // Enterprise JavaBeans; a 2.0 DOCTYPE is rejected.
          if (publicID != null && (publicID.equals("-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN") || (publicID.equals("-//Sun Microsystems, Inc.//DTD EnterpriseJavaBeans 1.1//EN")))) {
            result = resource;
          }
        } else {
          // With no DOCTYPE, the descriptor is imported as metadata so that each bean's env
          // entries can be read.
          EJBJarMetaData ejbJarMetaData = new EJBJarMetaData(getTemporaryDirectory());
          ejbJarMetaData.importXML(descriptorURL);
          Iterator i = ejbJarMetaData.getEnterpriseBeans();
          // The outer loop stops once a match sets result; the inner break only ends the current
          // bean's entries.
          for (/**/; i.hasNext() && result == null; /**/) {
            EJBMetaData ejbMetaData = (EJBMetaData)i.next();
            Iterator j = ejbMetaData.getEnvEntries();
            for (/**/; j.hasNext(); /**/) {
              EnvEntryMetaData envEntryMetaData = (EnvEntryMetaData) j.next();
              if (envEntryMetaData.getEnvEntryName().startsWith("ejipt")) {
                result = resource;
                break;
              }
            }
          }
        }
      } catch (Exception e) {
        // Any exception while parsing or importing is logged and leaves result null, which rejects
        // the deployment.
        getLogger().logError(e.getMessage(), e);
      }
    }
    return result;
  }

  /**
   * Loads the EJB jar metadata and forces the CMP version of every
   * entity bean to "1.x".
   */
  protected EJBJarMetaData loadEJBJarMetaData(URL autoDeployDir, String finger, String prefix, URL altDD) throws DeploymentException {

    EJBJarMetaData ejbJarMetaData = null;
    try {
      URLClassLoader classLoader = new URLClassLoader(new URL[] { autoDeployDir }, NullClassLoader.getNullClassLoader());
      String extention = FileUtils.extractPrefix(prefix);
      URL descriptorURL = getResource(autoDeployDir, classLoader, extention + ".ejb.xml");

      // Lookup order is the prefix-named .ejb.xml file, then the supplied altDD, then
      // META-INF/ejb-jar.xml; only that last case throws when nothing is found.
      if (descriptorURL == null) {
        if (altDD == null) {
          descriptorURL = getResource(autoDeployDir, classLoader, "META-INF/ejb-jar.xml");
          if (descriptorURL == null) {
            throw new DeploymentFileNotFoundException("META-INF/ejb-jar.xml");
          }
        } else {
          descriptorURL = altDD;
        }
      }

      cacheResource(autoDeployDir, descriptorURL);
      ejbJarMetaData = new EJBJarMetaData(getTemporaryDirectory());

      // construct persistence context
      PersistenceContext persistenceContext = new PersistenceContext(autoDeployDir, descriptorURL, finger, prefix, "META-INF/ejb-jar.xml", ".ejb.xml");
      ejbJarMetaData.setPersistenceContext(persistenceContext);

      // Default EJB version
      ejbJarMetaData.setPublicID("-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN");
      ejbJarMetaData.setSystemID("http://java.sun.com/dtd/ejb-jar_2_0.dtd");

      ejbJarMetaData.importXML(descriptorURL);

      // Import JRun specific deployment
      loadJRunEJBJarMetaData(autoDeployDir, finger, prefix, ejbJarMetaData);

      // Runs after both imports, so the forced 1.x value is the one init sees.
      updateCMPVersions(ejbJarMetaData);

      // The finally block persists even when init throws; its own errors are only logged, so an
      // init exception still propagates.
      try {
        // Initialize container metadata
        ejbJarMetaData.init();
      } finally {
        // persist EJBJarMetaData and JRunEJBJarMetaData
        if (isPersistXML()) {
          // Store ejb-jar.xml
          try {
            persistenceContext.persist();
          } catch (Exception e) {
            getLogger().logError(e);
          }

          // Store JRun specific deployment
          try {
            JRunEJBJarMetaData metaData = ejbJarMetaData.getJRunEJBJarMetaData();
            PersistenceContext jrunPersistenceContext = metaData.getPersistenceContext();
            jrunPersistenceContext.persist();
          } catch (Exception e) {
            getLogger().logError(e);
          }
        }
      }

      return ejbJarMetaData;

    } catch (Exception e) {
      // Every failure leaves as a DeploymentException naming the directory: an existing one gets
      // the message added and is rethrown, and any other exception is wrapped.
      String message = RB.getString(this, "EJBContainerFactory.CouldNotDeploy", autoDeployDir.toString());
      if (e instanceof DeploymentException) {
        DeploymentException de = (DeploymentException) e;
        de.addMessage(message);
        throw de;
      }

      throw new DeploymentException(message, e);
    }

  }

  /**
   * Sets the CMPVersion of every entity bean to "1.x".
   */
  private void updateCMPVersions(EJBJarMetaData ejbJarMetaData) {

    // Touches only entity beans, so other bean types keep the versions read from the descriptors.
    EnterpriseBeansMetaData enterpriseBeansMetaData = ejbJarMetaData.getEnterpriseBeansMetaData();
    Iterator metaDataList = enterpriseBeansMetaData.getEntities();
    while (metaDataList.hasNext()) {
      EntityMetaData entityMetaData = (EntityMetaData) metaDataList.next();
      entityMetaData.setCMPVersion("1.x");
    }

  }

}
