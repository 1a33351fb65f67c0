// Stand-in for the old-style CORBA skeleton org.omg.CosTransactions._ControlImplBase (idlj -oldImplBase),
// which Tyrex 1.0.1 extends and no served jar holds; the servant is never exported to an ORB here.
package org.omg.CosTransactions;

/** Base of Tyrex's Control servant: a local CORBA object carrying the Control repository id. */
public abstract class _ControlImplBase extends org.omg.CORBA.portable.ObjectImpl implements Control {

  public String[] _ids() {
    return new String[] {"IDL:omg.org/CosTransactions/Control:1.0"};
  }
}
