/*
 * Holds the settings of one managed connection factory instance: its JNDI name, config properties,
 * security info, pool settings and whether it is the default instance. init is the only method
 * here that assigns the pool metadata, so getConnectionPoolMetaData may return null before init
 * runs.
 */
package jrun.connector.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * The Class <code>ManagedconnectionfactoryInstanceMetaData</code>
 * checks for the managedconnectionfactory-instance XML element.
 *
 *
 */
public class ManagedconnectionfactoryInstanceMetaData extends DescriptionMetaData
{
  private String jndiName;
  /**
   * Starts empty, so getConfigProperties yields an iterator with no elements rather than failing.
   */
  private List configPropertyMetaData = new ArrayList();
  private SecurityInfoMetaData securityInfoMetaData;
  private ConnectionPoolMetaData connectionPoolMetaData;
  private boolean defaultInstance = false;

  public ManagedconnectionfactoryInstanceMetaData()
  {
  }

  /**
   * get the config properties configured for this
   * managed connection factory instance.
   */
  public Iterator getConfigProperties()
  {
    return configPropertyMetaData.iterator();
  }

  public ConnectionPoolMetaData getConnectionPoolMetaData()
  {
    return connectionPoolMetaData;
  }

  public String getJNDIName()
  {
    return jndiName;
  }

  public SecurityInfoMetaData getSecurityInfoMetaData()
  {
    return securityInfoMetaData;
  }

  public boolean isDefaultInstance()
  {
    return defaultInstance;
  }

  public void setDefaultInstance(boolean isDefault)
  {
    defaultInstance = isDefault;
  }

  public void init()
  {
      // Keeps any pool metadata already present and only creates a default one when none exists,
      // so calling init twice changes nothing.
      if (connectionPoolMetaData == null)
          connectionPoolMetaData = new ConnectionPoolMetaData();
  }

  public void setJNDIName(String jndi)
  {
    jndiName = jndi;
  }

}
