package jrun.jms.core.client;

import java.util.Hashtable;

import javax.jms.JMSException;

import solberel.util.RB;

public final class JmsClientStubFactory {
    /**
     * A stub of the RMI transport, reaching the server through the naming the system
     * properties name (java.naming.provider.url).
     */
    public static JmsServerStubIfc createJmsServerStub() throws JMSException {
        Hashtable env = new Hashtable();
        env.put("jndi-props", new Hashtable(System.getProperties()));
        try {
            return (JmsServerStubIfc) Class.forName(SERVER_CLASS).getConstructor(new Class[] {Hashtable.class})
                .newInstance(new Object[] {env});
        } catch (Exception e) {
            throw new JMSException(RB.getString(JmsClientStubFactory.class, "jms.cf.CreateProxyFailed", e.toString()));
        }
    }

    public static JmsConnectionStubIfc createJmsConnectionStub(String clientID) throws JMSException {
        return createJmsServerStub().createConnection(clientID);
    }

    public static JmsSessionStubIfc createJmsSessionStub(String id) throws JMSException {
        return null;
    }

    // the RMI transport's stub; its connections and sessions are proxies of these interfaces
    private static final String SERVER_CLASS     = "jrun.jms.core.client.rmi.RmiJmsServerStub";
    private static final String CONNECTION_CLASS = "jrun.jms.core.client.JmsConnectionStubIfc";
    private static final String SESSION_CLASS    = "jrun.jms.core.client.JmsSessionStubIfc";
 }
