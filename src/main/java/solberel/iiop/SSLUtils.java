/*
 * Builds the key manager and trust manager factories for IIOP over SSL from store files named by
 * system properties, using the platform's default algorithms and key store type, and installs them
 * in the socket factory.
 */
package solberel.iiop;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Loads the key store and trust store named by the javax.net.ssl properties (see
 * ORBManagerDelegateImpl) and hands their factories to IIOPSSLSocketFactory.
 */
public class SSLUtils {
  public static synchronized void initKeyStore() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "changeit").toCharArray();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(load(System.getProperty("javax.net.ssl.keyStore"), password), password);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // When no trust store password is set, the key store password is used for the trust store too.
    tmf.init(load(System.getProperty("javax.net.ssl.trustStore"),
        System.getProperty("javax.net.ssl.trustStorePassword", new String(password)).toCharArray()));
    IIOPSSLSocketFactory.setFactories(kmf, tmf);
  }

  private static KeyStore load(String file, char[] password) throws Exception {
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    // An unset file property gives a null name here, and opening it throws, so initKeyStore fails.
    InputStream in = new FileInputStream(file);
    try {
      ks.load(in, password);
    } finally {
      in.close();
    }
    return ks;
  }
}
