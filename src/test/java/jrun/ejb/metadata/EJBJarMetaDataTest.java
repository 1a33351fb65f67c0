/*
 * Reads a standard EJB descriptor and its vendor descriptor into the metadata model and checks the
 * values the containers read. It also writes both descriptors back and builds a vendor descriptor
 * when none exists. load gives each model a persistence context that names the module jar and a
 * file suffix. It attaches the vendor model to the jar model and calls init only after that.
 * persist then writes shop.ejb.xml and shop.ejb.jrun.xml into the temporary directory. bean finds
 * a bean by EJB name, and read loads a whole file as UTF-8 text.
 */
package jrun.ejb.metadata;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Iterator;

import jrun.ejb.metadata.jrun.InterceptorsMetaData;
import jrun.ejb.metadata.jrun.JRunEJBJarMetaData;
import jrun.ejb.validation.Beans;
import jrun.j2ee.metadata.EnvEntryMetaData;
import jrun.transaction.TransactionTypes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.xml.PersistenceContext;

class EJBJarMetaDataTest {

  /**
   * Both descriptors are resources in this test class's package.
   */
  static final URL EJB_JAR = EJBJarMetaDataTest.class.getResource("ejb-jar.xml");
  static final URL JRUN_EJB_JAR = EJBJarMetaDataTest.class.getResource("jrun-ejb-jar.xml");

  /** Reads the descriptors of a jar in dir as EJBContainerFactory does. */
  static EJBJarMetaData load(File dir, URL ejbJar, URL jrunEjbJar) throws Exception {
    // No file is created at this URL; only its name, shop.jar, is given to the contexts, and the
    // tests expect the written files to be named shop plus each context's suffix.
    URL module = new File(dir, "shop.jar").toURI().toURL();
    EJBJarMetaData jar = new EJBJarMetaData(dir);
    jar.setPersistenceContext(new PersistenceContext(module, ejbJar, null, "shop.jar", "META-INF/ejb-jar.xml", ".ejb.xml"));
    jar.importXML(ejbJar);
    // The vendor model is created and attached even when jrunEjbJar is null, so init always has
    // one; the test of a jar without a vendor descriptor depends on this.
    JRunEJBJarMetaData jrun = new JRunEJBJarMetaData();
    jrun.setPersistenceContext(new PersistenceContext(module, jrunEjbJar, null, "shop.jar", "META-INF/jrun-ejb-jar.xml", ".ejb.jrun.xml"));
    if (jrunEjbJar != null)
      jrun.importXML(jrunEjbJar);
    jar.setJRunEJBJarMetaData(jrun);
    // init runs last, after both descriptors are imported and joined.
    jar.init();
    return jar;
  }

  /**
   * Returns null for a name that no bean has.
   */
  static EJBMetaData bean(EJBJarMetaData jar, String name) {
    for (Iterator i = jar.getEnterpriseBeans(); i.hasNext();) {
      EJBMetaData bean = (EJBMetaData) i.next();
      if (bean.getEJBName().equals(name))
        return bean;
    }
    return null;
  }

