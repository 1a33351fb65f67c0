package solberel.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * A named JDBC mapping: the statements run, in order, when the store is asked for that name.
 */
public class JDBCMappingMetaData extends XMLMetaData
{
  private String name;
  /**
   * Run in the order added. For a query, JDBCPersistenceStore returns only the last statement's
   * rows.
   */
  private List statementMetaData = new ArrayList();

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public Iterator getStatements()
  {
    return statementMetaData.iterator();
  }

  public void addStatement(StatementMetaData statement)
  {
    statementMetaData.add(statement);
  }
}
