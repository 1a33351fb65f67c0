/*
 * Encodes a CSIv2 security mechanism list as an IOR tagged component. Each public builder turns
 * its input into support and require bit masks; mechanism wraps the masks in a CompoundSecMech
 * with a TLS transport on the ORB's server host, and component packs the mechanisms into a list
 * encoded with the CDR encapsulation codec. The ORB given must be the com.sun.corba.ee
 * implementation, because mechanism casts it to read the host.
 */
package solberel.iiop;

import com.sun.corba.ee.org.omg.CSIIOP.ServiceConfiguration;
import com.sun.corba.ee.org.omg.CSIIOP.AS_ContextSec;
import com.sun.corba.ee.org.omg.CSIIOP.CompoundSecMech;
import com.sun.corba.ee.org.omg.CSIIOP.CompoundSecMechList;
import com.sun.corba.ee.org.omg.CSIIOP.CompoundSecMechListHelper;
import com.sun.corba.ee.org.omg.CSIIOP.Confidentiality;
import com.sun.corba.ee.org.omg.CSIIOP.EstablishTrustInClient;
import com.sun.corba.ee.org.omg.CSIIOP.EstablishTrustInTarget;
import com.sun.corba.ee.org.omg.CSIIOP.Integrity;
import com.sun.corba.ee.org.omg.CSIIOP.SAS_ContextSec;
import com.sun.corba.ee.org.omg.CSIIOP.TAG_CSI_SEC_MECH_LIST;
import com.sun.corba.ee.org.omg.CSIIOP.TAG_NULL_TAG;
import com.sun.corba.ee.org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import com.sun.corba.ee.org.omg.CSIIOP.TLS_SEC_TRANS;
import com.sun.corba.ee.org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import com.sun.corba.ee.org.omg.CSIIOP.TransportAddress;

import java.util.Iterator;
import java.util.Set;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.TaggedComponent;

/**
 * Builds the CSIv2 component (TAG_CSI_SEC_MECH_LIST) of an IOR: one mechanism per IOR security
 * descriptor of the bean (integrity, confidentiality, establish trust in target and in client,
 * each "none", "supported" or "required"), offering SSL on the given port. The authentication and
 * identity layers are left empty.
 */
public class CSIV2TaggedComponentInfo {
  /**
   * OPTIONS and BITS are parallel arrays: the setting named at an index maps to the mask bit at
   * the same index.
   */
  private static final String[] OPTIONS = {"Integrity", "Confidentiality", "EstablishTrustInTarget", "EstablishTrustInClient"};
  private static final short[] BITS = {Integrity.value, Confidentiality.value, EstablishTrustInTarget.value, EstablishTrustInClient.value};

  private ORB orb;

  public CSIV2TaggedComponentInfo(ORB orb) {
    this.orb = orb;
  }

  /** SSL on the port, supported, and required when sslRequired. */
  public TaggedComponent createSecurityTaggedComponent(int sslPort, boolean sslRequired) {
    // Trust in the target is offered but never required here, and trust in the client is not
    // offered at all.
    short supports = (short) (Integrity.value | Confidentiality.value | EstablishTrustInTarget.value);
    short requires = sslRequired ? (short) (Integrity.value | Confidentiality.value) : 0;
    return component(new CompoundSecMech[] {mechanism(sslPort, supports, requires)});
  }

  public TaggedComponent createSecurityTaggedComponent(int sslPort, Set iorDescriptors) {
    CompoundSecMech[] mechanisms = new CompoundSecMech[iorDescriptors.size()];
    int m = 0;
    for (Iterator i = iorDescriptors.iterator(); i.hasNext(); m++) {
      Object desc = i.next();
      short supports = 0, requires = 0;
      for (int o = 0; o < OPTIONS.length; o++) {
        // For example, Integrity required, Confidentiality supported, EstablishTrustInTarget none
        // and EstablishTrustInClient null (read as supported) give supports with the Integrity,
        // Confidentiality and EstablishTrustInClient bits and requires with Integrity alone. Any
        // value other than none or required, a misspelling included, counts as supported only.
        String value = option(desc, OPTIONS[o]);
        if (!"none".equals(value))
          supports |= BITS[o];
        if ("required".equals(value))
          requires |= BITS[o];
      }
      // Mechanisms follow the set's iteration order; an empty set yields a list with no
      // mechanisms.
      mechanisms[m] = mechanism(sslPort, supports, requires);
    }
    return component(mechanisms);
  }

  /** True when every descriptor requires integrity, confidentiality or trust in the client. */
  public boolean allMechanismsRequireSSL(Set iorDescriptors) {
    if (iorDescriptors.isEmpty())
      return false;
    for (Iterator i = iorDescriptors.iterator(); i.hasNext();) {
      Object desc = i.next();
      // A descriptor that requires only EstablishTrustInTarget does not count, so the result is
      // false for it.
      if (!"required".equals(option(desc, "Integrity")) && !"required".equals(option(desc, "Confidentiality"))
          && !"required".equals(option(desc, "EstablishTrustInClient")))
        return false;
    }
    return true;
  }

  /** A descriptor's setting, lower case; "supported" when it has none. */
  private static String option(Object desc, String name) {
    try {
      // The getter is found by reflection, so any descriptor class with public no-argument getX
      // methods works; a missing getter, or one that throws, becomes an IllegalArgumentException
      // naming the setting.
      Object value = desc.getClass().getMethod("get" + name, new Class[0]).invoke(desc, new Object[0]);
      return value == null ? "supported" : value.toString().trim().toLowerCase();
    } catch (Exception e) {
      throw new IllegalArgumentException(name + ": " + e);
    }
  }

  private CompoundSecMech mechanism(int sslPort, short supports, short requires) {
    TaggedComponent transport;
    // supports is zero only when all four settings are none, and then the transport is a null tag
    // with empty data instead of TLS.
    if (supports == 0) {
      transport = new TaggedComponent(TAG_NULL_TAG.value, new byte[0]);
    } else {
      String host = ((com.sun.corba.ee.spi.orb.ORB) orb).getORBData().getORBServerHost();
      Any any = orb.create_any();
      TLS_SEC_TRANSHelper.insert(any, new TLS_SEC_TRANS(supports, requires,
          new TransportAddress[] {new TransportAddress(host, (short) sslPort)}));
      transport = new TaggedComponent(TAG_TLS_SEC_TRANS.value, encode(any));
    }
    return new CompoundSecMech(requires, transport,
        new AS_ContextSec((short) 0, (short) 0, new byte[0], new byte[0]),
        new SAS_ContextSec((short) 0, (short) 0, new ServiceConfiguration[0], new byte[0][], 0));
  }

  private TaggedComponent component(CompoundSecMech[] mechanisms) {
    Any any = orb.create_any();
    CompoundSecMechListHelper.insert(any, new CompoundSecMechList(false, mechanisms));
    return new TaggedComponent(TAG_CSI_SEC_MECH_LIST.value, encode(any));
  }

  private byte[] encode(Any any) {
    try {
      // A new codec is made for each encoding, and any failure, checked or not, is rethrown as the
      // unchecked CORBA INTERNAL exception.
      return codec(orb).encode_value(any);
    } catch (Exception e) {
      throw new org.omg.CORBA.INTERNAL(e.toString());
    }
  }

  /** The ORB's CDR encapsulation codec (GIOP 1.2), in which IOR components are written. */
  public static Codec codec(ORB orb) throws Exception {
    CodecFactory factory = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"));
    return factory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
  }
}
