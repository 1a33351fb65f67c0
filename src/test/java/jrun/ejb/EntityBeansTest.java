package jrun.ejb;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import jrun.connector.ConnectorService;
import jrun.deployment.DeploymentException;
import jrun.deployment.JRunServiceDeployer;
import jrun.ea.EnterpriseApplicationFactoryTest;
import jrun.naming.JndiSecurityHelper;
import jrun.ejb.shop.LineItem;
import jrun.ejb.shop.LineItemHome;
import jrun.ejb.shop.Order;
import jrun.ejb.shop.OrderHome;
import jrun.ejb.shop.OrderRemote;
import jrun.ejb.shop.OrderRemoteHome;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import solberel.kernel.JRun;
import solberel.kernel.TestLicense;
import solberel.kernel.JRunServer;
import solberel.kernel.SampleHome;
import static solberel.kernel.SampleHome.replace;

/**
 * A jar of entity beans deployed in a copy of the sample server through its deployer and
 * EJBContainerFactory behind the test's licence answer, over the PostgreSQL that .ci/run starts
 * (SOLBEREL_JDBC_URL, SOLBEREL_JDBC_USER), bound by the server's ConnectorService as jdbc/entity.
 */
class EntityBeansTest {
  /**
   * Both are null when the variables are unset, and the class is then skipped before either is
   * used.
   */
  static final String URL = System.getenv("SOLBEREL_JDBC_URL"), USER = System.getenv("SOLBEREL_JDBC_USER");

  /**
   * The local view, looked up as local/EntAccount.
   */
  public interface AccountHome extends EJBLocalHome {
    Account create(String id, String owner, double balance) throws CreateException;

    Account findByPrimaryKey(String id) throws FinderException;

    Collection findByOwner(String owner) throws FinderException;
  }

  public interface Account extends EJBLocalObject {
    double getBalance();

    void deposit(double amount);
  }

  /**
   * The remote view the Client uses for the EJB 1.1 account named ri/OldAccount.
   */
  public interface AccountRemoteHome extends javax.ejb.EJBHome {
    AccountRemote create(String id, String owner, double balance) throws CreateException, java.rmi.RemoteException;

    AccountRemote findByPrimaryKey(String id) throws FinderException, java.rmi.RemoteException;

    Collection findByOwner(String owner) throws FinderException, java.rmi.RemoteException;
  }

  public interface AccountRemote extends javax.ejb.EJBObject {
    double getBalance() throws java.rmi.RemoteException;

    void deposit(double amount) throws java.rmi.RemoteException;
  }

  /** Run in a second VM: the CMP 2.0 order, or the CMP 1.x account, through the remote home found under the name given (else "Order"), and the home's EJBMetaData. */
  public static class Client {
    /**
     * args[0] is the provider URL and args[1], when given, the JNDI name. The printed line is what
     * the tests match.
     */
    public static void main(String[] args) throws Exception {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
      env.put(Context.PROVIDER_URL, args[0]);
      Object found = new InitialContext(env).lookup(args.length > 1 ? args[1] : "Order");
      // A remote account home takes the account path; anything else is cast to OrderRemoteHome.
      if (found instanceof AccountRemoteHome) {
        AccountRemoteHome accounts = (AccountRemoteHome) found;
        // a2 ends at 5 + 5 = 10.0 and ann owns two accounts, so the line starts "10.0 2".
        accounts.create("a1", "ann", 10);
        accounts.create("a2", "ann", 5).deposit(5);
        accounts.create("a3", "bob", 1);
        String out = accounts.findByPrimaryKey("a2").getBalance() + " " + accounts.findByOwner("ann").size();
        try {
          // a3 already exists. The DuplicateKeyException adds " duplicate" and leaves a3's balance
          // at 1.
          accounts.create("a3", "bob", 2);
        } catch (DuplicateKeyException e) {
          out += " duplicate";
        }
        // Leaves only a2 and a3, which the test then checks in the table.
        accounts.findByPrimaryKey("a1").remove();
        System.out.println(out);
        return;
      }
      OrderRemoteHome home = (OrderRemoteHome) found;
      OrderRemote cy = home.create("c1", "cy");
      cy.addItem("c1-1", "cup", 1);
      cy.setCustomer("cyd");
      // Gives "cyd 1": the customer was changed, and one order holds a cup.
      String out = home.findByPrimaryKey("c1").getCustomer() + " " + home.findByProduct("cup").size();
      try {
        home.create("c1", "cy");
      } catch (DuplicateKeyException e) {
        out += " duplicate";
      }
      // After the remove, the finder must throw ObjectNotFoundException, which adds " removed".
      cy.remove();
      try {
        home.findByPrimaryKey("c1");
      } catch (ObjectNotFoundException e) {
        out += " removed";
      }
      // For this entity home, isSession is false and the key class is String, as in the expected
      // tail.
      javax.ejb.EJBMetaData meta = home.getEJBMetaData();
      System.out.println(out + " " + meta.isSession() + " " + meta.getPrimaryKeyClass().getName() + " "
          + meta.getHomeInterfaceClass().getSimpleName() + " " + meta.getRemoteInterfaceClass().getSimpleName());
    }
  }

