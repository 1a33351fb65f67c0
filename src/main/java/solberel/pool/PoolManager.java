/*
 * Registry of ObjectPool instances keyed by id, where the first pool added becomes the default.
 * Callers check objects out and back in either by pool name or through the default pool. Lookup
 * failures are printed to standard error and turned into a null result, except in getPool, which
 * throws. destroyPools asks each registered pool to close its resources but leaves it registered.
 */
package solberel.pool;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import solberel.util.FastHashtable;
import solberel.util.RB;

/**
 * Pool manager class
 */
public class PoolManager implements Serializable {
    /**
     * Maps each pool id to its ObjectPool; ids stay unique because addPool ignores duplicates.
     */
    private Hashtable pools  = new FastHashtable(1);
    /**
     * Set by the first successful addPool and cleared by removePool; it is null before any pool is
     * added.
     */
    private ObjectPool defaultpool  = null;
    
    protected PoolManager() {
    }
    
    /**
     * Returns the names of all pools.
     */
    public Enumeration getAllPoolnames() {
        return pools.keys();
    }
    
    /**
     * Returns the pool of the given poolname.
     */
    public ObjectPool getPool(String name) {
        // A null name selects the default pool, which may itself be null.
        if (name == null)
            return defaultpool;
        if (pools.containsKey(name)) {
            try {
                return (ObjectPool)pools.get(name);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached for an unknown name, and also when the cast above fails.
        throw new NullPointerException(
            RB.getString(PoolManager.class, 
            "PoolManager.lostPoolError", name));
    }
    
    /**
     * Returns all pools.
     */
    public Enumeration getPools() {
        return pools.elements();
    }
    
    /**
     * Adds the given Pool to the pool controller.
     */
    public void addPool(String id, ObjectPool newpool) {
        // A duplicate id keeps the existing pool, and the new one is dropped with a message.
        if (pools.containsKey(id)) {
            System.err.println(
                RB.getString(PoolManager.class, 
                "PoolManager.duplicatePoolError", id));
        } else {
            pools.put(id, newpool);
            // Only the first pool added gets the default flag; later pools leave it unchanged.
            if (defaultpool == null) {
                defaultpool = newpool;
                newpool.setIsDefault(true);
            }
        }
    }
    
    /**
     * Remove the given Pool from the pool controller.
     */
    public void removePool(String id) {
        if (pools.containsKey(id)) {
            if (defaultpool != null) {
                // The default is cleared when the removed pool's hash code equals the default's.
                int th = defaultpool.hashCode();
                int oh = pools.get(id).hashCode();
                if (th == oh)
                    defaultpool = null;
            }
            pools.remove(id);
        }
    }
    
    /**
     * Useful for a default retrieval when there is only the default pool.
     */
    public Object requestObject() {
        try {
            // With no default pool the call throws, the exception is printed, and null is
            // returned.
            return defaultpool.checkOut();
        }
        catch (Exception e) {
            System.err.println(RB.getString(
                PoolManager.class, 
                "PoolManager.nullObject", e.toString()));
            return null;
        }
    }
    
    /**
     * Requests an object from a pool.
     */
    public Object requestObject(String poolname) {
        ObjectPool pool = null;
        try {
            // Hashtable throws on a null key, so a null poolname ends with a null return.
            pool = (ObjectPool)pools.get(poolname);
        } catch (NullPointerException ne) {}
        if (pool != null)
            try {
                return pool.checkOut();
            }
            catch (Exception e) {
                System.err.println(RB.getString(
                    PoolManager.class, 
                    "PoolManager.nullObject", e.toString()));
            }
        return null;
    }
    
    /**
     * Returns an object to the default pool.
     */
    public void returnObject(Object o) {
        defaultpool.checkIn(o);
    }
    
    /**
     * Returns an object to the named pool.
     */
    public void returnObject(Object o, String poolname) {
        ObjectPool pool = null;
        try {
            pool = (ObjectPool)pools.get(poolname);
        } catch (NullPointerException ne) {}
        // An unknown or null name drops the returned object without any message.
        if (pool != null)
            pool.checkIn(o);
    }
    
    public void destroyPools() {
        if (pools != null){
            Enumeration enumeration = pools.keys();
            while (enumeration.hasMoreElements()) {
                Object key = enumeration.nextElement();
                ObjectPool pool = (ObjectPool)pools.get(key);
                pool.closeAllResources();
            }
        }
    }
        
}
