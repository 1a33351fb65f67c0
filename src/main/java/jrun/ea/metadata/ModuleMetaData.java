package jrun.ea.metadata;

import solberel.xml.XMLMetaData;

/**
 * This class is used to save meta-data for the application module deployed.
 *
 * <p>The module element is defined in the <code>application.xml</code>
 * file.
 */
public class ModuleMetaData extends XMLMetaData
{
  /**
   * Each kind of module has its own field. Nothing in this class stops more than one from being
   * set, so each getter may return null independently.
   */
  private String connector;
  private String ejb;
  private String java;
  private WebMetaData webMetaData;
  private String altDD;

  public ModuleMetaData()
  {
    addAcronym("DD");
  }

  /**
   * Null unless setAltDD was called.
   */
  public String getAltDD()
  {
    return altDD;
  }

  /**
   * Get the connector name specified in as child element
   *  connector under module element of
   *  application.xml.
   *
   * <p>This is used if the deployed module is
   *  a connector (rar) module.
   * @return String The name of the connector module (filename.rar).
   */
  public String getConnector()
  {
    return connector;
  }

  /**
   * Get the name of the EJB (jar) module specified
   *  as child element of module element of
   *  application.xml.
   *
   * <p>This is used if the deployed module is an ejb (jar) module.
   * @return String Name of the EJB (jar) module.
   */
  public String getEJB()
  {
    return ejb;
  }

  /**
   * Get the name of the Java ( jar ) module specified
   * in the child element java under module element of application.xml.
   *
   * <p>This is used if the deployed module is a java (jar).
   * @return String Name of the java (jar).
   */
  public String getJava()
  {
    return java;
  }

  /**
   * Get the meta-data of the web (war) module specified
   *  as child element web under module element of
   * application.xml.
   *
   * <p>This is used if the deployed module is an web (war) module.
   * @return WebMetaData Meta-data of the web (war) module.
   */
  public WebMetaData getWebMetaData()
  {
    return webMetaData;
  }

  /**
   * Set the name of the specified Application module (Connector (rar)).
   * @param name - Name of the Application module..(filename.rar)
   */
  public void setConnector(String name)
  {
    // Stored as given, with no check on the .rar extension.
    this.connector = name;
  }

  /**
   * Set the name of the EJB (jar) module specified
   *  as child element of module element of
   *  application.xml.
   * @param name Name of the EJB (jar) module.
   */
  public void setEJB(String name)
  {
    // Stored as given, with no check on the .jar extension. Setting this does not clear the other
    // module kinds.
    this.ejb = name;
  }

  /**
   * Set the name of the java (jar) module specified as
   * the jar archive file in the child element java
   * of the module element of application.xml
   *
   * <p>This is used if the deployed module is a java file (jar).
   * @param name Name of the java (jar).
   */
  public void setJava(String name)
  {
    this.java = name;
  }

  /**
   * Set the meta-data of the WAR module specified as
   * the war archive file in the child element web
   * of the module element of application.xml
   *
   * <p>This is used if the deployed module is a web (war) file.
   * @param webMetaData Meta-data of the web (war) module.
   */
  public void setWebMetaData(WebMetaData webMetaData)
  {
    // May be null, in which case the module is not treated as a web module by this class's
    // getters.
    this.webMetaData = webMetaData;
  }

  public void setAltDD(String name){
    this.altDD = name;
  }
}
