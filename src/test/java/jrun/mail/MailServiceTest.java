package jrun.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.NameNotFoundException;

import jrun.naming.JndiSecurityHelper;
import org.junit.jupiter.api.Test;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;

/** The mail service of the sample server, with the defaults of its jrun.xml. */
class MailServiceTest {

  @Test
  void bindsSessionsWithTheDefaultsAndUnbindsThem() throws Exception {
    System.setProperty("jrun.home", new File("home").getAbsolutePath());
    JRunServer kernel = JRun.start("default");
    try {
      Object s = null;
      for (Iterator i = kernel.getServices(); !(s instanceof MailServiceInterface);)
        s = i.next();
      MailServiceInterface mail = (MailServiceInterface) s;
      Properties props = new Properties();
      props.put("mail.smtp.host", "mailhost");
      props.put("mail.from", "shop@example.com");
      mail.createMailSession("mail/Shop", props);
      Context ctx = JndiSecurityHelper.getInitialContext(null);
      Session session = (Session) ctx.lookup("mail/Shop");
      assertEquals("mailhost", session.getProperty("mail.smtp.host"));
      assertEquals("shop@example.com", session.getProperty("mail.from"));
      assertEquals("smtp", session.getProperty("mail.transport.protocol"));

      mail.removeMailSession("mail/Shop");
      assertThrows(NameNotFoundException.class, () -> ctx.lookup("mail/Shop"));
      MailServiceException e = assertThrows(MailServiceException.class, () -> mail.removeMailSession("nosuch/x"));
      assertEquals("nosuch/x", e.getMessage());
      assertTrue(e.getRootCause() instanceof NameNotFoundException);
    } finally {
      JRun.shutdown(kernel);
    }
  }
}
