// Stand-in for the old ORB's CosTransactions.TransactionService: the interface an OTS gives the ORB.
package com.sun.corba.ee.CosTransactions;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TSIdentification;
import org.omg.CosTransactions.Current;

/** A transaction service the ORB is identified to, giving the transaction Current. */
public interface TransactionService {
  Current get_current();

  void identify_ORB(ORB orb, TSIdentification identification, Properties properties);
}
