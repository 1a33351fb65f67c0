// Stand-in for the product's licence service, which is not in the tree: it answers no, so EJB
// deployment stays disallowed (a test supplies its own answer).
package solberel.license;

import solberel.kernel.ServiceAdapter;

/** The licence service: whether the licence allows deploying EJBs. */
public class LicenseService extends ServiceAdapter implements LicenseServiceMBean {

  public Boolean isEJBEnabled() {
    return Boolean.FALSE;
  }
}
