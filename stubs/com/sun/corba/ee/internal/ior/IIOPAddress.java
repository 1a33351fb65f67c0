// Stand-in for the old ORB's ior.IIOPAddress: hands on to the glassfish ORB's one.
package com.sun.corba.ee.internal.ior;

/** The host and port of an IIOP profile. */
public class IIOPAddress {
  private final com.sun.corba.ee.spi.ior.iiop.IIOPAddress address;

  public IIOPAddress(com.sun.corba.ee.spi.ior.iiop.IIOPAddress address) {
    this.address = address;
  }

  public String getHost() {
    return address.getHost();
  }

  public int getPort() {
    return address.getPort();
  }
}
