package jrun.ejb.metadata;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jrun.deployment.DeploymentException;
import jrun.j2ee.metadata.EJBLocalRefMetaData;
import jrun.j2ee.metadata.EJBRefMetaData;
import jrun.j2ee.metadata.ResourceEnvRefMetaData;
import jrun.j2ee.metadata.ResourceRefMetaData;
import jrun.j2ee.metadata.ServerJ2EEMetaData;
import jrun.transaction.TransactionTypes;

/**
 * EJBMetaData holds what ejb-jar.xml says of one bean, whatever its kind, and answers the
 * assembly descriptor's questions about it: the transaction attribute, the roles allowed and the
 * exclusion of a method. The settings of jrun-ejb-jar.xml (JNDI name, transaction domain,
 * clustering) are read through the bean's entry there, getJRunMetaData().
 */
public class EJBMetaData extends ServerJ2EEMetaData
{
    /**
     * An attribute's index is its type number (Required 1, Never 5). The order has to agree with
     * TransactionTypes, which setUpProxy compares against.
     */
    private static final String[] TRANSACTION_ATTRIBUTES = {"NotSupported", "Required", "Supports", "RequiresNew", "Mandatory", "Never"};

    private String ejbName;
    private String ejbClass;
    private SecurityIdentityMetaData securityIdentityMetaData;

    private transient Class beanClass;
    private transient EJBJarMetaData ejbJarMetaData;
    private transient jrun.ejb.metadata.jrun.EJBMetaData jrunMetaData;

    public String getEJBName()
    {
        return(ejbName);
    }

    public String getEJBClass()
    {
        return(ejbClass);
    }

    public Class getBeanClass()
    {
        return(beanClass);
    }

    /** The class instances are made of, as the CMP 2.0 container replaces it by its generated one. */
    public void setBeanClass(Class value)
    {
        beanClass = value;
    }

    /**
     * Loads the bean class through the thread's context class loader.
     */
    public void initBeanClass() throws DeploymentException
    {
        try
        {
            // Whatever loader the thread holds is used, so it must be one that sees the jar's
            // classes.
            beanClass = Thread.currentThread().getContextClassLoader().loadClass(ejbClass);
        }
        catch (ClassNotFoundException e)
        {
            // The ClassNotFoundException is kept as the cause.
            throw new DeploymentException(e.toString(), e);
        }
    }

    public SecurityIdentityMetaData getSecurityIdentityMetaData()
    {
        return(securityIdentityMetaData);
    }

    public EJBJarMetaData getEJBJarMetaData()
    {
        return(ejbJarMetaData);
    }

    /**
     * The bean's jrun.ejb.metadata.jrun.EJBMetaData (a SessionMetaData or an EntityMetaData of
     * that package for those beans).
     */
    public Object getJRunMetaData()
    {
        return(jrunMetaData);
    }

    public String getJNDIName()
    {
        // jrunMetaData is set only by init; before it these delegates throw NullPointerException.
        return(jrunMetaData.getJNDIName());
    }

    public void setJNDIName(String value)
    {
        jrunMetaData.setJNDIName(value);
    }

    public String getTXDomainName()
    {
        return(jrunMetaData.getTXDomainName());
    }

    public boolean isClusterHome()
    {
        return(jrunMetaData.isClusterHome());
    }

    public boolean isClusterObject()
    {
        return(jrunMetaData.isClusterObject());
    }

    public boolean isSession()
    {
        return(this instanceof SessionMetaData);
    }

    public boolean isEntity()
    {
        return(this instanceof EntityMetaData);
    }

    public boolean isMessageDriven()
    {
        return(this instanceof MessageDrivenMetaData);
    }

    /**
     * The transaction attribute of the closest container-transaction, as 0 NotSupported,
     * 1 Required, 2 Supports, 3 RequiresNew, 4 Mandatory, 5 Never; 6 when none names the method.
     */
    public byte getMethodTransactionType(String methodName, Class[] params, boolean remote)
    {
        byte type = TransactionTypes.UNSPECIFIED;
        // A container-transaction that names no method of this bean scores -1 and never sets the
        // type.
        int best = -1;
        for (Iterator i = ejbJarMetaData.getAssemblyDescriptorMetaData().getContainerTransactions(); i.hasNext();)
        {
            ContainerTransactionMetaData transaction = (ContainerTransactionMetaData) i.next();
            int match = match(transaction.getMethods(), methodName, params, remote);
            // Strictly greater, so among equally good matches the first container-transaction in
            // the descriptor wins. For example, two that both score 2 leave the earlier attribute.
            if (match > best)
            {
                best = match;
                // The type < 6 test comes before the array access, so an unknown or null attribute
                // stops at 6, the same as no match, without going past the array.
                for (type = 0; type < 6 && !TRANSACTION_ATTRIBUTES[type].equals(transaction.getTransAttribute()); type++);
            }
        }
        return(type);
    }

