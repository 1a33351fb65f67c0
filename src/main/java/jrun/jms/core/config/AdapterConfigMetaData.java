/*
 * Holds one adapter's configuration as a bean of plain getters and setters on the XMLMetaData
 * base: type and class names, a directory name and path, the four SQL mapping blocks for messages,
 * consumers, handles and destinations, the data source, and three on/off flags. Nothing is derived
 * or checked, so each getter returns what its setter last stored, or null or false before that.
 */
package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

public class AdapterConfigMetaData extends XMLMetaData {
  private String strType, strClassName, dirName, dirPath;
  private MessageSQLMetaData messageSqlMetaData;
  private ConsumerSQLMetaData consumerSqlMetaData;
  private HandleSQLMetaData handleSqlMetaData;
  private DestinationSQLMetaData destinationSqlMetaData;
  private DataSourceMetaData dataSourceMetaData;
  private boolean cache, transact, autoTableCreation;

  /**
   * Registers JDBC and SQL as acronyms with the base class at construction, so they are in place
   * before anything fills this object.
   */
  public AdapterConfigMetaData() {
    addAcronym("JDBC");
    addAcronym("SQL");
  }

  public String getType() {
    return strType;
  }

  public void setType(String type) {
    strType = type;
  }

  public String getClassName() {
    return strClassName;
  }

  public void setClassName(String className) {
    strClassName = className;
  }

  public String getDirName() {
    return dirName;
  }

  public void setDirName(String dirName) {
    this.dirName = dirName;
  }

  public String getDirPath() {
    return dirPath;
  }

  public void setDirPath(String dirPath) {
    this.dirPath = dirPath;
  }

  /**
   * The SQL properties are named MessageSql, HandleSql and so on, while the fields behind them end
   * in SqlMetaData.
   */
  public MessageSQLMetaData getMessageSql() {
    return messageSqlMetaData;
  }

  public void setMessageSql(MessageSQLMetaData messageSql) {
    messageSqlMetaData = messageSql;
  }

  public HandleSQLMetaData getHandleSql() {
    return handleSqlMetaData;
  }

  public void setHandleSql(HandleSQLMetaData handleSql) {
    handleSqlMetaData = handleSql;
  }

  public ConsumerSQLMetaData getConsumerSql() {
    return consumerSqlMetaData;
  }

  public void setConsumerSql(ConsumerSQLMetaData consumerSql) {
    consumerSqlMetaData = consumerSql;
  }

  public DestinationSQLMetaData getDestinationSql() {
    return destinationSqlMetaData;
  }

  public void setDestinationSql(DestinationSQLMetaData destinationSql) {
    destinationSqlMetaData = destinationSql;
  }

  public DataSourceMetaData getDataSourceMetaData() {
    return dataSourceMetaData;
  }

  public void setDataSourceMetaData(DataSourceMetaData dataSourceMetaData) {
    this.dataSourceMetaData = dataSourceMetaData;
  }

  /**
   * These boolean properties use get rather than is, and their names (CacheIsOn, TransactIsOn,
   * AutoCreateTables) differ from the fields that back them.
   */
  public boolean getCacheIsOn() {
    return cache;
  }

  public void setCacheIsOn(boolean cacheIsOn) {
    this.cache = cacheIsOn;
  }

  public boolean getTransactIsOn() {
    return transact;
  }

  public void setTransactIsOn(boolean transactIsOn) {
    this.transact = transactIsOn;
  }

  public boolean getAutoCreateTables() {
    return autoTableCreation;
  }

  public void setAutoCreateTables(boolean autoCreateTables) {
    this.autoTableCreation = autoCreateTables;
  }
}
