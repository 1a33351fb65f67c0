/*
 * Bean instances looked up, added and removed by primary key; remove may throw
 * NoSuchElementException.
 */
package jrun.ejb;

import java.rmi.RemoteException;
import java.util.NoSuchElementException;

import javax.ejb.EJBException;

public interface InstanceCache
{
    public Instance get(Object primaryKey);
    public void insert(Object primaryKey, Instance instance) throws EJBException, RemoteException;
    public void remove(Object primaryKey) throws NoSuchElementException;
}
