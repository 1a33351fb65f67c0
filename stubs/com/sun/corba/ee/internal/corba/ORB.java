// Stand-in for the old ORB's corba.ORB: the glassfish ORB, taking the old socket property names.
package com.sun.corba.ee.internal.corba;

import java.util.Properties;

/**
 * The glassfish ORB; the old names of the socket factory and listen socket properties, set in the
 * properties given or the system's, are handed on under the glassfish ORB's names.
 */
public class ORB extends com.sun.corba.ee.impl.orb.ORBImpl {
  private static final String[] NAMES = {
    "com.sun.CORBA.connection.ORBSocketFactoryClass", "com.sun.corba.ee.legacy.connection.ORBSocketFactoryClass",
    "com.sun.CORBA.connection.ORBListenSocket", "com.sun.corba.ee.transport.ORBListenSocket"};

  static {
    // the glassfish ORB's management layer fails on Java 17 without this
    if (System.getProperty("org.glassfish.gmbal.no.multipleUpperBoundsException") == null)
      System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
  }

  protected void set_parameters(String[] args, Properties props) {
    Properties p = new Properties();
    if (props != null)
      p.putAll(props);
    for (int i = 0; i < NAMES.length; i += 2) {
      String value = p.getProperty(NAMES[i], System.getProperty(NAMES[i]));
      if (value != null)
        p.setProperty(NAMES[i + 1], value);
    }
    super.set_parameters(args, p);
  }

  /** The port this ORB listens on for the socket type (IIOP_CLEAR_TEXT, SSL, ...); -1 if none. */
  public int getServerPort(String type) {
    return getLegacyServerSocketManager().legacyGetTransientServerPort(type);
  }
}
