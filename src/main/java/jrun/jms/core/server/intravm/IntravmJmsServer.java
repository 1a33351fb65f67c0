package jrun.jms.core.server.intravm;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Context;

import jrun.jms.core.config.ConnectionFactoryMetaData;
import jrun.jms.core.server.FailedToBindFactoriesException;
import jrun.jms.core.server.FailedToInitialiseServerException;
import jrun.jms.core.server.JmsServerIfc;
import jrun.jms.core.util.JrunJMSConfigHelper;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.ContextUtil;
import solberel.util.RB;

/**
 * Is used to enable intravm communications
 */
public class IntravmJmsServer
    implements JmsServerIfc {

    /**
     * Nothing needs to be initialised for intravm communications.
     */
    public void init()
        throws FailedToInitialiseServerException
    {
    }

    /**
     * Creates the configured connection factories, each using the intravm
     * server stub, and binds them in the JNDI context under "INTRAVM/".
     * Factories that fail to bind are logged and skipped.
     *
     * @param _context JNDI context the factories are bound in.
     * @throws FailedToBindFactoriesException
     */
    public void bindConnectionFactories(Context _context)
        throws FailedToBindFactoriesException {
        // Each configured factory is bound in turn; with an empty list nothing is bound and no
        // exception is thrown.
        ArrayList _cFs = JrunJMSConfigHelper.getConnectionFactories();
        for (Iterator _iterator = _cFs.iterator(); _iterator.hasNext(); ) {
            ConnectionFactoryMetaData _factory = (ConnectionFactoryMetaData)
                _iterator.next();
            // The prefix keeps intravm factories apart from other transports' bindings of the same
            // JNDI name.
            String name = "INTRAVM/" + _factory.getJndiName();
            String factoryName = _factory.getFactoryClass();
            try {
                // The factory class must declare a constructor taking exactly (String, Hashtable);
                // any other signature fails reflection and is only logged.
                Class[] constructor_params = {
                    String.class,
                    Hashtable.class};
                // The first argument names the stub class the factory will use, and the Hashtable
                // is empty, so no extra environment is passed.
                Object[] constructor_args =
                    {
                    "jrun.jms.core.client.intravm.IntravmJmsServerStub",
                    new Hashtable()};
                Class factoryClass = Class.forName(factoryName);
                Constructor constructor = factoryClass.getDeclaredConstructor(
                    constructor_params);
                Object instance = constructor.newInstance(constructor_args);
                // Rebind replaces an existing binding under the same name, so calling this again
                // does not fail on duplicates.
                ContextUtil.rebind(_context, name, instance);
                if (getLogger().isDebugEnabled()) {
                    getLogger().logDebug(RB.getString(this,
                        "jms.core.server.intravm.BoundConnFactory", name));
                }
            }
            catch (Exception exception) {
                getLogger().logError(RB.getString(this,
                    "jms.core.server.intravm.FailedBindConnFactory",
                    exception.getLocalizedMessage()));
            }
        }
    }

  protected Logger getLogger() {
    return LoggerService.createDefaultLogger();
  }
}
