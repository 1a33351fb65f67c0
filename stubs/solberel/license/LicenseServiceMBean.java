// Stand-in for the management view of the product's licence service (see LicenseService).
package solberel.license;

import solberel.kernel.ServiceMBean;

/** Management view of the licence service. */
public interface LicenseServiceMBean extends ServiceMBean {
  Boolean isEJBEnabled();
}
