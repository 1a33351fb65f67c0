package jrun.ejb.operations;

import solberel.util.RB;

/**
 * The EJB 2.0 tables of allowed operations: which context calls (0 getEJBHome, 1 getEJBLocalHome,
 * 2 getCallerPrincipal, 3 isCallerInRole, 4 getEJBObject, 5 getEJBLocalObject, 6 getRollbackOnly,
 * 7 setRollbackOnly, 8 getUserTransaction, 11 getPrimaryKey) a bean may make in each of its
 * operations (0 constructor, 1 ejbCreate, 2 ejbRemove, 3 business method, 4 set...Context,
 * 5 ejbActivate, 6 ejbPassivate, 7 afterBegin, 8 beforeCompletion, 9 afterCompletion).
 */
public class Operations
{
  public static final int HOME = 1 << 0;
  public static final int LOCAL_HOME = 1 << 1;
  public static final int PRINCIPAL = 1 << 2;
  public static final int IN_ROLE = 1 << 3;
  public static final int OBJECT = 1 << 4;
  public static final int LOCAL_OBJECT = 1 << 5;
  public static final int GET_ROLLBACK = 1 << 6;
  public static final int SET_ROLLBACK = 1 << 7;
  public static final int USER_TX = 1 << 8;
  /**
   * Bit n stands for context call n of the class comment, so a call number shifts straight to its
   * bit: 11 gives 1 << 11 = 2048. Bits 9 and 10 stand for no call.
   */
  public static final int PRIMARY_KEY = 1 << 11;

  /** Allowed context calls, as a bit set per bean operation. */
  protected int[] allowed = new int[10];
  protected boolean beanManagedTx;

  public Operations(boolean beanManagedTx)
  {
    this.beanManagedTx = beanManagedTx;
  }

  /**
   * Throws IllegalStateException when the context call is not allowed in the bean's current
   * operation (-1, none, allows nothing).
   */
  public void checkAllowedOperations(int contextOperation, int beanOperation)
  {
    // A bean operation outside 0 to 9, such as -1, allows nothing instead of failing on the array
    // index.
    if (beanOperation < 0 || beanOperation >= allowed.length
        || (allowed[beanOperation] & (1 << contextOperation)) == 0)
    {
      throw new IllegalStateException(RB.getString(this, "Operations.NotAllowed",
          new Integer(contextOperation), new Integer(beanOperation)));
    }
  }
}
