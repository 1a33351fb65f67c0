package solberel.persistence;

import solberel.xml.XMLMetaData;

/**
 * One SQL statement of a JDBC mapping: its text (action) with a "?" per value, the JNDI name of
 * the data source it runs on (source), and the fields whose values fill the "?" in order.
 */
public class StatementMetaData extends XMLMetaData
{
  private String action;
  private String source;
  /**
   * The n-th field fills the n-th "?" of action, so reordering either one breaks the binding.
   */
  private FieldsMetaData fieldsMetaData;

  public String getAction()
  {
    return action;
  }

  public void setAction(String action)
  {
    this.action = action;
  }

  public String getSource()
  {
    return source;
  }

  public void setSource(String source)
  {
    this.source = source;
  }

  public FieldsMetaData getFieldsMetaData()
  {
    return fieldsMetaData;
  }

  public void setFieldsMetaData(FieldsMetaData fieldsMetaData)
  {
    this.fieldsMetaData = fieldsMetaData;
  }
}
