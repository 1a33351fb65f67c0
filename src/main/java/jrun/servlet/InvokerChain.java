/*
 * Continuation given to each Invoker: invokeNext passes the request and response to the next step.
 */
package jrun.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface InvokerChain {

    public void invokeNext(HttpServletRequest req, HttpServletResponse res)
        throws IOException, ServletException;
    
}
