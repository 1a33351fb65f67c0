package jrun.jms;

/**
 * Names of JMS destinations as deployment gives them: a destination is bound under queue/ or
 * topic/, by the name it has in the JMS server.
 */
public class JMSAdminHelper {

  /**
   * @param destName a destination name, possibly given as a JNDI name (jms/queue/Orders)
   * @return queue/Orders or topic/Orders
   */
  public static String getDestinationJndiName(String destName, boolean isQueue) {
    return (isQueue ? "queue/" : "topic/") + getStrippedDistName(destName);
  }

  /**
   * @return the destination's name in the JMS server: what follows the last '/'
   */
  public static String getStrippedDistName(String destName) {
    // With no '/' in the name, lastIndexOf gives -1 and the whole name is returned. A trailing '/'
    // gives the empty string, and a null name throws NullPointerException.
    return destName.substring(destName.lastIndexOf('/') + 1);
  }
}
