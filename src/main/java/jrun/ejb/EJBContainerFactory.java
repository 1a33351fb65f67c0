package jrun.ejb;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.management.ObjectInstance;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.ejb.interceptors.ContainerManagedTransactionInterceptor;
import jrun.ejb.interceptors.EJBSecurityInterceptor;
import jrun.ejb.interceptors.EntityInstanceInterceptor;
import jrun.ejb.interceptors.EntitySynchronizationInterceptor;
import jrun.ejb.interceptors.LoggerInterceptor;
import jrun.ejb.interceptors.MessageDrivenInstanceInterceptor;
import jrun.ejb.interceptors.MetricsInterceptor;
import jrun.ejb.interceptors.OTSTransactionInterceptor;
import jrun.ejb.interceptors.StatefulClusterInterceptor;
import jrun.ejb.interceptors.StatefulSessionInstanceInterceptor;
import jrun.ejb.interceptors.StatelessSessionInstanceInterceptor;
import jrun.ejb.interceptors.TransactionInterceptor;
import jrun.ejb.invocation.LocalInvocationProxyImpl;
import jrun.ejb.invocation.RemoteInvocationProxyImpl;
import jrun.ejb.invocation.jms.MDBInvocationProxyJMSImpl;
import jrun.ejb.metadata.ClientInvokableMetaData;
import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.ejb.metadata.SessionMetaData;
import jrun.ejb.metadata.jrun.EJBContainerMetaData;
import jrun.ejb.metadata.jrun.InterceptorsMetaData;
import jrun.ejb.metadata.jrun.JRunEJBJarMetaData;
import jrun.ejb.persistence.ContainerPersistenceStoreFactory;
import jrun.ejb.validation.EJB20Validator;
import jrun.ejb.validation.EJBValidator;
import jrun.j2ee.J2EEModuleFactory;
import jrun.naming.JndiSecurityHelper;
import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityManager;

import solberel.cluster.ClusterManager;
import solberel.kernel.ServiceException;
import solberel.kernel.ServicePartition;
import solberel.persistence.PersistenceStore;
import solberel.rmi.RMIBroker;
import solberel.rmi.RMIBrokerRemote;
import solberel.util.CompositeClassLoader;
import solberel.util.CompositeClassLoaderChild;
import solberel.util.FileUtils;
import solberel.util.JRunURLClassLoader;
import solberel.util.JarUtils;
import solberel.util.NullClassLoader;
import solberel.util.RB;
import solberel.util.URLUtil;
import solberel.xml.PersistenceContext;

/**
 * EJBContainerFactory is used to create a set of EJBContainers
 */
public class EJBContainerFactory extends J2EEModuleFactory  implements EJBContainerFactoryMBean
{
    /* Deployment descriptor extensions */
    public static final String  XML_EXTENSION          = ".ejb.xml";
    public static final String  JRUN_XML_EXTENSION     = ".ejb.jrun.xml";

    /* Deployment descriptor files required to deploy */
    public static final String  EJB_JAR_XML            = "META-INF/ejb-jar.xml";
    public static final String  JRUN_EJB_JAR_XML       = "META-INF/jrun-ejb-jar.xml";

    /* Deployment descriptor ids */
    public static final String  EJB_PUBLIC_ID          = "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN";
    public static final String  EJB_SYSTEM_ID          = "http://java.sun.com/dtd/ejb-jar_2_0.dtd";
    public static final String  JRUN_EJB_PUBLIC_ID     = "-//Macromedia, Inc.//DTD jrun-ejb-jar 4.0//EN";
    public static final String  JRUN_EJB_SYSTEM_ID     = "http://jrun.macromedia.com/dtds/jrun-ejb-jar.dtd";

    private boolean             iiop                   = false;
    private EJBContainerMetaData containerMetaData;

    /**
     * Creates a new EJB container factory
     */
    public EJBContainerFactory()
    {
        super();
        addMandatoryFingerPrint(EJB_JAR_XML);
    }

    /**
     * Create a collection of EJBContainers given an ejb-jar URL
     * @param jar          ejb-jar URL
     * @param deployment   deployment origin
     * @param app          ejb module name or null
     * @exception DeploymentException if unable to create containers for the ejb-jar
     */
    public Collection create(URL     jar,
                             String  deployment,
                             String  app) throws DeploymentException 
    {
        return create(jar, deployment, app, null, null);
    }

