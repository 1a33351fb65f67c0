package jrun.jms.wrapper;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Context;

import jrun.deployment.resource.JmsDestinationMetaData;
import jrun.j2ee.metadata.ResourceRefMetaData;
import jrun.jms.adapter.JMSAdapter;
import jrun.jms.wrapper.enterprise.ConnectionFactoryWrapper;

public interface JMSWrapper extends JMSServiceWrapperMBean {

  /**
   * Returns the initial JMS context for the JMS service
   * @return the initial JMS context for the JMS service
   * @throws JMSException if the initial context sub system cannot
   *          be initailized
   */
  public Context getJMSContext() throws JMSException;
  
  /**
   * Returns default QueueConnectionFactory
   * @returns the default QueueConnectionFactory if any exists
   * @throws JMSException if the default factory cannot be created
   */
  public QueueConnectionFactory getDefaultQueueConnectionFactory() throws JMSException;
  /**
   * Returns default TopicConnectionFactory
   * @returns the default TopicConnectionFactory if any exists
   * @throws JMSException if the default factory cannot be created
   */
  public TopicConnectionFactory getDefaultTopicConnectionFactory() throws JMSException;
  /**
   * Returns default XAQueueConnectionFactory
   * @returns the default XAQueueConnectionFactory if any exists
   * @throws JMSException if the default factory cannot be created
   */	
  public XAQueueConnectionFactory getDefaultXAQueueConnectionFactory() throws JMSException;
  /**
   * Returns default XATopicConnectionFactory
   * @returns the default XATopicConnectionFactory if any exists
   * @throws JMSException if the default factory cannot be created
   */	
  public XATopicConnectionFactory getDefaultXATopicConnectionFactory() throws JMSException;
  /**
   * Binds default connection factories.
   * @throws JMSException if the default factories cannot be created/bound
   */
  public void bindDefaults() throws JMSException;
	/**
	 * Binds destinations registered with the JMS service with their JNDI identities.
	 * @throws JMSException if the destination objects cannot be bound
	 */
	public void bindDestinations() throws JMSException;
  /**
   * Returns an instance of the JMSAdapter which connects to the backend JMS service
   * @return an instance of the JMSAdapter which connects to the backend JMS service
   * @throws JMSException if the instnace cannot be created
   */
  public JMSAdapter getJMSAdapter() throws JMSException;
  /**
   * Sets up a JMS related resource (like QueueConnectionFactory, TopicConnectionFactory etc.)
   * belonging to a component.
   * @param rmd the metadata instance retrieved from the DD for this resource
   * @return a wrapped connection factory
   * @throws JMSException if the resource cannot be setup
   */
  public ConnectionFactoryWrapper setupJMSConnectionFactoryResource (ResourceRefMetaData rmd) throws JMSException;
  /**
   * Builds the destination described by the metadata and returns it to the caller.
   */
  public Destination setupDestination(JmsDestinationMetaData jmDestinationMetaData) throws JMSException;
  public boolean removeDestination(String destinationJndiName, String type) throws JMSException;
}
