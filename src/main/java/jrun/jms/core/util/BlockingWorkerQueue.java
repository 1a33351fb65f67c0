/*
 * Runs a daemon consumer thread that hands queued messages, in arrival order, to a QueueWorker one
 * at a time. add appends under the list's lock and wakes the thread. close sets the flag and
 * interrupts, so a waiting run loop exits and unprocessed messages are discarded. cleanUp drops
 * its references only after run has ended.
 */
package jrun.jms.core.util;

import java.util.LinkedList;

public class BlockingWorkerQueue extends Thread {

    private QueueWorker _worker = null;
    private LinkedList _queue = new LinkedList();
    private boolean _closed = false;
    private boolean _stopped = false;

    public BlockingWorkerQueue(String name, QueueWorker worker) {
        super("jms-bwq-" + name);
        _worker = worker;
        setDaemon(true);
    }

    public void add(Object msg) {
        synchronized(_queue) {
            _queue.addLast(msg);
            // notify all, in case run thread was waiting
            _queue.notifyAll();
        }
    }

    public void run() {
        Object msg = null;
        while (!_closed) {
            msg = null;
            synchronized(_queue) {
                if (_queue.size() == 0) {
                    try {
                        _queue.wait();
                    } catch (InterruptedException e) {
                        // woken by close(); the loop re-checks _closed
                    }
                } else {
                    if (_queue.size() > 0) {
                        msg = _queue.removeFirst();
                    }
                }
            }

            // Runs outside the lock so producers can keep adding while the worker executes.
            if (msg != null) _worker.execute(msg);
        }

        _queue.clear();
        _stopped = true;
    }

    public int size() {
        return _queue.size();
    }

    public void close() {
        _closed = true;
        interrupt();
    }

    public void cleanUp() {
        if (_stopped) {
            _queue = null;
            _worker = null;
        }
    }
}
