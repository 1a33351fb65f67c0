package jrun.ejb.interceptors;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.NoSuchElementException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.EntityContainer;
import jrun.ejb.EntityInstance;
import jrun.ejb.EntityInstanceContext;
import jrun.ejb.EntityInstanceFactory;
import jrun.ejb.Instance;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.persistence.EntityPersistenceManager;
import jrun.security.JRunSecurityManager;
import jrun.security.SecurityContext;
import jrun.security.SimplePrincipal;

import solberel.util.RB;
import solberel.util.Trace;

/**
 * Defines an Interceptor that retrieves an entity bean instance and
 * invokes it. <p>
 */
public class EntityInstanceInterceptor extends AbstractInterceptor 
implements EntityInstanceInterceptorMBean
{
  /**
   * Holds the security manager.
   */
  private JRunSecurityManager securityMan;

  /**
   * Creates an EntityInstanceInterceptor.
   * @param container the container that will use the interceptor.
   */
  public EntityInstanceInterceptor(EJBContainer container)
  {
      super(container);
      setName("EntityInstance");
      // Used only to map ROLE caller principals to their run-as identity principal.
      securityMan = container.getSecurityManager();
  }

  /**
   * Gets a Entity Bean Instance during EJBHome method invocations,
   * and invokes the next interceptor in the chain.
   * @param ejbInvocation
   *     A Context to the EntityBean Object
   *
   * @return Object
   *     The Invocation return value object.
   *
   * @exception Exception
   */
  public Object invokeHomeMethod(EJBInvocation ejbInvocation) throws Exception
  {
      if(Trace.ejb){
          Trace.trace("EntityInstanceInterceptor.invokeHomeMethod");
      }
      EntityContainer entityContainer; 
      Object result = null;
      Instance instance = null;
      try{
          entityContainer = (EntityContainer)container;
          
          // The finally below marks this instance not in use and returns it to the container's
          // instance pool.
          instance = entityContainer.getInstance(ejbInvocation);
          EntityMetaData entityMetaData = (EntityMetaData)getEJBMetaData();
          // Only the home kinds the bean supports are set, so a bean with both interfaces gets
          // both.
          if(entityMetaData.isRemoteInterfacesSupported()) {
              instance.getInstanceContext().setEJBHome(
                                   (EJBHome)container.getEJBHome(ejbInvocation));
          }
          if(entityMetaData.isLocalInterfacesSupported()) {
              instance.getInstanceContext().setEJBLocalHome(
                                   (EJBLocalHome)container.getEJBLocalHome(ejbInvocation));
          }
          // Set the security principal
          SecurityContext securityContext = ejbInvocation.getSecurityContext();
          SimplePrincipal simplePrincipal =
                                    securityContext.getCallerPrincipal();
          // A ROLE caller principal is replaced by the run-as identity principal before the bean
          // sees it.
          if(simplePrincipal.getType().equals("ROLE")){
              simplePrincipal = securityMan.getRunAsIdentityPrincipal(simplePrincipal);
          }
          instance.setPrincipal(simplePrincipal);

          // EntitySynchronizationInterceptor compares the instance held here with the one held
          // after the chain returns.
          ejbInvocation.setInstance(instance);
          result = getNext().invokeHomeMethod(ejbInvocation);
      }finally{
        // Only an instance that was actually obtained is released. This happens on every outcome,
        // including exceptions.
        if(instance != null){
            instance.setInUse(false);
            container.getInstancePool().pool(instance);
        }
      }
      
    return result;
  }

  /**
   * Gets a Entity Bean instance from the Entity Container Instance Cache,
   * activating it if needed, and invokes the next object in the interceptor
   * chain. Afterwards the instance is marked as no longer in use.
   *
   * @param ejbInvocation
   *     A Context to the EntityBean Object
   *
   * @return Object
   *     The Invocation return value object.
   *
   * @exception Exception
   */
  public Object invokeObjectMethod(EJBInvocation ejbInvocation) throws Exception
  {
      // load is called in the EntitySynchronizationInterceptor
      EntityMetaData entityMetaData = (EntityMetaData) container.getEJBMetaData();
      String methodName = ejbInvocation.getMethodName();
      Object id = ejbInvocation.getID();
      // Non-reentrant beans reject a nested call for the same container and primary key. For
      // example, under CMP 2.0 a nested getName passes, while a nested updateName fails.
      if(! entityMetaData.isReentrant()){
        if(ejbInvocation.hasReentrants(container.getName(), id)){
            // CMP 2.0 beans allow get, find, jrun, select and set methods during the reentry.
            if(! (entityMetaData.isCMP20() && (methodName.startsWith("get") || methodName.startsWith("find") || methodName.startsWith("jrun") || methodName.startsWith("select") || methodName.startsWith("set")))){
                String message = RB.getString(this, "EntityInstanceInterceptor.NoReentry", container.getName());
                if(ejbInvocation.isLocal()){
                    throw new EJBException(message);
                } else {
                    throw new RemoteException(message);
                }
                
            }
        }
      }

      Object result = null;
      EntityContainer entityContainer = (EntityContainer)container; 
      Instance instance = null;
      try{
          // Look up the instance for the given primary key in the instance cache.
         instance = entityContainer.getInstanceCache().get(id);
         // On a cache miss the instance is activated with the home matching the call's interface
         // kind. It is then cached under the same key.
         if(instance == null) {
            // activate:
            EntityPersistenceManager entityPersistenceManager = 
                                                 entityContainer.getEntityPersistenceManager();
            if(ejbInvocation.isLocal()){
                instance = entityPersistenceManager.activate(id, ejbInvocation.isLocal(), ejbInvocation.getSecurityID(),  container.getEJBLocalHome(ejbInvocation));
            } else {
                instance = entityPersistenceManager.activate(id, ejbInvocation.isLocal(), ejbInvocation.getSecurityID(),  container.getEJBHome(ejbInvocation));
            }
            entityContainer.getInstanceCache().insert(id, instance);
         } else if(instance.getEnterpriseBean() == null){ // instance has been created but the bean instance is null.
            // A cached instance whose bean is missing is initialised in place rather than
            // activated again.
            if(ejbInvocation.isLocal()){
                EntityInstanceFactory.initInstance(entityContainer, instance, ejbInvocation.isLocal(), false,  container.getEJBLocalHome(ejbInvocation));
            } else {
                EntityInstanceFactory.initInstance(entityContainer, instance, ejbInvocation.isLocal(), false,  container.getEJBHome(ejbInvocation));
            }
            EntityInstanceContext entityInstanceContext = (EntityInstanceContext)instance.getInstanceContext();
            // set the pk, so ejbloadtime methods can use it and setContext requires it.
            entityInstanceContext.setPrimaryKey(instance.getID());
         }
         // Set the security principal
         SecurityContext securityContext = ejbInvocation.getSecurityContext();
         SimplePrincipal simplePrincipal =
                                    securityContext.getCallerPrincipal();
         if(simplePrincipal.getType().equals("ROLE")){
             simplePrincipal = securityMan.getRunAsIdentityPrincipal(
                                                           simplePrincipal);
         }
         instance.setPrincipal(simplePrincipal);
         
         ((EntityInstance)instance).setEJBInvocation(ejbInvocation);
         // The next interceptors, including EntitySynchronizationInterceptor, load and store this
         // instance.
         ejbInvocation.setInstance(instance);

         result = getNext().invokeObjectMethod(ejbInvocation);
      } catch(NoSuchObjectException e){
         // Remove the instance from the instance cache, since this object has been removed
        try{
            // This handler must precede the RemoteException one, because NoSuchObjectException is
            // a subclass of it. A missing cache entry is only logged, so the original exception
            // still reaches the caller.
            entityContainer.getInstanceCache().remove(id);
        }catch(NoSuchElementException nseexc){
            getLogger().logError(RB.getString(this, "EntityInstanceInterceptor.RemoveFailed"));;
        }
         // We have to throw the original exception, since the remote client needs to get the
        // exception from the server.
        throw e;
      }catch(NoSuchObjectLocalException e){
         // Remove the instance from the instance cache, since this object has been removed
        try{
            // NoSuchObjectLocalException is an EJBException and so a RuntimeException, which is
            // why it must be caught before the RuntimeException handler.
            entityContainer.getInstanceCache().remove(id);
        }catch(NoSuchElementException nseexc){
            getLogger().logError(RB.getString(this, "EntityInstanceInterceptor.RemoveFailed"));;
        }
         // We have to throw the original exception, since the remote client needs to get the
        // exception from the server.
        throw e;
      }catch(CreateException e){
        // Throw the exception.
        throw e;
      }catch(FinderException e){
        // Throw the exception.
        throw e;
      }catch(RemoveException e){
        // Throw the exception.
        throw e;
      }catch(RuntimeException e){
         // Runtime and remote failures detach the instance context before rethrowing. Create,
         // finder and remove exceptions are caught earlier and leave the instance as it is.
         if(instance != null){
            entityContainer.unsetContext(instance);
         }
          throw e;
      }catch(RemoteException e){
         if(instance != null){
            entityContainer.unsetContext(instance);
         }
          throw e;
      }finally{
         // Unlike the home path, the instance is not pooled. It stays in the instance cache and is
         // only marked not in use.
         if(instance != null){
            instance.setInUse(false);
         }
      }
    return result;
  }

}
