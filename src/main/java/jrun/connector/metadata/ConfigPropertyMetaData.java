package jrun.connector.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * ConfigPropertyMetaData provides access to the configuration property values
 * for the ManagedObjectConnectionFactories.
 */

public class ConfigPropertyMetaData extends DescriptionMetaData
{

  private String configPropertyName;
  private String configPropertyType;
  private String configPropertyValue;
  
  /**
   * Return the name of the configuration property.
   * @return java.lang.String - Name of the property from the deployment descriptor.
   */
  public java.lang.String getPropName()
  {
    return configPropertyName;
  }
  
  /**
   * Return the type of the configuration property.
   * @return java.lang.String - Type of the property from the deployment descriptor.
   */
  public java.lang.String getPropType()
  {
    return configPropertyType;
  }
  
  /**
   * Return the value of the configuration property.
   * @return java.lang.String - Value of the property from the deployment descriptor.
   */
  public java.lang.String getPropValue()
  {
    return configPropertyValue;
  }

  /**
   * Replaces the value read from the deployment descriptor. Name and type have no setter in this
   * class, so only the value can change through it.
   */
  public void setPropValue(String propValue)
  {
    configPropertyValue = propValue;
  }

}
