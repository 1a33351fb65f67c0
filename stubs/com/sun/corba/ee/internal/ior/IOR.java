// Stand-in for the old ORB's ior.IOR: what the code reads of an IOR, its type id.
package com.sun.corba.ee.internal.ior;

/** An object reference's IOR. */
public interface IOR {
  String getTypeId();
}
