package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * MethodParamsMetaData holds the method-param type names of a method, as written ("int",
 * "java.lang.String[]").
 */
public class MethodParamsMetaData extends XMLMetaData
{
    private List methodParams = new ArrayList();

    public Iterator getMethodParams()
    {
        return(methodParams.iterator());
    }

    /** Whether the names are those of the types, in order. */
    boolean matches(Class[] types)
    {
        // An empty method-params element matches only a method with no parameters.
        if (types.length != methodParams.size())
        {
            return(false);
        }
        for (int i = 0; i < types.length; i++)
        {
            // The strings are compared exactly, so a simple name like "String" does not match
            // "java.lang.String".
            if (!typeName(types[i]).equals(methodParams.get(i)))
            {
                return(false);
            }
        }
        return(true);
    }

    private static String typeName(Class type)
    {
        // Arrays are named as in the descriptor. For example, int[][] gives "int[][]" where
        // Class.getName gives "[[I".
        return(type.isArray() ? typeName(type.getComponentType()) + "[]" : type.getName());
    }
}
