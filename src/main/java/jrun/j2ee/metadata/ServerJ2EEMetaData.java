/*
 * Extends J2EEMetaData with a further list for local EJB references, kept in its own field. Lookup
 * by name works as in the parent: it matches on getEJBRefName, returns the first equal entry, and
 * returns null when nothing matches.
 */
package jrun.j2ee.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* ServerJ2EEMetaData is a factory class for other J2EE related meta-data,
* and provides accessor methods for that data as well.
*/

public class ServerJ2EEMetaData extends J2EEMetaData
{
    // J2EE extensions
    private List ejbLocalRefMetaData = new ArrayList();

    public ServerJ2EEMetaData()
    {
        super();
    }

    public void addEJBLocalRef(EJBLocalRefMetaData value) 
    {
        value.setParent(this);
    }

    public void clearEJBLocalRefs()
    {
        ejbLocalRefMetaData.clear();
    }

    public EJBLocalRefMetaData getEJBLocalRefByName(String value)
    {
        EJBLocalRefMetaData result = null;

        for (Iterator iterator = getEJBLocalRefs(); iterator.hasNext();)
        {
            EJBLocalRefMetaData metadata = (EJBLocalRefMetaData) iterator.next();

            if (metadata.getEJBRefName().equals(value))
            {
                result = metadata;

                break;
            }
        }

        return(result);
    }

    public Iterator getEJBLocalRefs()
    {
        return(ejbLocalRefMetaData.iterator());
    }

    /**
     * Unlike the parent's by-name removals, this one takes a list position. An index outside 0 to
     * size minus one throws IndexOutOfBoundsException.
     */
    public EJBLocalRefMetaData removeEJBLocalRef(int value)
    {
        return((EJBLocalRefMetaData) ejbLocalRefMetaData.remove(value));
    }
}
