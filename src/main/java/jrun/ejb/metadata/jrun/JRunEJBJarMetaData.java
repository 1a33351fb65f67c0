package jrun.ejb.metadata.jrun;

import solberel.xml.XMLMetaData;

/**
 * JRunEJBJarMetaData is the model of jrun-ejb-jar.xml, the server's settings for the beans of an
 * EJB jar: an ejb-container element and, under enterprise-beans, a session, entity or
 * message-driven element per bean, found by its ejb-name. The descriptor is optional; what it
 * leaves out is added with default values when the jar's metadata is initialised.
 */
public class JRunEJBJarMetaData extends XMLMetaData
{
    private EJBContainerMetaData ejbContainerMetaData;
    private EnterpriseBeansMetaData enterpriseBeansMetaData;

    public JRunEJBJarMetaData()
    {
        addAcronym("EJB");
    }

    public EJBContainerMetaData getEjbContainerMetaData()
    {
        // Created on first use, so a descriptor without ejb-container still yields settings. Later
        // calls return the same object.
        if (ejbContainerMetaData == null)
        {
            ejbContainerMetaData = new EJBContainerMetaData();
        }
        return(ejbContainerMetaData);
    }

    /**
     * The entry of the bean of that name. When there is none, one of the given class (a subclass
     * of EJBMetaData) is added; an entry without JNDI name gets the ejb-name as one.
     */
    public EJBMetaData getEJB(String ejbName, Class type) throws Exception
    {
        if (enterpriseBeansMetaData == null)
        {
            // The next line reads enterpriseBeansMetaData, so setParent must link the new element
            // into that field.
            new EnterpriseBeansMetaData().setParent(this);
        }
        EJBMetaData ejb = enterpriseBeansMetaData.getEJB(ejbName);
        if (ejb == null)
        {
            // The type needs a public no-argument constructor. Class.newInstance failures
            // propagate, hence throws Exception.
            ejb = (EJBMetaData) type.newInstance();
            ejb.setEJBName(ejbName);
            // Linking the entry means later calls find it instead of adding another one.
            ejb.setParent(enterpriseBeansMetaData);
        }
        if (ejb.getJNDIName() == null)
        {
            // For example, bean Account without a jndi-name has its home bound as "Account" and
            // its local home as "local/Account".
            ejb.setJNDIName(ejbName);
        }
        return(ejb);
    }
}
