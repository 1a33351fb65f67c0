package jrun.ejb;

import javax.ejb.SessionContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

import jrun.ejb.metadata.SessionMetaData;
import jrun.ejb.operations.Operations;
import jrun.naming.JndiSecurityHelper;

import solberel.util.RB;

/**
 * The SessionContext of a session bean instance; a bean-managed transaction bean gets its
 * UserTransaction from it.
 */
public class SessionInstanceContext extends InstanceContext implements SessionContext
{
  public SessionInstanceContext(Instance instance, Operations operations, EJBContainer ejbContainer)
  {
    super(instance, operations, ejbContainer);
  }

  public UserTransaction getUserTransaction()
  {
    // Only a bean-managed transaction bean may have a UserTransaction; the others are refused
    // before the operation check.
    if (!((SessionMetaData) getEJBContainer().getEJBMetaData()).isBeanManagedTx())
      throw new IllegalStateException(RB.getString(this, "SessionInstanceContext.NotBeanManaged"));
    // The current operation of the instance must then allow it.
    operations.checkAllowedOperations(8, instance.getOperation());
    try {
      return (UserTransaction) JndiSecurityHelper.getInitialContext(null).lookup("java:comp/UserTransaction");
    } catch (NamingException e) {
      // A failed lookup comes back unchecked, with only its message.
      throw new IllegalStateException(e.getMessage());
    }
  }

  /** EJB 2.1; no session bean of EJB 2.0 has a web service endpoint. */
  public MessageContext getMessageContext()
  {
    // Always throws.
    throw new IllegalStateException(RB.getString(this, "SessionInstanceContext.NoMessageContext"));
  }
}
