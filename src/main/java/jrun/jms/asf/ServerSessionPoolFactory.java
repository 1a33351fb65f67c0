/*
 * Builds server session pools for a connection in three ways: from a message listener class name,
 * from an ASFService that supplies and releases listeners, or from a listener instance. Each takes
 * transaction and acknowledge settings.
 */
package jrun.jms.asf;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSessionPool;

public interface ServerSessionPoolFactory extends ServerSessionPoolServiceMBean {

  ServerSessionPool getServerSessionPool(Connection conn, 
                  String mlClassname, boolean transacted, int acksMode) 
                  throws JMSException;
  ServerSessionPool getServerSessionPool(Connection conn, 
                  ASFService asfSListener, boolean transacted, int acksMode)
                  throws JMSException;

  ServerSessionPool getServerSessionPool(Connection conn, boolean transacted,
                  int acksMode, MessageListener mlClass) throws JMSException;
}
