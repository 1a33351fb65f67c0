package jrun.jms.core.config;

import java.io.File;
import java.net.URL;

import javax.management.ObjectInstance;

import jrun.jms.core.util.JMSServiceAdapter;

import solberel.util.RB;

/**
 * This service retrieves configuration settings from a persisted XML file.
 * <p>
 * The configuration file is loaded from the SERVER-INF directory of the server.
 */
public class ConfigurationManagerService extends JMSServiceAdapter implements ConfigurationManager {
  /**
   * The name under which this service is registered with the MBeanServer.
   */
  public static final String OBJECT_NAME = "ConfigurationManagerService";

  /**
   * The metadata held by this service.
   */
  private JRunJMSMetaData m_config;

  /**
   * The name of the configuration file to load, when available.
   */
  private String m_configFileName;

  /**
   * A single instance throughout server's lifetime.
   */
  private static ConfigurationManagerService m_instance = new ConfigurationManagerService();

  /**
   * Returns the unique instance of this service.
   */
  public static ConfigurationManagerService instance() {
    return m_instance;
  }

  /**
   * Registered under OBJECT_NAME, which was given nowhere.
   */
  public ConfigurationManagerService() {
    setName(OBJECT_NAME);
  }

  /**
   * Sets the name of the file that holds the configuration values. The filename
   * is a simple filename and is assumed to exist within the SERVER-INF directory
   * under the server's root directory.
   */
  public void setConfig(String config) throws Exception {
    // Null and empty names are both stored as null, so init then builds its File path with a null
    // child name.
    if (config == null || config.length() == 0)
      m_configFileName = null;
    else
      m_configFileName = config;
  }

  /**
   * Returns the structure containing all the metadata loaded from the persistent store.
   */
  public JRunJMSMetaData getConfig() {
    return m_config;
  }

  /**
   * Returns the size of the destination message cache
   */
  public int getCacheSize() {
    // Throws NullPointerException if called before init has loaded the configuration.
    return m_config.getMessageManagerMetaData().getDestinationCacheSize();
  }

  /**
   * Returns the transport port for a given name
   */
  public int getTransportPort(String transport) {
    // Returns -1 when the name is null or no transport of that name is configured.
    int _port = -1;
    if (transport != null) {
      TransportMetaData _metaData = m_config.getServerMetaData().getTransport(transport);
      if (_metaData != null)
        _port = _metaData.getPort();
    }
    return _port;
  }

  /**
   * Returns the name of the server running the JMS Server service.
   */
  public String getServerName() {
    return m_config.getServerMetaData().getJmsServerName();
  }

  /**
   * Returns the name of the server running the JMS Administrative service.
   */
  public String getAdminServerName() {
    return m_config.getServerMetaData().getJmsAdminServerName();
  }

  /**
   * Returns the URL of this JMS Server.
   */
  public String getServerURL() {
    // The same placeholder is always returned; no URL is computed.
    return "UNDEFINED";
  }

  /**
   * Loads and verifies the existence of the configuration file.
   * @throws jrun.jms.core.config.ConfigurationFileException thrown when the JMS configuration file does not exist.
   * @throws java.lang.Exception general exception indicated that something went wrong during loading.
   */
  public void init() throws ConfigurationFileException, Exception {
    ObjectInstance oiJRunServerService = findObjectInstance("JRunServer");
    // The server root comes from the JRunServer MBean, so that service must be registered before
    // init runs.
    String strServerRootPath = (String) invokeMethod(oiJRunServerService.getObjectName(), "getServerRootDirectory", null, null);

    File fileObj = null;
    fileObj = new File(strServerRootPath);
    fileObj = new File(fileObj, "SERVER-INF");
    fileObj = new File(fileObj, m_configFileName);
    // Existence is checked first so a missing file gets its own message, separate from a parse
    // error.
    if (!(fileObj.exists()))
      throw new ConfigurationFileException(RB.getString(this, "jms.core.config.FileNotFound", m_configFileName));

    // verify the structure of the config file
    try {
      
      URL _url = fileObj.toURL();
      
      // m_config is replaced before parsing, so a failed import leaves a partly filled object
      // behind the thrown exception.
      m_config = new JRunJMSMetaData();
      m_config.importXML(_url);
    }
    catch (Exception exception) {
      // Any parse or URL failure is wrapped, and the file name and the cause's message are kept.
      throw new ConfigurationFileException(RB.getString(this, "jms.core.config.ErrorInFile", m_configFileName, exception.getLocalizedMessage()));
    }
    // init the pm metadata
    m_config.getPersistenceManagerMetaData().init();
    // The persistence metadata is initialised before the root path is set on it.
    m_config.getPersistenceManagerMetaData().setServerRootDirPath(strServerRootPath);
    // report that everything is fine
    status = 1;
  }

}
