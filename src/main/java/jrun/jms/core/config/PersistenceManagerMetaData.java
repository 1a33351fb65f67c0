package jrun.jms.core.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jrun.deployment.DeploymentException;

import solberel.util.RB;
import solberel.xml.XMLMetaData;

/**
 * The active adapter exists only after init; until then getPersistenceAdapterType and
 * getPersistenceAdapterClassName throw NullPointerException and getPersistenceAdapterMetaData
 * returns null.
 */
public class PersistenceManagerMetaData extends XMLMetaData {
    private transient PersistenceAdapterMetaData activePersistenceAdapterMetaData;
    private transient String m_serverRootDirPath;
    private transient HashMap m_mapAvailableAdapters = new HashMap();
    private List persistenceAdapterMetaData;
    private String activeAdapterType;

    public PersistenceManagerMetaData() {

    }

    public String getPersistenceAdapterType() {
        return activePersistenceAdapterMetaData.getAdapterType();
    }

    public String getPersistenceAdapterClassName() {
        return activePersistenceAdapterMetaData.getAdapterClassName();
    }

    public PersistenceAdapterMetaData getPersistenceAdapterMetaData() {
        return activePersistenceAdapterMetaData;
    }

    public Iterator getPersistenceAdapters() {
        return persistenceAdapterMetaData.iterator();
    }

    /**
     * optional value to use the configured path to use in the PersistenceAdapterContext.
     *
     * @param strPath
     */
    public void setServerRootDirPath(String strPath) {
        m_serverRootDirPath = strPath;
    }

    /**
     * optional value to use the configured path to use in the PersistenceAdapterContext.
     * might be null, in which case, it is not configured.
     *
     * @return value or null if not set
     */
    public String getServerRootDirPath() {
        return m_serverRootDirPath;
    }

    /**
     * Indexes the adapters by type, a later entry replacing an earlier one of the same type, then
     * picks the one named by activeAdapterType. A type that no adapter declares fails deployment
     * with DeploymentException.
     */
    public void init() throws DeploymentException {
        Iterator i = persistenceAdapterMetaData.iterator();
        while(i.hasNext()) {
            PersistenceAdapterMetaData adapter = (PersistenceAdapterMetaData)i.next();
            m_mapAvailableAdapters.put(adapter.getAdapterType(), adapter);
        }
        activePersistenceAdapterMetaData = (PersistenceAdapterMetaData)m_mapAvailableAdapters.get(activeAdapterType);
        if(activePersistenceAdapterMetaData == null) // found no Metadata for this Adapter Type
        {
            throw new DeploymentException(RB.getString(this,"jms.core.config.MissingAdapterDescription",
                                                                activeAdapterType));
        }
    }
}
