/*
 * Builds a kernel by hand on a new MBean server, with a JRunJMS service holding the JMS adapter
 * and the core service, over a jrun-jms.xml derived from the sample that has no transport.
 * Initialization reads the configuration, and start must fail with the core service's
 * NoValidTransport message. The second test checks that a thread pool manager's stop returns
 * within 20 seconds while a pool task looks up a pool.
 */
package jrun.jms.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;

import javax.management.MBeanServerFactory;
import javax.naming.Context;

import jrun.jms.JRunJMS;
import jrun.jms.adapter.JRunJMSAdapter;
import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.server.FailedToCreateServerException;
import jrun.jms.core.threads.ThreadPoolManagerService;
import jrun.jms.core.util.JrunJMSConfigHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.util.RB;

/** The JMS core service's start on a configuration it cannot run; its thread pools' stop. */
class JMSCoreServiceTest {

  @TempDir
  File root;

  @Test
  void configurationWithoutTransportFailsTheStart() throws Exception {
    File serverInf = new File(root, "SERVER-INF");
    serverInf.mkdirs();
    // The (?s) pattern is greedy, so it removes everything from the first transport tag to the
    // last closing one; the sleep-interval element is dropped, and a client-jndi block with a
    // port-less provider URL goes in before scheduler.
    String sample = new String(Files.readAllBytes(Paths.get("home/servers/default/SERVER-INF/jrun-jms.xml")), "UTF-8");
    Files.write(new File(serverInf, "jrun-jms.xml").toPath(),
        sample.replaceAll("(?s)<transport>.*</transport>", "").replace("<sleep-interval>30000</sleep-interval>", "")
            .replace("<scheduler>", "<client-jndi><provider-url>127.0.0.1</provider-url></client-jndi><scheduler>").getBytes("UTF-8"));

    // The static JRun.server is replaced by a fresh MBean server, and the kernel registers under
    // that server's default domain.
    JRun.server = MBeanServerFactory.newMBeanServer();
    JRunServer kernel = new JRunServer(root.getPath());
    kernel.register(kernel, JRun.server.getDefaultDomain(), kernel.getName());
    JRunJMS jms = new JRunJMS();
    jms.setName("JRunJMS");
    kernel.addService(jms);
    JRunJMSAdapter adapter = new JRunJMSAdapter();
    adapter.setName("JMSAdapter");
    adapter.setConfigFileName("jrun-jms.xml");
    jms.addService(adapter);
    JMSCoreService core = new JMSCoreService();
    core.setName("JMSCoreService");
    jms.addService(core);
    // init reads the configuration without starting anything, so the values below can be checked
    // before start fails.
    kernel.init();
    // read as far as the start goes: the shortest sleep time, the JNDI keys of a URL without port
    assertEquals(30000, ConfigurationManagerService.instance().getConfig().getSchedulerMetaData().getSleepTime());
    Properties jndi = JrunJMSConfigHelper.getJndiClientProps();
    assertEquals("jrun.naming.JRunContextFactory", jndi.get(Context.INITIAL_CONTEXT_FACTORY));
    assertEquals("127.0.0.1", jndi.get(Context.PROVIDER_URL));

    // The failed start must give exactly the message of the core service's resource bundle key.
    Exception e = assertThrows(FailedToCreateServerException.class, kernel::start);
    assertEquals(RB.getString(JMSCoreService.class, "jms.core.NoValidTransport"), e.getMessage());
    // Stopped and destroyed after the failed start, so the kernel's services are released.
    kernel.stop();
    kernel.destroy();
  }

  @Test
  void poolsStopWhileATaskLooksUpAPool() throws Exception {
    // A manager of its own rather than the shared instance, so stopping it touches no other test's
    // pools.
    ThreadPoolManagerService pools = new ThreadPoolManagerService();
    pools.init();
    // The task sleeps 500 ms so that its pool lookup overlaps stop; any exception the lookup
    // throws is ignored.
    pools.createThreadPool("lookup", 1).execute(() -> {
      try {
        Thread.sleep(500);
        pools.getThreadPool("lookup");
      } catch (Exception e) {
      }
    });
    // Runs stop on another thread and fails the test if it has not returned within 20 seconds.
    assertTimeoutPreemptively(Duration.ofSeconds(20), pools::stop);
  }
}
