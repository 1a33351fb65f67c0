/*
 * A request-handling step that gets the request, the response and the chain through which it can
 * hand on processing.
 */
package jrun.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Invoker {

    public void invoke(HttpServletRequest req,
                       HttpServletResponse res,
                       InvokerChain next)
        throws IOException, ServletException;
}
