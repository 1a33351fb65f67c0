/*
 * Starts and manages the CORBA ORB that exposes EJBs over IIOP, and binds their references into
 * JNDI. The constructor sets SSL and host system properties before any ORB exists. start() then
 * builds the ORB, a transient POA, a bootstrap name service on the same port and the transaction
 * service, and runs the ORB on its own thread. Each EJB is activated in the transient POA under
 * the bytes of its id string, so the activation, lookup, descriptor and unbind methods must all be
 * given the same string.
 */
package solberel.iiop;

import com.sun.corba.ee.internal.CosNaming.BootstrapServer;
import com.sun.corba.ee.internal.CosNaming.TransientNameService;
import com.sun.corba.ee.internal.POA.POAORB;
import com.sun.corba.ee.internal.core.ClientSubcontract;
import com.sun.corba.ee.internal.ior.POAId;
import com.sun.corba.ee.internal.ior.POAIdArray;

import java.io.File;
import java.lang.reflect.Proxy;
import java.rmi.RMISecurityManager;
import java.rmi.Remote;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import jrun.ejb.invocation.ClientInvocationHandlerImpl;
import jrun.naming.NamingService;

import solberel.iiop.tx.NoInteropTransactionService;
import solberel.kernel.JRun;
import solberel.util.Trace;

