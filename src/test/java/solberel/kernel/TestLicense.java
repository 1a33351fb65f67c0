package solberel.kernel;

import solberel.license.LicenseServiceMBean;

/** The tests' own licence answer, in place of the sample's stand-in (which answers no). */
public class TestLicense extends ServiceAdapter implements LicenseServiceMBean {
  /**
   * Returned as is by isEJBEnabled.
   */
  Boolean enabled;

  /**
   * By default the licence answers yes.
   */
  public TestLicense() {
    this(true);
  }

  public TestLicense(boolean enabled) {
    this.enabled = Boolean.valueOf(enabled);
  }

  public Boolean isEJBEnabled() {
    return enabled;
  }
}
