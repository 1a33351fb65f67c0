/*
 * Serializable bean that gives a connection factory's JNDI name and class name; its setters store
 * the values as given.
 */
package jrun.jms.core.config;

import java.io.Serializable;

import solberel.xml.XMLMetaData;

/**
 * Contains useful metadata about a <code>ConnectionFactory</code>.
 */
public class ConnectionFactoryMetaData extends XMLMetaData implements Serializable {

  private String jndiName;

  private String connectionFactoryClass;

  private String connectionFactoryType;

  /**
   * The FactoryClass property reads and writes the connectionFactoryClass field.
   */
  public String getFactoryClass() {
    return connectionFactoryClass;
  }

  public String getJndiName() {
    return jndiName;
  }

  public void setFactoryClass(String factoryClass) {
    this.connectionFactoryClass = factoryClass;
  }

  public void setJndiName(String jndiName) {
    this.jndiName = jndiName;
  }

}
