/*
 * Tests the greylock store against the PostgreSQL given by the two environment variables, and
 * skips the database tests when no URL is set. Each of those tests first calls example(), which
 * drops whatever the store holds, runs Example to create the types example.Person and
 * example.Employee and their instances, and then opens a DBForgeFactory and a connection; the
 * connection is closed after each test. Instances are read and written as maps through
 * InstanceForge, and types through TypeForge. Results are checked through helpers that compare
 * keys by their strings, list tables and views by name prefix from JDBC metadata, and record the
 * statements made on a connection.
 */
package solberel.persistence.greylock;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/** The store on the PostgreSQL that .ci/run starts (SOLBEREL_JDBC_URL, SOLBEREL_JDBC_USER). */
class GreylockTest {
  /**
   * Both are null when the variables are unset; only URL is checked.
   */
  static final String URL = System.getenv("SOLBEREL_JDBC_URL"), USER = System.getenv("SOLBEREL_JDBC_USER");
  PGSimpleDataSource ds = new PGSimpleDataSource();
  DBForgeFactory factory;
  Connection con;

  /** A fresh structure holding what the example makes. */
  void example() throws Exception {
    // A failed assumption marks the test as skipped rather than failed.
    assumeTrue(URL != null, "no database configured");
    ds.setURL(URL);
    ds.setUser(USER);
    // The store is emptied first, so leftovers of an earlier run cannot change the results.
    InitDatabase.destroy(ds);
    Example.main(new String[] {URL, USER});
    factory = new DBForgeFactory(ds);
    con = ds.getConnection();
  }

  @AfterEach
  void close() {
    DBUtils.close(con);
  }

  static Set<String> names(Collection c) {
    // A TreeSet of string forms makes the comparison ignore order and the element type; an
    // InstancePK prints as "type|id".
    Set<String> s = new TreeSet<>();
    for (Object o : c) s.add(String.valueOf(o));
    return s;
  }

  Set<String> relations(String prefix) throws Exception {
    Set<String> s = new TreeSet<>();
    // The "%" pattern with null catalog and schema lists every table and view; column 3 is the
    // table name, and the prefix filter is applied here in Java.
    ResultSet rs = con.getMetaData().getTables(null, null, "%", new String[] {"TABLE", "VIEW"});
    while (rs.next()) if (rs.getString(3).startsWith(prefix)) s.add(rs.getString(3));
    rs.close();
    return s;
  }

