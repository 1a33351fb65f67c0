/*
 * Starts the sample server once for all tests and exchanges messages with a second Java process
 * running main. That process looks up the connection factories under the naming folder given as
 * its second argument. The two sides keep in step through main's printed lines. clientInOtherVM
 * waits for sent before it receives, answers with a message the client selects by a property, and
 * publishes only after subscribed. Other tests cover the wrapped factory's transaction binding,
 * the provider context object factory, authentication, a rejected request object and connecting to
 * an unused port.
 */
package jrun.jms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.*;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.transaction.TransactionManager;

import jrun.jms.core.client.JmsQueueConnectionFactory;
import jrun.jms.core.kernel.ipc.Client;
import jrun.jms.wrapper.JmsContextProviderFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.kernel.SampleHome;

/**
 * Clients in another VM reach the sample server's JMS provider through the factories its TCPIP
 * and RMI transports bound.
 */
class JMSRemoteTest {

  /**
   * Static, so every test shares the one sample home copied in start.
   */
  @TempDir
  static File home;
  static JRunServer kernel;
  /**
   * The server's naming URL returned by the copy; it is passed to the client process and to the
   * provider context.
   */
  static String namingUrl;

  @BeforeAll
  static void start() throws Exception {
    namingUrl = SampleHome.copy(home);
    System.setProperty("jrun.home", home.getPath());
    // jrun.home must point at the copy before the kernel starts.
    kernel = JRun.start("default");
  }

  @AfterAll
  static void stop() {
    JRun.shutdown(kernel);
  }

  /**
   * The client VM, with the factories of a folder of the server's naming: sends "hello" to the
   * queue and waits for the answer; then listens on the topic and publishes "echo" once it heard
   * a message there; closes what it made.
   */
  public static void main(String[] args) throws Exception {
    // args[0] is the naming URL and args[1] the factory folder, such as jms_provider/TCPIP.
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
    env.put(Context.PROVIDER_URL, args[0]);
    Context context = new InitialContext(env);
    QueueConnection queues = ((QueueConnectionFactory) context.lookup(args[1] + "/QueueConnectionFactory")).createQueueConnection();
    queues.start();
    QueueSession session = queues.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = session.createQueue("SampleQueue");
    QueueSender sender = session.createSender(queue);
    sender.send(session.createTextMessage("hello"));
    // Printed only after the send returns, so the server can wait for this line and then find
    // hello on the queue.
    System.out.println("sent");
    // only the answer: "hello" is for the server's receiver
    QueueReceiver receiver = session.createReceiver(queue, "answer = 1");
    // Waits up to 20 seconds; with no answer the result is null, getText throws, and the process
    // ends without printing got.
    System.out.println("got " + ((TextMessage) receiver.receive(20000)).getText());
    sender.close();
    receiver.close();
    session.close();
    queues.close();

    TopicConnection topics = ((TopicConnectionFactory) context.lookup(args[1] + "/TopicConnectionFactory")).createTopicConnection();
    final TopicSession topicSession = topics.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    final Topic topic = topicSession.createTopic("SampleTopic");
    final TopicPublisher publisher = topicSession.createPublisher(topic);
    final Vector heard = new Vector();
    // Subscribed before the connection starts and before subscribed is printed, so the server
    // publishes only to a listening subscriber.
    TopicSubscriber subscriber = topicSession.createSubscriber(topic);
    // The listener runs on a delivery thread; Vector is synchronized, so the polling loop below
    // sees the added message.
    subscriber.setMessageListener(new MessageListener() {
      public void onMessage(Message message) {
        heard.add(message);
      }
    });
    topics.start();
    System.out.println("subscribed");
    // Polls at most 200 times 100 ms, about 20 seconds, and stops as soon as a message has been
    // heard.
    for (int i = 0; i < 200 && heard.isEmpty(); i++)
      Thread.sleep(100);
    // Echoes the first message heard, so the server's news comes back as echo news; if none was
    // heard, get(0) throws and done is never printed.
    publisher.publish(topicSession.createTextMessage("echo " + ((TextMessage) heard.get(0)).getText()));
    publisher.close();
    subscriber.close();
    topicSession.close();
    topics.close();
    System.out.println("done");
    // Ends the VM even if provider threads are still alive.
    System.exit(0);
  }

