// Stand-in for the old ORB's ior.IIOPProfileTemplate: hands on to the glassfish ORB's one.
package com.sun.corba.ee.internal.ior;

/** The part of an IIOP profile shared by the objects of one adapter: address and components. */
public class IIOPProfileTemplate {
  public final com.sun.corba.ee.spi.ior.iiop.IIOPProfileTemplate template;

  public IIOPProfileTemplate(com.sun.corba.ee.spi.ior.iiop.IIOPProfileTemplate template) {
    this.template = template;
  }

  public IIOPAddress getPrimaryAddress() {
    return new IIOPAddress(template.getPrimaryAddress());
  }
}
