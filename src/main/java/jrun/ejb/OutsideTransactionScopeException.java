package jrun.ejb;

/**
 * Thrown when a container-managed relationship collection is used outside the transaction it was
 * got in; the transaction interceptors treat it as an application exception.
 */
public class OutsideTransactionScopeException extends RuntimeException
{
  /**
   * Unchecked, so collection methods throw it without declaring it.
   */
  public OutsideTransactionScopeException(String message)
  {
    super(message);
  }
}
