package jrun.ejb.operations;

/**
 * Allowed operations of a message-driven bean (EJB 2.0, table 4): no home, object or caller
 * calls; the UserTransaction in ejbCreate, ejbRemove and onMessage of a bean-managed transaction
 * bean, the rollback calls in onMessage of a container-managed one.
 */
public class MessageDrivenOperations extends Operations
{
  public MessageDrivenOperations(boolean beanManagedTx)
  {
    super(beanManagedTx);
    if (beanManagedTx)
    {
      // Replaces rather than adds: these three codes allow only the UserTransaction.
      allowed[1] = allowed[2] = allowed[3] = USER_TX;
    }
    else
    {
      // In a container-managed bean only code 3 gets the rollback calls.
      allowed[3] = GET_ROLLBACK | SET_ROLLBACK;
    }
  }
}
