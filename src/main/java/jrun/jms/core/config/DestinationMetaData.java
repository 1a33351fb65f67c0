/*
 * Names one destination and stores an int type code, which reads 0 until setType is called.
 */
package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

public class DestinationMetaData extends XMLMetaData {

  String destinationName;
  int m_type;

  public void setName(String name) {
    destinationName = name;
  }

  public String getName() {
    return destinationName;
  }

  public void setType(int type) {
    m_type = type;
  }

  public int getType() {
    return m_type;
  }
}
