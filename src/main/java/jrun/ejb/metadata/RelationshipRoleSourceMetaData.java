package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * RelationshipRoleSourceMetaData names the entity of a relationship role.
 */
public class RelationshipRoleSourceMetaData extends XMLMetaData
{
    private String ejbName;

    /**
     * EJBRelationshipRoleMetaData.init looks up the entity by this name.
     */
    public String getEJBName()
    {
        return(ejbName);
    }
}
