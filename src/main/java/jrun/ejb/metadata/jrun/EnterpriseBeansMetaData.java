/*
 * Keeps the session, entity and message-driven entries of jrun-ejb-jar.xml in separate lists and
 * finds one by ejb-name across all three.
 */
package jrun.ejb.metadata.jrun;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * EnterpriseBeansMetaData holds the enterprise-beans element of jrun-ejb-jar.xml.
 */
public class EnterpriseBeansMetaData extends XMLMetaData
{
    private List sessionMetaData = new ArrayList();
    private List entityMetaData = new ArrayList();
    private List messageDrivenMetaData = new ArrayList();

    /** The bean entry of that ejb-name, or null. */
    public EJBMetaData getEJB(String ejbName)
    {
        // Joining the lists into a copy means sessions are searched first, then entities, then
        // message-driven beans. If names repeat, the first match wins.
        List beans = new ArrayList(sessionMetaData);
        beans.addAll(entityMetaData);
        beans.addAll(messageDrivenMetaData);
        for (Iterator i = beans.iterator(); i.hasNext();)
        {
            EJBMetaData ejb = (EJBMetaData) i.next();
            if (ejbName.equals(ejb.getEJBName()))
            {
                return(ejb);
            }
        }
        return(null);
    }
}
