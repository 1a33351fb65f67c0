package solberel.cluster;

import java.util.Iterator;
import java.util.List;

/**
 * Stateful beans of a cluster: a primary server holds the instance and a secondary one, its
 * buddy, holds a copy of its state.
 */
public class StatefulBuddyAlgorithm extends ClusterAlgorithm
{
  /**
   * The server holding the instance. The buddy chosen becomes secondary.
   */
  public ClusterableService primary;
  public ClusterableService secondary;

  public StatefulBuddyAlgorithm(String subSystem, ClusterableService primary)
  {
    super(subSystem);
    this.primary = primary;
  }

  /** The first of the servers that is not the primary; null when there is none. */
  public ClusterableService getBuddy(List services, ClusterableService primary)
  {
    // Uses the primary passed in, not the field. List order decides which server becomes the
    // buddy.
    for (Iterator i = services.iterator(); i.hasNext();)
    {
      ClusterableService s = (ClusterableService) i.next();
      // Compared with equals, so the primary is skipped only when its entry compares equal.
      if (!s.equals(primary))
        return s;
    }
    return null;
  }
}
