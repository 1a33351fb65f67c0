/*
 * Supplies the ORB with server and client sockets, choosing an SSL socket or a plain socket from
 * the endpoint type string. On the client side, getEndPointInfo turns an IOR into a type, host and
 * port, and createSocket then opens the matching socket from that triple. Both SSL paths build a
 * TLS SSLContext into the shared ctx field on first use. They take the key and trust manager
 * factories from static fields that setFactories fills for every instance. Whichever of init or
 * clientInit runs first fixes ctx, and later server and client sockets of the same instance reuse
 * it.
 */
package solberel.iiop;

import com.sun.corba.ee.connection.EndPointInfo;
import com.sun.corba.ee.connection.GetEndPointInfoAgainException;
import com.sun.corba.ee.connection.ORBSocketFactory;
import com.sun.corba.ee.internal.core.IOR;
import com.sun.corba.ee.internal.ior.IIOPAddress;
import com.sun.corba.ee.internal.ior.IIOPProfileTemplate;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.StringTokenizer;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import solberel.iiop.security.ConnectionContext;
import solberel.iiop.security.J2EEKeyManager;
import solberel.iiop.security.SecurityMechanismSelector;
import solberel.util.Trace;

import org.omg.CORBA.ORB;

/**
 * This class is used to create sockets to be used for 
 * a thread in the ORB. Depending on the endpoint type it creates
 * either SSL sockets or regular java sockets. The ORB engine uses these
 * sockets to handle incoming CORBA request.
 */
public class IIOPSSLSocketFactory implements ORBSocketFactory, Serializable {

    private static final String SECURE_PROPERTIES = "security.properties";
    private static final String CIPHER_SUITES = "enable.ciphersuites";
    private static final String CLIENT_AUTH = "enable.clientauth";

    /**
     * Endpoint type names, compared with equals against the type passed to createServerSocket and
     * the type carried in EndPointInfo; CLEAR is the fallback type when the IOR offers no SSL
     * endpoint.
     */
    private static final String SSL = "SSL";
    private static final String SSL_MUTUALAUTH = "SSL_MUTUALAUTH";
    private static final String PERSISTENT_SSL = "PERSISTENT_SSL";
    private static final String CLEAR = "IIOP_CLEAR_TEXT";
     private static final String clientStr = "true";

    private int sslPort = 0;
    private SSLContext ctx = null;
    /**
     * While this is null, server sockets keep the provider's default enabled suites.
     */
    private String[]  cipherSuites = null;
    /**
     * Only logged; mutual authentication is switched on by the SSL_MUTUALAUTH type, not by this
     * flag.
     */
    private boolean   clientAuth = false;
    /**
     * One SecureRandom feeds whichever context init or clientInit builds for this instance.
     */
    private SecureRandom sr = new SecureRandom();

