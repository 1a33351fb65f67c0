package solberel.ri;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import jrun.appclient.ApplicationContainer;
import jrun.appclient.metadata.ApplicationClientMetaData;
import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.ea.EnterpriseApplication;
import jrun.ea.metadata.ModuleMetaData;
import jrun.servlet.WebApplicationService;

import solberel.ri.metadata.AppClientMetaData;
import solberel.ri.metadata.J2EERISpecificInformationMetaData;
import solberel.ri.metadata.WebMetaData;
import solberel.util.JRunURLClassLoader;
import solberel.util.PropertiesUtil;
import solberel.util.RB;

/**
 * ApplicationContainerFactory creating ApplicationContainers for deployment.
 */
public class EnterpriseApplicationFactory extends jrun.ea.EnterpriseApplicationFactory implements EnterpriseApplicationFactoryMBean
{
	/**
	 * Constructor
	 */
	public EnterpriseApplicationFactory()
	{
		// The RI container factory and web application factory are selected by their MBean object
		// names.
		setEJBContainerFactoryName(EJBContainerFactoryMBean.OBJECT_NAME);
		setWebApplicationFactoryName(WebApplicationFactoryMBean.OBJECT_NAME);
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
		if (result == null) {
			String url = key.getFile();

			Properties props = new Properties();
			if(url.endsWith(".ear")) {
				// Strips ".ear", so "/apps/shop.ear" yields "shop" for ${earFileName}.
				String fileName = url.substring(url.lastIndexOf("/") + 1, url.length() - 4);
				props.setProperty("earFileName", fileName);
			}

			String resolvedName = PropertiesUtil.expandDynamicVariables(
					name, null, props);

			//get the parent directory
			String urlStr = key.toString();
			int index = urlStr.lastIndexOf("/");
			// Parent directory of the key including the trailing slash, used as the base for the
			// lookup.
			String parentDirectory = urlStr.substring(0, index + 1);

			//see if it exists in the base dir
			try {
				URL parentURL = new URL(parentDirectory);

				ClassLoader loader = new URLClassLoader(new URL[] { parentURL } );
				result = loader.getResource(resolvedName);
			}
			catch(MalformedURLException e) {
				String message = RB.getString(this, "EnterpriseApplicationFactory.ContainsFailed", parentDirectory, resolvedName);
				getLogger().logError(message, e);
			}

			// Cache for future lookups
			if (result != null)
				cacheResource(key, result);
		}
		return result;
	}

/**
	 * Create an ApplicationContainer from the specified URL.
	 * @param url URL to the application client module
	 * @param origin deployment origin
	 * @param ear the enterprise application
	 * @param moduleMetaData Java module metadata description.
	 */
	protected Collection createJavaModule(URL url, String origin, EnterpriseApplication ear, ModuleMetaData moduleMetaData) throws DeploymentException {
		Collection applicationContainers = super.createJavaModule(url, origin, ear, moduleMetaData);
		Iterator iter = applicationContainers.iterator();

		// Only the first container is configured; an empty collection falls through to the
		// exception below.
		if(iter.hasNext()) {
			ApplicationContainer container = (ApplicationContainer) iter.next();
		
			String urlstr = url.toString();
			String parentDirectory = null;
			//see if url returns a basedir or an actual path
			if(urlstr.equals(origin)) {
				//a path to the real jar file was passed in
				//get the parent directory
				int index = urlstr.lastIndexOf("/");
				parentDirectory = urlstr.substring(0, index + 1);
			}
			else {
				parentDirectory = origin.substring(0, origin.lastIndexOf("/") + 1);
			}
			
			try {
				URL parentURL = new URL(parentDirectory);
				ClassLoader loader = new URLClassLoader(new URL[] { parentURL } );
				
				String origJavaName = moduleMetaData.getJava();
				// For "client.jar" the name is "client"; a module name without ".jar" makes
				// indexOf return -1 and substring throws.
				String name = origJavaName.substring(0, origJavaName.indexOf(".jar"));
				
				// The side-by-side "<name>.runtime.xml" takes precedence over
				// META-INF/sun-j2ee-ri.xml inside origin.
				URL riDescriptorURL = loader.getResource(name + ".runtime.xml");
			    
				if (riDescriptorURL == null) {
					//try to load it relative to the base dir
					loader = new JRunURLClassLoader(new URL[] {new URL(origin)}, null);
					riDescriptorURL = loader.getResource("META-INF/sun-j2ee-ri.xml");
				}
				if (riDescriptorURL == null)
					throw new DeploymentFileNotFoundException(name + ".runtime.xml");
				
				// Import Sun RI metaData
				J2EERISpecificInformationMetaData j2eeRISpecificInformationMetaData =
					new J2EERISpecificInformationMetaData();
				j2eeRISpecificInformationMetaData.importXML(riDescriptorURL);
				j2eeRISpecificInformationMetaData.init();
			
				AppClientMetaData riApplicationClientMetaData = j2eeRISpecificInformationMetaData.getAppClientMetaData();
				ApplicationClientMetaData applicationClientMetaData = container.getApplicationClientMetaData();
				
				// Create Resource Refs
				FactoryUtil.createResourceRefBindings(riApplicationClientMetaData, applicationClientMetaData, getLogger());
				FactoryUtil.createResourceEnvRefBindings(riApplicationClientMetaData, applicationClientMetaData, getLogger());
				FactoryUtil.createRemoteEJBRefBindings(riApplicationClientMetaData, applicationClientMetaData, getLogger());
				return applicationContainers;
			}
			catch(DeploymentException e) {
				throw e;
			}
			catch(Exception e) {
				// Only non-deployment exceptions are wrapped; unlike the web path, no module
				// message is added.
				throw new DeploymentException(e);
			}
		}
		throw new DeploymentException("Should never get here");
	}

/**
	 * Create an WebApplication from the specified URL.
	 * @param url URL to WAR file
	 * @param origin deployment origin
	 * @param name name of the enterprise application
	 * @param moduleMetaData Web module metadata description.
	 */
	protected Collection createWebModule(URL url, String origin, String name, ModuleMetaData moduleMetaData) throws DeploymentException {
		Collection webApplications = super.createWebModule(url, origin, name, moduleMetaData);

		String urlstr = url.toString();
		String parentDirectory = null;
		//see if url returns a basedir or an actual path
		if(urlstr.equals(origin)) {
			//a path to the real jar file was passed in
			//get the parent directory
			int index = urlstr.lastIndexOf("/");
			parentDirectory = urlstr.substring(0, index + 1);
		}
		else {
			parentDirectory = origin.substring(0, origin.lastIndexOf("/") + 1);
		}
		
		try {
			URL parentURL = new URL(parentDirectory);
			ClassLoader loader = new URLClassLoader(new URL[] { parentURL } );

			String origWebName = moduleMetaData.getWebMetaData().getWebURI();
			String webName;
			// The ".war" suffix is optional; without it the whole URI is used as the base name,
			// e.g. "store.war" gives "store".
			int ind = origWebName.indexOf(".war");
			if (ind == -1)
				webName = origWebName;
			else
				webName = origWebName.substring(0, ind);
	
			URL serverDescriptorURL = loader.getResource(webName + ".runtime.xml");
		    
			if (serverDescriptorURL == null) {
				//try to load it relative to the base dir
				loader = new JRunURLClassLoader(new URL[] {new URL(origin)}, null);
				serverDescriptorURL = loader.getResource("META-INF/sun-j2ee-ri.xml");
			}
			if (serverDescriptorURL == null)
				throw new DeploymentFileNotFoundException(webName + ".runtime.xml");
			
			// Import Sun RI metaData
			J2EERISpecificInformationMetaData j2eeRISpecificInformationMetaData =
				new J2EERISpecificInformationMetaData();
			j2eeRISpecificInformationMetaData.importXML(serverDescriptorURL);
			j2eeRISpecificInformationMetaData.init();
			
			Iterator i = j2eeRISpecificInformationMetaData.getWebs();
			WebMetaData riWebMetaData = null;
			// Only the first web application is matched; an empty collection throws
			// NoSuchElementException, which is wrapped below.
			WebApplicationService webService = (WebApplicationService)webApplications.iterator().next();

				while(i.hasNext()) {
					WebMetaData candidate = (WebMetaData) i.next();
					// Matching is by display name; when no entry matches, the context root and
					// bindings are left unchanged.
					if (candidate.getDisplayName() != null && candidate.getDisplayName().equals(webService.getDisplayName())) {
						riWebMetaData = candidate;
						break;
					}
				}
	
			if(riWebMetaData != null) {
				String contextRoot = riWebMetaData.getContextRoot();
				// Ensures a leading slash, so "" becomes "/" and "shop" becomes "/shop".
				if(contextRoot.length() == 0 || contextRoot.charAt(0) != '/') {
					contextRoot = '/' + contextRoot;
				}
				webService.setContextPath(contextRoot);
	            
				// Create EJB Refs
				FactoryUtil.createEJBRefBindings(riWebMetaData, webService.getWebAppMetaData(), getLogger());
	            
				// Create Resource Refs
				FactoryUtil.createResourceRefBindings(riWebMetaData, webService.getWebAppMetaData(), getLogger());
				FactoryUtil.createResourceEnvRefBindings(riWebMetaData, webService.getWebAppMetaData(), getLogger());
			}
		} catch (jrun.deployment.DeploymentException e) {
			String message = RB.getString(this, "EnterpriseApplicationFactory.CouldNotDeployWeb", moduleMetaData.getWebMetaData().getWebURI());
			e.addMessage(message);
			throw e;
		} catch (Exception e) {
				String message = RB.getString(this, "EnterpriseApplicationFactory.CouldNotDeployWeb", moduleMetaData.getWebMetaData().getWebURI());
				throw new DeploymentException(message, e);
		}
		return webApplications;
	}
}
