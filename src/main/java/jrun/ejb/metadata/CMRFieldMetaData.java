package jrun.ejb.metadata;

import java.lang.reflect.Field;

/**
 * CMRFieldMetaData holds the cmr-field of a relationship role: the field of the role's entity
 * that reaches the other side, and for a many side its type, java.util.Collection or
 * java.util.Set (null for a single-valued field).
 */
public class CMRFieldMetaData extends FieldMetaData
{
    private String cmrFieldName;
    private String cmrFieldType;

    public String getCMRFieldName()
    {
        return(cmrFieldName);
    }

    public String getCMRFieldType()
    {
        return(cmrFieldType);
    }

    public Field getField()
    {
        // The reflected field named by cmr-field-name, found through the inherited
        // getField(String), as CMPFieldMetaData does.
        return(getField(cmrFieldName));
    }
}
