// Stand-in for the old ORB's core.IOR: an IOR of the glassfish ORB, rebuilt when a component is added.
package com.sun.corba.ee.internal.core;

import com.sun.corba.ee.internal.ior.IIOPProfile;
import com.sun.corba.ee.internal.ior.ObjectKey;
import com.sun.corba.ee.spi.ior.IORFactories;
import com.sun.corba.ee.spi.ior.ObjectId;
import com.sun.corba.ee.spi.ior.ObjectKeyTemplate;
import com.sun.corba.ee.spi.ior.iiop.GIOPVersion;
import com.sun.corba.ee.spi.ior.iiop.IIOPFactories;
import com.sun.corba.ee.spi.ior.iiop.IIOPProfileTemplate;
import com.sun.corba.ee.spi.orb.ORB;

import org.omg.IOP.TaggedComponent;

/** An object reference's IOR with one IIOP profile; immutable, addComponent gives a new one. */
public class IOR implements com.sun.corba.ee.internal.ior.IOR {
  public final com.sun.corba.ee.spi.ior.IOR ior;

  public IOR(com.sun.corba.ee.spi.ior.IOR ior) {
    this.ior = ior;
  }

  /** A new IOR for the key at host:port, with the code sets the ORB's own profiles carry. */
  public IOR(org.omg.CORBA.ORB orb, String typeId, String host, int port, ObjectKey key) {
    IIOPProfileTemplate t = IIOPFactories.makeIIOPProfileTemplate((ORB) orb, GIOPVersion.V1_2,
        IIOPFactories.makeIIOPAddress(host, port));
    t.add(IIOPFactories.makeCodeSetsComponent((ORB) orb));
    t.add(IIOPFactories.makeMaxStreamFormatVersionComponent());
    ior = make((ORB) orb, typeId, t, key.key.getTemplate(), key.key.getId());
  }

  private static com.sun.corba.ee.spi.ior.IOR make(ORB orb, String typeId, IIOPProfileTemplate t,
      ObjectKeyTemplate okt, ObjectId id) {
    com.sun.corba.ee.spi.ior.IOR ior = IORFactories.makeIOR(orb, typeId);
    ior.add(IIOPFactories.makeIIOPProfile(orb, okt, id, t));
    ior.makeImmutable();
    return ior;
  }

  public String getTypeId() {
    return ior.getTypeId();
  }

  public IIOPProfile getProfile() {
    return new IIOPProfile(ior.getProfile());
  }

  /** This IOR with the component added to its IIOP profile. */
  public IOR addComponent(TaggedComponent component) {
    ORB orb = ior.getORB();
    com.sun.corba.ee.spi.ior.iiop.IIOPProfile p = ior.getProfile();
    IIOPProfileTemplate old = (IIOPProfileTemplate) p.getTaggedProfileTemplate();
    IIOPProfileTemplate t = IIOPFactories.makeIIOPProfileTemplate(orb, old.getGIOPVersion(), old.getPrimaryAddress());
    t.addAll(old);
    t.add(orb.getTaggedComponentFactoryFinder().create(orb, component));
    return new IOR(make(orb, ior.getTypeId(), t, p.getObjectKeyTemplate(), p.getObjectId()));
  }

  /** True when the object is served by this process's ORB. */
  public boolean isLocal() {
    return ior.getProfile().isLocal();
  }
}
