package jrun.jms.wrapper.enterprise;

import javax.jms.ConnectionFactory;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

/**
 * A connection factory handed to J2EE components, whose connections are ConnectionWrappers.
 */
public interface ConnectionFactoryWrapper extends WrapperFactory, QueueConnectionFactory, TopicConnectionFactory {

  /** The name the factory is bound under. */
  public String getJndiName();

  /** The provider's factory. */
  public ConnectionFactory getDelegate();
}
