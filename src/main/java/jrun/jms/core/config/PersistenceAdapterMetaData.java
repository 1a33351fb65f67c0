/*
 * Holds one persistence adapter's type, class name and adapter configuration;
 * PersistenceManagerMetaData chooses the active adapter among these by type.
 */
package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

public class PersistenceAdapterMetaData extends XMLMetaData
{
    private String adapterType;
    private String adapterClassName;
    private AdapterConfigMetaData adapterConfigMetaData;

    public String getAdapterClassName()
    {
        return adapterClassName;
    }

    public AdapterConfigMetaData getAdapterConfigMetaData()
    {
        return adapterConfigMetaData;
    }

    /**
     * PersistenceManagerMetaData.init keys its adapter map by this value, so when two adapters
     * share a type only the later one in the list stays reachable.
     */
    public String getAdapterType()
    {
        return adapterType;
    }

    public void setAdapterClassName(String adapterClassName)
    {
        this.adapterClassName = adapterClassName;
    }

    public void setAdapterConfigMetaData(AdapterConfigMetaData adapterConfigMetaData)
    {
        this.adapterConfigMetaData = adapterConfigMetaData;
    }

    public void setAdapterType(String adapterType)
    {
        this.adapterType = adapterType;
    }
}
