package jrun.mail;

import java.util.Properties;

/**
 * Creates and removes mail sessions known by name.
 */
public interface MailServiceInterface {

    /**
     * Creates a named mail session.
     *
     * @param props  javamail properties such as smtp host etc.
     */
    public void createMailSession(String name, Properties props)
	throws MailServiceException;

    /**
     * Removes a previously named mail session.
     */
    public void removeMailSession(String name)
	throws MailServiceException;

}
