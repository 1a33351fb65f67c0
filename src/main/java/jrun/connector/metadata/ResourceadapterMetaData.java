package jrun.connector.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * The resourceadapter element of ra.xml: the managed connection factory class, the transaction
 * support and the config-properties of the adapter, joined by ConnectorMetaData.init to the
 * factory instances of the vendor descriptor.
 */
public class ResourceadapterMetaData extends DescriptionMetaData
{
  private String managedconnectionfactoryClass;
  private String transactionSupport;
  private List configPropertyMetaData = new ArrayList();
  private List authenticationMechanismMetaData;
  private List securityPermissionMetaData;
  /**
   * Set by setJRunMCFInstances. init dereferences it, so it must be set first.
   */
  private transient JRunConnectionfactoryMetaData jrunConnectionfactoryMetaData;
  private transient String displayName;

  public String getManagedconnectionfactoryClass()
  {
    return managedconnectionfactoryClass;
  }

  /** NoTransaction, LocalTransaction or XATransaction. */
  public String getTransactionSupport()
  {
    return transactionSupport;
  }

  /** The config-properties of ra.xml, each with its default value. */
  public Iterator getConfigProperties()
  {
    return configPropertyMetaData.iterator();
  }

  /**
   * Must come before init. With a null display name, pools keep whatever name they have.
   */
  public void setJRunMCFInstances(JRunConnectionfactoryMetaData jcf, String displayName)
  {
    jrunConnectionfactoryMetaData = jcf;
    this.displayName = displayName;
  }

  /**
   * Gives every factory instance its pool settings, the pool named after the adapter's display
   * name.
   */
  public void init()
  {
    for (Iterator i = jrunConnectionfactoryMetaData.getManagedConnectionFactoryInstances(); i.hasNext();)
    {
      ManagedconnectionfactoryInstanceMetaData instance = (ManagedconnectionfactoryInstanceMetaData) i.next();
      // Recorded before instance.init, which the next lines rely on to supply pool settings when
      // there were none. Only those supplied pools take the display name. A pool the descriptor
      // configured keeps its own name.
      boolean named = instance.getConnectionPoolMetaData() != null;
      instance.init();
      if (!named && displayName != null)
        instance.getConnectionPoolMetaData().setName(displayName);
    }
  }
}
