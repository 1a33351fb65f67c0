package jrun.jms.core.kernel.ipc;

import java.io.Serializable;

/**
 * NotifierIfc is used by the Notifier object to process messages
 * received from a socket.  A NotifierIfc is associated with each
 * socket and processing of a message on the socket is handled through
 * the method <code>notify</code>.
 *
 * @see Notifier
 * @see jrun.jms.core.kernel.ipc.TcpServerService
 */
public interface NotifierIfc {
    /**
     * Receives a message from the connection.  A notifier is initialized for each
     * TCP connection, any message received by that connection will be passed to
     * the notifier client for processing.
     *
     * @param request The client request.
     * @param notifierId The unique identifier for this client.
     * @return The result of the notification.
     * @see jrun.jms.core.kernel.ipc.Notifier
     */
    public Serializable notify(Object request, String notifierId);

    /**
     * Client disconnection.  This method is called when a client
     * disconnects, or any exception occurs on the socket
     * associated to the client.  Also, when the TCP connection
     * has to be shutdown.
     *
     * @param notifierId The unique identifier for this client.
     * @see jrun.jms.core.kernel.ipc.TcpServerService#shutdownAll()
     */
    public void disconnection(String notifierId);
}
