package jrun.deployment.resource;

import java.util.ArrayList;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * A server's SERVER-INF/jrun-resources.xml; holds its &lt;data-source&gt; entries.
 */
public class JRunResourcesMetaData extends XMLMetaData
{
  private List dataSourceMetaData = new ArrayList();

  /** Adds the data source to the list and to the document. */
  public void addDataSource(DataSourceMetaData dataSource)
  {
    // The parent is set before sync, so sync works against this document.
    dataSource.setParent(this);
    dataSource.sync();
  }
}
