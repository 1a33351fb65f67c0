/*
 * Publishes a JDBC DataSource in JNDI while the service runs: start loads the configured driver
 * class and then rebinds an inner DriverDataSource at the JNDI name, and stop unbinds that name.
 * The inner source reads the service's url, user name and password at each call instead of copying
 * them. Driver and JNDI name must be set before start, since start reads both.
 */
package jrun.sql.management;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import jrun.naming.JndiSecurityHelper;

import solberel.kernel.ServiceAdapter;
import solberel.util.ContextUtil;

/**
 * A JDBC data source as a service: on start it loads the driver and binds, at its JNDI name, a
 * DataSource that opens connections to its URL as its user. The pool settings are kept for the
 * pooling this service does not do yet: each getConnection opens a new connection.
 */
public class DataSourceService extends ServiceAdapter {

  /**
   * The setters fill these fields one property each, without checks; int and boolean fields that
   * are never set stay 0 and false.
   */
  private String dbname, jndiName, driver, url, description, userName, password, isolationLevel;
  private String transactionDomain, validationQuery;
  private boolean nativeResults, disablePooling, maximumSoft, debugging, cacheEnabled, removeOnExceptions;
  private int transactionTimeout, initialConnections, minimumSize, maximumSize, connectionTimeout;
  private int userTimeout, skimmerFrequency, shrinkBy, cacheSize;

  public void setDbname(String dbname) { this.dbname = dbname; }
  public void setJNDIName(String jndiName) { this.jndiName = jndiName; }
  public void setDriver(String driver) { this.driver = driver; }
  public void setURL(String url) { this.url = url; }
  public void setDescription(String description) { this.description = description; }
  public void setUserName(String userName) { this.userName = userName; }
  public void setPassword(String password) { this.password = password; }
  public void setIsolationLevel(String isolationLevel) { this.isolationLevel = isolationLevel; }
  public void setNativeResults(boolean nativeResults) { this.nativeResults = nativeResults; }
  public void setTransactionDomain(String transactionDomain) { this.transactionDomain = transactionDomain; }
  public void setTransactionTimeout(int transactionTimeout) { this.transactionTimeout = transactionTimeout; }
  public void setDisablePooling(boolean disablePooling) { this.disablePooling = disablePooling; }
  public void setInitialConnections(int initialConnections) { this.initialConnections = initialConnections; }
  public void setMinimumSize(int minimumSize) { this.minimumSize = minimumSize; }
  public void setMaximumSize(int maximumSize) { this.maximumSize = maximumSize; }
  public void setMaximumSoft(boolean maximumSoft) { this.maximumSoft = maximumSoft; }
  public void setConnectionTimeout(int connectionTimeout) { this.connectionTimeout = connectionTimeout; }
  public void setUserTimeout(int userTimeout) { this.userTimeout = userTimeout; }
  public void setSkimmerFrequency(int skimmerFrequency) { this.skimmerFrequency = skimmerFrequency; }
  public void setShrinkBy(int shrinkBy) { this.shrinkBy = shrinkBy; }
  public void setValidationQuery(String validationQuery) { this.validationQuery = validationQuery; }
  public void setDebugging(boolean debugging) { this.debugging = debugging; }
  public void setCacheEnabled(boolean cacheEnabled) { this.cacheEnabled = cacheEnabled; }
  public void setCacheSize(int cacheSize) { this.cacheSize = cacheSize; }
  public void setRemoveOnExceptions(boolean removeOnExceptions) { this.removeOnExceptions = removeOnExceptions; }

  public void start() throws Exception {
    // Initializing the driver class runs its static code, which for a JDBC driver registers it
    // with DriverManager; the context class loader lets a driver visible only to that loader be
    // found. If the class is missing, start throws before anything is bound and super.start is
    // never reached.
    Class.forName(driver, true, Thread.currentThread().getContextClassLoader());
    ContextUtil.rebind(JndiSecurityHelper.getInitialContext(null), jndiName, new DriverDataSource());
    super.start();
  }

  public void stop() throws Exception {
    // Once the binding is removed, later lookups of the name fail; a DataSource that was already
    // looked up keeps opening connections, since it never checks the service's state.
    JndiSecurityHelper.getInitialContext(null).unbind(jndiName);
    super.stop();
  }

  /**
   * A non-static inner class, so each call reads the service's current url, userName and password;
   * a setter called after start changes the next connection.
   */
  private class DriverDataSource implements DataSource {
    private PrintWriter m_log;
    private int m_loginTimeout;

    public Connection getConnection() throws SQLException { return getConnection(userName, password); }
    /**
     * Each call opens a new connection through DriverManager; nothing is pooled or reused, and a
     * null user or password is passed on as it is.
     */
    public Connection getConnection(String user, String pw) throws SQLException { return DriverManager.getConnection(url, user, pw); }
    public PrintWriter getLogWriter() { return m_log; }
    public void setLogWriter(PrintWriter out) { m_log = out; }
    public void setLoginTimeout(int seconds) { m_loginTimeout = seconds; }
    public int getLoginTimeout() { return m_loginTimeout; }
    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
    /**
     * No wrapping is offered: unwrap always fails with the interface name as its message, which
     * matches isWrapperFor returning false.
     */
    public Object unwrap(Class iface) throws SQLException { throw new SQLException(iface.getName()); }
    public boolean isWrapperFor(Class iface) { return false; }
  }
}
