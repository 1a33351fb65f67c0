/*
 * Gives a message-driven bean its context, adding the lookup of a UserTransaction, which only a
 * bean whose transactions are not container-managed may make.
 */
package jrun.ejb;

import javax.ejb.MessageDrivenContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.ejb.operations.Operations;
import jrun.naming.JndiSecurityHelper;

import solberel.util.RB;

/**
 * The MessageDrivenContext of a message-driven bean instance; a bean-managed transaction bean
 * gets its UserTransaction from it.
 */
public class MessageDrivenInstanceContext extends InstanceContext implements MessageDrivenContext
{
  public MessageDrivenInstanceContext(Instance instance, Operations operations, EJBContainer ejbContainer)
  {
    super(instance, operations, ejbContainer);
  }

  public UserTransaction getUserTransaction()
  {
    // A container-managed transaction bean is refused before any operation check or naming lookup
    // is done.
    if (((MessageDrivenMetaData) getEJBContainer().getEJBMetaData()).isContainerManagedTx())
      throw new IllegalStateException(RB.getString(this, "MessageDrivenInstanceContext.NotBeanManaged"));
    operations.checkAllowedOperations(8, instance.getOperation());
    try {
      // The transaction comes from the component's JNDI environment; a naming failure is rethrown
      // as an IllegalStateException with the same message.
      return (UserTransaction) JndiSecurityHelper.getInitialContext(null).lookup("java:comp/UserTransaction");
    } catch (NamingException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }
}