    // server side init
    private void init() {

        // Builds the server context with the factory's key managers as they are. Any failure is
        // printed and not rethrown, so ctx can be left null, or created but not initialised.
        try {
            // if not already initialized
            if (keyManagerFactory == null || trustManagerFactory == null) {
                // Runs while either static factory is null, because the lines below read both
                // factories.
                SSLUtils.initKeyStore();
            }
            ctx = SSLContext.getInstance("TLS");

            String cs = null;
            String ca = "false";
            if (cs != null && !cs.trim().equals(""))
                cipherSuites = stringToArray(cs, ",");
            if (ca != null && !ca.trim().equals(""))
                clientAuth = new Boolean(ca).booleanValue();


            KeyManagerFactory kmf = null;
            kmf = keyManagerFactory;
            TrustManagerFactory tmf = trustManagerFactory;
            // Combines this instance's SecureRandom with the managers of the shared static
            // factories.
            ctx.init(kmf.getKeyManagers(),
                     tmf.getTrustManagers(),
                     sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits on any of the separator characters and trims each token, and StringTokenizer drops
     * empty tokens. For example, "a, b,,c" with "," yields {"a","b","c"}. A null input gives null,
     * an empty input gives a zero-length array, and a null separator splits on spaces.
     */
    public static String [] stringToArray(String from, String separator) {
        if (from == null)
            return null;
        if (separator == null)
            separator = " ";
        StringTokenizer toks = new StringTokenizer(from, separator);
        // countTokens is read before the loop consumes tokens, so the array is sized exactly.
        String [] result = new String[toks.countTokens()];
        int i = 0;
        while (toks.hasMoreTokens()) {
           result[i++] = toks.nextToken().trim();
        }
        return result;
    }

    /**
     * Builds the client context like init, but first wraps each of the factory's key managers in a
     * J2EEKeyManager. Each one must be an X509KeyManager; otherwise the cast fails, and like any
     * failure here it is only printed.
     */
    private void clientInit() {
        try {
                if (keyManagerFactory == null || trustManagerFactory == null) {
                    SSLUtils.initKeyStore();
                }
                ctx = SSLContext.getInstance("TLS");
                KeyManagerFactory kmf = null;
                TrustManagerFactory tmf = null;
                kmf = keyManagerFactory;
                tmf = trustManagerFactory;
                KeyManager[] old = kmf.getKeyManagers();
                // Same length as the factory's array, so index i maps one to one.
                KeyManager[] mgrs = new J2EEKeyManager[old.length];
                for (int i=0; i < old.length; i++) {
                    if (Trace.iiop)
                        System.out.println("Setting J2EEKeyManager...");
                    mgrs[i] = new J2EEKeyManager((X509KeyManager)old[i]);
                }
                ctx.init(mgrs,
                         tmf.getTrustManagers(),
                         sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SSL, SSL_MUTUALAUTH and PERSISTENT_SSL get an SSL server socket; any other type, CLEAR
     * included, gets a plain ServerSocket on the port. type must not be null, since equals is
     * called on it.
     */
    public ServerSocket createServerSocket(String type, int port)
        throws IOException
    {
        if (type.equals(SSL_MUTUALAUTH) || type.equals(SSL)
            || type.equals(PERSISTENT_SSL))
            return createSSLServerSocket(type, port);
        else
            return new ServerSocket(port);
    }

    private ServerSocket createSSLServerSocket(String type, int port)
        throws IOException
    {
        // The context is built once per instance and reused for every later server socket.
        if(ctx == null) {
            init(); // get the SSLContext
        }

        SSLServerSocketFactory ssf = ctx.getServerSocketFactory();

        if (Trace.iiop) {
            System.out.println ("Creating server socket for :" + port);
            String [] cs = null;
            cs = ssf.getSupportedCipherSuites();
            for (int i=0; i<cs.length; i++)
                System.out.println ("Cipher Suite: " + cs[i]);
        }
        // The socket is already bound here, before the suites and client auth are set below.
        ServerSocket ss = ssf.createServerSocket(port);

        try {
            if(cipherSuites != null) {
                if (Trace.iiop) {
                    System.out.println("Enable client auth:" + clientAuth);
                    System.out.println("Enabling the following cipher suites:");
                    for (int x = 0; x < cipherSuites.length; x++)
                        System.out.println("Cipher Suite: " + cipherSuites[x]);
                }
                ((SSLServerSocket)ss).setEnabledCipherSuites(cipherSuites);
            }
            // Only this type demands a client certificate; SSL and PERSISTENT_SSL do not require
            // one.
            if (type.equals(SSL_MUTUALAUTH)) {
                if (Trace.iiop)
                    System.out.println("Setting Mutual auth");
                ((SSLServerSocket)ss).setNeedClientAuth(true);
            }
        } catch (Exception e) {
            if (Trace.iiop)
                e.printStackTrace();
            // A failure in the settings above, such as an unsupported suite name, reaches the
            // caller as an IOException that keeps only the message.
            throw new IOException(e.getMessage());
        }

        if (Trace.iiop)
            System.out.println ("Created server socket:" + ss);
        return ss;
    }


    /**
     * The endpoint host is the IOR's primary address, lowercased. With no SSL endpoint from the
     * selector, it falls back to clear text on the primary port. The type is kept per call, as ORB
     * threads may call this at once.
     */
    public EndPointInfo getEndPointInfo(ORB orb, IOR ior, EndPointInfo endPointInfo) {

        try {
          // Each call uses a fresh selector and ConnectionContext; the local ctx shadows the
          // SSLContext field.
          SecurityMechanismSelector selector = new SecurityMechanismSelector();

          IIOPProfileTemplate temp = (IIOPProfileTemplate)ior.getProfile().getTemplate();
          IIOPAddress primary = temp.getPrimaryAddress();
          String host = primary.getHost().toLowerCase();
          String type = null;
          int port = 0;  //relative to the type.
          ConnectionContext ctx = new ConnectionContext();
          // A null result means the IOR offers no SSL endpoint.
          EndPointInfo info = selector.getSSLPort(ior, ctx);

          selector.setClientConnectionContext(ctx);  //storing connection context off the orb

          // Example: an IOR with primary address ORBHOST:3700 and no SSL endpoint yields type
          // IIOP_CLEAR_TEXT, host orbhost and port 3700.
          if (info == null) { //server didn't pass an ssl port in ior
              type = CLEAR;
              port = primary.getPort();
          } else {
              type = info.getType();
              port = info.getPort();
          }

          if (Trace.iiop) {
              System.out.println("Connection Context:" + ctx);
              System.out.println("ENDPOINT INFO:type=" + type + ",host=" + host +
                               ", port=" + port);
          }
          // The incoming endPointInfo argument is never read; a new EndPointInfoImpl replaces it.
          endPointInfo = new EndPointInfoImpl(type, host, port);
          // Set only after the type and port are final, so the context holds the endpoint that is
          // returned.
          ctx.setEndPointInfo(endPointInfo);
          return endPointInfo;

        } catch (Exception ex) {
          ex.printStackTrace();
          // Any failure, including a profile template that is not an IIOPProfileTemplate, becomes
          // a RuntimeException carrying only the message.
          throw new RuntimeException(ex.getMessage());
        }
    }


    public Socket createSocket(EndPointInfo endPointInfo)
      throws IOException, GetEndPointInfoAgainException
    {
        try {
            String type = endPointInfo.getType();
            String host = endPointInfo.getHost();
            int    port = endPointInfo.getPort();

            if (Trace.iiop)
                System.out.println ("createSocket(" + type + ", " + host + ", " + port + ")");

            // Only SSL and SSL_MUTUALAUTH take the SSL path here; every other type, PERSISTENT_SSL
            // and CLEAR included, gets a plain connected Socket.
            if (type.equals(SSL) || type.equals(SSL_MUTUALAUTH)) {
                return createSSLSocket(host, port);
            } else {
                if (Trace.iiop)
                    System.out.println ("Creating CLEAR_TEXT socket for:" + port);

                return new Socket(host, port);
            }
        } catch (Exception ex) {
            if (Trace.iiop)
                ex.printStackTrace();
            // Although IOException is declared, every failure here, a refused connection included,
            // reaches the caller as a RuntimeException with only the message.
            throw new RuntimeException(ex.getMessage());
        }
    }

    private Socket createSSLSocket(String host, int port)
        throws IOException
    {
        SSLSocket       socket = null;
        SSLSocketFactory factory = null;

        try {
            // client == true then setup
            if (clientStr != null && clientStr.equals("true")) {
                // ctx is set before it is initialised, so a second thread waits for the first.
                synchronized (this) {
                    if (ctx == null) {
                        clientInit(); // get the SSLContext
                    }
                }
                // ctx is shared with the server path, so if init built it first, client sockets
                // use its unwrapped key managers.
                factory = ctx.getSocketFactory();
            } else {
                factory = (SSLSocketFactory)
                    SSLSocketFactory.getDefault();
            }
            if (Trace.iiop)
                System.out.println ("Creating SSL Socket for host:" +host +
                                    " port:" +port);
            // This connects but does not handshake; the SSL handshake runs when the socket is
            // first used.
            socket = (SSLSocket)factory.createSocket(host, port);
        } catch (Exception e) {

            if (Trace.iiop)
            e.printStackTrace();

            // Any failure, including a cast or context error, is rethrown as an IOException with
            // only the message.
            throw new IOException(e.getMessage());
        }

        return socket;

    }


    /**
     * Static, so the new factories apply to every instance, but only to contexts built after this
     * call, because each ctx is built once.
     */
    public static void setFactories(KeyManagerFactory k,
                                    TrustManagerFactory t) {
        keyManagerFactory = k;
        trustManagerFactory = t;
    }

    /**
     * Null until setFactories assigns them; init and clientInit call SSLUtils.initKeyStore while
     * either one is null.
     */
    private static KeyManagerFactory   keyManagerFactory = null;
    private static TrustManagerFactory trustManagerFactory = null;

}
