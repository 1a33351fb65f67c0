// Stand-in for the old ORB's ior.ObjectKey: hands on to the glassfish ORB's one.
package com.sun.corba.ee.internal.ior;

import com.sun.corba.ee.spi.ior.ObjectId;

/** An object key: the adapter's template and the object id. */
public class ObjectKey {
  public final com.sun.corba.ee.spi.ior.ObjectKey key;

  public ObjectKey(com.sun.corba.ee.spi.ior.ObjectKey key) {
    this.key = key;
  }

  public ObjectKeyTemplate getTemplate() {
    return new POAObjectKeyTemplate(key.getTemplate());
  }

  public ObjectId getId() {
    return key.getId();
  }
}
