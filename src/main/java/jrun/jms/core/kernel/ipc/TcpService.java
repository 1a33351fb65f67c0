package jrun.jms.core.kernel.ipc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;
import java.rmi.UnknownHostException;

/**
 * IPC service using TCP as the transport protocol.
 * <p>
 * All communication between a client and the server is done by sending
 * serializable objects. Each object is serialized and written to the socket
 * preceded by its length in bytes. The server deserializes the object and
 * processes it through the notifier implementation. If a response object is
 * returned, it is sent back to the client; otherwise nothing is sent.
 * </p>
 *
 * @see Client
 * @see Server
 */
public class TcpService implements IpcIfc {
    /**
     * Connection socket.
     */
    private Socket sock_;

    /**
     * Data input stream for this connection.
     */
    private DataInputStream input_ = null;

    /**
     * Data output stream for this connection.
     */
    private DataOutputStream output_ = null;

    /**
     * Default timeout (in milliseconds) for this connection. If we cannot read from
     * the stream during that period of time without bloking, then an exception
     * will be thrown.
     */
    public static final int TIMEOUT = 10000;

    /**
     * Defines the local host address.
     */
    public static final String LOCAL_HOST = "127.0.0.1";

    /**
     * Default port for this connection.
     */
    public static final int DEFAULT_PORT = 3030;

    /**
     * The classes a received stream may hold: those of the JMS calls (requests and answers as
     * arrays, strings and numbers, the JMS types, messages and destinations, collections of
     * messages) besides exceptions and arrays of these.
     */
    private static final String[] ALLOWED_PACKAGES = {"javax.jms.", "jrun.jms.core.client.",
        "jrun.jms.core.message.", "org.exolab.jms.message."};
    /**
     * Matched by identity, not by subtype: BigDecimal is a Number yet is refused. The empty list's
     * class is not public, so it is named through an instance.
     */
    private static final Class[] ALLOWED_CLASSES = {Object.class, Class.class, String.class,
        Boolean.class, Character.class, Number.class, Byte.class, Short.class, Integer.class,
        Long.class, Float.class, Double.class, StackTraceElement.class, java.util.Vector.class,
        java.util.ArrayList.class, java.util.HashMap.class, java.util.Date.class,
        java.util.Collections.EMPTY_LIST.getClass()};

    /**
     * Constructs a tcp service.  Connects a socket stream using
     * default values for this client, to the default port (3030)
     * on the local host.
     *
     * @exception UnknownHostException is thrown if hostname is not known.
     * @exception IOException If the connection could not be opened.
     */
    public TcpService() throws UnknownHostException, IOException {
        this(LOCAL_HOST, DEFAULT_PORT);
    }

    /**
     * Constructs a stream client.  Connects a client to the given port on the specified host.
     *
     * @param port The port to connect to client.
     * @param host The host name.
     * @exception UnknownHostException is thrown if hostname is not known.
     * @exception IOException If the connection could not be opened.
     */
    public TcpService(String host, int port)
        throws UnknownHostException, IOException {
        // Client side only: reads time out after TIMEOUT ms, and close waits up to 30 seconds for
        // unsent data. A failure setting either option is printed and the connection is kept.
        this(new Socket(host, port));

        try {
            sock_.setSoTimeout(TIMEOUT);
            sock_.setSoLinger(true, 30);
        } catch (SocketException err) {
            System.err.println("Failed to set socket options: " +
                err.getMessage());
        }
    }

    /**
     * Constructs a tcp service.  Used by the tcp server service.
     *
     * @param sock The socket for connection.
     * @exception IOException If the connection could not be opened.
     * @see TcpServerService
     */
    public TcpService(Socket sock) throws IOException {
        // Sockets accepted by the server come through this constructor alone and keep no read
        // timeout.
        sock_ = sock;
        input_ = new DataInputStream(sock_.getInputStream());
        output_ = new DataOutputStream(sock_.getOutputStream());
    }

    /**
     * Returns the sock for this object.
     *
     * @return Socket associated with this connection.
     */
    public Socket getSocket() {
        return sock_;
    }

    /**
     * Close the tcp client.
     *
     * @exception IOException If service cannot be closed properly.
     */
    public void close() throws IOException {
        sock_.close();
    }

    /**
     * Send a message.
     *
     * @param ob Object to serialize across the socket.
     * @exception IOException If message cannot be sent.
     */
    public void send(Serializable ob) throws IOException {
        // Each message uses a fresh object stream, so it carries its own stream header and no
        // references to objects of earlier messages.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(ob);

        byte[] buffer = bytes.toByteArray();
        out.close();
        // Framing is a 4-byte big-endian length followed by that many bytes; a 300-byte object
        // goes out as 304 bytes.
        output_.writeInt(buffer.length);
        output_.write(buffer);
    }

    /**
     * Receive a message from the socket "blocking".
     *
     * @return Object from socket.
     * @exception IOException If socket has closed, or the stream holds a class the JMS calls do
     * not carry.
     * @exception ClassNotFoundException If object received is unknown.
     */
    public Object receive() throws IOException, ClassNotFoundException {
        Object ob = null;
        // readFully blocks until the whole frame has arrived, or throws EOFException when the peer
        // closes mid-frame.
        int length = input_.readInt();
        byte[] buffer = new byte[length];
        input_.readFully(buffer);

        ByteArrayInputStream bytes = new ByteArrayInputStream(buffer);
        ObjectInputStream in = new ObjectInputStream(bytes) {
            protected Class resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
                // Every class in the stream, nested fields included, passes this check before any
                // object of it is built. A refused class ends readObject with
                // InvalidClassException.
                Class c = super.resolveClass(desc);
                if (!isAllowed(c)) {
                    throw new InvalidClassException(desc.getName(), "not a class of the JMS calls");
                }
                return c;
            }
        };

        ob = in.readObject();

        in.close();

        return ob;
    }

    /**
     * Tells whether a received stream may hold objects of this class; it is loaded, not
     * initialised, when asked.
     */
    static boolean isAllowed(Class c) {
        // An array is judged by its element type; for example, String[][] is judged as String.
        while (c.isArray()) {
            c = c.getComponentType();
        }
        // Primitives and every Throwable pass, so exceptions of any class can travel with replies.
        if (c.isPrimitive() || Throwable.class.isAssignableFrom(c)) {
            return true;
        }
        for (int i = 0; i < ALLOWED_CLASSES.length; i++) {
            if (ALLOWED_CLASSES[i] == c) {
                return true;
            }
        }
        for (int i = 0; i < ALLOWED_PACKAGES.length; i++) {
            // The trailing dot in each prefix keeps a package such as javax.jmsx from matching
            // javax.jms.
            if (c.getName().startsWith(ALLOWED_PACKAGES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an identifier for this service, the remote port of the socket.
     *
     * @return Unique identifier for this service.
     */
    public String toString() {
        // The remote port, for example "53211"; Notifier uses it as the connection id.
        return String.valueOf(sock_.getPort());
    }
}
