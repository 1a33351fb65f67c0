package jrun.jms.core.kernel.ipc;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Notifier is used to listen on connections accepted by the Server.
 * Notifier uses a client to process messages received from the connection.
 *
 * @see Server
 */
public class Notifier {
    /**
     * Reference to the client implementing the return value
     * for the return message.
     */
    NotifierIfc client_;

    /**
     * The IPC that this notifier uses for notification.
     */
    IpcIfc ipc_;

    /**
     * Boolean flag indicating if the notifier should continue to listen
     * for incoming IPC messages.
     */
    boolean stopRequested_ = false;

    /**
     * Thread associated to the notifier, used to listen for IPC messages
     * and when messages are received, send the messages through the notifier
     * implementation of the method {@link NotifierIfc#notify(Object, String)}.
     */
    Thread thread_;

    /**
     * Notifier hashmap pool.
     */
    HashMap pool_;

    /**
     * Unique identifier of this notifier,
     * used for notification.
     */
    String id_;

    /**
     * Creates a new notifier object, using the specified client to
     * notify user when a message is received
     * through the specified IPC Interface.
     *
     * @param client IpcClient implementation used upon receiveing a message from the connection.
     * @param ipc Ipc connection used to retrieve messages from (reader).
     * @param pool Notifier pool that this notifier is attached to.
     * @see #stop()
     * @see #start()
     */
    public Notifier(NotifierIfc client, IpcIfc ipc, HashMap pool) {
        client_ = client;
        ipc_ = ipc;
        pool_ = pool;
        // The IPC's toString, for a TcpService the remote port, becomes the id passed to notify
        // and disconnection.
        id_ = ipc.toString();

        Runnable r = new Runnable() {
                public void run() {
                    start();
                }
            };

        thread_ = new Thread(r);
        // The thread starts before this notifier is in the pool, and the pool key is the thread's
        // generated name.
        thread_.start();

        synchronized (pool_) {
            pool_.put(thread_.getName(), this);
        }
    }

    /**
     * Starts this listener.  Generally used by the thread.
     */
    private void start() {
        while (stopRequested_ == false) {
            try {
                Object ob = ipc_.receive();
                Serializable returnValue = client_.notify(ob, id_);

                if (returnValue != null) {
                    ipc_.send(returnValue);
                }
            } catch (IOException err) {
                // An IOException ends the loop. This includes a refused class in the stream and a
                // socket closed by stop.
                stopRequested_ = true;
            } catch (ClassNotFoundException err) {
                System.err.println("Unknown Class Ignoring\n" + err);
            } catch (Exception err) {
                // After stop nulls ipc_, the receive call throws NullPointerException and lands
                // here; the loop then ends because stopRequested_ is set.
                System.err.println("Shutdown request");
            }
        }

        // The client learns of the disconnection before the socket is closed and the notifier
        // leaves the pool.
        client_.disconnection(id_);

        synchronized (pool_) {
            // stop may already have closed and nulled ipc_.
            if (ipc_ != null) {
                try {
                    ipc_.close();
                } catch (IOException err) {
                    // Silently ignore
                }

                ipc_ = null;
            }

            pool_.remove(thread_.getName());
        }
    }

    /**
     * Stops this notifier.
     */
    public void stop() {
        try {
            stopRequested_ = true;
            // Closing the socket makes a receive that is waiting in the thread fail with an
            // IOException, which ends its loop.
            thread_.interrupt();
            ipc_.close();
            ipc_ = null;
        } catch (IOException err) {
            // Silently ignore
        }
    }
}
