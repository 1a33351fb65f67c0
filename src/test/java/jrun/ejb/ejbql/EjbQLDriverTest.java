/*
 * Checks that the EJB QL driver turns queries from a test descriptor into SQL, and that it reports
 * syntax and validation errors as text. Each test reads the descriptor into a fresh model in a
 * temporary directory and initializes it. A query then goes through three calls in order: parse,
 * validate against the matching reflected Java method, and generate with a SQL generator. The
 * entity helper looks up a bean of that model by its EJB name.
 */
package jrun.ejb.ejbql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EjbQLDriverTest {

  EJBJarMetaData jar;
  EjbQLDriver driver;

  /**
   * The model is imported and initialized before the driver is built from it, so every test starts
   * from a newly read descriptor.
   */
  @BeforeEach
  void load(@TempDir File dir) throws Exception {
    jar = new EJBJarMetaData(dir);
    jar.importXML(EjbQLDriverTest.class.getResource("ejb-jar.xml"));
    jar.init();
    driver = new EjbQLDriver(jar);
  }

  /**
   * Linear search by EJB name; it returns null when no bean has that name, and the cast throws
   * ClassCastException if the named bean is not an entity.
   */
  EntityMetaData entity(String name) {
    for (Iterator i = jar.getEnterpriseBeans(); i.hasNext();) {
      EJBMetaData bean = (EJBMetaData) i.next();
      if (bean.getEJBName().equals(name))
        return (EntityMetaData) bean;
    }
    return null;
  }

  @Test
  void aFinderWithAParameterAndARelationPathBecomesSQL() throws Exception {
    EjbQLQuery query = driver.parse(entity("Order"), "findByProduct");
    // validate needs the reflected finder to check the query's input parameters; getMethod throws
    // if the home has no such method.
    driver.validate(query, Shop.OrderHome.class.getMethod("findByProduct", String.class));
    SQLGenerator sql = new SQLGenerator();
    assertEquals("SELECT DISTINCT t0.\"id\" FROM \"OrderSchema\" t0, \"LineItemSchema\" t1, \"OrderSchema_lineItems\" r2"
        + " WHERE r2.\"id\" = t0.\"id\" AND r2.\"lineItems\" = t1.\"id\" AND (t1.\"product\" = ? AND t0.\"status\" <> 'closed')",
        driver.generate(query, sql));
    // Only one ? appears in the SQL, and it stands for input parameter 1.
    assertEquals(Arrays.asList(1), sql.getParameterIndexes());
    // The finder selects OBJECT values of Order, so the query reports Order as the EJB it returns.
    assertEquals("Order", query.getReturnedSelectEjbName());

    query = driver.parse(entity("LineItem"), "ejbSelectCustomers");
    driver.validate(query, Shop.LineItemBean.class.getMethod("ejbSelectCustomers", int.class));
    // The generator from the first query is reused here.
    assertEquals("SELECT t1.\"customer\" FROM \"LineItemSchema\" t0, \"OrderSchema\" t1"
        + " WHERE t0.\"order\" = t1.\"id\" AND (t0.\"quantity\" > ? AND t1.\"status\" LIKE 'o%')", driver.generate(query, sql));
    // This select method returns a CMP field value, not an entity object, so no EJB name is
    // reported.
    assertNull(query.getReturnedSelectEjbName());
  }

  @Test
  void aPathThroughTheSecondRoleOfASelfRelationBecomesSQL() throws Exception {
    EjbQLQuery query = driver.parse(entity("Order"), "findByOriginalCustomer");
    driver.validate(query, Shop.OrderHome.class.getMethod("findByOriginalCustomer", String.class));
    assertEquals("SELECT t0.\"id\" FROM \"OrderSchema\" t0, \"OrderSchema\" t1 WHERE t0.\"original\" = t1.\"id\" AND (t1.\"customer\" = ?)",
        driver.generate(query, new SQLGenerator()));
  }

  @Test
  void aSyntaxErrorOrAPathThroughAMissingFieldGivesTheMessages() throws Exception {
    // In 'SELECT OBJECT(o) FORM' the first 17 characters run through the space after OBJECT(o), so
    // FORM starts at column 18, counting from 1.
    EjbQLParseException e = assertThrows(EjbQLParseException.class, () -> driver.parse(entity("Order"), "findBroken"));
    assertEquals("Syntax error at column 18: Expected FROM, found 'FORM'\n"
        + "EJB QL statement : 'SELECT OBJECT(o) FORM OrderSchema o'\nEJB QL method    : findBroken\n", e.toString());

    EjbQLQuery query = driver.parse(entity("Order"), "findByCity");
    e = assertThrows(EjbQLParseException.class,
        () -> driver.validate(query, Shop.OrderHome.class.getMethod("findByCity", String.class)));
    // Both errors are collected and reported together; ?2 fails because findByCity declares only
    // one parameter.
    assertEquals("Error 1 :\n'shipping' is not a CMP or CMR field of abstract schema 'OrderSchema' in 'o.shipping.city'\n"
        + "Error 2 :\nInput parameter ?2 is not a parameter of findByCity, which has 1\n"
        + "EJB QL statement : 'SELECT OBJECT(o) FROM OrderSchema o WHERE o.shipping.city = ?1 OR o.customer = ?2'\n"
        + "EJB QL method    : findByCity\n", e.toString());
  }
}
