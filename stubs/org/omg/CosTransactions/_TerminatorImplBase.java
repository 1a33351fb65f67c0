// Stand-in for the old-style CORBA skeleton org.omg.CosTransactions._TerminatorImplBase (idlj -oldImplBase),
// which Tyrex 1.0.1 extends and no served jar holds; the servant is never exported to an ORB here.
package org.omg.CosTransactions;

/** Base of Tyrex's Terminator servant: a local CORBA object carrying the Terminator repository id. */
public abstract class _TerminatorImplBase extends org.omg.CORBA.portable.ObjectImpl implements Terminator {

  public String[] _ids() {
    return new String[] {"IDL:omg.org/CosTransactions/Terminator:1.0"};
  }
}
