package jrun.appclient;

import jrun.appclient.metadata.ApplicationClientMetaData;
import jrun.j2ee.J2EEModule;

/**
 * A client module of an enterprise application: its application-client.xml and the class loader
 * of its jar. The client itself runs in a VM of its own; the server keeps its descriptor, whose
 * references the descriptor factories bind.
 */
public class ApplicationContainer extends J2EEModule
{
  /**
   * The cast holds for containers made by EnterpriseApplicationFactory, which always gives them an
   * ApplicationClientMetaData.
   */
  public ApplicationClientMetaData getApplicationClientMetaData()
  {
    return (ApplicationClientMetaData) getJ2EEMetaData();
  }
}
