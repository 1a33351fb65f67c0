/*
 * Starts the sample server once for the whole class from a copied sample home, and adds one
 * service, QueueExample, to its jrun.xml. That service uses the queue while the server starts and
 * stores what it received. The tests then reach the provider through JNDI names under
 * jrun:jms_provider/INTRAVM and share the static kernel. The tests that send to SampleQueue
 * consume everything they send, so leftovers never reach another test's receives. The restart test
 * writes the unmodified jrun.xml back first, so the restarted server does not run QueueExample and
 * send its four messages again.
 */
package jrun.jms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.jms.*;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import jrun.jms.asf.MDBServerSessionPoolImpl;
import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.threads.ThreadPool;
import jrun.jms.core.threads.ThreadPoolManagerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.kernel.ServiceAdapter;
import solberel.kernel.SampleHome;

/**
 * The JMS provider of the sample server, started as the README's command starts it, used by
 * code in the server's VM (a service of the server, and the tests) through the factories bound
 * in jrun:jms_provider.
 */
class JMSServerTest {

  /**
   * Being static, one directory serves the whole class; it receives the copied sample home and
   * holds the server's files across the restart test.
   */
  @TempDir
  static File home;
  /**
   * Reassigned by persistentMessageSurvivesRestart, so stop() shuts down whichever server is
   * running last.
   */
  static JRunServer kernel;
  static Path jrunXml;
  /**
   * The unmodified jrun.xml text, kept so the restart test can bring the server back without the
   * QueueExample service.
   */
  static String sample;

  /**
   * A service of the server, after JRunJMS in its jrun.xml: as it starts, it sends three text
   * messages and a map message to the declared queue and takes what the queue then gives.
   */
  public static class QueueExample extends ServiceAdapter {
    /**
     * Static because the kernel creates the service instance from its class name, so the test can
     * reach the messages only through the class; it is filled during JRun.start and read by
     * queueGivesMessagesInOrderWithBodiesAndProperties.
     */
    static Vector received = new Vector();

    /**
     * All sending and receiving happens before super.start(), within the server's start, so the
     * messages are in received by the time JRun.start returns to the test.
     */
    public void start() throws Exception {
      QueueConnection connection = queueConnection();
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      // Creating the queue by name reaches the same SampleQueue that the tests use.
      Queue queue = session.createQueue("SampleQueue");
      QueueSender sender = session.createSender(queue);
      for (int i = 0; i < 3; i++) {
        TextMessage text = session.createTextMessage("text " + i);
        text.setIntProperty("number", i);
        sender.send(text);
      }
      MapMessage map = session.createMapMessage();
      map.setString("name", "value");
      map.setLong("count", 42);
      map.setStringProperty("kind", "map");
      sender.send(map);
      QueueReceiver receiver = session.createReceiver(queue);
      // receiveNoWait returns null as soon as nothing is ready, which ends the loop; the test
      // expects all four messages, so each sent message must be receivable at once without
      // waiting.
      for (Message m; (m = receiver.receiveNoWait()) != null; )
        received.add(m);
      // Closing the connection closes its session, sender and receiver with it.
      connection.close();
      super.start();
    }
  }

  @BeforeAll
  static void start() throws Exception {
    SampleHome.copy(home);
    jrunXml = home.toPath().resolve("servers/default/SERVER-INF/jrun.xml");
    sample = new String(Files.readAllBytes(jrunXml), "UTF-8");
    // The service element goes just before the closing jrun-server tag, so it is declared after
    // all the sample's own services.
    Files.write(jrunXml, sample.replace("</jrun-server>",
        "<service class=\"" + QueueExample.class.getName() + "\" name=\"QueueExample\"/></jrun-server>").getBytes("UTF-8"));
    // Points jrun.home at the copied home before the kernel starts.
    System.setProperty("jrun.home", home.getPath());
    kernel = JRun.start("default");
  }

  @AfterAll
  static void stop() {
    JRun.shutdown(kernel);
  }

  static Object lookup(String name) throws Exception {
    // A short name is placed under the provider path, for example "QueueConnectionFactory" becomes
    // jrun:jms_provider/INTRAVM/QueueConnectionFactory.
    return new InitialContext().lookup("jrun:jms_provider/INTRAVM/" + name);
  }

  static QueueConnection queueConnection() throws Exception {
    QueueConnection connection = ((QueueConnectionFactory) lookup("QueueConnectionFactory")).createQueueConnection();
    // Under JMS rules a connection delivers nothing to its consumers until it is started, so
    // without this call every receive here would return null.
    connection.start();
    return connection;
  }

