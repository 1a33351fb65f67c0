/*
 * Holds the JRun-specific application services in a list created at construction; callers can
 * iterate over them or remove one, matched by equals.
 */
package jrun.ea.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class JRunApplicationMetaData extends XMLMetaData
{
  private List services;

  public JRunApplicationMetaData()
  {
    services = new ArrayList();
  }

  public Iterator getServices()
  {
    return services.iterator();
  }

  public void removeService(ServiceMetaData serviceMetaData)
  {
    services.remove(serviceMetaData);
  }
}
