// Stand-in for the old ORB's POA.POAORB: the glassfish ORB with its POAs and persistent server settings.
package com.sun.corba.ee.internal.POA;

/** The ORB with POAs; keeps the persistent server id and port it is given. */
public class POAORB extends com.sun.corba.ee.internal.iiop.ORB {
  protected int persistentServerId;
  protected int persistentServerPort;

  public void setPersistentServerId(int id) {
    persistentServerId = id;
  }

  public void setPersistentServerPort(int port) {
    persistentServerPort = port;
  }
}
