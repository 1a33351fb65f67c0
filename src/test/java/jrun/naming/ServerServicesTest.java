/*
 * Builds a server kernel by hand in a temporary root that holds only a jndi.properties and a users
 * file. It registers the kernel in a fresh MBeanServer, adds the naming, security manager and
 * transaction services, and starts them once for all tests in the class. One test runs a client in
 * a second VM that reaches the naming service over the provider URL. The other tests fetch the
 * security manager and the transaction manager through the kernel's MBean operations and exercise
 * authentication, run-as roles, and XA commit and rollback. The shared kernel is stopped and
 * destroyed after the last test.
 */
package jrun.naming;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanServerFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jrun.security.JRunSecurityManager;
import jrun.security.SecurityContext;
import jrun.security.SimplePrincipal;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.tyrex.tm.TyrexTransaction;

/** The naming, security and transaction services of a started server. */
class ServerServicesTest {

  @TempDir
  static File root;
  static JRunServer kernel;
  /**
   * The "host:port" the naming service listens on, also passed to the client VM as its provider
   * URL.
   */
  static String url;

  @BeforeAll
  static void start() throws Exception {
    File serverInf = new File(root, "SERVER-INF");
    serverInf.mkdirs();
    // Binding port 0 and closing the socket again finds a port that is free at this moment. The
    // naming service is given that port through jndi.properties.
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    url = "127.0.0.1:" + free.getLocalPort();
    free.close();
    Files.write(new File(serverInf, "jndi.properties").toPath(), ("java.naming.provider.url=" + url).getBytes());
    // Copied from the sample home, relative to the working directory. The authentication tests
    // rely on the admin and guest users in this file.
    Files.copy(Paths.get("home/servers/default/SERVER-INF/jrun-users.xml"), new File(serverInf, "jrun-users.xml").toPath());

    // JRun.server is replaced by a new MBeanServer before the kernel registers, and the kernel
    // registers under that server's default domain.
    JRun.server = MBeanServerFactory.newMBeanServer();
    kernel = new JRunServer(root.getPath());
    kernel.register(kernel, JRun.server.getDefaultDomain(), kernel.getName());
    // Pairs of service name and class name: the loop steps by two and reads the name at i and the
    // class at i + 1.
    String[] services = {"NamingService", "jrun.naming.NamingService", "JRunSecurityManager", "jrun.security.JRunSecurityManager",
        "JRunTransactionService", "jrun.transaction.JRunTransactionService"};
    for (int i = 0; i < services.length; i += 2) {
      // Each service is built through its no-argument constructor and added before kernel.init and
      // kernel.start are called below.
      solberel.kernel.Service s = (solberel.kernel.Service) Class.forName(services[i + 1]).newInstance();
      s.setName(services[i]);
      kernel.addService(s);
    }
    kernel.init();
    kernel.start();
  }

  @AfterAll
  static void stop() throws Exception {
    kernel.stop();
    kernel.destroy();
  }

  /** Run in a second VM: binds, looks up, lists and unbinds over the provider URL. */
  public static class Client {
    /**
     * args[0] is the provider URL. Output is printed only if looking up "gone" fails after the
     * unbind. If that lookup succeeds, nothing is printed and the test's endsWith check fails.
     */
    public static void main(String[] args) throws Exception {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
      env.put(Context.PROVIDER_URL, args[0]);
      Context ctx = new InitialContext(env);
      ctx.bind("greeting", "hello");
      ctx.bind("jrun:jms_provider/queue", "q");
      ctx.bind("gone", "soon");
      // A TreeSet sorts the names, so the printed list has a fixed order.
      Set names = new TreeSet();
      for (NamingEnumeration e = ctx.list(""); e.hasMore();)
        names.add(((NameClassPair) e.next()).getName());
      ctx.unbind("gone");
      try {
        ctx.lookup("gone");
      } catch (NameNotFoundException e) {
        // The names were listed before the unbind, so "gone" is still in them. The queue is
        // reached by looking it up inside the jms_provider context that the "jrun:" bind produced.
        System.out.println(ctx.lookup("greeting") + " " + ((Context) ctx.lookup("jrun:jms_provider")).lookup("queue") + " " + names);
      }
    }
  }

  @Test
  void secondVMUsesTheServersNaming() throws Exception {
    // The second VM runs Client with this VM's classpath and receives the URL as its only
    // argument.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), Client.class.getName(), url).redirectErrorStream(true).start();
    // The "\A" delimiter makes the whole stream one token. With stderr merged in, a failure's
    // stack trace shows up in the assertion messages.
    String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
    assertEquals(0, p.waitFor(), out);
    // Besides the three names the client bound, the root also lists "service", which the client
    // did not bind.
    assertTrue(out.endsWith("hello q [gone, greeting, jms_provider, service]"), out);
    // The bindings made from the other VM are visible in this VM's NamingService.rootContext.
    assertEquals("hello", NamingService.rootContext.lookup("greeting"));
    assertThrows(NameNotFoundException.class, () -> NamingService.rootContext.lookup("gone"));
  }

