package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * EnterpriseBeansMetaData holds the enterprise-beans element of ejb-jar.xml.
 */
public class EnterpriseBeansMetaData extends XMLMetaData
{
    private List sessionMetaData = new ArrayList();
    private List entityMetaData = new ArrayList();
    private List messageDrivenMetaData = new ArrayList();

    /**
     * The sessions, then the entities, then the message-driven beans.
     */
    public Iterator getEnterpriseBeans()
    {
        // A new list is built on each call, so removing through the iterator leaves the held lists
        // unchanged.
        List beans = new ArrayList(sessionMetaData);
        beans.addAll(entityMetaData);
        beans.addAll(messageDrivenMetaData);
        return(beans.iterator());
    }

    public Iterator getEntities()
    {
        return(entityMetaData.iterator());
    }

    /**
     * The entity of that ejb-name, or null.
     */
    public EntityMetaData getEntity(String ejbName)
    {
        // The first entity of that name wins. Every entity needs an ejb-name, since equals is
        // called on it. A null name finds nothing.
        for (Iterator i = getEntities(); i.hasNext();)
        {
            EntityMetaData entity = (EntityMetaData) i.next();
            if (entity.getEJBName().equals(ejbName))
            {
                return(entity);
            }
        }
        return(null);
    }
}
