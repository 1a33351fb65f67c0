package jrun.mail;

import java.util.Properties;

import javax.mail.Session;
import javax.naming.NamingException;

import jrun.naming.JndiSecurityHelper;
import solberel.kernel.ServiceAdapter;
import solberel.util.ContextUtil;

/**
 * The mail service: JavaMail sessions made of the server-wide defaults (the MailSessionDefaults
 * attribute in jrun.xml) and the settings given, bound in the server's naming under their names.
 */
public class MailService extends ServiceAdapter implements MailServiceMBean, MailServiceInterface {

    /**
     * Used until setMailSessionDefaults is called.
     */
    private DefaultSessionInfo defaults = new DefaultSessionInfo();

    public void setMailSessionDefaults(DefaultSessionInfo sessionInfo) {
        defaults = sessionInfo;
    }

    /**
     * The settings given override the defaults.
     */
    public void createMailSession(String name, Properties props) throws MailServiceException {
        Properties p = defaults.getProperties();
        p.putAll(props);
        try {
            // Session.getInstance makes a new session on each call; rebind replaces whatever is
            // bound under name in the naming of this VM.
            ContextUtil.rebind(JndiSecurityHelper.getInitialContext(null), name, Session.getInstance(p));
        }
        catch (NamingException e) {
            throw new MailServiceException(name, e);
        }
    }

    public void removeMailSession(String name) throws MailServiceException {
        try {
            // With NamingTree, unbinding a name that is not bound, under an existing parent,
            // raises no error.
            JndiSecurityHelper.getInitialContext(null).unbind(name);
        }
        catch (NamingException e) {
            throw new MailServiceException(name, e);
        }
    }
}
