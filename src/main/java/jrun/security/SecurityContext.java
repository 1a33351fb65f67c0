package jrun.security;

import java.util.LinkedList;

/**
 * What the server knows of an authenticated caller: its id, its principal and, per thread, the
 * stack of run-as identities taken on by the beans it has called.
 */
public class SecurityContext {

  private Object securityId;
  private SimplePrincipal callerPrincipal;
  /**
   * One run-as stack per thread, so nested calls on different threads do not mix. Each entry is an
   * array of {run-as identity, caller}, with the newest entry first.
   */
  private ThreadLocal runAs = new ThreadLocal() {
    protected Object initialValue() {
      return new LinkedList();
    }
  };

  public SecurityContext(Object securityId, SimplePrincipal callerPrincipal) {
    this.securityId = securityId;
    this.callerPrincipal = callerPrincipal;
  }

  public Object getSecurityId() {
    return securityId;
  }

  /** The caller of the current bean: the principal the last run-as was entered with, else the user. */
  public SimplePrincipal getCallerPrincipal() {
    LinkedList stack = (LinkedList) runAs.get();
    // Index 1 is the caller the innermost run-as was entered with.
    return stack.isEmpty() ? callerPrincipal : ((SimplePrincipal[]) stack.getFirst())[1];
  }

  public boolean isRunAs() {
    return !((LinkedList) runAs.get()).isEmpty();
  }

  /** The run-as identity calls are made under now, or null. */
  public SimplePrincipal getRunAsPrincipal() {
    LinkedList stack = (LinkedList) runAs.get();
    return stack.isEmpty() ? null : ((SimplePrincipal[]) stack.getFirst())[0];
  }

  /**
   * Enters a run-as for a bean called by caller: the role, or if role is null, the run-as
   * identity already in force.
   */
  public void addRunAs(String role, SimplePrincipal caller) {
    // With a null role and an empty stack, the identity pushed is null.
    SimplePrincipal identity = role == null ? getRunAsPrincipal()
        : new SimplePrincipal(role, SimplePrincipal.ROLE, caller.getRealPrincipal());
    ((LinkedList) runAs.get()).addFirst(new SimplePrincipal[] {identity, caller});
  }

  /**
   * Must pair with each addRunAs on the same thread. On an empty stack, LinkedList.removeFirst
   * throws NoSuchElementException.
   */
  public void removeRunAs() {
    ((LinkedList) runAs.get()).removeFirst();
  }
}
