package jrun.ea;

import jrun.ea.metadata.ApplicationMetaData;
import jrun.j2ee.J2EEModule;

/**
 * A deployed enterprise application: its application.xml (with jrun-application.xml) and where it
 * came from. Its modules are the services the module factories made of them.
 */
public class EnterpriseApplication extends J2EEModule
{
  public ApplicationMetaData getApplicationMetaData()
  {
    // The cast holds for applications made by EnterpriseApplicationFactory, which sets an
    // ApplicationMetaData.
    return (ApplicationMetaData) getJ2EEMetaData();
  }
}
