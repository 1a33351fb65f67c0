/*
 * Local client view of the shop line item, whose methods run its select queries or move it to
 * another order.
 */
package jrun.ejb.shop;

import java.util.Set;

import javax.ejb.EJBLocalObject;
import javax.ejb.FinderException;

public interface LineItem extends EJBLocalObject {
  Set customers(String product) throws FinderException;

  Set products(int quantity) throws FinderException;

  void moveTo(Order order, int quantity);
}