  /** A CMP 1.x entity. */
  public static class AccountBean implements EntityBean {
    /**
     * CMP 1.x fields are public so the container can read and set them; id is the primkey-field.
     */
    public String id;
    public String owner;
    public double balance;

    /**
     * A container-managed create returns null, and the container takes the key from id.
     */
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
      // Only the field changes; writing the row is left to the container.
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

    /**
     * Runs one statement on jdbc/entity inside the server. b is bound only when not null, so a
     * statement with two placeholders needs a non-null b. An update gives a one-element list
     * holding the row count; a SELECT gives the first column of each row as strings.
     */
    static List sql(String sql, Object a, Object b) {
      try (Connection con = ((DataSource) new InitialContext().lookup("jdbc/entity")).getConnection()) {
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setObject(1, a);
        if (b != null)
          ps.setObject(2, b);
        List rows = new ArrayList();
        // The statement kind is decided by the uppercase "SELECT" prefix alone.
        if (!sql.startsWith("SELECT"))
          rows.add(ps.executeUpdate());
        else
          for (ResultSet rs = ps.executeQuery(); rs.next();)
            rows.add(rs.getString(1));
        return rows;
      } catch (Exception e) {
        // Naming and SQL failures alike become an EJBException.
        throw new EJBException(e);
      }
    }

    /**
     * A duplicate id fails the insert and surfaces as an EJBException, not a
     * DuplicateKeyException. The id is returned as the primary key.
     */
    public String ejbCreate(String id, String text) {
      sql("INSERT INTO \"EntNote\" VALUES (?, ?)", id, text);
      this.text = text;
      return id;
    }

    public void ejbPostCreate(String id, String text) {
    }

    /**
     * Only checks that the row exists; ejbLoad reads the text later.
     */
    public String ejbFindByPrimaryKey(String id) throws FinderException {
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
      // If the row has gone since the find, get(0) throws IndexOutOfBoundsException.
      text = (String) sql("SELECT \"text\" FROM \"EntNote\" WHERE \"id\" = ?", ctx.getPrimaryKey(), null).get(0);
    }

    public void ejbStore() {
      // The new text binds to the first placeholder and the key to the second.
      sql("UPDATE \"EntNote\" SET \"text\" = ? WHERE \"id\" = ?", text, ctx.getPrimaryKey());
    }

    public void ejbRemove() {
      sql("DELETE FROM \"EntNote\" WHERE \"id\" = ?", ctx.getPrimaryKey(), null);
    }
  }

  @TempDir
  static File home;
  static JRunServer kernel;
  static TransactionManager tm;
  static String url;
  static PGSimpleDataSource ds = new PGSimpleDataSource();

