package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.Vector;

import jrun.ejb.metadata.CMPFieldMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * An identification variable declared over an abstract schema name (FROM Order o); its
 * subclass {@link CollectionIdentificationVar} is declared over a collection (IN(o.lines) l).
 */
public class IdentificationVar
   extends ExpressionBase
   implements Symbol
{
   private String name;
   private Expression expression;

   public IdentificationVar(String name, Expression expression) {
      this.name = name;
      this.expression = expression;
   }

   public String getName() {
      return name;
   }

   public Expression getExpression() {
      return expression;
   }

   public boolean isCollectionIdentVar() {
      return false;
   }

   public AbstractSchemaName getAbstractSchemaName() {
      // The expression must be an AbstractSchemaName; the cast fails for any other kind of
      // expression.
      return (AbstractSchemaName) expression;
   }

   /** The entity the variable ranges over, or null when its schema is unknown. */
   public EntityMetaData getEntityMetaData() {
      AbstractSchemaName schema = getAbstractSchemaName();
      return schema == null ? null : schema.getEntityMetaData();
   }

   public String getTableName() {
      return getAbstractSchemaName().getName();
   }

   /** The primary key fields of the entity. */
   public Iterator getFieldNames() {
      Vector fields = new Vector();
      // Precondition: the schema resolves to an entity, as after validation; otherwise
      // getEntityMetaData is null here.
      for (Iterator iter = getEntityMetaData().getPrimaryKeyFields(); iter.hasNext(); ) {
         fields.add(((CMPFieldMetaData) iter.next()).getName());
      }
      return fields.iterator();
   }

   public String getJavaType() {
      return getAbstractSchemaName() == null ? null : getAbstractSchemaName().getJavaType();
   }

   public void accept(Visitor visitor) {
      visitor.visitIdentificationVar(this);
   }

   public String toString() {
      return name;
   }

   /**
    * The bare name; SQLGenerator writes the variable as its key columns under its own table alias
    * instead.
    */
   public String toSql() {
      return name;
   }
}