  @Test
  void queueGivesMessagesInOrderWithBodiesAndProperties() throws Exception {
    Vector received = QueueExample.received;
    assertEquals(4, received.size());
    for (int i = 0; i < 3; i++) {
      TextMessage text = (TextMessage) received.get(i);
      assertEquals("text " + i, text.getText());
      assertEquals(i, text.getIntProperty("number"));
      // Every delivered message must carry a provider-assigned ID with the JMS "ID:" prefix.
      assertTrue(text.getJMSMessageID().startsWith("ID:"));
    }
    MapMessage map = (MapMessage) received.get(3);
    assertEquals("value", map.getString("name"));
    assertEquals(42, map.getLong("count"));
    assertEquals("map", map.getStringProperty("kind"));
  }

  @Test
  void subscriberWithListenerAndDurableSubscriberGetPublishedMessage() throws Exception {
    TopicConnection connection = ((TopicConnectionFactory) lookup("TopicConnectionFactory")).createTopicConnection();
    // A client ID is needed for durable subscriptions and must be set before the connection is
    // otherwise used, so it comes first.
    connection.setClientID("durable-client");
    TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic topic = session.createTopic("SampleTopic");
    final Vector heard = new Vector();
    session.createSubscriber(topic).setMessageListener(new MessageListener() {
      public void onMessage(Message message) {
        heard.add(message);
      }
    });
    // Creating and then closing the durable subscriber registers the subscription "sample", so the
    // topic keeps messages for it while it is closed.
    TopicSubscriber durable = session.createDurableSubscriber(topic, "sample");
    durable.close();
    // Started only after the listener is set, so the listener is in place for the first delivery.
    connection.start();

    session.createPublisher(topic).publish(session.createTextMessage("news"));
    // The listener runs on another thread; this polls at most 50 times with 100 ms sleeps, about 5
    // seconds, before the assertion reads the first message.
    for (int i = 0; i < 50 && heard.isEmpty(); i++)
      Thread.sleep(100);
    assertEquals("news", ((TextMessage) heard.get(0)).getText());
    // published while the durable subscriber was closed, kept for it
    durable = session.createDurableSubscriber(topic, "sample");
    assertEquals("news", ((TextMessage) durable.receive(2000)).getText());
    durable.close();
    // Removes the durable subscription named "sample" after its subscriber is closed, so it stops
    // retaining published messages.
    session.unsubscribe("sample");
    connection.close();
  }

  @Test
  void selectorPicksOnlyMatchingMessages() throws Exception {
    QueueConnection connection = queueConnection();
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = session.createQueue("SampleQueue");
    QueueSender sender = session.createSender(queue);
    // Red sits at indexes 1 and 3, so the selector receiver should get "red1" then "red3", and the
    // plain receiver later gets the remaining "blue0" and "green2" in order.
    String[] colors = {"blue", "red", "green", "red"};
    for (int i = 0; i < colors.length; i++) {
      Message message = session.createTextMessage(colors[i] + i);
      message.setStringProperty("color", colors[i]);
      sender.send(message);
    }
    QueueReceiver red = session.createReceiver(queue, "color = 'red'");
    assertEquals("red1", ((TextMessage) red.receive(2000)).getText());
    assertEquals("red3", ((TextMessage) red.receive(2000)).getText());
    // Both red messages are consumed; the messages that do not match stay on the queue for the
    // next receiver.
    assertNull(red.receiveNoWait());
    QueueReceiver all = session.createReceiver(queue);
    assertEquals("blue0", ((TextMessage) all.receive(2000)).getText());
    assertEquals("green2", ((TextMessage) all.receive(2000)).getText());
    // An incomplete selector is rejected when the receiver is created, not at receive time.
    assertThrows(InvalidSelectorException.class, () -> session.createReceiver(queue, "color = "));
    connection.close();
  }

  @Test
  void rolledBackSessionRedelivers() throws Exception {
    QueueConnection connection = queueConnection();
    // In a transacted session, sends and receipts take effect only on commit, and rollback undoes
    // the receipts.
    QueueSession session = connection.createQueueSession(true, Session.SESSION_TRANSACTED);
    Queue queue = session.createQueue("SampleQueue");
    session.createSender(queue).send(session.createTextMessage("once"));
    QueueReceiver receiver = session.createReceiver(queue);
    assertNull(receiver.receiveNoWait(), "sent only on commit");
    session.commit();

    // After the commit the message is on the queue; this first delivery is not flagged as
    // redelivered.
    Message first = receiver.receive(2000);
    assertFalse(first.getJMSRedelivered());
    // Rollback returns the received message to the queue, so the next receive gives it again with
    // JMSRedelivered set.
    session.rollback();
    Message again = receiver.receive(2000);
    assertEquals("once", ((TextMessage) again).getText());
    assertTrue(again.getJMSRedelivered());
    session.commit();
    // The second commit makes the receipt final, so the queue is now empty.
    assertNull(receiver.receiveNoWait());
    connection.close();
  }

