/*
 * Fills the allowed-operations table of a stateful session bean, choosing bit sets by transaction
 * type; entries left unset, such as the constructor's, allow no context call.
 */
package jrun.ejb.operations;

/**
 * Allowed operations of a stateful session bean (EJB 2.0, table 2).
 */
public class StatefulSessionOperations extends Operations
{
  public StatefulSessionOperations(boolean beanManagedTx)
  {
    super(beanManagedTx);
    int homes = HOME | LOCAL_HOME;
    int caller = homes | PRINCIPAL | IN_ROLE | OBJECT | LOCAL_OBJECT;
    // setSessionContext may reach only the homes.
    allowed[4] = homes;
    if (beanManagedTx)
    {
      allowed[1] = allowed[2] = allowed[5] = allowed[6] = allowed[3] = caller | USER_TX;
    }
    else
    {
      allowed[1] = allowed[2] = allowed[5] = allowed[6] = caller;
      allowed[3] = allowed[7] = allowed[8] = caller | GET_ROLLBACK | SET_ROLLBACK;
      allowed[9] = caller;
    }
  }
}
