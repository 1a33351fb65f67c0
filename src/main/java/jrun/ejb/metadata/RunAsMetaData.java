package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * RunAsMetaData names the role of a run-as security identity.
 */
public class RunAsMetaData extends XMLMetaData
{
    private String roleName;

    public String getRoleName()
    {
        // The role name as written. Null when the element gives none.
        return(roleName);
    }
}
