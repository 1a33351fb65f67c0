/*
 * Extends the base EJB container factory so that the containers it builds are adjusted from a Sun
 * J2EE RI runtime descriptor. create lets the superclass build the containers first. It then finds
 * the RI descriptor, either as the module prefix plus .runtime.xml next to the module or as
 * META-INF/sun-j2ee-ri.xml under the deployment origin. It parses that descriptor once and walks
 * each container, copying bindings and bean-type settings onto its metadata. getResource widens
 * the superclass lookup: on a miss it expands dynamic variables in the name, searches the key's
 * parent directory, and caches any hit under the key.
 */
package solberel.ri;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.ejb.EJBContainer;
import jrun.ejb.metadata.ClientInvokableMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.ejb.metadata.SessionMetaData;
import jrun.jms.JMSAdminHelper;

import solberel.kernel.ServicePartition;
import solberel.persistence.Constants;
import solberel.persistence.JDBCMappingsMetaData;
import solberel.ri.metadata.CMPMetaData;
import solberel.ri.metadata.CMPResourceMetaData;
import solberel.ri.metadata.EJB20CMPMetaData;
import solberel.ri.metadata.EnterpriseBeansMetaData;
import solberel.ri.metadata.IORSecurityConfigMetaData;
import solberel.ri.metadata.J2EERISpecificInformationMetaData;
import solberel.util.FileUtils;
import solberel.util.JRunURLClassLoader;
import solberel.util.PropertiesUtil;
import solberel.util.RB;
import solberel.util.Trace;
import solberel.util.URLUtil;

/**
 * Factory creating EJBContainers for deployment.
 */
