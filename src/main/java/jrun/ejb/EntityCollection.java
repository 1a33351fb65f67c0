/*
 * Presents one collection-valued field of an entity bean as a Set whose contents the proxy holds.
 * Each operation, including equals, first calls checkTransaction and then passes the call to a
 * proxy method with this collection as the first argument. The proxy, the transaction id and the
 * transaction manager are transient. After deserialization the manager is null, so every checked
 * operation throws OutsideTransactionScopeException. Only add and addAll check element types,
 * against elementType.
 */
package jrun.ejb;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.Xid;

import solberel.tyrex.tm.TyrexTransactionManager;
import solberel.util.RB;

public class EntityCollection implements Set, Serializable { 

    private String ejbName;

    private String fieldName;

    private Class elementType;

    /**
     * The proxy receives each delegated call together with this collection, so it can read the
     * field and bean names.
     */
    private transient EntityCollectionInterface proxy;

    private transient Xid xid; // transaction xid

    private transient TyrexTransactionManager transactionManager;

    public EntityCollection(String fieldName, String ejbName, Class elementType, 
            EntityCollectionInterface proxy, Xid xid, TyrexTransactionManager transactionManager) {
        this.fieldName = fieldName;
        this.ejbName = ejbName;
        this.elementType = elementType;
        this.proxy = proxy;
        this.xid = xid;
        this.transactionManager = transactionManager;
    }

    public boolean add (Object object) {
        checkTransaction();
        // A null element passes this check and goes to the proxy unchanged.
        if (object != null && !elementType.isAssignableFrom (object.getClass())) {
            String message = RB.getString (this, "EntityCollection.IllegalArgument", elementType.getName());
            throw new IllegalArgumentException (message);
        }
        proxy.jrunAdd (this, object);
        // Returns true whatever the proxy did, as do addAll, remove, removeAll and retainAll.
        return true;
    }  
    
    public boolean addAll (Collection collection) {
        checkTransaction();
        // Every element is checked before the proxy is called, so one element of the wrong type
        // means nothing is added. A null element throws NullPointerException from getClass.
        for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
            Object object = iterator.next();
            if (!elementType.isAssignableFrom (object.getClass())) {
                String message = RB.getString (this, "EntityCollection.IllegalArgument", elementType.getName());
                throw new IllegalArgumentException (message);
            }
        }
        proxy.jrunAddAll (this, collection);
        return true;
    } 

    private void checkTransaction() {
        // A manager is present only on an instance built by the constructor and not deserialized.
        if (transactionManager == null) {
            String message = RB.getString (this, "EntityCollection.OutsideTransaction");
            throw new OutsideTransactionScopeException (message);
        }
        // The transaction is looked up by the stored xid, not by the calling thread, so the
        // collection stays usable only while that transaction exists.
        Transaction t = transactionManager.getTransaction (xid);
        try {
            // Only an active transaction or one already marked for rollback is accepted. For
            // example, one that is committing or already committed is rejected.
            if (t == null || (t.getStatus() != Status.STATUS_ACTIVE && t.getStatus() != Status.STATUS_MARKED_ROLLBACK)) {
                String message = RB.getString (this, "EntityCollection.OutsideTransaction");
                throw new OutsideTransactionScopeException (message);
            }
        } catch (SystemException e) {
            // SystemException is printed and rethrown unchecked with only its message, because Set
            // methods cannot declare checked exceptions.
            e.printStackTrace();
            throw new RuntimeException (e.getMessage());
        }
    }

    public void clear() {
        checkTransaction();
        proxy.jrunClear (this);
    }
      
    public boolean contains (Object object) {
        checkTransaction();
        return proxy.jrunContains (this, object);
    } 
     
    public boolean containsAll (Collection input) {
        checkTransaction();   
        return proxy.jrunContainsAll (this, input);
    } 

    public boolean equals (Object object) {
        // Comparing even two collections needs a live transaction on this side.
        checkTransaction();
        boolean isEqual = false;
        if (object instanceof EntityCollection) {
            EntityCollection otherEntityCollection = (EntityCollection) object;
            // Two collections are equal when the element type, field name, bean name and proxy all
            // match. The xid plays no part, so collections from different transactions with the
            // same proxy compare equal.
            isEqual = otherEntityCollection.getElementType().equals (elementType) &&
                      otherEntityCollection.getFieldName().equals (fieldName) &&
                      otherEntityCollection.getEJBName().equals (ejbName) &&
                      otherEntityCollection.getProxy().equals (proxy);
        }
        return isEqual;
    }

    public Class getElementType() {
        return elementType;
    }

    public String getEJBName() {
        return ejbName;
    }

    public String getFieldName() {
        return fieldName;
    } 

    public Object getProxy() {
        return proxy;
    } 

    public Xid getXid() {
        return xid;
    }

    public boolean isEmpty() {
        checkTransaction();  
        return proxy.jrunIsEmpty (this);
    }

    public Iterator iterator() {
        checkTransaction();  
        // The iterator comes straight from the proxy, and this class does not check the
        // transaction again while it is used.
        return proxy.jrunIterator (this);   
    }
    
    public boolean remove (Object object) {
        checkTransaction();  
        proxy.jrunRemove (this, object);
        return true;
    } 
    
    public boolean removeAll (Collection input) {
        checkTransaction();  
        proxy.jrunRemoveAll (this, input);    
        return true;
    }  
    
    public boolean retainAll (Collection input) {
        checkTransaction();  
        proxy.jrunRetainAll (this, input);      
        return true;
    }

    public int size() {
        checkTransaction();  
        return proxy.jrunSize (this);    
    }  
            
    public Object[] toArray() {
        checkTransaction();  
        return proxy.jrunToArray (this);      
    } 
        
    public Object[] toArray (Object[] input) {
        checkTransaction();  
        // The proxy decides whether the given array is filled or a new one is returned.
        return proxy.jrunToArray (this, input);
    }

}
