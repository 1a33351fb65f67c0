package jrun.j2ee.metadata;

import solberel.xml.XMLMetaData;

/**
 * The icon element of the J2EE descriptors: the small and the large icon file.
 */
public class IconMetaData extends XMLMetaData
{
  /**
   * Both stay null unless set; this class has no setters.
   */
  private String smallIcon;
  private String largeIcon;

  public String getSmallIcon()
  {
    return smallIcon;
  }

  public String getLargeIcon()
  {
    return largeIcon;
  }
}