  @BeforeAll
  static void deploy() throws Exception {
    // A skipped setup still runs undeploy, which finds kernel null.
    assumeTrue(URL != null, "no database configured");
    ds.setURL(URL);
    ds.setUser(USER);
    // Clears tables from earlier runs, for this jar and for the RI and EJB 1.1 applications
    // deployed later.
    sql("DROP TABLE IF EXISTS \"EntAccount\", \"EntOrder\", \"EntOrder_lineItems\", \"EntLineItem\", \"EntNote\", \"RiAccount\", \"RiOrder\","
        + " \"RiOrder_lineItems\", \"RiLineItem\", \"OldAccount\", \"EntOrder_gifts\", \"RiOrder_gifts\"");
    // Only the table that NoteBean's own SQL uses is made here.
    sql("CREATE TABLE \"EntNote\" (\"id\" VARCHAR(254) PRIMARY KEY, \"text\" VARCHAR(254))");
    // The value SampleHome.copy returns is handed to the client VM as its provider URL.
    url = SampleHome.copy(home);
    Path server = home.toPath().resolve("servers/default"), serverInf = server.resolve("SERVER-INF");
    String sample = new String(Files.readAllBytes(serverInf.resolve("jrun.xml")), "UTF-8");
    replace(serverInf.resolve("jrun.xml"), "solberel.license.LicenseService", TestLicense.class.getName());
    // Adds the EJB factory just before the deployer's element, and only when the sample lacks it.
    if (!sample.contains("jrun.ejb.EJBContainerFactory"))
      replace(serverInf.resolve("jrun.xml"), "<service class=\"jrun.deployment.JRunServiceDeployer\"",
          "<service class=\"jrun.ejb.EJBContainerFactory\" name=\"EJBContainerFactory\"/><service class=\"jrun.deployment.JRunServiceDeployer\"");
    // the data source: a pooled resource adapter over the database in the server's folder, for its ConnectorService
    String ra = "<connector><display-name>entity</display-name><resourceadapter><managedconnectionfactory-class>"
        + "org.tranql.connector.jdbc.JDBCDriverMCF</managedconnectionfactory-class><transaction-support>LocalTransaction"
        + "</transaction-support>" + property("Driver", "java.lang.String", "org.postgresql.Driver") + "</resourceadapter></connector>";
    // jdbc/entity is the name NoteBean and the RI descriptors' cmpresource look up.
    String jrunRa = "<jrun-connectionfactory><managedconnectionfactory-instance><jndi-name>jdbc/entity</jndi-name>"
        + property("ConnectionURL", null, URL) + property("UserName", null, USER) + "</managedconnectionfactory-instance></jrun-connectionfactory>";
    Files.createDirectories(server.resolve("entity-ds/META-INF"));
    Files.write(server.resolve("entity-ds/" + ConnectorService.RA_XML), ra.getBytes());
    Files.write(server.resolve("entity-ds/" + ConnectorService.JRUN_RA_XML), jrunRa.getBytes());
    Files.createDirectories(server.resolve("deploy"));
    // Placed in deploy so the deployer picks it up when the server starts.
    jar(server.resolve("deploy/entity.jar"), "entity-ejb-jar.xml", "entity-jrun-ejb-jar.xml");
    System.setProperty("jrun.home", home.getPath());
    kernel = JRun.start("default");
    // The transaction tests begin, commit and roll back through this manager directly.
    tm = (TransactionManager) kernel.invokeMethod(kernel.findObjectInstance("JRunTransactionService").getObjectName(),
        "getTransactionManager", null, null);
  }

