package jrun.j2ee.metadata;

import solberel.xml.XMLMetaData;

/**
 * Base of the descriptor elements that carry a &lt;description&gt;.
 */
public class DescriptionMetaData extends XMLMetaData
{
  /**
   * Null until set; there is no default text.
   */
  private String description;

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }
}
