/*
 * Refuses object method calls that arrive with no propagated transaction context when the bean
 * method's transaction type is REQUIRED, SUPPORTS, MANDATORY or NEVER, by throwing
 * TxInteropNotSupportedRemoteException. Calls that carry a context, and calls with any other
 * transaction type, go on through the inherited invokeObjectMethod. Home calls are not overridden
 * here. The exception keeps the method and bean names in public fields.
 */
package jrun.ejb.interceptors;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.metadata.EJBMetaData;
import jrun.transaction.TransactionTypes;

import solberel.iiop.tx.InterceptorImpl;
import solberel.util.ReflectionMessageException;

public class OTSTransactionInterceptor
    extends AbstractInterceptor 
    implements OTSTransactionInterceptorMBean, TransactionTypes
{
    public OTSTransactionInterceptor(EJBContainer container)
    {
        super(container);
    }

    /**
        When no transaction context is present and the method's
        transaction type is one of the types listed below, throw
        a TxInteropNotSupportedRemoteException.
    */
    public Object invokeObjectMethod(final EJBInvocation ctx)
        throws Exception
    {
        if (InterceptorImpl.isTxCtxtNull())
        {
            Method m = ctx.getMethod();
            EJBMetaData md = container.getEJBMetaData();

            // The type is looked up by method name and parameter types, and the third argument,
            // !ctx.isLocal(), tells the lookup whether the call came through a remote view.
            switch (md.getMethodTransactionType(m.getName(), 
                                                m.getParameterTypes(),
                                                !ctx.isLocal()))
            {                                                
                // transaction types that cannot run without a propagated context
                case REQUIRED:
                case SUPPORTS:
                case MANDATORY:
                case NEVER:
                {
                    throw new TxInteropNotSupportedRemoteException(m.getName(), md.getEJBName());
                }
            }

        }

        // This is reached when a context is present or when the method's type matched none of the
        // cases above.
        return super.invokeObjectMethod(ctx);
    }

    public static class TxInteropNotSupportedRemoteException
        extends RemoteException
    {
        /**
         * The bean and method names are held in public fields, and super() sets no message text,
         * so getMessage resolves the text instead.
         */
        public final String bean;
        public final String method;

        /**
        Constructor for TxInteropNotSupportedRemoteException.
        */
        public TxInteropNotSupportedRemoteException (String method, String bean)
        {
            super();
            
            this.bean = bean;
            this.method = method;
        }

        /**
        The message is resolved through ReflectionMessageException.
        */
        public String getMessage ()
        { return ReflectionMessageException.getMessage(this); }
    }
}