    /**
     * Create a collection of EJBContainers given an ejb-jar URL
     * @param jarUrl         ejb-jar URL
     * @param deployString   deployment origin
     * @param ejbModuleName  ejb module name or null
     * @param parentService  ejb service that called the factory or null
     * @param altDDURL       alternate deployment descriptor URL
     * @exception DeploymentException if unable to create containers for the ejb-jar
     */
    public Collection create(URL             jarUrl,
                             String          deployString,
                             String          ejbModuleName,
                             ServicePartition parentService,
                             URL             altDDURL) throws DeploymentException 
    {
        Boolean ejbEnabled = Boolean.TRUE;
        if (getLogger().isDebugEnabled())
        {
            getLogger().logDebug(RB.getString(this, "EJBContainerFactory.DeployingEJBJar", deployString));
        }
        
        ObjectInstance oi = findObjectInstance("LicenseService");
        if (oi == null)
           throw new DeploymentException(RB.getString(this, "JRunServiceDeployer.MissingLicenseService"));

        try {
            ejbEnabled = (Boolean)invokeMethod(oi.getObjectName(),
                                   "isEJBEnabled",
                                   null,
                                   null);
        } catch (Exception e) {}

        EJBMetaData ejbMetaData = null;
        ClassLoader classLoader = null;
        Collection  containers = new ArrayList();
        EJBJarMetaData ejbJarMetaData = null;

        // Have to preserve the original thread classloader
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();

        try 
        {
            // Create a composite class loader to load the EJB in.  Base 
            // the composite class loader on the existing one so that
            // the classes can be passed between EJB's (assuming that 
            // one of the classes in the composite hierarchy links back
            // to the parent classloader for a class
            CompositeClassLoader compClassLoader = null;
            if (originalClassLoader instanceof CompositeClassLoader)
            {
                compClassLoader = (CompositeClassLoader)originalClassLoader;
            }
            else
            {
                // If the current thread loader is not a CompositeClassLoader, its direct parent
                // must be one. Otherwise this cast throws ClassCastException, which the catch
                // below rethrows as a RuntimeException after destroying any containers already
                // built.
                compClassLoader = (CompositeClassLoader)originalClassLoader.getParent();
            }

            // The jar is added to the shared composite hierarchy so classes loaded for this module
            // can be seen by other EJB modules that link through the same composite loader.
            CompositeClassLoaderChild childClassLoader = compClassLoader.addURLs(new URL[] {jarUrl});

            // Set the classloader on the thread, all classes loaded from here (including
            // the EJBJarMetadata, should go through the CompositeClassLoaderChild classloader
            Thread.currentThread().setContextClassLoader(childClassLoader);
            
            // Add the Class-Path to the classpath
            URL[] classpathURLs = JarUtils.getClasspathURLs(jarUrl, getLogger());
            childClassLoader.addURLs(classpathURLs);
            
            ejbJarMetaData = loadEJBJarMetaData(jarUrl, deployString, ejbModuleName,  altDDURL);
            
            // The container metadata is stored in a field that createContainerBase reads.
            // Deployments running concurrently on the same factory would overwrite each other's
            // value.
            containerMetaData = ejbJarMetaData.getJRunEJBJarMetaData().getEjbContainerMetaData();
            containerMetaData.setFileStoreDirectory(getTemporaryDirectory());

            for (Iterator enterpriseBeans = ejbJarMetaData.getEnterpriseBeans(); 
                enterpriseBeans.hasNext(); ) 
            {
            
                // The license flag is checked inside the loop. A jar that declares no beans
                // therefore deploys with an empty collection even when EJBs are disabled. If the
                // LicenseService call fails, the flag stays TRUE because the exception is
                // swallowed.
                if (!ejbEnabled.booleanValue())  
                    throw new DeploymentException(RB.getString(this, "EJBContainerFactory.EJBDeploymentDisallowed"));

                // get bean metadata
                ejbMetaData = (EJBMetaData)enterpriseBeans.next();
               
                // get classloader
                if (childClassLoader != null)
                {
                    // Only the first bean gets the CompositeClassLoaderChild created for the jar,
                    // which was already set as the thread context loader before metadata was
                    // loaded. Each later bean in the same jar gets its own JRunURLClassLoader over
                    // the same jar URL, parented on the original thread loader, so its classes are
                    // loaded separately from the first bean's.
                    classLoader = childClassLoader;

                    // The child composite class loader is only used for the first bean
                    childClassLoader = null;
                }
                else
                {
                    // The parent is the thread loader captured on entry, not the composite loader.
                    // Classes this loader cannot find in the jar are resolved through that
                    // original loader.
                    classLoader = new JRunURLClassLoader(new URL[] {jarUrl}, originalClassLoader);
                }
                Thread.currentThread().setContextClassLoader(classLoader);

                // Initialize the bean class
                ejbMetaData.initBeanClass();
            
                if (getLogger().isInfoEnabled())
                {
                    getLogger().logInfo(RB.getString(this, "EJBContainerFactory.DeployingEJB",
                                                     ejbMetaData.getEJBName(),
                                                     deployString.toString()));
                }
            
                // creates container and initializes it various services
                EJBContainer c = createContainerBase(ejbMetaData, classLoader);
                if (ejbModuleName == null)
                {
                    c.setName(ejbMetaData.getEJBName());
                }
                else
                {
                    c.setEJBModuleName(ejbModuleName);
                    // Module-qualified name, e.g. module "orders" and bean "Cart" give
                    // "orders#Cart".
                    c.setName(ejbModuleName + "#" + ejbMetaData.getEJBName());
                }
                // Every container gets the same live list as its peers. Containers added later in
                // this loop also become visible to earlier ones.
                c.setEJBPeers(containers);
                c.setDeploymentOrigin(deployString);
                // With a parent service, a failure to add the container is only logged and
                // deployment continues. Without a parent, the container is registered under the
                // "Default" domain using its full name.
                if (parentService != null)
                {
                    c.setDomainName(parentService.getName());
                    try {
                        parentService.addService(c);
                    } catch (Exception e) {
                        String message = RB.getString(this, "EJBContainerFactory.ServiceAddFailed",
                                                      ejbMetaData.getEJBName(),
                                                      parentService.getName());
                        getLogger().logError(message, e);
                    }
                }
                else
                {
                    c.setDomainName("Default");
                    register(c, "Default", c.getName());
                }
                // Interceptors are built after the container is named and registered, and proxies
                // only after the interceptor chain exists. The proxies expose the container to
                // callers.
                createContainerInterceptors(c, classLoader);

                createContainerProxies(c);

                // add container to list of containers
                containers.add(c);
            }
        }
        catch (Exception ex)
        {
            // On any failure, every container built so far is destroyed. A failure while
            // destroying is logged, and the remaining containers are not destroyed.
            try 
            {
                Iterator it = containers.iterator();
                while (it.hasNext())
                {
                    EJBContainer c = (EJBContainer)it.next();
                    c.destroy();
                }
            }
            catch (Exception exx)
            {
                getLogger().logError(exx);
            }
            if (ex instanceof DeploymentException)
            {
                throw (DeploymentException)ex;
            }
            else if (ex instanceof RuntimeException)
            {
                throw (RuntimeException)ex;
            }
            // A checked exception that is not a DeploymentException is logged and thrown on as
            // one, so the destroyed containers are not returned as a deployment.
            getLogger().logError(ex);
            throw new DeploymentException(ex);
        }
        finally
        {
            // Persist ejb-jar.xml and jrun-ejb-jar.xml
            persistEJBJars(ejbJarMetaData);

            // Always set the ClassLoader back to the original one
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
        return containers;
    }

    /**
     * By default, the IIOP protocol is not enabled
     */
    public void setIIOP(boolean value)
    {
        iiop = value;
    }
    
    public boolean isIIOP()
    {
        return iiop;
    }

    private void createContainerProxies(EJBContainer container)
        throws DeploymentException
    {
        EJBMetaData meta           = container.getEJBMetaData();
        
        if (!meta.isMessageDriven())
        {
            // Every non-message-driven container is assumed to be a ClientInvokableContainer, and
            // its metadata a ClientInvokableMetaData.
            ClientInvokableContainer clientInvokeableContainer = (ClientInvokableContainer)container;
    
            RMIBrokerRemote rmiBroker = null;
            
            ClientInvokableMetaData cimd = (ClientInvokableMetaData)meta;

            // Multiplexing beans share the broker already registered as service/JRunRMIBroker.
            // Other beans each get a private broker started here.
            if(cimd.isMultiplexing())
            {
                Hashtable props = new Hashtable();
                Object _oldSecurityId = JRunClientSecurityContext.getSecurityID();
                
                props.put("jrun.naming.local", "true");
                Object _serverSecurityId = "Anonymous";
                if (JndiSecurityHelper.hasToUseServerIdentity())
                {
                    try
                    {
                        _serverSecurityId = JndiSecurityHelper.getServerIdentityPriveleged().getSecurityId();
                    }                    
                    catch (Exception e)
                    {
                        _serverSecurityId = "Anonymous";
                    }
                }
                
                // set the security context                
                if (_serverSecurityId != null && !(_serverSecurityId instanceof String && _serverSecurityId.equals("Anonymous")))
                {
                    JRunClientSecurityContext.setSecurityID(_serverSecurityId);
                    props.put("jrun.naming.security.ContextId", _serverSecurityId);
                }

                props.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
                try {
                    InitialContext ic = new InitialContext(props);
                    
                    rmiBroker = (RMIBrokerRemote)ic.lookup("service/JRunRMIBroker");

                } catch (Exception nee) {    
                    // Lookup failures, including a broker that is not an RMIBrokerRemote, become
                    // DeploymentException.
                    throw new DeploymentException(nee);
                }
                finally
                {
                    // Reset the security context if we changed it above
                    if (props.containsKey("jrun.naming.security.ContextId"))
                    {
                        JRunClientSecurityContext.setSecurityID(_oldSecurityId);
                    }
                }
            }
            else
            {
                RMIBroker newBroker = new RMIBroker();
                try {
                    newBroker.init();
                    newBroker.start();
                } catch (Exception e) {
                    throw new DeploymentException(e);
                }
                // status 3 marks the service as started
                newBroker.status = 3;
                rmiBroker = newBroker;
            }

            clientInvokeableContainer.setRmiBroker(rmiBroker);
    
            try {
                    // The cast assumes invoker 1 is the remote invocation proxy.
                    RemoteInvocationProxyImpl ejbInvoker = (RemoteInvocationProxyImpl)rmiBroker.getInvoker(1);
                    ejbInvoker.addContainer(container);
                } catch (RemoteException re) {
                    // proxy was not initialized
                    throw new DeploymentException(re);
                }
    
            if (clientInvokeableContainer.isLocal())
            {
                // Local containers are additionally registered with the process-wide local proxy
                // singleton, on top of the remote invoker registration.
                LocalInvocationProxyImpl.getInstance().addContainer(container);
            }
        }
        else
        {
            // The proxy is both given the container and attached to it, so each refers to the
            // other.
            MDBInvocationProxyJMSImpl proxy = new MDBInvocationProxyJMSImpl((MessageDrivenContainer)container);
            ((MessageDrivenContainer)container).setProxy(proxy);
            proxy.addContainer(container);
        }
    }

    /**
	 * Create container based on the type of EJB in (Entity | Session ({stateful,stateless}) | MessageDriven)
     * @param meta class metadata
     * @param loader class loader
     * @return EJBContainer
	 * @exception DeploymentException any exception that occurred during deployment process
	 */
    private final EJBContainer createContainerBase(EJBMetaData meta, ClassLoader loader) throws DeploymentException 
    {
        EJBContainer container = null;
        try 
        {
            // The cache size is written into the shared containerMetaData before the persistence
            // store is created from it. Each bean therefore overwrites the previous bean's value.
            containerMetaData.setFileCacheSize(((jrun.ejb.metadata.jrun.EJBMetaData)meta.getJRunMetaData()).getCacheSize());
            if (meta.isSession()) 
            {
                if (((SessionMetaData)meta).isStateful()) // stateful session bean
                {
                    container = new StatefulSessionContainer();
                    // A stateful session container and a CMP entity container cannot deploy
                    // without a persistence store. A null store is rejected, and the rejection is
                    // rewrapped below with the CouldNotDeploy message.
                    PersistenceStore persistenceStore = ContainerPersistenceStoreFactory.createPersistenceStore(this, loader, containerMetaData, meta);
                    
                    if (persistenceStore != null)
                    {
                        container.setPersistenceStore(persistenceStore);
                    }
                    else
                    {
                        throw new DeploymentException("PersistenceStore not created");
                    }
                } 
                else // stateless session bean
                {
                    container = new StatelessSessionContainer();
                }
            } 
            else if (meta.isMessageDriven()) // message-driven bean
            {
                container = new MessageDrivenContainer();
            } 
            else if (meta.isEntity()) // entity bean
            {
                EntityMetaData emd = (EntityMetaData)meta;
                if (emd.isContainerManaged()) // container-managed entity bean
                {
                    
                    if (emd.isCMP20())
                    {
                        container = new CMP20EntityContainer();
                    }
                    else
                    {
                        container = new EntityContainer();
                    }
                    PersistenceStore persistenceStore = ContainerPersistenceStoreFactory.createPersistenceStore(this, loader, containerMetaData, meta);

                    if (persistenceStore != null)
                    {
                        container.setPersistenceStore(persistenceStore);
                    }
                    else
                    {
                        throw new DeploymentException("PersistenceStore not created");
                    }
                } 
                else // BMP entity bean
                {
                    container = new EntityContainer();
                }
            } 
            else 
            {
                // should never get here
                throw new DeploymentException("Invalid EJB Type!");
            }
        } 
        catch (Exception ex) 
        {
            String message = RB.getString(this, "EJBContainer.CouldNotDeploy", meta.getEJBClass());
            throw new DeploymentException(message, ex);
        }
        container.setClassLoader(loader);
        container.setEJBMetaData(meta);      // set in container meta
        // A null transaction domain selects the service's default transaction manager.
        container.setTransactionManager(getTransactionManager(meta.getTXDomainName()));
        container.setSecurityManager(getSecurityManager());


        if (container instanceof ClientInvokableContainer)
        {
            ((ClientInvokableContainer)container).setIIOP(isIIOP());
        }
        return container;
    }

    /**
	 * Create interceptors based on the type of EJB in (Entity | Session ({stateful,stateless}) | MessageDriven)
     * @param container container
     * @param loader class loader
	 * @exception DeploymentException any exception that occurred during deployment process
	 */
    private final void createContainerInterceptors(EJBContainer container, ClassLoader loader) throws DeploymentException 
    {
        EJBMetaData meta = container.getEJBMetaData();
        jrun.ejb.metadata.jrun.EJBMetaData jrunEjbMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)meta.getJRunMetaData();
        InterceptorsMetaData interceptorsMetaData = jrunEjbMetaData.getInterceptorsMetaData();
        
        // When the descriptor declares an interceptor list, it replaces the whole default chain,
        // including security, transaction and the invoker interceptor. The declared list must
        // supply all of them.
        if (interceptorsMetaData != null)
        {
            // User defined interceptors chain!
            createCustomInterceptors(container, interceptorsMetaData);
        }
        else
        {
            // LoggerInterceptor is a debug Interceptor
            if (getLogger().isDebugEnabled())
            {
                container.addInterceptor(new LoggerInterceptor(container));
            }

            // MetricsInterceptor is a debug Interceptor
            if (getLogger().isMetricsEnabled())
            {
                container.addInterceptor(new MetricsInterceptor(container));
            }

            // the security interceptor comes before the bean specific ones since all services should be potentially protected
            container.addInterceptor(new EJBSecurityInterceptor(container));
            
            if (meta.isSession()) // session bean
            {
                SessionMetaData smd = (SessionMetaData)meta;
                if (smd.isStateless()) // stateless session bean
                {
                    createStatelessSessionInterceptors(container, smd, loader);
                } 
                else // stateful session bean
                { 
                    createStatefulSessionInterceptors(container, smd, loader);
                }
            } 
            else if (meta.isMessageDriven()) 
            {
                createMessageDrivenBeanInterceptors(container, (MessageDrivenMetaData)meta, loader);
            } 
            else 
            {
                createEntityInterceptors(container, (EntityMetaData)meta, loader);
            }

            // When IIOP is enabled, the OTS interceptor is placed right above the invoker and
            // below the transaction and security interceptors.
            if (isIIOP())
            {
                // This interceptor sits above the invoker but below all the transaction and security interceptors
                container.addInterceptor(new OTSTransactionInterceptor(container));
            }

            // create and store the final invoker interceptor
            // This interceptor is specific to each and does the actual invocation on the bean
            container.addInterceptor(container.createInvokerInterceptor());
        }
    }

