// Stand-in for the old ORB's ior.ObjectKeyTemplate: hands on to the glassfish ORB's one.
package com.sun.corba.ee.internal.ior;

/** The adapter part of an object key. */
public class ObjectKeyTemplate {
  protected final com.sun.corba.ee.spi.ior.ObjectKeyTemplate template;

  public ObjectKeyTemplate(com.sun.corba.ee.spi.ior.ObjectKeyTemplate template) {
    this.template = template;
  }

  public int getSubcontractId() {
    return template.getSubcontractId();
  }
}
