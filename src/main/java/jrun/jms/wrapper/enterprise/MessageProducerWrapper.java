package jrun.jms.wrapper.enterprise;

import javax.jms.QueueSender;
import javax.jms.TopicPublisher;

/**
 * Common interface for MessageProducer. <br>
 * Sole purpose is to maintain contol over object lifecycle.
 * 
 */
public interface MessageProducerWrapper extends MessageProcessorWrapper, QueueSender, TopicPublisher
{
    
}
