// Stand-in for the outside SonicMQ broker management API (not on Maven Central): the broker events a BrokerManager reports.
package progress.message.tools;

/**
 * Told of the events of the broker a BrokerManager is connected to.
 */
public interface IBrokerManagerListener {

  void brokerConnectionDropped(String host);

  void brokerEventNotification(String description);

  void brokerUndeliveredMsgNotification(String broker, String messageID, String destination,
                                        long timestamp, int reason, boolean preserved);

  void brokerShutdown(String host);
}
