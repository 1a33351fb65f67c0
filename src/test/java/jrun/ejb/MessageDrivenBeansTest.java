package jrun.ejb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;

import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsTopic;
import jrun.naming.JndiSecurityHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.TestLicense;
import solberel.kernel.JRunServer;
import solberel.kernel.ServiceAdapter;
import solberel.util.CompositeClassLoader;
import solberel.util.ContextUtil;
import solberel.kernel.SampleHome;
import static solberel.kernel.SampleHome.replace;

/**
 * A jar with a queue-driven and a topic-driven bean, deployed in the sample server through its
 * deployer and EJBContainerFactory behind the test's licence answer, fed by the server's JMS
 * provider; each bean writes what it got to the queue "Replies".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MessageDrivenBeansTest {

  /** Container-managed, Required: marks its transaction for rollback the first time it gets "undo". */
  public static class QueueBean implements MessageDrivenBean, MessageListener {
    MessageDrivenContext ctx;

    public void setMessageDrivenContext(MessageDrivenContext ctx) {
      this.ctx = ctx;
    }

    public void ejbCreate() {
    }

    public void ejbRemove() {
    }

    public void onMessage(Message message) {
      try {
        String text = ((TextMessage) message).getText();
        // The first delivery of "undo" rolls back its container transaction, so the provider
        // redelivers it; the redelivered copy takes the reply branch, giving "undo again".
        if (text.equals("undo") && !message.getJMSRedelivered())
          ctx.setRollbackOnly();
        else
          reply(text + (message.getJMSRedelivered() ? " again" : ""));
      } catch (JMSException e) {
        // onMessage may not throw JMSException, so it is wrapped in the unchecked EJBException.
        throw new EJBException(e);
      }
    }
  }

  /** Bean-managed transactions: has a UserTransaction, may not mark a container's transaction. */
  public static class TopicBean extends QueueBean {
    public void onMessage(Message message) {
      try {
        // For a bean-managed bean both checks pass silently, leaving rules empty; the test expects
        // exactly "topic news", so any added text fails it.
        String rules = ctx.getUserTransaction() != null ? "" : " no UserTransaction";
        try {
          ctx.setRollbackOnly();
          rules += " setRollbackOnly allowed";
        } catch (IllegalStateException e) {
        }
        reply("topic " + ((TextMessage) message).getText() + rules);
      } catch (JMSException e) {
        throw new EJBException(e);
      }
    }
  }

  /** Has no onMessage, so its container's init fails. */
  public static class DeafBean implements MessageDrivenBean {
    public void setMessageDrivenContext(MessageDrivenContext ctx) {
    }

    public void ejbRemove() {
    }
  }

  /** An administrator's bindings of the provider's destinations, before the deployer starts. */
  public static class Destinations extends ServiceAdapter {
    /**
     * Binds the destinations and only then calls super.start(). In jrun.xml this service sits
     * ahead of the deployer, so the names exist when the beans are deployed.
     */
    public void start() throws Exception {
      Context ctx = JndiSecurityHelper.getInitialContext(null);
      ContextUtil.rebind(ctx, "queue/SampleQueue", new JmsQueue("SampleQueue"));
      ContextUtil.rebind(ctx, "topic/SampleTopic", new JmsTopic("SampleTopic"));
      super.start();
    }
  }

  @TempDir
  static File home;
  static JRunServer kernel;
  static String namingUrl;

  static void copy(ZipOutputStream out, String entry, String resource) throws Exception {
    out.putNextEntry(new ZipEntry(entry));
    out.write(Files.readAllBytes(Paths.get(MessageDrivenBeansTest.class.getResource(resource).toURI())));
  }

  @BeforeAll
  static void deploy() throws Exception {
    // The returned naming URL is passed to the client VM in the cross-VM test.
    namingUrl = SampleHome.copy(home);
    Path serverInf = home.toPath().resolve("servers/default/SERVER-INF");
    replace(serverInf.resolve("jrun-jms.xml"), "</destinations>",
        "<administered-queue><name>Replies</name></administered-queue></destinations>");
    // Read before any replacement, so EJBContainerFactory is added only when the sample lacks it
    // and is never declared twice.
    String sample = new String(Files.readAllBytes(serverInf.resolve("jrun.xml")), "UTF-8");
    replace(serverInf.resolve("jrun.xml"), "solberel.license.LicenseService", TestLicense.class.getName());
    // Inserted directly before the deployer's service element, so these services are declared
    // ahead of it.
    replace(serverInf.resolve("jrun.xml"), "<service class=\"jrun.deployment.JRunServiceDeployer\"",
        "<service class=\"" + Destinations.class.getName() + "\" name=\"Destinations\"/>"
        + (sample.contains("jrun.ejb.EJBContainerFactory") ? "" : "<service class=\"jrun.ejb.EJBContainerFactory\" name=\"EJBContainerFactory\"/>")
        + "<service class=\"jrun.deployment.JRunServiceDeployer\"");
    Files.createDirectories(serverInf.resolveSibling("deploy"));
    ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(serverInf.resolveSibling("deploy/mdb.jar").toFile()));
    copy(jar, "META-INF/ejb-jar.xml", "mdb-ejb-jar.xml");
    copy(jar, "META-INF/jrun-ejb-jar.xml", "mdb-jrun-ejb-jar.xml");
    jar.close();
    // This must be set before JRun.start, which finds the server under this home.
    System.setProperty("jrun.home", home.getPath());
    kernel = JRun.start("default");
  }

  @AfterAll
  static void stop() {
    JRun.shutdown(kernel);
  }

  static QueueConnection connection() throws Exception {
    QueueConnection connection = ((QueueConnectionFactory) JndiSecurityHelper.getInitialContext(null)
        .lookup("jrun:jms_provider/INTRAVM/QueueConnectionFactory")).createQueueConnection();
    connection.start();
    return connection;
  }

  /**
   * Called from inside onMessage, where only unchecked exceptions may leave.
   */
  static void reply(String text) {
    try {
      send("Replies", text);
    } catch (Exception e) {
      throw new EJBException(e);
    }
  }

  static void send(String queue, String text) throws Exception {
    QueueConnection connection = connection();
    // Non-transacted with AUTO_ACKNOWLEDGE, so the send does not join the bean's transaction. Each
    // call opens and closes its own connection.
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    session.createSender(session.createQueue(queue)).send(session.createTextMessage(text));
    connection.close();
  }

  /** The replies, in order, waiting up to 5 s for each. */
  static List replies(int count) throws Exception {
    QueueConnection connection = connection();
    QueueReceiver receiver = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE)
        .createReceiver(new JmsQueue("Replies"));
    List got = new ArrayList();
    for (int i = 0; i < count; i++) {
      // A timeout is recorded as null, so a missing reply shows up in the assertion rather than
      // hanging the test.
      Message m = receiver.receive(5000);
      got.add(m == null ? null : ((TextMessage) m).getText());
    }
    connection.close();
    return got;
  }

  /** The client in another VM: sends its arguments to the queue through the TCPIP transport. */
  public static void main(String[] args) throws Exception {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
    // args[0] is the naming URL; every later argument is sent as one message, in order.
    env.put(Context.PROVIDER_URL, args[0]);
    QueueConnection connection = ((QueueConnectionFactory) new InitialContext(env)
        .lookup("jms_provider/TCPIP/QueueConnectionFactory")).createQueueConnection();
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueSender sender = session.createSender(session.createQueue("SampleQueue"));
    for (int i = 1; i < args.length; i++)
      sender.send(session.createTextMessage(args[i]));
    connection.close();
    // The exit code is asserted by the parent test, and exit ends this VM whatever threads are
    // still running.
    System.exit(0);
  }

  @Test
  @Order(0)
  void aBeanThatFailsToInitLeavesTheDeployersClassLoader() {
    // Order 0 runs right after deployment, where DeafBean's container failed to init. The thread
    // must be left with the deployer's CompositeClassLoader.
    assertEquals(CompositeClassLoader.class, Thread.currentThread().getContextClassLoader().getClass());
  }

  @Test
  @Order(1)
  void messagesSentFromAnotherVMReachTheQueueBean() throws Exception {
    Process client = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), MessageDrivenBeansTest.class.getName(), namingUrl, "one", "two", "three")
        .redirectErrorStream(true).start();
    // "\\A" reads the whole output as one token, or "" if there is none. It is read before waitFor
    // so the child cannot block on a full pipe.
    Scanner scanner = new Scanner(client.getInputStream()).useDelimiter("\\A");
    String out = scanner.hasNext() ? scanner.next() : "";
    assertEquals(0, client.waitFor(), out);
    assertEquals(Arrays.asList("one", "two", "three"), replies(3));
  }

  @Test
  @Order(2)
  void publishedMessageReachesTheTopicBean() throws Exception {
    TopicConnection connection = ((TopicConnectionFactory) JndiSecurityHelper.getInitialContext(null)
        .lookup("jrun:jms_provider/INTRAVM/TopicConnectionFactory")).createTopicConnection();
    TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    session.createPublisher(session.createTopic("SampleTopic")).publish(session.createTextMessage("news"));
    connection.close();
    assertEquals(Arrays.asList("topic news"), replies(1));
  }

  @Test
  @Order(3)
  void messageOfARolledBackTransactionComesAgain() throws Exception {
    send("SampleQueue", "undo");
    assertEquals(Arrays.asList("undo again"), replies(1));
  }

  @Test
  @Order(4)
  void undeployingStopsDelivery() throws Exception {
    // Stopping the deployer undeploys the beans, so "late" stays on SampleQueue for this receiver.
    kernel.invokeMethod(kernel.findObjectInstance("JRunServiceDeployer").getObjectName(), "stop", null, null);
    send("SampleQueue", "late");
    QueueConnection connection = connection();
    QueueReceiver receiver = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(new JmsQueue("SampleQueue"));
    TextMessage m = (TextMessage) receiver.receive(5000);
    // an "undo" whose receipt was still being committed at the stop comes back first
    if (m != null && m.getText().equals("undo"))
      m = (TextMessage) receiver.receive(5000);
    assertEquals("late", m.getText());
    connection.close();
  }
}
