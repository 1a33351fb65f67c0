/*
 * Starts a server on a new MBean server with naming, security, transaction and connector services,
 * then checks pooled connections against a PostgreSQL database. Before all tests, three generated
 * adapters are placed in the connector service's deploy directory, and a table is created whose
 * unique check is deferred to commit. Tests look up data sources by JNDI name and drive the
 * server's TransactionManager. They read the pool's private counters by reflection and search the
 * shared log buffer for message keys. The table, pools and log are shared by all tests, so each
 * test inserts its own ids.
 */
package jrun.connector;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServerFactory;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.logger.Logger;
import solberel.pool.ObjectPool;

/** Resource adapters over the PostgreSQL that .ci/run starts (SOLBEREL_JDBC_URL, SOLBEREL_JDBC_USER), deployed in a started server. */
class ConnectorServiceTest {
  /**
   * When URL is unset, start() aborts the whole class. The direct connections made with URL and
   * USER always pass a null password.
   */
  static final String URL = System.getenv("SOLBEREL_JDBC_URL"), USER = System.getenv("SOLBEREL_JDBC_USER");

  @TempDir
  static File root;
  static JRunServer kernel;
  /**
   * Collects the connector service's log output for the whole run, so tests search text written by
   * deployment and by earlier tests.
   */
  static ByteArrayOutputStream log = new ByteArrayOutputStream();
  static ConnectorService connectors;

  /** The adapter's factory with a property of type Integer. */
  public static class SizedMCF extends org.tranql.connector.jdbc.JDBCDriverMCF {
    /**
     * Static, so the test can read the value the server set on the factory instance it created.
     * Every instance of the adapter writes the same field.
     */
    static Integer capacity;

    public void setCapacity(Integer capacity) {
      SizedMCF.capacity = capacity;
    }
  }

  /** The adapter's factory of XA connections. */
  public static class XAMCF extends org.tranql.connector.jdbc.AbstractXADataSourceMCF<org.postgresql.xa.PGXADataSource> {
    /**
     * Builds on a new PGXADataSource, which the setters below configure from the instance
     * properties.
     */
    public XAMCF() {
      super(new org.postgresql.xa.PGXADataSource(), new org.tranql.connector.NoExceptionsAreFatalSorter());
    }

    public void setConnectionURL(String url) {
      xaDataSource.setUrl(url);
    }

    public void setUserName(String user) {
      xaDataSource.setUser(user);
    }

    public String getUserName() {
      return xaDataSource.getUser();
    }

    /**
     * Supplies no password, like the test's direct DriverManager connections.
     */
    public String getPassword() {
      return null;
    }
  }

