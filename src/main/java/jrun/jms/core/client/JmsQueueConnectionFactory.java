/*
 * Factory for queue connections that stamps each new connection with a freshly generated id, logs
 * that id at debug level and registers the connection with the factory. The plain JMS 1.1
 * createConnection calls delegate to the queue forms. Externalized state is prefixed with a
 * version number that readExternal checks before letting the superclass read the rest.
 */
package jrun.jms.core.client;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Referenceable;

import jrun.jms.core.util.UUID;

import solberel.util.RB;

public class JmsQueueConnectionFactory
  extends JmsConnectionFactory
  implements QueueConnectionFactory, Externalizable, javax.naming.Referenceable {

  static final long serialVersionUID = 1L;

  /**
   * Externalizable needs a public no-argument constructor to rebuild the object before
   * readExternal runs.
   */
  public JmsQueueConnectionFactory(){}

  /**
   * Construct a connection factory using the specified JNDI name and
   * environment.
   *
   * @param jndiName The JNDI name of the connection factory.
   * @param env      The environment of the connection factory.
   */
  public JmsQueueConnectionFactory(String jndiName, Hashtable env) {
    super(jndiName, env);
  }

  public QueueConnection createQueueConnection() throws JMSException {
    JmsQueueConnection con = null;
    // A new id per call, so no two connections from this factory share one.
    String connectionId = UUID.next();
    getLogger().logDebug(RB.getString(this, "jms.qconnfactory.GeneratedConnectionId", connectionId));
    con = new JmsQueueConnection(this, connectionId);
    // The connection is registered before it is returned to the caller.
    addConnection(con);
    return con;
  }

  public QueueConnection createQueueConnection(String userName, String password)
                                                          throws JMSException {
    JmsQueueConnection con = null;
    String connectionId = UUID.next();
    getLogger().logDebug(RB.getString(this, "jms.qconnfactory.GeneratedConnectionId", connectionId));
    con = new JmsQueueConnection(this, connectionId, userName, password);
    addConnection(con);
    return con;
  }

  // JMS 1.1: a plain connection of this factory is a queue connection
  public javax.jms.Connection createConnection() throws JMSException {
    return createQueueConnection();
  }

  public javax.jms.Connection createConnection(String userName, String password) throws JMSException {
    return createQueueConnection(userName, password);
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // The version marker must be written before the superclass state, because readExternal reads
    // it first.
    out.writeLong(1L);
    super.writeExternal(out);
  } // writeExternal()

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
      long version = in.readLong();
      // Only version 1 is understood; any other value ends the read with an IOException.
      if (version == 1L) {
        super.readExternal(in);
      } else {
        throw new IOException(RB.getString(this, "jms.qconnfactory.VersionNotSupported", String.valueOf(version)));
      }
  } // readExternal()
}
