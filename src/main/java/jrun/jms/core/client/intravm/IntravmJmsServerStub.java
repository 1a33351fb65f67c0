package jrun.jms.core.client.intravm;

import java.util.Hashtable;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import jrun.jms.core.client.JmsConnectionStubIfc;
import jrun.jms.core.client.JmsServerStubIfc;
import jrun.jms.core.server.JmsServerConnectionManager;

/**
 * The server stub of clients in the server's VM: the connection it hands out is the server's
 * connection object itself, and the sessions that one creates are the server's sessions, so
 * every call goes straight to the server.
 */
public class IntravmJmsServerStub implements JmsServerStubIfc {

  /**
   * env is not read; within the VM there is nothing to set up.
   */
  public IntravmJmsServerStub(Hashtable env) {
  }

  public JmsConnectionStubIfc createConnection(String id) throws JMSException {
    return createConnection(id, null, null);
  }

  public JmsConnectionStubIfc createConnection(String id, String user, String password) throws JMSException {
    // The server's connection manager makes the connection itself, with no transport in between.
    return JmsServerConnectionManager.instance().createConnection(id, user, password);
  }

  /**
   * A connection within the VM is never lost, so the listener is never called.
   */
  public void setExceptionListener(ExceptionListener listener) {
  }
}
