/*
 * Holds a J2EE environment description: a display name plus separate lists of environment entries,
 * EJB references, resource environment references and resource references. Each reference kind has
 * a by-name lookup that walks its list and returns the first entry whose name equals the given
 * string. Its remove-by-name method reuses that lookup to find the index to remove. The add
 * methods link the given object back to this one as its parent, and the iterators come straight
 * from the backing lists.
 */
package jrun.j2ee.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* J2EEMetaData is a factory class for other J2EE related extension meta-data,
* and provides accessor methods for that data as well.
*/

public class J2EEMetaData extends DescriptionMetaData
{
    private String displayName;
    private List envEntryMetaData = new ArrayList();

    // J2EE extensions
    private List ejbRefMetaData = new ArrayList();
    private List resourceEnvRefMetaData = new ArrayList();
    private List resourceRefMetaData = new ArrayList();

    public J2EEMetaData()
    {
        addPackagePrefix("jrun.j2ee.metadata");
        addAcronym("EJB");
        addAcronym("J2EE");
    }

    public void addEJBRef(EJBRefMetaData value)
    {
        value.setParent(this);
    }

    public void addResourceEnvRef(ResourceEnvRefMetaData value)
    {
        value.setParent(this);
    }

    public void addResourceRef(ResourceRefMetaData value)
    {
        value.setParent(this);
    }

    public String getDisplayName()
    {
        return(displayName);
    }

    public Iterator getEnvEntries()
    {
        return(envEntryMetaData.iterator());
    }

    public void clearEJBRefs()
    {
        ejbRefMetaData.clear();
    }

    public void clearResourceEnvRefs()
    {
        resourceEnvRefMetaData.clear();
    }

    public void clearResourceRefs()
    {
        resourceRefMetaData.clear();
    }

    /**
     * The scan runs in list order, so when names repeat the earliest entry wins. No match, or a
     * null value, returns null. An entry whose name is null throws NullPointerException, because
     * the stored name is the receiver of equals.
     */
    public EJBRefMetaData getEJBRefByName(String value)
    {
        EJBRefMetaData result = null;

        for (Iterator iterator = getEJBRefs(); iterator.hasNext();)
        {
            EJBRefMetaData metadata = (EJBRefMetaData) iterator.next();

            if (metadata.getEJBRefName().equals(value))
            {
                result = metadata;

                break;
            }
        }

        return(result);
    }

    public Iterator getEJBRefs()
    {
        return(ejbRefMetaData.iterator());
    }

    public Iterator getResourceEnvRefs()
    {
        return(resourceEnvRefMetaData.iterator());
    }

    /**
     * Same scan as getEJBRefByName, keyed on getResourceEnvRefName.
     */
    public ResourceEnvRefMetaData getResourceEnvRefByName(String value)
    {
        ResourceEnvRefMetaData result = null;

        for (Iterator iterator = getResourceEnvRefs(); iterator.hasNext();)
        {
            ResourceEnvRefMetaData metadata = (ResourceEnvRefMetaData) iterator.next();

            if (metadata.getResourceEnvRefName().equals(value))
            {
                result = metadata;

                break;
            }
        }

        return(result);
    }

    /**
     * Same scan as getEJBRefByName, keyed on getResRefName.
     */
    public ResourceRefMetaData getResourceRefByName(String value)
    {
        ResourceRefMetaData result = null;

        for (Iterator iterator = getResourceRefs(); iterator.hasNext();)
        {
            ResourceRefMetaData metadata = (ResourceRefMetaData) iterator.next();

            if (metadata.getResRefName().equals(value))
            {
                result = metadata;

                break;
            }
        } 

        return(result);
    }

    public Iterator getResourceRefs()
    {
        return(resourceRefMetaData.iterator());
    }

    /**
     * Finds the index through getEJBRefByName and indexOf, so the first entry with that name is
     * removed and returned. An unknown name gives null, indexOf(null) gives -1 when the list holds
     * no null, and remove(-1) then throws IndexOutOfBoundsException.
     */
    public EJBRefMetaData removeEJBRef(String name)
    {
        int index = ejbRefMetaData.indexOf(getEJBRefByName(name));

        return((EJBRefMetaData) ejbRefMetaData.remove(index));
    }

    /**
     * Same lookup-then-remove path as removeEJBRef, with the same exception on an unknown name.
     */
    public ResourceEnvRefMetaData removeResourceEnvRef(String name)
    {
        int index = resourceEnvRefMetaData.indexOf(getResourceEnvRefByName(name));

        return((ResourceEnvRefMetaData) resourceEnvRefMetaData.remove(index));
    }

    /**
     * Same lookup-then-remove path as removeEJBRef, with the same exception on an unknown name.
     */
    public ResourceRefMetaData removeResourceRef(String name)
    {
        int index = resourceRefMetaData.indexOf(getResourceRefByName(name));

        return((ResourceRefMetaData) resourceRefMetaData.remove(index));
    }
}
