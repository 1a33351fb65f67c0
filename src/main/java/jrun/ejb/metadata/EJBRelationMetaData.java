package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * EJBRelationMetaData holds an ejb-relation: its first ejb-relationship-role is the source, the
 * second the sink.
 */
public class EJBRelationMetaData extends XMLMetaData
{
    private String ejbRelationName;
    private List ejbRelationshipRoleMetaData = new ArrayList();

    public String getEJBRelationName()
    {
        return(ejbRelationName);
    }

    public EJBRelationshipRoleMetaData getSourceEJBRelationshipRoleMetaData()
    {
        // Role 0 is the source and role 1 the sink. With fewer than two roles these throw
        // IndexOutOfBoundsException; further roles are ignored.
        return((EJBRelationshipRoleMetaData) ejbRelationshipRoleMetaData.get(0));
    }

    public EJBRelationshipRoleMetaData getSinkEJBRelationshipRoleMetaData()
    {
        return((EJBRelationshipRoleMetaData) ejbRelationshipRoleMetaData.get(1));
    }

    /** Ties each role to this relation, to the other role and to its entity. */
    void init(EnterpriseBeansMetaData beans)
    {
        EJBRelationshipRoleMetaData source = getSourceEJBRelationshipRoleMetaData();
        EJBRelationshipRoleMetaData sink = getSinkEJBRelationshipRoleMetaData();
        // Both roles are fetched before either init, so each can be given the other, along with
        // this relation and the beans for finding its entity.
        source.init(this, sink, beans);
        sink.init(this, source, beans);
    }
}
