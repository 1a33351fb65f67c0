/*
 * Wraps a provider ConnectionFactory and returns JRunXAConnectionImpl wrappers around the
 * connections it creates, bound to one messaging domain chosen at construction. The generic and
 * non-XA create methods all delegate to the four XA-specific ones. Queue creation works only when
 * m_ptpDomain is true, and topic creation only when it is false. A call in the wrong domain logs a
 * localized message and throws javax.jms.IllegalStateException. The wrapped factory must implement
 * QueueConnectionFactory or TopicConnectionFactory to match the flag, otherwise the cast throws
 * ClassCastException.
 */
package jrun.jms.xa;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XATopicConnection;

import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * Wraps a provider connection factory in a JMS XA layer
 *  
 */
public class JRunXAConnectionFactoryImpl implements JRunXAConnectionFactory {
	/**
	 * Provider factory, cast to the queue or topic factory interface according to m_ptpDomain.
	 */
	private ConnectionFactory m_cf;
	/**
	 * Fixed at construction; decides which create methods succeed and which throw.
	 */
	private boolean m_ptpDomain;

	/**
	 * Constructs a new instance
	 * @param cf wrapped provider factory
	 * @param ptpDomain true for the point-to-point (queue) domain, false for publish/subscribe
	 */
	public JRunXAConnectionFactoryImpl(ConnectionFactory cf, boolean ptpDomain) {
		super();
		m_cf = cf;
		m_ptpDomain = ptpDomain;
	}

	/* (non-Javadoc)
	 * @see javax.jms.QueueConnectionFactory#createQueueConnection()
	 */
	public QueueConnection createQueueConnection() throws JMSException {
		// Plain connection requests also get the XA wrapper, so callers always receive a
		// JRunXAConnectionImpl.
		return this.createXAQueueConnection();
	}

	/* (non-Javadoc)
	 * @see javax.jms.XAQueueConnectionFactory#createXAQueueConnection()
	 */
	public XAQueueConnection createXAQueueConnection() throws JMSException {
        QueueConnection _qc = null;
        JRunXAConnectionImpl _xaqc = null;
        // Only a point-to-point factory may create queue connections; a publish/subscribe factory
        // takes the else branch.
        if (m_ptpDomain) {
	        _qc = ((QueueConnectionFactory)m_cf).createQueueConnection();
	        _xaqc = new JRunXAConnectionImpl(_qc);
        }
        else {
            // The message comes from the resource bundle key and is logged before it is thrown, so
            // it appears in the log even if the caller catches the exception.
            String _error = RB.getString(this, "jms.invalid.operation");
            LoggerService.createDefaultLogger().logError(_error);
            throw new javax.jms.IllegalStateException(_error);
        }
        return _xaqc;
	}

	/* (non-Javadoc)
	 * @see javax.jms.TopicConnectionFactory#createTopicConnection()
	 */
	public TopicConnection createTopicConnection() throws JMSException {
		return this.createXATopicConnection();
	}

	/* (non-Javadoc)
	 * @see javax.jms.XATopicConnectionFactory#createXATopicConnection()
	 */
	public XATopicConnection createXATopicConnection() throws JMSException {
		TopicConnection _tc = null;
		JRunXAConnectionImpl _xatc = null;
		// Mirror of the queue check: topic connections are allowed only when the factory is not
		// point-to-point.
		if (!m_ptpDomain) {
		    _tc = ((TopicConnectionFactory)m_cf).createTopicConnection();
		    _xatc = new JRunXAConnectionImpl(_tc);
		}
		else {
		 	String _error = RB.getString(this, "jms.invalid.operation");
            LoggerService.createDefaultLogger().logError(_error);
			throw new javax.jms.IllegalStateException(_error);
		} 
		 return _xatc;
	}

	/* (non-Javadoc)
	 * @see javax.jms.QueueConnectionFactory#createQueueConnection(java.lang.String, java.lang.String)
	 */
	public QueueConnection createQueueConnection(String user, String password) throws JMSException {
		return this.createXAQueueConnection(user, password);
	}

	/* (non-Javadoc)
	 * @see javax.jms.XAQueueConnectionFactory#createXAQueueConnection(java.lang.String, java.lang.String)
	 */
	public XAQueueConnection createXAQueueConnection(String user, String password) throws JMSException {
		QueueConnection _qc = null;
		JRunXAConnectionImpl _xaqc = null;
		if (m_ptpDomain) {
			// The credentials go to the provider factory unchanged.
			_qc = ((QueueConnectionFactory)m_cf).createQueueConnection(user, password);
			_xaqc = new JRunXAConnectionImpl(_qc);
		}
		else {
		    String _error = RB.getString(this, "jms.invalid.operation");
   			LoggerService.createDefaultLogger().logError(_error);
	        throw new javax.jms.IllegalStateException(_error);
		}
		return _xaqc;
	}

	/* (non-Javadoc)
	 * @see javax.jms.TopicConnectionFactory#createTopicConnection(java.lang.String, java.lang.String)
	 */
	public TopicConnection createTopicConnection(String user, String password) throws JMSException {
		return this.createXATopicConnection(user, password);
	}

	/* (non-Javadoc)
	 * @see javax.jms.XATopicConnectionFactory#createXATopicConnection(java.lang.String, java.lang.String)
	 */
	public XATopicConnection createXATopicConnection(String user, String password) throws JMSException {
		TopicConnection _tc = null;
		JRunXAConnectionImpl _xatc = null;
		if (!m_ptpDomain) {
            _tc = ((TopicConnectionFactory)m_cf).createTopicConnection(user, password);
            _xatc = new JRunXAConnectionImpl(_tc);
        }
        else {
            String _error = RB.getString(this, "jms.invalid.operation");
			LoggerService.createDefaultLogger().logError(_error);
            throw new javax.jms.IllegalStateException(_error);
        }
		return _xatc;
	}

	/**
	 * A connection of the factory's domain.
	 */
	public XAConnection createXAConnection() throws JMSException {
		// The cast gives both branches of the conditional a common type. For example, a factory
		// built with ptpDomain=true always takes the queue path here.
		return m_ptpDomain ? (XAConnection) createXAQueueConnection() : createXATopicConnection();
	}

	public XAConnection createXAConnection(String user, String password) throws JMSException {
		return m_ptpDomain ? (XAConnection) createXAQueueConnection(user, password) : createXATopicConnection(user, password);
	}

	/**
	 * Generic JMS 1.1 entry point, still bound to the factory's domain through createXAConnection.
	 */
	public Connection createConnection() throws JMSException {
		return createXAConnection();
	}

	public Connection createConnection(String user, String password) throws JMSException {
		return createXAConnection(user, password);
	}
}
