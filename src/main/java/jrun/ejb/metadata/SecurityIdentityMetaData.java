package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * SecurityIdentityMetaData holds a bean's security-identity: the caller's identity, or the run-as
 * role its methods call others with.
 */
public class SecurityIdentityMetaData extends XMLMetaData
{
    private RunAsMetaData runAsMetaData;

    public RunAsMetaData getRunAsMetaData()
    {
        return(runAsMetaData);
    }

    public boolean isRunAs()
    {
        // Without run-as, the bean calls others with its caller's identity.
        return(runAsMetaData != null);
    }
}