  /** The connection, keeping each statement made on it. */
  Connection tracked(List<Statement> made) {
    // The dynamic proxy forwards each call to con by reflection, and every Statement it returns is
    // added to the list before being handed back.
    return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class}, (p, m, a) -> {
      Object r = m.invoke(con, a);
      if (r instanceof Statement) made.add((Statement) r);
      return r;
    });
  }

  @Test
  void exampleStoresInheritedReferencedAndArrayedProperties() throws Exception {
    example();
    // Keys are "type|id" strings. Read through Employee, bob carries the inherited name and age as
    // well as his own title, manager and team.
    Map bob = factory.getInstanceForge("example.Employee", con).getInstance(new InstancePK("example.Employee|bob"), con);
    assertEquals("Bob", bob.get("name"));
    assertEquals(31, bob.get("age"));
    assertEquals("lead", bob.get("title"));
    assertEquals("example.Person|ann", bob.get("manager").toString());
    // team is an array property and comes back as a list of keys.
    assertEquals(names(Arrays.asList("example.Person|cy")), names((List) bob.get("team")));
    InstanceForge persons = factory.getInstanceForge("example.Person", con);
    // Finding all Persons also returns the Employee bob.
    assertEquals(names(Arrays.asList("example.Person|ann", "example.Person|cy", "example.Employee|bob")), names(persons.findAll(con)));
    // The query has a bound ? and a quoted '?' literal. Only bob matching "Bob" shows that the one
    // argument went to the unquoted marker and that the literal stayed text.
    Query q = new Query("named", "SELECT \"JRunID\" FROM \"example$Person_view\" WHERE \"name\" = ? OR \"name\" = '?'", true, null);
    assertEquals(names(Arrays.asList("example.Employee|bob")), names(persons.findInstances(q, new Object[] {"Bob"}, con)));
    // Each type has a table and a _view named package$Class.
    assertEquals(new TreeSet<>(Arrays.asList("example$Employee", "example$Employee_view", "example$Person", "example$Person_view")),
        relations("example$"));
    // The array property team has its own join table, named "_" + type + "_" + property.
    assertEquals(Collections.singleton("_example.Employee_team"), relations("_example."));
    // With unique set to false, every index of the Person table is listed; name must be the only
    // indexed column.
    ResultSet rs = con.getMetaData().getIndexInfo(null, null, "example$Person", false, false);
    Set<String> indexes = new TreeSet<>();
    while (rs.next()) indexes.add(rs.getString("COLUMN_NAME"));
    assertEquals(Collections.singleton("name"), indexes);
  }

  @Test
  void updatingOnlyAnInheritedPropertyChangesIt() throws Exception {
    example();
    InstanceForge employees = factory.getInstanceForge("example.Employee", con);
    // The map holds only the key and age, a property inherited from Person.
    Map update = new HashMap();
    update.put("JRunID", new InstancePK("example.Employee|bob"));
    update.put("age", 32);
    employees.updateInstance(update, con);
    assertEquals(32, employees.getInstance(new InstancePK("example.Employee|bob"), con).get("age"));
    ResultSet rs = con.createStatement().executeQuery("SELECT \"age\" FROM \"example$Person\"");
    Set<Integer> ages = new TreeSet<>();
    while (rs.next()) ages.add(rs.getInt(1));
    // The change lands in the Person table: bob's age becomes 32, and the other two ages stay 23
    // and 52.
    assertEquals(new TreeSet<>(Arrays.asList(23, 32, 52)), ages);
  }

  @Test
  void copiesOfAReadInstanceAreCreatedAndTheirKeysKeptApart() throws Exception {
    example();
    InstanceForge employees = factory.getInstanceForge("example.Employee", con);
    Map bob = employees.getInstance(new InstancePK("example.Employee|bob"), con);
    for (String id : new String[] {"Aa", "BB"}) { // two keys whose strings share a hash code
      // Reusing the read map with a new key creates a copy of bob under that key, references
      // included.
      bob.put("JRunID", new InstancePK("example.Employee|" + id));
      employees.createInstance(bob, con);
    }
    assertEquals("example.Person|ann", employees.getInstance(new InstancePK("example.Employee|BB"), con).get("manager").toString());
    Query all = new Query("all", "SELECT \"JRunID\" FROM \"example$Employee_view\"", true, null);
    // The HashSet leaves three only if bob and both copies come back as distinct keys.
    assertEquals(3, new HashSet(employees.findInstances(all, con)).size());
  }

  @Test
  void createTypesMakesTheJoinTableOfAnArray() throws Exception {
    example();
    TypeForge types = new TypeForge(factory, ds);
    DBTypeDef team = new DBTypeDef("example.Team");
    // The new type reuses Employee's array property team, so createTypes has to make a join table
    // for it.
    team.setProperty("team", types.getType("example.Employee", con).getProperty("team"));
    types.createTypes(Collections.singleton(team), con);
    Map t = new HashMap();
    t.put("JRunID", new InstancePK("example.Team|t"));
    t.put("team", Arrays.asList(new InstancePK("example.Person|ann")));
    InstanceForge teams = factory.getInstanceForge("example.Team", con);
    teams.createInstance(t, con);
    // The stored list of one reference comes back through that join table.
    assertEquals(Collections.singletonList(new InstancePK("example.Person|ann")), teams.getInstance(new InstancePK("example.Team|t"), con).get("team"));
  }

  @Test
  void readingFindingAndUpdatingCloseTheirStatements() throws Exception {
    example();
    List<Statement> made = new ArrayList<>();
    Connection c = tracked(made);
    InstanceForge employees = factory.getInstanceForge("example.Employee", c);
    // Reading, updating and finding go through the proxy, so every statement they make is
    // recorded.
    employees.updateInstance(employees.getInstance(new InstancePK("example.Employee|bob"), c), c);
    employees.findAll(c);
    // The message gives the position of an unclosed statement among all those made.
    for (Statement s : made) assertTrue(s.isClosed(), made.indexOf(s) + " of " + made.size());
  }

  @Test
  void typesInUseAreKeptAndMissingInstancesReported() throws Exception {
    example();
    TypeForge types = new TypeForge(factory, ds);
    // Person cannot be deleted while Employee builds on it.
    assertThrows(TypeForge.TypeDependencyException.class, () -> types.deleteType("example.Person", con));
    InstanceForge employees = factory.getInstanceForge("example.Employee", con);
    InstancePK nobody = new InstancePK("example.Employee|nobody");
    // getInstance answers null for a missing key, while delete and update throw
    // NoSuchInstanceException.
    assertNull(employees.getInstance(nobody, con));
    assertThrows(NoSuchInstanceException.class, () -> employees.deleteInstance(nobody, con));
    assertThrows(NoSuchInstanceException.class, () -> employees.updateInstance(Collections.singletonMap("JRunID", nobody), con));

    // Deleting Employee removes bob and the team join table, and leaves ann and cy as Persons.
    types.deleteType("example.Employee", con);
    assertEquals(names(Arrays.asList("example.Person|ann", "example.Person|cy")),
        names(factory.getInstanceForge("example.Person", con).findAll(con)));
    assertEquals(Collections.emptySet(), relations("_example."));
    types.deleteType("example.Person", con);
    assertEquals(Collections.emptyList(), types.listTypes(con));
    assertEquals(Collections.emptySet(), relations("example$"));
    assertThrows(NoSuchTypeException.class, () -> types.getType("example.Person", con));
    // Once both types are gone, the jrun_insts table must hold no rows.
    ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM \"jrun_insts\"");
    rs.next();
    assertEquals(0, rs.getInt(1));
  }

  @Test
  void updateTypeRemovesIndexedPlainAndArrayedPropertiesAndAddsOne() throws Exception {
    example();
    TypeForge types = new TypeForge(factory, ds);
    DBTypeDef person = types.getType("example.Person", con), employee = types.getType("example.Employee", con);
    DBPropertyDef email = new DBPropertyDef();
    email.setName("email");
    email.setJdbcType(-60);
    // The new Person keeps only email. The new Employee keeps title and manager, so the indexed
    // name, the plain age and the arrayed team are all removed.
    DBTypeDef person2 = new DBTypeDef("example.Person"), employee2 = new DBTypeDef("example.Employee");
    person2.setProperty("email", email);
    employee2.setProperty("title", employee.getProperty("title"));
    employee2.setProperty("manager", employee.getProperty("manager"));
    types.updateType(new DBTypeUpdate(person, person2), con);
    types.updateType(new DBTypeUpdate(employee, employee2), con);
    assertEquals(Collections.singleton("email"), types.getType("example.Person", con).getProperties().keySet());
    Map bob = factory.getInstanceForge("example.Employee", con).getInstance(new InstancePK("example.Employee|bob"), con);
    // bob then holds his key, the inherited email, and his manager and title.
    assertEquals(new TreeSet<>(Arrays.asList("JRunID", "email", "manager", "title")), new TreeSet<>(bob.keySet()));
    assertEquals(Collections.emptySet(), relations("_example."));
  }

  @Test
  void updateTypeRenamesTypesWithTheirTablesIndexesAndJoinTables() throws Exception {
    example();
    TypeForge types = new TypeForge(factory, ds);
    // Each type is renamed with all of its properties, Person first and then Employee.
    for (String[] r : new String[][] {{"example.Person", "example.Human"}, {"example.Employee", "example.Staff"}}) {
      DBTypeDef old = types.getType(r[0], con), renamed = new DBTypeDef(r[1]);
      renamed.getProperties().putAll(old.getProperties());
      types.updateType(new DBTypeUpdate(old, renamed), con);
    }
    // bob is still found under his old key string "example.Employee|bob" through the renamed type.
    Map bob = factory.getInstanceForge("example.Staff", con).getInstance(new InstancePK("example.Employee|bob"), con);
    assertEquals("Bob", bob.get("name"));
    // The team join table follows the rename.
    assertEquals(Collections.singletonList(new InstancePK("example.Person|cy")), bob.get("team"));
    assertEquals(new TreeSet<>(Arrays.asList("example$Human", "example$Human_view", "example$Staff", "example$Staff_view")), relations("example$"));
    types.updateType(new DBTypeUpdate(types.getType("example.Human", con), new DBTypeDef("example.Human")), con); // drops the index on name
    assertEquals(Collections.emptySet(), types.getType("example.Human", con).getProperties().keySet());
  }

  @Test
  void initDatabaseDropsEverythingWithoutAsking() throws Exception {
    example();
    // The property makes InitDatabase go ahead without asking; it is cleared in finally so later
    // tests do not see it.
    System.setProperty("solberel.persistence.greylock.ignoreinput", "1");
    try {
      // Arguments are the driver class, the URL and the user.
      InitDatabase.main(new String[] {"org.postgresql.Driver", URL, USER});
    } finally {
      System.clearProperty("solberel.persistence.greylock.ignoreinput");
    }
    assertEquals(Collections.emptySet(), relations("example$"));
    assertEquals(Collections.emptySet(), relations("_example."));
    // The store's own jrun_ tables are dropped too.
    assertEquals(Collections.emptySet(), relations("jrun_"));
  }

  @Test
  void initDatabaseNeedsThreeArguments() throws Exception {
    // InitDatabase runs in a separate JVM with two arguments, so that its exit code can be
    // checked; this test needs no database. Standard error is merged into the output.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        InitDatabase.class.getName(), "org.postgresql.Driver", "jdbc:postgresql:x").redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = p.getInputStream();
    // The output is read to its end before waitFor, so the child cannot block on a full pipe.
    for (int b; (b = in.read()) >= 0; ) out.write(b);
    assertEquals(1, p.waitFor());
    assertTrue(out.toString().contains("Usage: driver url user password"), out.toString());
  }
}
