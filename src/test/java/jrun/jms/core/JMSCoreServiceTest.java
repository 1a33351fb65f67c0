package jrun.jms.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.management.MBeanServerFactory;

import jrun.jms.JRunJMS;
import jrun.jms.adapter.JRunJMSAdapter;
import jrun.jms.core.server.FailedToCreateServerException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.util.RB;

/** The JMS core service's start on a configuration it cannot run. */
class JMSCoreServiceTest {

  @TempDir
  File root;

  @Test
  void configurationWithoutTransportFailsTheStart() throws Exception {
    File serverInf = new File(root, "SERVER-INF");
    serverInf.mkdirs();
    String sample = new String(Files.readAllBytes(Paths.get("home/servers/default/SERVER-INF/jrun-jms.xml")), "UTF-8");
    Files.write(new File(serverInf, "jrun-jms.xml").toPath(),
        sample.replaceAll("(?s)<transport>.*</transport>", "").getBytes("UTF-8"));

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
    kernel.init();

    Exception e = assertThrows(FailedToCreateServerException.class, kernel::start);
    assertEquals(RB.getString(JMSCoreService.class, "jms.core.NoValidTransport"), e.getMessage());
    kernel.stop();
    kernel.destroy();
  }
}
