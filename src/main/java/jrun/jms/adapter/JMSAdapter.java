/*
 * Defines what a JMS provider adapter offers: it loads its configuration, finds connection
 * factories and destinations by name within a layer, adds and removes destinations, and reports XA
 * support.
 */
package jrun.jms.adapter;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;

public interface JMSAdapter extends JRunJMSAdapterMBean {
  /**
   * Numeric codes for the type argument of getConnectionFactoryName; codes 3 and 4 are the XA
   * variants.
   */
  public static final int QueueConnectionFactoryType = 1;
  public static final int TopicConnectionFactoryType = 2;
  public static final int XAQueueConnectionFactoryType = 3;
  public static final int XATopicConnectionFactoryType = 4;

  Object getAdapterConfiguration();
  void loadAdapterConfiguration() throws JMSException;

  String getConnectionFactoryName(String id, int type) throws JMSException;

  boolean hasXASupport();

  Destination addDestination(String destName, String destType, String layerName) throws JMSException;
  void removeDestination(String id) throws JMSException;
  Destination getDestination(String destName, String layerName) throws JMSException;
  ConnectionFactory getConnectionFactory(String connectionFactoryName, String layerName)
    throws JMSException;
}
