package jrun.ejb;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.management.MBeanServerFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import jrun.connector.ConnectorService;
import jrun.deployment.DeploymentException;
import jrun.ejb.interceptors.ContainerManagedTransactionInterceptor;
import jrun.ejb.interceptors.EJBSecurityInterceptor;
import jrun.ejb.interceptors.EntityInstanceInterceptor;
import jrun.ejb.interceptors.EntitySynchronizationInterceptor;
import jrun.ejb.invocation.LocalInvocationProxyImpl;
import jrun.ejb.invocation.RemoteInvocationProxyImpl;
import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.jrun.JRunEJBJarMetaData;
import jrun.naming.JndiSecurityHelper;
import jrun.ejb.shop.LineItem;
import jrun.ejb.shop.LineItemHome;
import jrun.ejb.shop.Order;
import jrun.ejb.shop.OrderHome;
import jrun.security.JRunSecurityManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.persistence.JDBCPersistenceStore;
import solberel.rmi.RMIBroker;

/**
 * Entity beans in containers of a started server, over the PostgreSQL that .ci/run starts
 * (SOLBEREL_JDBC_URL, SOLBEREL_JDBC_USER) bound as the data source jdbc/entity. The containers
 * are made and chained as EJBContainerFactory.create does.
 */
class EntityBeansTest {
  static final String URL = System.getenv("SOLBEREL_JDBC_URL"), USER = System.getenv("SOLBEREL_JDBC_USER");

  public interface AccountHome extends EJBLocalHome {
    Account create(String id, String owner, double balance) throws CreateException;

    Account findByPrimaryKey(String id) throws FinderException;

    Collection findByOwner(String owner) throws FinderException;
  }

  public interface Account extends EJBLocalObject {
    double getBalance();

    void deposit(double amount);
  }

  public interface AccountRemoteHome extends EJBHome {
    AccountRemote create(String id, String owner, double balance) throws CreateException, RemoteException;

    AccountRemote findByPrimaryKey(String id) throws FinderException, RemoteException;

    Collection findByOwner(String owner) throws FinderException, RemoteException;
  }

  public interface AccountRemote extends EJBObject {
    double getBalance() throws RemoteException;

    void deposit(double amount) throws RemoteException;
  }

  /** Run in a second VM: the CMP 1.x entity through its remote home, found in the server's naming. */
  public static class Client {
    public static void main(String[] args) throws Exception {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
      env.put(Context.PROVIDER_URL, args[0]);
      AccountRemoteHome home = (AccountRemoteHome) new InitialContext(env).lookup("EntAccount");
      AccountRemote vic = home.create("v1", "vic", 1);
      vic.deposit(2);
      String out = home.findByPrimaryKey("v1").getBalance() + " " + home.findByOwner("vic").size();
      vic.remove();
      try {
        home.findByPrimaryKey("v1");
      } catch (ObjectNotFoundException e) {
        out += " removed";
      }
      System.out.println(out);
    }
  }

  /** A CMP 1.x entity. */
  public static class AccountBean implements EntityBean {
    public String id;
    public String owner;
    public double balance;

    public String ejbCreate(String id, String owner, double balance) {
      this.id = id;
      this.owner = owner;
      this.balance = balance;
      return null;
    }

    public void ejbPostCreate(String id, String owner, double balance) {
    }

    public double getBalance() {
      return balance;
    }

    public void deposit(double amount) {
      balance += amount;
    }

    public void setEntityContext(EntityContext ctx) {
    }

    public void unsetEntityContext() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public void ejbLoad() {
    }

    public void ejbStore() {
    }

    public void ejbRemove() {
    }
  }

  public interface NoteHome extends EJBLocalHome {
    Note create(String id, String text) throws CreateException;

    Note findByPrimaryKey(String id) throws FinderException;
  }

  public interface Note extends EJBLocalObject {
    String getText();

    void setText(String text);
  }

  /** A bean-managed entity, a row of EntNote. */
  public static class NoteBean implements EntityBean {
    EntityContext ctx;
    String text;

    static List sql(String sql, Object a, Object b) throws Exception {
      DataSource ds = (DataSource) new InitialContext().lookup("jdbc/entity");
      try (Connection con = ds.getConnection()) {
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setObject(1, a);
        if (b != null)
          ps.setObject(2, b);
        List rows = new ArrayList();
        if (!sql.startsWith("SELECT"))
          rows.add(ps.executeUpdate());
        else
          for (ResultSet rs = ps.executeQuery(); rs.next();)
            rows.add(rs.getString(1));
        return rows;
      }
    }

