/*
 * Declares integer minor-code constants on an interface, so classes can name them directly or
 * implement the interface to use them unqualified; the interface has no methods.
 */
package solberel.iiop.tx;

/**
 * Minor Codes.
 */
public interface MinorCode {

  final public static int Undefined = 0;
  final public static int UnfinishedSubtransactions = 1;
  final public static int DeferredActivities = 2;
  final public static int Completed = 3;
  final public static int FactoryFailed = 4;
  final public static int XAOutside = 5;
  final public static int WrongContextOnReply = 6;
  final public static int CompareFailed = 7;
  /**
   * From here the codes are written in hexadecimal and run from 0x0101 to 0x0109, so none of them
   * equals a value in the 0 to 7 block above.
   */
  final public static int NoCoordinator      = 0x0101;
  final public static int NoGlobalTID        = 0x0102;
  final public static int TopForSub          = 0x0103;
  final public static int SubForTop          = 0x0104;
  
  final public static int AlreadyStacked     = 0x0105;
  final public static int LogicError         = 0x0106;
  final public static int NotRegistered      = 0x0107;
  final public static int RecCoordCreateFailed      = 0x0108;
  final public static int TSCreateFailed      = 0x0109;

}
