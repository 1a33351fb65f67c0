/*
 * Static entry points for the server, connection and session stubs; as written, each method
 * ignores its argument and returns null without throwing, so callers get no stub object from it.
 */
package jrun.jms.core.client;

import javax.jms.JMSException;

public final class JmsClientStubFactory {
    public static JmsServerStubIfc createJmsServerStub() throws JMSException {
        return null;
    }

    public static JmsConnectionStubIfc createJmsConnectionStub(String clientID) throws JMSException {
        return null;
    }

    public static JmsSessionStubIfc createJmsSessionStub(String id) throws JMSException {
        return null;
    }

    private static final String SERVER_CLASS     = "org.exolab.jms.server.rmi.RemoteJmsServerIfc";
    private static final String CONNECTION_CLASS = "org.exolab.jms.server.rmi.RemoteJmsServerConnectionIfc";
    private static final String SESSION_CLASS    = "org.exolab.jms.server.rmi.RemoteJmsServerSessionIfc";
 }
