package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * AssemblyDescriptorMetaData holds the assembly-descriptor of ejb-jar.xml: the method permissions,
 * the container transactions and the exclude list.
 */
public class AssemblyDescriptorMetaData extends XMLMetaData
{
    private List methodPermissionMetaData = new ArrayList();
    private List containerTransactionMetaData = new ArrayList();
    private ExcludeListMetaData excludeListMetaData;

    /**
     * Never null; these iterators are empty when the descriptor has no such elements.
     */
    public Iterator getMethodPermissions()
    {
        return(methodPermissionMetaData.iterator());
    }

    public Iterator getContainerTransactions()
    {
        return(containerTransactionMetaData.iterator());
    }

    /**
     * Null when there is no exclude-list, which isMethodExcluded treats as excluding nothing.
     */
    public ExcludeListMetaData getExcludeListMetaData()
    {
        return(excludeListMetaData);
    }
}