    public String ejbCreate(String id, String text) throws Exception {
      sql("INSERT INTO \"EntNote\" VALUES (?, ?)", id, text);
      this.text = text;
      return id;
    }

    public void ejbPostCreate(String id, String text) {
    }

    public String ejbFindByPrimaryKey(String id) throws Exception {
      if (sql("SELECT \"id\" FROM \"EntNote\" WHERE \"id\" = ?", id, null).isEmpty())
        throw new ObjectNotFoundException(id);
      return id;
    }

    public String getText() {
      return text;
    }

    public void setText(String text) {
      this.text = text;
    }

    public void setEntityContext(EntityContext ctx) {
      this.ctx = ctx;
    }

    public void unsetEntityContext() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public void ejbLoad() {
      try {
        text = (String) sql("SELECT \"text\" FROM \"EntNote\" WHERE \"id\" = ?", ctx.getPrimaryKey(), null).get(0);
      } catch (Exception e) {
        throw new EJBException(e);
      }
    }

    public void ejbStore() {
      try {
        sql("UPDATE \"EntNote\" SET \"text\" = ? WHERE \"id\" = ?", text, ctx.getPrimaryKey());
      } catch (Exception e) {
        throw new EJBException(e);
      }
    }

    public void ejbRemove() {
      try {
        sql("DELETE FROM \"EntNote\" WHERE \"id\" = ?", ctx.getPrimaryKey(), null);
      } catch (Exception e) {
        throw new EJBException(e);
      }
    }
  }

  @TempDir
  static File root;
  static JRunServer kernel;
  static List containers = new ArrayList();
  static TransactionManager tm;
  static String url;
  static JRunSecurityManager sm;
  static PGSimpleDataSource ds = new PGSimpleDataSource();

  @BeforeAll
  static void deploy() throws Exception {
    assumeTrue(URL != null, "no database configured");
    ds.setURL(URL);
    ds.setUser(USER);
    sql("DROP TABLE IF EXISTS \"EntAccount\", \"EntOrder\", \"EntOrder_lineItems\", \"EntLineItem\", \"EntNote\"");
    sql("CREATE TABLE \"EntNote\" (\"id\" VARCHAR(254) PRIMARY KEY, \"text\" VARCHAR(254))");
    File serverInf = new File(root, "SERVER-INF");
    serverInf.mkdirs();
    Files.copy(Paths.get("home/servers/default/SERVER-INF/jrun-users.xml"), new File(serverInf, "jrun-users.xml").toPath());
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    url = "127.0.0.1:" + free.getLocalPort();
    Files.write(new File(serverInf, "jndi.properties").toPath(), ("java.naming.provider.url=" + url).getBytes());
    free.close();
    JRun.server = MBeanServerFactory.newMBeanServer();
    kernel = new JRunServer(root.getPath());
    kernel.register(kernel, JRun.server.getDefaultDomain(), kernel.getName());
    String[] services = {"NamingService", "jrun.naming.NamingService", "JRunSecurityManager",
        "jrun.security.JRunSecurityManager", "JRunTransactionService", "jrun.transaction.JRunTransactionService"};
    for (int i = 0; i < services.length; i += 2) {
      solberel.kernel.Service s = (solberel.kernel.Service) Class.forName(services[i + 1]).newInstance();
      s.setName(services[i]);
      kernel.addService(s);
    }
    // the data source: a pooled resource adapter over the database, in the server's transactions
    String ra = "<connector><display-name>entity</display-name><resourceadapter><managedconnectionfactory-class>"
        + "org.tranql.connector.jdbc.JDBCDriverMCF</managedconnectionfactory-class><transaction-support>LocalTransaction"
        + "</transaction-support>" + property("Driver", "java.lang.String", "org.postgresql.Driver") + "</resourceadapter></connector>";
    String jrunRa = "<jrun-connectionfactory><managedconnectionfactory-instance><jndi-name>jdbc/entity</jndi-name>"
        + property("ConnectionURL", null, URL) + property("UserName", null, USER) + "</managedconnectionfactory-instance></jrun-connectionfactory>";
    new File(root, "adapters/entity/META-INF").mkdirs();
    Files.write(new File(root, "adapters/entity/" + ConnectorService.RA_XML).toPath(), ra.getBytes());
    Files.write(new File(root, "adapters/entity/" + ConnectorService.JRUN_RA_XML).toPath(), jrunRa.getBytes());
    ConnectorService connectors = new ConnectorService();
    connectors.setName("ConnectorService");
    connectors.setDeployDirectory("adapters");
    kernel.addService(connectors);
    kernel.init();
    kernel.start();
    tm = (TransactionManager) invoke("JRunTransactionService", "getTransactionManager");
    sm = (JRunSecurityManager) invoke("JRunSecurityManager", "getJRunSecurityManager");

    EJBJarMetaData jar = new EJBJarMetaData(root);
    jar.importXML(EntityBeansTest.class.getResource("entity-ejb-jar.xml"));
    JRunEJBJarMetaData jrun = new JRunEJBJarMetaData();
    jrun.importXML(EntityBeansTest.class.getResource("entity-jrun-ejb-jar.xml"));
    jar.setJRunEJBJarMetaData(jrun);
    jar.init();
    for (Iterator i = jar.getEnterpriseBeans(); i.hasNext();) {
      EntityMetaData meta = (EntityMetaData) i.next();
      meta.initBeanClass();
      EntityContainer c = container(meta, meta.getEJBName());
      RMIBroker broker = new RMIBroker();
      broker.init();
      broker.start();
      c.setRmiBroker(broker);
      ((RemoteInvocationProxyImpl) broker.getInvoker(1)).addContainer(c);
      LocalInvocationProxyImpl.getInstance().addContainer(c);
      containers.add(c);
    }
    for (Iterator i = containers.iterator(); i.hasNext();) {
      EJBContainer c = (EJBContainer) i.next();
      c.init();
      c.start();
    }
  }

