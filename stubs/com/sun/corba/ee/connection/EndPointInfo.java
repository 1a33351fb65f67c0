// Stand-in for the old ORB's connection.EndPointInfo: the glassfish ORB's SocketInfo under the old name.
package com.sun.corba.ee.connection;

import com.sun.corba.ee.spi.transport.SocketInfo;

/** An endpoint (type, host, port) a socket factory hands the ORB. */
public interface EndPointInfo extends SocketInfo {
}
