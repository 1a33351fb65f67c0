package solberel.pool;

import java.io.Serializable;

/**
 * Interface for requesting and returning pooled objects
 */
public interface Pool extends Serializable {
  /**
   * Objects from requestObject are meant to come back through returnObject.
   */
  public Object requestObject();
  public void returnObject(Object o);
  public String getPoolname();
}