    /** 
     * Add a custom interceptors chain to the container
     * @param container container
     * @param interceptorsMetaData interceptor class names
     * @exception DeploymentException
     */
    private final void createCustomInterceptors(EJBContainer container, InterceptorsMetaData interceptorsMetaData) throws DeploymentException
    {
        // Create interceptors declared in the JRun deployment descriptor
        Iterator it = interceptorsMetaData.getInterceptors();
        // A null iterator means the descriptor declared no custom interceptors. The container then
        // gets no interceptors at all.
        if (it == null)
        {
            // User do not want to use any user defined interceptor
            return;
        }

        while (it.hasNext())
        {
            String interceptor = (String)it.next();
            try {
                // Create interceptor's instance thanks to its class name
                Class c = Class.forName(interceptor);
                Class[] ctypes = {EJBContainer.class};
                Constructor con = c.getConstructor(ctypes);
                container.addInterceptor((Interceptor)con.newInstance(new Object[] {container}));
            } catch (InstantiationException ie) {
                throw new DeploymentException(ie.getMessage(), ie);
            } catch (IllegalAccessException iae) {
                throw new DeploymentException(iae.getMessage(), iae);
            } catch (InvocationTargetException ite) {
                throw new DeploymentException(ite.getMessage(), ite);
            } catch (NoSuchMethodException nsme) {
                throw new DeploymentException(nsme.getMessage(), nsme);
            } catch (ClassNotFoundException cnfe) {
                throw new DeploymentException(cnfe.getMessage(), cnfe);
            }
        }
    }
 
