// Stand-in for the old ORB's POA.GenericPOAServerSC: what the code asks of it, handed on to the glassfish ORB.
package com.sun.corba.ee.internal.POA;

import com.sun.corba.ee.spi.misc.ORBConstants;

/** The POA server subcontract. */
public class GenericPOAServerSC {
  /** True for the subcontract ids of transient POAs. */
  public static boolean isTransient(int scid) {
    return ORBConstants.isTransient(scid);
  }
}
