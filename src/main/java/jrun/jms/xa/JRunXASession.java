package jrun.jms.xa;

import javax.jms.JMSException;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;

import jrun.jms.wrapper.enterprise.SessionWrapper;

/**
 * One type covers plain, queue and topic XA sessions so the connection can hand out a single
 * implementation.
 */
public interface JRunXASession extends SessionWrapper, XASession, XAQueueSession, XATopicSession {

	/**
     * Tells JRunXASessionImpl JTA transaction has completed and any
     * XA resources may return to the pool.
     * @throws JMSException
     */
	void cleanUpSession()throws JMSException;
}
