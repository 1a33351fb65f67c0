package solberel.util;

/**
 * An exception that carries the exception that caused it.
 */
public interface ExceptionWrapper {
  /**
   * exceptionToString treats null as having no root cause.
   */
  Throwable getRootCause();
}
