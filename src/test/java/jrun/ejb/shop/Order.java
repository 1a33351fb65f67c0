package jrun.ejb.shop;

import javax.ejb.EJBLocalObject;

public interface Order extends EJBLocalObject {
  void addLineItem(LineItem item);

  int countLineItems();
}
