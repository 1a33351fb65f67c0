/*
 * Copies a stateful session bean's state to a secondary cluster server after each object method
 * call that completes outside a transaction. invokeObjectMethod runs the rest of the chain first.
 * backupStateToSecondaryContainer then serializes the bean and sends it to the secondary held by
 * the invocation's StatefulBuddyAlgorithm. When no secondary is set, or the send fails, retry asks
 * the algorithm for a new buddy and calls the backup again. The two private methods recurse into
 * each other and share the secondary field on the algorithm, and no exception from the backup
 * reaches the caller.
 */
package jrun.ejb.interceptors;

// over the JDK's RMI a server that is down refuses the connection with java.rmi.ConnectException,
// never java.net's, so a failed secondary was logged as a failure of the state
import java.rmi.ConnectException;
import java.util.ArrayList;

import javax.ejb.SessionBean;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBContainerInvocation;
import jrun.ejb.EJBInvocation;
import jrun.ejb.persistence.StatefulPersistentObject;

import solberel.cluster.ClusterAlgorithm;
import solberel.cluster.ClusterableService;
import solberel.cluster.StatefulBuddyAlgorithm;
import solberel.util.RB;

public class StatefulClusterInterceptor extends AbstractInterceptor implements StatefulClusterInterceptorMBean

{
    
    public StatefulClusterInterceptor(EJBContainer bc)
    {
        super(bc);
        setName("EJB Stateful Cluster Interceptor");
    }

    /**
     * Home calls pass straight down the chain; only object method calls can trigger a backup.
     */
    public Object invokeHomeMethod(EJBInvocation ctx)
            throws Exception
    {
        return getNext().invokeHomeMethod(ctx);
    }

    public Object invokeObjectMethod(EJBInvocation ctx)
            throws Exception
    {
        Object result = null;
        try
        {
            // The business call runs first, so if it throws, the exception propagates and no
            // backup is attempted.
            result = getNext().invokeObjectMethod(ctx);

            // When a current Xid exists, the copy is skipped, and the business result is returned
            // whether or not the backup worked.
            if(EJBInvocation.getXid() == null)
                backupStateToSecondaryContainer(ctx);

            return result;
        }
        catch (Exception rte)
        {
            throw rte;
        }
    }
    

    private void backupStateToSecondaryContainer(EJBInvocation ctx)
    {
        StatefulBuddyAlgorithm calg = null;
        ClusterableService secondary = null;
        try
        {
            ClusterAlgorithm alg = ctx.getClusterAlgorithm();
            // With any other algorithm type, the state is not copied and no retry happens.
            if ( alg instanceof StatefulBuddyAlgorithm)
            {
            
                calg = (StatefulBuddyAlgorithm) alg;
                secondary = calg.secondary;
                // When no secondary has been chosen yet, retry tries to pick one instead of
                // sending now.
                if(secondary != null)
                {
                    getLogger().logInfo(
                        RB.getString(StatefulClusterInterceptor.class, 
                        "StatefulClusterInterceptor.clusteringState",  
                        container.getName()));

                    // The backup invocation reuses the caller's ID and marshalling mode, turns
                    // discovery off and targets the algorithm's subsystem; the bean travels as the
                    // bytes produced by StatefulPersistentObject.serialize.
                    EJBContainerInvocation inv = new EJBContainerInvocation();
                    inv.setDiscovery(false);                    
                    inv.setID(ctx.getID());
                    inv.setSubsystem(calg.getSubSystem());
                    inv.setRmiMarshalling(ctx.isRmiMarshalling());
                    StatefulPersistentObject obj = new StatefulPersistentObject((SessionBean) ctx.getInstance().getEnterpriseBean());
                    inv.setSerializedInstanceBean(obj.serialize());

                    secondary.invoke(inv);
                }
                else
                    retry(ctx);
            }
        }
        catch (Exception re)
        {
            // A ConnectException gets its own warning, so a secondary that is down is told apart
            // from any other failure to copy the state.
            if(re instanceof ConnectException)
                getLogger().logWarning(
                    RB.getString(StatefulClusterInterceptor.class, 
                    "StatefulClusterInterceptor.secondaryServerFailure", 
                    container.getName()));
            else
                getLogger().logWarning(
                    RB.getString(StatefulClusterInterceptor.class, 
                    "StatefulClusterInterceptor.clusterStateFailure", 
                    container.getName()));

            // The failed secondary is dropped from the invocation's services before retry reads
            // the known services; if the failure came before a secondary was read, nothing is
            // removed.
            if(secondary != null)
                ctx.removeService(secondary);

            retry(ctx);
        }
    }

    /**
     * Asks the algorithm for a buddy of its primary among the invocation's known services and
     * stores it as the new secondary. A non-null buddy starts another backup, so the recursion
     * ends when a copy succeeds or no buddy is returned. Every exception here is swallowed.
     */
    private void retry(EJBInvocation ctx)
    {
        try
        {
            StatefulBuddyAlgorithm calg = (StatefulBuddyAlgorithm) ctx.getClusterAlgorithm();
            ArrayList possibleSecondaries = ctx.getKnownServices();
            calg.secondary = calg.getBuddy(possibleSecondaries, calg.primary);
           
            if(calg.secondary != null)
            {
                getLogger().logInfo( 
                    RB.getString(StatefulClusterInterceptor.class, 
                    "StatefulClusterInterceptor.selectedNewSecondary", 
                    container.getName()));

                backupStateToSecondaryContainer(ctx);
            }
            else
                getLogger().logInfo( 
                    RB.getString(StatefulClusterInterceptor.class,
                    "StatefulClusterInterceptor.unableToSelectSecondary", 
                    container.getName()));
        }
        catch (Exception ae)
        {
         
        }
    }
}
