// Stand-in for the old ORB's core.MarshalOutputStream: the glassfish ORB's CDR encapsulation stream.
package com.sun.corba.ee.internal.core;

import com.sun.corba.ee.impl.encoding.EncapsOutputStream;

/** A CDR stream writing an encapsulation (putEndian, write_*, toByteArray). */
public class MarshalOutputStream extends EncapsOutputStream {
  public MarshalOutputStream(com.sun.corba.ee.spi.orb.ORB orb) {
    super(orb);
  }
}
