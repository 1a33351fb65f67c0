package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.Vector;

import jrun.ejb.metadata.CMPFieldMetaData;
import jrun.ejb.metadata.CMRFieldMetaData;
import jrun.ejb.metadata.EJBRelationMetaData;
import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * A CMR field referenced in an EJB QL expression, described by the
 * {@link jrun.ejb.metadata.EJBRelationshipRoleMetaData
 * EJBRelationshipRoleMetaData} of its source role.
 *
 * <p>Subclasses such as {@link Cmp20EjbCmrField} supply the target
 * and table names.</p>
 */
public abstract class CmrField
   extends ExpressionBase
   implements Symbol
{

   private String name;
   private EJBRelationshipRoleMetaData sourceRoleMetaData;
   private EntityMetaData sinkEntityMetaData, sourceEntityMetaData;
   private CMRFieldMetaData cmrFieldMetaData;
   /**
    * Starts false and changes only through setUsedInJoin.
    */
   private boolean usedInJoin = false;




   /**
    * Constructs a CmrField.
    *
    * @see jrun.ejb.metadata.EJBRelationshipRoleMetaData
    * @see jrun.ejb.metadata.EntityMetaData
    *
    */
    public CmrField(String name, EJBRelationshipRoleMetaData sourceRoleMetaData)
    {

        this.name = name;
        this.sourceRoleMetaData = sourceRoleMetaData;
        // Source is the owner of the given role and sink is the owner of its partner. The partner
        // must be non-null because it is dereferenced here.
        this.sourceEntityMetaData = sourceRoleMetaData.getOwner();
        this.sinkEntityMetaData = sourceRoleMetaData.getPartner().getOwner();
        // Any exception becomes an IllegalArgumentException, but a null result is stored as it is.
        try {
            this.cmrFieldMetaData = sourceRoleMetaData.getCMRFieldMetaData();
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't find cmr field : " + name);
        }
    }

   //-- General CmrField
   public EJBRelationMetaData getEJBRelationMetaData() {
       return this.sourceRoleMetaData.getEJBRelationMetaData();
   }

   public EJBRelationshipRoleMetaData getSourceRoleMetaData() {
       return this.sourceRoleMetaData;
   }

   public EntityMetaData getSourceEntityMetaData() {
       return this.sourceEntityMetaData;
   }

   public EntityMetaData getSinkEntityMetaData() {
       return this.sinkEntityMetaData;
   }

   public CMRFieldMetaData getCMRFieldMetaData() {
       return this.cmrFieldMetaData;
   }

   public boolean isUsedInJoin() {
       return this.usedInJoin;
   }

   public void setUsedInJoin(boolean usedInJoin) {
       this.usedInJoin = usedInJoin;
   }

   /**
    * @return An iterator over the primary key field names of the sink entity.
    */
   public Iterator getSinkPrimaryKeyFieldNames()
   {
      Vector fields = new Vector();
      // Yields one name per primary key field of the sink entity, in the order the metadata
      // returns them.
      for (Iterator iter = sinkEntityMetaData.getPrimaryKeyFields();
           iter.hasNext(); ) {
          CMPFieldMetaData cmpField = (CMPFieldMetaData) iter.next();
          fields.add(cmpField.getName());
      }
      return fields.iterator();

   }

   //-- Symbol
   public Iterator getFieldNames() {
      Vector fields = new Vector();
      // Yields the CMR field name itself, not a column of the sink.
      fields.add(this.getName());
      return fields.iterator();
   }

   public String getName() {
      return this.name;
   }

   public String toString() {
      return this.getName();
   }

   public String toSql() {
       return toString();
   }

  /**
   * Calls the Visitor's symbol method.
   *
   * @param visitor The Visitor traversing the AST.
   *
   */
   public void accept(Visitor visitor) {
       visitor.visitSymbol(this);
   }

   public boolean isCmrField() {
      return true;
   }

  /**
   * @return true if the partner role is not "many".
   */
   public boolean isSingleValued() {
      return !isCollectionValued();
   }

  /**
   * @return true if the partner role is "many".
   */
   public boolean isCollectionValued() {
       // This depends on the partner role only. For example, from the "one" side of a one-to-many
       // relation the partner is many, so the field is collection valued.
       return this.sourceRoleMetaData.getPartner().isMany();
   }

   /**
    * @return The name of the target of this CMR field.
    */
   abstract public String getTargetName();

   public abstract String getTableName();

   //--General functions
   public boolean equals(Object other)
   {
       boolean equal = false;
       if(other instanceof CmrField)
       {
       
           CmrField otherCmr = (CmrField)other;
           // Both target name and field name must match, and the target name comes from the
           // subclass.
           equal = (this.getTargetName().equals(otherCmr.getTargetName())) &&
               (this.getName().equals(otherCmr.getName()));
       }
       return equal;
   }
}
