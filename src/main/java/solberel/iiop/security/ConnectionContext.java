package solberel.iiop.security;

import com.sun.corba.ee.connection.EndPointInfo;

/** What a client connection was made with: the endpoint the socket factory chose. */
public class ConnectionContext {
  /**
   * Null until setEndPointInfo is called, and toString then shows ConnectionContext[null].
   */
  private EndPointInfo endPointInfo;

  public void setEndPointInfo(EndPointInfo endPointInfo) {
    this.endPointInfo = endPointInfo;
  }

  public EndPointInfo getEndPointInfo() {
    return endPointInfo;
  }

  public String toString() {
    return "ConnectionContext[" + endPointInfo + "]";
  }
}
