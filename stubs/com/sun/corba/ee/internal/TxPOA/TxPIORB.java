// Stand-in for the old ORB's TxPOA.TxPIORB: the glassfish ORB with portable interceptors, a transaction
// service identification and the hook on every object reference a POA makes.
package com.sun.corba.ee.internal.TxPOA;

import com.sun.corba.ee.internal.core.IOR;
import com.sun.corba.ee.spi.ior.IORFactories;
import com.sun.corba.ee.spi.legacy.interceptor.IORInfoExt;
import com.sun.corba.ee.spi.legacy.interceptor.ORBInitInfoExt;

import java.util.Properties;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TSIdentification;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor_3_0;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;

/**
 * The ORB a subclass extends to change the IORs it makes: objectReferenceCreated gets each new
 * reference's IOR and returns the one to use. initServices runs before the ORB initializers.
 */
public class TxPIORB extends com.sun.corba.ee.internal.POA.POAORB {
  protected TSIdentification tsi;

  protected void set_parameters(String[] args, Properties props) {
    initServices();
    Properties p = new Properties();
    if (props != null)
      p.putAll(props);
    p.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + ReferenceHook.class.getName(), "");
    super.set_parameters(args, p);
  }

  protected void initServices() {
    tsi = new TSIdentificationImpl();
  }

  protected IOR objectReferenceCreated(IOR ior) {
    return ior;
  }

  /** Puts objectReferenceCreated between every POA of a TxPIORB and the references it makes. */
  public static class ReferenceHook extends LocalObject implements ORBInitializer, IORInterceptor_3_0 {
    private TxPIORB orb;

    public ReferenceHook() {
    }

    public void pre_init(ORBInitInfo info) {
    }

    public void post_init(ORBInitInfo info) {
      Object o = ((ORBInitInfoExt) info).getORB();
      if (o instanceof TxPIORB) {
        ReferenceHook hook = new ReferenceHook();
        hook.orb = (TxPIORB) o;
        try {
          info.add_ior_interceptor(hook);
        } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName e) {
          throw new INITIALIZE(e.getMessage());
        }
      }
    }

    public void establish_components(IORInfo info) {
    }

    public void components_established(IORInfo info) {
      // the references of POAs only (the ORB's own transient adapter makes e.g. its codebase object)
      if (!(((IORInfoExt) info).getObjectAdapter() instanceof org.omg.PortableServer.POA))
        return;
      final ObjectReferenceFactory made = info.current_factory();
      info.current_factory(new ObjectReferenceFactory() {
        public org.omg.CORBA.Object make_object(String repositoryId, byte[] id) {
          org.omg.CORBA.Object obj = made.make_object(repositoryId, id);
          IOR ior = new IOR(orb.getIOR(obj, false));
          IOR created = orb.objectReferenceCreated(ior);
          return created == ior ? obj : IORFactories.makeObjectReference(created.ior);
        }

        public String[] _truncatable_ids() {
          return made._truncatable_ids();
        }
      });
    }

    public void adapter_manager_state_changed(int id, short state) {
    }

    public void adapter_state_changed(ObjectReferenceTemplate[] templates, short state) {
    }

    public String name() {
      return "";
    }

    public void destroy() {
    }
  }
}
