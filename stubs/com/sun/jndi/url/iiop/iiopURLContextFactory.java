// Stand-in for the JDK's iiop: URL context factory (gone with CORBA from Java 11): resolves an
// iiop://host:port/name URL in that host's CosNaming name service through the ORB's CNCtx.
package com.sun.jndi.url.iiop;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.ResolveResult;

import org.glassfish.jndi.cosnaming.CNCtx;

/**
 * The iiop: URL context: a call with a URL name goes to the name service's context the URL
 * names, with the rest of the URL as the name; a binding's missing contexts are made.
 */
public class iiopURLContextFactory implements ObjectFactory {
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, final Hashtable env) {
    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Context.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Calls with no name first, such as close() or getEnvironment(), fail here; the JDK's
        // iiop: URL context answers them.
        if (args == null || args.length == 0 || !(args[0] instanceof String || args[0] instanceof Name))
          throw new javax.naming.OperationNotSupportedException(method.getName());
        ResolveResult r = CNCtx.createUsingURL(args[0].toString(), env);
        args[0] = args[0] instanceof Name ? r.getRemainingName() : r.getRemainingName().toString();
        // a name bound in contexts not there yet gets them first
        for (int i = 1; method.getName().endsWith("bind") && !method.getName().equals("unbind")
            && i < r.getRemainingName().size(); i++) {
          try {
            ((Context) r.getResolvedObj()).createSubcontext(r.getRemainingName().getPrefix(i));
          } catch (NameAlreadyBoundException e) {
          }
        }
        try {
          return method.invoke(r.getResolvedObj(), args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
    });
  }
}
