package jrun.security;

/**
 * The security id the current thread calls with: the key of its SecurityContext in the
 * JRunSecurityManager, carried along with each invocation.
 */
public class JRunClientSecurityContext {

  /**
   * Held per thread, so concurrent callers each carry their own id. get returns null on a thread
   * that has not set one.
   */
  private static final ThreadLocal securityID = new ThreadLocal();

  public static Object getSecurityID() {
    return securityID.get();
  }

  public static void setSecurityID(Object id) {
    securityID.set(id);
  }
}
