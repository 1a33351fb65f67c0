package jrun.jms.core.kernel.ipc;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.UnknownHostException;

/**
 * Client side of an IPC connection to a Server.
 *
 * @see Server
 */
public class Client implements Serializable {
    /**
     * The service associated with this client.
     */
    private transient IpcIfc service_;

    /**
     * Opens a connection to a server.
     *
     * @param host The host to connect to.
     * @param port The port to open connection to.
     * @exception UnknownHostException If the specified host is not found.
     * @exception IOException If the connection cannot be opened.
     */
    public Client(String host, int port)
        throws UnknownHostException, IOException {
        // The connection gets a 10 second read timeout, so receive throws an IOException when no
        // reply arrives in that time. The field is transient, so a deserialized Client holds no
        // connection.
        service_ = new TcpService(host, port);
    }

    /**
     * Sends an object.
     *
     * @param ob The object to send.
     * @exception IOException If the object cannot be sent.
     * @see #receive()
     */
    public void send(Serializable ob) throws IOException {
        service_.send(ob);
    }

    /**
     * Receives an object.
     *
     * @exception IOException If the object cannot be received.
     * @exception ClassNotFoundException If a class is not found.
     * @see #send(Serializable)
     */
    public Object receive() throws IOException, ClassNotFoundException {
        return service_.receive();
    }

    /**
     * Closes the connection.
     *
     * @exception IOException If the connection cannot be closed.
     */
    public void close() throws IOException {
        service_.close();
    }
}
