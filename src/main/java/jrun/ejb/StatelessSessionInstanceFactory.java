/*
 * Builds one stateless session bean instance for a container. It creates the bean through its
 * no-argument constructor and wires a context holding proxies and homes for each interface the
 * metadata supports. Then it calls setSessionContext and, reflectively, ejbCreate, recording an
 * operation code and its transaction type on the instance before each step. Reflection failures
 * become ServerException, and the caller's class loader and the instance's operation are reset in
 * finally.
 */
package jrun.ejb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.ServerException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import jrun.ejb.metadata.SessionMetaData;
import jrun.security.SimplePrincipal;

import solberel.util.RB;

public class StatelessSessionInstanceFactory {

	public static Instance createInstance(EJBInvocation context, StatelessSessionContainer container, SimplePrincipal identity) throws Exception {

		Instance result = null;
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		try {

			SessionMetaData metaData = (SessionMetaData) container.getEJBMetaData();

			// Create a new instance
			result = new SessionInstance(metaData);
			// The caller's principal is attached before any bean code runs.
			result.setPrincipal(identity);

			byte transactionType = metaData.getMethodTransactionType("<init>", new Class[0], true);
			result.setOperation(0, transactionType);

			// Create the bean
			SessionBean bean = (SessionBean) container.getBeanClass().newInstance();
			result.setEnterpriseBean(bean);

			SessionInstanceContext instanceContext = new SessionInstanceContext(result, result.getOperations(), container);

			// Set up the EJBObject if the bean has a remote interface
			if (metaData.isRemoteInterfacesSupported()) {
				// These proxies are created with a null ID, not one tied to this instance.
				EJBObject ejbObject = (EJBObject) EJBProxyFactory.createInstanceProxy(container, null, context.getSecurityID(), false);
				instanceContext.setEJBObject(ejbObject);
				instanceContext.setEJBHome((EJBHome) container.getEJBHome(context));
			}

			// Set up the EJBLocalObject if the bean has a local interface
			if (metaData.isLocalInterfacesSupported()) {

				EJBLocalObject ejbLocalObject = (EJBLocalObject) EJBProxyFactory.createInstanceProxy(container, null, context.getSecurityID(), true);
				instanceContext.setEJBLocalObject(ejbLocalObject);
				instanceContext.setEJBLocalHome((EJBLocalHome) container.getEJBLocalHome(context));
			}

			result.setInstanceContext(instanceContext);

			// Call setContext
			Class[] parameters = new Class[] {SessionContext.class};
			transactionType = metaData.getMethodTransactionType("setSessionContext", parameters, true);
			result.setOperation(4, transactionType);

			// Invoke the callback with the container's class loader
			Thread.currentThread().setContextClassLoader(container.getClassLoader());
			bean.setSessionContext(instanceContext);

			try {
				// Invoke the ejbCreate
				transactionType = metaData.getMethodTransactionType("ejbCreate", new Class[0], true);
				result.setOperation(1, transactionType);
				// ejbCreate is found by name with no parameters; if the bean lacks it, the outer
				// catch turns NoSuchMethodException into a ServerException with the missing-create
				// message.
				Method method = bean.getClass().getMethod("ejbCreate");
				method.invoke(bean);
			} catch (InvocationTargetException ite) {
				// Throw the exception

				Throwable t = ite.getTargetException();
				if (t instanceof EJBException) {
					throw (Exception) t;
				} else if (t instanceof RuntimeException) {
					throw new EJBException((Exception) t);
				} else if (t instanceof java.lang.Exception) {
					throw (Exception) t;
				} else {
					throw (java.lang.Error) t;
				}
			}

		} catch (NoSuchMethodException nsme) {
			String err = RB.getString(StatelessSessionInstanceFactory.class, "SessionInstanceFactory.MissingCreate", container.getBeanClass().getName());
			throw new ServerException(err, nsme);
		} catch (InstantiationException ie) {
			String err = RB.getString(StatelessSessionInstanceFactory.class, "SessionInstanceFactory.InstantiationException", container.getBeanClass().getName());
			throw new ServerException(err, ie);
		} catch (IllegalAccessException iae) {
			String err = RB.getString(StatelessSessionInstanceFactory.class, "SessionInstanceFactory.InstantiationException", container.getBeanClass().getName());
			throw new ServerException(err, iae);
		} finally {
			Thread.currentThread().setContextClassLoader(originalClassLoader);
			result.unsetOperation();
		}

		return result;
	}
}
