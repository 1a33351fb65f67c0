/*
 * A CMP 2.0 order with a customer field and two relation collections, line items and gifts, all
 * implemented by the container. The line item methods change the relation only through the
 * container's getLineItems collection. addItem looks up the line item home in the bean's
 * environment, so that a remote client can add an item without holding a local object.
 */
package jrun.ejb.shop;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/** A CMP 2.0 order, the one side of Order-LineItems (one-to-many, items deleted with it). */
public abstract class OrderBean implements EntityBean {
  public abstract String getId();

  public abstract void setId(String id);

  public abstract String getCustomer();

  public abstract void setCustomer(String customer);

  public abstract Collection getLineItems();

  public abstract void setLineItems(Collection items);

  public abstract Collection getGifts();

  public abstract void setGifts(Collection gifts);

  public String ejbCreate(String id, String customer) {
    setId(id);
    setCustomer(customer);
    return null;
  }

  public void ejbPostCreate(String id, String customer) {
  }

  public void addLineItem(LineItem item) {
    // Adding to the container's collection is what sets the relationship; the item's order side
    // follows from it.
    getLineItems().add(item);
  }

  /** A new line item of this order, for remote clients (a relation takes local objects only). */
  public void addItem(String id, String product, int quantity) throws CreateException, NamingException {
    // ejb/LineItem must be declared in this bean's environment; create runs before the add, so a
    // CreateException leaves the order unchanged.
    addLineItem(((LineItemHome) new InitialContext().lookup("java:comp/env/ejb/LineItem")).create(id, product, quantity));
  }

  public int countLineItems() {
    return getLineItems().size();
  }

  public Object[] keepLineItems(Collection items) {
    // retainAll drops from the relation every item not in items; toArray then copies what remains,
    // so callers get an array rather than the live collection.
    getLineItems().retainAll(items);
    return getLineItems().toArray();
  }

  public void setEntityContext(EntityContext ctx) {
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
