package jrun.jms.core;

/**
 * Implemented by objects that take part in an orderly shutdown.
 */
public interface Disposable {
  /**
   * @return if false, there are pending activities.
   */
  boolean tryDisposing();
  /**
   * @return if true we can dispose
   */
  public boolean canDispose();
  /**
   * Releases the object.
   */
  void dispose();
}
