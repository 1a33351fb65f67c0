/*
 * Fills the allowed-operations table of a stateless session bean; ejbCreate and ejbRemove get no
 * caller identity, and only business methods may touch rollback state.
 */
package jrun.ejb.operations;

/**
 * Allowed operations of a stateless session bean (EJB 2.0, table 3).
 */
public class StatelessSessionOperations extends Operations
{
  public StatelessSessionOperations(boolean beanManagedTx)
  {
    super(beanManagedTx);
    int homes = HOME | LOCAL_HOME;
    int objects = homes | OBJECT | LOCAL_OBJECT;
    int caller = objects | PRINCIPAL | IN_ROLE;
    allowed[4] = homes;
    if (beanManagedTx)
    {
      allowed[1] = allowed[2] = objects | USER_TX;
      allowed[3] = caller | USER_TX;
    }
    else
    {
      allowed[1] = allowed[2] = objects;
      allowed[3] = caller | GET_ROLLBACK | SET_ROLLBACK;
    }
  }
}
