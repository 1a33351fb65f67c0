/*
 * Holds one named init parameter with its value and description, set only by the three-argument
 * constructor; there are no setters, so the no-argument constructor leaves all three null.
 */
package jrun.servlet.metadata.jrunweb;

import solberel.xml.XMLMetaData;

/**
 * An &lt;init-param&gt; of jrun-web.xml: a name, a value and a description.
 */
public class InitParamMetaData extends XMLMetaData {
  private String paramName;
  private String paramValue;
  private String description;

  public InitParamMetaData() {
  }

  public InitParamMetaData(String name, String value, String desc) {
    paramName = name;
    paramValue = value;
    description = desc;
  }

  public String getParamName() {
    return paramName;
  }

  public String getParamValue() {
    return paramValue;
  }

  public String getDescription() {
    return description;
  }
}
