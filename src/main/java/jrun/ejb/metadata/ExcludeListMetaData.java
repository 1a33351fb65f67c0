package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * ExcludeListMetaData holds the methods of the assembly descriptor's exclude-list, which no caller
 * may call.
 */
public class ExcludeListMetaData extends XMLMetaData
{
    private List methodMetaData = new ArrayList();

    /**
     * Iterates the held list, which is empty when the exclude-list names no method.
     */
    public Iterator getMethods()
    {
        return(methodMetaData.iterator());
    }
}
