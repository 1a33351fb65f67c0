/*
 * Pools JRunConnectionWrapper objects on top of ObjectPool, whose unlocked and locked maps, count
 * and metadata it uses directly. init creates the configured number of initial connections. It
 * then starts skimmer and lifeguard daemon threads when their settings are positive. checkOut asks
 * the factory to match one of the idle managed connections. When none matches, it creates a new
 * wrapper if the pool is below its maximum size, or if that maximum is soft. Otherwise it waits
 * and retries. The nested factory chooses the wrapper subclass from the adapter's transaction
 * support type, and expire destroys a wrapper's managed connection.
 */
package jrun.connector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import jrun.connector.metadata.ManagedconnectionfactoryInstanceMetaData;
import jrun.connector.metadata.ResourceadapterMetaData;

import solberel.kernel.JRun;
import solberel.pool.LifeGuardThread;
import solberel.pool.ObjectPool;
import solberel.pool.PoolSkimmerThread;
import solberel.util.RB;

public class ConnectionPool extends ObjectPool
{
    private ResourceadapterMetaData resourceAdapterMetaData = null;
    private ManagedConnectionFactory mcf = null;
    private String name = null;


    public ConnectionPool(ManagedConnectionFactory mcf, String jndiName, ResourceadapterMetaData resourceAdapterMetaData, ManagedconnectionfactoryInstanceMetaData managedconnectionfactoryInstanceMetaData)
    {
        // Sizes, timeouts and the skimmer frequency all come from the pool metadata passed to the
        // base class.
        super(managedconnectionfactoryInstanceMetaData.getConnectionPoolMetaData());
        this.mcf = mcf;
        this.resourceAdapterMetaData = resourceAdapterMetaData;
        this.name = jndiName;
    }

    public void init(javax.security.auth.Subject subj) throws Exception
    {

        initLogger();
        if (metadata.getInitialObjects() > 0)
        {
            if (getLogger().isDebugEnabled()) getLogger().logDebug(RB.getString(this, "ObjectPool.creatingInitialObject", metadata.getInitialObjects() + "", metadata.getName()));
            // Every initial object is checked out before any is checked in, so checkOut never
            // matches an object made earlier in this loop. An initial size of 3 gives three
            // creates, a count of 3 and three idle wrappers, all created with null request info.
            ArrayList initialObjects = new ArrayList();
            for (int i = 0; i < metadata.getInitialObjects(); i++)
            {
                initialObjects.add(checkOut(subj, null));
            }

            for (int i = 0; i < initialObjects.size(); i++)
            {
                checkIn(initialObjects.get(i));
            }

            if (getLogger().isDebugEnabled()) getLogger().logDebug(RB.getString(this, "ObjectPool.init"));
        }

        // The skimmer runs only when both the skimmer frequency and the object timeout are
        // positive; either one at zero leaves idle objects unskimmed.
        if (metadata.getSkimmerFrequency() > 0 && metadata.getObjectTimeout() > 0)
        {
            if (getLogger().isDebugEnabled()) getLogger().logDebug(RB.getString(this, "ObjectPool.startedSkimmer", metadata.getSkimmerFrequency() + ""));
            skimmer = new Thread(new PoolSkimmerThread(metadata.getSkimmerFrequency(), this), "conn-skimmer");
            skimmer.setDaemon(true);
            skimmer.start();
        } else
        {
            if (getLogger().isDebugEnabled()) getLogger().logDebug(RB.getString(this, "ObjectPool.noSkimmer", metadata.getSkimmerFrequency() + ""));
        }

        // The lifeguard thread is started only for a positive user timeout; both background
        // threads are daemons, so they do not keep the JVM alive.
        if (metadata.getUserTimeout() > 0)
        {
            if (getLogger().isDebugEnabled()) getLogger().logDebug(RB.getString(this, "ObjectPool.startedLifeguard", metadata.getUserTimeout() + ""));
            lifeguard = new Thread(new LifeGuardThread(metadata.getUserTimeout(), this), "conn-lifeguard");
            lifeguard.setDaemon(true);
            lifeguard.start();
        } else
        {
            if (getLogger().isDebugEnabled()) getLogger().logDebug(RB.getString(this, "ObjectPool.noLifeguard"));
        }

    }

    // dummy create method
    protected Object create()
    {
        // Connections are built through the two-argument create instead, because they need the
        // subject and request info; this form returns null.
        return null;
    }

    protected Object create(javax.security.auth.Subject subj, ConnectionRequestInfo cxRequestInfo) throws Exception
    {
        ManagedConnection mc = mcf.createManagedConnection(subj, cxRequestInfo);
        // The raw managed connection is wrapped right away, so every pooled object is a
        // JRunConnectionWrapper, as later casts require.
        return JRunConnectionWrapperFactory.createJRunConnectionWrapper(mc, subj, cxRequestInfo, resourceAdapterMetaData);
    }

    public JRunConnectionWrapper getJRunManagedConnection(javax.security.auth.Subject thisSubject, ConnectionRequestInfo cxRequestInfo) throws ResourceException
    {
        return (JRunConnectionWrapper) requestObject(thisSubject, cxRequestInfo);
    }

