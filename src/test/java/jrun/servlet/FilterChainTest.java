/*
 * Checks that a FilterChain run inside a filter of another chain, as for an include, finishes its
 * own filters and target and then lets the outer chain go on with its next filter. Each filter and
 * servlet appends its name to the shared calls buffer, so the final string records the order of
 * the calls. The chain runs on a WorkerThread, and any exception thrown there is carried back
 * through a one-element array.
 */
package jrun.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.BitSet;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.jupiter.api.Test;

import solberel.scheduler.WorkerThread;

class FilterChainTest {

  private final StringBuffer calls = new StringBuffer();

  /**
   * The filter appends its name. If given a nested chain, it runs that chain to a servlet named
   * name + "-target ", then continues the chain it was passed.
   */
  private Filter filter(final String name, final FilterChain nested) {
    return new Filter() {
      public void init(FilterConfig c) { }
      public void destroy() { }
      public void doFilter(ServletRequest req, ServletResponse res, javax.servlet.FilterChain chain)
          throws IOException, ServletException {
        calls.append(name);
        if (nested != null) {
          // an include inside a filter runs its own chain, then this one goes on
          nested.init(servlet(name + "-target "));
          nested.doFilter(req, res);
        }
        chain.doFilter(req, res);
      }
    };
  }

  private Servlet servlet(final String name) {
    return new GenericServlet() {
      public void service(ServletRequest req, ServletResponse res) { calls.append(name); }
    };
  }

  @Test
  void nestedChainResumesOuterChainAtNextFilter() throws Exception {
    final FilterChain inner = new FilterChain(1, (BitSet) null);
    inner.addFilter(filter("i1 ", null));
    final FilterChain outer = new FilterChain(2, (BitSet) null);
    outer.addFilter(filter("o1 ", inner));
    outer.addFilter(filter("o2 ", null));
    final Exception[] failure = new Exception[1];
    // An exception thrown on another thread would not fail the test, so the worker stores it in
    // failure for the assertion below.
    WorkerThread t = new WorkerThread(new Runnable() {
      public void run() {
        try {
          outer.init(servlet("target"));
          outer.doFilter(null, null);
        } catch (Exception e) {
          failure[0] = e;
        }
      }
    }, "worker");
    t.start();
    t.join();
    assertNull(failure[0]);
    // Trace: o1 appends "o1 " and runs the inner chain, whose i1 appends "i1 " and whose target
    // appends "o1 -target ". The outer chain then resumes with o2 and finally its own target.
    assertEquals("o1 i1 o1 -target o2 target", calls.toString());
    // Running the finished chain again, from the test thread, must throw IOException.
    assertThrows(IOException.class, () -> outer.doFilter(null, null));
  }
}
