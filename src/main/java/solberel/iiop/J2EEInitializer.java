package solberel.iiop;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

import solberel.iiop.tx.InterceptorImpl;

/**
 * The ORB initializer ORBManager names: gives POAEJBORB the codec its IOR components are written
 * with and registers the OTS request interceptor.
 */
public class J2EEInitializer extends LocalObject implements ORBInitializer {
  public void pre_init(ORBInitInfo info) {
  }

  public void post_init(ORBInitInfo info) {
    try {
      // CDR encapsulation 1.2, the same encoding that CSIV2TaggedComponentInfo.codec creates.
      POAEJBORB.setCodec(info.codec_factory().create_codec(
          new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2)));
      InterceptorImpl interceptor = new InterceptorImpl();
      // The one instance is both registered with the ORB and handed to POAEJBORB.
      info.add_server_request_interceptor(interceptor);
      POAEJBORB.setJTSInterceptor(interceptor);
    } catch (Exception e) {
      // Any failure is reported as the CORBA INITIALIZE system exception.
      throw new INITIALIZE(e.toString());
    }
  }
}
