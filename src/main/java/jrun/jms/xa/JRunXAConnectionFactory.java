package jrun.jms.xa;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

/**
 * Top level factory interface that provides a transactional view
 * for the connection factory.
 *  
 */
public interface JRunXAConnectionFactory extends Serializable, XAConnectionFactory, XATopicConnectionFactory {

    /**
     * See javax.jms.QueueConnectionFactory.createQueueConnection()
     * @throws JMSException, IllegalStateException if used in the wrong messaging domain
     */
    XAQueueConnection createXAQueueConnection() throws JMSException;

    /**
     * See javax.jms.TopicConnectionFactory.createTopicConnection()
     * @throws JMSException, IllegalStateException if used in the wrong messaging domain
     */
    XATopicConnection createXATopicConnection() throws JMSException;

    /**
     * See javax.jms.QueueConnectionFactory.createQueueConnection(String user, String password)
     * @throws JMSException, IllegalStateException if used in the wrong messaging domain
     */
    XAQueueConnection createXAQueueConnection(String user, String password) throws JMSException;

    /**
     * See javax.jms.TopicConnectionFactory.createTopicConnection(String user, String password)
     * @throws JMSException, IllegalStateException if used in the wrong messaging domain
     */
    XATopicConnection createXATopicConnection(String user, String password) throws JMSException;
	
}
