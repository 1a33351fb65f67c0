package jrun.ea.metadata;

import solberel.xml.XMLMetaData;

/**
 * This class saves meta-data for the web module deployed in an ear.
 *
 */
public class WebMetaData extends XMLMetaData
{
  /**
   * Both values are null until set. This class does not check the two against each other.
   */
  private String webURI;
  private String contextRoot;

  public WebMetaData()
  {
    addAcronym("URI");
  }

  /**
   * Get the context root to be used to access the
   * deployed web application.
   *
   * <p>This is is used if the "web-module" is
   * a WAR (.war) module.
   * @return String Name of the context root.
   */
  public String getContextRoot()
  {
    return contextRoot;
  }

  /**
   * Get the location (path and filename) of the
   * WAR file relative to the application root
   * specified as child element web-uri under
   * element web of ear, to access the deployed
   * web application.
   *
   * <p>This is used if the "web-module" is
   * a WAR (.war) module.
   * @return String Name of the web uri.
   */
  public String getWebURI()
  {
    return webURI;
  }

  /**
   * Set the name of the context root to be used
   *  to access the deployed web application
   * in a ear.
   * <p>This is used if the "web-module" is
   * a WAR (.war) module.
   * @param name Name of the web context root.
   */
  public void setContextRoot(String name)
  {
    // Stored exactly as passed, so a leading slash or its absence is kept.
    contextRoot = name;
  }

  /**
   * Set the location (path and filename) of the
   * WAR file relative to the application root
   * in the declared "war" element "web" to
   * access the deployed web application.
   *
   * <p>This is used if the "web-module" is
   * a WAR (.war) module.
   * @param name Name of the web uri.
   */
  public void setWebURI(String name)
  {
    // Stored as given. No path normalization is done and there is no check that the file exists.
    webURI = name;
  }
}
