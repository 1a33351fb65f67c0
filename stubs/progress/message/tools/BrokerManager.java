// Stand-in for the outside SonicMQ broker management API (not on Maven Central): a line protocol over TCP to the broker.
package progress.message.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * A connection to the management port of a broker. Once subscribed, each line the broker sends
 * is an event for the listener: "shutdown", "undelivered broker messageID destination
 * timestamp reason preserved", or any other text as a description; a closed connection is a
 * dropped one.
 */
public class BrokerManager implements Runnable {

  private static final String[] REASONS = {"unknown", "expired", "destination not found", "access denied",
                                           "maximum size exceeded"};

  private String m_host;
  private int m_port;
  private IBrokerManagerListener m_listener;
  private Socket m_socket;

  public BrokerManager(String host, int port, IBrokerManagerListener listener) {
    m_host = host;
    m_port = port;
    m_listener = listener;
  }

  public static String getUndeliveredReason(int reason) {
    return reason >= 0 && reason < REASONS.length ? REASONS[reason] : REASONS[0];
  }

  public synchronized boolean isConnected() {
    return m_socket != null && !m_socket.isClosed();
  }

  public synchronized void connect() throws IOException {
    m_socket = new Socket(m_host, m_port);
  }

  public synchronized void disconnect() throws IOException {
    if (m_socket != null)
      m_socket.close();
  }

  /**
   * Asks the broker for the events named ("all" for every one) and reads them on a thread.
   */
  public void subscribeToBrokerEvents(String[] events) throws IOException {
    PrintWriter out = new PrintWriter(m_socket.getOutputStream(), true);
    for (int i = 0; i < events.length; i++)
      out.println("subscribe " + events[i]);
    Thread reader = new Thread(this, "broker events " + m_host + ":" + m_port);
    reader.setDaemon(true);
    reader.start();
  }

  public void run() {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
      for (String line; (line = in.readLine()) != null; ) {
        if (line.equals("shutdown")) {
          m_listener.brokerShutdown(m_host);
        } else if (line.startsWith("undelivered ")) {
          StringTokenizer t = new StringTokenizer(line.substring(12));
          m_listener.brokerUndeliveredMsgNotification(t.nextToken(), t.nextToken(), t.nextToken(),
              Long.parseLong(t.nextToken()), Integer.parseInt(t.nextToken()), Boolean.valueOf(t.nextToken()).booleanValue());
        } else {
          m_listener.brokerEventNotification(line);
        }
      }
    } catch (IOException e) {
      // dropped as well
    }
    m_listener.brokerConnectionDropped(m_host);
  }
}
