package jrun.ejb.ejbql;

/**
 * The resolution of an identifier by a {@link TypeInfo}: its kind (0 unknown, 1 CMP field,
 * 2 single valued CMR field, 3 collection valued CMR field), the abstract schema it belongs to or
 * leads to, and its metadata (the entity for a CMP field, the entity's own relationship role for
 * a CMR field).
 */
public class IdentifierInfo
{
   private String name;
   private int idType;
   private String scope;
   private Object metaData;

   /**
    * Starts as kind 0 (unknown) with no scope or metadata, which is exactly what SymbolTable
    * returns for an unknown scope.
    */
   public IdentifierInfo(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public int getIdType() {
      return idType;
   }

   public void setIdType(int idType) {
      this.idType = idType;
   }

   public String getScope() {
      return scope;
   }

   public void setScope(String scope) {
      this.scope = scope;
   }

   public Object getMetaData() {
      return metaData;
   }

   public void setMetaData(Object metaData) {
      this.metaData = metaData;
   }
}
