/*
 * Two tests of a clustered stateful Counter. The first builds its jar, reads the descriptors into
 * EJBJarMetaData and validates them with and without a ClusterManager running in this VM. The
 * second copies the sample home, rewrites each server's jndi.properties and jrun.xml so default
 * and second point at each other on free loopback ports, starts each as its own JVM logging to a
 * file, and drives a Counter on each through its naming. Killing default then checks, by return
 * values and log keys, that its client's state carries on at second and that second still answers
 * with no buddy.
 */
package jrun.ejb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;

import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.jrun.JRunEJBJarMetaData;
import jrun.ejb.validation.EJB20Validator;
import jrun.ejb.validation.EJBValidator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.cluster.ClusterManager;
import solberel.kernel.JRun;
import solberel.kernel.TestLicense;
import solberel.util.FileUtils;

/**
 * The sample's two servers, default and second, in one cluster, each in a VM of its own with free
 * loopback ports, each deploying the jar in its deploy folder through its deployer and
 * EJBContainerFactory behind the test's licence answer: a stateful bean's state is copied to the buddy server and a client's call goes
 * on there when its server stops; a primary whose secondary is down still answers.
 */
class StatefulClusterTest {

  public interface CounterHome extends EJBHome {
    Counter create() throws CreateException, RemoteException;
  }

  public interface Counter extends EJBObject {
    int add(int n) throws RemoteException;
  }

  /**
   * total is the only state, which the cluster copies to the buddy server.
   */
  public static class CounterBean implements SessionBean {
    int total;

    public void ejbCreate() {
    }

