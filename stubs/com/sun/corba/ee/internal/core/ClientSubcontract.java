// Stand-in for the old ORB's core.ClientSubcontract: the client delegate that gives an object's IOR.
package com.sun.corba.ee.internal.core;

/** The client side of an object reference. */
public interface ClientSubcontract {
  IOR marshal();
}
