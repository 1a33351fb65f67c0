package jrun.jms.security;

import javax.jms.JMSSecurityException;
import javax.naming.NamingException;

import jrun.jms.core.server.JmsServerConnectionManager;
import jrun.naming.JndiSecurityHelper;
import jrun.security.JRunSecurityManager;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

/**
 * The JMS security manager (JMSSecurityManager): while it runs, the JMS server checks the user
 * and password of each connection opened with them against the server's users, through the
 * JRun security manager.
 */
public class JMSSecurityManager extends ServiceAdapter implements JMSSecurityManagerItf {

  public void start() throws Exception {
    // Connections are checked only while this runs; stop() clears it, after which users are not
    // checked.
    JmsServerConnectionManager.instance().setSecurityManager(this);
    super.start();
  }

  public void stop() throws Exception {
    JmsServerConnectionManager.instance().setSecurityManager(null);
    super.stop();
  }

  public void authenticate(String jmsUserId, String jmsPasswd) throws JMSSecurityException {
    try {
      ((JRunSecurityManager) JndiSecurityHelper.getInitialContext(null).lookup(JRUN_SECURITY_MANAGER))
          .authenticate(jmsUserId, jmsPasswd);
    } catch (SecurityException e) {
      throw new JMSSecurityException(e.getMessage());
    } catch (NamingException e) {
      throw new JMSSecurityException(RB.getString(this, "jms.security.NoSecurityManager", e.toString()));
    }
  }
}
