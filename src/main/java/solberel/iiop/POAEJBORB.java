/*
 * Adjusts every IOR this ORB creates. Persistent references are rebuilt on the daemon or
 * persistent server port. Naming-context references from non-EJB POAs get an SSL security
 * component, while references from the EJB POA get CSIv2 security and OTS transaction components.
 * Static fields hold the codec, transaction identification, interceptor and ORB instance:
 * initServices() and setCodec() must run before IORs for the EJB POA are built, and
 * setJTSInterceptor() before initTransactionService(). The class also reads class names and EJB
 * status from RMI repository ids.
 */
package solberel.iiop;

import com.sun.corba.ee.CosTransactions.TransactionService;
import com.sun.corba.ee.internal.POA.BadServerIdHandler;
import com.sun.corba.ee.internal.POA.GenericPOAServerSC;
import com.sun.corba.ee.internal.TxPOA.TSIdentificationImpl;
import com.sun.corba.ee.internal.TxPOA.TxPIORB;
import com.sun.corba.ee.internal.core.ClientSubcontract;
import com.sun.corba.ee.internal.core.IOR;
import com.sun.corba.ee.internal.core.MarshalOutputStream;
import com.sun.corba.ee.internal.ior.IIOPAddress;
import com.sun.corba.ee.internal.ior.IIOPProfile;
import com.sun.corba.ee.internal.ior.IIOPProfileTemplate;
import com.sun.corba.ee.internal.ior.ObjectKey;
import com.sun.corba.ee.internal.ior.ObjectKeyTemplate;
import com.sun.corba.ee.internal.ior.POAId;
import com.sun.corba.ee.internal.ior.POAObjectKeyTemplate;

import java.util.Properties;
import java.util.Set;

import solberel.iiop.tx.InterceptorImpl;
import solberel.iiop.tx.NoInteropTransactionService;
import solberel.util.Trace;

import org.omg.CORBA.Any;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TSIdentification;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTSInteroperation.TAG_INV_POLICY;
import org.omg.CosTSInteroperation.TAG_OTS_POLICY;
import org.omg.CosTransactions.Current;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.TAG_JAVA_CODEBASE;
import org.omg.IOP.TaggedComponent;

public final class POAEJBORB extends TxPIORB {

    private final static String RMI_TAG = "RMI:";

    private final static String NAMING_CTX_TYPEID =
        "IDL:omg.org/CosNaming/NamingContext";

    private final static String INTEROP_NS_SSL_REQD =
        "interop.nameservice.ssl.required";

    private final static String SECURE_PROPERTIES = "security.properties";

    /**
     * Passed to the security component for name-service references; no shown code changes it from
     * false.
     */
    private static boolean interopNameServiceSSLReqd = false;

    private static InterceptorImpl jtsInterceptor;
    private static TSIdentification staticTSIdentification;
    /**
     * Captured in initServices so that the static setJTSInterceptor can hand the ORB to
     * InterceptorImpl.
     */
    private static POAEJBORB staticPOAEJBORB;
    /**
     * Supplied through setCodec and used by addOTSComponents to encode its policy values.
     */
    private static Codec codec;

    protected IOR objectReferenceCreated(IOR ior) {

        IIOPProfile prof = ior.getProfile();
        // A persistent reference keeps its type id, host and object key but gets a new port from
        // getPersistentServerPort, which throws if no port has been set.
        if (isPersistent(prof)) {
            String typeId =
            	ior.getTypeId();
            IIOPProfileTemplate ptemp =
                (IIOPProfileTemplate) prof.getTemplate();
            IIOPAddress addr = ptemp.getPrimaryAddress();
            int port = getPersistentServerPort();
            ior = new IOR(
                this,
                typeId,
                addr.getHost(),
                port,
                prof.getObjectKey());
        }

        prof = ior.getProfile();
        ObjectKey objectKey = prof.getObjectKey();
        POAObjectKeyTemplate oktemp =
        (POAObjectKeyTemplate) objectKey.getTemplate();
        POAId pid = oktemp.getPOAId();

        // Now tack on all the rest of the fun.
        if (!ORBManager.isEJBPOA(pid)) {

            if(ior.getTypeId().
                                    startsWith(NAMING_CTX_TYPEID)) {

        	    ior = addNameServiceSSLComponent(ior);
            }

        } else {

            ior = addAllTaggedComponents(ior);
        }

        return ior;
    }

    IOR addAllTaggedComponents(IOR ior) {
        // CSIv2 comes first because it may replace the IOR with one built only from type id, host,
        // port and key; adding OTS afterwards keeps the OTS components.
        ior = addCSIv2Component(ior);
        ior = addOTSComponents(ior);
        return ior;
    }

