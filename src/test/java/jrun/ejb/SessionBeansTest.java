/*
 * Starts one server for the whole class through EJBDeploymentTest.start with the licence granted,
 * so the deployer deploys the jar built from session-ejb-jar.xml and session-jrun-ejb-jar.xml,
 * whose bean classes and interfaces are the nested types here. Local calls go through homes found
 * by JndiSecurityHelper; remote calls come from the Client and BossClient main methods, run in a
 * child JVM on the same class path and given the naming URL. The server, transaction manager and
 * security manager are static and shared by all tests, and the security id a test sets is cleared
 * after each.
 */
package jrun.ejb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import javax.ejb.TransactionRequiredLocalException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;

import jrun.naming.JndiSecurityHelper;
import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRunServer;

/**
 * Session beans of a jar deployed by the deployer through EJBContainerFactory in a started server
 * with naming, security and transactions, called through their local interfaces and from another VM.
 */
class SessionBeansTest {

  /**
   * Local home and interface of Calc; their method names must match those of CalcBean.
   */
  public interface CalcHome extends EJBLocalHome {
    Calc create() throws CreateException;
  }

  public interface Calc extends EJBLocalObject {
    int add(int a, int b);

    int secret();

    void mandatory();
  }

  /**
   * The remote view offers boss in place of secret, and every method declares RemoteException.
   */
  public interface CalcRemoteHome extends EJBHome {
    CalcRemote create() throws CreateException, RemoteException;
  }

  public interface CalcRemote extends EJBObject {
    int add(int a, int b) throws RemoteException;

    void mandatory() throws RemoteException;

    boolean boss() throws RemoteException;
  }

  public interface CounterRemoteHome extends EJBHome {
    CounterRemote create(int start) throws CreateException, RemoteException;
  }

  public interface CounterRemote extends EJBObject {
    int add(int n) throws RemoteException;
  }

  /**
   * Serves both the local Calc and the remote CalcRemote, and is the base of TellerBean and
   * RunnerBean, which reuse ctx.
   */
  public static class CalcBean implements SessionBean {
    SessionContext ctx;

    public void ejbCreate() {
    }

    public int add(int a, int b) {
      return a + b;
    }

    public int secret() {
      return 42;
    }

    public void mandatory() {
    }

    public boolean boss() {
      // "boss" is the bean's own role name; securityRoleRefLinksTheBeansRoleName expects true for
      // admin and false for guest.
      return ctx.isCallerInRole("boss");
    }

    public void setSessionContext(SessionContext ctx) {
      this.ctx = ctx;
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }
  }

  public interface CounterHome extends EJBLocalHome {
    Counter create(int start) throws CreateException;
  }

  public interface Counter extends EJBLocalObject {
    int add(int n);

    int activations();
  }

  /** Refuses, before completion, to keep a negative total. */
  public static class CounterBean implements SessionBean, SessionSynchronization {
    SessionContext ctx;
    /**
     * total is the conversational state that must survive passivation and activation.
     */
    int total;
    /**
     * Part of the instance state too, so after one passivation and activation it reads 1.
     */
    int activations;

    public void ejbCreate(int start) {
      total = start;
    }

    public int add(int n) {
      return total += n;
    }

    public int activations() {
      return activations;
    }

    public void setSessionContext(SessionContext ctx) {
      this.ctx = ctx;
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
      activations++;
    }

    public void ejbPassivate() {
      // Checks that the context still yields the bean's local object while passivation runs.
      assertNotNull(ctx.getEJBLocalObject());
    }

    public void afterBegin() {
    }

    public void beforeCompletion() {
      // A negative total fails the transaction's completion, so the business call itself ends in
      // EJBException even though add returned.
      if (total < 0)
        throw new EJBException("negative total");
    }

    public void afterCompletion(boolean committed) {
    }
  }

  public interface TellerHome extends EJBLocalHome {
    Teller create() throws CreateException;
  }

  public interface Teller extends EJBLocalObject {
    void transfer(boolean commit) throws Exception;
  }

  /** Manages its own transactions. */
  public static class TellerBean extends CalcBean {
    public void transfer(boolean commit) throws Exception {
      // Begins its own transaction; with commit false it returns with the transaction still open,
      // which the container must answer with EJBException.
      ctx.getUserTransaction().begin();
      if (commit)
        ctx.getUserTransaction().commit();
    }
  }

  public interface RunnerHome extends EJBLocalHome {
    Runner create() throws CreateException;
  }

  public interface Runner extends EJBLocalObject {
    int secretOfCalc() throws Exception;
  }

