// Stand-in for the old ORB's ior.IIOPProfile: hands on to the glassfish ORB's IIOPProfile.
package com.sun.corba.ee.internal.ior;

/** The IIOP profile of an IOR: its template (address, components) and object key. */
public class IIOPProfile {
  public final com.sun.corba.ee.spi.ior.iiop.IIOPProfile profile;

  public IIOPProfile(com.sun.corba.ee.spi.ior.iiop.IIOPProfile profile) {
    this.profile = profile;
  }

  public Object getTemplate() {
    return new IIOPProfileTemplate(
        (com.sun.corba.ee.spi.ior.iiop.IIOPProfileTemplate) profile.getTaggedProfileTemplate());
  }

  public ObjectKey getObjectKey() {
    return new ObjectKey(profile.getObjectKey());
  }
}
