package jrun.jms.core.kernel.ipc;

import java.io.IOException;

/**
 * The Server accepts IPC connections and passes every message received to a NotifierIfc
 * implementation. Clients connect to it with Client.
 * <br>
 * <p>
 * The following code sample shows how to build a simple client and server.
 * <br><br>
 * <code><pre>
 * import jrun.jms.core.kernel.ipc.Server;
 * import jrun.jms.core.kernel.ipc.Client;
 * import java.io.Serializable;
 * public class IpcTest {
 *   public static class Notifier implements jrun.jms.core.kernel.ipc.NotifierIfc {
 *       public Serializable notify (Object ob,String id){
 *         return (Serializable)ob;
 *       }
 *       public void disconnection (String id){
 *          System.out.println("Disconnection of " + id);
 *       }
 *   }
 *   public static void main(String[] args) throws Exception {
 *     System.out.println("Starting server");
 *     Server server = new Server(new Notifier());
 *     Thread runThread = new Thread (server);
 *     runThread.start();
 *     System.out.println("making client");
 *     Client client = new Client("127.0.0.1", server.getPort());
 *     client.send("String message");
 *     Object ob = client.receive();
 *     System.out.println(ob.toString());
 *     client.close();
 *     System.out.println("Shutdown");
 *     server.stop();
 *   }
 * }
 * </pre></code>
 *
 * @see Client
 */
public class Server implements Runnable {
    /**
     * IPC Server connection.
     */
    private IpcServerIfc service_;

    /**
     * Constructs a server on a port chosen by the operating system.
     *
     * @param notifier The notifier remote object.
     * @exception IOException If something happens with the server.
     * @see NotifierIfc
     * @see Client
     */
    public Server(NotifierIfc notifier) throws IOException {
        // Port 0 lets the operating system pick the port; getPort tells which one was chosen.
        service_ = new TcpServerService(notifier);
    }

    /**
     * Constructs a server on the given port.
     *
     * @param port The port to open.
     * @param notifier The notifier remote object.
     * @exception IOException If something happens with the server.
     * @see NotifierIfc
     * @see Client
     */
    public Server(int port, NotifierIfc notifier) throws IOException {
        service_ = new TcpServerService(port, notifier);
    }

    /**
     * Constructs a server on the given port of the given host only.
     *
     * @param port The port to open, 0 for any.
     * @param host The address to listen on.
     * @param notifier The notifier remote object.
     * @exception IOException If something happens with the server.
     */
    public Server(int port, String host, NotifierIfc notifier) throws IOException {
        service_ = new TcpServerService(port, host, notifier);
    }

    /**
     * Stops this server.
     */
    public void stop() {
        // Stops every open connection and the accept loop, so a blocked run returns.
        try {
            service_.shutdownAll();
        } catch (IOException err) {
            System.err.println("Error during shutdown\n" + err.getMessage());
        }
    }

    /**
     * Returns the port this server is listening to.
     *
     * @return Port this server is using.
     */
    public int getPort() {
        return service_.getPort();
    }

    /**
     * Returns the host for this server.
     *
     * @return Host name for this server.
     */
    public String getHost() {
        // The address of the local host, not necessarily the address the server is bound to.
        return service_.getHost();
    }

    /**
     * Starts this server, it is a blocking method.
     *
     */
    public void run() {
        // Blocks in the accept loop until stop is called from another thread, so run this on its
        // own thread as in the sample above.
        System.out.println("Starting Ipc server");
        service_.start();
        System.out.println("Ipc Service Stopped");
    }
}
