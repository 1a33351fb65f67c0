package jrun.jms.core.kernel.ipc;

import java.io.IOException;
import java.io.Serializable;

/**
 * A generic interface for an IPC (Inter Process Communication) service.
 */
public interface IpcIfc {
    /**
     * Close this service.
     *
     * @exception IOException if the service cannot be closed.
     */
    public void close() throws IOException;

    /**
     * Send a serializable object to the other end.
     *
     * @param message Object to serialize over IPC.
     * @exception IOException if service fails to send message to other end.
     */
    public void send(Serializable message) throws IOException;

    /**
     * Receives a message from the other end.  The class must exist in the classpath
     * to be deserialized.
     *
     * @exception IOException if service fails to receive message from other end.
     */
    public Object receive() throws IOException, ClassNotFoundException;

    /**
     * Returns a unique identifier for this connection.
     *
     * @return Unique identifier for this service.
     */
    public String toString();
}
