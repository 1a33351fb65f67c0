package solberel.persistence.greylock;

import java.sql.Connection;
import java.util.Collection;
import java.util.Map;

/**
   Defines a persistence service for an Object Model.

*/
public interface ObjectPersistence{

  /**
	 * Creates an instance. Any method that uses this interface and needs to
	 * reuse a connection, should use that connection as a parameter in all
	 * the interface's methods.
	 *
	 * @param conn the connection to use.
	 *
	 */
	void createInstance(Map propertyMap, Connection conn)
		throws Exception;


	/**
	 * Removes the instance with the given key, using the caller's connection.
	 */
	void deleteInstance(InstancePK id, Connection conn)
		throws Exception, NoSuchInstanceException;


	/**
	 * The map carries both the key and the new property values.
	 */
	void updateInstance(Map propertyMap, Connection conn)
		throws Exception, NoSuchInstanceException;


	/**
	 *
	 * @return instance property Map
	 */
	Map getInstance(InstancePK id, Connection conn)
		throws Exception, NoSuchInstanceException;


	/**
	 * Finds an instance by its primary key (id)
	 * @param id
	 * @return instance's pk
	 */
	InstancePK findInstanceByPrimaryKey(InstancePK id, Connection conn)
		throws Exception, NoSuchInstanceException;


	/**
	 * Finds all instances in the database of the type that implements
	 * this interface
	 *
	 * @return A <tt>Collection</tt> of maps representing the found instances
	 * @throws Exception
	 */

	Collection findAll(Connection conn) throws Exception, NoSuchInstanceException;


	/**
	 * This method finds all instances in the db that match the given expression.
	 *
	 * @return A <tt>Collection</tt> of maps representing the found instances.
	 *
	 */
	Collection findInstances(Query query, Object[] args, Connection conn)
		throws Exception;



}
