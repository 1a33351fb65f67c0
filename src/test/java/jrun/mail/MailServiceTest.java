/*
 * Starts the sample server from a copied home, creates two JavaMail sessions through the
 * MailService MBean's createMailSession operation, and checks one of them by sending a message to
 * a small SMTP listener on a loopback port. A background thread plays the SMTP server and records
 * every line it receives in a shared StringBuilder, which the main thread reads only after joining
 * that thread. Removing a bound session and removing an unknown name are checked last. Once the
 * try block is entered, the listener socket is closed and the server shut down whatever the
 * outcome.
 */
package jrun.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.kernel.SampleHome;
import solberel.kernel.ServiceAdapter;

/** The mail service of the sample server, with the defaults of its jrun.xml, reached through the server's MBeanServer. */
class MailServiceTest {
  @TempDir
  File home;

  @Test
  void createsSessionsThroughTheServerThatSendWithTheDefaults() throws Exception {
    // The copy gets a jndi.properties that names a free loopback port, so this server's naming
    // does not clash with another test's server.
    SampleHome.copy(home);
    // Must be set before JRun.start, which starts the server "default" under this home.
    System.setProperty("jrun.home", home.getPath());
    JRunServer kernel = JRun.start("default");
    // Port 0 lets the system pick a free port, which is passed on as mail.smtp.port. A backlog of
    // 1 is enough because the listener accepts only one connection.
    ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
    StringBuilder got = new StringBuilder();
    Thread listener = new Thread(() -> {
      try (Socket s = smtp.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
        OutputStream out = s.getOutputStream();
        // The 220 greeting goes out first because an SMTP client waits for it before its first
        // command.
        out.write("220 test\r\n".getBytes());
        boolean data = false;
        // readLine returns null once the client closes the connection after QUIT, which ends the
        // loop and the thread.
        for (String l; (l = in.readLine()) != null;) {
          got.append(l).append('\n');
          // Outside message content every line is a command and gets a reply: 354 for DATA, 221
          // for QUIT, 250 for anything else. Inside the content only the terminating "." is
          // answered, with 250, because body lines get no reply.
          if (!data || l.equals("."))
            out.write((l.startsWith("DATA") ? "354 go\r\n" : l.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n").getBytes());
          // Tracks whether the next line is message content. For example, "DATA" sets it to true,
          // "Subject: Your order" keeps it true, and a line of exactly "." sets it back to false.
          data = data ? !l.equals(".") : l.startsWith("DATA");
        }
      } catch (Exception e) {
        // A failure is written into the record, so the assertion messages below show it.
        got.append(e);
      }
    });
    listener.start();
    try {
      // This adapter is used only as a caller, to find the service's ObjectName and invoke
      // operations on it.
      ServiceAdapter caller = new ServiceAdapter();
      ObjectName mail = caller.findObjectInstance("MailService").getObjectName();
      // The signature names the parameter types of createMailSession(String, Properties) so the
      // MBeanServer can match the operation.
      String[] signature = {String.class.getName(), Properties.class.getName()};
      Properties props = new Properties();
      props.put("mail.smtp.port", String.valueOf(smtp.getLocalPort()));
      props.put("mail.from", "shop@example.com");
      caller.invokeMethod(mail, "createMailSession", new Object[] {"mail/Shop", props}, signature);
      props.put("mail.from", "help@example.com");
      caller.invokeMethod(mail, "createMailSession", new Object[] {"mail/Help", props}, signature);

      Session session = (Session) new InitialContext().lookup("mail/Shop");
      // mail.smtp.host was never put into props, so this value must come from the service's
      // defaults.
      assertEquals("localhost", session.getProperty("mail.smtp.host"));
      Message message = new MimeMessage(session);
      // With no argument, setFrom takes the sender from the session's mail.from property.
      message.setFrom();
      message.setRecipient(Message.RecipientType.TO, new InternetAddress("buyer@example.com"));
      message.setSubject("Your order");
      message.setText("Shipped.");
      Transport transport = session.getTransport();
      // With no arguments, connect uses the host and port held in the session's properties.
      transport.connect();
      transport.sendMessage(message, message.getAllRecipients());
      transport.close();
      // The join is bounded at 10 seconds. It also makes the listener's appended lines visible to
      // this thread before they are read.
      listener.join(10000);
      // Each recorded line ends in "\n", so this checks that the envelope sender, the recipient
      // and DATA arrived in that order.
      assertTrue(got.toString().contains("MAIL FROM:<shop@example.com>\nRCPT TO:<buyer@example.com>\nDATA\n"), got.toString());
      assertTrue(got.toString().contains("Subject: Your order\n"), got.toString());
      assertEquals("help@example.com", ((Session) new InitialContext().lookup("mail/Help")).getProperty("mail.from"));

      caller.invokeMethod(mail, "removeMailSession", new Object[] {"mail/Help"}, new String[] {String.class.getName()});
      assertThrows(NameNotFoundException.class, () -> new InitialContext().lookup("mail/Help"));
      // Removing a name that was never created fails, and the MBeanServer hands back the service's
      // MailServiceException wrapped in an MBeanException.
      MBeanException e = assertThrows(MBeanException.class,
          () -> caller.invokeMethod(mail, "removeMailSession", new Object[] {"nosuch/x"}, new String[] {String.class.getName()}));
      assertTrue(e.getTargetException() instanceof MailServiceException);
    } finally {
      smtp.close();
      JRun.shutdown(kernel);
    }
  }
}
