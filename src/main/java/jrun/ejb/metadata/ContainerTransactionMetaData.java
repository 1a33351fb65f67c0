/*
 * Holds a container-transaction's method elements and its trans-attribute string. EJBMetaData
 * compares this string to its attribute names, and an unrecognised string becomes type 6.
 */
package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * ContainerTransactionMetaData holds a container-transaction: methods and their trans-attribute.
 */
public class ContainerTransactionMetaData extends XMLMetaData
{
    private List methodMetaData = new ArrayList();
    private String transAttribute;

    public Iterator getMethods()
    {
        return(methodMetaData.iterator());
    }

    public String getTransAttribute()
    {
        return(transAttribute);
    }
}
