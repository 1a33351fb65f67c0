/*
 * Tests InstrumentationService in two ways. The first builds, in this VM, a service with two
 * CustomInstrumentor children and a plain ServiceAdapter between them, all logging into a buffer.
 * It checks that instrument passes the bytes through each instrumentor, that the other child draws
 * a warning, and that stop clears the static instance. The second starts the sample server in its
 * own VM with an extra Seen instrumentor added to jrun.xml and deploys a jar holding a bean class.
 * It checks in the log that CustomInstrumentor saw the class before Seen, then has a client VM
 * call the bean.
 */
package solberel.instrument;

import static org.junit.jupiter.api.Assertions.*;
import static solberel.kernel.SampleHome.replace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;

import javax.tools.ToolProvider;

import jrun.ea.EnterpriseApplicationFactoryTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solberel.kernel.JRun;
import solberel.kernel.SampleHome;
import solberel.kernel.ServiceAdapter;
import solberel.kernel.TestLicense;
import solberel.logger.Logger;

class InstrumentationServiceTest {

  @Test
  void chainsInstrumentorChildrenAndWarnsOfOthers() throws Exception {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    final Logger logger = new Logger(Logger.INFO, new PrintStream(log, true));
    // getLogger is overridden so the service's log lines land in the buffer.
    InstrumentationService is = new InstrumentationService() { public Logger getLogger() { return logger; } };
    is.setName("InstrumentationService");
    String[] names = {"first", "other", "second"};
    for (int i = 0; i < names.length; i++) {
      // The middle child, "other", is a plain ServiceAdapter and not an Instrumentor.
      ServiceAdapter child = i == 1 ? new ServiceAdapter()
          : new CustomInstrumentor() { public Logger getLogger() { return logger; } };
      child.setName(names[i]);
      is.addService(child);
    }
    is.init();
    is.start();
    byte[] bytes = {1, 2, 3};
    // The result must be the very array passed in, so every instrumentor in the chain returned its
    // input unchanged.
    assertSame(bytes, InstrumentationService.getInstrumentationService().instrument("x.Y", bytes, null));
    String out = log.toString();
    // Splitting on the message and subtracting one counts its occurrences: two, one per
    // CustomInstrumentor, while "other" adds none.
    assertEquals(2, out.split("info instrument x.Y").length - 1, out);
    // The warning names ServiceAdapter, the class of the child that is not an instrumentor.
    assertTrue(out.contains("warning") && out.contains(ServiceAdapter.class.getName()), out);
    is.stop();
    // After stop, the static accessor returns null.
    assertNull(InstrumentationService.getInstrumentationService());
  }

  /** The test's instrumentor: logs the classes it is given. */
  public static class Seen extends ServiceAdapter implements Instrumentor {
    /**
     * Returns the bytes unchanged, so later instrumentors get the class exactly as they would
     * without it.
     */
    public byte[] instrument(String className, byte[] bytes, ClassLoader classLoader) {
      getLogger().logInfo("seen " + className);
      return bytes;
    }
  }

  /**
   * The sample server, in a VM of its own, deploys a jar of the SessionBeansTest beans whose Calc
   * bean class only the jar holds; a client in another VM calls it.
   */
  @Test
  void deployedBeanClassesGoThroughTheInstrumentorsInStartOrder(@TempDir File home) throws Exception {
    // The returned naming address is later handed to the client VM.
    String url = SampleHome.copy(home);
    Path inf = home.toPath().resolve("servers/default/SERVER-INF");
    // In the copied jrun.xml, the license service class is replaced by TestLicense.
    replace(inf.resolve("jrun.xml"), "solberel.license.LicenseService", TestLicense.class.getName());
    // Inserts Seen as the last child of the service element that closes just before NamingService.
    // If the text does not match, nothing changes, and the "info seen" check below fails.
    replace(inf.resolve("jrun.xml"), "</service>\n  <service class=\"jrun.naming.NamingService\"",
        "<service class=\"" + Seen.class.getName() + "\" name=\"Seen\"/></service><service class=\"jrun.naming.NamingService\"");
    File bean = new File(home, "jrun/ejb/InstrumentedCalcBean.java");
    bean.getParentFile().mkdirs();
    // The subclass is written and compiled inside the copied home, not on the test classpath, so
    // only the deployed jar provides its class. -proc:none turns off annotation processing.
    Files.write(bean.toPath(), "package jrun.ejb; public class InstrumentedCalcBean extends SessionBeansTest.CalcBean {}".getBytes());
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-cp", System.getProperty("java.class.path"), bean.getPath()));
    Files.createDirectories(inf.resolveSibling("deploy"));
    // The jar holds the session ejb-jar.xml with its bean class renamed to InstrumentedCalcBean,
    // the jrun-ejb-jar.xml as it is, and the compiled class.
    Files.write(inf.resolveSibling("deploy/calc.jar"), EnterpriseApplicationFactoryTest.zip("META-INF/ejb-jar.xml",
        new String(Files.readAllBytes(Paths.get(getClass().getResource("/jrun/ejb/session-ejb-jar.xml").toURI())), "UTF-8")
            .replace("SessionBeansTest$CalcBean", "InstrumentedCalcBean"),
        "META-INF/jrun-ejb-jar.xml", Files.readAllBytes(Paths.get(getClass().getResource("/jrun/ejb/session-jrun-ejb-jar.xml").toURI())),
        "jrun/ejb/InstrumentedCalcBean.class", Files.readAllBytes(new File(home, "jrun/ejb/InstrumentedCalcBean.class").toPath())));
    String java = new File(System.getProperty("java.home"), "bin/java").getPath(), cp = System.getProperty("java.class.path");
    File log = new File(home, "server.log");
    // The server runs in its own VM under the copied home, with all its output written to
    // server.log.
    Process server = new ProcessBuilder(java, "-cp", cp, "-Djrun.home=" + home, JRun.class.getName(), "-start", "default")
        .redirectErrorStream(true).redirectOutput(log).start();
    try {
      String out = "";
      // Rereads the log every 100 ms, at most 600 times (about 60 seconds), until "JRun.started"
      // appears or the server exits.
      for (int i = 0; i < 600 && server.isAlive() && !out.contains("JRun.started"); i++, Thread.sleep(100))
        out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
      int custom = out.indexOf("info instrument jrun.ejb.InstrumentedCalcBean");
      // If the "seen" line is missing, indexOf returns -1, so custom < -1 is false and the
      // assertion fails.
      assertTrue(custom >= 0 && custom < out.indexOf("info seen jrun.ejb.InstrumentedCalcBean"), out);
      // The client VM calls the deployed bean through the copy's naming address.
      Process client = new ProcessBuilder(java, "-cp", cp, "jrun.ejb.SessionBeansTest$Client", url).redirectErrorStream(true).start();
      String answer = new Scanner(client.getInputStream()).useDelimiter("\\A").next().trim();
      assertTrue(answer.endsWith("42 10 mandatory removed"), answer);
    } finally {
      // The server VM is destroyed whether or not the assertions pass.
      server.destroy();
    }
  }
}
