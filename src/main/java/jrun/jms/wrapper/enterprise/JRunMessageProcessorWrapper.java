package jrun.jms.wrapper.enterprise;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.jms.MessageProducer;

import solberel.util.RB;

/**
 * The producers and consumers of a session wrapper: a MessageProducerWrapper or
 * MessageConsumerWrapper whose calls go to the provider's producer or consumer, once the session
 * took part in the caller's transaction; closed while that is in progress, the provider's object
 * stays open.
 */
public class JRunMessageProcessorWrapper extends AbstractMessageProcessorWrapper implements InvocationHandler {

  public static Object wrap(Object delegate, SessionWrapper session) {
    JRunMessageProcessorWrapper wrapper = new JRunMessageProcessorWrapper();
    wrapper.setDelegate(delegate);
    wrapper.setSessionWrapper(session);
    // Anything that is not a MessageProducer is proxied as a consumer.
    Class[] interfaces = delegate instanceof MessageProducer ? new Class[] {MessageProducerWrapper.class}
        : new Class[] {MessageConsumerWrapper.class, MessageProcessorWrapper.class};
    return Proxy.newProxyInstance(JRunMessageProcessorWrapper.class.getClassLoader(), interfaces, wrapper);
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    try {
      // These calls run on this handler, found by name and parameter types, so each must be public
      // here. close is handled before the closed check, so it works on a closed wrapper.
      if (method.getDeclaringClass() == Object.class || method.getDeclaringClass() == MessageProcessorWrapper.class
          || name.equals("close"))
        return JRunMessageProcessorWrapper.class.getMethod(name, method.getParameterTypes()).invoke(this, args);
      if (isClosed())
        throw new javax.jms.IllegalStateException(RB.getString(this, "jms.wrapper.Closed", name));
      // Only send, publish and receive calls enlist the session in the caller's transaction first.
      // Other calls go straight to the delegate.
      if (name.startsWith("send") || name.startsWith("publish") || name.startsWith("receive"))
        getSessionWrapper().preMessageProcess();
      return method.invoke(getDelegate(), args);
    } catch (InvocationTargetException e) {
      // Rethrows the delegate's own exception rather than the reflection wrapper.
      throw e.getTargetException();
    } catch (IllegalArgumentException e) {
      // a queue call on a topic object, or the reverse
      throw new javax.jms.IllegalStateException(RB.getString(this, "jms.invalid.operation", name));
    }
  }
}