   /** 
     * Add the interceptors for a stateless session bean
     * @param container container
     * @param meta SessionMetaData
     * @param loader ClassLoader
     * @exception DeploymentException
     */
    private final void createStatelessSessionInterceptors(EJBContainer container, SessionMetaData meta, ClassLoader loader) throws DeploymentException
    {
        container.addInterceptor(new StatelessSessionInstanceInterceptor(container));

        // add a transaction interceptor
        if (meta.isContainerManagedTx())
        {
            container.addInterceptor(new ContainerManagedTransactionInterceptor(container));
        }
        else
        {
            container.addInterceptor(new TransactionInterceptor(container));
        }
    }

    /** 
     * Add the interceptors for a stateful session bean
     * @param container container
     * @param meta SessionMetaData
     * @param loader ClassLoader
     * @exception DeploymentException
     */
    private final void createStatefulSessionInterceptors(EJBContainer container, SessionMetaData meta, ClassLoader loader) throws DeploymentException
    {
        container.addInterceptor(new StatefulSessionInstanceInterceptor(container));
        
        try 
        {
            // The cluster interceptor goes between the instance interceptor and the transaction
            // interceptor, and only in a clustered process. A failure while checking for
            // clustering only skips it.
            if (ClusterManager.PROCESS_CLUSTERED)
            {
                container.addInterceptor(new StatefulClusterInterceptor(container));
            }
        }
        catch (Exception ex)
        {
            // problem checking if we're processing a clustered instance.  This exception should never happen
            // but trap it anyway.
            getLogger().logError(ex);
        }
        // add a transaction interceptor
        if (meta.isContainerManagedTx())
        {
            container.addInterceptor(new ContainerManagedTransactionInterceptor(container));
        }
        else
        {
            container.addInterceptor(new TransactionInterceptor(container));
        }
    }

