package jrun.jms.core.threads;

import java.util.ArrayList;

/**
 * Bounded FIFO queue; add blocks while full and get blocks while empty, each waking all waiters
 * after changing the queue.
 */
public class FIFOQueue {
	private Boolean m_Lock;
	private ArrayList m_queue;
	private int m_maxSize;
        private int m_size;
	
	FIFOQueue(int size) {
		m_maxSize = size;
		m_queue = new ArrayList();
	}

	/**
	 * Must be called holding this object's monitor, or wait throws IllegalMonitorStateException.
	 * An interrupt ends the wait with InterruptedException, so add adds nothing.
	 */
	public void canAcceptElement() throws InterruptedException
	{
		while (m_queue.size() >= m_maxSize) {
			wait();
		}
	}
	
	/**
	 * Same monitor rule; an interrupt ends the wait with InterruptedException, so get takes
	 * nothing.
	 */
	public void queueHasElements() throws InterruptedException
	{
		while (m_queue.isEmpty()) {
			wait();
		}
	}
	
	public synchronized void add(Object queuedObject) throws InterruptedException
	{
		canAcceptElement();
		m_queue.add(queuedObject);
                m_size++;
		notifyAll();
	}

	public synchronized Object get() throws InterruptedException
	{
		Object _obj = null;
		
		queueHasElements();
		_obj = m_queue.remove(0);
                m_size--;
		notifyAll();
		
		return _obj;
	}
	
	public boolean isEmpty()
	{
		return m_queue.isEmpty();
	}
	
	public boolean isFull()
	{
		// Uses the counter rather than the list size, so it is true only at exactly the maximum.
		return m_size == m_maxSize;
	}
	
	public synchronized Object[] getAll() throws InterruptedException
	{
            return (m_queue.toArray());
        }
}
