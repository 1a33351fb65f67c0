package solberel.kernel;

/**
 * Failure of a service.
 */
public class ServiceException extends Exception {

  /**
   * Carries only a message; no cause is kept.
   */
  public ServiceException(String message) {
    super(message);
  }
}
