/*
 * Local home that creates a line item from the same three arguments LineItemBean.ejbCreate takes,
 * and finds it by id.
 */
package jrun.ejb.shop;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface LineItemHome extends EJBLocalHome {
  LineItem create(String id, String product, int quantity) throws CreateException;

  LineItem findByPrimaryKey(String id) throws FinderException;
}
