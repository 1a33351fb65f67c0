package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jrun.deployment.DeploymentException;

/**
 * EntityMetaData holds an entity element of ejb-jar.xml: persistence, primary key, CMP fields and
 * queries, and, after EJBJarMetaData.init(), the relations the entity takes part in and its CMR
 * fields. The commit option and the always-dirty flag come from its entry in jrun-ejb-jar.xml.
 */
public class EntityMetaData extends ClientInvokableMetaData
{
    private String persistenceType;
    private String primKeyClass;
    /** "True" or "False", kept as written. */
    private String reentrant;
    private String cmpVersion;
    private String abstractSchemaName;
    private List cmpFieldMetaData = new ArrayList();
    private String primkeyField;
    private List queryMetaData = new ArrayList();

    private transient Class primaryKeyClass;
    private transient Set relationships = new LinkedHashSet();
    private transient Map cmrFields = new HashMap();
    private transient Map parsedEJBQLQueries = new HashMap();

    public boolean isBeanManaged()
    {
        return("Bean".equals(persistenceType));
    }

    public boolean isContainerManaged()
    {
        return("Container".equals(persistenceType));
    }

    /** A CMP entity without cmp-version is a 2.x one. */
    public boolean isCMP20()
    {
        return(isContainerManaged() && !"1.x".equals(cmpVersion));
    }

    public boolean isCMP11()
    {
        return(isContainerManaged() && "1.x".equals(cmpVersion));
    }

    public void setCMPVersion(String value)
    {
        cmpVersion = value;
    }

    public boolean isReentrant()
    {
        // Boolean.valueOf is true only for "true" in any case, so "True" is true and null or any
        // other text is false.
        return(Boolean.valueOf(reentrant).booleanValue());
    }

    public String getAbstractSchemaName()
    {
        return(abstractSchemaName);
    }

    public String getPrimKeyClass()
    {
        return(primKeyClass);
    }

    public String getPrimKeyField()
    {
        return(primkeyField);
    }

    /** Loaded with the bean class (the container code catches the DeploymentException of a lookup). */
    public Class getPrimaryKeyClass() throws DeploymentException
    {
        return(primaryKeyClass);
    }

    /** An entity whose primary key class is left to the deployer (java.lang.Object). */
    public boolean isPrimaryKeyClassUnknown()
    {
        // Compares the declared class name as written, not the loaded class.
        return("java.lang.Object".equals(primKeyClass));
    }

    /** The CMP field that holds the generated key of an entity whose key class is unknown. */
    public String getUnknownPrimaryKeyFieldName()
    {
        return("jrunPrimaryKey");
    }

    public void initBeanClass() throws DeploymentException
    {
        // The bean class must be loaded first, because the key class is loaded through the bean
        // class's loader. That way a key class packed in the same jar is found.
        super.initBeanClass();
        try
        {
            primaryKeyClass = getBeanClass().getClassLoader().loadClass(primKeyClass);
        }
        catch (ClassNotFoundException e)
        {
            // A missing key class fails the deployment, keeping the original exception as the
            // cause.
            throw new DeploymentException(e.toString(), e);
        }
    }

    public Iterator getCMPFields()
    {
        return(cmpFieldMetaData.iterator());
    }

    /** The CMP field of that name, or null. */
    public CMPFieldMetaData getCMPField(String name)
    {
        // The first field of that name wins.
        for (Iterator i = getCMPFields(); i.hasNext();)
        {
            CMPFieldMetaData field = (CMPFieldMetaData) i.next();
            if (field.getFieldName().equals(name))
            {
                return(field);
            }
        }
        return(null);
    }

    public boolean isCMPField(String name)
    {
        return(getCMPField(name) != null);
    }

    /**
     * The CMP fields that make the primary key: the primkey-field, else the CMP fields named like
     * the public fields of the primary key class.
     */
    public Iterator getPrimaryKeyFields()
    {
        List fields = new ArrayList();
        for (Iterator i = getCMPFields(); i.hasNext();)
        {
            CMPFieldMetaData field = (CMPFieldMetaData) i.next();
            // With a primkey-field, only that field is returned. Otherwise the result follows the
            // public fields of the key class. For example, a key class with public id and region
            // fields gives the CMP fields id and region, in CMP field order. Before initBeanClass
            // the key class is null, so there are no fields.
            if (primkeyField != null ? primkeyField.equals(field.getFieldName()) : isPublicField(primaryKeyClass, field.getFieldName()))
            {
                fields.add(field);
            }
        }
        return(fields.iterator());
    }

    private static boolean isPublicField(Class c, String name)
    {
        try
        {
            // getField also finds inherited public fields. A missing field throws and is read as
            // false.
            return(c != null && c.getField(name) != null);
        }
        catch (NoSuchFieldException e)
        {
            return(false);
        }
    }

    public Iterator getQueries()
    {
        return(queryMetaData.iterator());
    }

    /** Query method name to its parsed EJB-QL query. */
    public Map getParsedEJBQLQueries()
    {
        // The live map: callers fill it and read it back.
        return(parsedEJBQLQueries);
    }

    /** The EJBRelationMetaData of the relations one of whose roles this entity is. */
    public Set getRelationships()
    {
        // The live set, filled by EJBRelationshipRoleMetaData.init. It keeps insertion order.
        return(relationships);
    }

    /** CMR field name to the CMRFieldMetaData of this entity's side of a relation. */
    public Map getCmrFields()
    {
        // The live map, filled by EJBRelationshipRoleMetaData.init.
        return(cmrFields);
    }

    private jrun.ejb.metadata.jrun.EntityMetaData jrun()
    {
        // The bean's jrun-ejb-jar entry must be a jrun EntityMetaData, or this cast throws
        // ClassCastException.
        return((jrun.ejb.metadata.jrun.EntityMetaData) getJRunMetaData());
    }

    /** "A" keeps instances cached between transactions; "C" loads them in each. */
    public String getCommitOption()
    {
        return(jrun().getCommitOption());
    }

    /** The JDBC mappings of a CMP entity's store, from its entry in jrun-ejb-jar.xml. */
    public solberel.persistence.JDBCMappingsMetaData getStoreMetaData()
    {
        return(jrun().getStoreMetaData());
    }

    public boolean isAlwaysDirty()
    {
        return(jrun().isAlwaysDirty());
    }

    public void setAlwaysDirty(boolean value)
    {
        jrun().setAlwaysDirty(value);
    }

    protected void init(EJBJarMetaData jar, jrun.ejb.metadata.jrun.EJBMetaData jrun) throws Exception
    {
        // The superclass init runs first. Each CMP field then gets this entity as owner, so
        // FieldMetaData.getField can search its bean class.
        super.init(jar, jrun);
        for (Iterator i = getCMPFields(); i.hasNext();)
        {
            ((CMPFieldMetaData) i.next()).setOwner(this);
        }
    }
}
