/*
 * Builds stateful session instances in a fixed order: the empty instance and its context first,
 * then the bean, its session context, and the ejbCreate call matching the invoked create method.
 * Before each callback the instance is marked with an operation code and a transaction type, so
 * the context can check what the bean may do while in it.
 */
package jrun.ejb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.ServerException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import jrun.ejb.metadata.SessionMetaData;

import solberel.util.RB;

/**
 * Makes stateful session bean instances: a new bean given its context and created by the
 * ejbCreate method matching the home's create method, or an empty instance whose bean is read
 * back from passivated state.
 */
public class StatefulSessionInstanceFactory
{
  public static Instance createInstance(EJBInvocation context, StatefulSessionContainer container) throws Exception
  {
    // The context exists before the bean, so setSessionContext below can be handed it.
    Instance result = createEmptyInstance(container);
    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      SessionMetaData metaData = (SessionMetaData) container.getEJBMetaData();
      if (context.getSecurityContext() != null)
        result.setPrincipal(context.getSecurityContext().getCallerPrincipal());
      // The operation and transaction type are set before the bean's constructor runs, and are
      // replaced before each later callback.
      result.setOperation(0, metaData.getMethodTransactionType("<init>", new Class[0], true));
      Thread.currentThread().setContextClassLoader(container.getClassLoader());
      SessionBean bean = (SessionBean) container.getBeanClass().newInstance();
      result.setEnterpriseBean(bean);

      result.setOperation(4, metaData.getMethodTransactionType("setSessionContext", new Class[] {SessionContext.class}, true));
      bean.setSessionContext((SessionContext) result.getInstanceContext());

      Method create = context.getMethod();
      // A create name maps to its ejbCreate name, for example create to ejbCreate, or
      // createAccount to "ejbC" + "reateAccount" = ejbCreateAccount; a bean without that public
      // method with those parameter types ends in the ServerException below.
      String name = "ejbC" + create.getName().substring(1);
      Method method = bean.getClass().getMethod(name, create.getParameterTypes());
      result.setOperation(1, metaData.getMethodTransactionType(name, create.getParameterTypes(), true));
      try {
        method.invoke(bean, context.getArgs());
      } catch (InvocationTargetException ite) {
        Throwable t = ite.getTargetException();
        // EJBExceptions and checked exceptions reach the caller unchanged, any other
        // RuntimeException is wrapped in an EJBException, and what is left is rethrown as an
        // Error.
        if (t instanceof EJBException || !(t instanceof RuntimeException) && t instanceof Exception)
          throw (Exception) t;
        if (t instanceof RuntimeException)
          throw new EJBException((Exception) t);
        throw (Error) t;
      }
    } catch (NoSuchMethodException nsme) {
      throw new ServerException(RB.getString(StatefulSessionInstanceFactory.class, "SessionInstanceFactory.MissingCreate",
          container.getBeanClass().getName()), nsme);
    } catch (InstantiationException ie) {
      throw new ServerException(RB.getString(StatefulSessionInstanceFactory.class, "SessionInstanceFactory.InstantiationException",
          container.getBeanClass().getName()), ie);
    } catch (IllegalAccessException iae) {
      throw new ServerException(RB.getString(StatefulSessionInstanceFactory.class, "SessionInstanceFactory.InstantiationException",
          container.getBeanClass().getName()), iae);
    } finally {
      // On every path, failures included, the caller's class loader is put back and the instance
      // is left with no current operation.
      Thread.currentThread().setContextClassLoader(originalClassLoader);
      result.unsetOperation();
    }
    return result;
  }

  /** An instance with its context and no bean. */
  public static Instance createEmptyInstance(StatefulSessionContainer container)
  {
    StatefulSessionInstance result = new StatefulSessionInstance((SessionMetaData) container.getEJBMetaData());
    result.setInstanceContext(new SessionInstanceContext(result, result.getOperations(), container));
    // A fresh empty instance starts outside any operation, as it does when its bean is later read
    // back from passivated state.
    result.unsetOperation();
    return result;
  }
}
