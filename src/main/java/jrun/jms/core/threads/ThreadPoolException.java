/*
 * Builds messages for thread pool failures from a message key and a pool name. A null name is
 * replaced by the text for key ThreadPoolException.NoNameSpecified. The one-argument form always
 * uses the UnknownException key, and the three-argument form also keeps a root cause.
 */
package jrun.jms.core.threads;

import jrun.jms.core.util.JMSCoreException;

import solberel.util.RB;

/**
 * Exception is used when anything untoward happens to one of the
 * thread pools that have been created.
 */
public class ThreadPoolException extends JMSCoreException {
  // resource keys
  public final static String
      PoolAlreadyExistsMsgKey = "ThreadPoolException.PoolAlreadyExists";

  public ThreadPoolException() {
    super();
  }

  /**
   * The root cause is passed to the superclass together with the formatted text.
   */
  public ThreadPoolException(String key, String thread_pool_name,
                             Throwable rootCause) {
    super(
        RB.getString(
        ThreadPoolException.class,
        key,
        thread_pool_name == null ?
        RB.getString(
            ThreadPoolException.class,
            "ThreadPoolException.NoNameSpecified") : thread_pool_name),
        rootCause);
  }

  public ThreadPoolException(String key, String thread_pool_name) {
    super(
        RB.getString(
        ThreadPoolException.class,
        key,
        thread_pool_name == null ?
        RB.getString(
            ThreadPoolException.class,
            "ThreadPoolException.NoNameSpecified") : thread_pool_name));
  }

  /**
   * Thrown by ThreadPoolManagerService when no pool is found under the given name, either on
   * lookup or on removal.
   */
  public ThreadPoolException(String thread_pool_name) {
    super(
        RB.getString(
        ThreadPoolException.class,
        "ThreadPoolException.UnknownException",
        thread_pool_name == null ?
        RB.getString(
            ThreadPoolException.class,
            "ThreadPoolException.NoNameSpecified") : thread_pool_name));
  }
}
