package jrun.naming;

import java.rmi.registry.LocateRegistry;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import solberel.util.RB;

/**
 * The initial context factory of the server's naming. In the server's VM, when
 * jrun.naming.local is "true" or no provider URL is given, the context is the naming of this VM;
 * otherwise it reaches the naming service at java.naming.provider.url ("host:port") over RMI.
 */
public class JRunContextFactory implements InitialContextFactory {

  public static final String LOCAL = "jrun.naming.local";

  public Context getInitialContext(Hashtable env) throws NamingException {
    String url = (String) env.get(Context.PROVIDER_URL);
    boolean noURL = url == null || url.trim().length() == 0;
    // String.valueOf takes a Boolean as well as a String and gives "null" for a missing value.
    // Without a URL, a running local naming is used.
    if ("true".equals(String.valueOf(env.get(LOCAL))) || noURL && NamingService.naming != null) {
      // jrun.naming.local forces the local naming, so this fails rather than falling back to RMI.
      if (NamingService.naming == null)
        throw new ConfigurationException(RB.getString(this, "JRunContextFactory.NotStarted"));
      return new JRunContext(NamingService.naming, "", env);
    }
    if (noURL)
      throw new ConfigurationException(RB.getString(this, "JRunContextFactory.NoProviderURL"));
    try {
      // Split at the last colon: "localhost:2908" gives host "localhost", port 2908. Any failure
      // here, a bad port included, becomes CommunicationException.
      int colon = url.lastIndexOf(':');
      RemoteNaming naming = (RemoteNaming) LocateRegistry.getRegistry(url.substring(0, colon).trim(),
          Integer.parseInt(url.substring(colon + 1).trim())).lookup(NamingService.BINDING);
      return new JRunContext(naming, "", env);
    } catch (Exception e) {
      NamingException ne = new CommunicationException(url);
      ne.setRootCause(e);
      throw ne;
    }
  }
}