    private IOR addNameServiceSSLComponent(IOR ior) {
        IIOPProfile  prof = ior.getProfile();

        int      sslport = getServerPort("SSL");

        CSIV2TaggedComponentInfo ctc =
            new CSIV2TaggedComponentInfo(this);
        TaggedComponent stcs =
            ctc.createSecurityTaggedComponent(sslport,
                                              interopNameServiceSSLReqd);
        // A null component leaves the IOR as it was.
        if (stcs != null)
            ior = ior.addComponent(stcs);

        return ior;
    }

    private IOR addCSIv2Component(IOR ior) {

        IIOPProfile prof = ior.getProfile();
        ObjectKey  objectKey = prof.getObjectKey();

        int      sslport = findSSLPort(prof);

        if (Trace.iiop) {
            System.out.println(
                "Server Port:" + getServerPort("IIOP_CLEAR_TEXT"));
            System.out.println("SSL Server Port:" + sslport);
        }

        // Returns the IOR unchanged when no SSL port is found, reported as -1.
        if (sslport == -1) {
            return ior;
        }


        TaggedComponent stcs = null;
        CSIV2TaggedComponentInfo ctc =
            new CSIV2TaggedComponentInfo(this);
        // Descriptors are looked up by the object id bytes, which match the id the EJB was
        // activated under; a null set means no descriptors, so no security component is added.
        Set iorDescSet =
            ORBManager.getIORDescriptors(objectKey.getId().getId());

        if (iorDescSet == null)
            return ior;

        /* If all of the cs mechanisms in the IOR Descriptors
         * require ssl, set the non-SSL port to 0
         * so that client wont attempt to use the
         * non-SSL address for the call.
         */
        if (ctc.allMechanismsRequireSSL(iorDescSet)) {
                String typeId =
            	ior.getTypeId();
                IIOPProfileTemplate ptemp =
                    (IIOPProfileTemplate) prof.getTemplate();
                IIOPAddress addr = ptemp.getPrimaryAddress();
                // The rebuilt IOR keeps the host, type id and key, with port 0.
                ior = new IOR(
                    this,
                    typeId,
                    addr.getHost(),
                    0,
                    objectKey);
        }

        if (Trace.iiop)
            System.out.println("IOR Descriptor:"+iorDescSet);
        stcs = ctc.createSecurityTaggedComponent(sslport, iorDescSet);
        if (stcs != null)
            ior = ior.addComponent(stcs);

        return ior;

    }

    /**
     * Persistent references use the PERSISTENT_SSL port and transient ones use the SSL port.
     */
    private int findSSLPort(IIOPProfile p) {
        boolean isPersistent = isPersistent(p);
        int      port;

        if (isPersistent)
            port = getServerPort("PERSISTENT_SSL");
        else
            port = getServerPort("SSL");

        return port;
    }

    private boolean isPersistent(IIOPProfile p) {

        ObjectKey objectKey = p.getObjectKey();
        ObjectKeyTemplate oktemp = objectKey.getTemplate();
        int scId = oktemp.getSubcontractId();
        boolean isPersistent ;
        // Any subcontract id that GenericPOAServerSC does not classify as transient counts as
        // persistent.
        if (GenericPOAServerSC.isTransient(scId)) {
            isPersistent = false;
        } else
            isPersistent = true;

        return isPersistent;
    }

    private IOR addOTSComponents(IOR ior) {

        // First the OTS Policy Tagged Component
        short invPolicyValue = 1;
        short otsPolicyValue = 3;

        // Both shorts are wrapped in Anys and encoded with the shared codec, which must have been
        // set first; an encoding failure becomes a CORBA INTERNAL exception.
        Any otsAny = ORB.init().create_any();
        Any invAny = ORB.init().create_any();

        otsAny.insert_short(otsPolicyValue);
        invAny.insert_short(invPolicyValue);

        byte[] otsCompValue = null;
        byte[] invCompValue = null;

        try {
            otsCompValue = codec.encode_value(otsAny);
            invCompValue = codec.encode_value(invAny);
        } catch (InvalidTypeForEncoding e) {
            throw new INTERNAL("POAEJBORB: InvalidTypeForEncoding " + e.getMessage());
        }

        TaggedComponent otsComp =
            new TaggedComponent(
                TAG_OTS_POLICY.value,
                otsCompValue);

        TaggedComponent invComp =
            new TaggedComponent(
                TAG_INV_POLICY.value,
                invCompValue);

        // The OTS policy component is added first, then the invocation policy component.
        ior = ior.addComponent(otsComp);
        ior = ior.addComponent(invComp);

        return ior;
    }

    static void setCodec(Codec c) {
        codec = c;
    }

