/*
 * Checked exception for descriptor failures; getRootCause returns the wrapped cause, or this
 * exception when there is none.
 */
package solberel.xml;

import solberel.util.ExceptionWrapper;

/**
 * Failure to read, bind or write an XML descriptor.
 */
public class MetaDataException extends Exception implements ExceptionWrapper {

  public MetaDataException(String message) {
    super(message);
  }

  public MetaDataException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * The message is the cause's toString, or "null" when the cause is null.
   */
  public MetaDataException(Throwable cause) {
    super(String.valueOf(cause), cause);
  }

  public Throwable getRootCause() {
    return getCause() == null ? this : getCause();
  }
}