  /** Runs as admin; finds Calc and the number of tries in its environment. */
  public static class RunnerBean extends CalcBean {
    public int secretOfCalc() throws Exception {
      Calc calc = ((CalcHome) lookup("java:comp/env/ejb/Calc")).create();
      // Unboxing cast, so the tries entry must be an Integer; the test expects 84, which is 42
      // times a tries value of 2.
      return calc.secret() * (Integer) lookup("java:comp/env/tries");
    }
  }

  @TempDir
  static File root;
  /**
   * The static fields below are set once in deploy and shared by every test.
   */
  static JRunServer kernel;
  static String url;
  static TransactionManager tm;
  static JRunSecurityManager sm;

  @BeforeAll
  static void deploy() throws Exception {
    // root is a static @TempDir, so it exists before this @BeforeAll method runs.
    kernel = EJBDeploymentTest.start(root, true);
    Properties jndi = new Properties();
    jndi.load(new FileInputStream(new File(root, "SERVER-INF/jndi.properties")));
    // The naming URL holds the free port that start wrote into jndi.properties.
    url = jndi.getProperty(Context.PROVIDER_URL);
    // Both managers are fetched by invoking no-argument MBean operations on the named services;
    // see invoke.
    tm = (TransactionManager) invoke("JRunTransactionService", "getTransactionManager");
    sm = (JRunSecurityManager) invoke("JRunSecurityManager", "getJRunSecurityManager");
  }

  @AfterAll
  static void undeploy() throws Exception {
    kernel.stop();
    kernel.destroy();
  }

  @Test
  void beanManagedTransactionLeftOpenIsRolledBack() throws Exception {
    Teller teller = ((TellerHome) lookup("local/Teller")).create();
    // With commit true the bean ends its own transaction, so the call succeeds.
    teller.transfer(true);
    tm.begin();
    javax.transaction.Transaction caller = tm.getTransaction();
    try {
      assertThrows(EJBException.class, () -> teller.transfer(false));
      // The caller's transaction is suspended around the bean-managed call and must be current
      // again afterwards.
      assertEquals(caller, tm.getTransaction());
    } finally {
      tm.rollback();
    }
    // After the rollback no transaction remains on this thread.
    assertNull(tm.getTransaction());
  }

  /** Run in a second VM: calls both beans through their remote homes, found in the server's naming. */
  public static class Client {
    /**
     * Prints one line; the test checks only its end, because stderr is merged into the same
     * output.
     */
    public static void main(String[] args) throws Exception {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
      env.put(Context.PROVIDER_URL, args[0]);
      Context ctx = new InitialContext(env);
      CalcRemote calc = ((CalcRemoteHome) ctx.lookup("Calc")).create();
      CounterRemote counter = ((CounterRemoteHome) ctx.lookup("test/Counter")).create(5);
      counter.add(2);
      // 20 + 22 = 42; the counter starts at 5, then 5 + 2 = 7 and 7 + 3 = 10, giving "42 10".
      String out = calc.add(20, 22) + " " + counter.add(3);
      try {
        // Called with no transaction, so it must throw TransactionRequiredException; otherwise "
        // mandatory" is missing and the test fails.
        calc.mandatory();
      } catch (TransactionRequiredException e) {
        out += " mandatory";
      }
      // After remove, the next call on the same reference must throw NoSuchObjectException.
      counter.remove();
      try {
        counter.add(1);
      } catch (NoSuchObjectException e) {
        out += " removed";
      }
      System.out.println(out);
    }
  }

  @Test
  void secondVMCallsTheRemoteInterfaces() throws Exception {
    String out = secondVM(Client.class.getName(), url);
    assertTrue(out.endsWith("42 10 mandatory removed"), out);
  }

