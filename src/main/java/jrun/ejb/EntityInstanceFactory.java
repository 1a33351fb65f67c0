package jrun.ejb;

import java.rmi.ServerException;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

import jrun.ejb.metadata.EntityMetaData;

import solberel.util.RB;

/**
 * Makes entity bean instances: the instance with its context, and a new bean of the container's
 * bean class whose persistent fields are initialised and which is given its context.
 */
public class EntityInstanceFactory
{
  /**
   * @param local whether the home given is the local one
   * @param pooled unused: every instance is made the same way
   * @param home the home set on the context, or null
   */
  public static Instance createInstance(EntityContainer container, boolean local, boolean pooled, Object home)
      throws Exception
  {
    EntityInstance instance = new EntityInstance(container.getEntityPersistenceManager().getFields());
    instance.setInstanceContext(new EntityInstanceContext(instance, instance.getOperations(), container));
    initInstance(container, instance, local, pooled, home);
    return instance;
  }

  /** Gives an instance without a bean a new bean and sets its context. */
  public static void initInstance(EntityContainer container, Instance instance, boolean local, boolean pooled, Object home)
      throws Exception
  {
    EntityMetaData metaData = (EntityMetaData) container.getEJBMetaData();
    // The context class loader is switched to the container's while the bean is made and given its
    // context, and is restored in the finally block.
    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(container.getClassLoader());
      // Each step sets the operation that the context's allowed-operation checks are tested
      // against during that step.
      instance.setOperation(0, metaData.getMethodTransactionType("<init>", new Class[0], true));
      EntityBean bean = (EntityBean) container.getBeanClass().newInstance();
      // The fields are initialised before the bean is set on the instance and before it sees its
      // context.
      container.initializeFields(bean, metaData);
      instance.setEnterpriseBean(bean);
      // The local home is tested first; a home of neither kind, or null, leaves the context
      // without a home.
      if (home instanceof EJBLocalHome)
        instance.getInstanceContext().setEJBLocalHome((EJBLocalHome) home);
      else if (home instanceof EJBHome)
        instance.getInstanceContext().setEJBHome((EJBHome) home);
      instance.setOperation(4, metaData.getMethodTransactionType("setEntityContext", new Class[] {EntityContext.class}, true));
      bean.setEntityContext((EntityContext) instance.getInstanceContext());
    } catch (InstantiationException ie) {
      // Both reflective failures give the same message, naming the bean class.
      throw new ServerException(RB.getString(EntityInstanceFactory.class, "EntityInstanceFactory.InstantiationException",
          container.getBeanClass().getName()), ie);
    } catch (IllegalAccessException iae) {
      throw new ServerException(RB.getString(EntityInstanceFactory.class, "EntityInstanceFactory.InstantiationException",
          container.getBeanClass().getName()), iae);
    } finally {
      Thread.currentThread().setContextClassLoader(originalClassLoader);
      // Runs in finally, so an instance whose setup failed keeps no operation set.
      instance.unsetOperation();
    }
  }
}
