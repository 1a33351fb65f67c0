package solberel.cluster;

import java.io.Serializable;

/**
 * How the calls of a clustered subsystem (a container's name) pick their servers.
 */
public abstract class ClusterAlgorithm implements Serializable
{
  /**
   * The subsystem, a container's name, whose calls this algorithm places.
   */
  private String subSystem;

  public ClusterAlgorithm(String subSystem)
  {
    this.subSystem = subSystem;
  }

  public String getSubSystem()
  {
    return subSystem;
  }
}