    public int add(int n) {
      return total += n;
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

  @TempDir
  File dir;

  static EJBJarMetaData read(File file, File tmp) throws Exception {
    // A jar: URL reaching the entries inside the archive's META-INF folder.
    String jar = "jar:" + file.toURI() + "!/META-INF/";
    EJBJarMetaData ejbJar = new EJBJarMetaData(tmp);
    ejbJar.importXML(new URL(jar + "ejb-jar.xml"));
    JRunEJBJarMetaData jrun = new JRunEJBJarMetaData();
    jrun.importXML(new URL(jar + "jrun-ejb-jar.xml"));
    ejbJar.setJRunEJBJarMetaData(jrun);
    // init is called last, once both descriptors are in place.
    ejbJar.init();
    return ejbJar;
  }

  /** A jar with the stateful Counter, served by the server's broker, its objects clustered. */
  private File jar(File jar) throws Exception {
    jar.getParentFile().mkdirs();
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    out.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
    // The binary name with '$', the form class loading needs for nested classes.
    String p = getClass().getName() + "$";
    out.write(("<ejb-jar><enterprise-beans><session><ejb-name>Counter</ejb-name><home>" + p + "CounterHome</home><remote>" + p
        + "Counter</remote><ejb-class>" + p + "CounterBean</ejb-class><session-type>Stateful</session-type>"
        + "<transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>").getBytes());
    out.putNextEntry(new ZipEntry("META-INF/jrun-ejb-jar.xml"));
    // cluster-object true marks the bean's objects as clustered, which the validator checks
    // against the process.
    out.write(("<jrun-ejb-jar><enterprise-beans><session><ejb-name>Counter</ejb-name><multiplexing>true</multiplexing>"
        + "<cluster-object>true</cluster-object></session></enterprise-beans></jrun-ejb-jar>").getBytes());
    out.close();
    return jar;
  }

  @Test
  void clusteredBeansAreValidOnlyInAClusteredProcess() throws Exception {
    EJBJarMetaData jar = read(jar(new File(dir, "counter.jar")), dir);
    EJBValidator validator = new EJB20Validator();
    validator.validate(jar);
    // With no cluster in this VM, the validator's first error names the conflict for Counter.
    assertEquals("EJB20Validator.ClusterBehaviorConflict: Counter", validator.getErrors().next());
    ClusterManager cluster = new ClusterManager();
    // The cluster manager is started in this VM and destroyed in finally, so later tests run
    // without it.
    cluster.init();
    try {
      validator = new EJB20Validator();
      validator.validate(jar);
      assertFalse(validator.getErrors().hasNext());
    } finally {
      cluster.destroy();
    }
  }

  @Test
  void stateGoesToTheBuddyAndCallsFailOverToIt() throws Exception {
    // The copy holds the sample's default and second servers with their SERVER-INF files.
    FileUtils.copyDir(new File("home"), dir);
    String a = freePort(), b = freePort();
    configure("default", a, "127.0.0.1:2918", b);
    configure("second", b, "127.0.0.1:2908", a);
    // Both JVMs start before either is awaited, so they boot side by side.
    Process first = start("default"), second = start("second");
    try {
      await("default", first);
      await("second", second);
      // counter lives on default at a, other on second at b.
      Counter counter = create(a), other = create(b);
      // 0 + 1 = 1, then 1 + 2 = 3, then 3 + 3 = 6.
      assertEquals(1, counter.add(1));
      assertEquals(3, counter.add(2));
      assertEquals(6, counter.add(3));
      assertEquals(5, other.add(5));
      first.destroy();
      // Waiting for exit makes default's log complete before it is read.
      first.waitFor();
      assertTrue(log("default").contains("StatefulClusterInterceptor.clusteringState: counter.jar#Counter"), log("default"));

      // other's buddy is gone: 5 + 10 = 15 still answers, and second logs both the failed
      // secondary and that no other could be chosen.
      assertEquals(15, other.add(10));
      assertTrue(log("second").contains("StatefulClusterInterceptor.secondaryServerFailure: counter.jar#Counter"), log("second"));
      assertTrue(log("second").contains("StatefulClusterInterceptor.unableToSelectSecondary: counter.jar#Counter"), log("second"));
      // counter's server is dead; the call goes on at second with the copied total: 6 + 4 = 10.
      assertEquals(10, counter.add(4));
    } finally {
      // Runs again on every exit path, so neither JVM outlives the test.
      first.destroy();
      second.destroy();
    }
  }

  private String freePort() throws Exception {
    // The system picks a free loopback port; the socket is closed and its address returned as
    // host:port.
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    free.close();
    return "127.0.0.1:" + free.getLocalPort();
  }

  /**
   * The server's naming on its own port, its licence the test's, its cluster peer on the other,
   * the jar in its deploy folder and EJBContainerFactory declared for its deployer.
   */
  private void configure(String server, String url, String peer, String peerUrl) throws Exception {
    File inf = new File(dir, "servers/" + server + "/SERVER-INF");
    // Overwrites the server's naming URL with the free port chosen for it.
    Files.write(new File(inf, "jndi.properties").toPath(), ("java.naming.provider.url=" + url).getBytes());
    File config = new File(inf, "jrun.xml");
    String xml = new String(Files.readAllBytes(config.toPath()), "UTF-8");
    // replace changes every occurrence, both the peer address and the licence service class.
    xml = xml.replace(peer, peerUrl).replace("solberel.license.LicenseService", TestLicense.class.getName());
    // The factory is declared just before the deployer's service element, and only when the config
    // does not name it yet.
    if (!xml.contains("jrun.ejb.EJBContainerFactory"))
      xml = xml.replace("<service class=\"jrun.deployment.JRunServiceDeployer\"",
          "<service class=\"jrun.ejb.EJBContainerFactory\" name=\"EJBContainerFactory\"/><service class=\"jrun.deployment.JRunServiceDeployer\"");
    Files.write(config.toPath(), xml.getBytes("UTF-8"));
    // The jar goes into servers/<server>/deploy, the folder that server's deployer reads.
    jar(new File(inf.getParentFile(), "deploy/counter.jar"));
  }

  private Process start(String server) throws Exception {
    // jrun.home points the child at the copied home; output and errors go to <server>.log, created
    // when the process starts.
    return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), "-Djrun.home=" + dir, JRun.class.getName(), "-start", server)
        .redirectErrorStream(true).redirectOutput(new File(dir, server + ".log")).start();
  }

  private void await(String server, Process p) throws Exception {
    // Polls every 100 ms, up to 600 times (about a minute), stopping early if the process exits or
    // the log shows JRun.started.
    for (int i = 0; i < 600 && p.isAlive() && !log(server).contains("JRun.started"); i++)
      Thread.sleep(100);
    assertTrue(log(server).contains("JRun.started"), log(server));
  }

  private String log(String server) throws Exception {
    // Reads the whole log on every call; the file exists from the moment the server's process was
    // started.
    return new String(Files.readAllBytes(new File(dir, server + ".log").toPath()), "UTF-8");
  }

  private Counter create(String url) throws Exception {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
    env.put(Context.PROVIDER_URL, url);
    // The remote home is looked up as "Counter", the bean's ejb-name, in that server's naming.
    return ((CounterHome) new InitialContext(env).lookup("Counter")).create();
  }
}
