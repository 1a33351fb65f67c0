package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * MethodPermissionMetaData holds a method-permission: the roles that may call its methods.
 */
public class MethodPermissionMetaData extends XMLMetaData
{
    private List roleNames = new ArrayList();
    private List methodMetaData = new ArrayList();

    public List getRoleNames()
    {
        // The live list: changes made through it change this permission.
        return(roleNames);
    }

    public Iterator getMethods()
    {
        return(methodMetaData.iterator());
    }
}
