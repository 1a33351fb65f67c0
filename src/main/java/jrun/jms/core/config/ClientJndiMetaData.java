/*
 * Holds the three settings a JNDI client needs and turns them into a Properties object for an
 * initial context. The factory and the URL package prefixes start at the JRun defaults, while the
 * provider URL stays null until it is set or until getJndiProperties first resolves it. Resolution
 * fills a missing URL from the local host name and the naming service's port. It then swaps the
 * host part for the result of NetUtil.resolveIP, keeping the unresolved text if that lookup fails.
 */
package jrun.jms.core.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.naming.Context;

import jrun.naming.NamingService;

import solberel.logger.LoggerService;
import solberel.util.NetUtil;
import solberel.xml.XMLMetaData;

public class ClientJndiMetaData extends XMLMetaData {
  public static final String INITIAL_CONTEXT_FACTORY = Context.INITIAL_CONTEXT_FACTORY;
  public static final String DEFAULT_INITIAL_CONTEXT_FACTORY = "jrun.naming.JRunContextFactory";
  public static final String PROVIDER_URL = Context.PROVIDER_URL;
  public static final String DEFAULT_PROVIDER_URL = "localhost:2908";
  public static final String DEFAULT_LOCALHOST = "localhost";
  public static final String URL_PKG_PREFIXES = Context.URL_PKG_PREFIXES;
  public static final String DEFAULT_URL_PKG_PREFIXES = "jrun.naming";
  private String initialContextFactory = DEFAULT_INITIAL_CONTEXT_FACTORY, providerUrl, urlPkgPrefixes = DEFAULT_URL_PKG_PREFIXES;

  public void setContextFactory(String factory) {
    initialContextFactory = factory;
  }

  public void setProviderUrl(String url) {
    providerUrl = url;
  }

  public void setUrlPkgPrefix(String pkgName) {
    urlPkgPrefixes = pkgName;
  }

  public String getContextFactory() {
    return initialContextFactory;
  }

  public String getProviderUrl() {
    return providerUrl;
  }

  public String getUrlPkgPrefixes() {
    return urlPkgPrefixes;
  }

  public Properties getJndiProperties() {
    Properties _jndiProps = new Properties();

    _jndiProps.put(INITIAL_CONTEXT_FACTORY, initialContextFactory);
    _jndiProps.put(PROVIDER_URL, resolveProviderUrl());
    _jndiProps.put(URL_PKG_PREFIXES, urlPkgPrefixes);

    return _jndiProps;
  }

  /**
   * Writes the computed default back into providerUrl, so after the first call getProviderUrl no
   * longer returns null; only the returned string carries the resolved host.
   */
  private String resolveProviderUrl() {
    String _resolvedUrl = null;
    if (providerUrl == null) {
      try {
        providerUrl = (new StringBuffer()).append(InetAddress.getLocalHost().getHostName()).append(':').append(NamingService.getServerPort()).toString();
      }
      catch (UnknownHostException uhe) {
        LoggerService.createDefaultLogger().logError(uhe);
        // If the local host name cannot be found, falls back to localhost with the same naming
        // service port.
        providerUrl = (new StringBuffer()).append(DEFAULT_LOCALHOST).append(':').append(NamingService.getServerPort()).toString();
      }
    }
    try {
      // A URL without a colon is a host name alone.
      int _colon = providerUrl.indexOf(":") < 0 ? providerUrl.length() : providerUrl.indexOf(":");
      String _host = providerUrl.substring(0, _colon);
      // Example: with providerUrl "myhost:2908" the host is "myhost", and the suffix ":2908" is
      // appended unchanged after the resolved host.
      _resolvedUrl = (new StringBuffer()).append(NetUtil.resolveIP(_host)).append(providerUrl.substring(_colon)).toString();
    }
    catch (UnknownHostException uhe) {
      LoggerService.createDefaultLogger().logError(uhe);
      _resolvedUrl = providerUrl;
    }
    return _resolvedUrl;
  }
}
