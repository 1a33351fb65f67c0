/*
 * Runs the sonicmq sample server as a separate java process from a copied home, with the broker
 * port in jrun.xml rewritten to a local socket that the test plays as the broker. The test answers
 * the server's subscription request with broker events, then searches the server's merged output
 * for the log lines those events should produce. A second test runs the broker runner directly, in
 * a thread, against an adapter whose broker ends at once.
 */
package jrun.jms.adapter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.util.FileUtils;

/**
 * The sample SonicMQ server, in a VM of its own, against a broker played by the test.
 */
class SonicMQAdapterTest {

  /**
   * An instance field, so each test gets a fresh directory; the second test leaves it empty.
   */
  @TempDir
  File home;

  @Test
  void serverLogsBrokerEvents() throws Exception {
    FileUtils.copyDir(new File("home"), home);
    // Port 0 lets the system choose a free port; the socket has a backlog of 1 and is bound to the
    // loopback address.
    ServerSocket broker = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    // This socket only reserves a free port number; it is closed once the number is written, so
    // the server's JNDI provider URL names a local port where nothing listens.
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    Path serverInf = home.toPath().resolve("servers/sonicmq/SERVER-INF");
    Files.write(serverInf.resolve("jndi.properties"), ("java.naming.provider.url=127.0.0.1:" + free.getLocalPort()).getBytes());
    free.close();
    String jrunXml = new String(Files.readAllBytes(serverInf.resolve("jrun.xml")), "UTF-8");
    // The replace needs the text ">2910<" exactly; if the sample differs, the server keeps its own
    // port and accept below times out.
    Files.write(serverInf.resolve("jrun.xml"), jrunXml.replace(">2910<", ">" + broker.getLocalPort() + "<").getBytes("UTF-8"));

    // Uses the test's own JVM and class path; redirectErrorStream merges stderr into the stream
    // read as the log below.
    Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djrun.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"),
        "solberel.kernel.JRun", "-start", "sonicmq").redirectErrorStream(true).start();
    // the server runs until stopped: stopped after a minute at the latest, its log then ends
    new java.util.Timer(true).schedule(new java.util.TimerTask() {
      public void run() {
        // Destroying the process ends its output, so log.readLine returns null and the reading
        // loop below cannot hang past a minute.
        server.destroy();
      }
    }, 60000);
    try {
      // If the server never connects within 30 seconds, accept throws SocketTimeoutException and
      // the test fails.
      broker.setSoTimeout(30000);
      Socket manager = broker.accept();
      assertEquals("subscribe all", new BufferedReader(new InputStreamReader(manager.getInputStream())).readLine());
      // Autoflush is on, so each event line is sent as soon as println returns.
      PrintWriter events = new PrintWriter(manager.getOutputStream(), true);
      events.println("queue orders created");
      // The expected log names the destination orders, the message ID:7 and the broker b1 from
      // this line, and marks the message as expired.
      events.println("undelivered b1 ID:7 orders 0 1 true");
      events.println("shutdown");
      manager.close();

      BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
      String[] expected = {"SonicMQAdapter.BrokerEventNotification: queue orders created",
                           "SonicMQAdapter.UndeliveredMessage: ", "(expired) destination: orders messageID: ID:7 broker: b1",
                           "SonicMQAdapter.BrokerShuttingDown", "SonicMQAdapter.BrokerAbort", "JRun.started: sonicmq"};
      StringBuffer seen = new StringBuffer();
      // Reads until both the BrokerAbort line and the started line are seen, or until the output
      // ends; then checks all six texts anywhere in what was read, in any order.
      for (String line; (seen.indexOf(expected[4]) < 0 || seen.indexOf(expected[5]) < 0) && (line = log.readLine()) != null; )
        seen.append(line).append('\n');
      for (int i = 0; i < expected.length; i++)
        assertTrue(seen.indexOf(expected[i]) >= 0, seen.toString());
    } finally {
      // Runs even when an assertion fails, so no server process or listening socket is left
      // behind.
      server.destroy();
      broker.close();
    }
  }

  /** A broker that ends at its start (here the JVM takes no 64 KB stack) ends the runner too. */
  @Test
  void runnerEndsWithABrokerThatEndsAtItsStart() throws Exception {
    SonicMQAdapter adapter = new SonicMQAdapter();
    adapter.setHomeDir(home.getPath());
    adapter.setConfigFileName("broker.ini");
    adapter.setClassPath(home.getPath());
    adapter.setHost("127.0.0.1");
    adapter.setPort("1");
    Thread runner = new Thread(new SonicMQBrokerRunner(adapter, false));
    runner.setDaemon(true);
    runner.start();
    // Waits at most 30 seconds; the runner is a daemon thread, so a runner that does not end
    // cannot keep the JVM alive.
    runner.join(30000);
    assertFalse(runner.isAlive());
  }
}
