package jrun.jms.core.client;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;

/**
 * What a connection tells about the JMS version and the provider.
 */
public class JmsConnectionMetaData implements ConnectionMetaData, JmsClientConstants {

  // the JMS API the client classes implement
  private static final int JMS_MAJOR_VERSION = 1;
  /**
   * getJMSVersion gives "1.1" from these.
   */
  private static final int JMS_MINOR_VERSION = 1;
  private static final int PROVIDER_MAJOR_VERSION = 1;
  /**
   * getProviderVersion gives "1.0" from these.
   */
  private static final int PROVIDER_MINOR_VERSION = 0;

  public String getJMSVersion() { return JMS_MAJOR_VERSION + "." + JMS_MINOR_VERSION; }
  public int getJMSMajorVersion() { return JMS_MAJOR_VERSION; }
  public int getJMSMinorVersion() { return JMS_MINOR_VERSION; }
  public String getJMSProviderName() { return JmsProviderName; }
  public String getProviderVersion() { return PROVIDER_MAJOR_VERSION + "." + PROVIDER_MINOR_VERSION; }
  public int getProviderMajorVersion() { return PROVIDER_MAJOR_VERSION; }
  public int getProviderMinorVersion() { return PROVIDER_MINOR_VERSION; }

  /**
   * No JMSX property is set by the provider; the ones every provider accepts are listed.
   */
  public Enumeration getJMSXPropertyNames() {
    // A fresh enumeration on every call.
    Vector names = new Vector();
    names.add("JMSXGroupID");
    names.add("JMSXGroupSeq");
    return names.elements();
  }
}
