package jrun.jms.core.client;

/**
 * A destination that lives as long as the connection that created it.
 */
public interface JmsTemporaryDestination {
  /**
   * @return the creating connection, or null where the destination was passed on to another VM.
   */
  JmsConnection getOwningConnection();
}
