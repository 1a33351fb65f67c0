// Stand-in for the old ORB's ior.POAIdArray: a POA id made of its names.
package com.sun.corba.ee.internal.ior;

import com.sun.corba.ee.impl.ior.ObjectAdapterIdArray;

/** A POA id given by its names. */
public class POAIdArray extends POAId {
  public POAIdArray(String[] names) {
    super(new ObjectAdapterIdArray(names));
  }
}
