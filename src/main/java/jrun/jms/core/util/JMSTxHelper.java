/*
 * Wraps a JTA TransactionManager so JMS code can call begin, commit and rollback whether or not a
 * transaction is already running. The constructor reads the persistence adapter's transaction
 * switch, looks up a manager when none is given, and records whether a transaction is already
 * active. begin and commit then act only on a transaction this helper started, while rollback of a
 * joined transaction only marks it rollback-only. With transactions switched off, all three calls
 * do nothing.
 */
package jrun.jms.core.util;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import jrun.jms.core.config.ConfigurationManagerService;

import solberel.util.RB;

/**
 * Utility helper for JMS transactions
 */
public class JMSTxHelper {

    private final TransactionManager m_tm;
    private final boolean m_bUsingExistingTransaction;

    // By default the client of this class is considered persistence
    // manager related; other clients should specify 'false' explicitly
    // in the constructor.
    public JMSTxHelper()
            throws SystemException {
        this(null, true);
    }

    public JMSTxHelper(boolean bPersistenceManagerRelated)
            throws SystemException {
        this(null, bPersistenceManagerRelated);
    }

    public JMSTxHelper(TransactionManager tm)
            throws SystemException {
        this(tm, true);
    }

    public JMSTxHelper(
            TransactionManager tm, boolean bPersistenceManagerRelated)
            throws SystemException {

        // Only persistence-related helpers read the config; others use whatever m_bTransactIsOn
        // already holds, which is true until a read sets it. The second check inside the lock
        // skips the read if another thread has already finished it.
        if (bPersistenceManagerRelated &&
                ! m_bTransactionXmlSettingIsKnown.booleanValue()) {
            synchronized (m_bTransactionXmlSettingIsKnown) {
                if (! m_bTransactionXmlSettingIsKnown.booleanValue()) {
                    ConfigurationManagerService cmService = ConfigurationManagerService.instance();
                    if (cmService == null) {
                        throw new SystemException(
                                RB.getString(this, "JMSTxHelper.noPmConfig"));
                    } else {
                        m_bTransactIsOn = cmService.getConfig().
                                getPersistenceManagerMetaData().
                                getPersistenceAdapterMetaData().
                                getAdapterConfigMetaData().
                                getTransactIsOn();
                        m_bTransactionXmlSettingIsKnown = new Boolean(true);
                    }
                }
            }
        }

        // A caller-supplied manager is used as given. Persistence clients look up the
        // PrivateJmsDomain manager, others the default java:/TransactionManager, and any lookup
        // failure becomes a SystemException.
        if (tm == null && m_bTransactIsOn) {
            try {
                if (bPersistenceManagerRelated) {
                    String strJmsTxDomain = "PrivateJmsDomain";
                    tm = JRunServiceHelper.getTransactionManager(
                            strJmsTxDomain);
                } else {
                    tm = JRunServiceHelper.getTransactionManager(null);
                }
            } catch (Exception others) {
                throw new SystemException(
                        RB.getString(this, "JMSTxHelper.noTxManager"));
            }
        }

        // Active or marked-for-rollback means the caller's transaction is joined, so this helper
        // must not begin or commit it. A null manager counts as not joined.
        if (tm != null) {
            m_bUsingExistingTransaction =
                tm.getStatus() == Status.STATUS_ACTIVE ||
                tm.getStatus() == Status.STATUS_MARKED_ROLLBACK;
        } else {
            m_bUsingExistingTransaction = false;
        }
        m_tm = tm;
    }

    public void begin() throws SystemException {
        if (m_bTransactIsOn) {
            try {
                if (! m_bUsingExistingTransaction) {
                    m_tm.begin();
                }
            } catch (Exception others) {
                throw new SystemException(
                        RB.getString(this, "JMSTxHelper.failedBeginTx"));
            }
        }
    }

    public void commit() throws SystemException {
        if (m_bTransactIsOn) {
            try {
                if (!m_bUsingExistingTransaction) {
                    m_tm.commit();
                }
            } catch (Exception others) {
                throw new SystemException(
                        RB.getString(this, "JMSTxHelper.failedCommitTx"));
            }
        }
    }

    /**
     * For example, a joined transaction in STATUS_ACTIVE is only marked with setRollbackOnly,
     * leaving the outcome to its owner; a transaction this helper began is rolled back at once.
     */
    public void rollback() throws SystemException {
        if (m_bTransactIsOn) {
            try {
                if (m_bUsingExistingTransaction) {
                    m_tm.setRollbackOnly();
                } else {
                    m_tm.rollback();
                }
            } catch (Exception others) {
                throw new SystemException(
                        RB.getString(this, "JMSTxHelper.failedRollbackTx"));
            }
        }
    }

    /**
     * Shared by all instances; it starts true, so transactions are assumed on until the config is
     * read.
     */
    private static boolean m_bTransactIsOn = true;

    /**
     * Becomes true once the config value has been read; later constructors then skip the read.
     */
    private static Boolean m_bTransactionXmlSettingIsKnown =
            new Boolean(false);
}