     /** 
     * Add the interceptors for a message-driven bean
     * @param container container
     * @param meta MessageDrivenMetaData
     * @param loader ClassLoader
     * @exception DeploymentException
     */
    private final void createMessageDrivenBeanInterceptors(EJBContainer container, MessageDrivenMetaData meta, ClassLoader loader) throws DeploymentException
    {
        container.addInterceptor(new MessageDrivenInstanceInterceptor(container));

        // add a transaction interceptor
        if (meta.isContainerManagedTx())
        {
            // Was a plain TransactionInterceptor, which suspends the transaction the JMS proxy
            // began for onMessage, so the bean could not mark it for rollback.
            container.addInterceptor(new ContainerManagedTransactionInterceptor(container));
        }
        else
        {
            container.addInterceptor(new TransactionInterceptor(container));
        }
    }

     /** 
     * Add the interceptors for an entity bean
     * @param container container
     * @param meta EntityMetaData
     * @param loader ClassLoader
     * @exception DeploymentException
     */
    private final void createEntityInterceptors(EJBContainer container, EntityMetaData meta, ClassLoader loader) throws DeploymentException
    {
        // Entity beans always get container-managed transaction handling first, then instance
        // acquisition, then synchronization.
        container.addInterceptor(new ContainerManagedTransactionInterceptor(container));
        container.addInterceptor(new EntityInstanceInterceptor(container));
        container.addInterceptor(new EntitySynchronizationInterceptor(container));
    }

