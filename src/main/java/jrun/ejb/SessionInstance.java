package jrun.ejb;

import jrun.ejb.metadata.SessionMetaData;
import jrun.ejb.operations.StatefulSessionOperations;
import jrun.ejb.operations.StatelessSessionOperations;

/**
 * The <code>SessionInstance</code> class represents an individual session bean instance.
 */

public class SessionInstance extends Instance
{
    /**
     * Constructs a <code>SessionInstance</code> with the stateful or stateless
     * operation set chosen from the session metadata.
     */
    public SessionInstance(SessionMetaData sessionMetaData)
    {
        // The operation set is chosen here from the metadata, stateful or stateless, and each is
        // told whether transactions are bean-managed.
        if (sessionMetaData.isStateful()) {
            setOperations(new StatefulSessionOperations(
                              sessionMetaData.isBeanManagedTx()));
        } else {
            setOperations(new StatelessSessionOperations(
                              sessionMetaData.isBeanManagedTx()));
        }
    }
}
