/*
 * Ties a temporary topic to the session that made it, so publishers can find its owning connection
 * and delete() can drop it from both.
 */
package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
 * A topic created by a session for the life of its connection.
 */
public class JmsTemporaryTopic extends JmsTopic implements TemporaryTopic, JmsTemporaryDestination {

  /**
   * Transient, so a deserialized copy has no session and getOwningConnection() gives null.
   */
  private transient JmsSession m_session;

  public JmsTemporaryTopic() {
  }

  JmsTemporaryTopic(JmsSession session, String name) {
    super(name);
    m_session = session;
  }

  public JmsConnection getOwningConnection() {
    return m_session == null ? null : m_session.getConnection();
  }

  public void delete() throws JMSException {
    getOwningConnection().deleteTemporaryDestination(this);
    m_session.deleteTemporaryDestination(this);
  }
}
