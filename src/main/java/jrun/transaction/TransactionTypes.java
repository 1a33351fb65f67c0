package jrun.transaction;

/**
 * The container transaction attributes of enterprise bean methods, as the bean metadata gives
 * them for each method.
 */
public interface TransactionTypes {

  /**
   * The codes 0 to 6 are what the bean metadata holds for each method.
   */
  public static final byte NOT_SUPPORTED = 0;
  public static final byte REQUIRED = 1;
  public static final byte SUPPORTS = 2;
  public static final byte REQUIRES_NEW = 3;
  public static final byte MANDATORY = 4;
  public static final byte NEVER = 5;
  /** No attribute given for the method; the containers take it as REQUIRED. */
  public static final byte UNSPECIFIED = 6;
}
