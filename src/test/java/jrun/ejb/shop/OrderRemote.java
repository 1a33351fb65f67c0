/*
 * Remote view of the order, exposing the customer field and addItem; every method declares
 * RemoteException, and addItem also declares the exceptions OrderBean.addItem throws.
 */
package jrun.ejb.shop;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBObject;
import javax.naming.NamingException;

public interface OrderRemote extends EJBObject {
  String getCustomer() throws RemoteException;

  void setCustomer(String customer) throws RemoteException;

  void addItem(String id, String product, int quantity) throws CreateException, NamingException, RemoteException;
}