  /** A container of the entity, chained as EJBContainerFactory does. */
  static EntityContainer container(EntityMetaData meta, String name) throws Exception {
    EntityContainer c = meta.isCMP20() ? new CMP20EntityContainer() : new EntityContainer();
    if (meta.isContainerManaged())
      c.setPersistenceStore(new JDBCPersistenceStore(meta.getStoreMetaData()));
    c.setClassLoader(EntityBeansTest.class.getClassLoader());
    c.setEJBMetaData(meta);
    c.setTransactionManager(tm);
    c.setSecurityManager(sm);
    c.setName(name);
    c.setEJBPeers(containers);
    kernel.register(c, "Default", c.getName());
    c.addInterceptor(new EJBSecurityInterceptor(c));
    c.addInterceptor(new ContainerManagedTransactionInterceptor(c));
    c.addInterceptor(new EntityInstanceInterceptor(c));
    c.addInterceptor(new EntitySynchronizationInterceptor(c));
    c.addInterceptor(c.createInvokerInterceptor());
    return c;
  }

  @AfterAll
  static void undeploy() throws Exception {
    for (Iterator i = containers.iterator(); i.hasNext();) {
      EJBContainer c = (EJBContainer) i.next();
      c.stop();
      c.destroy();
    }
    if (kernel != null) {
      kernel.stop();
      kernel.destroy();
      sql("DROP TABLE \"EntNote\"");
    }
  }

  static String property(String name, String type, String value) {
    return "<config-property><config-property-name>" + name + "</config-property-name>"
        + (type == null ? "" : "<config-property-type>" + type + "</config-property-type>")
        + "<config-property-value>" + value + "</config-property-value></config-property>";
  }

  static Object invoke(String service, String operation) throws Exception {
    return kernel.invokeMethod(kernel.findObjectInstance(service).getObjectName(), operation, null, null);
  }

  static Object lookup(String name) throws Exception {
    return JndiSecurityHelper.getInitialContext(null).lookup(name);
  }

  /** Runs an update, or gives the first column of the rows of a query, one string a row. */
  static List sql(String sql) throws Exception {
    List rows = new ArrayList();
    try (Connection con = ds.getConnection()) {
      if (!sql.startsWith("SELECT")) {
        con.createStatement().executeUpdate(sql);
        return rows;
      }
      ResultSet rs = con.createStatement().executeQuery(sql);
      while (rs.next())
        rows.add(rs.getString(1));
    }
    return rows;
  }

