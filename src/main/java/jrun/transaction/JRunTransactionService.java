/*
 * Creates Tyrex transaction domains lazily, one per domain name, and caches each domain and its
 * wrapped manager in two maps kept in step under the object's lock. start forces the default
 * domain into existence and publishes its manager and user transaction in JNDI; destroy terminates
 * every domain and empties both maps.
 */
package jrun.transaction;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.transaction.TransactionManager;

import jrun.naming.JndiSecurityHelper;
import solberel.kernel.ServiceAdapter;
import solberel.util.ContextUtil;
import solberel.tyrex.tm.TyrexTransactionManager;
import tyrex.tm.TransactionDomain;
import tyrex.tm.impl.DomainConfig;

/**
 * The JRunTransactionService service: holds a Tyrex transaction domain for each domain name
 * asked for, and binds the default one's manager at java:/TransactionManager and its user
 * transaction at java:comp/UserTransaction.
 */
public class JRunTransactionService extends ServiceAdapter implements JRunTransactionServiceMBean {

  public static final String DEFAULT_DOMAIN = "default";

  private Map domains = new HashMap();
  private Map managers = new HashMap();

  public void start() throws Exception {
    TransactionManager tm = getTransactionManager();
    Context ctx = JndiSecurityHelper.getInitialContext(null);
    ctx.rebind("java:/TransactionManager", tm);
    // This lookup depends on the getTransactionManager call above having created the default
    // domain; without that call the map would have no entry and getUserTransaction would be called
    // on null.
    ContextUtil.rebind(ctx, "java:comp/UserTransaction", ((TransactionDomain) domains.get(DEFAULT_DOMAIN)).getUserTransaction());
    super.start();
  }

  public TransactionManager getTransactionManager() throws Exception {
    return getTransactionManager(DEFAULT_DOMAIN);
  }

  public synchronized TransactionManager getTransactionManager(String domain) throws Exception {
    TransactionManager tm = (TransactionManager) managers.get(domain);
    if (tm == null) {
      DomainConfig config = new DomainConfig();
      config.setName(domain);
      TransactionDomain td = config.getDomain();
      // a new domain takes no transactions until it has recovered
      td.recover();
      tm = new TyrexTransactionManager(td.getTransactionManager());
      // Both maps are filled only after recovery succeeds, so a failure leaves no half-made entry
      // and the next call for that name tries again.
      domains.put(domain, td);
      managers.put(domain, tm);
    }
    return tm;
  }

  public synchronized void destroy() throws Exception {
    for (java.util.Iterator i = domains.values().iterator(); i.hasNext();)
      ((TransactionDomain) i.next()).terminate();
    domains.clear();
    managers.clear();
    super.destroy();
  }
}
