package jrun.jms.core.kernel.ipc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

import solberel.logger.Logger;
import solberel.logger.LoggerService;

/**
 * Server implementation using TCP as the transport protocol.
 */
public class TcpServerService implements IpcServerIfc {
    /**
     * The server socket to connect to TCP ports.
     */
    private ServerSocket server_;
    private HashMap connections_;
    private boolean active_ = true;
    private NotifierIfc notifier_ = null;
    private Logger logger_ = null;

    /**
     * Creates a new TcpServerService connection, using
     * ports opened by the operating system, and uses the
     * specified notifierClient when a message is received
     * on the server connection.
     *
     * @param notifierClient_ The notifier client used to read messages from the connections.
     * @exception IOException is connection cannot be open.
     */
    public TcpServerService(NotifierIfc notifierClient_)
    throws IOException {
        logger_ = LoggerService.createDefaultLogger();
        // Keyed by notifier thread name; each Notifier adds and removes itself while holding this
        // map's lock.
        connections_ = new HashMap(50);
        notifier_ = notifierClient_;
        server_ = new ServerSocket(0);
    }

    /**
     * Creates a new TcpServerService connection, using
     * port and uses the
     * specified notifierClient when a message is received
     * on the server connection.
     *
     * @param port server will listen to.
     * @param notifierClient_ The notifier client used to read messages from the connections.
     * @exception IOException is connection cannot be open.
     */
    public TcpServerService(int port, NotifierIfc notifierClient_)
    throws IOException {
        logger_ = LoggerService.createDefaultLogger();
        connections_ = new HashMap(50);
        notifier_ = notifierClient_;
        server_ = new ServerSocket(port);
    }

    /**
     * Creates a new TcpServerService listening on the port of the given host only.
     *
     * @param port server will listen to, 0 for any.
     * @param host the address to listen on.
     * @param notifierClient_ The notifier client used to read messages from the connections.
     * @exception IOException is connection cannot be open.
     */
    public TcpServerService(int port, String host, NotifierIfc notifierClient_)
    throws IOException {
        logger_ = LoggerService.createDefaultLogger();
        connections_ = new HashMap(50);
        notifier_ = notifierClient_;
        // 50 is the backlog of pending connections; only the given address is listened on.
        server_ = new ServerSocket(port, 50, InetAddress.getByName(host));
    }

    /**
     * Starts the service, listens for connections on the predetermined port.
     * Uses the NotifierClient when a message is received
     * on the server connection.
     *
     * @see NotifierIfc
     */
    public void start() {
        logger_.logDebug("Server is ready, on port " + server_.getLocalPort());

        while (active_) {
            try {
                Socket s = server_.accept();
                // The notifier registers itself in connections_ and serves the socket on its own
                // thread, so the loop returns to accept at once. Accepted sockets get no read
                // timeout, so their notifiers wait for messages indefinitely.
                new Notifier(notifier_, new TcpService(s), connections_);
            } catch (IOException err) {
                // A failed accept is printed and the loop goes on. Once shutdownAll has closed the
                // socket, the loop ends because active_ is already false.
                System.err.println(err.getMessage());
            }
        }
    }

    /**
     * Shutdown the server.  Also, notify the clients.
     *
     * @exception IOException If server cannot be shutdown.
     */
    public void shutdownAll() throws IOException {
        // Copied to an array first, because each stopped notifier removes itself from the map from
        // its own thread.
        Object[] connections = connections_.values().toArray();

        int j = connections_.size();

        for (int i = 0; i < j; i++) {
            ((Notifier) connections[i]).stop();
        }

        connections_.clear();
        // Set before closing the socket, so the accept failure that close causes ends the loop in
        // start.
        active_ = false;
        server_.close();
    }

    /**
     * Returns the port this server is using.
     *
     * @return Port used by this server.
     */
    public int getPort() {
        return server_.getLocalPort();
    }

    /**
     * Returns the host for this server.
     *
     * @return Host name for this server.
     */
    public String getHost() {
        String host = TcpService.LOCAL_HOST;

        try {
            host = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException err) {
            System.err.println("Failed to get Ip address for this host!");
        }

        return host;
    }
}