    /** 
     * Returns the name that the factory should register itself as.
     */
    public String getObjectName()
    {
        return "EJBContainerFactory";
    }

    /**
     * Looks up the transaction manager from the transaction service
     */
    private final TransactionManager getTransactionManager(String domain) throws DeploymentException 
    {
        try
        {
            TransactionManager txm = null;
            
            // Service name for transaction service
            final String TRANSACTION_SERVICE = "JRunTransactionService";
            
            // The lookup passes true. The returned instance is used without a null check, so a
            // missing service surfaces as an exception that is wrapped below.
            ObjectInstance oi = findObjectInstance(TRANSACTION_SERVICE, true);
            
            Integer ready = (Integer) invokeMethod(oi.getObjectName(),
                                                   "getStatus",
                                                   null,
                                                   null);
            
            // status 3 means the service has started
            if ( ready.intValue() != 3)
            {
                throw new ServiceException(RB.getString(this, "EJBContainerFactory.ServiceNotStarted",
                                                        TRANSACTION_SERVICE));
            }

            if (domain == null)
            {
                txm = (TransactionManager) invokeMethod(oi.getObjectName(),
                                                        "getTransactionManager",
                                                        new Object[] {},
                                                        new String[] {});
            }
            else
            {
                txm = (TransactionManager) invokeMethod(oi.getObjectName(),
                                                        "getTransactionManager",
                                                        new Object[] {domain},
                                                        new String[] {"java.lang.String"});
            }
            
            return txm;

        }
        catch (Exception e)
        {
            throw new DeploymentException(e.getMessage(), e);
        }
    }

