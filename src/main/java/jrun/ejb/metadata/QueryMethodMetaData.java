package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * QueryMethodMetaData names the method of a query; the EJB-QL check records the parameter and
 * return types of the bean's method.
 */
public class QueryMethodMetaData extends XMLMetaData
{
    private String methodName;
    private MethodParamsMetaData methodParamsMetaData;

    /**
     * Not read from the descriptor. They stay null until the EJB-QL check sets them, and
     * serialization drops them.
     */
    private transient Class[] parameterTypes;
    private transient Class returnType;

    public String getMethodName()
    {
        return(methodName);
    }

    public MethodParamsMetaData getMethodParamsMetaData()
    {
        return(methodParamsMetaData);
    }

    public Class[] getParameterTypes()
    {
        // Returns the held array itself, so changes to it change this metadata.
        return(parameterTypes);
    }

    public void setParameterTypes(Class[] value)
    {
        parameterTypes = value;
    }

    public Class getReturnType()
    {
        return(returnType);
    }

    public void setReturnType(Class value)
    {
        returnType = value;
    }
}
