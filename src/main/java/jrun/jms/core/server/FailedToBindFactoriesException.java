package jrun.jms.core.server;

/**
 * Thrown when a transport cannot bind its connection factories.
 */
public class FailedToBindFactoriesException extends Exception {

  public FailedToBindFactoriesException() {
  }

  /**
   * Callers pass the cause's text, as RmiJmsServer passes e.toString().
   */
  public FailedToBindFactoriesException(String message) {
    super(message);
  }
}
