/*
 * Java types that the EJB QL test descriptor names; EjbQLDriverTest reflects on the finders and on
 * ejbSelectCustomers to validate queries against their parameters. The Order and LineItem beans
 * declare only the abstract accessors that the queries' paths and fields use.
 */
package jrun.ejb.ejbql;

import java.util.Collection;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

/** The beans of ejb-jar.xml here: an order with line items. */
public class Shop {
  public interface OrderHome extends EJBLocalHome {
    Order create(String id) throws CreateException;
    Order findByPrimaryKey(String id) throws FinderException;
    /**
     * Each finder takes a single String, so ?1 is the only input parameter a query for it may use.
     */
    Collection findByProduct(String product) throws FinderException;
    Collection findByCity(String city) throws FinderException;
    Collection findByOriginalCustomer(String customer) throws FinderException;
  }
  public interface Order extends EJBLocalObject {}
  public interface LineItemHome extends EJBLocalHome {
    LineItem create(String id) throws CreateException;
    LineItem findByPrimaryKey(String id) throws FinderException;
  }
  public interface LineItem extends EJBLocalObject {}

  public static abstract class OrderBean implements EntityBean {
    public abstract String getId();
    public abstract String getCustomer();
    public abstract String getStatus();
    public abstract Collection getLineItems();
  }
  public static abstract class LineItemBean implements EntityBean {
    public abstract String getId();
    public abstract String getProduct();
    public abstract int getQuantity();
    public abstract Order getOrder();
    /**
     * The int parameter is the value compared with the quantity field in the generated SQL.
     */
    public abstract Set ejbSelectCustomers(int quantity) throws FinderException;
  }
}
