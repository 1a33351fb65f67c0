package jrun.jms.core.client;

import javax.jms.Queue;

/**
 * A queue of this provider, known by its name.
 */
public class JmsQueue extends JmsDestination implements Queue {

  /**
   * Used when the queue is read back from a stream.
   */
  public JmsQueue() {
  }

  public JmsQueue(String name) {
    super(name);
  }

  public String getQueueName() {
    return getName();
  }
}
