package solberel.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers.
 */
public class NetUtil {

  /** The IP address of the host, as text. */
  public static String resolveIP(String host) throws UnknownHostException {
    // A literal address needs no lookup; an unknown name throws UnknownHostException.
    return InetAddress.getByName(host).getHostAddress();
  }
}
