package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * MethodMetaData holds a method element of the assembly descriptor: a bean, optionally one of its
 * interfaces (method-intf Home, Remote, LocalHome or Local), and a method name ("*" for all) with
 * optional parameter types.
 */
public class MethodMetaData extends XMLMetaData
{
    private String ejbName;
    private String methodIntf;
    private String methodName;
    private MethodParamsMetaData methodParamsMetaData;

    public String getEJBName()
    {
        return(ejbName);
    }

    public String getMethodIntf()
    {
        return(methodIntf);
    }

    public String getMethodName()
    {
        return(methodName);
    }

    /**
     * How closely this element names a method of a bean called through a remote or a local view:
     * -1 when it does not apply, else 0 for "*", 2 for the name, 4 for the name and parameters,
     * one more when it names the interface.
     */
    int match(String ejbName, String name, Class[] params, boolean remote)
    {
        // Home and Remote apply only to remote calls. LocalHome, Local or any other value applies
        // only to local calls.
        if (!ejbName.equals(this.ejbName)
            || methodIntf != null && remote != (methodIntf.equals("Home") || methodIntf.equals("Remote")))
        {
            return(-1);
        }
        // Scores add up like this: Remote with a name gives 3, Remote with name and parameters
        // gives 5, and "*" without method-intf gives 0.
        int match = methodIntf != null ? 1 : 0;
        // "*" matches every method, whatever its parameters.
        if ("*".equals(methodName))
        {
            return(match);
        }
        // The name is compared case-sensitively. Without method-params, every overload of the name
        // matches.
        if (!name.equals(methodName) || methodParamsMetaData != null && !methodParamsMetaData.matches(params))
        {
            return(-1);
        }
        return(match + (methodParamsMetaData != null ? 4 : 2));
    }
}
