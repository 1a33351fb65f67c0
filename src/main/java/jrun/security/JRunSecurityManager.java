package jrun.security;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jrun.naming.JndiSecurityHelper;
import jrun.security.metadata.JRunUsersMetaData;
import jrun.security.metadata.RoleMetaData;
import jrun.security.metadata.UserMetaData;
import solberel.kernel.ServiceAdapter;
import solberel.util.ContextUtil;
import solberel.util.RB;

/**
 * The JRunSecurityManager service: authenticates the users of the server's
 * SERVER-INF/jrun-users.xml, keeps a SecurityContext for each security id it gives out, and
 * answers whether a principal is in a role. Bound at service/JRunSecurityManager.
 */
public class JRunSecurityManager extends ServiceAdapter implements JRunSecurityManagerMBean {

  public static final String ANONYMOUS = "Anonymous";
  public static final String JNDI_NAME = "service/JRunSecurityManager";
  public static final String USERS_FILE = "jrun-users.xml";

  private JRunUsersMetaData users;
  private Map contexts = new HashMap();
  private SecurityContext serverIdentity;

  public JRunSecurityManager getJRunSecurityManager() {
    return this;
  }

  public void init() throws Exception {
    // The server root comes from the JRunServer service, which must already be findable when this
    // service initializes.
    String root = (String) invokeMethod(findObjectInstance("JRunServer").getObjectName(), "getServerRootDirectory", null, null);
    users = new JRunUsersMetaData();
    users.importXML(new File(new File(root, "SERVER-INF"), USERS_FILE));
    // Anonymous is keyed by its plain name, not by a generated id, so
    // getSecurityContext(ANONYMOUS) finds it after init.
    contexts.put(ANONYMOUS, new SecurityContext(ANONYMOUS, new SimplePrincipal(ANONYMOUS)));
    // Created after the users are loaded and named after this service. Its id is generated like
    // any login's.
    serverIdentity = newContext(new SimplePrincipal(getName()));
    super.init();
  }

  public void start() throws Exception {
    // Bound in start, not in init, so the manager can be looked up only once it has started.
    // rebind replaces any earlier binding.
    ContextUtil.rebind(JndiSecurityHelper.getInitialContext(null), JNDI_NAME, this);
    super.start();
  }

  /**
   * Synchronized because contexts is a plain HashMap shared with getSecurityContext. The id is the
   * name, "@" and a random UUID, e.g. "alice@" plus a UUID, so two logins of one user get distinct
   * ids.
   */
  private synchronized SecurityContext newContext(SimplePrincipal principal) {
    SecurityContext sc = new SecurityContext(principal.getName() + "@" + java.util.UUID.randomUUID(), principal);
    contexts.put(sc.getSecurityId(), sc);
    return sc;
  }

  /**
   * Checks the user's password (encrypted first when the file says encryption) against
   * jrun-users.xml and returns the security id the user is to call with; throws
   * SecurityException if they do not match.
   */
  public Object authenticate(String userName, String password) {
    UserMetaData user = users.getUser(userName);
    // If encryption fails, password becomes null. It then cannot equal the stored password, so the
    // login fails rather than comparing plain text.
    try {
      if (users.isEncryption())
        password = new JRunCrypterImpl().encrypt(password);
    } catch (Exception e) {
      password = null;
    }
    // An unknown user and a wrong password raise the same SecurityException.
    if (user == null || !user.getPassword().equals(password))
      throw new SecurityException(RB.getString(this, "JRunSecurityManager.AuthenticationFailed", userName));
    // Each successful login adds a new context to the map.
    return newContext(new SimplePrincipal(userName)).getSecurityId();
  }

  /** The context of a security id, or null if the id was not given out here. */
  public synchronized SecurityContext getSecurityContext(Object securityId) {
    return (SecurityContext) contexts.get(securityId);
  }

  /** The identity the server acts under itself. */
  public SecurityContext getServerIdentity() {
    return serverIdentity;
  }

  private boolean isUserInRole(String userName, String roleName) {
    RoleMetaData role = users.getRole(roleName);
    // A role missing from the file, or with no user list, holds no one.
    return role != null && role.getUserNameList() != null && role.getUserNameList().contains(userName);
  }

  /** True if the user behind the principal has one of the roles. */
  public boolean isPrincipalInRole(SimplePrincipal principal, Collection roles, Object context) {
    // Checks the real principal's name, so a run-as role principal is judged as the user behind
    // it. An empty roles collection gives false.
    for (Iterator i = roles.iterator(); i.hasNext();)
      if (isUserInRole(principal.getRealPrincipal().getName(), (String) i.next()))
        return true;
    return false;
  }

  /** True if a user of the role principal's role also has one of the permitted roles. */
  public boolean checkSharedPrincipals(Collection permissions, SimplePrincipal rolePrincipal) {
    RoleMetaData role = users.getRole(rolePrincipal.getName());
    if (role == null || role.getUserNameList() == null)
      return false;
    // True at the first user of the role who holds any permitted role.
    for (Iterator i = role.getUserNames(); i.hasNext();)
      if (isPrincipalInRole(new SimplePrincipal((String) i.next()), permissions, null))
        return true;
    return false;
  }

  /** The user a run-as role stands for: the first user the role has, else the role principal itself. */
  public SimplePrincipal getRunAsIdentityPrincipal(SimplePrincipal rolePrincipal) {
    RoleMetaData role = users.getRole(rolePrincipal.getName());
    List names = role == null ? null : role.getUserNameList();
    // For example, a role listing "bob" then "carol" yields principal "bob". An unknown role or
    // one with no users yields rolePrincipal unchanged.
    return names == null || names.isEmpty() ? rolePrincipal : new SimplePrincipal((String) names.get(0));
  }
}
