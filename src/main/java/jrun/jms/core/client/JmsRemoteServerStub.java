package jrun.jms.core.client;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.rmi.RemoteException;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import jrun.jms.core.kernel.JmsInvoker;

import solberel.util.RB;

/**
 * The server stub of clients in another VM: connections and sessions are proxies whose calls
 * go to the server over the transport's channels (one per connection and per session); the
 * listeners of the sessions are called back by the server through an invoker this VM exports.
 * A blocking receive is asked in steps, so that no call waits longer than the transport allows.
 */
public abstract class JmsRemoteServerStub implements JmsServerStubIfc {

  /**
   * Milliseconds. No single receive call to the server waits longer than this.
   */
  private static final long RECEIVE_STEP = 5000;

  private ExceptionListener m_listener;
  /**
   * One invoker holds the listeners of all sessions of this stub. It is exported at most once,
   * when the first listener is set.
   */
  private JmsInvoker m_callbacks = new JmsInvoker();
  private Object m_address;

  protected abstract JmsInvoker.Channel openChannel() throws Exception;

  /**
   * Makes the invoker reachable from the server.
   * @return its address, as the server's transport takes it
   */
  protected abstract Object export(JmsInvoker callbacks) throws Exception;

  /**
   * The address of this VM on the way to the server at host:port.
   */
  protected static String localAddress(String host, int port) throws IOException {
    // Opens a real connection to host:port to learn which local interface leads there, then closes
    // it. It throws if the server cannot be reached.
    Socket probe = new Socket(host, port);
    try {
      return probe.getLocalAddress().getHostAddress();
    } finally {
      probe.close();
    }
  }

  public JmsConnectionStubIfc createConnection(String id) throws JMSException {
    return createConnection(id, null, null);
  }

  public JmsConnectionStubIfc createConnection(String id, String user, String password) throws JMSException {
    try {
      JmsInvoker.Channel channel = openChannel();
      // A request is {target, method name, parameter types, arguments}. "server" addresses the
      // server itself. The reply is the connection's id, used as the proxy's target from then on.
      Object connectionId = channel.call(new Object[] {"server", "createConnection",
          new Class[] {String.class, String.class, String.class}, new Object[] {id, user, password}});
      return (JmsConnectionStubIfc) new Forwarder(channel).proxy(JmsConnectionStubIfc.class, (String) connectionId);
    } catch (Exception e) {
      // Not reported to the exception listener: no connection existed yet.
      throw failed(e, false);
    }
  }

  public void setExceptionListener(ExceptionListener listener) {
    m_listener = listener;
  }

  /**
   * Tells the exception listener when the server could not be reached.
   */
  private JMSException failed(Exception e, boolean lost) {
    // A JMSException passes as it is and is never reported. Only IOException or RemoteException on
    // an existing connection reaches the listener.
    if (e instanceof JMSException)
      return (JMSException) e;
    JMSException failure = new JMSException(RB.getString(this, "jms.client.remote.Failed", e.toString()));
    failure.setLinkedException(e);
    if (lost && m_listener != null && (e instanceof IOException || e instanceof RemoteException))
      m_listener.onException(failure);
    return failure;
  }

  private synchronized Object address() throws Exception {
    if (m_address == null)
      m_address = export(m_callbacks);
    return m_address;
  }

  /**
   * Calls of a connection or a session, over its channel.
   */
  private class Forwarder extends JmsInvoker.Channel {
    private JmsInvoker.Channel m_channel;

    Forwarder(JmsInvoker.Channel channel) {
      m_channel = channel;
    }

    public Object call(Object[] request) throws Exception {
      return m_channel.call(request);
    }

    protected Object forward(String target, Method method, Object[] args) throws Exception {
      try {
        if (method.getName().equals("setMessageListener") && args[0] != null) {
          // A listener object cannot travel. It is kept here under the session's target, and the
          // server is sent this VM's invoker address instead. A null listener is forwarded as it
          // is.
          m_callbacks.register(target, args[0], JmsMessageListener.class);
          args = new Object[] {address()};
        }
        // A wait of 0 or more is asked in steps. -1 (no wait) is a single call.
        if (method.getName().equals("receiveMessage") && ((Long) args[1]).longValue() >= 0)
          return receive(target, method, ((Long) args[1]).longValue(), args);
        Object result = super.forward(target, method, args);
        // Every session gets its own channel.
        if (method.getReturnType() == JmsSessionStubIfc.class)
          return new Forwarder(openChannel()).proxy(JmsSessionStubIfc.class, (String) result);
        // Only after the server accepted the close are the callbacks and the channel dropped.
        if (method.getName().equals("close")) {
          m_callbacks.unregister(target);
          m_channel.close();
        }
        return result;
      } catch (Exception e) {
        throw failed(e, true);
      }
    }

    private Object receive(String target, Method method, long wait, Object[] args) throws Exception {
      long end = System.currentTimeMillis() + wait;
      while (true) {
        // Wait 0 means no limit: steps of 5000 without end. Wait 12000 gives steps of 5000, 5000
        // and 2000, then step <= 0 returns null.
        long step = wait == 0 ? RECEIVE_STEP : Math.min(RECEIVE_STEP, end - System.currentTimeMillis());
        if (step <= 0)
          return null;
        long start = System.currentTimeMillis();
        // args[0] is the consumer's client id. Only the wait changes between steps.
        Object message = super.forward(target, method, new Object[] {args[0], new Long(step)});
        // back before its time: the consumer was closed
        if (message != null || System.currentTimeMillis() - start < step)
          return message;
      }
    }
  }
}