  @Test
  void persistentMessageSurvivesRestart() throws Exception {
    QueueConnection connection = queueConnection();
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueSender sender = session.createSender(session.createQueue("SampleQueue"));
    // Priority 4 and a time to live of 0, which in JMS means the message never expires; only the
    // delivery mode differs between the two sends.
    sender.send(session.createTextMessage("kept"), DeliveryMode.PERSISTENT, 4, 0);
    sender.send(session.createTextMessage("lost"), DeliveryMode.NON_PERSISTENT, 4, 0);
    connection.close();

    // The restart uses the unmodified jrun.xml; only the persistent message is expected on the
    // queue afterwards.
    JRun.shutdown(kernel);
    Files.write(jrunXml, sample.getBytes("UTF-8"));
    kernel = JRun.start("default");

    connection = queueConnection();
    session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueReceiver receiver = session.createReceiver(session.createQueue("SampleQueue"));
    assertEquals("kept", ((TextMessage) receiver.receive(2000)).getText());
    assertNull(receiver.receiveNoWait());
    connection.close();
  }

  @Test
  void browserLeavesMessagesAndRecoverGivesBackWhatWasNotAcknowledged() throws Exception {
    QueueConnection connection = queueConnection();
    // In CLIENT_ACKNOWLEDGE mode nothing is acknowledged until acknowledge() is called, which the
    // recover steps below depend on.
    Session session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
    Queue queue = session.createQueue("SampleQueue");
    MessageProducer producer = session.createProducer(queue);
    producer.send(session.createTextMessage("a"));
    producer.send(session.createTextMessage("b"));
    // The browser reads "a" and "b" without removing them, so the consumer below still receives
    // both.
    QueueBrowser browser = session.createBrowser(queue);
    Enumeration browsed = browser.getEnumeration();
    assertEquals("a", ((TextMessage) browsed.nextElement()).getText());
    assertEquals("b", ((TextMessage) browsed.nextElement()).getText());
    assertFalse(browsed.hasMoreElements());
    browser.close();
    // Closing an already closed browser must not throw.
    browser.close();

    MessageConsumer consumer = session.createConsumer(queue);
    consumer.receive(2000);
    consumer.receive(2000);
    // Both messages were received but not acknowledged, so recover puts them back, and the next
    // receive gives "a" flagged as redelivered.
    session.recover();
    assertTrue(consumer.receive(2000).getJMSRedelivered());
    // In CLIENT_ACKNOWLEDGE mode, acknowledging "b" acknowledges every message the session has
    // consumed so far, "a" included, so the next recover has nothing to give back.
    consumer.receive(2000).acknowledge();
    session.recover();
    assertNull(consumer.receiveNoWait());
    connection.close();
  }

  @Test
  void connectionConsumerHandsMessagesToServerSessions() throws Exception {
    QueueConnection connection = queueConnection();
    final Vector heard = new Vector();
    ServerSessionPool pool = new MDBServerSessionPoolImpl(connection, new MessageListener() {
      public void onMessage(Message message) {
        heard.add(message);
      }
    }, false, 2);
    Queue queue = new JmsQueue("SampleQueue");
    // A null selector takes every message on the queue, and each server session is given at most 1
    // message at a time.
    ConnectionConsumer consumer = connection.createConnectionConsumer(queue, null, pool, 1);
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    for (int i = 0; i < 3; i++)
      session.createSender(queue).send(session.createTextMessage("work " + i));
    // Delivery goes through the pool's server sessions on other threads; this waits at most about
    // 5 seconds for the three messages.
    for (int i = 0; i < 50 && heard.size() < 3; i++)
      Thread.sleep(100);
    assertEquals(3, heard.size());
    consumer.close();
    assertNull(session.createReceiver(queue).receiveNoWait(), "each receipt committed before delivery");
    connection.close();
  }

  @Test
  void interruptedExecuteOnABusyPoolThrowsInterruptedException() throws Exception {
    // The pool has a single thread, and the first task below keeps it busy until the latch is
    // counted down.
    ThreadPool pool = ThreadPoolManagerService.instance().createThreadPool("busy", 1);
    CountDownLatch done = new CountDownLatch(1);
    pool.execute(() -> {
      try {
        done.await();
      } catch (InterruptedException e) {
      }
    });
    try {
      // With its interrupt flag set, the test thread's execute on the full pool must fail with
      // InterruptedException instead of waiting for the busy thread.
      Thread.currentThread().interrupt();
      assertThrows(InterruptedException.class, () -> pool.execute(done::countDown));
    } finally {
      // Frees the worker and removes the named pool from the shared manager even when the
      // assertion fails.
      done.countDown();
      ThreadPoolManagerService.instance().deleteThreadPool("busy");
    }
  }

  @Test
  void undeclaredFactoryIsNotFound() {
    // The sample configuration declares no XA queue factory, so the lookup fails with
    // NameNotFoundException.
    assertThrows(NameNotFoundException.class, () -> lookup("XAQueueConnectionFactory"));
  }
}
