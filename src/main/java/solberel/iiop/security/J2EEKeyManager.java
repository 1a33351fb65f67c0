/*
 * Wraps an X509KeyManager and passes each of its six calls straight to it, so alias choices,
 * certificate chains and private keys for both the client and server sides come unchanged from the
 * wrapped manager.
 */
package solberel.iiop.security;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/** The key manager of the client side of IIOP over SSL: hands on to the key store's manager. */
public class J2EEKeyManager implements X509KeyManager {
  /**
   * The manager every call is forwarded to; the constructor sets it and nothing replaces it.
   */
  private X509KeyManager mgr;

  public J2EEKeyManager(X509KeyManager mgr) {
    this.mgr = mgr;
  }

  public String[] getClientAliases(String keyType, Principal[] issuers) {
    return mgr.getClientAliases(keyType, issuers);
  }

  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
    return mgr.chooseClientAlias(keyType, issuers, socket);
  }

  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return mgr.getServerAliases(keyType, issuers);
  }

  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    return mgr.chooseServerAlias(keyType, issuers, socket);
  }

  public X509Certificate[] getCertificateChain(String alias) {
    return mgr.getCertificateChain(alias);
  }

  public PrivateKey getPrivateKey(String alias) {
    return mgr.getPrivateKey(alias);
  }
}
