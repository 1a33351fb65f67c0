package jrun.ejb;

import java.io.Serializable;
import java.rmi.server.UID;

/**
 * The identity of a stateful session bean instance, unique in this server's life.
 */
public class ID implements Serializable
{
  /**
   * Equality and hash code go by this UID alone.
   */
  private final UID uid = new UID();

  public boolean equals(Object o)
  {
    return o instanceof ID && ((ID) o).uid.equals(uid);
  }

  public int hashCode()
  {
    return uid.hashCode();
  }

  public String toString()
  {
    return uid.toString();
  }
}
