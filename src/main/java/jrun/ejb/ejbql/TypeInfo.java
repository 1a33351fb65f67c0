package jrun.ejb.ejbql;

/**
 * What an abstract schema type knows of the identifiers that navigate from it.
 */
public interface TypeInfo
{
   /**
    * @return the kind (1 CMP field, 2 single valued CMR field, 3 collection valued CMR field,
    *         0 unknown), the scope reached and the metadata of identifier.
    */
   IdentifierInfo getIdentifierInfo(String identifier, String scopeOfDeclaringEjb);
}
