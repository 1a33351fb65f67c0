/*
 * Checks that a persistent message survives a server restart when the JMS store is a database,
 * while a non-persistent one does not. The test copies the sample server into a temporary home,
 * points its JMS configuration at the database adapter with the given URL and user, and starts the
 * kernel. It then sends both messages, restarts the kernel and receives. It is skipped when no
 * database URL is set.
 */
package jrun.jms;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.*;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.kernel.SampleHome;

/**
 * The sample server's JMS provider on its "rdbm" store, over the PostgreSQL that .ci/run starts
 * (SOLBEREL_JDBC_URL, SOLBEREL_JDBC_USER).
 */
class JMSRDBMSTest {

  static final String URL = System.getenv("SOLBEREL_JDBC_URL"), USER = System.getenv("SOLBEREL_JDBC_USER");

  @TempDir
  File home;

  static QueueSession session(QueueConnection connection) throws Exception {
    // A connection delivers nothing to receivers until it is started.
    connection.start();
    return connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  static QueueConnection connect() throws Exception {
    return ((QueueConnectionFactory) new InitialContext().lookup("jrun:jms_provider/INTRAVM/QueueConnectionFactory")).createQueueConnection();
  }

  @Test
  void persistentMessageSurvivesRestart() throws Exception {
    // Skipped, not failed, when the environment names no database.
    assumeTrue(URL != null, "no database");
    SampleHome.copy(home);
    Path config = home.toPath().resolve("servers/default/SERVER-INF/jrun-jms.xml");
    String xml = new String(Files.readAllBytes(config), "UTF-8");
    // Each replace targets text in the copied sample configuration; the password element is
    // removed entirely.
    Files.write(config, xml.replace("<active-adapter-type>file", "<active-adapter-type>rdbm")
        .replace("jdbc:postgresql://localhost/jms", URL).replace("<username>jms", "<username>" + USER)
        .replace("<password>jms</password>", "").getBytes("UTF-8"));
    // Must be set before start so that the kernel reads the copied home.
    System.setProperty("jrun.home", home.getPath());
    JRunServer kernel = JRun.start("default");
    try {
      QueueConnection connection = connect();
      QueueSession session = session(connection);
      Queue queue = session.createQueue("SampleQueue");
      QueueReceiver receiver = session.createReceiver(queue);
      // Drains messages from earlier runs, because the database outlives the temporary home.
      while (receiver.receiveNoWait() != null)
        ;
      QueueSender sender = session.createSender(queue);
      // Priority 4 with time-to-live 0, which in JMS means the message never expires.
      sender.send(session.createTextMessage("kept"), DeliveryMode.PERSISTENT, 4, 0);
      sender.send(session.createTextMessage("lost"), DeliveryMode.NON_PERSISTENT, 4, 0);
      connection.close();
      JRun.shutdown(kernel);
      // The restart leaves only what the store kept.
      kernel = JRun.start("default");

      connection = connect();
      receiver = session(connection).createReceiver(queue);
      // Waits up to 2 seconds for the stored message; receiveNoWait then shows that the
      // non-persistent one is gone.
      assertEquals("kept", ((TextMessage) receiver.receive(2000)).getText());
      assertNull(receiver.receiveNoWait());
      connection.close();
    } finally {
      // Shuts down whichever kernel is current: the restarted one if the restart happened,
      // otherwise the first.
      JRun.shutdown(kernel);
    }
  }
}
