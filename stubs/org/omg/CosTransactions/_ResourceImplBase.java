// Stand-in for the old-style CORBA skeleton org.omg.CosTransactions._ResourceImplBase (idlj -oldImplBase),
// which Tyrex 1.0.1 extends and no served jar holds; the servant is never exported to an ORB here.
package org.omg.CosTransactions;

/** Base of Tyrex's Resource servant: a local CORBA object carrying the Resource repository id. */
public abstract class _ResourceImplBase extends org.omg.CORBA.portable.ObjectImpl implements Resource {

  public String[] _ids() {
    return new String[] {"IDL:omg.org/CosTransactions/Resource:1.0"};
  }
}
