/*
 * Names a cmp-field and finds its reflected Field through the inherited lookup; getName and
 * getFieldName return the same name.
 */
package jrun.ejb.metadata;

import java.lang.reflect.Field;

/**
 * CMPFieldMetaData holds a cmp-field of an entity.
 */
public class CMPFieldMetaData extends FieldMetaData
{
    private String fieldName;

    public String getFieldName()
    {
        return(fieldName);
    }

    public String getName()
    {
        return(fieldName);
    }

    public Field getField()
    {
        return(getField(fieldName));
    }
}
