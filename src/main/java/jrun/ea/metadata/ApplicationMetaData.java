/*
 * Holds application-level descriptor data: description, display name, icon, the module list, the
 * security roles and a link to the JRun-specific application metadata. Both lists are created in
 * the constructor and exposed only as iterators, with roles added and removed one at a time.
 */
package jrun.ea.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class ApplicationMetaData extends XMLMetaData
{
  private String description;
  private String displayName;
  private String icon;
  private List moduleMetaData;
  private ArrayList securityRoles;
  /**
   * Marked transient, so if this object is serialized the link is skipped and is null in the copy
   * until set again.
   */
  private transient JRunApplicationMetaData jrunApplicationMetaData;

  public ApplicationMetaData()
  {
    moduleMetaData = new ArrayList();
    securityRoles = new ArrayList();
  }

  /**
   * No duplicate check is made, so adding the same role twice stores it twice.
   */
  public void addSecurityRole(SecurityRoleMetaData securityRoleMetaData)
  {
    securityRoles.add(securityRoleMetaData);
  }

  public String getDescription()
  {
    return description;
  }

  public String getIcon()
  {
    return icon;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public JRunApplicationMetaData getJRunApplicationMetaData()
  {
    return jrunApplicationMetaData;
  }

  public Iterator getModules()
  {
    // The iterator runs over the live list; changing the list while iterating makes ArrayList's
    // fail-fast iterator throw ConcurrentModificationException.
    return moduleMetaData.iterator();
  }

  public Iterator getSecurityRoles()
  {
    return securityRoles.iterator();
  }

  public void removeSecurityRole(SecurityRoleMetaData securityRoleMetaData)
  {
    // ArrayList.remove drops only the first element equal to the argument and does nothing when
    // none matches.
    securityRoles.remove(securityRoleMetaData);
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public void setIcon(String icon)
  {
    this.icon = icon;
  }

  public void setJRunApplicationMetaData(JRunApplicationMetaData jrunApplicationMetaData)
  {
    this.jrunApplicationMetaData = jrunApplicationMetaData;
  }
}
