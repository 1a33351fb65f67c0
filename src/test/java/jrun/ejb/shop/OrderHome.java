/*
 * Local home of the order: create passes id and customer to OrderBean.ejbCreate, and findByProduct
 * returns a Collection from its query.
 */
package jrun.ejb.shop;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface OrderHome extends EJBLocalHome {
  Order create(String id, String customer) throws CreateException;

  Order findByPrimaryKey(String id) throws FinderException;

  Collection findByProduct(String product) throws FinderException;
}
