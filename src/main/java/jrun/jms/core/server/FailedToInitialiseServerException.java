package jrun.jms.core.server;

/**
 * Thrown when a transport cannot get ready.
 */
public class FailedToInitialiseServerException extends Exception {

  public FailedToInitialiseServerException() {
  }

  /**
   * The transports pass a resource string with host:port and the cause.
   */
  public FailedToInitialiseServerException(String message) {
    super(message);
  }
}
