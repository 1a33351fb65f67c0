/*
 * Chooses and creates the persistence adapter from the configuration in init, then opens its store
 * in start and closes it in stop, so init must run before start. Other parts of the server reach
 * the adapter through getPersistentAdapter on the single instance that instance returns.
 */
package jrun.jms.core.persistence;

import jrun.jms.core.JRunJMSCoreConstants;
import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.DataSourceMetaData;
import jrun.jms.core.config.PersistenceManagerMetaData;
import jrun.jms.core.util.JMSServiceAdapter;

import solberel.kernel.ServiceException;
import solberel.util.RB;

/**
 * Opens the store of the persistence adapter that the configuration's active-adapter-type
 * names: its adapter-class-name, or the file store for the "file" type.
 */
public class PersistenceManagerService extends JMSServiceAdapter {

  public static final String OBJECT_NAME = "PersistenceManagerService";

  /**
   * The one instance shared through instance(), created when the class loads.
   */
  private static PersistenceManagerService m_instance = new PersistenceManagerService();

  private PersistenceManagerMetaData m_config;
  private PersistentAdapter m_adapter;

  public static PersistenceManagerService instance() {
    return m_instance;
  }

  public PersistenceManagerService() {
    setName(OBJECT_NAME);
  }

  public void init() throws Exception {
    m_config = ConfigurationManagerService.instance().getConfig().getPersistenceManagerMetaData();
    String className = m_config.getPersistenceAdapterClassName();
    // An explicit adapter class name wins over the type; only the "file" type has a built-in
    // default, and any other type without a class name stops init with a ServiceException naming
    // it.
    if (className == null && JRunJMSCoreConstants.FILE_ADAPTER_TYPE.equals(m_config.getPersistenceAdapterType()))
      className = FileAdapter.class.getName();
    if (className == null)
      throw new ServiceException(RB.getString(this, "jms.persistence.NoAdapterClass",
                                              m_config.getPersistenceAdapterType()));
    // The class needs a public no-argument constructor and must extend PersistentAdapter, or init
    // fails.
    m_adapter = (PersistentAdapter) Class.forName(className).newInstance();
    status = 1;
  }

  public void start() throws Exception {
    // Uses the configuration read in init, so calling start before init fails.
    m_adapter.open(m_config);
    status = 3;
  }

  public void stop() throws Exception {
    m_adapter.close();
    super.stop();
  }

  public boolean requiresDatasource() {
    // Only the "rdbm" type asks for a data source.
    return JRunJMSCoreConstants.RDBM_ADAPTER_TYPE.equals(m_config.getPersistenceAdapterType());
  }

  public DataSourceMetaData getDatasourceConfig() {
    return m_config.getPersistenceAdapterMetaData().getAdapterConfigMetaData().getDataSourceMetaData();
  }

  public PersistentAdapter getPersistentAdapter() {
    return m_adapter;
  }
}
