package jrun.naming;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jrun.security.JRunSecurityManager;
import jrun.security.SecurityContext;

/**
 * Naming for the server's own code: initial contexts on the naming of this VM, and the server
 * identity to look things up under where a Java security manager is installed.
 */
public class JndiSecurityHelper {

  /** An initial context on the naming of this VM; env, if any, adds to the settings. */
  public static Context getInitialContext(Hashtable env) throws NamingException {
    Hashtable props = new Hashtable();
    props.put(Context.INITIAL_CONTEXT_FACTORY, JRunContextFactory.class.getName());
    // URL context factories for schemes such as "java:" are looked for under jrun.naming.
    props.put(Context.URL_PKG_PREFIXES, "jrun.naming");
    // Forces the local naming in JRunContextFactory, never RMI.
    props.put(JRunContextFactory.LOCAL, "true");
    // Added last, so env overrides these settings, jrun.naming.local included.
    if (env != null)
      props.putAll(env);
    return new InitialContext(props);
  }

  public static boolean hasToUseServerIdentity() {
    return System.getSecurityManager() != null;
  }

  /** The server's identity, taken with the server's own permissions. */
  public static SecurityContext getServerIdentityPriveleged() throws Exception {
    try {
      // doPrivileged runs the lookup with this class's permissions, not those of the code calling
      // it.
      return (SecurityContext) AccessController.doPrivileged(new PrivilegedExceptionAction() {
        public Object run() throws Exception {
          return ((JRunSecurityManager) getInitialContext(null).lookup(JRunSecurityManager.JNDI_NAME))
              .getServerIdentity();
        }
      });
    } catch (PrivilegedActionException e) {
      // Unwrapped, so the caller sees the lookup's own exception.
      throw e.getException();
    }
  }
}
