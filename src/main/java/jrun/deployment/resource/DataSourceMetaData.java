package jrun.deployment.resource;

/**
 * A &lt;data-source&gt; of jrun-resources.xml. The fields are those of the JMS configuration's data
 * source; this adds the setter spellings the migration uses.
 */
public class DataSourceMetaData extends jrun.jms.core.config.DataSourceMetaData
{
  /**
   * Another spelling of setDBName. It only forwards the value.
   */
  public void setDbname(String dbname)
  {
    setDBName(dbname);
  }

  /**
   * Forwards to setUsername. The two names differ only in case.
   */
  public void setUserName(String userName)
  {
    setUsername(userName);
  }
}
