package solberel.iiop;

import com.sun.corba.ee.connection.EndPointInfo;

/**
 * An endpoint the socket factory chooses for a connection: socket type (IIOP_CLEAR_TEXT, SSL,
 * SSL_MUTUALAUTH), host and port.
 */
public class EndPointInfoImpl implements EndPointInfo {
  private String type;
  private String host;
  /**
   * The full unsigned port, 0 to 65535. The selector unmasks it from the IOR's short.
   */
  private int port;

  public EndPointInfoImpl(String type, String host, int port) {
    this.type = type;
    this.host = host;
    this.port = port;
  }

  public String getType() {
    return type;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String toString() {
    // Gives the form type:host:port, for example "SSL:localhost:3700".
    return type + ":" + host + ":" + port;
  }
}
