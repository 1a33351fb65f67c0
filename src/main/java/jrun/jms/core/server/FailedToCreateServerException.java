package jrun.jms.core.server;

/**
 * Thrown when no transport can be created.
 */
public class FailedToCreateServerException extends Exception {

  /**
   * Without a message, getMessage() returns null.
   */
  public FailedToCreateServerException() {
  }

  public FailedToCreateServerException(String message) {
    super(message);
  }
}
