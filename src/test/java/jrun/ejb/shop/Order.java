package jrun.ejb.shop;

import javax.ejb.EJBLocalObject;

public interface Order extends EJBLocalObject {
  void addLineItem(LineItem item);

  int countLineItems();

  /** Keeps only the given line items; returns what is left. */
  Object[] keepLineItems(java.util.Collection items);
}
