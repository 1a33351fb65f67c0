package solberel.iiop.security;

import com.sun.corba.ee.connection.EndPointInfo;
import com.sun.corba.ee.internal.core.IOR;
import com.sun.corba.ee.org.omg.CSIIOP.CompoundSecMech;
import com.sun.corba.ee.org.omg.CSIIOP.CompoundSecMechListHelper;
import com.sun.corba.ee.org.omg.CSIIOP.EstablishTrustInClient;
import com.sun.corba.ee.org.omg.CSIIOP.TAG_CSI_SEC_MECH_LIST;
import com.sun.corba.ee.org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import com.sun.corba.ee.org.omg.CSIIOP.TLS_SEC_TRANS;
import com.sun.corba.ee.org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import com.sun.corba.ee.spi.ior.TaggedComponent;

import java.util.Iterator;

import org.omg.IOP.Codec;

import solberel.iiop.CSIV2TaggedComponentInfo;
import solberel.iiop.EndPointInfoImpl;

/**
 * Chooses how a client connects to an object: over SSL when the CSIv2 component of its IOR offers
 * an SSL address (SSL_MUTUALAUTH when it requires trust in the client), else not at all.
 */
public class SecurityMechanismSelector {
  /**
   * One context per thread, so each thread's connection keeps its own context.
   */
  private static ThreadLocal clientConnectionContext = new ThreadLocal();

  /** The SSL endpoint the IOR offers, or null. */
  public EndPointInfo getSSLPort(IOR ior, ConnectionContext ctx) throws Exception {
    com.sun.corba.ee.spi.ior.IOR i = ior.ior;
    // Only the first CSI_SEC_MECH_LIST component is read.
    Iterator c = i.getProfile().getTaggedProfileTemplate().iteratorById(TAG_CSI_SEC_MECH_LIST.value);
    // An IOR without a CSIv2 component gets no SSL endpoint.
    if (!c.hasNext())
      return null;
    Codec codec = CSIV2TaggedComponentInfo.codec(i.getORB());
    CompoundSecMech[] mechanisms = CompoundSecMechListHelper.extract(codec.decode_value(
        ((TaggedComponent) c.next()).getIOPComponent(i.getORB()).component_data,
        CompoundSecMechListHelper.type())).mechanism_list;
    for (int m = 0; m < mechanisms.length; m++) {
      // Mechanisms are tried in list order, and the first usable TLS address wins.
      if (mechanisms[m].transport_mech.tag != TAG_TLS_SEC_TRANS.value)
        continue;
      TLS_SEC_TRANS tls = TLS_SEC_TRANSHelper.extract(codec.decode_value(
          mechanisms[m].transport_mech.component_data, TLS_SEC_TRANSHelper.type()));
      // A TLS mechanism with no address, or with port 0, is skipped.
      if (tls.addresses.length == 0 || tls.addresses[0].port == 0)
        continue;
      // Requiring trust in the client means mutual authentication. Merely supporting it gives
      // plain SSL.
      String type = (tls.target_requires & EstablishTrustInClient.value) != 0 ? "SSL_MUTUALAUTH" : "SSL";
      // Only the first address is used. The port is an unsigned short on the wire, for example
      // (short)-28536 & 0xffff = 37000.
      return new EndPointInfoImpl(type, tls.addresses[0].host_name, tls.addresses[0].port & 0xffff);
    }
    return null;
  }

  /** Keeps the context of the connection this thread is making. */
  public void setClientConnectionContext(ConnectionContext ctx) {
    clientConnectionContext.set(ctx);
  }
}