  void clientInOtherVM(String factories) throws Exception {
    // Runs this class's main with the same java binary and class path; stderr is merged into
    // stdout so nextLine can skip the process's other output.
    Process client = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), JMSRemoteTest.class.getName(), namingUrl, factories)
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(client.getInputStream()));
    // The server side uses in-VM factories, so only the client crosses the transport under test.
    QueueConnection connection = ((QueueConnectionFactory) new InitialContext().lookup("jrun:jms_provider/INTRAVM/QueueConnectionFactory")).createQueueConnection();
    connection.start();
    TopicConnection topics = ((TopicConnectionFactory) new InitialContext().lookup("jrun:jms_provider/INTRAVM/TopicConnectionFactory")).createTopicConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue("SampleQueue");
      // Waiting for sent ensures hello is on the queue before this receiver exists.
      assertEquals("sent", nextLine(out));
      // No selector, so it takes hello; it is closed before the answer so it cannot take that too.
      QueueReceiver receiver = session.createReceiver(queue);
      assertEquals("hello", ((TextMessage) receiver.receive(5000)).getText());
      receiver.close();
      TextMessage answer = session.createTextMessage("world");
      // answer = 1 is the property the client's selector matches.
      answer.setIntProperty("answer", 1);
      session.createSender(queue).send(answer);
      assertEquals("got world", nextLine(out));

      TopicSession topicSession = topics.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
      Topic topic = topicSession.createTopic("SampleTopic");
      TopicSubscriber subscriber = topicSession.createSubscriber(topic);
      // The server's subscriber is ready before the client reports subscribed, so it also hears
      // its own publication.
      topics.start();
      assertEquals("subscribed", nextLine(out));
      topicSession.createPublisher(topic).publish(topicSession.createTextMessage("news"));
      assertEquals("news", ((TextMessage) subscriber.receive(5000)).getText());
      // After its own news, this side hears the client's echo, waiting up to 20 seconds.
      assertEquals("echo news", ((TextMessage) subscriber.receive(20000)).getText());
      assertEquals("done", nextLine(out));
    } finally {
      // Kills the client if it is still running, for example after a failed assertion.
      client.destroy();
      connection.close();
      topics.close();
    }
  }

  /** The next line the client printed that is one of its own. */
  static String nextLine(BufferedReader out) throws Exception {
    // Reads until a line matches one of the client's markers, copying other lines to this
    // process's output; returns null at end of stream.
    for (String line; (line = out.readLine()) != null; )
      if (line.matches("sent|got .*|subscribed|done"))
        return line;
      else
        System.out.println(line);
    return null;
  }

  @Test
  void clientInOtherVMOverTCPIP() throws Exception {
    // The same exchange through the TCPIP transport's factories.
    clientInOtherVM("jms_provider/TCPIP");
  }

  @Test
  void clientInOtherVMOverRMI() throws Exception {
    // The same exchange through the RMI transport's factories.
    clientInOtherVM("jms_provider/RMI");
  }

  @Test
  void clientInOtherVMThroughTheWrappedFactories() throws Exception {
    // The same exchange through the wrapped factories bound under jms.
    clientInOtherVM("jms");
  }

  @Test
  void wrappedConnectionSendsOnCommitOnly() throws Exception {
    TransactionManager tm = (TransactionManager) new InitialContext().lookup("java:/TransactionManager");
    QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext().lookup("jms/QueueConnectionFactory");
    // One message per transaction: the first is committed and the second rolled back. The session
    // is non-transacted, yet the test expects only commit to reach the queue.
    for (String end : new String[] {"commit", "rollback"}) {
      tm.begin();
      QueueConnection connection = factory.createQueueConnection();
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      session.createSender(session.createQueue("SampleQueue")).send(session.createTextMessage(end));
      // The connection is closed before the transaction ends, and the send still follows the
      // transaction's outcome.
      connection.close();
      if (end.equals("commit"))
        tm.commit();
      else
        tm.rollback();
    }
    QueueConnection connection = ((QueueConnectionFactory) new InitialContext().lookup("jrun:jms_provider/INTRAVM/QueueConnectionFactory")).createQueueConnection();
    connection.start();
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueReceiver receiver = session.createReceiver(session.createQueue("SampleQueue"));
    assertEquals("commit", ((TextMessage) receiver.receive(5000)).getText());
    // A 500 ms wait with nothing received shows the rolled-back message was not delivered.
    assertNull(receiver.receive(500));
    connection.close();
  }

  @Test
  void providerContextReachesFactoriesAtTheURL() throws Exception {
    // Given a Reference carrying a providerUrl address, the object factory returns a Context in
    // which the relative name below resolves to a queue connection factory.
    Context provider = (Context) new JmsContextProviderFactory().getObjectInstance(
        new Reference(Context.class.getName(), new StringRefAddr("providerUrl", namingUrl)), null, null, null);
    assertTrue(provider.lookup("TCPIP/QueueConnectionFactory") instanceof QueueConnectionFactory);
  }

  @Test
  void connectionWithUserIsAuthenticated() throws Exception {
    QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext().lookup("jrun:jms_provider/TCPIP/QueueConnectionFactory");
    // A wrong password fails with JMSSecurityException, while guest/guest connects and is closed
    // at once.
    assertThrows(JMSSecurityException.class, () -> factory.createQueueConnection("guest", "wrong"));
    factory.createQueueConnection("guest", "guest").close();
  }

  @Test
  void tcpipTransportClosesAStreamOfAnotherClass() throws Exception {
    Reference factory = ((Referenceable) new InitialContext().lookup("jrun:jms_provider/TCPIP/QueueConnectionFactory")).getReference();
    // Opens a raw connection to the host and port that the factory's reference carries.
    Client client = new Client((String) factory.get("jrun.jms.host").getContent(), Integer.parseInt((String) factory.get("jrun.jms.port").getContent()));
    // A request of target, method name, parameter types and arguments, with a File in place of the
    // declared String; the server closes the stream, so receive throws IOException.
    client.send(new Object[] {"server", "createConnection", new Class[] {String.class, String.class, String.class},
        new Object[] {new File("id"), null, null}});
    assertThrows(IOException.class, client::receive);
    client.close();
  }

  @Test
  void wrongPortGivesJMSException() throws Exception {
    // Binding port 0 on loopback gets a free port, which is closed at once so nothing listens
    // there.
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    String port = String.valueOf(free.getLocalPort());
    free.close();
    Hashtable env = new Hashtable();
    env.put("jrun.jms.host", "127.0.0.1");
    env.put("jrun.jms.port", port);
    assertThrows(JMSException.class, () ->
        new JmsQueueConnectionFactory("jrun.jms.core.client.tcpip.TcpipJmsServerStub", env).createQueueConnection());
    Hashtable jndi = new Hashtable();
    jndi.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
    jndi.put(Context.PROVIDER_URL, "127.0.0.1:" + port);
    // The RMI stub gets JNDI properties pointing at the same unused port, and it too fails with
    // JMSException.
    env.put("jndi-props", jndi);
    assertThrows(JMSException.class, () ->
        new JmsQueueConnectionFactory("jrun.jms.core.client.rmi.RmiJmsServerStub", env).createQueueConnection());
  }
}