    private final JRunSecurityManager getSecurityManager() throws DeploymentException 
    {
        try
        {
            JRunSecurityManager sec = null;
            
            // Service name for security service
            final String JRUN_SECURITY_MANAGER_SERVICE = "JRunSecurityManager";
            
            ObjectInstance oi = findObjectInstance(JRUN_SECURITY_MANAGER_SERVICE, true);
            
            sec = (JRunSecurityManager) invokeMethod(oi.getObjectName(),
                                                     "getJRunSecurityManager",
                                                     null,
                                                     null);
            
            
            // A missing security manager is logged but not fatal. Containers then receive null.
            if (sec == null)
            {
                getLogger().logError(RB.getString(this, "EJBContainerFactory.LookupFailed", 
                                                  JRUN_SECURITY_MANAGER_SERVICE));
            }
            return sec;
        }
        catch (Exception e)
        {
            throw new DeploymentException(e.getMessage(), e);
        }
    }

    protected EJBJarMetaData loadEJBJarMetaData(URL jarUrl, String deployString, String ejbModuleName, URL altDDURL)
        throws DeploymentException
    {
        EJBJarMetaData ejbJarMetaData = null;
        try 
        {
            // The null parent keeps descriptor lookup limited to the jar, so a descriptor of the
            // same name elsewhere on the server classpath is never picked up.
            URLClassLoader descriptorLoader = new URLClassLoader(new URL[] {jarUrl}, NullClassLoader.getNullClassLoader());

            // Get the path to the deployment descriptor
            String ejbPrefix = FileUtils.extractPrefix(ejbModuleName);
            // Lookup order is: a module-specific "<prefix>.ejb.xml" first, then the supplied
            // alternate descriptor, then META-INF/ejb-jar.xml inside the jar. Only the last being
            // absent is an error.
            URL descriptorURL = getResource(jarUrl, descriptorLoader, ejbPrefix + XML_EXTENSION);
            if(descriptorURL == null)
            {
                if(altDDURL == null)
                {
                    descriptorURL = getResource(jarUrl, descriptorLoader, EJB_JAR_XML);
                    if (descriptorURL == null)
                    {
                        throw new DeploymentFileNotFoundException(EJB_JAR_XML);
                    }
                }
                else
                    descriptorURL = altDDURL;    
            }

            // Cache the descriptor XML
            cacheResource(jarUrl, descriptorURL);

            // Instantiate an empty Metadata structure
            ejbJarMetaData = new EJBJarMetaData(getTemporaryDirectory());

            // Set the persistence context
            PersistenceContext context = new PersistenceContext(jarUrl, descriptorURL, deployString, ejbModuleName, EJB_JAR_XML, XML_EXTENSION);
            ejbJarMetaData.setPersistenceContext(context);
            ejbJarMetaData.setPublicID(EJB_PUBLIC_ID);
            ejbJarMetaData.setSystemID(EJB_SYSTEM_ID);

            // Parse the deployment descriptor XML
            ejbJarMetaData.importXML(descriptorURL);

            // Add JRun specific meta data
            loadJRunEJBJarMetaData(jarUrl, deployString, ejbModuleName, ejbJarMetaData);

            // Initialize the metadata
            ejbJarMetaData.init();

            // Validation never stops deployment. Errors are only logged, and a throwable from the
            // validator is logged only at debug level.
            try
            {
                EJBValidator ejbValidator = new EJB20Validator();
                ejbValidator.validate(ejbJarMetaData);
                Iterator it = ejbValidator.getErrors();
                while(it.hasNext())
                {
                    getLogger().logError((String)it.next());
                }

            }
            catch(Throwable t)
            {
                if (getLogger().isDebugEnabled())
                {
                    getLogger().logDebug(t.getMessage(), t);
                }
            }

        } 
        catch (Exception ex) 
        {
            String message = RB.getString(this, "EJBContainerFactory.CouldNotDeploy", jarUrl.toString());
            if (ex instanceof DeploymentException)
            {
                // Append the error to the error message (if contained), then rethrow
                DeploymentException depex = (DeploymentException)ex;
                // The existing DeploymentException keeps its original cause and gains the
                // jar-level message, instead of being wrapped again.
                depex.addMessage(message);
                throw depex;
            }
            else
            {    
                // Create and throw a new DeploymentException
                throw new DeploymentException(message, ex);
            }
        }
        return ejbJarMetaData;
    }

