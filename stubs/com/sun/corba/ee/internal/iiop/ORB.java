// Stand-in for the old ORB's iiop.ORB: the IIOP layer of the glassfish ORB.
package com.sun.corba.ee.internal.iiop;

import com.sun.corba.ee.internal.core.MarshalOutputStream;

/** The ORB's IIOP layer: streams to encode data. */
public class ORB extends com.sun.corba.ee.internal.corba.ORB {
  public MarshalOutputStream newOutputStream() {
    return new MarshalOutputStream(this);
  }
}
