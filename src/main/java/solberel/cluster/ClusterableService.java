package solberel.cluster;

/**
 * A server of a cluster, as another server calls it.
 */
public interface ClusterableService
{
  /**
   * What the answer means depends on the invocation; a discovery invocation answers Boolean.TRUE.
   */
  public Object invoke(Object invocation) throws Exception;
}
