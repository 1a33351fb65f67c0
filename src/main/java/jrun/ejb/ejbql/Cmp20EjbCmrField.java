package jrun.ejb.ejbql;

import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * A {@link CmrField} whose target is the entity owning the partner role
 * of the given relationship role.
 *
 * @see TypeInfo
 */
public class Cmp20EjbCmrField
   extends CmrField
{
   private EntityMetaData localEjb;
   
   public Cmp20EjbCmrField(String name, EJBRelationshipRoleMetaData sourceMetaData) 
   {
      super(name, sourceMetaData);
      // The target is the owner of the partner role, so target name, Java type and table name all
      // describe the entity at the other end.
      this.localEjb = sourceMetaData.getPartner().getOwner();
   } 
   
   //-- CmrField
   public String getTargetName() {
      return this.localEjb.getAbstractSchemaName();
   }
   
   public String getJavaType() {
      return this.localEjb.getEJBClass();
   }
   
   /**
    * The table name is the abstract schema name, the same value as getTargetName.
    */
   public String getTableName() {
       return this.localEjb.getAbstractSchemaName();
   }
}
