/*
 * Hands out connection handles for one managed connection factory, using a ConnectionPool that the
 * constructor builds and pre-fills. allocateConnection first checks activeConnList, which is keyed
 * by the current transaction's Xid. It reuses a wrapper there only if that wrapper is still active
 * and waiting for its transaction to close. Otherwise it checks a wrapper out of the pool,
 * initializes it with this manager and records it under the wrapper's associated Xid.
 * setConnInactive removes that record. Pool calls get a Subject built from the configured user
 * name and password, or null when no user name is configured.
 */
package jrun.connector;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import jrun.connector.metadata.ManagedconnectionfactoryInstanceMetaData;
import jrun.connector.metadata.ResourceadapterMetaData;
import jrun.security.JRunSecurityManager;
import jrun.security.SimplePrincipal;

import solberel.logger.Logger;
import solberel.tyrex.tm.TyrexTransaction;
import solberel.util.RB;

public class ConnectionManagerImpl implements ConnectionManager,Serializable
{
    private ManagedconnectionfactoryInstanceMetaData managedconnectionfactoryInstanceMetaData;
    private ConnectionPool cpool = null;
    private TransactionManager tm = null;
    private JRunSecurityManager jsm = null;
    private Logger logger = null;
    private ManagedConnectionFactory myMcf = null;
    /**
     * Wrappers handed out, keyed by the Xid each wrapper reports; the map is synchronized because
     * allocation and release can run on different threads, and a null Xid is a valid key for the
     * backing HashMap.
     */
    private Map activeConnList = Collections.synchronizedMap(new HashMap());

    public ConnectionManagerImpl(ManagedConnectionFactory mcf, ResourceadapterMetaData resourceAdapterMetaData,
                                 ManagedconnectionfactoryInstanceMetaData managedconnectionfactoryInstanceMetaData, Logger logger)
    {
        myMcf = mcf;
        this.managedconnectionfactoryInstanceMetaData = managedconnectionfactoryInstanceMetaData;
        this.logger = logger;

        cpool = new ConnectionPool(mcf, managedconnectionfactoryInstanceMetaData.getJNDIName(), resourceAdapterMetaData, managedconnectionfactoryInstanceMetaData);
        // now init pool.
        try
        {
            // A failed pool initialization is logged and not thrown, so the manager is still built
            // and later checkouts create connections on demand.
            cpool.init(getSubject());
        } catch (Exception e)
        {
            logger.logError(RB.getString(ConnectionManagerImpl.class, "ConnectionManagerImpl.ErrorInitializingConnectionPool", managedconnectionfactoryInstanceMetaData.getJNDIName()), e);
        }
    }

    public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cxRequestInfo) throws ResourceException
    {

        // Only the factory given to the constructor is accepted, because the pool creates and
        // matches connections through that factory alone.
        if (!myMcf.equals(mcf))
            throw new ResourceException(managedconnectionfactoryInstanceMetaData.getJNDIName(), "ConnectionManagerImpl.WrongMCF");

        javax.security.auth.Subject thisSubject = getSubject();


        // getCurrentXid is evaluated again for the lookup, and the wrapper found must both be
        // active and have waitForTxClose set before its connection is shared.
        if (activeConnList.containsKey(getCurrentXid()))
        {
            JRunConnectionWrapper jWrap = (JRunConnectionWrapper) activeConnList.get(getCurrentXid());
            // Another thread may have dropped the entry since containsKey.
            if (jWrap != null && jWrap.isActive() && jWrap.isWaitForTxClose())
            {
                ManagedConnection mc = jWrap.getManagedConnection();
                // A fresh handle is taken from the wrapper's existing managed connection, so work
                // in the same transaction shares one physical connection; nothing new is added to
                // activeConnList.
                return mc.getConnection(thisSubject, cxRequestInfo);
            }
        }

        // A failed checkout, or a wrapper that cannot give a handle or join the transaction,
        // throws ResourceException to the caller.
        JRunConnectionWrapper jrcw = cpool.getJRunManagedConnection(thisSubject, cxRequestInfo);
        // make sure we init the jrcw
        jrcw.init(this, logger);
        // A wrapper with the same Xid as an existing entry replaces that entry.
        activeConnList.put(jrcw.getAssociatedXid(), jrcw);


        return jrcw.getConnectionHandle();
    }

    /**
     * Returns null when there is no security info or the user name is null or empty. With a user
     * "app", for example, the result carries a SimplePrincipal "app" and a PasswordCredential
     * bound to this manager's factory.
     */
    private Subject getSubject() {
        Subject sub = new Subject();
        String username = null;
        String password = null;
        if (managedconnectionfactoryInstanceMetaData.getSecurityInfoMetaData() != null) {
            username = managedconnectionfactoryInstanceMetaData.getSecurityInfoMetaData().getUserName();
            password = managedconnectionfactoryInstanceMetaData.getSecurityInfoMetaData().getPassword();
        }
        if (username != null && username.length() > 0) {
            sub.getPrincipals().add(new SimplePrincipal(username));
            PasswordCredential pc = new PasswordCredential(username, password.toCharArray());
            pc.setManagedConnectionFactory(myMcf);
            sub.getPrivateCredentials().add(pc);
            return sub;
        }
        return null;

    }

    /**
     * tm and jsm are only stored and returned here; tm must be set for getCurrentXid to find a
     * transaction.
     */
    public final TransactionManager getTransactionManager()
    {
        return tm;
    }

    public final JRunSecurityManager getSecurityManager()
    {
        return jsm;
    }

    public final void setTransactionManager(TransactionManager txm)
    {
        tm = txm;
    }

    public final void setSecurityManager(JRunSecurityManager jrsm)
    {
        jsm = jrsm;
    }

    public String getJndiName()
    {
        return managedconnectionfactoryInstanceMetaData.getJNDIName();
    }

    public ConnectionPool getCpool()
    {
        return cpool;
    }

    /**
     * Any exception yields a null Xid, including a transaction manager that is not set or a
     * transaction that is not a TyrexTransaction. A null Xid means allocations fall through to a
     * pool checkout keyed under whatever Xid the wrapper reports.
     */
    public Xid getCurrentXid()
    {
        Xid xid = null;
        try
        {
            TyrexTransaction tx = (TyrexTransaction) getTransactionManager().getTransaction();
            if (tx != null)
                xid = tx.getXid();
        } catch (Exception e)
        {

        }

        return xid;
    }

    public void setConnInactive(JRunConnectionWrapper jrcw)
    {
        // Removal is by Xid, not by wrapper identity, so whichever wrapper currently holds that
        // Xid is dropped.
        activeConnList.remove(jrcw.getAssociatedXid());
    }
}
