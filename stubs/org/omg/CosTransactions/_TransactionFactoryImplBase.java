// Stand-in for the old-style CORBA skeleton org.omg.CosTransactions._TransactionFactoryImplBase (idlj -oldImplBase),
// which Tyrex 1.0.1 extends and no served jar holds; the servant is never exported to an ORB here.
package org.omg.CosTransactions;

/** Base of Tyrex's TransactionFactory servant: a local CORBA object carrying the TransactionFactory repository id. */
public abstract class _TransactionFactoryImplBase extends org.omg.CORBA.portable.ObjectImpl implements TransactionFactory {

  public String[] _ids() {
    return new String[] {"IDL:omg.org/CosTransactions/TransactionFactory:1.0"};
  }
}
