package jrun.jms.xa;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XASession;
import javax.jms.XATopicConnection;

import jrun.jms.wrapper.enterprise.ConnectionWrapper;

/**
 * Combines the queue and topic XA connection views with the wrapper contract, so one object can
 * serve either domain.
 */
public interface JRunXAConnection extends ConnectionWrapper, XAQueueConnection, XATopicConnection {

    /**
     * Sets up JRunXAConnection to handle callback for a particular
     * XASession.
     * @throws JMSException
     */
    void onSessionClose(XASession session) throws JMSException;
}