import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public class ORBManagerDelegateImpl implements ORBManagerDelegate {

    /**
     * Set by start() or lazily by getORB(), and cleared by destroy(); the other methods use
     * whatever ORB is current.
     */
    private POAORB orb;
    /**
     * The POA that every EJB servant is activated in; it stays null until start() runs.
     */
    private POA    tPOA;
    private POAId  transientPOAID = new POAIdArray(new String[]{"TransientPOA"});

    public ORBManagerDelegateImpl() {
        System.setProperty(
            "com.sun.CORBA.connection.ORBListenSocket",
            "SSL:0,SSL_MUTUALAUTH:0");
        System.setProperty("org.omg.CORBA.ORBInitialHost", "localhost");
        // If jrun.home is unset, the concatenation yields a path beginning with "null".
        String jrun_lib =
            System.getProperty("jrun.home") + File.separatorChar + "lib";
        System.setProperty(
            "javax.net.ssl.keyStore",
            jrun_lib + File.separatorChar + "keyStore");
        System.setProperty(
            "javax.net.ssl.trustStore",
            jrun_lib + File.separatorChar + "trustStore");
        // A password given with -Djavax.net.ssl.keyStorePassword stays; changeit is the default.
        System.setProperty("javax.net.ssl.keyStorePassword",
            System.getProperty("javax.net.ssl.keyStorePassword", "changeit"));
    }

    public boolean isEJBPOA(Object id) {
        // True only for the id of the POA named "TransientPOA", the one start() creates for EJBs.
        return transientPOAID.equals(id);
    }

    /**
     *  Returns true if the passed object is a local ejb.
     */

    public boolean isLocal(org.omg.CORBA.Object effective_target) {

        // Throws ClassCastException unless the reference is an ObjectImpl whose delegate is a
        // ClientSubcontract; locality is read from the IOR that the delegate marshals.
        ObjectImpl oi    = (ObjectImpl) effective_target;
        Delegate   del   = oi._get_delegate();
        ClientSubcontract   sc  = (ClientSubcontract) del;

        return sc.marshal().isLocal();

    }

    public void start(int port) throws Exception {

        System.setSecurityManager(new RMISecurityManager());
        // The port property and the NameService initial reference are both set before init, so the
        // ORB can resolve its name service at localhost on the same port that initializeNaming
        // later serves.
        System.setProperty("org.omg.CORBA.ORBInitialPort", "" + port);
        Properties p = System.getProperties();
        String[] args = new String[2];
        args[0] = "-ORBInitRef";
        args[1] =
            "NameService=corbaloc:iiop:1.2@localhost:" + port + "/NameService";
        orb = init(args, p);

        POA rootPOA = (POA) orb.resolve_initial_references("RootPOA");

        // Transient lifespan, active-object-map-only processing and RETAIN mean that ids resolve
        // only while their servant is explicitly activated, which id_to_servant and
        // id_to_reference rely on.
        Policy[] tpolicy = new Policy[3];
        tpolicy[0] =
            rootPOA.create_lifespan_policy(
                org.omg.PortableServer.LifespanPolicyValue.TRANSIENT);
        tpolicy[1] =
            rootPOA.create_request_processing_policy(
                org
                    .omg
                    .PortableServer
                    .RequestProcessingPolicyValue
                    .USE_ACTIVE_OBJECT_MAP_ONLY);
        tpolicy[2] =
            rootPOA.create_servant_retention_policy(
                org.omg.PortableServer.ServantRetentionPolicyValue.RETAIN);
        tPOA = rootPOA.create_POA("TransientPOA", null, tpolicy);
        // Until the POA manager is activated, requests to the new POA are not dispatched.
        tPOA.the_POAManager().activate();
        // The name service comes up before the ORB runner thread starts.
        initializeNaming(orb, port);

        ((POAEJBORB)this.orb).initTransactionService();

        // create a runner for the ORB

        final org.omg.CORBA.ORB orbForRunner = orb;
        new Thread(new Runnable() {
            public void run() {
                // orb.run() blocks, so it gets its own thread and start() returns.
                orbForRunner.run();
            }
        }, "ORBRunner")
            .start();
    }

    // Returns the ORB, creating it with default values on first use.
    public org.omg.CORBA.ORB getORB() {
        if (orb == null) {
            // With no running server, the ORB is configured to use NoInteropTransactionService as
            // its JTS class.
            if (JRun.server == null) {
                System.setProperty(
                    "com.sun.corba.ee.CosTransactions.ORBJTSClass",
                    NoInteropTransactionService.class.getName());
            }
            orb = init(null, null); // use default values.
        }
        return orb;
    }

    public void destroy() {
        // Locks on the ORBManager class; after this, the next getORB() builds a fresh default ORB.
        synchronized (ORBManager.class) {
            if (orb != null) {
                orb.destroy();
                orb = null;
            }
        }
    }

    /**
     * Remove an iiop reference.
     */

    public void unbindIIOPObject(String name) throws Exception {
        // The JNDI name is the root context's IIOP provider URL with the bean name appended, the
        // same form that bind and rebind use.
        String iiopName = NamingService.rootContext.getIIOPProviderURL() + name;
        Hashtable env = new Hashtable();
        env.put("java.naming.corba.orb", orb);
        Context ic = new InitialContext(env);
        // The export (the tie's target) is unexported first, then its id and name go.
        Remote remoteObject = getIIOPTarget(name.getBytes());
        // The target is read before deactivation because id_to_servant only finds active objects.
        Util.unexportObject(remoteObject);
        tPOA.deactivate_object(name.getBytes());
        ic.unbind(iiopName);
    }

    /**
     * "Publish" an orb reference to the naming system.
     * @param name the name of the ejb being published.
     * @param obj the orb reference
     */

    public void bindIIOPReference(String name, Object obj) throws Exception {
        String iiopName = NamingService.rootContext.getIIOPProviderURL() + name;
        Hashtable env = new Hashtable();
        env.put("java.naming.corba.orb", orb);
        Context initialNamingContext = new InitialContext(env);
        if (Trace.iiop) {
            Trace.trace("Binding iiop reference [" + name + "] into JNDI at: " + iiopName);
        }
        // bind fails if the name is already bound; rebindIIOPReference replaces an existing
        // binding instead.
        initialNamingContext.bind(iiopName, obj);
    }

    public void rebindIIOPReference(String name, Object obj) throws Exception {
        String iiopName = NamingService.rootContext.getIIOPProviderURL() + name;
        Hashtable env = new Hashtable();
        env.put("java.naming.corba.orb", orb);
        Context initialNamingContext = new InitialContext(env);
        if (Trace.iiop) {
            Trace.trace("Rebinding iiop reference [" + name + "] into JNDI at: " + iiopName);
        }
        initialNamingContext.rebind(iiopName, obj);
    }

    public Object getIIOPReference(String name) throws Exception {
        // Works only while an object with these id bytes is active in the transient POA.
        return tPOA.id_to_reference(name.getBytes());
    }

    /**
     * Returns null if the target is not an RMIIIOPProxyImpl or if any step fails; failures are
     * traced only when IIOP tracing is on.
     */
    public Set getIORDescriptors(byte object_id[]) {
        Set iorDescSet = null;
        try {
           Remote r = getIIOPTarget(object_id);
            if (r instanceof RMIIIOPProxyImpl) {
                RMIIIOPProxyImpl proxy=(RMIIIOPProxyImpl)r;
                Object p=proxy.getProxy();
                // The proxy's invocation handler must be a ClientInvocationHandlerImpl, since that
                // handler holds the descriptors.
                ClientInvocationHandlerImpl handler=(ClientInvocationHandlerImpl)Proxy.getInvocationHandler(p);               
             iorDescSet=handler.getIorDescriptors();
                                
            }

        } catch (Exception e) {
            if (Trace.iiop) {
                Trace.trace(e.getMessage() + "["+ new String(object_id) + "]");
                e.printStackTrace();
            }
        }
        return iorDescSet;
    }

    public Object createIIOPEJBReference(String id, Remote pro) throws Exception {
    	    // The id is converted with the platform default charset; unbind, lookup and descriptor
    	    // queries must use the same string so the bytes match.
    	    byte id_b[] = id.getBytes();
        Servant tie = (Servant)Util.getTie(pro);
        ((Tie)tie).orb(orb);
        tPOA.activate_object_with_id(id_b, tie);
        String[] interfaces = tie._all_interfaces(tPOA, id_b);
        // The first repository id of the tie becomes the reference's type id.
        return tPOA.create_reference_with_id(id_b,interfaces[0]);
    }

    private static POAORB init(String[] args, Properties p) {
        return (POAORB) org.omg.CORBA.ORB.init(args, p);
    }

    private static void initializeNaming(POAORB orb, int initSvcPort) throws Exception {

        // The transient name service's root context is what the bootstrap server publishes below.
        TransientNameService  nameService = new TransientNameService(orb);
        org.omg.CORBA.Object  rootContext = nameService.initialNamingContext();
        Properties            props = new Properties();
        File                  nameFile = new File("initial.db");
        // The bootstrap server listens on the given port and is given a file named initial.db,
        // resolved against the working directory.
        BootstrapServer       bootServer =
              new BootstrapServer(orb,
                initSvcPort,
                nameFile,
                props);

        try {

            bootServer.start();

        } catch (Exception e) {

            e.printStackTrace();

            // A failed start is printed and rethrown as RuntimeException, which stops start()
            // before the transaction service and runner thread exist.
            throw new RuntimeException(
                "Could not initialize CosNaming server. Possible cause could be "
                    + "another instance of the server already running.");
        }

        bootServer.addService("NameService", orb.object_to_string(rootContext), false);

    }



    private Remote getIIOPTarget(byte bytes[]) throws Exception {
        Servant s = tPOA.id_to_servant(bytes);
        // The servant must be a Tie, as createIIOPEJBReference installs; its target is the
        // exported remote object.
        return ((javax.rmi.CORBA.Tie)s).getTarget();
    }
}
