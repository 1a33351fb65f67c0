/*
 * Holds the JMS server's settings: its host and internal host, the server and admin server names,
 * an optional client ping interval, and the lists of connection factory and transport metadata.
 * getTransport picks one transport from the transport list by its layer name.
 */
package jrun.jms.core.config;

import java.util.ArrayList;

import solberel.xml.XMLMetaData;

public class ServerMetaData extends XMLMetaData
{
    // jms server
    private String serverAddress;
    private String serverInternalHost;
    private String adminServerName;
    private String serverName;
    private Integer clientPingInterval;
    /**
     * Both lists start empty, and getConnectionFactories and getTransports return these same list
     * objects, so callers fill and change them in place.
     */
    private ArrayList connectionFactoryMetaData;
    private ArrayList transportMetaData = new ArrayList();

    public ServerMetaData()
    {
        connectionFactoryMetaData = new ArrayList();
    }

    public String getServerHost()
    {
        return serverAddress;
    }

    public void setServerHost(String serverHost)
    {
        serverAddress = serverHost;
    }

    public String getServerInternalHost()
    {
        return serverInternalHost;
    }

    public void setServerInternalHost(String serverHost)
    {
        serverInternalHost = serverHost;
    }

    public String getJmsAdminServerName()
    {
        return adminServerName;
    }

    public void setJmsAdminServerName(String name)
    {
        adminServerName = name;
    }

    public String getJmsServerName()
    {
        return serverName;
    }

    public void setJmsServerName(String name)
    {
        serverName = name;
    }

    /**
     * Unboxes the stored value, so an unset interval throws NullPointerException; check
     * hasClientPingInterval first.
     */
    public int getClientPingInterval()
    {
        return clientPingInterval.intValue();
    }

    public ArrayList getConnectionFactories()
    {
        return connectionFactoryMetaData;
    }

    public void setClientPingInterval(int interval)
    {
        clientPingInterval = new Integer(interval);
    }

    public boolean hasClientPingInterval()
    {
        boolean _retVal = false;
        if(clientPingInterval != null)
            _retVal = true;
        return _retVal;
    }

    public ArrayList getTransports()
    {
        return transportMetaData;
    }

    /**
     * Scans in list order and returns the first entry whose layer equals the argument, skipping
     * null entries; with no match it returns null.
     */
    public TransportMetaData getTransport(String layer)
    {
        TransportMetaData _metaData = null;
        for (int i = 0; i < transportMetaData.size(); i++)
        {
            _metaData = (TransportMetaData) transportMetaData.get(i);
            if (_metaData != null && layer.equals(_metaData.getLayer()))
            {
                break;
            }
            // Resets the candidate so that a non-matching last entry is not returned when the loop
            // ends.
            _metaData = null;
        }

        return _metaData;
    }
}