public class EJBContainerFactory extends jrun.ejb.EJBContainerFactory implements Constants, EJBContainerFactoryMBean
{
	/**
	 * Creates the EJB containers and applies the settings of the RI deployment descriptor to them.
	 */
	public Collection create(URL url, String deploymentOrigin, String ejbModuleName, ServicePartition parentService, URL altDDURL)
		throws DeploymentException
	{
		// Initialize EJBMetaData
		Collection ejbModules = super.create(url, deploymentOrigin, ejbModuleName, parentService, altDDURL);
		
		// Initialize EJBContainer
		try
		{
			// Locate RI Deployment Descriptor
			URL urlDirectory = URLUtil.generateURLDirectory(url, deploymentOrigin);
			// The single-argument URLClassLoader has the system class loader as its parent and
			// asks the parent first, so a matching resource on the server classpath can also be
			// returned.
			ClassLoader loader = new URLClassLoader(new URL[] { urlDirectory } );
			String ejbModuleNamePrefix = FileUtils.extractPrefix(ejbModuleName);
			URL riDescriptorURL = loader.getResource(ejbModuleNamePrefix + ".runtime.xml");
			if (riDescriptorURL == null)
			{
				// try to load it relative to the earURL
				loader = new JRunURLClassLoader(new URL[] { new URL(deploymentOrigin) }, null);
				// The fallback searches the deployment origin itself for the application-level RI
				// descriptor.
				riDescriptorURL = loader.getResource("META-INF/sun-j2ee-ri.xml");
			}
			// Neither location held a descriptor, so the missing file is reported under the
			// module-level name. The catch below adds the could-not-deploy message.
			if (riDescriptorURL == null)
				throw new DeploymentFileNotFoundException(ejbModuleNamePrefix + ".runtime.xml");
			
			// Import Sun RI metaData
			J2EERISpecificInformationMetaData j2eeRISpecificInformationMetaData =
				new J2EERISpecificInformationMetaData();
			// The descriptor is parsed and initialised once, before the loop, and every container
			// of the module reads from the same result.
			j2eeRISpecificInformationMetaData.importXML(riDescriptorURL);
			j2eeRISpecificInformationMetaData.init();

			for (Iterator iter = ejbModules.iterator(); iter.hasNext(); )
			{
				EJBContainer container = (EJBContainer)iter.next();
			
				// Create EJB Bindings
				EnterpriseBeansMetaData enterpriseBeansMetaData =
					j2eeRISpecificInformationMetaData.getEnterpriseBeansByModuleName(ejbModuleName);
				// The module name is fixed, so each pass looks up the same RI bean entries. Only
				// the container's EJB metadata changes from one pass to the next.
				FactoryUtil.createEJBBindings(enterpriseBeansMetaData, container.getEJBMetaData(), getLogger());
		
				// Add server specific metadata
				EJBMetaData ejbMetaData = container.getEJBMetaData();
				// The RI entry is matched by EJB name, and the branches below call it without a
				// null check. Each bean therefore needs an entry in the RI descriptor.
				solberel.ri.metadata.EJBMetaData riEJBMetaData =
					enterpriseBeansMetaData.getEJB(ejbMetaData.getEJBName());
				if(ejbMetaData instanceof ClientInvokableMetaData)
				{
					IORSecurityConfigMetaData iorConfig = riEJBMetaData.getIORSecurityConfigMetaData();
					if(iorConfig != null)
					{
						// each client-invokable bean has a set of its own
						Set ejbIORDescriptors = new HashSet();
						ejbIORDescriptors.add(iorConfig.getEjbIORConfigurationDescriptor());
						((ClientInvokableMetaData)ejbMetaData).setEjbIORDescriptors(ejbIORDescriptors);
					}
				}
				if (ejbMetaData.isEntity())
				{
					EntityMetaData entityMetaData = (EntityMetaData)ejbMetaData;
					// Every entity bean, CMP or not, is marked always dirty before the persistence
					// settings are applied.
					entityMetaData.setAlwaysDirty(true);
					if (entityMetaData.isContainerManaged())
					{
						JDBCMappingsMetaData jdbcMappingsMetaData =
							entityMetaData.getStoreMetaData();
						
						EJB20CMPMetaData ejb20CMPMetaData = riEJBMetaData.getEJB20CMPMetaData();
						// EJB 2.0 CMP settings win. The plain CMP entry is read only when the bean
						// has no EJB 2.0 CMP entry, and with neither the table flags stay
						// untouched.
						if (ejb20CMPMetaData != null)
						{
							// take createTable/deleteTable settings from the EJB 2.0 CMP metadata
							jdbcMappingsMetaData.setCreateTable(ejb20CMPMetaData.getCreateTableDeploy());
							jdbcMappingsMetaData.setDeleteTable(ejb20CMPMetaData.getDeleteTableUndeploy());
							
							// Only CMP 1.1 beans also take their JDBC mappings from the EJB 2.0
							// CMP entry.
							if (entityMetaData.isCMP11())
							{
								// update jdbcMappingsMetaData associated with this entity
								FactoryUtil.addJDBCMappings(entityMetaData, ejb20CMPMetaData);
							}
							
							// set data source
							CMPResourceMetaData cmpResourceMetaData = enterpriseBeansMetaData.getCMPResourceMetaData();
							// The data source comes from the module-wide CMP resource, not from
							// the bean's own entry.
							FactoryUtil.setDataSource(jdbcMappingsMetaData, cmpResourceMetaData.getDSJNDIName());
							
							//
							// init jrun/cmp create/delete tables
							//
							
							jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData)entityMetaData.getJRunMetaData();
							// The table initialisers run last, so they see the create/delete flags
							// and the data source set above.
							jrunEntityMetaData.initCreateTable();
							jrunEntityMetaData.initDeleteTable();
							
						}
						else
						{
							CMPMetaData cmpMetaData = riEJBMetaData.getCMPMetaData();
							if (cmpMetaData != null)
							{
								jdbcMappingsMetaData.setCreateTable(cmpMetaData.getCreateTableDeploy());
								jdbcMappingsMetaData.setDeleteTable(cmpMetaData.getDeleteTableUndeploy());
								
								// set data source
								FactoryUtil.setDataSource(jdbcMappingsMetaData, cmpMetaData.getDSJNDIName());
								
								//
								// init jrun/cmp create/delete tables
								//
								jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData)entityMetaData.getJRunMetaData();
								// Unlike the EJB 2.0 branch, this one removes any existing
								// createTable and deleteTable mappings first, so each init call
								// starts without them.
								jdbcMappingsMetaData.removeJDBCMapping("createTable");
								jrunEntityMetaData.initCreateTable();
								jdbcMappingsMetaData.removeJDBCMapping("deleteTable");
								jrunEntityMetaData.initDeleteTable();
							}
						}
					}
				}
				else if (ejbMetaData.isMessageDriven())
				{
					MessageDrivenMetaData mdbMetaData = (MessageDrivenMetaData) ejbMetaData;
					
					// The queue/topic flag decides how JMSAdminHelper derives the destination's
					// JNDI name from the RI JNDI name.
					boolean isQueue = mdbMetaData.getMessageDrivenDestinationMetaData().isQueue();
					
					String destName = riEJBMetaData.getJNDIName();
					String destJndiName = JMSAdminHelper.getDestinationJndiName(destName, isQueue);
					String stripName = JMSAdminHelper.getStrippedDistName(destName);
					
					if (Trace.deploy || Trace.mdb)
						Trace.trace("$MDB_DEPLOY Setting MDB destination to: " + stripName + ", (jndiName = " + destJndiName + ").");
					
					// The stripped name and the derived JNDI name are both stored on the same
					// destination metadata.
					mdbMetaData.getMessageDrivenDestinationMetaData().setDestinationName(stripName);
					mdbMetaData.getMessageDrivenDestinationMetaData().setDestinationJndiName(destJndiName);
					
					if (Trace.deploy || Trace.mdb)
						Trace.trace("$MDB_DEPLOY Setting MDB connection factory to null, will use default.");
					
					mdbMetaData.setConnectionFactoryResourceRefMetaData(null);
				}
				else if (ejbMetaData.isSession())
				{
					SessionMetaData sessMetaData = (SessionMetaData) ejbMetaData;
					if (sessMetaData.isStateless())
					{
						// Only stateless session beans have their minimum and maximum pool sizes
						// forced to zero. Stateful beans keep their settings.
						sessMetaData.setMaxInstancePoolSize(0);
						sessMetaData.setMinInstancePoolSize(0);
					}
				}
			}
			return ejbModules;
		} catch (DeploymentException ex) {
			// A DeploymentException keeps its type and gains the could-not-deploy message. Any
			// other exception is wrapped in a new DeploymentException carrying that same message.
			String message = RB.getString(this, "EnterpriseApplicationFactory.CouldNotDeployEJB", ejbModuleName);
			ex.addMessage(message);
			throw ex;
		} catch (Exception ex) {
			String message = RB.getString(this, "EnterpriseApplicationFactory.CouldNotDeployEJB", ejbModuleName);
			throw new DeploymentException(message, ex);
		}
	}
	
