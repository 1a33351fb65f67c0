/*
 * Storage operations for type definitions: create, delete, update, fetch by name and list, each
 * run on a Connection the caller supplies, with the name-based and update operations able to raise
 * NoSuchTypeException.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.util.Collection;

public interface TypePersistence
{
  public void  createType(DBTypeDef type, Connection con) 
      throws Exception;

  public void  deleteType(String name, Connection con) 
      throws Exception, 
             NoSuchTypeException;

  public void updateType(DBTypeUpdate typeUpdate, Connection con) 
      throws Exception, 
             NoSuchTypeException;

  public DBTypeDef getType(String name, Connection con) 
      throws Exception, 
             NoSuchTypeException;

  public Collection listTypes(Connection con) 
      throws Exception;
}