  /** The output of a main run in a second VM with the arguments. */
  static String secondVM(String... args) throws Exception {
    // Same java binary and class path as this JVM, so the child finds these nested classes and the
    // server's client classes.
    List command = new ArrayList(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path")));
    command.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The "\A" delimiter makes the whole stream one token, read before waitFor so the child never
    // blocks on a full pipe; output is trimmed.
    String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
    // A non-zero exit fails the test and shows the child's output.
    assertEquals(0, p.waitFor(), out);
    return out;
  }

  /** Run in a second VM: asks Calc isCallerInRole("boss") under each security id given. */
  public static class BossClient {
    public static void main(String[] args) throws Exception {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
      env.put(Context.PROVIDER_URL, args[0]);
      CalcRemote calc = ((CalcRemoteHome) new InitialContext(env).lookup("Calc")).create();
      for (int i = 1; i < args.length; i++) {
        // Each argument after the URL is a security id issued by the server; results print
        // space-separated, and secondVM trims the final space.
        JRunClientSecurityContext.setSecurityID(args[i]);
        System.out.print(calc.boss() + " ");
      }
    }
  }

  @Test
  void securityRoleRefLinksTheBeansRoleName() throws Exception {
    // authenticate returns Object; the ids are cast to String to go on the child's command line.
    String out = secondVM(BossClient.class.getName(), url, (String) sm.authenticate("admin", "admin"),
        (String) sm.authenticate("guest", "guest"));
    assertTrue(out.endsWith("true false"), out);
  }

  @AfterEach
  void anonymous() {
    // Resets the client security id so a later test does not run under an id set here.
    JRunClientSecurityContext.setSecurityID(null);
  }

  static Object invoke(String service, String operation) throws Exception {
    // Null arguments and signature: the operation takes no parameters.
    return kernel.invokeMethod(kernel.findObjectInstance(service).getObjectName(), operation, null, null);
  }

  static Object lookup(String name) throws Exception {
    // A null environment is passed to JndiSecurityHelper for every lookup.
    return JndiSecurityHelper.getInitialContext(null).lookup(name);
  }

  @Test
  void statelessAndStatefulBeansAnswerLocalCalls() throws Exception {
    Calc calc = ((CalcHome) lookup("local/Calc")).create();
    assertEquals(5, calc.add(2, 3));
    // 10 + 3 = 13, then 13 + 7 = 20; the instance created with 1 keeps its own total, 1 + 1 = 2.
    Counter counter = ((CounterHome) lookup("local/test/Counter")).create(10);
    assertEquals(13, counter.add(3));
    assertEquals(20, counter.add(7));
    Counter other = ((CounterHome) lookup("local/test/Counter")).create(1);
    assertEquals(2, other.add(1));
    assertFalse(counter.isIdentical(other));
    counter.remove();
    assertThrows(NoSuchObjectLocalException.class, () -> counter.add(1));
  }

  @Test
  void mandatoryMethodNeedsTheCallersTransaction() throws Exception {
    Calc calc = ((CalcHome) lookup("local/Calc")).create();
    // No transaction on this thread gives TransactionRequiredLocalException; inside tm.begin the
    // same call succeeds, and the rollback ends it.
    assertThrows(TransactionRequiredLocalException.class, calc::mandatory);
    tm.begin();
    try {
      calc.mandatory();
    } finally {
      tm.rollback();
    }
  }

  @Test
  void methodPermissionsKeepOutOtherRolesAndRunAsLetsIn() throws Exception {
    Calc calc = ((CalcHome) lookup("local/Calc")).create();
    // As guest, secret is refused but add is allowed.
    JRunClientSecurityContext.setSecurityID(sm.authenticate("guest", "guest"));
    assertThrows(EJBException.class, calc::secret);
    assertEquals(3, calc.add(1, 2));
    // Runner runs as admin, so its own call to Calc.secret passes: 42 times tries 2 gives 84.
    assertEquals(84, ((RunnerHome) lookup("local/Runner")).create().secretOfCalc());
    // Run-as applies only inside Runner: the caller is still guest and refused.
    assertThrows(EJBException.class, calc::secret);
    JRunClientSecurityContext.setSecurityID(sm.authenticate("admin", "admin"));
    assertEquals(42, calc.secret());
  }

  @Test
  void statefulBeanIsPassivatedAndActivatedWithItsState() throws Exception {
    CounterHome home = (CounterHome) lookup("local/test/Counter");
    Counter first = home.create(100);
    // 100 + 1 = 101, then the second instance 0 + 1 = 1.
    assertEquals(101, first.add(1));
    Counter second = home.create(0);
    assertEquals(1, second.add(1));
    // the cache holds one instance: the first was passivated and comes back with its total
    assertEquals(103, first.add(2));
    assertEquals(1, first.activations());
    // The second instance came back as well, 1 + 1 = 2.
    assertEquals(2, second.add(1));
  }

  @Test
  void failedBeforeCompletionFailsTheCallOfARequiredAndARequiresNewMethod() throws Exception {
    CounterHome home = (CounterHome) lookup("local/test/Counter");
    // assertThrows also accepts subclasses, so comparing getClass insists on EJBException itself.
    assertEquals(EJBException.class, assertThrows(EJBException.class, () -> home.create(-1).add(0)).getClass());
    assertEquals(EJBException.class, assertThrows(EJBException.class, () -> home.create(-1).activations()).getClass());
  }

  @Test
  void statefulBeanTimesOut() throws Exception {
    Counter counter = ((CounterHome) lookup("local/test/Counter")).create(0);
    assertEquals(1, counter.add(1));
    // Three seconds must outlast the bean's timeout for the reference to be gone on the next call.
    Thread.sleep(3000);
    assertThrows(NoSuchObjectLocalException.class, () -> counter.add(1));
  }
}
