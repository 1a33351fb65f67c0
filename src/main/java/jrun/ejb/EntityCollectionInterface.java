package jrun.ejb;

import java.util.Collection;
import java.util.Iterator;

/**
 * The calls an {@link EntityCollection} (the value of a collection valued CMR field) makes on
 * the entity that owns it, through that entity's object proxy; the CMP 2.0 container maps each
 * to its method named with "collection" for "jrun".
 */
public interface EntityCollectionInterface
{
  /**
   * Every call names the collection, since one entity can own several collection valued CMR
   * fields.
   */
  void jrunAdd(EntityCollection collection, Object object);

  void jrunAddAll(EntityCollection collection, Collection objects);

  void jrunClear(EntityCollection collection);

  boolean jrunContains(EntityCollection collection, Object object);

  boolean jrunContainsAll(EntityCollection collection, Collection objects);

  boolean jrunIsEmpty(EntityCollection collection);

  Iterator jrunIterator(EntityCollection collection);

  void jrunRemove(EntityCollection collection, Object object);

  void jrunRemoveAll(EntityCollection collection, Collection objects);

  void jrunRetainAll(EntityCollection collection, Collection objects);

  int jrunSize(EntityCollection collection);

  Object[] jrunToArray(EntityCollection collection);

  Object[] jrunToArray(EntityCollection collection, Object[] array);
}