    protected URL loadJRunEJBJarMetaData(URL jarUrl, String deployString, String ejbModuleName, EJBJarMetaData ejbJarMetaData)
        throws Exception
    {
        // Add the JRun specific MetaData
        JRunEJBJarMetaData jrunEJBJarMetaData = new JRunEJBJarMetaData();
        ejbJarMetaData.setJRunEJBJarMetaData(jrunEJBJarMetaData);

        // Get the deployment directory URL
        URL urlDirectory = URLUtil.generateURLDirectory(jarUrl, deployString);

        // Get the JRun deployment descriptor
        ClassLoader descriptorLoader = new URLClassLoader(new URL[] {jarUrl, urlDirectory}, NullClassLoader.getNullClassLoader());

        // Get the path to the deployment descriptor
        String ejbPrefix = FileUtils.extractPrefix(ejbModuleName);
        URL jrunDescriptorURL = getResource(jarUrl, descriptorLoader, ejbPrefix+ JRUN_XML_EXTENSION);
        if(jrunDescriptorURL == null)
            jrunDescriptorURL = getResource(jarUrl, descriptorLoader, JRUN_EJB_JAR_XML);

        // JRun deployment descriptors are optional
        if (jrunDescriptorURL != null)
        {
            // Parse the deployment descriptor XML
            jrunEJBJarMetaData.importXML(jrunDescriptorURL);
        }

        // The persistence context is created even when no jrun descriptor exists.
        // jrunDescriptorURL may be null here.
        PersistenceContext jrunContext = new PersistenceContext(jarUrl, jrunDescriptorURL, deployString, ejbModuleName, JRUN_EJB_JAR_XML, JRUN_XML_EXTENSION);
        jrunEJBJarMetaData.setPersistenceContext(jrunContext);
        jrunEJBJarMetaData.setPublicID(JRUN_EJB_PUBLIC_ID);
        jrunEJBJarMetaData.setSystemID(JRUN_EJB_SYSTEM_ID);

        return jrunDescriptorURL;
    }


    /**
     * Persist ejb-jar.xml and jrun-ejb-jar.xml
     * @param ejbJarMetaData The ejb-jar meta data
     */
    private void persistEJBJars(EJBJarMetaData ejbJarMetaData)
    {
        // Each descriptor is persisted independently. A failure on one is logged and does not
        // prevent the other from being persisted.
        if (isPersistXML() && ejbJarMetaData != null)
        {
            // Persist ejb-jar.xml
            try
            {
                PersistenceContext context = ejbJarMetaData.getPersistenceContext();
                context.persist();
            }
            catch (Exception ex)
            {
                getLogger().logError(ex);
            }

            // Persist jrun-ejb-jar.xml
            try
            {
                JRunEJBJarMetaData jrunEJBJarMetaData = ejbJarMetaData.getJRunEJBJarMetaData();
                PersistenceContext jrunContext = jrunEJBJarMetaData.getPersistenceContext();
                jrunContext.persist();
            }
            catch (Exception ex)
            {
                getLogger().logError(ex);
            }

        }
    }
}
