// Stand-in for the old ORB's CosNaming.TransientNameService: the glassfish ORB's one.
package com.sun.corba.ee.internal.CosNaming;

import com.sun.corba.ee.internal.POA.POAORB;

/** A CosNaming service kept in memory, served by the ORB (initialNamingContext is its root). */
public class TransientNameService extends com.sun.corba.ee.impl.naming.cosnaming.TransientNameService {
  public TransientNameService(POAORB orb) {
    super(orb);
  }
}
