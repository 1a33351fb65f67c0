package jrun.ejb.metadata;

import java.io.File;
import java.util.Iterator;

import jrun.ejb.metadata.jrun.JRunEJBJarMetaData;

import solberel.xml.XMLMetaData;

/**
 * EJBJarMetaData is the model of an EJB 2.0 ejb-jar.xml: its enterprise beans, the relations of
 * its CMP 2.0 entities and its assembly descriptor. init() ties every bean to this jar, to its
 * entry in jrun-ejb-jar.xml (one named after the bean, with the ejb-name as JNDI name, is added
 * when that descriptor leaves the bean out) and every relation to its two entities.
 */
public class EJBJarMetaData extends XMLMetaData
{
    /** Stands in for a jar without assembly-descriptor; nothing attaches it to a document. */
    private static final AssemblyDescriptorMetaData NO_ASSEMBLY_DESCRIPTOR = new AssemblyDescriptorMetaData();

    private EnterpriseBeansMetaData enterpriseBeansMetaData;
    private RelationshipsMetaData relationshipsMetaData;
    private AssemblyDescriptorMetaData assemblyDescriptorMetaData;

    private transient File temporaryDirectory;
    private transient JRunEJBJarMetaData jrunEJBJarMetaData;

    /**
     * @param temporaryDirectory the deploying factory's folder for files made from the jar
     */
    public EJBJarMetaData(File temporaryDirectory)
    {
        this.temporaryDirectory = temporaryDirectory;
        addAcronym("EJB");
        addAcronym("CMP");
        addAcronym("CMR");
        addAcronym("QL");
    }

    public File getTemporaryDirectory()
    {
        return(temporaryDirectory);
    }

    public EnterpriseBeansMetaData getEnterpriseBeansMetaData()
    {
        return(enterpriseBeansMetaData);
    }

    /**
     * The beans, as EJBMetaData: the sessions, then the entities, then the message-driven beans.
     */
    public Iterator getEnterpriseBeans()
    {
        return(enterpriseBeansMetaData.getEnterpriseBeans());
    }

    public AssemblyDescriptorMetaData getAssemblyDescriptorMetaData()
    {
        // Never null. A jar without assembly-descriptor gets a shared empty one whose lists stay
        // empty, so callers need no null checks.
        return(assemblyDescriptorMetaData != null ? assemblyDescriptorMetaData : NO_ASSEMBLY_DESCRIPTOR);
    }

    public JRunEJBJarMetaData getJRunEJBJarMetaData()
    {
        return(jrunEJBJarMetaData);
    }

    public void setJRunEJBJarMetaData(JRunEJBJarMetaData value)
    {
        jrunEJBJarMetaData = value;
    }

    public void init() throws Exception
    {
        // Without jrun-ejb-jar.xml an empty one is used, so getEJB supplies every bean with a
        // default entry.
        if (jrunEJBJarMetaData == null)
        {
            jrunEJBJarMetaData = new JRunEJBJarMetaData();
        }
        for (Iterator i = getEnterpriseBeans(); i.hasNext();)
        {
            EJBMetaData bean = (EJBMetaData) i.next();
            // The entry's class follows the bean's kind. Anything neither session nor entity is
            // taken as message-driven.
            Class type = bean.isSession() ? jrun.ejb.metadata.jrun.SessionMetaData.class
                : bean.isEntity() ? jrun.ejb.metadata.jrun.EntityMetaData.class
                : jrun.ejb.metadata.jrun.MessageDrivenMetaData.class;
            bean.init(this, jrunEJBJarMetaData.getEJB(bean.getEJBName(), type));
        }
        // Runs after every bean has its entry. A jar without relationships has no relations to
        // tie.
        if (relationshipsMetaData != null)
        {
            for (Iterator i = relationshipsMetaData.getEJBRelations(); i.hasNext();)
            {
                ((EJBRelationMetaData) i.next()).init(enterpriseBeansMetaData);
            }
        }
    }
}