  @Test
  void cmpEntityIsCreatedFoundUpdatedAndRemoved() throws Exception {
    AccountHome home = (AccountHome) lookup("local/EntAccount");
    Account ann = home.create("a1", "ann", 10);
    home.create("a2", "ann", 5);
    home.create("a3", "bob", 1);
    ann.deposit(5);
    assertEquals(15.0, home.findByPrimaryKey("a1").getBalance());
    assertEquals("[15]", sql("SELECT \"balance\" FROM \"EntAccount\" WHERE \"id\" = 'a1'").toString());
    Collection owned = home.findByOwner("ann");
    assertEquals(2, owned.size());
    assertTrue(owned.contains(ann));
    ann.remove();
    assertEquals("[a2, a3]", sql("SELECT \"id\" FROM \"EntAccount\" WHERE \"id\" LIKE 'a%' ORDER BY \"id\"").toString());
  }

  @Test
  void aClientInAnotherVMCreatesFindsUpdatesAndRemoves() throws Exception {
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), Client.class.getName(), url).redirectErrorStream(true).start();
    String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
    assertEquals(0, p.waitFor(), out);
    assertTrue(out.endsWith("3.0 1 removed"), out);
  }

  @Test
  void anEjbQLPathThroughAMissingFieldFailsTheDeployment() throws Exception {
    EJBJarMetaData jar = new EJBJarMetaData(new File(root, "broken"));
    jar.importXML(EntityBeansTest.class.getResource("broken-ejb-jar.xml"));
    jar.init();
    Iterator beans = jar.getEnterpriseBeans();
    EntityMetaData order = (EntityMetaData) beans.next();
    order.initBeanClass();
    ((EntityMetaData) beans.next()).initBeanClass();
    EntityContainer c = container(order, "BrokenOrder");
    DeploymentException e = assertThrows(DeploymentException.class, c::init);
    assertTrue(e.getMessage().startsWith("'shipping' is not a CMP or CMR field of abstract schema 'EntOrder' in 'o.shipping.city'\n"
        + "EJB QL statement : 'SELECT OBJECT(o) FROM EntOrder o WHERE o.shipping.city = ?1'"), e.getMessage());
  }

  @Test
  void beanManagedEntityIsCreatedFoundUpdatedAndRemoved() throws Exception {
    NoteHome home = (NoteHome) lookup("local/EntNote");
    home.create("n1", "hello").setText("hello world");
    Note note = home.findByPrimaryKey("n1");
    assertEquals("hello world", note.getText());
    assertEquals("[hello world]", sql("SELECT \"text\" FROM \"EntNote\"").toString());
    note.remove();
    assertThrows(ObjectNotFoundException.class, () -> home.findByPrimaryKey("n1"));
  }

  @Test
  void aRolledBackTransactionLeavesTheRowsAsTheyWere() throws Exception {
    AccountHome home = (AccountHome) lookup("local/EntAccount");
    Account rita = home.create("r1", "rita", 10);
    tm.begin();
    rita.deposit(5);
    home.create("r2", "rita", 1);
    tm.rollback();
    assertEquals("[10]", sql("SELECT \"balance\" FROM \"EntAccount\" WHERE \"owner\" = 'rita'").toString());
  }

  @Test
  void duplicateKeyAndMissingEntity() throws Exception {
    AccountHome home = (AccountHome) lookup("local/EntAccount");
    home.create("d1", "dan", 1);
    assertThrows(DuplicateKeyException.class, () -> home.create("d1", "dan", 2));
    assertThrows(ObjectNotFoundException.class, () -> home.findByPrimaryKey("none"));
  }

  @Test
  void cmp20EntitiesWithARelationEjbQLAndCascadeDelete() throws Exception {
    OrderHome orders = (OrderHome) lookup("local/Order");
    LineItemHome items = (LineItemHome) lookup("local/LineItem");
    Order order = orders.create("o1", "ann");
    LineItem pen = items.create("i1", "pen", 2);
    LineItem ink = items.create("i2", "ink", 1);
    order.addLineItem(pen);
    assertEquals(Collections.singletonList(order), orders.findByProduct("pen"));
    assertTrue(orders.findByProduct("ink").isEmpty());
    order.addLineItem(ink);
    assertEquals(Collections.singletonList(order), orders.findByProduct("ink"));
    assertEquals(2, order.countLineItems());
    assertEquals(Collections.singleton("ann"), pen.customers("pen"));
    assertEquals("[o1, o1]", sql("SELECT \"order\" FROM \"EntLineItem\"").toString());
    order.remove();
    assertEquals("[]", sql("SELECT \"id\" FROM \"EntLineItem\"").toString());
  }
}
