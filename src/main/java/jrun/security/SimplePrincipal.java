package jrun.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal of the server: a user, or a role ("ROLE") taken on as a run-as identity by the
 * user behind it, its real principal.
 */
public class SimplePrincipal implements Principal, Serializable {

  public static final String USER = "USER";
  public static final String ROLE = "ROLE";

  private String name;
  private String type;
  private Principal realPrincipal;

  public SimplePrincipal(String name) {
    this(name, USER, null);
  }

  public SimplePrincipal(String name, String type, Principal realPrincipal) {
    this.name = name;
    this.type = type;
    // A principal given no real principal is its own, so getRealPrincipal never returns null.
    this.realPrincipal = realPrincipal == null ? this : realPrincipal;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  /** The user behind this principal: itself for a user. */
  public Principal getRealPrincipal() {
    return realPrincipal;
  }

  /**
   * A user and a role of the same name are not equal. realPrincipal takes no part in equality.
   */
  public boolean equals(Object o) {
    return o instanceof SimplePrincipal && name.equals(((SimplePrincipal) o).name)
        && type.equals(((SimplePrincipal) o).type);
  }

  public int hashCode() {
    // Hashes the name only, which agrees with equals because equal principals share a name.
    return name.hashCode();
  }

  public String toString() {
    return name;
  }
}
