/*
 * Holds the ejb-relation entries of the relationships element in a list and hands them out through
 * an iterator.
 */
package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * RelationshipsMetaData holds the relationships element of ejb-jar.xml.
 */
public class RelationshipsMetaData extends XMLMetaData
{
    private List ejbRelationMetaData = new ArrayList();

    /**
     * The iterator runs over the live list in the order the entries were added.
     */
    public Iterator getEJBRelations()
    {
        return(ejbRelationMetaData.iterator());
    }
}
