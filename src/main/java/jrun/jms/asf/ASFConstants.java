package jrun.jms.asf;

/**
 * Codes 1 to 4 choose how a MessageListener is mapped to an ASF service; the pool size default is
 * separate.
 */
public interface ASFConstants {

  /**
   * MessageListener use directly and get mapped to DefaultASF
   */
 public static final int USE_ML_CLASS           = 1;

  /**
   * MessageListener use directly and get mapped to DefaultASF
   * and will use Clone on each MessageDelivery
   */
 public static final int USE_ML_CLASSCLONE      = 2;

  /**
   * Use Registery to map MessageListener Class to ASF implementation
   */
 public static final int USE_ML_CLASSNAME       = 3;

  /**
   * MessageListener use has a getASFServiceName()
   */
 public static final int USE_ML_PROVIDER        = 4;

 public static final int DEFAULT_SSESSION_POOL_SIZE = 10;
}
