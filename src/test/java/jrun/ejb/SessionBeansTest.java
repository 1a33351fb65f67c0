package jrun.ejb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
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
import javax.ejb.TransactionRequiredLocalException;
import javax.management.MBeanServerFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;

import jrun.ejb.interceptors.ContainerManagedTransactionInterceptor;
import jrun.ejb.interceptors.EJBSecurityInterceptor;
import jrun.ejb.interceptors.StatefulSessionInstanceInterceptor;
import jrun.ejb.interceptors.StatelessSessionInstanceInterceptor;
import jrun.ejb.interceptors.TransactionInterceptor;
import jrun.ejb.invocation.LocalInvocationProxyImpl;
import jrun.ejb.invocation.RemoteInvocationProxyImpl;
import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.SessionMetaData;
import jrun.ejb.metadata.jrun.JRunEJBJarMetaData;
import jrun.naming.JndiSecurityHelper;
import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.persistence.FilePersistenceStore;
import solberel.rmi.RMIBroker;

/**
 * A stateless and a stateful session bean in containers of a started server with naming,
 * security and transactions, called through their local interfaces and from another VM. The containers are made and
 * chained as EJBContainerFactory.create does.
 */
class SessionBeansTest {

  public interface CalcHome extends EJBLocalHome {
    Calc create() throws CreateException;
  }

  public interface Calc extends EJBLocalObject {
    int add(int a, int b);

    int secret();

    void mandatory();
  }

  public interface CalcRemoteHome extends EJBHome {
    CalcRemote create() throws CreateException, RemoteException;
  }

  public interface CalcRemote extends EJBObject {
    int add(int a, int b) throws RemoteException;

    void mandatory() throws RemoteException;
  }

  public interface CounterRemoteHome extends EJBHome {
    CounterRemote create(int start) throws CreateException, RemoteException;
  }

  public interface CounterRemote extends EJBObject {
    int add(int n) throws RemoteException;
  }

  public static class CalcBean implements SessionBean {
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

