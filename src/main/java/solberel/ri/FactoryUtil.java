/*
 * Static helpers that copy settings from RI server-specific metadata onto jrun J2EE and EJB
 * metadata. They bind JNDI names for a bean and for its EJB, resource and resource-env references,
 * build JDBC mappings from declared SQL statements, and set a data source on mapping statements.
 * createEJBBindings is the per-bean entry point and runs the three reference binders in turn on
 * the same bean. Missing or incomplete entries are logged and skipped rather than thrown, so
 * deployment continues with partial bindings.
 */
package solberel.ri;

import java.util.Iterator;

import jrun.deployment.DeploymentException;
import jrun.ejb.metadata.CMPFieldMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.MethodMetaData;
import jrun.j2ee.metadata.EJBLocalRefMetaData;
import jrun.j2ee.metadata.J2EEMetaData;
import jrun.j2ee.metadata.ServerJ2EEMetaData;

import solberel.logger.Logger;
import solberel.persistence.FieldsMetaData;
import solberel.persistence.JDBCMappingMetaData;
import solberel.persistence.JDBCMappingsMetaData;
import solberel.persistence.StatementMetaData;
import solberel.ri.metadata.DefaultResourcePrincipalMetaData;
import solberel.ri.metadata.EJB20CMPMetaData;
import solberel.ri.metadata.EJBRefMetaData;
import solberel.ri.metadata.EnterpriseBeansMetaData;
import solberel.ri.metadata.RefMetaData;
import solberel.ri.metadata.ResourceEnvRefMetaData;
import solberel.ri.metadata.ResourceRefMetaData;
import solberel.ri.metadata.SQLStatementMetaData;
import solberel.util.RB;
import solberel.util.Trace;

public class FactoryUtil {
    /**
     * Builds one JDBC mapping for each SQL statement that belongs to this entity and appends it to
     * the entity's store metadata. Each mapping is named after the statement's method and holds
     * one statement whose action is the SQL text.
     */
    public static void addJDBCMappings(EntityMetaData entry,
                                       EJB20CMPMetaData ejbCMPMeta)
    {
        String ejbName = entry.getEJBName();
        JDBCMappingsMetaData mappingsMeta = entry.getStoreMetaData();
        for (Iterator sqlSiterator = ejbCMPMeta.getSQLStatements(); sqlSiterator.hasNext();) {
                SQLStatementMetaData sqlMeta = (SQLStatementMetaData)sqlSiterator.next();
                MethodMetaData methodMeta = sqlMeta.getMethodMetaData();

                // Statements declared for other beans are skipped. A statement with a null EJB
                // name also fails equals and is skipped.
                if (!ejbName.equals(methodMeta.getEJBName())) {
                    continue;
                }

                JDBCMappingMetaData jdbcMapMeta = new JDBCMappingMetaData();
                jdbcMapMeta.setName(methodMeta.getMethodName());
                StatementMetaData stateMeta = new StatementMetaData();
                stateMeta.setAction(sqlMeta.getSQL());
                FieldsMetaData fieldsMeta = new FieldsMetaData();
                stateMeta.setFieldsMetaData(fieldsMeta);
                // Every statement gets the same field list: the primary key fields in iteration
                // order. For example, key fields id and region give each statement the fields [id,
                // region], whatever its SQL.
                for (Iterator fieldsIterator = entry.getPrimaryKeyFields();
                     fieldsIterator.hasNext();)
                {
                    CMPFieldMetaData fieldMeta = (CMPFieldMetaData)fieldsIterator.next();
                    fieldsMeta.addField(fieldMeta.getFieldName());
                }

                jdbcMapMeta.addStatement(stateMeta);
                mappingsMeta.addJDBCMapping(jdbcMapMeta);
        }
    }
    /**
     * Looks up the RI entry by the bean's EJB name. A missing JNDI name is logged as an error, but
     * reference binding still runs. A missing entry is only a warning and binds nothing.
     */
    public static void createEJBBindings(EnterpriseBeansMetaData beansMeta,
                                         EJBMetaData ejbMeta,
                                         Logger log)
    throws DeploymentException
    {
        solberel.ri.metadata.EJBMetaData targetEJB = beansMeta.getEJB(ejbMeta.getEJBName());
        if (targetEJB != null) {
            if (targetEJB.getJNDIName() != null)
            {
                ejbMeta.setJNDIName(targetEJB.getJNDIName());
            } else {
                String msg = RB.getString(FactoryUtil.class,
                    "FactoryUtil.InvalidJNDIName", targetEJB.getEJBName());
                log.logError(msg);
            }
            createEJBRefBindings(targetEJB, ejbMeta, log);
            createResourceRefBindings(targetEJB, ejbMeta, log);
			createResourceEnvRefBindings(targetEJB, ejbMeta, log);
        } else {
            String msg = RB.getString(FactoryUtil.class,
                "FactoryUtil.EJBNotFound", ejbMeta.getEJBName());
            log.logWarning(msg);
        }
    }
    /**
     * Both the reference name and the JNDI name are required. A matching ejb-ref is preferred, and
     * an ejb-local-ref of the same name is the fallback. If neither matches, an error is logged.
     */
    public static void createEJBRefBindings(RefMetaData refMeta,
                                            ServerJ2EEMetaData meta,
                                            Logger           log)
    throws DeploymentException
    {
        for (Iterator i = refMeta.getEJBRefs(); i.hasNext();) {
            EJBRefMetaData currentRef = (EJBRefMetaData)i.next();
            if ((currentRef.getEJBRefName() == null) ||
                (currentRef.getJNDIName() == null))
            {
                String msg = RB.getString(FactoryUtil.class,
                    "FactoryUtil.InvalidEJBRef", currentRef.getEJBRefName(),
                    currentRef.getJNDIName());
                log.logError(msg);
                continue;
            }
            jrun.j2ee.metadata.EJBRefMetaData ejbRef =
                meta.getEJBRefByName(currentRef.getEJBRefName());
            if (ejbRef != null) {
                ejbRef.setJNDIName(currentRef.getJNDIName());
            } else {
                // ejb-ref is optional element
                //  try the <ejb-local-ref> in case <ejb-ref> was omitted.
                EJBLocalRefMetaData ejbLocalRef = 
                	meta.getEJBLocalRefByName(currentRef.getEJBRefName());
                if (ejbLocalRef != null) {
                    ejbLocalRef.setJNDIName(currentRef.getJNDIName());
                }            			
                else {
                    String msg = RB.getString(FactoryUtil.class,
                        "FactoryUtil.EJBRefNotFound",
                        currentRef.getEJBRefName());
                    log.logError(msg);
                }
            }
        }
    }


