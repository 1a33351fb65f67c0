/*
 * Java classes named by the shared metadata test descriptor: stateless and stateful session beans,
 * CMP 2.0 entities, a message-driven bean, and faulty variants for the validator. Session gives
 * both session beans empty callbacks, and LineBean gives both entities the id field and empty
 * entity callbacks. EJB20ValidatorTest swaps the faulty beans and CallbackGreeterHome into the
 * descriptor by class name to cause specific validator errors. Listener and Callback differ only
 * in whether call declares RemoteException.
 */
package jrun.ejb.validation;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * The beans of the test ejb-jar.xml: a greeter (stateless), a counter (stateful), an order and
 * its lines (CMP 2.0) and a listener (message-driven); and two faulty line beans.
 */
public class Beans {

  /**
   * Remote home and component interface of the stateless greeter; as remote types, every method
   * declares RemoteException.
   */
  public interface GreeterHome extends EJBHome { Greeter create() throws CreateException, RemoteException; }
  public interface Greeter extends EJBObject { String greet(String name) throws RemoteException; }
  /**
   * Adds two register methods whose parameters are remote interfaces; the validator test expects
   * an error for register(Callback) only.
   */
  public interface CallbackGreeterHome extends GreeterHome {
    void register(Callback callback) throws RemoteException;
    void register(Listener listener) throws RemoteException;
  }
  /**
   * Local views, so their methods need not declare RemoteException.
   */
  public interface CounterHome extends EJBLocalHome { Counter create(int start) throws CreateException; }
  public interface Counter extends EJBLocalObject { int next(); }
  public interface OrderHome extends EJBLocalHome {
    Order create(String id) throws CreateException;
    Order findByPrimaryKey(String id) throws FinderException;
    Collection findByCustomer(String customer) throws FinderException;
    /**
     * A home method, implemented by OrderBean.ejbHomeCount.
     */
    int count();
  }
  public interface Order extends EJBLocalObject { String getId(); }
  public interface LineHome extends EJBLocalHome {
    Line create(String id) throws CreateException;
    Line findByPrimaryKey(String id) throws FinderException;
  }
  public interface Line extends EJBLocalObject { String getId(); }

  public static class Session implements SessionBean {
    /**
     * Empty callbacks shared by both session beans.
     */
    public void setSessionContext(SessionContext context) {}
    public void ejbRemove() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
  }

  public static class GreeterBean extends Session {
    public void ejbCreate() {}
    public String greet(String name) { return "Hello " + name; }
  }

  public static class CounterBean extends Session {
    int count;
    /**
     * Each instance keeps its own count; next pre-increments, so create(5) followed by next()
     * returns 6, then 7.
     */
    public void ejbCreate(int start) { count = start; }
    public int next() { return ++count; }
  }

  public static abstract class LineBean implements EntityBean {
    public abstract String getId();
    public abstract void setId(String id);
    /**
     * Sets the id and returns null, as a CMP 2.0 ejbCreate must; the empty callbacks below are
     * inherited by OrderBean.
     */
    public String ejbCreate(String id) throws CreateException { setId(id); return null; }
    public void ejbPostCreate(String id) {}
    public void setEntityContext(EntityContext context) {}
    public void unsetEntityContext() {}
    public void ejbRemove() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
    public void ejbLoad() {}
    public void ejbStore() {}
  }

  /**
   * Reuses LineBean's id field, ejbCreate and callbacks, and adds the lines relation collection.
   */
  public static abstract class OrderBean extends LineBean {
    public abstract Collection getLines();
    public abstract void setLines(Collection lines);
    /**
     * Implements the count home method and always returns 0.
     */
    public int ejbHomeCount() { return 0; }
  }

  /** Not abstract, which a CMP 2.0 bean must be. */
  public static class ConcreteLineBean extends LineBean {
    /**
     * A plain instance field stands in place of the container's persistence for id.
     */
    String id;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
  }

  /** Has no ejbPostCreate for its ejbCreate. */
  public static abstract class NoPostCreateLineBean implements EntityBean {
    public abstract String getId();
    /**
     * Returns null without setting the id, and there is no matching ejbPostCreate.
     */
    public String ejbCreate(String id) { return null; }
  }

  /**
   * Implements both MessageDrivenBean and MessageListener; onMessage ignores each message.
   */
  public static class ListenerBean implements MessageDrivenBean, MessageListener {
    public void setMessageDrivenContext(MessageDrivenContext context) {}
    public void ejbCreate() {}
    public void ejbRemove() {}
    public void onMessage(Message message) {}
  }
}

/** A valid RMI-IIOP remote interface. */
interface Listener extends java.rmi.Remote { void call() throws RemoteException; }

/** Its method does not declare RemoteException, so it is no valid RMI-IIOP type. */
interface Callback extends java.rmi.Remote { void call(); }
