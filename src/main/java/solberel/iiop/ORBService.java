package solberel.iiop;

import solberel.kernel.ServiceAdapter;

/**
 * The kernel service that starts the server's ORB (ORBManager.start) with its name service on
 * the port given; with no port (0, the default) the server runs without an ORB.
 */
public class ORBService extends ServiceAdapter {
  private int port;

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void start() throws Exception {
    // A port of zero or less means no ORB. stop makes the same test, so change the port only while
    // stopped.
    if (port > 0)
      ORBManager.start(port);
    super.start();
  }

  public void stop() throws Exception {
    if (port > 0)
      ORBManager.destroy();
    super.stop();
  }
}
