package jrun.ejb.ejbql;

import jrun.ejb.metadata.EntityMetaData;

/**
 * An abstract schema name of a range variable declaration; the entity is null when no CMP 2.0
 * entity of the jar has that name.
 */
public class AbstractSchemaName
   extends ExpressionBase
{
   private String name;
   private EntityMetaData entityMetaData;

   public AbstractSchemaName(String name, EntityMetaData entityMetaData) {
      this.name = name;
      this.entityMetaData = entityMetaData;
   }

   public String getName() {
      return name;
   }

   public EntityMetaData getEntityMetaData() {
      return entityMetaData;
   }

   public String getJavaType() {
      // Null when no entity has the schema name.
      return entityMetaData == null ? null : entityMetaData.getEJBClass();
   }

   public void accept(Visitor visitor) {
      visitor.visitAbstractSchemaName(this);
   }

   public String toString() {
      return name;
   }

   public String toSql() {
      // The name is written unchanged.
      return name;
   }
}
