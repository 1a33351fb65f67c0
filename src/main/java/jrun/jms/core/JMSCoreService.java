package jrun.jms.core;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.Context;

import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.DataSourceMetaData;
import jrun.jms.core.config.ServerMetaData;
import jrun.jms.core.config.TransportMetaData;
import jrun.jms.core.gc.GarbageCollectionService;
import jrun.jms.core.messagemgr.MessageManagerService;
import jrun.jms.core.persistence.PersistenceManagerService;
import jrun.jms.core.persistence.PersistentAdapter;
import jrun.jms.core.scheduler.JMSSchedulerService;
import jrun.jms.core.server.FailedToCreateServerException;
import jrun.jms.core.server.FailedToInitialiseServerException;
import jrun.jms.core.server.JmsServerIfc;
import jrun.jms.core.threads.ThreadPoolManagerService;
import jrun.jms.core.util.JMSServicePartition;
import jrun.naming.JndiSecurityHelper;
import jrun.sql.management.DataSourceService;

import solberel.util.RB;

/**
 * This is the JMS core service class. It registers, initialises and starts
 * the core JMS services, an optional datasource service and the configured
 * transport layers.
 */
public class JMSCoreService extends JMSServicePartition
  implements JMSCore {

  public static final String OBJECT_NAME = "JMSCoreService";

  // HashMap that contains the transport layers, keyed by layer name.
  private HashMap m_serverObjects = new HashMap();
  /**
   * Holds the Boolean returned by the reflective getStartupCleanup call; start() unboxes it, so
   * init() must have run first.
   */
  private Boolean m_bDoStartupCleanup;

  /**
   * Default Constructor.
   */
  public JMSCoreService() {
  }

  /**
   * init() method of the JMS core service.
   * @throws Exception
   */
  public void init() throws Exception {
    super.init();

    // add service to the container.
    addService(ConfigurationManagerService.instance());
    addService(ThreadPoolManagerService.instance());
    addService(JMSSchedulerService.instance());
    addService(PersistenceManagerService.instance());
    addService(MessageManagerService.instance());
    addService(GarbageCollectionService.instance());

    // config file name is required by the CMS
    ObjectInstance oiJRunJmsAdapterService =
        findObjectInstance("JMSAdapter");
    // The adapter service must be registered before this service initialises, since its object
    // name is read directly.
    String strConfigFileName =
        (String)invokeMethod(oiJRunJmsAdapterService.getObjectName(),
            "getConfigFileName",
            null, null);
    // The config file name has to be set before ConfigurationManagerService.init(), which runs
    // below.
    ConfigurationManagerService.instance().setConfig(strConfigFileName);

    // whether persisted messages are to be purged on startup
    m_bDoStartupCleanup = (Boolean)invokeMethod(oiJRunJmsAdapterService.getObjectName(),
        "getStartupCleanup",
        null, null);

    // intialie various services. However - do not call start yet.
    ConfigurationManagerService.instance().init();
    // Init order matters: thread pool and scheduler, then GC, then persistence and message
    // manager; start() keeps the same order.
    ThreadPoolManagerService.instance().init();
    JMSSchedulerService.instance().init();

    // GC service is initialised before the persistence manager
    GarbageCollectionService.instance().init();

    PersistenceManagerService.instance().init();
    MessageManagerService.instance().init();

    // init the datasource manager
    // check if the store manager condition uses db store.
    if(PersistenceManagerService.instance().requiresDatasource()) {
      // get datasource configuration object.
      DataSourceMetaData dataSourceMetaData =
          PersistenceManagerService.instance().getDatasourceConfig();

      // add datasource service.
      DataSourceService dsService = new DataSourceService();
      ObjectName objName =
          assembleObjectNameForDatasourceService(dataSourceMetaData.getDBName());
      addService(dsService, objName);

      //set the datasource service attributes.
      setServiceAttributes(dsService, dataSourceMetaData);

      // call the init() and start() methods.
      dsService.init();
      // The datasource is started here in init(), so it is up before
      // PersistenceManagerService.start() runs in start().
      dsService.start();
    }
  }

  /**
   * start() method of the JMS core service.
   * @throws Exception
   */
  public void start() throws Exception {
    // top level services
    ConfigurationManagerService.instance().start();
    ThreadPoolManagerService.instance().start();
    JMSSchedulerService.instance().start();

    // GC must start before the PMS
    GarbageCollectionService.instance().start();

    PersistenceManagerService.instance().start();
    MessageManagerService.instance().start();

    // Transports are created only after all core services have started; an empty transport list
    // throws and aborts start().
    createTransports(ConfigurationManagerService.instance().getConfig().getServerMetaData());

    // THIS MUST COME AFTER ALL SERVICES HAVE START()'ED
    // purge persisted messages if startup cleanup is enabled
    if(m_bDoStartupCleanup) {
      // With no persistent adapter the purge is skipped silently; a purge count of zero is not
      // logged.
      PersistentAdapter pa = PersistenceManagerService.instance().getPersistentAdapter();

      if(pa != null) {
        getLogger().logInfo(RB.getString(this, "jms.core.AdapterCleanupPurgingMessages"));
        int iCount = pa.purgeMessages();

        if(iCount > 0) {
          getLogger().logInfo(RB.getString(this, "jms.core.AdapterCleanupPurgedMessages",
              String.valueOf(iCount)));
        }
      }
    }

    // Debug mode "test" runs the built-in tests; getDebugMode() must not be null, as equals is
    // called on it.
    if (ConfigurationManagerService.instance().getConfig().getDebugMode().equals("test"))
      runTests();

  }
  
  /**
   * Create and initialize the various Transport objects
   */
  private void createTransports(ServerMetaData metaData)
      throws FailedToCreateServerException, FailedToInitialiseServerException {
    ArrayList _transports = metaData.getTransports();

    if ( (_transports == null) || (_transports.isEmpty()) ) {
      throw (new FailedToCreateServerException(RB.getString(this, "jms.core.NoValidTransport")));
    }

    JMSTransportLayerFactory _factory = new JMSTransportLayerFactory(metaData);

    for (int i=0; i<_transports.size(); i++) {
      JmsServerIfc _transport = _factory.createTransportLayer(this, (TransportMetaData)_transports.get(i));
      // Stored by layer name before init(); a later transport with the same layer name replaces
      // the earlier map entry.
      m_serverObjects.put(((TransportMetaData)_transports.get(i)).getLayer(),_transport);
      _transport.init();
       // Each transport does its own lookup of jrun:jms_provider; a lookup or binding failure is
       // printed and the loop goes on, leaving that transport registered but unbound.
       try {
          Context ctx = (Context) JndiSecurityHelper.getInitialContext(null).lookup("jrun:jms_provider");
          _transport.bindConnectionFactories(ctx);
       } catch (Exception ex ){
          ex.printStackTrace();
       }
    } 
  }

  /**
   * set the DataSource Service attributes.
   */
  private void setServiceAttributes(DataSourceService dsService,
      DataSourceMetaData dataSourceMetaData) {
    // Copies every datasource setting one to one; a new DataSourceMetaData field needs a line here
    // too.
    dsService.setDbname(dataSourceMetaData.getDBName());
    dsService.setJNDIName(dataSourceMetaData.getJNDIName());
    dsService.setDriver(dataSourceMetaData.getDriver());
    dsService.setURL(dataSourceMetaData.getURL());
    dsService.setDescription(dataSourceMetaData.getDescription());
    dsService.setUserName(dataSourceMetaData.getUsername());
    dsService.setPassword(dataSourceMetaData.getPassword());
    dsService.setIsolationLevel(dataSourceMetaData.getIsolationLevel());
    dsService.setNativeResults(dataSourceMetaData.isNativeResults());
    dsService.setTransactionDomain(dataSourceMetaData.getTransactionDomain());
    dsService.setTransactionTimeout(dataSourceMetaData.getTransactionTimeout());
    dsService.setDisablePooling(dataSourceMetaData.isDisablePooling());
    dsService.setInitialConnections(dataSourceMetaData.getInitialConnections());
    dsService.setMinimumSize(dataSourceMetaData.getMinimumSize());
    dsService.setMaximumSize(dataSourceMetaData.getMaximumSize());
    dsService.setMaximumSoft(dataSourceMetaData.isMaximumSoft());
    dsService.setConnectionTimeout(dataSourceMetaData.getConnectionTimeout());
    dsService.setUserTimeout(dataSourceMetaData.getUserTimeout());
    dsService.setSkimmerFrequency(dataSourceMetaData.getSkimmerFrequency());
    dsService.setShrinkBy(dataSourceMetaData.getShrinkBy());
    dsService.setValidationQuery(dataSourceMetaData.getValidationQuery());
    dsService.setDebugging(dataSourceMetaData.isDebugging());
    dsService.setCacheEnabled(dataSourceMetaData.isCacheEnabled());
    dsService.setCacheSize(dataSourceMetaData.getCacheSize());
    dsService.setRemoveOnExceptions(dataSourceMetaData.isRemoveOnExceptions());
  }

  /**
   * Assemble the ObjectName for the datasource service which will be added.
   */
  private ObjectName assembleObjectNameForDatasourceService(String dbName)
      throws Exception {
    // With domain "main", service name "core" and db "msgs", the name is
    // main.core:service=DataSource-msgs.
    return new ObjectName(getCoreDomainName(),
        "service", new StringBuffer().append("DataSource-").append(dbName).toString());
  }

  /**
   * Get the JMS Service domain name: the domain name followed by '.' and the
   * service name, with the default domain left out.
   */
  private String getCoreDomainName() {
    // Domain "main" and name "core" give "main.core"; DefaultDomain gives just "core".
    String domainName = getDomainName();

    if("DefaultDomain".equals(domainName))
      domainName = "";
    else
      domainName = new StringBuffer().append(domainName).append(".").toString();

    domainName = new StringBuffer().append(domainName).append(this.getName()).toString();

    return domainName;
  }

  /**
   * Execute the built-in test classes (debug mode "test" only)
   */
  private void runTests() {
    String[] testClassNames = { "jrun.jms.core.persistence.Test" };

    for(int i = 0; i < testClassNames.length; i++) {
      try {
        // runTest must be a no-argument method declared by the test class itself, since
        // getDeclaredMethod skips inherited methods.
        Class cls = Class.forName(testClassNames[i]);
        Object testInstance = cls.newInstance();
        Method runMethod = cls.getDeclaredMethod("runTest", null);

        runMethod.invoke(testInstance, null);
      }
      catch(Exception ex) {
        // test failures are ignored
      }
    }
  }

  public void suspendSever() throws JMSException {
  }
}
