/*
 * Builds topic connections, each with a fresh UUID.next() id and optionally a user name and
 * password, and registers each with the factory through addConnection. The generic
 * createConnection calls give the same topic connections. The serialized form is a version number,
 * 1, ahead of the base factory's fields, and reading any other version fails with an IOException.
 */
package jrun.jms.core.client;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import jrun.jms.core.util.UUID;

import solberel.util.RB;

/**
 * Creates topic connections to the server reached by the named server stub class.
 */
public class JmsTopicConnectionFactory extends JmsConnectionFactory
  implements TopicConnectionFactory, Externalizable {

  static final long serialVersionUID = 1L;

  public JmsTopicConnectionFactory() {
  }

  /**
   * @param className the server stub class the connections go through
   * @param env       its environment
   */
  public JmsTopicConnectionFactory(String className, Hashtable env) {
    super(className, env);
  }

  public TopicConnection createTopicConnection() throws JMSException {
    JmsTopicConnection con = new JmsTopicConnection(this, UUID.next());
    addConnection(con);
    return con;
  }

  public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
    JmsTopicConnection con = new JmsTopicConnection(this, UUID.next(), userName, password);
    addConnection(con);
    return con;
  }

  public Connection createConnection() throws JMSException {
    return createTopicConnection();
  }

  public Connection createConnection(String userName, String password) throws JMSException {
    return createTopicConnection(userName, password);
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // The version tag that readExternal checks; the two have to change together if the layout
    // changes.
    out.writeLong(1L);
    super.writeExternal(out);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    long version = in.readLong();
    // A stream tagged 2, for example, throws here instead of being read with the wrong layout.
    if (version == 1L) {
      super.readExternal(in);
    } else {
      throw new IOException(RB.getString(this, "jms.tconnfactory.VersionNotSupported", String.valueOf(version)));
    }
  }
}
