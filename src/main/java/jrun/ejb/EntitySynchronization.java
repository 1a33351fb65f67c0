/*
 * A JTA Synchronization for one entity instance: when the transaction ends, whether committed or
 * rolled back, it clears the instance's transaction id and marks it not in use.
 */
package jrun.ejb;

import javax.transaction.Synchronization;

public class EntitySynchronization implements Synchronization
{

    //////////////////////////////////////////////////////////////////////
    //Constructors
    //////////////////////////////////////////////////////////////////////

    public EntitySynchronization(Instance instance)
    {
        this.instance = instance;
    }

    //////////////////////////////////////////////////////////////////////
    //Synchronization Methods
    //////////////////////////////////////////////////////////////////////

    public void beforeCompletion()
    {
    }

    public void afterCompletion(int status)
    {
        // Locking the instance makes both resets happen together for any other code that
        // synchronizes on the same instance.
        synchronized(instance)
        {
            instance.setXid(null);
            instance.setInUse(false);
        }
    }


    //////////////////////////////////////////////////////////////////////
    //Private Attributes
    //////////////////////////////////////////////////////////////////////

    private Instance instance;
}
