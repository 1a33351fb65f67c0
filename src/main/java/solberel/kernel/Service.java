package solberel.kernel;

/**
 * A part of the server with a life cycle: created, initialised, started, stopped, destroyed.
 */
public interface Service {
  /**
   * ServicePartition calls init and start parent first, but stop and destroy children first.
   */
  void init() throws Exception;
  void start() throws Exception;
  void stop() throws Exception;
  void destroy() throws Exception;
  String getName();
  void setName(String name);
}
