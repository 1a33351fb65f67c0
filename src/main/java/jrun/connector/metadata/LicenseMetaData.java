package jrun.connector.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * This is the license meta-data for the configured connector.
 *
 */
public class LicenseMetaData extends DescriptionMetaData
{
  /**
   * False unless assigned, since boolean fields default to false. This class has no setter for it.
   */
  private boolean licenseRequired;
  /**
   * Check whether a license is required
   * @return boolean True if a license is required for the configured connector.
   *
   */
  public boolean isLicenseRequired()
  {
    return licenseRequired;
  }
}
