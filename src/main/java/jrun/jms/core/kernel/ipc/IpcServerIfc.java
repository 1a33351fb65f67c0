package jrun.jms.core.kernel.ipc;

import java.io.IOException;

/**
 * A generic interface for an IPC (Inter process Communication)
 * server service.
 */
public interface IpcServerIfc {
    /**
     * Starts the server.  It is a blocking API.
     */
    public void start();

    /**
     * Shutdown this server service and all other pending
     * (non closed) connections.
     *
     * @exception IOException If server cannot be shutdown.
     */
    public void shutdownAll() throws IOException;

    /**
     * Returns the port this server is using.
     *
     * @return Port used by this server.
     */
    public int getPort();

    /**
     * Returns the host for this server.
     *
     * @return Host name for this server.
     */
    public String getHost();
}
