package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * EJBRelationshipRoleMetaData holds one side of an ejb-relation: its multiplicity ("One" or
 * "Many"), whether its entities are removed with the other side's (cascade-delete), its entity
 * (relationship-role-source) and the CMR field that entity reaches the other side by, if any.
 */
public class EJBRelationshipRoleMetaData extends XMLMetaData
{
    private String ejbRelationshipRoleName;
    private String multiplicity;
    /** The empty cascade-delete element reads as "", its absence as null. */
    private String cascadeDelete;
    private RelationshipRoleSourceMetaData relationshipRoleSourceMetaData;
    private CMRFieldMetaData cmrFieldMetaData;

    private transient EJBRelationMetaData ejbRelationMetaData;
    private transient EJBRelationshipRoleMetaData partner;
    private transient EntityMetaData owner;

    public String getEJBRelationshipRoleName()
    {
        return(ejbRelationshipRoleName);
    }

    public String getMultiplicity()
    {
        return(multiplicity);
    }

    public boolean isMany()
    {
        // The comparison is exact and case-sensitive. Any other value, or none, reads as the One
        // side.
        return("Many".equals(multiplicity));
    }

    public boolean isCascadeDelete()
    {
        // Only the element's presence counts: an empty cascade-delete reads as "", which is still
        // true.
        return(cascadeDelete != null);
    }

    public RelationshipRoleSourceMetaData getRelationshipRoleSourceMetaData()
    {
        return(relationshipRoleSourceMetaData);
    }

    public CMRFieldMetaData getCMRFieldMetaData()
    {
        return(cmrFieldMetaData);
    }

    public EJBRelationMetaData getEJBRelationMetaData()
    {
        return(ejbRelationMetaData);
    }

    public EJBRelationshipRoleMetaData getPartner()
    {
        return(partner);
    }

    public EntityMetaData getOwner()
    {
        return(owner);
    }

    /**
     * Sets the links after load. The role source must name an entity in beans, or the owner lookup
     * yields null and the next call throws.
     */
    void init(EJBRelationMetaData relation, EJBRelationshipRoleMetaData other, EnterpriseBeansMetaData beans)
    {
        ejbRelationMetaData = relation;
        partner = other;
        owner = beans.getEntity(relationshipRoleSourceMetaData.getEJBName());
        // The relation is listed once, however many of its roles this entity plays.
        if (!owner.getRelationships().contains(relation))
        {
            owner.getRelationships().add(relation);
        }
        if (cmrFieldMetaData != null)
        {
            cmrFieldMetaData.setOwner(owner);
            // A second CMR field of the same name replaces the first in the owner's map.
            owner.getCmrFields().put(cmrFieldMetaData.getCMRFieldName(), cmrFieldMetaData);
        }
    }
}
