// Stand-in for the old ORB's ior.POAId: the glassfish ORB's ObjectAdapterId under the old name.
package com.sun.corba.ee.internal.ior;

import com.sun.corba.ee.spi.ior.ObjectAdapterId;

/** The id of a POA: the names from the root POA down; equal when the names are. */
public class POAId {
  private final ObjectAdapterId id;

  public POAId(ObjectAdapterId id) {
    this.id = id;
  }

  public boolean equals(Object o) {
    return o instanceof POAId && id.equals(((POAId) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return id.toString();
  }
}
