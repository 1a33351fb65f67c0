package jrun.jms.core.client;

import javax.jms.Topic;

/**
 * A topic of this provider, known by its name.
 */
public class JmsTopic extends JmsDestination implements Topic {

  public JmsTopic() {
  }

  public JmsTopic(String name) {
    super(name);
  }

  /**
   * The JMS topic name is the destination name.
   */
  public String getTopicName() {
    return getName();
  }
}
