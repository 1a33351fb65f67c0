/*
 * Builds one message-driven bean instance in a fixed order. It creates a MessageDrivenInstance
 * from the container's metadata and instantiates the bean class. It then wraps the instance in a
 * MessageDrivenInstanceContext that shares the instance's Operations, hands that context to the
 * bean, and finally calls ejbCreate by reflection. Before each bean step it records an operation
 * code together with the transaction type the metadata gives for that method name, so context
 * calls the bean makes during the step are checked against it. The thread's context class loader
 * is switched for the bean callbacks and restored on every exit.
 */
package jrun.ejb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.ServerException;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;

import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.MessageDrivenMetaData;

import solberel.util.RB;

public class MessageDrivenInstanceFactory
{
    public static Instance createInstance(EJBContainer ejbContainer) throws Exception
    {
        Instance _instance = null;
        MessageDrivenBean _messageDrivenBean = null;
        InstanceContext _instanceContext = null;
        Method _methodEJBCreate = null;

        ClassLoader _originalLoader = Thread.currentThread().getContextClassLoader();

        try {
            // The instance is built first because setOperation needs it and the context
            // constructed below takes the Operations this instance holds.
            _instance = new MessageDrivenInstance((MessageDrivenMetaData)ejbContainer.getEJBMetaData());

            EJBMetaData _ejbMetaData = ejbContainer.getEJBMetaData();

            byte _methodTransactionType = _ejbMetaData.
                getMethodTransactionType("<init>", new Class[0], true);

            _instance.setOperation(0,
                                   _methodTransactionType);

            // Needs an accessible no-argument constructor; an InstantiationException or
            // IllegalAccessException here surfaces as a ServerException from the catch blocks
            // below.
            _messageDrivenBean = (MessageDrivenBean)ejbContainer.getBeanClass().newInstance();

            _instance.setEnterpriseBean(_messageDrivenBean);

            _instanceContext = new MessageDrivenInstanceContext(_instance,
                                                 _instance.getOperations(),ejbContainer);

            _instance.setInstanceContext(_instanceContext);

            _methodTransactionType = _ejbMetaData.
                getMethodTransactionType("setMessageDrivenContext",
                                         new Class[] {MessageDrivenContext.class},
                                         true);

            _instance.setOperation(4, _methodTransactionType);

            // The loader is switched just before the first bean callback, so
            // setMessageDrivenContext and ejbCreate both run with the container's class loader as
            // the thread's context loader.
            Thread.currentThread().setContextClassLoader(ejbContainer.getClassLoader());
            _messageDrivenBean.setMessageDrivenContext((MessageDrivenContext)_instanceContext);

            try{
                _methodTransactionType = _ejbMetaData.
                    getMethodTransactionType("ejbCreate",new Class[0],true);

                _instance.setOperation(1,
                                                                 _methodTransactionType);

                // getMethod finds only a public ejbCreate with no parameters; if none exists, the
                // NoSuchMethodException becomes a ServerException naming the bean class.
                _methodEJBCreate = _messageDrivenBean.getClass().getMethod("ejbCreate");
                _methodEJBCreate.invoke(_messageDrivenBean);

            } catch(InvocationTargetException  invocationException) {
                // unwrap the exception thrown by ejbCreate and rethrow it accordingly
                Throwable targetException = invocationException.getTargetException();

                // For example, an IllegalArgumentException thrown by ejbCreate reaches the caller
                // wrapped in an EJBException, while a checked exception passes through unchanged.
                if (targetException instanceof EJBException) {
                    throw (Exception)targetException;
                }  else if (targetException instanceof RuntimeException) {
                    throw new EJBException((Exception)targetException);
                }  else if (targetException instanceof Exception) {
                    throw (Exception)targetException;
                } else {
                    throw (Error)targetException;
                }
            }
        }  catch(NoSuchMethodException noSuchMethodException){
            throw new ServerException(RB.getString(MessageDrivenInstanceFactory.class,
                                      "SessionInstanceFactory.MissingCreate",
                                      ejbContainer.getBeanClass().getName(),
                                      noSuchMethodException));
        }  catch(InstantiationException instantiationException) {
            throw new ServerException(RB.getString(StatelessSessionInstanceFactory.class,
                                      "SessionInstanceFactory.InstantiationException",
                                      ejbContainer.getBeanClass().getName(), instantiationException));
        } catch(IllegalAccessException illegalAccessException) {
            throw new ServerException(RB.getString(StatelessSessionInstanceFactory.class,
                                      "SessionInstanceFactory.InstantiationException",
                                      ejbContainer.getBeanClass().getName(), illegalAccessException));
        }  finally{
            // restore the classloader to the original one
            Thread.currentThread().setContextClassLoader(_originalLoader);
            // Runs on every exit, so a returned instance always carries operation -1 and
            // transaction type UNSPECIFIED.
            _instance.unsetOperation();
        }

        // The returned instance holds its bean and context, and its operation has already been
        // reset by the finally block.
        return _instance;
    }
}