  static String read(File file) throws Exception {
    // Decoded explicitly as UTF-8, so the comparisons do not depend on the platform's default
    // charset.
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  @Test
  void readsTheValuesTheContainersAskFor(@TempDir File dir) throws Exception {
    EJBJarMetaData jar = load(dir, EJB_JAR, JRUN_EJB_JAR);

    SessionMetaData greeter = (SessionMetaData) bean(jar, "Greeter");
    assertTrue(greeter.isStateless() && greeter.isContainerManagedTx() && greeter.isRemoteInterfacesSupported());
    assertEquals("shop/Greeter", greeter.getJNDIName());
    InterceptorsMetaData interceptors = ((jrun.ejb.metadata.jrun.EJBMetaData) greeter.getJRunMetaData()).getInterceptorsMetaData();
    Iterator names = interceptors.getInterceptors();
    assertEquals("jrun.ejb.interceptors.EJBSecurityInterceptor", names.next());
    assertEquals("jrun.ejb.interceptors.InvokerInterceptor", names.next());
    // The last argument selects one of two method views; greet gets MANDATORY in one and REQUIRED
    // in the other.
    assertEquals(TransactionTypes.MANDATORY, greeter.getMethodTransactionType("greet", new Class[] {String.class}, true));
    assertEquals(TransactionTypes.REQUIRED, greeter.getMethodTransactionType("greet", new Class[] {String.class}, false));
    assertEquals(Collections.singleton("clerk"), greeter.getMethodPermissions("greet", new Class[] {String.class}, true));
    // A method without permissions yields an empty set, not null.
    assertTrue(greeter.getMethodPermissions("remove", new Class[0], true).isEmpty());
    assertEquals("clerk", greeter.getSecurityIdentityMetaData().getRunAsMetaData().getRoleName());
    EnvEntryMetaData greeting = (EnvEntryMetaData) greeter.getEnvEntries().next();
    assertEquals("greeting=Hello", greeting.getEnvEntryName() + "=" + greeting.getEnvEntryValue());
    assertEquals("ShopDS", greeter.getResourceRefByName("jdbc/shop").getJNDIName());
    assertEquals("shop", greeter.getResourceRefByName("jdbc/shop").getUser());
    assertEquals("Counter", greeter.getEJBLocalRefByName("ejb/Counter").getEJBLink());

    SessionMetaData counter = (SessionMetaData) bean(jar, "Counter");
    assertTrue(counter.isStateful() && counter.isBeanManagedTx() && counter.isLocalInterfacesSupported());
    assertEquals("Counter", counter.getJNDIName());
    // A bean with no interceptors configured gives null rather than an empty list.
    assertNull(((jrun.ejb.metadata.jrun.EJBMetaData) counter.getJRunMetaData()).getInterceptorsMetaData());
    assertTrue(counter.getTimeout() > 0);
    // Counter manages its own transactions, so no attribute matches next and UNSPECIFIED comes
    // back.
    assertEquals(TransactionTypes.UNSPECIFIED, counter.getMethodTransactionType("next", new Class[0], false));
    // Exclusion is looked up by reflected Method, not by name and parameter types.
    assertTrue(counter.isMethodExcluded(Beans.Counter.class.getMethod("next"), false));

    EntityMetaData order = (EntityMetaData) bean(jar, "Order");
    EntityMetaData line = (EntityMetaData) bean(jar, "Line");
    assertTrue(order.isCMP20() && !order.isReentrant());
    // Commit options are kept per bean: Order has A and Line has C.
    assertEquals("A", order.getCommitOption());
    assertEquals("C", line.getCommitOption());
    assertEquals("id", ((CMPFieldMetaData) order.getPrimaryKeyFields().next()).getFieldName());
    QueryMetaData query = (QueryMetaData) order.getQueries().next();
    assertEquals("findByCustomer", query.getQueryMethodMetaData().getMethodName());
    assertEquals("java.lang.String", query.getQueryMethodMetaData().getMethodParamsMetaData().getMethodParams().next());
    assertEquals("SELECT OBJECT(o) FROM OrderSchema o WHERE o.customer = ?1", query.getEJBQL());

    // The relation is a single object shared by both entities, so changes made through either side
    // affect the same metadata.
    EJBRelationMetaData relation = (EJBRelationMetaData) order.getRelationships().iterator().next();
    assertSame(relation, line.getRelationships().iterator().next());
    // The source role belongs to Order with multiplicity One; its partner, Line, is the many side
    // and the only one that cascades deletes.
    EJBRelationshipRoleMetaData lines = relation.getSourceEJBRelationshipRoleMetaData();
    assertSame(order, lines.getOwner());
    assertSame(line, lines.getPartner().getOwner());
    assertEquals("One", lines.getMultiplicity());
    assertTrue(lines.getPartner().isMany() && lines.getPartner().isCascadeDelete() && !lines.isCascadeDelete());
    assertEquals("java.util.Collection", ((CMRFieldMetaData) order.getCmrFields().get("lines")).getCMRFieldType());
    // Line has no CMR field, so the relation can be navigated from Order only.
    assertTrue(line.getCmrFields().isEmpty());

    MessageDrivenMetaData listener = (MessageDrivenMetaData) bean(jar, "Listener");
    assertTrue(listener.getMessageDrivenDestinationMetaData().isQueue() && listener.isContainerManagedTx());
    assertEquals("Listener", listener.getJNDIName());
  }

  @Test
  void writesBackWhatItDoesNotModel(@TempDir File dir) throws Exception {
    EJBJarMetaData jar = load(dir, EJB_JAR, JRUN_EJB_JAR);
    // Each context writes its descriptor into dir, next to the module's name.
    jar.getPersistenceContext().persist();
    jar.getJRunEJBJarMetaData().getPersistenceContext().persist();

    // the only change to ejb-jar.xml: the reference's JNDI name and user from jrun-ejb-jar.xml
    assertEquals(read(new File(EJB_JAR.toURI())).trim(), read(new File(dir, "shop.ejb.xml"))
        .replace("\n        <jndi-name>ShopDS</jndi-name>\n        <user>shop</user>", "").trim());
    // Content that the vendor model does not interpret, such as this comment and the cache-size
    // element, is kept in the written file.
    assertTrue(read(new File(dir, "shop.ejb.jrun.xml")).contains("<!-- kept -->\n      <cache-size>100</cache-size>"));
  }

  @Test
  void aJarWithoutJRunDescriptorGetsOneWithEachBeanNamedAfterIt(@TempDir File dir) throws Exception {
    // No vendor descriptor is given, so load attaches an empty vendor model before init.
    EJBJarMetaData jar = load(dir, EJB_JAR, null);
    assertNotNull(jar.getJRunEJBJarMetaData().getEjbContainerMetaData());
    assertEquals("Greeter", bean(jar, "Greeter").getJNDIName());
    // Writes the vendor descriptor that init built, so it can be read back below.
    jar.getJRunEJBJarMetaData().getPersistenceContext().persist();

    // Read back, the generated descriptor names every bean's JNDI name after its EJB name (Greeter
    // gives Greeter) and gives Order commit option C.
    EJBJarMetaData again = load(dir, EJB_JAR, new File(dir, "shop.ejb.jrun.xml").toURI().toURL());
    for (Iterator i = again.getEnterpriseBeans(); i.hasNext();) {
      EJBMetaData bean = (EJBMetaData) i.next();
      assertEquals(bean.getEJBName(), bean.getJNDIName());
    }
    assertEquals("C", ((EntityMetaData) bean(again, "Order")).getCommitOption());
  }
}
