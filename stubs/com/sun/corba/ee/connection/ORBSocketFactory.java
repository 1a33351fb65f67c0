// Stand-in for the old ORB's connection.ORBSocketFactory: the old methods, handed on to the glassfish
// ORB's legacy socket factory interface.
package com.sun.corba.ee.connection;

import com.sun.corba.ee.internal.core.IOR;
import com.sun.corba.ee.spi.transport.SocketInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The ORB's socket factory in the old form; the glassfish ORB calls the legacy methods, which pass
 * the IOR and endpoint on in the old types.
 */
public interface ORBSocketFactory extends com.sun.corba.ee.spi.legacy.connection.ORBSocketFactory {
  ServerSocket createServerSocket(String type, int port) throws IOException;

  EndPointInfo getEndPointInfo(org.omg.CORBA.ORB orb, IOR ior, EndPointInfo endPointInfo);

  Socket createSocket(EndPointInfo endPointInfo) throws IOException, GetEndPointInfoAgainException;

  default SocketInfo getEndPointInfo(org.omg.CORBA.ORB orb, com.sun.corba.ee.spi.ior.IOR ior, SocketInfo info) {
    return getEndPointInfo(orb, new IOR(ior), info instanceof EndPointInfo ? (EndPointInfo) info : null);
  }

  default Socket createSocket(SocketInfo info)
      throws IOException, com.sun.corba.ee.spi.legacy.connection.GetEndPointInfoAgainException {
    return createSocket((EndPointInfo) info);
  }
}
