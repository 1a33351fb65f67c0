package jrun.servlet;

import java.io.IOException;
import java.util.BitSet;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import solberel.scheduler.WorkerThread;

/**
 * FilterChain is an internal class which acts as a servlet which calls an
 * array of filters followed by the target servlet. doFilter() calls each of
 * the filters in turn and finally checks the stack for the final target.
 */
public class FilterChain extends GenericServlet implements javax.servlet.FilterChain {
	
	protected Vector chain = new Vector();
	
	/**
	 * Filter set identity: shortMask is used when longMask is null.
	 */
	protected long shortMask;
	protected BitSet longMask;
	
	public FilterChain(long shortMask, BitSet longMask) {
		this.shortMask = shortMask;
		this.longMask = longMask;
	}
	
	public void addFilter(Filter filter) {
		chain.addElement(filter);
	}
	
	// Pushes the target servlet onto the current worker thread's filter stack.
	public void init(Servlet target) {
		Thread t = Thread.currentThread();
		// Other threads keep no target, and doFilter will then fail.
		if (t instanceof WorkerThread) {
			((WorkerThread) t).pushFilterTarget(target);
		}
	}
	
	public void doFilter(ServletRequest request, ServletResponse response)
	throws IOException, ServletException {
		WorkerThread t;
		try {
			t = (WorkerThread) Thread.currentThread();
		}
		catch(ClassCastException ex) {
			// Only a WorkerThread holds the filter index and target stack.
			throw new IOException("Not WorkerThread");
		}
		
		// Get the current filter index from the worker thread
		int chainIndex = t.getFilterIndex();
		
		// If this is the last one, call the target servlet's service() method
		if (chainIndex >= chain.size()) {
			// Pops the target pushed in init, so each init matches one completed pass.
			Servlet target = (Servlet) t.popFilterTarget();
			target.service(request, response);
		}
		// Else call the next filter
		else {
			Filter filter = (Filter) chain.elementAt(chainIndex);
			// The filter calls back into this chain, which then reads the next index from the
			// thread.
			filter.doFilter(request, response, this);
		}
	}
	
	// Lets the chain be invoked as a servlet.
	public void service(ServletRequest request, ServletResponse response)
	throws IOException, ServletException {
		doFilter(request, response);
	}
	
	/**
	 * Compares by mask: the BitSet when the argument is given, else the long.
	 */
	public boolean equals(long shortMask,BitSet longMask) {
		boolean rc = false;
		if (longMask != null) {
			rc = this.longMask.equals(longMask);
		}
		else {
			rc = (this.shortMask == shortMask);
		}
        return rc;
	}
	
}
