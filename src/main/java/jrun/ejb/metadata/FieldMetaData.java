package jrun.ejb.metadata;

import java.lang.reflect.Field;

import solberel.xml.XMLMetaData;

/**
 * FieldMetaData is the base of the CMP and CMR field elements: it finds the Java field of that
 * name in the owning entity's bean class or its superclasses.
 */
public class FieldMetaData extends XMLMetaData
{
    private transient EntityMetaData owner;

    void setOwner(EntityMetaData value)
    {
        owner = value;
    }

    /** The field, or null if the bean class (or the owner) has none. */
    protected Field getField(String name)
    {
        // Searches the bean class, then each superclass up to Object. With no owner or no bean
        // class the loop never runs and the result is null.
        for (Class c = owner == null ? null : owner.getBeanClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                // The nearest class wins, so a subclass field hides a superclass field of the same
                // name.
                return(c.getDeclaredField(name));
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        return(null);
    }
}