  /**
   * Calls a no-argument operation on the MBean of the named service, found through the kernel.
   */
  private static Object invoke(String service, String operation) throws Exception {
    return kernel.invokeMethod(kernel.findObjectInstance(service).getObjectName(), operation, null, null);
  }

  @Test
  void usersAuthenticateWithTheirRoles() throws Exception {
    // The operation returns the security manager object itself, which the tests then call
    // directly.
    JRunSecurityManager sm = (JRunSecurityManager) invoke("JRunSecurityManager", "getJRunSecurityManager");
    SimplePrincipal admin = sm.getSecurityContext(sm.authenticate("admin", "admin")).getCallerPrincipal();
    SimplePrincipal guest = sm.getSecurityContext(sm.authenticate("guest", "guest")).getCallerPrincipal();
    assertEquals("admin", admin.getName());
    assertTrue(sm.isPrincipalInRole(admin, Collections.singleton("admin"), null));
    // A principal is in role when it holds any of the listed roles: guest has "user" but not
    // "nobody", so the result is true.
    assertTrue(sm.isPrincipalInRole(guest, Arrays.asList("nobody", "user"), null));
    assertFalse(sm.isPrincipalInRole(guest, Collections.singleton("admin"), null));
    // Both a wrong password and an unknown user raise SecurityException.
    assertThrows(SecurityException.class, () -> sm.authenticate("admin", "guest"));
    assertThrows(SecurityException.class, () -> sm.authenticate("nobody", "admin"));
    // The "Anonymous" context yields a caller principal without any authentication.
    assertNotNull(sm.getSecurityContext("Anonymous").getCallerPrincipal());
  }

  @Test
  void runAsTakesOnARoleAndGivesItBack() throws Exception {
    JRunSecurityManager sm = (JRunSecurityManager) invoke("JRunSecurityManager", "getJRunSecurityManager");
    SecurityContext sc = sm.getSecurityContext(sm.authenticate("guest", "guest"));
    // Taking on "admin" produces a run-as principal of type ROLE that still carries the real guest
    // principal.
    sc.addRunAs("admin", sc.getCallerPrincipal());
    SimplePrincipal role = sc.getRunAsPrincipal();
    assertEquals("ROLE", role.getType());
    assertEquals("guest", role.getRealPrincipal().getName());
    assertEquals("admin", sm.getRunAsIdentityPrincipal(role).getName());
    assertTrue(sm.checkSharedPrincipals(Collections.singleton("user"), role));
    // A second run-as with a null role keeps the same run-as principal, which then also serves as
    // the caller. The two removeRunAs calls below undo both run-as entries and give back guest.
    sc.addRunAs(null, role);
    assertEquals(role, sc.getRunAsPrincipal());
    assertEquals(role, sc.getCallerPrincipal());
    sc.removeRunAs();
    sc.removeRunAs();
    assertFalse(sc.isRunAs());
    assertEquals("guest", sc.getCallerPrincipal().getName());
  }

  @Test
  void transactionsCommitAndRollBackWithTheirXid() throws Exception {
    // The manager bound at java:/TransactionManager must be the same object that the service's
    // getTransactionManager operation returns.
    TransactionManager tm = (TransactionManager) new InitialContext().lookup("java:/TransactionManager");
    assertSame(invoke("JRunTransactionService", "getTransactionManager"), tm);
    final Map calls = new HashMap();
    // A proxy XAResource that records, by method name, the Xid passed to each call whose first
    // argument is an Xid. It returns 0 for int methods, false for boolean methods and null
    // otherwise.
    XAResource resource = (XAResource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {XAResource.class},
        new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            // A later call of the same method overwrites the earlier entry, and calls.clear()
            // below resets the record between the two transactions.
            if (args != null && args[0] instanceof Xid)
              calls.put(m.getName(), args[0]);
            return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? (Object) Boolean.FALSE : null;
          }
        });
    tm.begin();
    // Cast to TyrexTransaction so the test can read the transaction's Xid.
    TyrexTransaction tx = (TyrexTransaction) tm.getTransaction();
    tx.enlistResource(resource);
    tm.commit();
    // assertSame requires the very same Xid object in start and commit, not just an equal one.
    assertSame(calls.get("start"), calls.get("commit"));
    assertArrayEquals(tx.getXid().getGlobalTransactionId(), ((Xid) calls.get("commit")).getGlobalTransactionId());
    assertNull(calls.get("rollback"));

    calls.clear();
    tm.begin();
    tm.getTransaction().enlistResource(resource);
    tm.rollback();
    assertSame(calls.get("start"), calls.get("rollback"));
    assertNull(calls.get("commit"));
    // After the rollback, no transaction remains associated with this thread.
    assertNull(tm.getTransaction());
  }
}