/**
	* Method name: getResource <p>
	*
	* Description: Returns a URL to the specified resource, or <code>null</code> if
	* the resource does not exist. The resource url is cached for future lookups. <p>
	*
	* @param key the key under which the resource url is cached
	* @param name the resource to locate
	* @return a URL to the specified resource, or <code>null</code> if
	* the resource does not exist.
	*/
	public URL getResource(URL key, String name) {

		// Get URL
		URL result = super.getResource(key, name);
		// The fallback runs only when the superclass lookup misses. A hit is returned unchanged.
		if (result == null) {
			String url = key.getFile();

			Properties props = new Properties();
			if(url.endsWith(".jar")) {
				// For a key file of /apps/orders.jar, the text between the last '/' and the last
				// '.' gives orders, which becomes jarFileName.
				String fileName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
				props.setProperty("jarFileName", fileName);
			}

			// Dynamic variables in the requested name are expanded against these properties, so
			// one name pattern can resolve differently for each jar.
			String resolvedName = PropertiesUtil.expandDynamicVariables(
					name, null, props);

			//get the parent directory
			String urlStr = key.toString();
			int index = urlStr.lastIndexOf("/");
			// For file:/apps/orders.jar this keeps file:/apps/. The trailing slash matters because
			// URLClassLoader treats a URL ending in '/' as a directory, not as a jar.
			String parentDirectory = urlStr.substring(0, index + 1);

			//see if it exists in the base dir
			try {
				URL parentURL = new URL(parentDirectory);

				ClassLoader loader = new URLClassLoader(new URL[] { parentURL } );
				result = loader.getResource(resolvedName);
			}
			catch(MalformedURLException e) {
				// A malformed parent URL is only logged, so the method returns null instead of
				// throwing.
				String message = RB.getString(this, "EJBContainerFactory.ContainsFailed", parentDirectory, resolvedName);
				getLogger().logError(message, e);
			}

			// Cache for future lookups
			if (result != null)
				cacheResource(key, result);
		}
		return result;
	}

	
}
