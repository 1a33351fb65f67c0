package jrun.naming.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import jrun.naming.JRunContext;
import jrun.naming.NamingService;

/**
 * Gives "java:" names (java:comp/env, java:comp/UserTransaction, java:/TransactionManager) to the
 * name space of this VM, for every initial context whose URL package prefixes hold jrun.naming.
 */
public class javaURLContextFactory implements ObjectFactory {

  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable env) throws Exception {
    // Builds a new context over the java: name space on each call, rooted at its top, and passes
    // env on unchanged.
    Context ctx = new JRunContext(NamingService.javaNaming, "", env);
    // A String obj is a name to resolve at once; any other obj returns the context itself.
    return obj instanceof String ? ctx.lookup((String) obj) : ctx;
  }
}
