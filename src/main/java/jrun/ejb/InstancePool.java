/*
 * A sized pool of bean instances, which are taken with get, returned with pool or dropped with
 * discard.
 */
package jrun.ejb;

import java.util.NoSuchElementException;

public interface InstancePool
{
    public Instance get();
    public void pool(Instance instance);
    public void discard(Instance instance) throws NoSuchElementException;

    public int getMaxSize();
    public int getMinSize();

    public void setMaxSize(int size);
    public void setMinSize(int size);
}
