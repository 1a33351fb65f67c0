package jrun.jms.wrapper.enterprise;

import javax.jms.QueueReceiver;
import javax.jms.TopicSubscriber;

/**
 * Common interface for MessageConsumer. <br>
 * Sole purpose is to maintain contol over object lifecycle.
 * 
 */
public interface MessageConsumerWrapper extends TopicSubscriber, QueueReceiver
{
    
}
