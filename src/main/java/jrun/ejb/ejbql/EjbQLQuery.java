package jrun.ejb.ejbql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.QueryMetaData;

/**
 * A parsed EJB QL query of an entity's finder or ejbSelect method: the SELECT expression (an
 * identification variable for OBJECT(v), else a path), the FROM declarations and the WHERE
 * condition (null when there is none).
 */
public class EjbQLQuery
   implements Element
{
   private QueryMetaData queryMetaData;
   private EntityMetaData entityMetaData;
   private boolean distinct;
   private boolean objectSelect;
   private Expression select;
   /**
    * FROM declarations in the order they were declared.
    */
   private List declarations = new ArrayList();
   private Expression where;

   public EjbQLQuery(QueryMetaData queryMetaData, EntityMetaData entityMetaData) {
      this.queryMetaData = queryMetaData;
      this.entityMetaData = entityMetaData;
   }

   public QueryMetaData getQueryMetaData() {
      return queryMetaData;
   }

   /** The entity whose finder or ejbSelect method this query is. */
   public EntityMetaData getEntityMetaData() {
      return entityMetaData;
   }

   public String getMethodName() {
      return queryMetaData.getQueryMethodMetaData().getMethodName();
   }

   public boolean isFinder() {
      // The method name alone decides: "findByName" is a finder and "ejbSelectAll" is not.
      return getMethodName().startsWith("find");
   }

   public boolean isDistinct() {
      return distinct;
   }

   public void setDistinct(boolean distinct) {
      this.distinct = distinct;
   }

   public boolean isObjectSelect() {
      return objectSelect;
   }

   public Expression getSelect() {
      return select;
   }

   /**
    * The select and the OBJECT flag are always set together.
    */
   public void setSelect(Expression select, boolean objectSelect) {
      this.select = select;
      this.objectSelect = objectSelect;
   }

   /** The IdentificationVars of the FROM clause, in the order declared. */
   public List getDeclarations() {
      // This is the list itself: adding to it adds a declaration.
      return declarations;
   }

   public IdentificationVar getDeclaration(String name) {
      for (Iterator iter = declarations.iterator(); iter.hasNext(); ) {
         IdentificationVar var = (IdentificationVar) iter.next();
         // Names match without case, so "o" finds "O"; the first match wins.
         if (var.getName().equalsIgnoreCase(name)) {
            return var;
         }
      }
      // Null when no declaration has that name.
      return null;
   }

   public Expression getWhere() {
      return where;
   }

   public void setWhere(Expression where) {
      this.where = where;
   }

   /**
    * The EJB name of the entities the query returns, or null when it selects values (a CMP
    * field) or its select does not resolve.
    */
   public String getReturnedSelectEjbName() {
      // OBJECT(v) case: the entity of the variable.
      if (select instanceof IdentificationVar) {
         EntityMetaData entity = ((IdentificationVar) select).getEntityMetaData();
         return entity == null ? null : entity.getEJBName();
      }
      if (select instanceof NavigationExpression) {
         // For a path, the last element decides: a CMR field gives its target entity.
         Expression last = ((NavigationExpression) select).getLastExpression();
         if (last instanceof CmrField) {
            return ((CmrField) last).getSinkEntityMetaData().getEJBName();
         }
         if (last instanceof IdentificationVar) {
            EntityMetaData entity = ((IdentificationVar) last).getEntityMetaData();
            return entity == null ? null : entity.getEJBName();
         }
      }
      // A path ending in a CMP field selects values, so it returns null.
      return null;
   }

   public String toString() {
      // This is the EJB QL text from the metadata, not the parsed tree.
      return queryMetaData.getEJBQL();
   }
}
