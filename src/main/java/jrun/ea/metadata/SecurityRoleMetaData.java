package jrun.ea.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * A &lt;security-role&gt; of application.xml: a description and a role name.
 */
public class SecurityRoleMetaData extends DescriptionMetaData
{
  /**
   * null until setRoleName or the descriptor reader sets it.
   */
  private String roleName;

  public String getRoleName()
  {
    return roleName;
  }

  public void setRoleName(String roleName)
  {
    this.roleName = roleName;
  }
}
