/*
 * Servlet that fronts a stack of instances of one servlet class, so that each request runs on an
 * instance no other request holds. The constructor fills the stack to size entries, at least one,
 * starting with the given servlet. init initializes every pooled instance, calling __init first
 * for a JRunJspPage. service pops an idle instance, or creates and initializes a new one when the
 * stack is empty, and always pushes it back, so the pool grows under load.
 */
package jrun.jsp;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jrun.jsp.runtime.JRunJspPage;

final class SingleThreadModelServletPool extends Stack implements Servlet {
    private ServletConfig config;
    private Servlet servlet;
    private Class servletClass;

    public SingleThreadModelServletPool(int size, Servlet servlet, Class servletClass)
        throws InstantiationException, IllegalAccessException {
        this.servlet = servlet;
        this.servletClass = servletClass;
        if (size < 1) {
            size = 1;
        }
        // With size 3 this pushes the given servlet and two new instances. The last update step
        // creates one more instance, which is never pushed.
        for(Servlet s = servlet;size() < size;push(s),s = (Servlet)servletClass.newInstance());
    }

    public Servlet getServlet() {
        return servlet;
    }

    //servlet interface methods

    public void init(ServletConfig config) throws ServletException {
        this.config = config;
        for(int i = 0;i < elementCount;i++) {
            Servlet s = (Servlet)elementData[i];
            if (s instanceof JRunJspPage)
                ((JRunJspPage)s).__init(config);
            s.init(config);
        }
    }

    public ServletConfig getServletConfig() {
        return config;
    }
    public String getServletInfo() {
        return servlet.getServletInfo();
    }
    public void destroy() {
        while(!isEmpty()) {
            Servlet s = (Servlet)pop();
            if (s != servlet)
                s.destroy();
        }    
        // The original servlet is destroyed here once, whether it was idle in the stack or not.
        servlet.destroy();
    }
    public void service(ServletRequest request, ServletResponse response)
        throws IOException, ServletException {
        Servlet s;
        try {
            // Stack.pop is synchronized on the pool, so two concurrent requests never get the same
            // instance.
            s = (Servlet)pop();
        }
        catch (EmptyStackException ese) {
            try {
                s = (Servlet)servletClass.newInstance();
            }
            catch (Exception ex) {
                throw new ServletException(ex);
            }
            if (s instanceof JRunJspPage)
                ((JRunJspPage)s).__init(config);
            s.init(config);
        }
        try {
       	    s.service(request, response);
        }
        finally {
       	    // Pushed back in finally, so an instance returns to the pool even when service throws.
       	    push(s);
        }
    }
}
