package jrun.ejb.shop;

import javax.ejb.EJBLocalObject;

public interface Order extends EJBLocalObject {
  void addLineItem(LineItem item);

  /**
   * The size of the lineItems relation collection.
   */
  int countLineItems();

  /** Keeps only the given line items; returns what is left. */
  Object[] keepLineItems(java.util.Collection items);

  /**
   * Exposes the relation collection itself to local clients.
   */
  java.util.Collection getLineItems();

  void setLineItems(java.util.Collection items);

  /** Line items given with the order (many-to-many, only the order knows them). */
  java.util.Collection getGifts();
}
