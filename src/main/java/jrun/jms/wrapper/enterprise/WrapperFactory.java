/*
 * Serializable interface with integer codes for the kind of client using a wrapper.
 * AbstractConnectionWrapper treats codes from J2EE_CLIENT (4) upward as clients whose open
 * transaction defers closing, so their order matters.
 */
package jrun.jms.wrapper.enterprise;

import java.io.Serializable;

public interface WrapperFactory extends Serializable 
{
  public static final int UNDEFINED_CLIENT = 0;
  public static final int STANDALONE_CLIENT = 1;
  public static final int MDB_CONTAINER_CLIENT = 2;
  public static final int MDB_TRABNSACTED_CONTAINER_CLIENT = 3;
  public static final int J2EE_CLIENT = 4;
  public static final int MDB_J2EE_CLIENT = 5;
  public static final int EJB_J2EE_CLIENT = 6;
  public static final int WEB_J2EE_CLIENT = 7;
}
