package jrun.connector.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * The class <code> JRunConnectionfactoryMetaData </code> handles
 * all the xml formats of JRunConnectionfactoryMetaData.
 * It checks for the jrun-connectionfactory XML element.
 *
 * The jrun-connectionfactory is used to configure Connection factory constructs.
 */


public class JRunConnectionfactoryMetaData extends XMLMetaData
{

  private String managedconnectionfactoryClass;
  private List managedconnectionfactoryInstanceMetaData;

  public JRunConnectionfactoryMetaData()
  {
    // The list is created up front, so getManagedConnectionFactoryInstances returns an empty
    // iterator rather than failing when no instances exist.
    managedconnectionfactoryInstanceMetaData = new ArrayList();
    addAcronym("JRun");
  }

  /**
   * get the managedconnectionfactoryClass from the configuration
   * file that is configured for the connector.
   *
   */

  public String getManagedConnectionFactoryClass()
  {
    return managedconnectionfactoryClass;
  }

  /**
   * get the managedconnection factory instance meta data.
   *
   */


  public Iterator getManagedConnectionFactoryInstances()
  {
    // The iterator is backed by the live list, so its remove changes this meta-data.
    return managedconnectionfactoryInstanceMetaData.iterator();
  }

  /**
   * Used to set the managedconnection factory Class .
   *
   */

  public void setManagedConnectionFactoryClass(String s)
  {
    managedconnectionfactoryClass = s;
  }



}
