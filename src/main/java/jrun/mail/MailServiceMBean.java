/*
 * Mail service management interface that also accepts default session settings.
 */
package jrun.mail;

import solberel.kernel.ServiceMBean;

public interface MailServiceMBean extends ServiceMBean, MailServiceInterface {
    public void setMailSessionDefaults(DefaultSessionInfo sessionInfo);
}
