// Stand-in for the old ORB's TxPOA.TSIdentificationImpl: the glassfish ORB's one.
package com.sun.corba.ee.internal.TxPOA;

/** Where a transaction service identifies its sender and receiver to the ORB. */
public class TSIdentificationImpl extends com.sun.corba.ee.impl.txpoa.TSIdentificationImpl {
}
