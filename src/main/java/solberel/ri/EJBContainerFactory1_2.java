package solberel.ri;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;

import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EnterpriseBeansMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.jrun.JRunEJBJarMetaData;

import solberel.util.NullClassLoader;
import solberel.util.RB;
import solberel.util.XMLReader;
import solberel.xml.PersistenceContext;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * Factory creating EJBContainers for deployment.
 */
public class EJBContainerFactory1_2 extends EJBContainerFactory implements EJBContainerFactoryMBean
{
	/**
	 * PUBLIC_ID for DTD of EJB container.
	 */
	private static final String PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN";
	
	/**
	 * Returns the resource only if the module's ejb-jar.xml uses the EJB 1.1 DTD.
	 */
	public URL getResource(URL key, String name)
	{
		// Stays null unless the module's ejb-jar.xml declares exactly the EJB 1.1 public ID, so
		// this factory only handles 1.1 modules.
		URL result = null;
		URL url = super.getResource(key, name);
		if (url != null)
		{
			try
			{
				// Determine type of DTD by public ID
				ClassLoader loader = new URLClassLoader(new URL[] { key }, null);
				// The parent is null, so only the module itself is searched for the descriptor.
				URL ejbJARURL = getResource(key, loader, "META-INF/ejb-jar.xml");
				if (ejbJARURL != null)
				{
					XMLReader reader = createXMLReader();
					Document document = reader.parse(ejbJARURL);
					DocumentType documentType = document.getDoctype();
					if (documentType != null)
					{
						String publicId = documentType.getPublicId();
						if (publicId != null)
						{
							if (publicId.equals(PUBLIC_ID))
								result = url;
						}
					}
				}
			}
			catch (Exception e)
			{
				// Parse failures are logged and the resource is treated as not found.
				getLogger().logError(e.getMessage(), e);
			}
		}
		return result;
	}
	
	/**
	 * Load EJB Deployment Descriptors from the specified URL.
	 * @return the EJBJarMetaData of the module
	 */
	protected EJBJarMetaData loadEJBJarMetaData(URL url, String deploymentOrigin, String ejbModuleName, URL altDDURL) throws DeploymentException
	{
		EJBJarMetaData ejbJARMetaData = null;

                try
                {
			// Find Deployment Descriptor
			URLClassLoader loader = new URLClassLoader(new URL[] { url }, NullClassLoader.getNullClassLoader());
			URL ejbJARURL;
                        if (altDDURL == null)
                        {
                                ejbJARURL = getResource(url, loader, "META-INF/ejb-jar.xml");
				if (ejbJARURL == null)
					throw new DeploymentFileNotFoundException("META-INF/ejb-jar.xml");
                        }
                        else
			{
				// An alternate descriptor replaces the one in the archive and is cached so later
				// lookups for this module find it.
				ejbJARURL = altDDURL;

				// make cache aware of location.
				cacheResource(url, ejbJARURL);
			}
                        // Parse Deployment Descriptor
			ejbJARMetaData = new EJBJarMetaData(getTemporaryDirectory());

                        PersistenceContext pc = new PersistenceContext(url, ejbJARURL, deploymentOrigin, ejbModuleName, "META-INF/ejb-jar.xml", ".ejb.xml");
			ejbJARMetaData.setPersistenceContext(pc);
                        
                        // The IDs say 2.0 although the input is a 1.1 descriptor, so any XML
                        // persisted later is written against the 2.0 DTD.
                        ejbJARMetaData.setPublicID("-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN");
                        ejbJARMetaData.setSystemID("http://java.sun.com/dtd/ejb-jar_2_0.dtd");
                        ejbJARMetaData.importXML(ejbJARURL);

			// Find JRun DD

			URL jrunEJBJarURL = getResource(url, loader, "META-INF/jrun-ejb-jar.xml");
			JRunEJBJarMetaData jrunEJBJarMetaData = new JRunEJBJarMetaData();
                        // The context is created even when jrunEJBJarURL is null, so a JRun
                        // descriptor can still be persisted for modules that lack one.
                        // Its own extension keeps it apart from the ejb-jar.xml copy (".ejb.xml").
                        PersistenceContext jrunPersistenceContext = new PersistenceContext(url, jrunEJBJarURL, deploymentOrigin, ejbModuleName, "META-INF/jrun-ejb-jar.xml", JRUN_XML_EXTENSION);
                        jrunEJBJarMetaData.setPersistenceContext(jrunPersistenceContext);
                        jrunEJBJarMetaData.setPublicID("-//Macromedia, Inc.//DTD jrun-ejb-jar 4.0//EN");
                        jrunEJBJarMetaData.setSystemID("http://jrun.macromedia.com/dtds/jrun-ejb-jar.dtd");
                        if (jrunEJBJarURL != null)
				jrunEJBJarMetaData.importXML(jrunEJBJarURL);
			ejbJARMetaData.setJRunEJBJarMetaData(jrunEJBJarMetaData);

			// Mark all entity beans as CMP 1.x.

			updateCMPVersions(ejbJARMetaData);
			
			try
			{
				// Init EJBJARMetaData
				ejbJARMetaData.init();
			}
			finally
			{				
				// Persisting runs even if init fails; persist errors are only logged so they never
				// hide the init exception.
				if(isPersistXML())
				{
					try
					{
						pc.persist();
					}
					catch(Exception ex)
					{
						getLogger().logError(ex);
					}

					try
					{
						jrunPersistenceContext.persist();
					}
					catch(Exception ex)
					{
						getLogger().logError(ex);
					}
				}
			}

			return ejbJARMetaData;

                } catch (Exception e) {
                        String message = RB.getString(this, "EJBContainerFactory.CouldNotDeploy", url.toString());
                        if (e instanceof DeploymentException) {
                                DeploymentException de = (DeploymentException)e;
                                de.addMessage(message);
                                throw de;
                        } else
                                throw new DeploymentException(message, e);
                }
	}

	/**
	 * Sets the CMP version of every entity bean to 1.x.
	 */
	private void updateCMPVersions(EJBJarMetaData ejbJARMetaData) {

		EnterpriseBeansMetaData enterpriseBeansMetaData = ejbJARMetaData.getEnterpriseBeansMetaData();
		Iterator entities = enterpriseBeansMetaData.getEntities();
		while (entities.hasNext()) {
			EntityMetaData entity = (EntityMetaData) entities.next();
			// Every entity is forced to CMP 1.x regardless of the descriptor contents, which
			// matches the 1.1 DTD check in getResource.
			entity.setCMPVersion("1.x");
		}
	}

}
