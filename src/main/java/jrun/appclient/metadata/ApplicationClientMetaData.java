package jrun.appclient.metadata;

import jrun.j2ee.metadata.J2EEMetaData;

/**
 * A client module's META-INF/application-client.xml (&lt;application-client&gt;): its display
 * name, environment entries and references.
 */
public class ApplicationClientMetaData extends J2EEMetaData
{
}