    public Object requestObject(javax.security.auth.Subject subj, ConnectionRequestInfo cxRequestInfo) throws ResourceException
    {
        try
        {
            return checkOut(subj, cxRequestInfo);
        } catch (Exception e)
        {
            JRun.getLogger().logError(e);
            // Any failure, including creation errors, is logged and reaches the caller as a
            // resource error.
            throw e instanceof ResourceException ? (ResourceException) e : new ResourceException(e);
        }
    }

    /**
     * Synchronized on the pool, so matching, the count check and the map updates happen as one
     * step; wait in the hard-limit branch releases this lock while it waits.
     */
    protected synchronized Object checkOut(javax.security.auth.Subject subj, ConnectionRequestInfo cxRequestInfo) throws Exception
    {
        long now = System.currentTimeMillis();
        Object o = null;

        // Look for an existing object
        if (unlocked.size() > 0)
        {
            // find a connection matching this request
            {
                // The idle wrappers are the keys of unlocked; their managed connections are
                // collected so that the factory can choose among them.
                Set wrapSet = unlocked.keySet();
                Set connSet = new HashSet();
                Iterator iter;
                for (iter = wrapSet.iterator(); iter.hasNext();)
                    connSet.add(((JRunConnectionWrapper) iter.next()).getManagedConnection());

                // The factory may return null when nothing suits this subject and request info,
                // which leads to the creation branches below.
                ManagedConnection mc = mcf.matchManagedConnections(connSet, subj, cxRequestInfo);

                for (iter = wrapSet.iterator(); iter.hasNext();)
                {
                    JRunConnectionWrapper jcw = (JRunConnectionWrapper) iter.next();

                    // The match is by identity, so the factory must return one of the exact
                    // instances in connSet for an idle wrapper to be reused.
                    if (mc == jcw.getManagedConnection())
                    {
                        o = jcw;
                        break;
                    }
                }

                if (o != null)
                {
                    // The handle is asked for with this request's info, not the info the
                    // wrapper was created with (null for the initial objects, which some
                    // adapters cannot take).
                    ((JRunConnectionWrapper) o).cxRequestInfo = cxRequestInfo;
                    unlocked.remove(o);
                    // Moving the wrapper from unlocked to locked marks it checked out, and the
                    // value records the checkout time in milliseconds.
                    locked.put(o, new Long(now));
                }

            }
        }
        if (o != null)
        {
            JRun.getLogger().logDebug(RB.getString(ConnectionPool.class, "ConnectionPool.returnedExistingObject"));
            return o;
        } else
        {
            // For example, with a maximum of 10 and a count of 9, one more is created and count
            // becomes 10; the next unmatched request goes to the soft or hard branch.
            if (count < metadata.getMaximumSize()) // Soft or not.
            {
                o = create(subj, cxRequestInfo);
                locked.put(o, new Long(now));
                count++;
                JRun.getLogger().logDebug(RB.getString(ConnectionPool.class, "ConnectionPool.createdNewObject"));
                return o;
            } else if (metadata.isMaximumSoft() == true)
            {
                // With a soft maximum, creation goes on past the limit and count keeps rising
                // above the maximum size.
                JRun.getLogger().logInfo(RB.getString(ConnectionPool.class, "ConnectionPool.softLimitReached"));
                o = create(subj, cxRequestInfo);
                locked.put(o, new Long(now));
                count++;
                return o;
            } else
            {  // block. wait 
                JRun.getLogger().logWarning(RB.getString(ConnectionPool.class, "ConnectionPool.hardLimitReached"));
                // Waits up to 3 seconds, or until notified, then repeats the whole checkout,
                // matching included, through a recursive call.
                wait(3000);
                return checkOut(subj, cxRequestInfo);
            }


        }
    }

    public void returnObject(Object o)
    {
        // Returned objects go straight to the base check-in, which decides whether they become
        // idle again.
        super.checkIn(o);
    }


    protected boolean validate(Object o)
    {
        // Any non-null object passes, so the pool does not test whether the connection still
        // works.
        return o != null;
    }

    protected void expire(Object o)
    {
        JRunConnectionWrapper wrap = (JRunConnectionWrapper) o;
        // The cast holds because create only ever puts JRunConnectionWrapper instances in the
        // pool.
        wrap.expire();
    }

    public static class JRunConnectionWrapperFactory
    {
        public static JRunConnectionWrapper createJRunConnectionWrapper(ManagedConnection mc, javax.security.auth.Subject subj, ConnectionRequestInfo cxRequestInfo, ResourceadapterMetaData resourceAdapterMetaData) throws Exception
        {
            JRunConnectionWrapper jrcw;

            // The type string must equal one of the three names exactly; any other value throws,
            // and the checkout reports it as a ResourceException.
            String transSupport = resourceAdapterMetaData.getTransactionSupport();
            if (transSupport.equals("NoTransaction"))
            {
                jrcw = new NoTxConnectionWrapper(mc, subj, cxRequestInfo);

            } else if (transSupport.equals("LocalTransaction"))
            {
                jrcw = new LocalTxConnectionWrapper(mc, subj, cxRequestInfo);
            } else if (transSupport.equals("XATransaction"))
            {
                jrcw = new XAConnectionWrapper(mc, subj, cxRequestInfo);
            } else
            {
                throw new Exception(RB.getString(JRunConnectionWrapperFactory.class, "JRunConnectionWrapperFactory.unsupportedTxType", transSupport));
            }

            return jrcw;

        }
    }
}
