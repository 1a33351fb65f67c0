package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.Vector;

import jrun.ejb.metadata.CMPFieldMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * A CMP field referenced in an EJB QL expression.
 */
public class CmpField
   extends ExpressionBase
   implements Symbol
{   
   private String name;
   private String tableName;
   private CMPFieldMetaData cmpFieldMetaData;

  /**
   * Constructs a CmpField.
   *
   * @throws IllegalArgumentException if the CMP field can't be looked up
   */
   public CmpField(String name, EntityMetaData entityMetaData)
   {      
      this.name = name;
      // The table name is the entity's abstract schema name, fixed at construction.
      this.tableName = entityMetaData.getAbstractSchemaName();
      // Any lookup exception becomes an IllegalArgumentException naming the field, and the
      // original cause is dropped.
      try {
       this.cmpFieldMetaData = entityMetaData.getCMPField(name);
      } catch (Exception e) {
          throw new IllegalArgumentException("Can't find cmp field : " + name);
      }
      
   }

   //-- Symbol
   public boolean isCmpField() {
      return true;
   }

   /**
    * 
    *
    * @return An iterator over this CmpField's field name
    *
    */
   public Iterator getFieldNames() {
      Vector fields = new Vector();
      // This uses the name from the metadata, not the name passed to the constructor.
      fields.add(this.cmpFieldMetaData.getName());
      return fields.iterator();
   }
   
   //-- General CmpField
   public CMPFieldMetaData getFieldMetaData() {
       return this.cmpFieldMetaData;
   }
   
   public String getName() {
      return this.name;
   }

   public String getTableName() {
       return this.tableName;
   }
        
   public String getJavaType() {
       return this.cmpFieldMetaData.getField().getType().getName();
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

   /**
    * Unparses this CmpField.
    *
    * @return {@link #getName()}
    */
   public String toString() {
      return getName();
   }

   /** 
    * 
    *
    * @return A String that can be used as part of a SQL
    * statement.
    */
   public String toSql() {
       // SQL form is the bare field name, with no table qualifier.
       return toString();
   }

   //--General functions
   /**
    * Test two CmpFields for equality based on the name.
    *
    * @param other The object to compare with
    *
    * @return True if the names match.
    */
   public boolean equals(Object other)
   {
       boolean equal = false;
       // Only names are compared, so same-named fields of different entities are equal. Null or
       // other types give false.
       if(other instanceof CmpField)
       {
       
           CmpField otherCmpField = (CmpField)other;
           equal = this.getName().equals(otherCmpField.getName());
       }
       return equal;
   }
}
