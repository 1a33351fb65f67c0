package jrun.ejb.operations;

/**
 * Allowed operations of an entity bean (EJB 2.0, table 4). Besides the common operation codes,
 * an entity uses 7 for ejbPostCreate, 8 for ejbLoad and ejbStore and 9 for the ejbFind, ejbHome
 * and ejbSelect methods; setEntityContext and unsetEntityContext are 4.
 */
public class EntityOperations extends Operations
{
  public EntityOperations()
  {
    // False: entity beans use container-managed transactions only.
    super(false);
    int homes = HOME | LOCAL_HOME;
    int caller = homes | PRINCIPAL | IN_ROLE | GET_ROLLBACK | SET_ROLLBACK;
    int all = caller | OBJECT | LOCAL_OBJECT | PRIMARY_KEY;
    // In setEntityContext and unsetEntityContext only the homes may be used.
    allowed[4] = homes;
    allowed[1] = allowed[9] = caller;
    allowed[2] = allowed[3] = allowed[7] = allowed[8] = all;
    // Codes 5 and 6 get object and key access but no caller or rollback calls.
    allowed[5] = allowed[6] = homes | OBJECT | LOCAL_OBJECT | PRIMARY_KEY;
  }
}
