package jrun.connector.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * This is the security-permission-meta-data for the configured connector
 *
 */
public class SecurityPermissionMetaData extends DescriptionMetaData
{
  /**
   * Null unless assigned. This class has no setter, so the value is read-only through it.
   */
  private String securityPermissionSpec;
  /**
   * Return the Secruity Permission specification  from  the configuration file.
   * @return  String.
   */
  public String getSecurityPermissionSpec()
  {
    return securityPermissionSpec;
  }
}