    /**
     * The role names of every method-permission that names the method; empty when none does.
     */
    public Set getMethodPermissions(String methodName, Class[] params, boolean remote)
    {
        // Unlike the transaction type, every permission that matches at all counts, and the roles
        // are their union.
        Set roles = new HashSet();
        for (Iterator i = ejbJarMetaData.getAssemblyDescriptorMetaData().getMethodPermissions(); i.hasNext();)
        {
            MethodPermissionMetaData permission = (MethodPermissionMetaData) i.next();
            if (match(permission.getMethods(), methodName, params, remote) >= 0)
            {
                roles.addAll(permission.getRoleNames());
            }
        }
        return(roles);
    }

    public boolean isMethodExcluded(Method method, boolean remote)
    {
        ExcludeListMetaData excludeList = ejbJarMetaData.getAssemblyDescriptorMetaData().getExcludeListMetaData();
        // A jar without an exclude-list excludes nothing.
        return(excludeList != null && match(excludeList.getMethods(), method.getName(), method.getParameterTypes(), remote) >= 0);
    }

    /** The best match of the method elements with the method, -1 if none applies. */
    private int match(Iterator methods, String methodName, Class[] params, boolean remote)
    {
        int best = -1;
        while (methods.hasNext())
        {
            // The highest score of the elements, as MethodMetaData.match rates them for this
            // ejb-name. An empty list gives -1.
            best = Math.max(best, ((MethodMetaData) methods.next()).match(ejbName, methodName, params, remote));
        }
        return(best);
    }

    /**
     * Ties the bean to its jar and to its jrun-ejb-jar.xml entry, whose JNDI names (and resource
     * user and password) of the references go to the references of the same names here.
     */
    protected void init(EJBJarMetaData jar, jrun.ejb.metadata.jrun.EJBMetaData jrun) throws Exception
    {
        // Set first, since the delegates such as getJNDIName read jrunMetaData.
        ejbJarMetaData = jar;
        jrunMetaData = jrun;
        // Only references declared in ejb-jar.xml receive values. An entry naming an unknown
        // reference is ignored.
        for (Iterator i = jrun.getEJBRefs(); i.hasNext();)
        {
            EJBRefMetaData ref = (EJBRefMetaData) i.next();
            EJBRefMetaData to = getEJBRefByName(ref.getEJBRefName());
            if (to != null)
                to.setJNDIName(ref.getJNDIName());
        }
        for (Iterator i = jrun.getEJBLocalRefs(); i.hasNext();)
        {
            EJBLocalRefMetaData ref = (EJBLocalRefMetaData) i.next();
            EJBLocalRefMetaData to = getEJBLocalRefByName(ref.getEJBRefName());
            if (to != null)
                to.setJNDIName(ref.getJNDIName());
        }
        for (Iterator i = jrun.getResourceRefs(); i.hasNext();)
        {
            ResourceRefMetaData ref = (ResourceRefMetaData) i.next();
            ResourceRefMetaData to = getResourceRefByName(ref.getResRefName());
            if (to != null)
            {
                // Resource references also take the user and password; resource-env references
                // take the message-driven destination.
                to.setJNDIName(ref.getJNDIName());
                to.setUser(ref.getUser());
                to.setPassword(ref.getPassword());
            }
        }
        for (Iterator i = jrun.getResourceEnvRefs(); i.hasNext();)
        {
            ResourceEnvRefMetaData ref = (ResourceEnvRefMetaData) i.next();
            ResourceEnvRefMetaData to = getResourceEnvRefByName(ref.getResourceEnvRefName());
            if (to != null)
            {
                to.setJNDIName(ref.getJNDIName());
                to.setMdbDestination(ref.getMdbDestination());
            }
        }
    }
}
