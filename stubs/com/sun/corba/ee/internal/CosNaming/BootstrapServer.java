// Stand-in for the old ORB's CosNaming.BootstrapServer: a listener of the glassfish ORB on the bootstrap
// port, where corbaloc: names (e.g. NameService) resolve to the services added.
package com.sun.corba.ee.internal.CosNaming;

import com.sun.corba.ee.impl.transport.AcceptorImpl;
import com.sun.corba.ee.spi.transport.TransportManager;

import java.io.File;
import java.util.Properties;

import org.glassfish.pfl.basic.func.NullaryFunction;
import org.omg.CORBA.ORB;

/**
 * Serves the ORB's initial references on a port of its own, so that
 * corbaloc:iiop:1.2@host:port/&lt;name&gt; finds them. The services are kept in the ORB only; the
 * file is not written.
 */
public class BootstrapServer {
  private final com.sun.corba.ee.spi.orb.ORB orb;
  private final int port;

  public BootstrapServer(ORB orb, int port, File db, Properties props) {
    this.orb = (com.sun.corba.ee.spi.orb.ORB) orb;
    this.port = port;
  }

  /** Listens on the port (on the ORB's server host, when one is set). */
  public void start() {
    AcceptorImpl acceptor = new AcceptorImpl(orb, port, "BootstrapServer", "IIOP_CLEAR_TEXT");
    TransportManager tm = orb.getTransportManager();
    tm.registerAcceptor(acceptor);
    tm.getAcceptors(null, null);
  }

  /** Makes the object of the IOR answer to the name. */
  public void addService(String name, String ior, boolean persistent) throws Exception {
    orb.getLocalResolver().register(name, NullaryFunction.Factory.makeConstant(orb.string_to_object(ior)));
  }
}
