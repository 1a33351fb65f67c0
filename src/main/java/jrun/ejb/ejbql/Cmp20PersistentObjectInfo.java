package jrun.ejb.ejbql;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jrun.ejb.metadata.CMRFieldMetaData;
import jrun.ejb.metadata.EJBRelationMetaData;
import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * {@link TypeInfo} implementation for a CMP 2.0 entity bean.
 *
 * <p>Resolves identifiers to the entity's CMP fields and to its
 * single valued and collection valued CMR fields.</p>
 *
 * @see #getIdentifierInfo
 * @see TypeInfo
 */
public class Cmp20PersistentObjectInfo
   implements TypeInfo
{
   private final static boolean debug = true;

   private String abstractSchemaName;
   private EntityMetaData entityMetaData;
   private Map singleValuedCmrFields;
   private Map collectionValuedCmrFields;

   /**
    * Construct from an EntityMetaData.
    *
    * <p>Builds maps of the CMR field names to relationship roles:</p>
    *
    * <li>  singleValuedCmrFields
    * <li>  collectionValuedCmrFields
    *
    * @param entityMetaData
    *
    */
   public Cmp20PersistentObjectInfo(EntityMetaData entityMetaData)
   {      
      this.entityMetaData = entityMetaData;
      this.abstractSchemaName = entityMetaData.getAbstractSchemaName();
      ClassLoader classLoader =
         Thread.currentThread().getContextClassLoader();
      Class localInterface = null;
      String localInterfaceClassName = entityMetaData.getLocal();

      if (localInterfaceClassName != null)
      {
          // A ClassNotFoundException is only printed, so construction continues without the local
          // interface.
          try {
              localInterface = classLoader.loadClass(localInterfaceClassName);   
          } catch (ClassNotFoundException cnfe) {
              cnfe.printStackTrace();
          }
          
      }
      Set relationships = entityMetaData.getRelationships();
      this.singleValuedCmrFields = new HashMap();
      this.collectionValuedCmrFields = new HashMap();
      
      // A self-relation, where this entity owns both roles, records the fields of both roles.
      for (Iterator iter = relationships.iterator(); iter.hasNext(); ) {
         EJBRelationMetaData next = (EJBRelationMetaData) iter.next();         
         EJBRelationshipRoleMetaData source = next.getSourceEJBRelationshipRoleMetaData();
         EJBRelationshipRoleMetaData sink   = next.getSinkEJBRelationshipRoleMetaData();
         
         // Ownership is decided by comparing EJB names.
         if (source.getOwner().getEJBName().equals(entityMetaData.getEJBName())) {
             // A role with no CMR field can't be navigated from this entity, so it adds no entry.
             if (source.getCMRFieldMetaData()!=null) {
                 CMRFieldMetaData cmrFieldMetaData = source.getCMRFieldMetaData();
                 // a cmr field without a collection type is single valued
                 if (cmrFieldMetaData.getCMRFieldType()!=null) {
                     // collectionValuedCmrFields and singleValuedCmrFields 
                     // are maps from the cmr field name to the relationship role
                     // of the other side of the relationship
                     collectionValuedCmrFields.put(cmrFieldMetaData.getCMRFieldName(), sink);
                 } else {
                     // Keys are CMR field names and values are the opposite role. A second field
                     // with the same name overwrites the first.
                     singleValuedCmrFields.put(cmrFieldMetaData.getCMRFieldName(), sink);
                 }
             }
         }
         if (sink.getOwner().getEJBName().equals(entityMetaData.getEJBName())) {
             if (sink.getCMRFieldMetaData()!=null) {
                 CMRFieldMetaData cmrFieldMetaData = sink.getCMRFieldMetaData();
                 // here they are in reverse order for symmetry
                 if (cmrFieldMetaData.getCMRFieldType()!=null) {
                     collectionValuedCmrFields.put(cmrFieldMetaData.getCMRFieldName(), source);
                 } else {
                     singleValuedCmrFields.put(cmrFieldMetaData.getCMRFieldName(), source);
                 }
             }
         }
      } // for(relationships)
   }
   
   /**
    * Resolves an identifier to a CMP field, a single valued CMR field
    * or a collection valued CMR field of this entity.
    *
    * @param identifier           The identifier to resolve.
    * @param scopeOfDeclaringEjb  The enclosing scope.
    *
    */
   public IdentifierInfo getIdentifierInfo(String identifier, String scopeOfDeclaringEjb)
   {

      IdentifierInfo identifierInfo = new IdentifierInfo(identifier);
      // Lookup order is CMP fields, then single valued CMR fields, then collection valued ones,
      // and the first match wins. An unknown identifier returns an IdentifierInfo with only its
      // name set.
      if (entityMetaData.isCMPField(identifier)) {
         // 1: cmp field
         identifierInfo.setIdType(1);
         identifierInfo.setScope(abstractSchemaName);
         identifierInfo.setMetaData(entityMetaData);

      } else if ( singleValuedCmrFields.containsKey(identifier)) {
         // 2: single valued cmr field
         identifierInfo.setIdType(2);
         
         EJBRelationshipRoleMetaData rrd = (EJBRelationshipRoleMetaData) singleValuedCmrFields.get(identifier);
         // The stored role belongs to the other side, so its owner is the target entity and
         // supplies the scope. Its partner, this entity's own role, becomes the metadata.
         EntityMetaData beanDesc = rrd.getOwner();
         identifierInfo.setScope(beanDesc.getAbstractSchemaName());
     
         identifierInfo.setMetaData(rrd.getPartner());

     
      } else if ( this.collectionValuedCmrFields.containsKey(identifier)) { 

         // 3: collection valued cmr field
         identifierInfo.setIdType(3);
         // Here we get the bean context from the owner of the role description
         // which is our partner in the relationship
         EJBRelationshipRoleMetaData rrd = (EJBRelationshipRoleMetaData) collectionValuedCmrFields.get(identifier);
         EntityMetaData beanDesc = rrd.getOwner();
         identifierInfo.setScope(beanDesc.getAbstractSchemaName());
         // and then we set the type info as our partner's mirror
         identifierInfo.setMetaData(rrd.getPartner());
     
      }
      

      return identifierInfo;
   }

}