    private TaggedComponent createCodebaseComponent(String cb) {
        MarshalOutputStream out = newOutputStream();
        // The endian marker is written before the string so a reader can decode the bytes as an
        // encapsulation.
        out.putEndian();
        out.write_string(cb);
        byte[] cbb = out.toByteArray();
        return new TaggedComponent(TAG_JAVA_CODEBASE.value, cbb);
    }
    // Renamed from getIOR: the served ORB has a getIOR(org.omg.CORBA.Object) of its own.
    public IOR getClientIOR(org.omg.CORBA.Object obj) {
        // Uses the same cast chain as isLocal and returns the IOR that the client delegate
        // marshals; a non-ObjectImpl argument throws ClassCastException.
        ObjectImpl oi = (ObjectImpl) obj;
        Delegate del = oi._get_delegate();
        ClientSubcontract sc = (ClientSubcontract) del;
        return sc.marshal();
    }

    public boolean isTargetAnEJB(org.omg.CORBA.Object obj) {
        ObjectImpl impl = (ObjectImpl) obj;
        String[] ids = impl._ids();
        for (int i = 0; i < ids.length; i++) {
            // The class name is the text between "RMI:" and the next colon; for example
            // "RMI:javax.ejb.EJBHome:ABC" gives "javax.ejb.EJBHome", so the result is true.
            if (ids[i].startsWith(RMI_TAG)) {
                String s = ids[i].substring(RMI_TAG.length(), ids[i].length());
                String name = s.substring(0, s.indexOf(':'));
                if (name.equals("javax.ejb.EJBHome")
                    || name.equals("javax.ejb.EJBObject"))
                    return true;
            }
        }
        return false;
    }

    public String getClassName(IOR ior) {
        String id = ior.getTypeId();
        // Assumes that the type id is an RMI repository id; the prefix length is skipped without
        // checking it.
        String s = id.substring(RMI_TAG.length(), id.length());
        return s.substring(0, s.indexOf(':'));
    }

    private int _daemonPort;
    private boolean _daemonPortInitialized = false;
    private int _persistentServerPort;
    private boolean _persistentPortInitialized = false;

    public void setDaemonPort(int port) {
        _daemonPort = port;
        _daemonPortInitialized = true;
        // A daemon port overrides the persistent port for rebuilt IORs, and the superclass is
        // given 0 as its persistent port.
        super.setPersistentServerPort(0);
    }
    public void setPersistentServerId(int id) {
    	super.setPersistentServerId(id);
    }
    public void setPersistentServerPort(int port) {
        _persistentServerPort = port;
        _persistentPortInitialized = true;
        super.setPersistentServerPort(port);
    }
    public void setBadServerIdHandler(BadServerIdHandler handler) {
        super.setBadServerIdHandler(handler);
    }

    private int getPersistentServerPort() {
        // The daemon port wins. For example, after setPersistentServerPort(5000) and
        // setDaemonPort(6000), persistent IORs carry port 6000.
        if (_daemonPortInitialized) {
            return _daemonPort;
        } else if (_persistentPortInitialized) {
            return _persistentServerPort;
        } else {
            throw new RuntimeException("Persistent ServerPort not initialized");
        }
    }

    protected void initServices() {
       super.initServices();
       // The inherited identification and this instance are saved so the static setJTSInterceptor
       // can use them later.
       staticTSIdentification=tsi;
       staticPOAEJBORB=this;


     }

     public void initTransactionService() throws Exception {
          try {
          TransactionService jts =
                        new  NoInteropTransactionService();
          TSIdentificationImpl tsIdent = new TSIdentificationImpl();

          // The new NoInteropTransactionService is tied to this ORB, and its Current becomes the
          // "TransactionCurrent" initial reference.
          jts.identify_ORB(this, tsIdent, new Properties());
          Current
                transactionCurrent = jts.get_current();
          register_initial_reference("TransactionCurrent", transactionCurrent);

          // jtsInterceptor must already be set through setJTSInterceptor; the interceptor is given
          // this call's identification in place of the one captured in initServices.
          jtsInterceptor.setTSIdentification(tsIdent);


          InterceptorImpl.setOrb(this);

          }
          catch (Exception ex) {
              // Failures are printed and not rethrown, so start() carries on without the
              // transaction service.
              ex.printStackTrace();
          }

    }


    static void setJTSInterceptor(InterceptorImpl intr) {

            jtsInterceptor = intr;
            // Depends on initServices having run; before that, both the ORB and the identification
            // passed here are null.
            InterceptorImpl.setOrb(staticPOAEJBORB);
            jtsInterceptor.setTSIdentification(staticTSIdentification);
    }


}
