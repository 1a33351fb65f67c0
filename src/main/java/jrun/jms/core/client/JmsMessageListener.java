package jrun.jms.core.client;

import java.util.Vector;

import javax.jms.MessageListener;

/**
 * Extends the basic MessageListener to provide a method for processing
 * multiple waiting messages.
 */
public interface JmsMessageListener extends MessageListener{

  /**
   * Invoked when multiple messages are available for this listener.
   *
   * @param messages    A vector of the messages to be processed.
   */
	
  public void onMessages(Vector messages);

}
