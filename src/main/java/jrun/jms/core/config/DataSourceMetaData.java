/*
 * Carries the settings of one JDBC data source as a flat bean on DescriptionMetaData. These cover
 * connection identity (name, JNDI name, driver, URL, credentials), transaction settings, pool
 * sizing and timing, validation, and a result cache. No field has an initializer, so until it is
 * set each int reads 0, each boolean false and each String null. The setters do no range or
 * consistency checks, for example between minimumSize and maximumSize.
 */
package jrun.jms.core.config;

import jrun.j2ee.metadata.DescriptionMetaData;

public class DataSourceMetaData extends DescriptionMetaData {

  private String dbname;
  private String jndiName;
  private String driver;
  private String url;
  private String username;
  /**
   * The password is stored and returned as plain text.
   */
  private String password;
  /**
   * The isolation level is kept as text, not as a numeric JDBC level.
   */
  private String isolationLevel;
  private boolean nativeResults;
  private String transactionDomain;
  private int initialConnections;
  private int minimumSize;
  private int maximumSize;
  private boolean maximumSoft;
  private boolean disablePooling;
  /**
   * Timeouts and housekeeping intervals are plain ints, and this class records no unit for them.
   */
  private int connectionTimeout;
  private int userTimeout;
  private int skimmerFrequency;
  private int shrinkBy;
  private String validationQuery;
  private boolean debugging;
  /**
   * The cache flag, size and refresh interval are independent fields; setting a size does not turn
   * the cache on.
   */
  private boolean cacheEnabled;
  private int cacheSize;
  private int cacheRefreshInterval;
  private boolean removeOnExceptions;
  private int transactionTimeout;

  public boolean isCacheEnabled() {
    return cacheEnabled;
  }

  public int getCacheRefreshInterval() {
    return cacheRefreshInterval;
  }

  public int getCacheSize() {
    return cacheSize;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  /**
   * The getters for DB, JNDI and URL use upper-case forms (getDBName, getJNDIName, getURL) while
   * the fields are lower case.
   */
  public String getDBName() {
    return dbname;
  }

  /**
   * Boolean properties here use is-getters, unlike the get-style boolean getters of
   * AdapterConfigMetaData.
   */
  public boolean isDebugging() {
    return debugging;
  }

  public String getDriver() {
    return driver;
  }

  public int getInitialConnections() {
    return initialConnections;
  }

  public String getIsolationLevel() {
    return isolationLevel;
  }

  public String getJNDIName() {
    return jndiName;
  }

  public int getMaximumSize() {
    return maximumSize;
  }

  public boolean isMaximumSoft() {
    return maximumSoft;
  }

  public int getMinimumSize() {
    return minimumSize;
  }

  public boolean isNativeResults() {
    return nativeResults;
  }

  public String getPassword() {
    return password;
  }

  public boolean isRemoveOnExceptions() {
    return removeOnExceptions;
  }

  public int getShrinkBy() {
    return shrinkBy;
  }

  public int getSkimmerFrequency() {
    return skimmerFrequency;
  }

  public String getTransactionDomain() {
    return transactionDomain;
  }

  public int getTransactionTimeout() {
    return transactionTimeout;
  }

  public String getURL() {
    return url;
  }

  public int getUserTimeout() {
    return userTimeout;
  }

  public String getUsername() {
    return username;
  }

  public String getValidationQuery() {
    return validationQuery;
  }

  public boolean isDisablePooling() {
    return disablePooling;
  }

  public void setCacheEnabled(boolean cacheEnabled) {
    this.cacheEnabled = cacheEnabled;
  }

  public void setCacheRefreshInterval(int cacheRefreshInterval) {
    this.cacheRefreshInterval = cacheRefreshInterval;
  }

  public void setCacheSize(int cacheSize) {
    this.cacheSize = cacheSize;
  }

  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public void setDBName(String dbname) {
    this.dbname = dbname;
  }

  public void setDebugging(boolean debugging) {
    this.debugging = debugging;
  }

  public void setDisablePooling(boolean disablePooling) {
    this.disablePooling = disablePooling;
  }

  public void setDriver(String driver) {
    this.driver = driver;
  }

  public void setInitialConnections(int initialConnections) {
    this.initialConnections = initialConnections;
  }

  public void setIsolationLevel(String isolationLevel) {
    this.isolationLevel = isolationLevel;
    // Only this setter calls the inherited sync() after storing its value; every other setter just
    // assigns.
    sync();
  }

  public void setJNDIName(String jndiName) {
    this.jndiName = jndiName;
  }

  public void setMaximumSize(int maximumSize) {
    this.maximumSize = maximumSize;
  }

  public void setMaximumSoft(boolean maximumSoft) {
    this.maximumSoft = maximumSoft;
  }

  public void setMinimumSize(int minimumSize) {
    this.minimumSize = minimumSize;
  }

  public void setNativeResults(boolean nativeResults) {
    this.nativeResults = nativeResults;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setRemoveOnExceptions(boolean removeOnExceptions) {
    this.removeOnExceptions = removeOnExceptions;
  }

  public void setShrinkBy(int shrinkBy) {
    this.shrinkBy = shrinkBy;
  }

  public void setSkimmerFrequency(int skimmerFrequency) {
    this.skimmerFrequency = skimmerFrequency;
  }

  public void setTransactionDomain(String transactionDomain) {
    this.transactionDomain = transactionDomain;
  }

  public void setTransactionTimeout(int transactionTimeout) {
    this.transactionTimeout = transactionTimeout;
  }

  /**
   * The URL is stored exactly as given, with no parsing.
   */
  public void setURL(String url) {
    this.url = url;
  }

  public void setUserTimeout(int userTimeout) {
    this.userTimeout = userTimeout;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * The validation query is kept as given; this class neither runs it nor checks it.
   */
  public void setValidationQuery(String validationQuery) {
    this.validationQuery = validationQuery;
  }

}
