package solberel.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * A set of named JDBC mappings (&lt;jdbc-mapping&gt; elements): the SQL a store runs, each under
 * the name it is asked for, the data source they run on by default, and whether the tables are created on deployment and dropped on
 * undeployment (the createTable and deleteTable mappings).
 */
public class JDBCMappingsMetaData extends XMLMetaData
{
  private List jdbcMappingMetaData = new ArrayList();
  /**
   * Either flag takes effect only when the matching createTable or deleteTable mapping exists.
   */
  private boolean createTable;
  private boolean deleteTable;
  private String source;

  public JDBCMappingsMetaData()
  {
    addAcronym("JDBC");
  }

  public Iterator getJDBCMappings()
  {
    return jdbcMappingMetaData.iterator();
  }

  /** The mapping of that name, or null. */
  public JDBCMappingMetaData getJDBCMapping(String name)
  {
    for (Iterator i = jdbcMappingMetaData.iterator(); i.hasNext();)
    {
      JDBCMappingMetaData mapping = (JDBCMappingMetaData) i.next();
      // A null name throws NullPointerException; a mapping without a name never matches.
      if (name.equals(mapping.getName()))
        return mapping;
    }
    return null;
  }

  /** Adds the mapping in place of one of the same name. */
  public void addJDBCMapping(JDBCMappingMetaData mapping)
  {
    // Keeps names unique: the new mapping replaces one of the same name and goes to the end.
    removeJDBCMapping(mapping.getName());
    jdbcMappingMetaData.add(mapping);
  }

  public void removeJDBCMapping(String name)
  {
    // Names are unique while mappings are added through addJDBCMapping, so removing the first
    // match removes all of them.
    JDBCMappingMetaData mapping = getJDBCMapping(name);
    if (mapping != null)
      jdbcMappingMetaData.remove(mapping);
  }

  public boolean isCreateTable()
  {
    return createTable;
  }

  public void setCreateTable(boolean createTable)
  {
    this.createTable = createTable;
  }

  /** The JNDI name of the data source of the statements that name none. */
  public String getSource()
  {
    return source;
  }

  public void setSource(String source)
  {
    this.source = source;
  }

  public boolean isDeleteTable()
  {
    return deleteTable;
  }

  public void setDeleteTable(boolean deleteTable)
  {
    this.deleteTable = deleteTable;
  }
}
