package solberel.persistence;

import java.util.Collection;

/**
 * Keeps the state of persistent objects by id: stored, loaded back, removed, and found by query
 * where the store can query.
 */
public interface PersistenceStore
{
  public void init() throws Exception;

  public void destroy() throws Exception;

  /**
   * The id given here is the one load and remove later take for the same state.
   */
  public void store(Object id, PersistentObject object) throws Exception;

  /** Loads the state stored under id into the object; false when there is none. */
  public boolean load(Object id, PersistentObject object) throws Exception;

  public void remove(Object id) throws Exception;

  /**
   * The args fill the query; the three-argument form also hands a context to the store.
   */
  public Collection findBy(String query, Object[] args) throws Exception;

  public Collection findBy(String query, Object[] args, Object context) throws Exception;
}