    /**
     * Unlike createEJBRefBindings, only the reference name is required here. A null refMeta
     * returns at once, and there is no fallback to local references.
     */
    public static void createRemoteEJBRefBindings(solberel.ri.metadata.RefMetaData refMeta,
                                            J2EEMetaData meta,
                                            Logger log)
    throws DeploymentException
    {
		if (refMeta == null) {
			return;
		}
        for (Iterator i = refMeta.getEJBRefs(); i.hasNext();) {
            solberel.ri.metadata.EJBRefMetaData currentRef = (solberel.ri.metadata.EJBRefMetaData)i.next();

            if (currentRef.getEJBRefName() == null) {
                String msg = RB.getString(FactoryUtil.class,
                    "FactoryUtil.InvalidEJBRef", currentRef.getEJBRefName(),
                    currentRef.getJNDIName());
                log.logError(msg);
                continue;
            }

            jrun.j2ee.metadata.EJBRefMetaData ejbRef =
                meta.getEJBRefByName(currentRef.getEJBRefName());

            if (ejbRef != null) {
                // The RI JNDI name is applied only when the target reference has no ejb-link, so a
                // linked reference keeps its link. A null RI JNDI name changes nothing.
                if ( ejbRef.getEJBLink() == null && currentRef.getJNDIName() != null ) {
                  ejbRef.setJNDIName( currentRef.getJNDIName() );
                }
            } else {
                String msg = RB.getString(FactoryUtil.class,
                    "FactoryUtil.EJBRefNotFound",
                    currentRef.getEJBRefName());
                log.logError(msg);
            }
        }
    }