    public void setSessionContext(SessionContext ctx) {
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

  public static class CounterBean implements SessionBean {
    SessionContext ctx;
    int total;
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
      assertNotNull(ctx.getEJBLocalObject());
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
    SessionContext ctx;

    public void setSessionContext(SessionContext ctx) {
      this.ctx = ctx;
    }

    public void transfer(boolean commit) throws Exception {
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
      return calc.secret() * (Integer) lookup("java:comp/env/tries");
    }
  }

  @TempDir
  static File root;
  static JRunServer kernel;
  static String url;
  static List containers = new ArrayList();
  static TransactionManager tm;
  static JRunSecurityManager sm;

  @BeforeAll
  static void deploy() throws Exception {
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
    kernel.init();
    kernel.start();
    tm = (TransactionManager) invoke("JRunTransactionService", "getTransactionManager");
    sm = (JRunSecurityManager) invoke("JRunSecurityManager", "getJRunSecurityManager");

    EJBJarMetaData jar = new EJBJarMetaData(root);
    jar.importXML(SessionBeansTest.class.getResource("session-ejb-jar.xml"));
    JRunEJBJarMetaData jrun = new JRunEJBJarMetaData();
    jrun.importXML(SessionBeansTest.class.getResource("session-jrun-ejb-jar.xml"));
    jar.setJRunEJBJarMetaData(jrun);
    jar.init();
    for (Iterator i = jar.getEnterpriseBeans(); i.hasNext();) {
      EJBMetaData meta = (EJBMetaData) i.next();
      meta.initBeanClass();
      boolean stateful = ((SessionMetaData) meta).isStateful();
      EJBContainer c = stateful ? new StatefulSessionContainer() : new StatelessSessionContainer();
      if (stateful)
        c.setPersistenceStore(new FilePersistenceStore(new File(root, "store"), 0));
      c.setClassLoader(SessionBeansTest.class.getClassLoader());
      c.setEJBMetaData(meta);
      c.setTransactionManager(tm);
      c.setSecurityManager(sm);
      c.setName(meta.getEJBName());
      c.setEJBPeers(containers);
      kernel.register(c, "Default", c.getName());
      c.addInterceptor(new EJBSecurityInterceptor(c));
      c.addInterceptor(stateful ? (Interceptor) new StatefulSessionInstanceInterceptor(c) : new StatelessSessionInstanceInterceptor(c));
      c.addInterceptor(((SessionMetaData) meta).isContainerManagedTx() ? new ContainerManagedTransactionInterceptor(c) : new TransactionInterceptor(c));
      c.addInterceptor(c.createInvokerInterceptor());
      RMIBroker broker = new RMIBroker();
      broker.init();
      broker.start();
      ((ClientInvokableContainer) c).setRmiBroker(broker);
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

  @Test
  void beanManagedTransactionLeftOpenIsRolledBack() throws Exception {
    Teller teller = ((TellerHome) lookup("local/Teller")).create();
    teller.transfer(true);
    tm.begin();
    javax.transaction.Transaction caller = tm.getTransaction();
    try {
      assertThrows(EJBException.class, () -> teller.transfer(false));
      assertEquals(caller, tm.getTransaction());
    } finally {
      tm.rollback();
    }
    assertNull(tm.getTransaction());
  }

  /** Run in a second VM: calls both beans through their remote homes, found in the server's naming. */
  public static class Client {
    public static void main(String[] args) throws Exception {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
      env.put(Context.PROVIDER_URL, args[0]);
      Context ctx = new InitialContext(env);
      CalcRemote calc = ((CalcRemoteHome) ctx.lookup("Calc")).create();
      CounterRemote counter = ((CounterRemoteHome) ctx.lookup("test/Counter")).create(5);
      counter.add(2);
      String out = calc.add(20, 22) + " " + counter.add(3);
      try {
        calc.mandatory();
      } catch (TransactionRequiredException e) {
        out += " mandatory";
      }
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
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), Client.class.getName(), url).redirectErrorStream(true).start();
    String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
    assertEquals(0, p.waitFor(), out);
    assertTrue(out.endsWith("42 10 mandatory removed"), out);
  }

  @AfterAll
  static void undeploy() throws Exception {
    for (Iterator i = containers.iterator(); i.hasNext();) {
      EJBContainer c = (EJBContainer) i.next();
      c.stop();
      c.destroy();
    }
    kernel.stop();
    kernel.destroy();
  }

  @AfterEach
  void anonymous() {
    JRunClientSecurityContext.setSecurityID(null);
  }

  static Object invoke(String service, String operation) throws Exception {
    return kernel.invokeMethod(kernel.findObjectInstance(service).getObjectName(), operation, null, null);
  }

  static Object lookup(String name) throws Exception {
    return JndiSecurityHelper.getInitialContext(null).lookup(name);
  }

  @Test
  void statelessAndStatefulBeansAnswerLocalCalls() throws Exception {
    Calc calc = ((CalcHome) lookup("local/Calc")).create();
    assertEquals(5, calc.add(2, 3));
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
    JRunClientSecurityContext.setSecurityID(sm.authenticate("guest", "guest"));
    assertThrows(EJBException.class, calc::secret);
    assertEquals(3, calc.add(1, 2));
    assertEquals(84, ((RunnerHome) lookup("local/Runner")).create().secretOfCalc());
    assertThrows(EJBException.class, calc::secret);
    JRunClientSecurityContext.setSecurityID(sm.authenticate("admin", "admin"));
    assertEquals(42, calc.secret());
  }

  @Test
  void statefulBeanIsPassivatedAndActivatedWithItsState() throws Exception {
    CounterHome home = (CounterHome) lookup("local/test/Counter");
    Counter first = home.create(100);
    assertEquals(101, first.add(1));
    Counter second = home.create(0);
    assertEquals(1, second.add(1));
    // the cache holds one instance: the first was passivated and comes back with its total
    assertEquals(103, first.add(2));
    assertEquals(1, first.activations());
    assertEquals(2, second.add(1));
  }

  @Test
  void statefulBeanTimesOut() throws Exception {
    Counter counter = ((CounterHome) lookup("local/test/Counter")).create(0);
    assertEquals(1, counter.add(1));
    Thread.sleep(3000);
    assertThrows(NoSuchObjectLocalException.class, () -> counter.add(1));
  }
}
