package jrun.connector.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * The security-info of a managedconnectionfactory-instance: the user name and password the
 * connection manager signs its connections on with.
 */
public class SecurityInfoMetaData extends DescriptionMetaData
{
  private String userName;
  /**
   * Both stay null unless the descriptor supplies them, because nothing in this class sets them.
   */
  private String password;

  public String getUserName()
  {
    return userName;
  }

  public String getPassword()
  {
    return password;
  }
}
