/*
 * Remote home that parallels OrderHome for remote clients; every method declares RemoteException,
 * and create and findByPrimaryKey return OrderRemote instead of the local interface.
 */
package jrun.ejb.shop;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface OrderRemoteHome extends EJBHome {
  OrderRemote create(String id, String customer) throws CreateException, RemoteException;

  OrderRemote findByPrimaryKey(String id) throws FinderException, RemoteException;

  Collection findByProduct(String product) throws FinderException, RemoteException;
}
