package jrun.ejb;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.jms.JMSException;

import jrun.ejb.interceptors.InvokerInterceptor;
import jrun.ejb.invocation.InvocationProxy;
import jrun.ejb.invocation.jms.MDBInvocationProxyJMSImpl;
import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.ejb.portable.HandleImpl;

import solberel.util.RB;

/**
 * The <code>MessageDrivenContainer</code> class is the <code>MessageDrivenBean</code> equivalent
 * of the <code>StatelessSessionContainer</code> class.
 */

public class MessageDrivenContainer extends EJBContainer
{

    /**
     * Must be set through setProxy before init(), which calls setUpProxy on it; start and stop
     * also need it, and destroyProxy sets it back to null.
     */
    private   MDBInvocationProxyJMSImpl          m_invcProxy                = null;

   /**
     * Constructs an <code>MessageDrivenContainer</code>.
     */
    public MessageDrivenContainer() {
    }

    /**
     * Not supported for message-driven beans; always throws an EJBException.
     */
    public Object getEJBHome(EJBInvocation ctx) {
        String message = RB.getString(this, "MessageDrivenInstanceContext.IllegalEJBOperation");
        throw new EJBException(message);
    }

    /**
     * Not supported for message-driven beans; always throws an EJBException.
     */
    public Object getEJBLocalHome(EJBInvocation ctx) {
        String message = RB.getString(this, "MessageDrivenInstanceContext.IllegalEJBOperation");
        throw new EJBException(message);
    }

    /**
     * Returns a handle wrapping the invocation proxy.
     */
    public Object getHandle(EJBInvocation ctx) {
        // The proxy must also implement EJBObject or this cast fails.
        return new HandleImpl((EJBObject)m_invcProxy);
    }

    /**
     * Sets the invocation proxy.
     * @param proxy the invocation proxy
     */
    public void setProxy(InvocationProxy proxy) {
        m_invcProxy = (MDBInvocationProxyJMSImpl)proxy;
    }

    /**
     * Initializes the container and sets up the invocation proxy.
     */
    public void init() throws Exception{

        ClassLoader origLoader = Thread.currentThread().getContextClassLoader();

        // Switched before super.init() so the base container also initializes under the bean's
        // class loader.
        Thread.currentThread().setContextClassLoader(getClassLoader());

        // The caller's class loader is put back whether init succeeds or fails.
        try {
            super.init();

            // A failure while building the pool is only printed; init goes on to method mapping,
            // interceptors and proxy setup.
            try {
                InstancePool _instancePool = new SimpleInstancePool(this);
                MessageDrivenMetaData mdbMetaData = (MessageDrivenMetaData)getEJBMetaData();
                _instancePool.setMaxSize(mdbMetaData.getMaxPoolSize());
                _instancePool.setMinSize(mdbMetaData.getMinPoolSize());
                setInstancePool(_instancePool);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // map the message listener method to the bean's implementation
            objectMethodMap = mapObjectMethods();

            initInterceptors();
            // The proxy is set up last, after the method map and interceptors exist.
            m_invcProxy.setUpProxy((MessageDrivenMetaData)getEJBMetaData());
        } finally {
            Thread.currentThread().setContextClassLoader(origLoader);
        }
    }

    /**
     * Starts the container.  Called after init().
     */
    public void start() throws Exception{
        ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
        // Order is base container, then interceptors, then the proxy, so the proxy is started only
        // once the rest is running.
        super.start();
        startInterceptors();
        startProxy();
        Thread.currentThread().setContextClassLoader(origLoader);
    }

    /**
     * Stops the container, its interceptors and the invocation proxy.
     */
    public void stop() throws Exception{

        ClassLoader origLoader = Thread.currentThread().getContextClassLoader();

        Thread.currentThread().setContextClassLoader(getClassLoader());

        // The base container is stopped first, then its interceptors, then the proxy.
        super.stop();

        stopInterceptors();

        stopProxy();

        Thread.currentThread().setContextClassLoader(origLoader);

    }

    public void destroy() throws Exception {

        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();

        Thread.currentThread().setContextClassLoader(getClassLoader());

        super.destroy();

        destroyInterceptors();

        // Only drops the reference; a later start or stop then has no proxy to use.
        destroyProxy();

        Thread.currentThread().setContextClassLoader(oldCl);

    }

    protected Map mapObjectMethods() throws NoSuchMethodException {

        // returns a HashMap having the message listener method as key and
        // the corresponding method of the bean's implementation class as value

        Map map = new HashMap();

        // Only JMS MessageListener.onMessage(Message) is mapped, so the map always holds exactly
        // one entry.
        String _msgInterface = "javax.jms.MessageListener";
        String _msgMethod = "onMessage";
        String _msgArgument = "javax.jms.Message";
        Class _InterfaceClass = null;
        Method _m = null;
        Class _argumentClass = null;

        try {
            _InterfaceClass = Class.forName(_msgInterface);
            _argumentClass = Class.forName(_msgArgument);
        } catch (ClassNotFoundException cnfe) {
            getLogger().logError(RB.getString(this, "MessageDrivenContainer.UnableToMapMethod", _msgMethod, cnfe));
            // A missing JMS class is logged and rethrown as NoSuchMethodException, so init sees
            // the same exception type as for a missing bean method.
            throw new NoSuchMethodException(RB.getString(this, "MessageDrivenContainer.UnableToMapMethod", _msgMethod, cnfe));
        }
        _m = _InterfaceClass.getMethod(_msgMethod, _argumentClass);
        // The bean class must have a public onMessage(Message), declared or inherited; otherwise
        // getMethod throws NoSuchMethodException out of init().
        map.put(_m, getBeanClass().getMethod(_m.getName(), _m.getParameterTypes()));

        return map;
    }

    public Object invoke(EJBInvocation ctx) throws Exception {
        return invokeObjectMethod(ctx);
    }

    public Interceptor createInvokerInterceptor() {
        invoker = new InvokerInterceptor(this);
        return invoker;
    }

    public void startProxy() throws JMSException {
        m_invcProxy.startProxy();
    }

    public void stopProxy() throws JMSException {
        m_invcProxy.stopProxy();
    }

    public void destroyProxy() throws JMSException {
        m_invcProxy = null;
    }
}
