/*
 * Hands out the entities of a list one at a time for an EntityCollection, but hasNext, next and
 * remove each first look up the transaction of the stored Xid through the transaction manager.
 * They fail with IllegalStateException unless that transaction is still usable. remove drops the
 * entry from the underlying list and then from the collection, using the entity that next last
 * returned.
 */
package jrun.ejb;

import java.util.Iterator;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.xa.Xid;

import solberel.tyrex.tm.TyrexTransactionManager;
import solberel.util.RB;

/**
 * Iterates over the entities of an {@link EntityCollection} within the transaction it was made
 * in; remove takes the last entity out of the relationship.
 */
public class EntityCollectionIterator implements Iterator
{
  private Iterator iterator;
  private EntityCollection collection;
  private Xid xid;
  private TyrexTransactionManager transactionManager;
  private Object current;

  public EntityCollectionIterator(List entities, EntityCollection collection, Xid xid, TyrexTransactionManager transactionManager)
  {
    this.iterator = entities.iterator();
    this.collection = collection;
    this.xid = xid;
    this.transactionManager = transactionManager;
  }

  private void checkTransaction()
  {
    try {
      Transaction t = transactionManager == null ? null : transactionManager.getTransaction(xid);
      // A null manager, an unknown Xid, or any status other than active or marked-rollback (for
      // example committed or rolled back) ends the iteration; a SystemException from the manager
      // becomes the same IllegalStateException.
      if (t == null || (t.getStatus() != Status.STATUS_ACTIVE && t.getStatus() != Status.STATUS_MARKED_ROLLBACK))
        throw new IllegalStateException(RB.getString(this, "EntityCollection.OutsideTransaction"));
    } catch (javax.transaction.SystemException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  public boolean hasNext()
  {
    checkTransaction();
    return iterator.hasNext();
  }

  public Object next()
  {
    checkTransaction();
    return current = iterator.next();
  }

  public void remove()
  {
    checkTransaction();
    iterator.remove();
    collection.remove(current);
  }
}
