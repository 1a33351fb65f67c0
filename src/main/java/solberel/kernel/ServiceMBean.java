package solberel.kernel;

/**
 * Management interface of a service: its life cycle and its status
 * (0 created or destroyed, 1 initialised, 3 started, 5 stopped).
 */
public interface ServiceMBean extends Service {
  /**
   * One of 0, 1, 3 or 5, as set by ServiceAdapter's life cycle methods.
   */
  int getStatus();
}
