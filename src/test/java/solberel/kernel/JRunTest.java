/*
 * Starts the sample server from home/ in this VM. It checks, through JRun.server, an attribute and
 * an operation of the CustomInstrumentor MBean, and a getter called as an operation through a
 * child service. It also checks that the instrumentation service's static instance is that child
 * while the server runs and is cleared after shutdown. A second test checks that an unknown server
 * name gives a printed message and a null kernel.
 */
package solberel.kernel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import solberel.instrument.InstrumentationService;

class JRunTest {

  @Test
  void startsAndStopsTheSampleServer() throws Exception {
    System.setProperty("jrun.home", new File("home").getAbsolutePath());
    JRunServer kernel = JRun.start("default");
    ObjectName custom = new ObjectName("InstrumentationService:service=CustomInstrumentor");
    assertEquals("sample", JRun.server.getAttribute(custom, "SomeAttribute"));
    // a getter invoked as an operation, through a service's lookup in an enclosing domain
    ServiceAdapter child = (ServiceAdapter) kernel.getServices().next();
    // The server root must be home/servers/default, as an absolute path under the jrun.home set
    // above.
    assertEquals(new File("home/servers/default").getAbsolutePath(), child.invokeMethod(
        child.findObjectInstance("JRunServer").getObjectName(), "getServerRootDirectory", null, null));
    // Status is read here through the getStatus operation, and after shutdown as the Status
    // attribute, where it must be 0.
    assertEquals(Integer.valueOf(3), JRun.server.invoke(custom, "getStatus", null, null));
    // The first child service is the very instance the static accessor returns.
    assertSame(child, InstrumentationService.getInstrumentationService());

    JRun.shutdown(kernel);
    assertEquals(Integer.valueOf(0), JRun.server.getAttribute(custom, "Status"));
    assertNull(InstrumentationService.getInstrumentationService());
  }

  @Test
  void unknownServerGivesTheMessage() throws Exception {
    System.setProperty("jrun.home", new File("home").getAbsolutePath());
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // System.out is swapped for a buffer to capture the message. It is restored in finally even if
    // start throws.
    System.setOut(new PrintStream(buffer));
    try {
      assertNull(JRun.start("nosuch"));
    } finally {
      System.setOut(out);
    }
    // The message is the key JRun.noSuchServer followed by the requested name.
    assertTrue(buffer.toString().contains("JRun.noSuchServer: nosuch"), buffer.toString());
  }
}
