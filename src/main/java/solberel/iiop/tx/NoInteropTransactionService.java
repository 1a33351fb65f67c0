/*
 * Fills the ORB's TransactionService hook with no behaviour: get_current always returns null and
 * identify_ORB ignores its ORB, identification and properties, so no transaction Current is ever
 * supplied.
 */
package solberel.iiop.tx;

import com.sun.corba.ee.CosTransactions.TransactionService;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TSIdentification;
import org.omg.CosTransactions.Current;

/**
 * Noop Transaction Service.
 */
public class NoInteropTransactionService implements TransactionService {

  public Current get_current() {
    return null;
  }

  public void identify_ORB(ORB orb, TSIdentification identification, Properties properties) {}

}
