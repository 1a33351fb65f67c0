/*
 * A CMP 2.0 line item whose fields and order relation are abstract accessors that the container
 * implements. customers and products return the results of the ejbSelect methods. moveTo works
 * through the order's local interface. The bean keeps its EntityContext so that it can hand its
 * own local object to the order; all other callbacks are empty.
 */
package jrun.ejb.shop;

import java.util.Set;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;

/** A CMP 2.0 line item, the many side of Order-LineItems. */
public abstract class LineItemBean implements EntityBean {
  /**
   * Set by setEntityContext; moveTo needs it to get this bean's local object.
   */
  EntityContext ctx;

  public abstract String getId();

  public abstract void setId(String id);

  public abstract String getProduct();

  public abstract void setProduct(String product);

  public abstract int getQuantity();

  public abstract void setQuantity(int quantity);

  public abstract Order getOrder();

  public abstract void setOrder(Order order);

  public abstract Set ejbSelectCustomers(String product) throws FinderException;

  public abstract Set ejbSelectProducts(int quantity) throws FinderException;

  public String ejbCreate(String id, String product, int quantity) {
    setId(id);
    setProduct(product);
    setQuantity(quantity);
    // A CMP ejbCreate returns null; the container derives the primary key from the id field set
    // above.
    return null;
  }

  public void ejbPostCreate(String id, String product, int quantity) {
  }

  public Set customers(String product) throws FinderException {
    // ejbSelect methods cannot appear on the component interface, so business methods wrap them.
    return ejbSelectCustomers(product);
  }

  public Set products(int quantity) throws FinderException {
    return ejbSelectProducts(quantity);
  }

  /** Takes the quantity, joins the order, then writes the product in capitals. */
  public void moveTo(Order order, int quantity) {
    setQuantity(quantity);
    // Passes the local object, not this, because a relation holds local objects; the order adds it
    // to its own line item collection.
    order.addLineItem((LineItem) ctx.getEJBLocalObject());
    setProduct(getProduct().toUpperCase());
  }

  public void setEntityContext(EntityContext ctx) {
    this.ctx = ctx;
  }

  public void unsetEntityContext() {
  }

  public void ejbActivate() {
  }

  public void ejbPassivate() {
  }

  public void ejbLoad() {
  }

  public void ejbStore() {
  }

  public void ejbRemove() {
  }
}
