// Stand-in for the old-style CORBA skeleton org.omg.CosTransactions._CoordinatorImplBase (idlj -oldImplBase),
// which Tyrex 1.0.1 extends and no served jar holds; the servant is never exported to an ORB here.
package org.omg.CosTransactions;

/** Base of Tyrex's Coordinator servant: a local CORBA object carrying the Coordinator repository id. */
public abstract class _CoordinatorImplBase extends org.omg.CORBA.portable.ObjectImpl implements Coordinator {

  public String[] _ids() {
    return new String[] {"IDL:omg.org/CosTransactions/Coordinator:1.0"};
  }
}
