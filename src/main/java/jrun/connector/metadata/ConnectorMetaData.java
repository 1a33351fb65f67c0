package jrun.connector.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;
import jrun.j2ee.metadata.IconMetaData;

/**
 * This is a connector-meta-data class.
 */
public class ConnectorMetaData extends DescriptionMetaData
{
  private String vendorName;
  private String specVersion;
  private String eisType;
  private String version;
  /**
   * If this object is serialized, this field is skipped and comes back null until
   * setJRunConnectionfactoryMetaData is called again.
   */
  private transient JRunConnectionfactoryMetaData jrunConnectionfactoryMetaData;
  private ResourceadapterMetaData resourceadapterMetaData;
  private String displayName;
  private IconMetaData iconMetaData;
  private LicenseMetaData licenseMetaData;

  /**
   * The intialization of Resouce adapter meta-data.
   */
  public void init()
  {
    // Order matters: the factory meta-data and display name reach the resource adapter before its
    // own init runs. Throws NullPointerException if no resource adapter meta-data is present,
    // since none is created here.
    resourceadapterMetaData.setJRunMCFInstances(jrunConnectionfactoryMetaData,displayName);
    resourceadapterMetaData.init();
  }

  /**
   * Get the type of EIS to which this connector applies.
   */
  public String getEisType()
  {
    return eisType;
  }

  public void setEisType(String eisType){
    this.eisType = eisType;
  }

  /**
   * Get the jrun-connectionfactory-specific meta data.
   */
  public JRunConnectionfactoryMetaData getJRunConnectionfactoryMetaData()
  {
    return jrunConnectionfactoryMetaData;
  }

  public void setJRunConnectionfactoryMetaData (JRunConnectionfactoryMetaData jcm)
  {
    jrunConnectionfactoryMetaData = jcm;
  }

  /**
   * Get the resourceadapter-specific meta data.
   */
  public ResourceadapterMetaData getResourceadapterMetaData()
  {
    return resourceadapterMetaData;
  }

  /**
   * Get the name of the vendor providing the resource adapter.
   */
  public String getVendorName()
  {
    return vendorName;
  }

  public void setVendorName(String vendorName){
    this.vendorName = vendorName;
  }

  /**
   * Get the version of the resource adapter / Connector meta data.
   */
  public String getVersion()
  {
    return version;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  /**
   * Get the version of the specification on which these deployment
   * descriptors are based.
   */
  public String getSpecVersion()
  {
    return specVersion;
  }
  public void setSpecVersion(String specVersion){
    this.specVersion = specVersion ;
  }

  public String getDisplayName(){
      return displayName;
  }

  public void setDisplayName(String dispName){
    this.displayName = dispName;
  }
  
}
