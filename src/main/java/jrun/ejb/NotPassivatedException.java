package jrun.ejb;

/**
 * Thrown when a stateful session instance to activate has no passivated state (it was removed
 * or timed out).
 */
public class NotPassivatedException extends Exception
{
  public NotPassivatedException(String message)
  {
    // Carries only a message, with no cause.
    super(message);
  }
}