  /** An adapter folder, or a .rar if the name ends so, with its ra.xml and jrun-ra.xml. */
  static void adapter(String name, String mcfClass, String jndiName, String tx) throws Exception {
    // The Driver and Capacity properties here carry their types. Capacity is 1 here, and the
    // instances override it.
    String ra = "<connector><display-name>" + name + "</display-name><resourceadapter>"
        + "<managedconnectionfactory-class>" + mcfClass + "</managedconnectionfactory-class>"
        + "<transaction-support>" + tx + "</transaction-support>" + property("Driver", "java.lang.String", "org.postgresql.Driver")
        + property("Capacity", "java.lang.Integer", "1") + "</resourceadapter></connector>";
    // Starts with the closing jndi-name tag, so each instance below is written as the opening tag,
    // a JNDI name, then this tail. Its Capacity of 7 has no type.
    String instance = "</jndi-name>" + property("ConnectionURL", null, URL) + property("UserName", null, USER) + property("Capacity", null, "7");
    // Three instances per adapter. For "jdbc/pg" they are "jdbc/pg"; "jdbc/pg-short", whose pool
    // has a user timeout of 1; and "jdbc/pg-down", whose URL points at port 1 on the loopback
    // address.
    String jrunRa = "<jrun-connectionfactory><managedconnectionfactory-instance><jndi-name>" + jndiName + instance
        + "</managedconnectionfactory-instance><managedconnectionfactory-instance><jndi-name>" + jndiName + "-short" + instance
        + "<connection-pool><user-timeout>1</user-timeout></connection-pool></managedconnectionfactory-instance><managedconnectionfactory-instance>"
        + "<jndi-name>" + jndiName + "-down" + instance.replace(URL, "jdbc:postgresql://127.0.0.1:1/none") + "</managedconnectionfactory-instance></jrun-connectionfactory>";
    File dir = new File(root, "adapters");
    dir.mkdirs();
    // A name ending in ".rar" becomes a zip archive with both descriptors as entries. Any other
    // name becomes an exploded folder.
    if (name.endsWith(".rar")) {
      ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name)));
      zip.putNextEntry(new ZipEntry(ConnectorService.RA_XML));
      zip.write(ra.getBytes());
      zip.putNextEntry(new ZipEntry(ConnectorService.JRUN_RA_XML));
      zip.write(jrunRa.getBytes());
      zip.close();
    } else {
      new File(dir, name + "/META-INF").mkdirs();
      Files.write(new File(dir, name + "/" + ConnectorService.RA_XML).toPath(), ra.getBytes());
      Files.write(new File(dir, name + "/" + ConnectorService.JRUN_RA_XML).toPath(), jrunRa.getBytes());
    }
  }

  /**
   * A null type leaves out config-property-type. The instance entries use this to test that the
   * type is taken from ra.xml.
   */
  static String property(String name, String type, String value) {
    return "<config-property><config-property-name>" + name + "</config-property-name>"
        + (type == null ? "" : "<config-property-type>" + type + "</config-property-type>")
        + "<config-property-value>" + value + "</config-property-value></config-property>";
  }

  @BeforeAll
  static void start() throws Exception {
    // Stops here, skipping every test, when no database is configured.
    assumeTrue(URL != null, "no database configured");
    // "broken" names a class that does not exist. "pg.rar" is an archive with local transactions,
    // and "pgxa" a folder with XA transactions.
    adapter("broken", "no.such.ManagedConnectionFactory", "jdbc/broken", "LocalTransaction");
    adapter("pg.rar", SizedMCF.class.getName(), "jdbc/pg", "LocalTransaction");
    adapter("pgxa", XAMCF.class.getName(), "jdbc/pgxa", "XATransaction");
    File serverInf = new File(root, "SERVER-INF");
    serverInf.mkdirs();
    // Binding port 0 yields a free port. It is closed again before the server starts so the naming
    // service can listen on it.
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    Files.write(new File(serverInf, "jndi.properties").toPath(), ("java.naming.provider.url=127.0.0.1:" + free.getLocalPort()).getBytes());
    free.close();
    Files.copy(Paths.get("home/servers/default/SERVER-INF/jrun-users.xml"), new File(serverInf, "jrun-users.xml").toPath());

    // Set before the kernel is created and registered on it.
    JRun.server = MBeanServerFactory.newMBeanServer();
    kernel = new JRunServer(root.getPath());
    kernel.register(kernel, JRun.server.getDefaultDomain(), kernel.getName());
    // Pairs of service name and class name, hence the loop's step of 2.
    String[] services = {"NamingService", "jrun.naming.NamingService", "JRunSecurityManager", "jrun.security.JRunSecurityManager",
        "JRunTransactionService", "jrun.transaction.JRunTransactionService"};
    for (int i = 0; i < services.length; i += 2) {
      solberel.kernel.Service s = (solberel.kernel.Service) Class.forName(services[i + 1]).newInstance();
      s.setName(services[i]);
      kernel.addService(s);
    }
    final Logger logger = new Logger(Logger.INFO, new PrintStream(log, true));
    // Overrides getLogger so that the service's INFO and higher messages land in the log buffer.
    connectors = new ConnectorService() { public Logger getLogger() { return logger; } };
    connectors.setName("ConnectorService");
    connectors.setDeployDirectory("adapters");
    kernel.addService(connectors);
    kernel.init();
    kernel.start();

    Connection c = DriverManager.getConnection(URL, USER, null);
    c.createStatement().execute("DROP TABLE IF EXISTS connector_rows");
    // Because the unique check is deferred, inserting the same id twice succeeds and only the
    // commit fails.
    c.createStatement().execute("CREATE TABLE connector_rows (id int UNIQUE DEFERRABLE INITIALLY DEFERRED)");
    c.close();
  }

  @AfterAll
  static void stop() throws Exception {
    // kernel is still null when start() stopped at the assumption.
    if (kernel != null) {
      kernel.stop();
      kernel.destroy();
    }
  }

  /**
   * Outside a transaction, closing the handle returns the managed connection to the pool. Inside
   * one, the pool keeps it locked until the transaction ends.
   */
  static void insert(DataSource ds, int id) throws Exception {
    Connection c = ds.getConnection();
    PreparedStatement ps = c.prepareStatement("INSERT INTO connector_rows VALUES (?)");
    ps.setInt(1, id);
    ps.executeUpdate();
    c.close();
  }

  /**
   * Queries through its own DriverManager connection, outside the adapter and any transaction, so
   * only committed rows are found.
   */
  static boolean stored(int id) throws Exception {
    Connection c = DriverManager.getConnection(URL, USER, null);
    PreparedStatement ps = c.prepareStatement("SELECT id FROM connector_rows WHERE id = ?");
    ps.setInt(1, id);
    ResultSet rs = ps.executeQuery();
    boolean found = rs.next();
    c.close();
    return found;
  }

  /** A size of the pool: count, or the number of objects locked or unlocked. */
  static int held(ObjectPool pool, String field) throws Exception {
    // "count" is an Integer after f.get and is returned as it is. "locked" and "unlocked" are
    // maps, and their sizes are returned.
    java.lang.reflect.Field f = ObjectPool.class.getDeclaredField(field);
    f.setAccessible(true);
    return f.get(pool) instanceof Integer ? (Integer) f.get(pool) : ((java.util.Map) f.get(pool)).size();
  }

  @Test
  void rowsCommitAndRollBackWithTheServersTransaction() throws Exception {
    DataSource ds = (DataSource) new InitialContext().lookup("jdbc/pg");
    TransactionManager tm = (TransactionManager) new InitialContext().lookup("java:/TransactionManager");
    ConnectionPool pool = connectors.getConnectionManager("jdbc/pg").getCpool();
    // The log size now, so the final check reads only what this test logged.
    int logged = log.size();

    insert(ds, 0);
    assertTrue(stored(0), "no transaction: the adapter's autocommit");
    assertEquals(0, held(pool, "locked"), "checked in on close");

    tm.begin();
    insert(ds, 1);
    // Both inserts in the transaction share one managed connection, so locked stays 1 and count
    // stays 1.
    assertEquals(1, held(pool, "locked"), "held until the transaction ends");
    insert(ds, 2);
    assertEquals(1, held(pool, "locked"), "one managed connection for the transaction");
    assertEquals(1, held(pool, "count"));
    tm.commit();
    assertTrue(stored(1) && stored(2));
    assertEquals(0, held(pool, "locked"));
    // After commit, the one connection sits unlocked and is reused by the next transaction.
    assertEquals(1, held(pool, "unlocked"));

    tm.begin();
    insert(ds, 3);
    tm.rollback();
    assertFalse(stored(3));
    assertEquals(0, held(pool, "locked"));
    // The rollback also frees the connection, and the pool still holds one.
    assertEquals(1, held(pool, "count"));
    assertFalse(log.toString().substring(logged).contains(" error "), log.toString());
  }

  @Test
  void aLocalCommitThatFailsIsLoggedAndReported() throws Exception {
    DataSource ds = (DataSource) new InitialContext().lookup("jdbc/pg");
    TransactionManager tm = (TransactionManager) new InitialContext().lookup("java:/TransactionManager");
    tm.begin();
    // The second insert of 5 passes because the check is deferred. The commit then fails, nothing
    // is stored and the local transaction logs its error key.
    insert(ds, 5);
    insert(ds, 5);
    assertThrows(Exception.class, tm::commit, "the unique id is checked at commit");
    assertFalse(stored(5));
    assertTrue(log.toString().contains("LocalTxXAResource.errorCommittingLocalTx"), log.toString());
  }

  @Test
  void aTransactionMarkedForRollbackGivesNoConnectionAndTakesBackOneClosedInIt() throws Exception {
    TransactionManager tm = (TransactionManager) new InitialContext().lookup("java:/TransactionManager");
    // The same two cases for the local and the XA adapter.
    for (String name : new String[] {"jdbc/pg", "jdbc/pgxa"}) {
      DataSource ds = (DataSource) new InitialContext().lookup(name);
      tm.begin();
      tm.setRollbackOnly();
      // Asking for a connection while the transaction is rollback-only throws, and leaves nothing
      // locked after the rollback.
      assertThrows(java.sql.SQLException.class, ds::getConnection, name);
      tm.rollback();
      assertEquals(0, held(connectors.getConnectionManager(name).getCpool(), "locked"), name);

      // A connection taken before setRollbackOnly and closed after it must still come back by the
      // end of the rollback.
      tm.begin();
      Connection c = ds.getConnection();
      tm.setRollbackOnly();
      c.close();
      tm.rollback();
      assertEquals(0, held(connectors.getConnectionManager(name).getCpool(), "locked"), name);
    }
  }

  @Test
  void anUnreachableDatabaseFailsTheCheckoutWithAnSQLException() throws Exception {
    // The "-down" instance's URL points at port 1 on the loopback address. The failed connect must
    // reach the caller as an SQLException.
    DataSource ds = (DataSource) new InitialContext().lookup("jdbc/pg-down");
    assertThrows(java.sql.SQLException.class, ds::getConnection);
  }

  @Test
  void aMissingFactoryClassFailsOnlyItsAdapter() throws Exception {
    // Deploying "broken" fails and is logged with its class name. Its JNDI name stays unbound,
    // while "jdbc/pg" is still deployed.
    assertTrue(log.toString().contains("ConnectorService.deployFailed"), log.toString());
    assertTrue(log.toString().contains("no.such.ManagedConnectionFactory"), log.toString());
    assertThrows(NameNotFoundException.class, () -> new InitialContext().lookup("jdbc/broken"));
    assertNotNull(new InitialContext().lookup("jdbc/pg"));
  }

  @Test
  void anInstancesPropertyWithoutATypeTakesRaXmlsType() {
    // The instances give 7 without a type. The ra.xml type java.lang.Integer converts it, and it
    // overrides ra.xml's 1.
    assertEquals(7, SizedMCF.capacity);
  }

  @Test
  void theLifeguardDestroysAConnectionHeldPastTheUserTimeout() throws Exception {
    // "-short" has a user timeout of 1, and this connection is never closed. After 2.5 s the
    // lifeguard has destroyed it, leaving count at 0. A new checkout must still give a valid
    // connection that returns to unlocked on close.
    DataSource ds = (DataSource) new InitialContext().lookup("jdbc/pg-short");
    ds.getConnection();
    ConnectionPool pool = connectors.getConnectionManager("jdbc/pg-short").getCpool();
    assertEquals(1, held(pool, "locked"));
    Thread.sleep(2500);
    assertEquals(0, held(pool, "count"));
    Connection c = ds.getConnection();
    assertTrue(c.isValid(1));
    c.close();
    assertEquals(1, held(pool, "unlocked"));
  }
}
