/*
 * An EntityContext for one entity bean instance that adds primary key storage to the shared
 * instance context. The key is null until setPrimaryKey is called, and getUserTransaction always
 * throws.
 */
package jrun.ejb;

import javax.ejb.EntityContext;
import javax.transaction.UserTransaction;

import jrun.ejb.operations.Operations;

import solberel.util.RB;

public class EntityInstanceContext extends InstanceContext
    implements EntityContext
{
    public EntityInstanceContext(Instance instance, Operations operations, EJBContainer ejbContainer)
    {
        super(instance, operations, ejbContainer);
    }
    
    /**
     * Before returning, the call is checked against the operation the instance is running at the
     * moment; setPrimaryKey below sets the key with no such check.
     */
    public Object getPrimaryKey()
    {
        // 11 is the getPrimaryKey operation code
        operations.checkAllowedOperations(11, instance.getOperation());
        return primaryKey;
    }

    public void setPrimaryKey(Object primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public EntityContext getEntityContext()
    {
        return this;
    }

    /**
     * Throws an IllegalStateException with a localized message on every call, since entity beans
     * do not get a UserTransaction from their context.
     */
    public UserTransaction getUserTransaction()
    {
        String message = RB.getString(this, "InstanceContext.GetUserTransactionNotAllowed");
        throw new IllegalStateException(message);
    }

    //////////////////////////////////////////////////////////////////////

    private Object primaryKey;
}
