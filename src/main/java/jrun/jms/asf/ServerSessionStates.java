/*
 * String labels for the lifecycle states a server session moves through, from creation to abort.
 */
package jrun.jms.asf;

public interface ServerSessionStates {
  public static final String CREATED = "Created";
  public static final String POOLED = "Polled";
  public static final String READY = "Ready";
  public static final String BUSY = "Busy";
  public static final String ABORTED = "Aborted";
}
