package jrun.connector.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * This class is used for saving the authentication mechanism meta-data.
 */
public class AuthenticationMechanismMetaData extends DescriptionMetaData
{
  private String authenticationMechanismType;
  private String credentialInterface;

  /**
   * Get the authenticationMechanismType in authent mechanism configured.
   */
  public String getAuthenticationMechanismType()
  {
    return authenticationMechanismType;
  }

  /**
   * Returns the credential interface for this mechanism; it is null if it was never assigned.
   */
  public String getCredentialInterface()
  {
    return credentialInterface;
  }
}