	/**
	 * Copies JNDI names onto matching resource-env references. Entries without a name or JNDI name
	 * are skipped silently, without the warning the resource-ref variant logs. Unknown names are
	 * logged as errors.
	 */
	public static void createResourceEnvRefBindings(solberel.ri.metadata.RefMetaData refMeta,
														 J2EEMetaData j2eeAppMeta,
														 Logger log) throws DeploymentException
	{
		if (refMeta == null) {
			return;
		}
		Iterator i = refMeta.getResourceEnvRefs();
		// Tracing happens only while Trace.deploy is set, so the string building costs nothing
		// otherwise.
		if(Trace.deploy){
			Trace.trace("entering solberel.ri.FactoryUtil.createResourceEnvRefBindings()");
		}
		while (i.hasNext()) {
			solberel.ri.metadata.ResourceEnvRefMetaData currentRef =
			(solberel.ri.metadata.ResourceEnvRefMetaData)i.next();
			if(Trace.deploy){
				Trace.trace("in solberel.ri.FactoryUtil.createResourceEnvRefBindings(), got resEnvRef name -"+ currentRef.getResEnvRefName() + ", jndiname = " + currentRef.getJNDIName());	
			}
			if ((currentRef.getResEnvRefName() == null) ||
			(currentRef.getJNDIName() == null)) {
				continue;
			}
			jrun.j2ee.metadata.ResourceEnvRefMetaData resourceEnvRef =
			j2eeAppMeta.getResourceEnvRefByName(currentRef.getResEnvRefName());
			if (resourceEnvRef != null) {
				resourceEnvRef.setJNDIName(currentRef.getJNDIName());
				// Each bound reference also has its MDB destination flag cleared.
				resourceEnvRef.setMdbDestination(false);
			} else {
				String msg = RB.getString(FactoryUtil.class,
				"FactoryUtil.ResourceEnvRefNotFound",
				currentRef.getResEnvRefName());
				log.logError(msg);
			}
		}
		if(Trace.deploy){
			Trace.trace("leaving solberel.ri.FactoryUtil.createResourceEnvRefBindings()");	
		}
	}


	
    /**
     * Incomplete entries get a warning and unknown reference names get an error; in both cases the
     * entry is skipped. A matched reference receives the JNDI name and, when a default resource
     * principal is declared, its user and password.
     */
    public static void createResourceRefBindings(RefMetaData       refMeta,
                                                 J2EEMetaData j2eeAppMeta,
                                                 Logger           log)
    throws DeploymentException
    {
		if (refMeta == null) {
			return;
		}
        Iterator i = refMeta.getResourceRefs();
        while (i.hasNext()) {
            ResourceRefMetaData currentRef =
                (ResourceRefMetaData)i.next();
            if ((currentRef.getResRefName() == null) ||
                (currentRef.getJNDIName() == null))
            {
                String msg = RB.getString(FactoryUtil.class,
                    "FactoryUtil.InvalidResourceRef", currentRef.getResRefName(),
                    currentRef.getJNDIName());
                log.logWarning(msg);
                continue;
            }
            jrun.j2ee.metadata.ResourceRefMetaData resourceRef =
                j2eeAppMeta.getResourceRefByName(currentRef.getResRefName());
            if (resourceRef == null) {
                String msg = RB.getString(FactoryUtil.class,
                    "FactoryUtil.ResourceRefNotFound",
                    currentRef.getResRefName());
                log.logError(msg);
                continue;
            }
            resourceRef.setJNDIName(currentRef.getJNDIName());
            DefaultResourcePrincipalMetaData drp =
                currentRef.getDefaultResourcePrincipalMetaData();
            if (drp != null) {
                resourceRef.setUser(drp.getName());
                resourceRef.setPassword(drp.getPassword());
            }

            currentRef.getMailConfigurationMetaData();
            // the mail configuration is read but not applied
        }
    }

    /**
     * Overwrites the source of every statement in every mapping, including any value set earlier.
     */
    public static void setDataSource(JDBCMappingsMetaData mappings,
                                     String value)
    {
        for (Iterator i = mappings.getJDBCMappings(); i.hasNext();) {
            JDBCMappingMetaData currentMapping = (JDBCMappingMetaData)i.next();
            for (Iterator ii = currentMapping.getStatements(); ii.hasNext();) {
                StatementMetaData currentStatement =
                    (StatementMetaData)ii.next();
                currentStatement.setSource(value);
            }
        }
    }
}
