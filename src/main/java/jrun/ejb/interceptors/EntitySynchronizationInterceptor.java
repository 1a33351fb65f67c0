package jrun.ejb.interceptors;

import java.rmi.NoSuchObjectException;

import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.EntityContainer;
import jrun.ejb.EntityInstance;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.persistence.EntityPersistenceManager;

/**
 * Provides Synchronization for the entity bean instance.
 */
public class EntitySynchronizationInterceptor 
    extends AbstractInterceptor implements EntitySynchronizationInterceptorMBean
{
  /**
   * Creates the Entity Synchronization Interceptor.
   * @param container the container that will use the interceptor.
   */
  public EntitySynchronizationInterceptor(EJBContainer container)
  {
      super(container);
      setName("EntitySynchronization");
  }

  /**
   * Synchronizes Home methods, and passes the invocation to the next
   * interceptor.
   *
   * @param ejbInvocation 
   *     An Object Context associated to the InvocationHome call.
   *     
   * @return o 
   *     An Object returned by the invocation. The invocation contains
   *     an Instance that can be synchronized.
   * @exception Exception
   *     Exception thrown by the next method.   
   */
  public Object invokeHomeMethod(EJBInvocation ejbInvocation) throws Exception
  {
      // This is captured before the call so that a different instance set by the chain can be
      // detected.
      EntityInstance entityInstance = (EntityInstance)ejbInvocation.getInstance();
      
      Object object = getNext().invokeHomeMethod(ejbInvocation);
      // Store the instance only if the invocation has been associated with a different one.
      EntityInstance newEntityInstance = (EntityInstance)ejbInvocation.getInstance();
      // This is a reference comparison. If the chain leaves the same instance, nothing is stored.
      if(newEntityInstance != entityInstance){
         store(newEntityInstance);
      }
      
      return object;
  }

  /** 
   * Synchronizes the Entity Bean Instance, defined in the EJBInvocation
   * Object. Finally, the next interceptor is invoked.
   *
   * @param ejbInvocation
   *     An Object Context for the Entity Bean Interceptor.
   *
   * @return o
   *     An Object returned by the invocation. The invocation contains
   *     an Instance that can be synchronized.
   * @exception Exception
   *     Exception thrown by the next method.
   */
  public Object invokeObjectMethod(EJBInvocation ejbInvocation) throws Exception
  {
      try {
          EntityInstance entityInstance = (EntityInstance)ejbInvocation.getInstance();
          Object o;
          
          // Loading comes before the bean method and storing after it. An exception from the chain
          // skips the store.
          load(entityInstance);
          
          o = getNext().invokeObjectMethod(ejbInvocation);
          
          String declaringClass = ejbInvocation.getMethod().getDeclaringClass().getName();
          // Methods declared on EJBObject or EJBLocalObject are container methods, so no store
          // follows them.
          if(declaringClass.equals("javax.ejb.EJBObject") || declaringClass.equals("javax.ejb.EJBLocalObject")){
              // Don't store
          } else {
              store(entityInstance);
          }
          
          return o;
      }catch(NoSuchEntityException nsee){
          // The entity exception is translated to the interface-specific no-such-object exception,
          // which EntityInstanceInterceptor catches to evict the cached instance.
          String message = nsee.getMessage();
          if(ejbInvocation.isLocal()){
              throw new NoSuchObjectLocalException(message);
          }else {
              throw new NoSuchObjectException(message);
          }
      }
      
  }

  /**
   * Loads the state of the Entity Bean instance involved in the current
   * invocation.
   *
   * @param entityInstance
   *     An Object Instance of type EntityInstance.
   *
   */
  private void load(EntityInstance entityInstance)
  {
      EntityContainer entityContainer = (EntityContainer)container;
      EntityPersistenceManager entityPersistenceManager = entityContainer.getEntityPersistenceManager();
      EntityMetaData entityMetaData = (EntityMetaData)entityContainer.getEJBMetaData();
      String commitOption = entityMetaData.getCommitOption();
      // Loading is skipped only for cached, non-cluster beans with commit option A.
      if((! entityInstance.isCached()) || (! "A".equals(commitOption == null?"":commitOption)) || entityMetaData.isClusterObject()){
          entityPersistenceManager.load(entityInstance);
          if(! entityMetaData.isBeanManaged() ){
              // This refreshes the snapshot that hasImageChanged in store compares against.
              entityInstance.updateImage();
          }
          entityInstance.setCached(true);
      }
      
  }

  /**

   * Stores the bean instance that has been passed on as a parameter.
   *
   * @param entityInstance
   *     An Object Instance of type EntityInstance.
   *
   */
  private void store(EntityInstance entityInstance)
  {
      EntityContainer entityContainer = (EntityContainer)container;
      // Instances no longer marked in use are never stored.
      if(entityInstance.isInUse()){
          EntityMetaData entityMetaData = (EntityMetaData)entityContainer.getEJBMetaData();
          // Bean-managed beans are always stored. Container-managed ones are stored only when
          // always-dirty, marked dirty, or changed since the last image.
          if(entityMetaData.isBeanManaged() || entityMetaData.isAlwaysDirty() || entityInstance.isDirty() || entityInstance.hasImageChanged()){
              EntityPersistenceManager entityPersistenceManager = entityContainer.getEntityPersistenceManager();

              entityPersistenceManager.store(entityInstance);
              if(! entityMetaData.isBeanManaged()){
                 entityInstance.updateImage();
                 entityInstance.setDirty(false);
              }
              // With commit option C the instance context is released after storing.

              String commitOption = entityMetaData.getCommitOption();
              // A null commit option counts as not C, so the context is kept.
              if("C".equals(commitOption == null?"":commitOption)){
                  entityContainer.unsetContext(entityInstance);
              }
          }
      }
  }
}
