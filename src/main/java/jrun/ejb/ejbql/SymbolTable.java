/*
 * Fills both maps in the constructor from the jar metadata, keying each CMP 2.0 entity that has an
 * abstract schema name by that name. Lookups are then plain map reads. getIdentifierInfo hands the
 * resolution of a name to the TypeInfo of its scope.
 */
package jrun.ejb.ejbql;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;

import solberel.util.RB;

/**
 * The abstract schema types of an ejb-jar: each CMP 2.0 entity's abstract schema name to its
 * {@link TypeInfo} and to its metadata.
 */
public class SymbolTable
{
   private Map types = new HashMap();
   private Map entities = new HashMap();

   public SymbolTable(EJBJarMetaData ejbBundle) throws EjbQLParseException
   {
      for (Iterator iter = ejbBundle.getEnterpriseBeans(); iter.hasNext(); ) {
         EJBMetaData bean = (EJBMetaData) iter.next();
         if (bean.isEntity() && ((EntityMetaData) bean).isCMP20()) {
            EntityMetaData entity = (EntityMetaData) bean;
            String name = entity.getAbstractSchemaName();
            // An entity with no abstract schema name is not registered, so queries cannot name it.
            if (name == null) {
               continue;
            }
            // Two entities with the same schema name stop construction, and the message names both
            // EJBs.
            if (entities.containsKey(name)) {
               throw new EjbQLParseException(RB.getString(this, "SymbolTable.DuplicateSchemaName", name,
                  ((EntityMetaData) entities.get(name)).getEJBName(), entity.getEJBName()));
            }
            entities.put(name, entity);
            types.put(name, new Cmp20PersistentObjectInfo(entity));
         }
      }
   }

   /** The type of an abstract schema name, or null for an unknown one. */
   public TypeInfo getTypeInfo(String abstractSchemaName) {
      return (TypeInfo) types.get(abstractSchemaName);
   }

   public EntityMetaData getEntityMetaData(String abstractSchemaName) {
      return (EntityMetaData) entities.get(abstractSchemaName);
   }

   public IdentifierInfo getIdentifierInfo(String identifier, String scope) {
      TypeInfo type = getTypeInfo(scope);
      // An unknown scope gives an IdentifierInfo of kind 0 with no scope or metadata, rather than
      // null.
      return type == null ? new IdentifierInfo(identifier) : type.getIdentifierInfo(identifier, scope);
   }
}