  /**
   * A null jrunEjbJar leaves out the server-specific descriptor.
   */
  static void jar(Path file, String ejbJar, String jrunEjbJar) throws Exception {
    try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(file.toFile()))) {
      jar.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
      jar.write(Files.readAllBytes(Paths.get(EntityBeansTest.class.getResource(ejbJar).toURI())));
      if (jrunEjbJar != null) {
        jar.putNextEntry(new ZipEntry("META-INF/jrun-ejb-jar.xml"));
        jar.write(Files.readAllBytes(Paths.get(EntityBeansTest.class.getResource(jrunEjbJar).toURI())));
      }
    }
  }

  @AfterAll
  static void undeploy() throws Exception {
    // EntNote is dropped only when the server was started.
    if (kernel != null) {
      JRun.shutdown(kernel);
      sql("DROP TABLE \"EntNote\"");
    }
  }

  /**
   * A null type leaves out the config-property-type element.
   */
  static String property(String name, String type, String value) {
    return "<config-property><config-property-name>" + name + "</config-property-name>"
        + (type == null ? "" : "<config-property-type>" + type + "</config-property-type>")
        + "<config-property-value>" + value + "</config-property-value></config-property>";
  }

  static Object lookup(String name) throws Exception {
    return JndiSecurityHelper.getInitialContext(null).lookup(name);
  }

  /** Runs an update, or gives the first column of the rows of a query, one string a row. */
  static List sql(String sql) throws Exception {
    List rows = new ArrayList();
    try (Connection con = ds.getConnection()) {
      // Runs on the test's own data source, outside the server. Anything that does not start with
      // SELECT returns an empty list.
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
    // a1 goes from 10 + 5 to 15, both in the bean and in its row.
    AccountHome home = (AccountHome) lookup("local/EntAccount");
    Account ann = home.create("a1", "ann", 10);
    home.create("a2", "ann", 5);
    home.create("a3", "bob", 1);
    ann.deposit(5);
    assertEquals(15.0, home.findByPrimaryKey("a1").getBalance());
    assertEquals("[15]", sql("SELECT \"balance\" FROM \"EntAccount\" WHERE \"id\" = 'a1'").toString());
    // Two of the three accounts are ann's, and the object from create equals the one the finder
    // returns.
    Collection owned = home.findByOwner("ann");
    assertEquals(2, owned.size());
    assertTrue(owned.contains(ann));
    ann.remove();
    // The LIKE keeps rows from other tests out.
    assertEquals("[a2, a3]", sql("SELECT \"id\" FROM \"EntAccount\" WHERE \"id\" LIKE 'a%' ORDER BY \"id\"").toString());
  }

  /** The output of the Client run in another VM with the home's JNDI name. */
  static String client(String name) throws Exception {
    // The child uses this VM's java and class path; its stderr is merged into the output.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), Client.class.getName(), url, name).redirectErrorStream(true).start();
    // "\\A" as the delimiter reads the whole stream as one token.
    String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
    assertEquals(0, p.waitFor(), out);
    return out;
  }

  @Test
  void aClientInAnotherVMCreatesFindsUpdatesAndRemoves() throws Exception {
    String out = client("Order");
    // endsWith is used because merged log lines may come first.
    assertTrue(out.endsWith("cyd 1 duplicate removed false java.lang.String OrderRemoteHome OrderRemote"), out);
  }

  @Test
  void riApplicationsWithCmp20AndCmp1xEntitiesServeAClientInAnotherVM() throws Exception {
    // the jar's beans under other tables and RI names; a J2EE 1.2 application of an EJB 1.1 jar with the account
    String jar = new String(Files.readAllBytes(Paths.get(getClass().getResource("entity-ejb-jar.xml").toURI())), "UTF-8");
    String old = "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN\" \"ejb-jar.dtd\"><ejb-jar>"
        + "<enterprise-beans><entity><ejb-name>OldAccount</ejb-name><home>jrun.ejb.EntityBeansTest$AccountRemoteHome</home>"
        + "<remote>jrun.ejb.EntityBeansTest$AccountRemote</remote><ejb-class>jrun.ejb.EntityBeansTest$AccountBean</ejb-class>"
        + "<persistence-type>Container</persistence-type><prim-key-class>java.lang.String</prim-key-class><reentrant>False</reentrant>"
        + "<cmp-field><field-name>id</field-name></cmp-field><cmp-field><field-name>owner</field-name></cmp-field><cmp-field>"
        + "<field-name>balance</field-name></cmp-field><primkey-field>id</primkey-field></entity></enterprise-beans><assembly-descriptor>"
        + "<container-transaction><method><ejb-name>OldAccount</ejb-name><method-name>*</method-name></method>"
        + "<trans-attribute>Required</trans-attribute></container-transaction></assembly-descriptor></ejb-jar>";
    // Each row holds the ear name, its ejb-jar text and the beans to name. "Ent" before a capital
    // becomes "Ri", so EntAccount becomes RiAccount, and the lookahead keeps the capital.
    Object[][] apps = {{"cmp20.ear", jar.replaceAll("Ent(?=[A-Z])", "Ri"), "RiAccount", "RiNote", "Order", "LineItem"}, {"cmp1x.ear", old, "OldAccount"}};
    JRunServiceDeployer deployer = null;
    // Keeps the last JRunServiceDeployer among the kernel's services.
    for (Iterator i = kernel.getServices(); i.hasNext();) {
      Object service = i.next();
      deployer = service instanceof JRunServiceDeployer ? (JRunServiceDeployer) service : deployer;
    }
    deployer.setFactories("RI J2EE 1.2 Enterprise Application Factory, RI Enterprise Application Factory, EnterpriseApplicationFactory");
    for (Object[] app : apps) {
      String ri = "";
      // Every bean gets an ri/ name, the same findByOwner SQL for the account bean in app[2], and
      // create-table-deploy.
      for (int i = 2; i < app.length; i++)
        ri += "<ejb><ejb-name>" + app[i] + "</ejb-name><jndi-name>ri/" + app[i] + "</jndi-name><ejb20-cmp><sql-statement><method><ejb-name>"
            + app[2] + "</ejb-name><method-name>findByOwner</method-name></method><sql>SELECT \"id\" FROM \"" + app[2]
            + "\" WHERE \"owner\" = ?</sql></sql-statement><create-table-deploy>true</create-table-deploy></ejb20-cmp></ejb>";
      File ear = new File(home, (String) app[0]);
      Files.write(ear.toPath(), EnterpriseApplicationFactoryTest.zip("META-INF/application.xml", "<application><module><ejb>beans.jar</ejb>"
          + "</module></application>", "META-INF/sun-j2ee-ri.xml", "<j2ee-ri-specific-information><enterprise-beans><module-name>beans.jar"
          + "</module-name>" + ri + "<cmpresource><ds-jndi-name>jdbc/entity</ds-jndi-name></cmpresource></enterprise-beans>"
          + "</j2ee-ri-specific-information>", "beans.jar", EnterpriseApplicationFactoryTest.zip("META-INF/ejb-jar.xml", app[1])));
      // The ear's URL serves as its deployment name too.
      assertTrue(deployer.deploy(ear.toURI().toURL(), ear.toURI().toURL().toString()), (String) app[0]);
    }
    String out = client("ri/Order");
    assertTrue(out.endsWith("cyd 1 duplicate removed false java.lang.String OrderRemoteHome OrderRemote"), out);
    // The client removed its only order, so RiOrder is empty.
    assertEquals("[]", sql("SELECT \"id\" FROM \"RiOrder\"").toString());
    out = client("ri/OldAccount");
    assertTrue(out.endsWith("10.0 2 duplicate"), out);
    // a1 was removed, a2 is at 5 + 5 = 10, and a3 kept 1 because the second create was refused.
    assertEquals("[a2 10, a3 1]", sql("SELECT \"id\" || ' ' || \"balance\" FROM \"OldAccount\" ORDER BY \"id\"").toString());
  }

  @Test
  void anEjbQLPathThroughAMissingFieldFailsTheDeployment() throws Exception {
    Path broken = home.toPath().resolve("broken.jar");
    jar(broken, "broken-ejb-jar.xml", null);
    // as the deployer does: the factory's services, each initialised
    Collection services = (Collection) kernel.invokeMethod(kernel.findObjectInstance("EJBContainerFactory").getObjectName(), "create",
        new Object[] {broken.toUri().toURL(), broken.toUri().toURL().toString(), "broken.jar"}, new String[] {java.net.URL.class.getName(), String.class.getName(), String.class.getName()});
    DeploymentException e = assertThrows(DeploymentException.class, () -> {
      for (Iterator i = services.iterator(); i.hasNext();)
        ((solberel.kernel.Service) i.next()).init();
    });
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
    // r1 is created outside the transaction and stays. The deposit and r2 inside it are undone, so
    // only r1's 10 is left for rita.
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
    // Only related items are matched, and ink is not yet related.
    assertEquals(Collections.singletonList(order), orders.findByProduct("pen"));
    assertTrue(orders.findByProduct("ink").isEmpty());
    order.addLineItem(ink);
    assertEquals(Collections.singletonList(order), orders.findByProduct("ink"));
    assertEquals(2, order.countLineItems());
    assertEquals(Collections.singleton("ann"), pen.customers("pen"));
    // Both items point at o1 through the order column.
    assertEquals("[o1, o1]", sql("SELECT \"order\" FROM \"EntLineItem\"").toString());
    // Gives back an array of just ink; pen leaves the relation.
    assertArrayEquals(new Object[] {ink}, order.keepLineItems(Collections.singleton(ink)));
    assertEquals(1, order.countLineItems());
    order.remove();
    // the cascade takes the order's items; the pen left the relation
    assertEquals("[i1]", sql("SELECT \"id\" FROM \"EntLineItem\"").toString());
  }

  @Test
  void cmp20RelationChangesKeepBothEndsOfEachLink() throws Exception {
    OrderHome orders = (OrderHome) lookup("local/Order");
    LineItemHome items = (LineItemHome) lookup("local/LineItem");
    Order o1 = orders.create("m1", "max"), o2 = orders.create("m2", "max"), o3 = orders.create("m3", "max");
    LineItem a = items.create("ma", "nut", 50), b = items.create("mb", "bolt", 1), c = items.create("mc", "nail", 1);
    assertEquals(Collections.singleton("nut"), a.products(40));
    o1.addLineItem(a);
    o2.addLineItem(b);
    o2.addLineItem(c);
    tm.begin();
    // removing another order's item leaves it to that order; adding a gift twice keeps it once
    o1.getLineItems().remove(b);
    Collection gifts = o3.getGifts();
    gifts.add(b);
    gifts.add(b);
    assertEquals(1, gifts.size());
    tm.commit();
    assertEquals("[m2]", sql("SELECT \"order\" FROM \"EntLineItem\" WHERE \"id\" = 'mb'").toString());
    // o1 takes b from o2, which keeps c; addAll keeps b
    tm.begin();
    o1.setLineItems(o3.getGifts());
    assertEquals(1, o2.countLineItems());
    o1.getLineItems().addAll(o2.getLineItems());
    tm.commit();
    // o1 holds b and c; a was dropped when o1's items were replaced.
    assertEquals(2, o1.countLineItems());
    // a removed gift leaves the order; an item that joins an order in its own call keeps its changes before and after
    b.remove();
    // Removing b also removes its row in the gift link table.
    assertEquals("[]", sql("SELECT \"gifts\" FROM \"EntOrder_gifts\"").toString());
    a.moveTo(o2, 7);
    // a now belongs to m2 with quantity 7.
    assertEquals("[m2 7 NUT]", sql("SELECT \"order\" || ' ' || \"quantity\" || ' ' || \"product\" FROM \"EntLineItem\" WHERE \"id\" = 'ma'").toString());
  }
}
