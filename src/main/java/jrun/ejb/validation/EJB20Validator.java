/*
 * Checks the classes behind each bean in deployment metadata by loading them through the thread's
 * context class loader and inspecting them with reflection. Problems are recorded as localized
 * message strings instead of being thrown. validate(EJBJarMetaData) walks every bean and
 * dispatches to the entity, session or message-driven overload. Each of those checks the bean
 * class, then passes its home, component and primary key classes to the interface and key checks.
 * Those checks share validateMethod, built on the isValidType family of type tests, and the
 * includesExceptions and throwsException throws-clause checks. Errors and warnings collect in two
 * instance lists read back through getErrors and getWarnings, so one instance holds the results of
 * every call made on it.
 */
package jrun.ejb.validation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;

import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.ejb.metadata.SessionMetaData;

import solberel.cluster.ClusterManager;
import solberel.util.RB;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Stateful: every check appends to this instance's errors and warnings lists, so one instance
 * gathers the results of all beans it is given.
 */
public class EJB20Validator implements EJBValidator {

    /**
     * Name prefix of home create methods. Its length of 6 is the count that substring(6) strips,
     * so createByName maps to the bean method ejbCreateByName.
     */
    protected static final String CREATE = "create";
    /**
     * Its length of 9 is what findMatchingPostCreate strips with substring(9), leaving the suffix
     * that the ejbPostCreate method must share.
     */
    protected static final String EJB_CREATE = "ejbCreate";
    protected static final String EJB_POST_CREATE = "ejbPostCreate";
    /**
     * Matched with startsWith against entity home method names; a match triggers only the finder
     * return-type check.
     */
    protected static final String FIND = "find";
    protected static final String EJB_FIND = "ejbFind";

    /**
     * Compared with the finder return type's getName(), so only exactly java.util.Collection is
     * accepted as the multi-object result; an interface such as java.util.Set does not match.
     */
    protected static final String COLLECTION = "java.util.Collection";

    /**
     * These names are loaded through the context class loader for assignability tests, and are
     * also compared against getDeclaringClass().getName() to skip methods inherited from the
     * container interfaces.
     */
    protected static final String EJB_HOME = "javax.ejb.EJBHome";
    protected static final String EJB_LOCAL_HOME = "javax.ejb.EJBLocalHome";
    protected static final String EJB_LOCAL_OBJECT = "javax.ejb.EJBLocalObject";
    protected static final String EJB_OBJECT = "javax.ejb.EJBObject";
    protected static final String ENTITY_BEAN = "javax.ejb.EntityBean";
    protected static final String SESSION_BEAN = "javax.ejb.SessionBean";

    /**
     * Error messages from every check. Nothing in this class removes entries, so they build up
     * across validate calls on one instance.
     */
    Collection errors = new ArrayList();
    /**
     * Only the session home checks add here, for home methods that neither start with create nor
     * are declared by the class named EJB_OBJECT.
     */
    Collection warnings = new ArrayList();

    /**
     * Returns an iterator over the live list, not a copy; another validate call made while
     * iterating would make the ArrayList iterator fail with ConcurrentModificationException.
     */
    public Iterator getErrors() {
        return errors.iterator();
    }

    /**
     * Same live view as getErrors, over the warnings list.
     */
    public Iterator getWarnings() {
        return warnings.iterator();
    }

    /**
     * Finds the public ejbPostCreate method that pairs with an ejbCreate method: same suffix after
     * the prefix, and the same parameter types as judged by sameTypes. getMethods covers public
     * methods only, declared or inherited. A null result tells the caller that no partner exists.
     */
    public Method findMatchingPostCreate(Class beanClass, Method ejbCreateMethod) {
        Method[] methods = beanClass.getMethods();
        // Strips the 9 characters of ejbCreate. For example, ejbCreateByName gives ByName, so the
        // target is ejbPostCreateByName; a plain ejbCreate gives an empty suffix and the target
        // ejbPostCreate.
        String postfix = ejbCreateMethod.getName().substring(9);
        Method postCreateMethod = null;
        for (int i=0; i<methods.length; i++) {
            // The loop does not stop at a hit, so if several methods qualify, the last one in
            // getMethods order is returned.
            if (methods[i].getName().equals(EJB_POST_CREATE + postfix) &&
                    sameTypes(ejbCreateMethod.getParameterTypes(), methods[i].getParameterTypes())) {
                postCreateMethod = methods[i];
            }
        }
        return postCreateMethod;
    }

    /**
     * True when every exception the implementation declares also appears in the interface's throws
     * list. An implementation with no declared exceptions always passes, and extra exceptions on
     * the interface are allowed.
     */
    private boolean includesExceptions(Class[] implementationExceptions, Class[] interfaceExceptions) {
        boolean includesExceptions = true;
        for (int i=0; i<implementationExceptions.length; i++) {
            boolean found = false;
            for (int j=0; j<interfaceExceptions.length; j++) {
                // Matching is by class equality, not assignability. A bean method declaring
                // javax.ejb.DuplicateKeyException fails against a home create that declares only
                // CreateException, even though the first extends the second.
                if (implementationExceptions[i].equals(interfaceExceptions[j])) {
                    found = true;
                }
            }
            if (!found) {
                // One unmatched exception decides the result, so the scan stops there.
                includesExceptions = false;
                break;
            }
        }
        return includesExceptions;
    }

    /**
     * Returns false if the type is not assignable to java.rmi.Remote, or if any of its public
     * methods fails the throwsException test against java.rmi.RemoteException. Every method is
     * examined; the loop does not stop at the first failure.
     */
    public boolean isRMIIDLRemoteInterface(Class type) {
        boolean isRMIIDLRemoteInterface = true;

        if (! Remote.class.isAssignableFrom(type)) {
            isRMIIDLRemoteInterface = false;
        }
        Method[] methods = type.getMethods();
        for (int i=0; i<methods.length; i++) {
            // getMethods includes inherited interface methods, so a method inherited without
            // RemoteException also fails the interface. A method declaring only a subclass such as
            // java.rmi.ConnectException still passes, because throwsException accepts subclasses.
            if (! throwsException(methods [i], RemoteException.class))
                isRMIIDLRemoteInterface =  false;
        }
        return isRMIIDLRemoteInterface;
    }

    /**
     * Requires a checked exception class. Throwable sets the flag, Error and RuntimeException
     * subclasses clear it again, and anything failing isRMIIDLValueType is cleared last. For
     * example, java.io.IOException gives true, IllegalStateException gives false, and String gives
     * false.
     */
    public boolean isRMIIDLExceptionType(Class type) {
        boolean isRMIIDLExceptionType = false;

        if (Throwable.class.isAssignableFrom(type))
            isRMIIDLExceptionType = true;

        if (Error.class.isAssignableFrom(type))
            isRMIIDLExceptionType = false;

        if (RuntimeException.class.isAssignableFrom(type))
            isRMIIDLExceptionType =  false;
        
        // isRMIIDLValueType is true for every class not assignable to Remote. This last step
        // therefore only rejects exception classes that also implement java.rmi.Remote, unless the
        // nested-class rule accepts them.
        if (! isRMIIDLValueType(type)) {
            isRMIIDLExceptionType = false;
        }
        return isRMIIDLExceptionType;
    }

    /**
     * Returns true for any class or interface not assignable to java.rmi.Remote, whatever its
     * other properties; a Remote type is accepted only through the nested-class rule below.
     */
    public boolean isRMIIDLValueType(Class type) {
        boolean isRMIIDLValueType = false;

        if (! Remote.class.isAssignableFrom(type)) 
            isRMIIDLValueType = true;

        // A static member type is also accepted when its enclosing class is a value type, checked
        // recursively outward until a top-level class (null declaring class) ends the chain. For
        // example, a Remote static nested class inside a non-Remote outer class returns true;
        // inside a Remote top-level class it stays false.
        if (type.getDeclaringClass() != null && isStatic(type)) {
            if (isRMIIDLValueType(type.getDeclaringClass())) {
                isRMIIDLValueType = true;
            }
        }
        return isRMIIDLValueType;
    }

    /**
     * Reads the static modifier bit from the class's modifiers, which carries meaning for nested
     * member types.
     */
    public boolean isStatic(Class type) {
        return Modifier.isStatic(type.getModifiers());
    }

    /**
     * Tests each category in order and takes the first that applies: primitives (void included),
     * arrays by component type, CORBA objects, IDL entities, then the RMI remote, exception and
     * value tests. Since isRMIIDLValueType accepts every non-Remote class, a type is rejected only
     * when it is Remote, is neither a CORBA object nor an IDL entity, and has a method lacking
     * RemoteException, outside the nested-class rule.
     */
    public boolean isValidType(Class type) {
        boolean isValidType = false;

        if (type.isPrimitive()) {
            isValidType = true;
        } else if (type.isArray()) {
            // Recurses one array dimension at a time, so int[][] reduces to int and passes, while
            // an array of a rejected Remote type fails.
            isValidType = isValidType(type.getComponentType());
        } else if ( org.omg.CORBA.Object.class.isAssignableFrom(type)) {
            isValidType = true;
        } else if ( IDLEntity.class.isAssignableFrom(type)) {
            isValidType = true;
        } else if (isRMIIDLRemoteInterface(type)) {
            isValidType = true;
        } else if (isRMIIDLExceptionType(type)) {
            isValidType = true;
        } else if (isRMIIDLValueType(type)) {
            isValidType = true;
        }
        return isValidType;
    }

    /**
     * True when both arrays have equal length and every type in types1 appears somewhere in
     * types2; positions are not compared, so (int, String) matches (String, int). Arrays of
     * different lengths return false at once, and two empty arrays return true.
     */
    private boolean sameTypes(Class[] types1, Class[] types2) {
        boolean sameTypes = true;
        if (types1.length == types2.length) {
            for (int i=0; i<types1.length; i++) {
                boolean found = false;
                for (int j=0; j<types2.length; j++) {
                    if (types1[i].equals(types2[j])) {
                        found = true;
                    }
                }
                if (!found) {
                    sameTypes = false;
                    break;
                }
            }
        } else {
            sameTypes = false;
        }
        return sameTypes;

    }

    /**
     * True if any exception the method declares is the given class or a subclass of it; a method
     * with no throws clause returns false.
     */
    public boolean throwsException(Method method, Class exception) {
        boolean throwsException = false;
        Class[] exceptions = method.getExceptionTypes();
        for (int i=0; i<exceptions.length; i++) {
            // The argument order means the declared type must be a subtype. Declaring
            // java.rmi.ConnectException satisfies a RemoteException test, while declaring
            // java.io.IOException, its superclass, does not.
            if (exception.isAssignableFrom(exceptions[i])) {
                throwsException = true;
            }
        }
        return throwsException;
    }

    /**
     * Entry point that checks every bean in iteration order. The casts select the matching
     * overload, and a bean whose metadata reports none of the three kinds is skipped without any
     * message.
     */
    public void validate(EJBJarMetaData ejbJarMetaData) {
        Iterator iterator = ejbJarMetaData.getEnterpriseBeans();
        while (iterator.hasNext()) {
            EJBMetaData ejbMetaData = (EJBMetaData) iterator.next();
            if (ejbMetaData.isEntity()) {
                validate((EntityMetaData)ejbMetaData);
            } else if (ejbMetaData.isSession()) {
                validate((SessionMetaData)ejbMetaData);
            } else if (ejbMetaData.isMessageDriven()) {
                validate((MessageDrivenMetaData)ejbMetaData);
            }
        }
    }

    /**
     * Checks the entity bean class's modifiers, constructor and finalize, then the local and
     * remote views the metadata enables, then the primary key. Each problem adds a message and
     * validation continues.
     */
    public void validate(EntityMetaData entityMetaData) {

        // All classes are resolved through the current thread's context class loader. The bean's
        // classes must be visible to that loader, or each load ends in a not-found message.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            Class beanClass = classLoader.loadClass(entityMetaData.getEJBClass());
            int modifiers = beanClass.getModifiers();

            // CMP 2.0 beans must be abstract, all others must not be
            if (entityMetaData.isCMP20()) {
                if (!Modifier.isAbstract(modifiers)) {
                    String message = RB.getString(this, "EJB20Validator.EntityNotAbstract", entityMetaData.getEJBClass(), "10.6.2");
                    errors.add(message);
                }
            } else {
                if (Modifier.isAbstract(modifiers)) {
                    String message = RB.getString(this, "EJB20Validator.EntityAbstract", entityMetaData.getEJBClass(), "12.2.2");
                    errors.add(message);
                }
            }

            // must be public
            if (!Modifier.isPublic(modifiers)) {
                String message = RB.getString(this, "EJB20Validator.EntityNotPublic", entityMetaData.getEJBClass(), "10.6.2/12.2.2");
                errors.add(message);
            }

            // no arguments constructor
            validateConstructor(beanClass, "10.6.2/12.2.2");

            // no finalize method
            validateFinalize(beanClass, "10.6.2/12.2.2");

            // Local and remote views are checked independently. A bean offering both gets two home
            // checks, with the same primary key class and CMP flag, and the EntityBean check runs
            // once per view.
            if (entityMetaData.isLocalInterfacesSupported()) {
                validateEntityHomeInterface(beanClass, EJB_LOCAL_HOME,
                    entityMetaData.getLocalHome(), entityMetaData.getLocal(),
                    entityMetaData.getPrimKeyClass(), entityMetaData.isCMP20(), "10.6.12/12.2.10");
                validateEntityLocalInterface(beanClass,
                    entityMetaData.getLocal(), "10.6.11/12.2.9");
            }

            if (entityMetaData.isRemoteInterfacesSupported()) {
                validateEntityHomeInterface(beanClass, EJB_HOME,
                    entityMetaData.getHome(), entityMetaData.getRemote(),
                    entityMetaData.getPrimKeyClass(), entityMetaData.isCMP20(), "10.6.10/12.2.9");
                validateEntityRemoteInterface(beanClass, entityMetaData.getRemote(), "10.6.9/12.2.8");
            }

            // Runs after the interface checks whatever the interface flags are, but only when the
            // bean class itself loaded.
            validatePrimaryKey(entityMetaData);

        } catch (ClassNotFoundException e) {
            // Only the bean class load lands here, and it skips every later check for this bean,
            // including the primary key. Interface and key load failures are caught inside their
            // own methods.
            String message = RB.getString(this, "EJB20Validator.EJBClassNotFound", entityMetaData.getEJBClass(), "10.6.1/12.2.1");
            errors.add(message);
        }

    }

    /**
     * Message-driven beans get only the constructor and finalize checks; the only other problem
     * reported is a missing bean class.
     */
    public void validate(MessageDrivenMetaData mdbMetaData) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            Class beanClass = classLoader.loadClass(mdbMetaData.getEJBClass());

            validateConstructor(beanClass, "15.7.2");

            validateFinalize(beanClass, "15.7.2");

        } catch (ClassNotFoundException e) {
            String message = RB.getString(this, "EJB20Validator.EJBClassNotFound", mdbMetaData.getEJBClass(), "15.7.1");
            errors.add(message);
        }


    }

    /**
     * Checks that the session bean class is public, not final and not abstract, each reported
     * separately. It then checks the constructor, finalize and clustering flags, and finally the
     * home and component interfaces for the stateless or stateful kind.
     */
    public void validate(SessionMetaData sessionMetaData) {

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            Class beanClass = classLoader.loadClass(sessionMetaData.getEJBClass());

            int modifiers = beanClass.getModifiers();

            if (!Modifier.isPublic(modifiers)) {
                String message = RB.getString(this, "EJB20Validator.SessionNotPublic", sessionMetaData.getEJBClass());
                errors.add(message);
            }

            if (Modifier.isFinal(modifiers)) {
                String message = RB.getString(this, "EJB20Validator.SessionFinal", sessionMetaData.getEJBClass());
                errors.add(message);
            }

            if (Modifier.isAbstract(modifiers)) {
                String message = RB.getString(this, "EJB20Validator.SessionAbstract", sessionMetaData.getEJBClass());
                errors.add(message);
            }

            validateConstructor(beanClass, "7.10.2");

            validateFinalize(beanClass, "7.10.2");

            // Within this class, only session beans go through the cluster check.
            validateClusterBehavior(sessionMetaData);

            // A session reporting neither stateless nor stateful gets only the class-level checks
            // above.
            if (sessionMetaData.isStateless()) {

                if (sessionMetaData.isLocalInterfacesSupported()) {
                    // Local views pair EJBLocalHome with EJBLocalObject and remote views pair
                    // EJBHome with EJBObject; one component-interface check serves both session
                    // kinds.
                    validateStatelessHomeInterface(beanClass, EJB_LOCAL_HOME, sessionMetaData.getLocalHome(), sessionMetaData.getLocal(), "7.11.4");
                    validateSessionInterface(beanClass, EJB_LOCAL_OBJECT, sessionMetaData.getLocal(), "7.11.7");
                }

                if (sessionMetaData.isRemoteInterfacesSupported()) {
                    validateStatelessHomeInterface(beanClass, EJB_HOME, sessionMetaData.getHome(), sessionMetaData.getRemote(), "7.10.6");
                    validateSessionInterface(beanClass, EJB_OBJECT, sessionMetaData.getRemote(), "7.10.5");
                }

            } else if (sessionMetaData.isStateful()) {

                if (sessionMetaData.isLocalInterfacesSupported()) {
                    // Stateful homes differ only in the home check: create may take arguments but
                    // must declare CreateException.
                    validateStatefulHomeInterface(beanClass, EJB_LOCAL_HOME, sessionMetaData.getLocalHome(), sessionMetaData.getLocal(), "7.11.4");
                    validateSessionInterface(beanClass, EJB_LOCAL_OBJECT, sessionMetaData.getLocal(), "7.11.7");
                }

                if (sessionMetaData.isRemoteInterfacesSupported()) {
                    validateStatefulHomeInterface(beanClass, EJB_HOME, sessionMetaData.getHome(), sessionMetaData.getRemote(), "7.10.6");
                    validateSessionInterface(beanClass, EJB_OBJECT, sessionMetaData.getRemote(), "7.10.5");
                }

            }

        } catch (ClassNotFoundException e) {
            String message = RB.getString(this, "EJB20Validator.EJBClassNotFound", sessionMetaData.getEJBClass(), "7.10.1");
            errors.add(message);
        }

    }

    /**
     * Reports a conflict when the metadata asks for a clustered home or object while
     * ClusterManager.PROCESS_CLUSTERED is false; when that flag is true nothing is reported. One
     * bean class, matched by its exact name, returns before any check.
     */
    public void validateClusterBehavior(EJBMetaData metaData) {
        // the SQL invoker bean is exempt from this check
        if (metaData.getEJBClass().equals("solberel.comp.sql.SQLInvokerBean"))
            return;

        if (! ClusterManager.PROCESS_CLUSTERED &&
            (metaData.isClusterHome() || metaData.isClusterObject())) {
            String message = RB.getString(this, "EJB20Validator.ClusterBehaviorConflict", metaData.getEJBName());
            errors.add(message);
        }
    }

    /**
     * Class.getConstructor() finds only public constructors. A class whose no-argument constructor
     * is not public therefore lands in the NoSuchMethodException branch with the
     * MissingNoArgConstructor message, like a class with no such constructor at all.
     */
    public void validateConstructor(Class beanClass, String section) {
        try {
            Constructor constructor = beanClass.getConstructor();
            if (!Modifier.isPublic(constructor.getModifiers())) {
                String message = RB.getString(this, "EJB20Validator.ConstructorNotPublic", beanClass.getName(), section);
                errors.add(message);
            }
        } catch (NoSuchMethodException e) {
            String message = RB.getString(this, "EJB20Validator.MissingNoArgConstructor", beanClass.getName(), section);
            errors.add(message);
        } catch (SecurityException e) {
            // A SecurityException from the reflective lookup is reported as ConstructorNotPublic
            // instead of being propagated.
            String message = RB.getString(this, "EJB20Validator.ConstructorNotPublic", beanClass.getName(), section);
            errors.add(message);
        }
    }

    /**
     * Checks an entity home or local home: it must extend parentInterface, every method's types
     * must pass validateMethod, and each method is matched to bean code by name. remoteInterface
     * is the component interface name expected from create and single-object finders, primaryKey
     * is the name ejbCreate must return, and cmp20 turns on the CreateException rule.
     */
    public void validateEntityHomeInterface(Class beanClass, String parentInterface,
        String homeInterface, String remoteInterface, String primaryKey, boolean cmp20, String section) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try {
            // A load failure of either class goes to the single HomeInterfaceNotFound message,
            // which names homeInterface.
            Class homeClass = classLoader.loadClass(homeInterface);
            Class parentClass = classLoader.loadClass(parentInterface);
            if (! parentClass.isAssignableFrom(homeClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", homeInterface, parentInterface, section);
                errors.add(message);
            }

            // getMethods includes methods inherited from the parent home interface, so
            // validateMethod checks those too, even though the name checks below skip them.
            Method[] methods = homeClass.getMethods();
            for (int i=0; i<methods.length; i++) {
                validateMethod (methods [i], section);
                // The try is per method: a NoSuchMethodException ends the checks for this one
                // method, reports MethodNotImplemented, and the loop moves on.
                try {
                    // Names starting with create get the create checks. Names starting with find
                    // get only the return-type check, with no bean lookup. Any other method not
                    // declared by parentInterface needs an ejbHome method in the bean, e.g.
                    // countAll(int) needs ejbHomeCountAll(int).
                    if (methods[i].getName().startsWith(CREATE)) {
                        // must be public
                        if (! Modifier.isPublic (methods [i].getModifiers()))
                            errors.add(
                                RB.getString(
                                    this,
                                    "EJB20Validator.CreateNotPublic",
                                    methods [i].toString (),
                                    homeInterface
                                )
                            );
                        // must return the component interface
                        if (! methods [i].getReturnType ().getName ().equals (remoteInterface))
                            errors.add(
                                RB.getString(
                                    this,
                                    "EJB20Validator.CreateMustReturn",
                                    methods [i].toString (),
                                    homeInterface,
                                    remoteInterface,
                                    section
                                )
                            );
                        // must throw create exception
                        if (cmp20 && ! throwsException (methods [i], CreateException.class))
                            errors.add (
                                RB.getString (
                                    this,
                                    "EJB20Validator.MustThrow",
                                    methods [i].toString (),
                                    CreateException.class.getName (),
                                    section
                                )
                            );

                        // Maps the home create to the bean by stripping the 6-character prefix.
                        // createByName(String) must be matched by a public ejbCreateByName(String)
                        // with exactly those parameter types; otherwise getMethod throws and the
                        // remaining checks for this method are skipped.
                        Method ejbCreateMethod =
                            beanClass.getMethod (
                                EJB_CREATE + methods [i].getName ().substring (6),
                                methods [i].getParameterTypes ()
                            );

                        // Every exception the bean's ejbCreate declares must appear, by exact
                        // class, in the home create's throws list.
                        if (! includesExceptions (
                                ejbCreateMethod.getExceptionTypes (),
                                methods [i].getExceptionTypes ()
                                )
                           ) errors.add (
                               RB.getString (
                                   this,
                                   "EJB20Validator.ExceptionMismatch",
                                   methods [i].toString (),
                                   ejbCreateMethod.toString (),
                                   section
                               )
                           );

                        // Check if create method returns the proper PK type (EJB Spec 10.6.4)
                        if (! ejbCreateMethod.getReturnType ().getName ().equals (primaryKey))
                            errors.add (
                                RB.getString (
                                    this,
                                    "EJB20Validator.EJBCreateMustReturn",
                                    ejbCreateMethod.toString (),
                                    primaryKey,
                                    "10.6.4/12.2.3"
                                )
                            );
                        // Check for ejbPostCreate (EJB Spec 10.6.5)
                        Method ejbPostCreateMethod = findMatchingPostCreate (beanClass, ejbCreateMethod);
                        // The ejbPostCreate partner comes from findMatchingPostCreate. When it
                        // exists, its throws list must likewise be contained in the home create's.
                        if (ejbPostCreateMethod == null) {
                            String message = RB.getString(this, "EJB20Validator.MissingPostCreate", ejbCreateMethod.toString(), homeInterface, "10.6.5/12.2.4");
                            errors.add(message);
                        } else if (!includesExceptions(ejbPostCreateMethod.getExceptionTypes(), methods[i].getExceptionTypes())) {
                            String message = RB.getString(this, "EJB20Validator.ExceptionMismatch", methods[i].toString(), ejbPostCreateMethod.toString(), section);
                            errors.add(message);
                        }
                    } else if (methods[i].getName().startsWith(FIND)) {
                        // return type must be the component interface or a collection (EJB Spec 10.6.10)
                        if (! methods [i].getReturnType ().getName ().equals (remoteInterface) &&
                            ! methods [i].getReturnType ().getName ().equals (COLLECTION))
                            errors.add(
                                RB.getString(
                                    this,
                                    "EJB20Validator.FindMustReturn",
                                    methods [i].toString (),
                                    homeInterface,
                                    remoteInterface,
                                    "10.6.10/12.2.9"
                                )
                            );
                    } else if (! methods[i].getDeclaringClass().getName().equals(parentInterface)) {
                            // see if the method is implemented by the bean
                            beanClass.getMethod("ejbHome" + Character.toUpperCase(methods[i].getName().charAt(0)) + methods[i].getName().substring(1), methods[i].getParameterTypes());
                    }
                } catch (NoSuchMethodException e) {
                    // Raised by a failed ejbCreate or ejbHome lookup; the message names the home
                    // method, since no bean method was found.
                    String message = RB.getString(this, "EJB20Validator.MethodNotImplemented", methods[i], beanClass.getName());
                    errors.add(message);
                }
            }
        } catch (ClassNotFoundException e) {
            String message = RB.getString(this, "EJB20Validator.HomeInterfaceNotFound", homeInterface);
            errors.add(message);
        }
    }

    /**
     * Checks the entity's local component interface: it must extend EJBLocalObject, and the bean
     * must implement EntityBean. Each method not declared by EJBLocalObject must pass
     * validateMethod and have a public bean method with the same name and parameter types, whose
     * exceptions are all listed by the interface method.
     */
    public void validateEntityLocalInterface(Class beanClass, String entityInterface, String section) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            Class entityInterfaceClass = classLoader.loadClass(entityInterface);
            Class ejbLocalObjectClass = classLoader.loadClass(EJB_LOCAL_OBJECT);

            // local interface extends EJBLocalObject
            if (! ejbLocalObjectClass.isAssignableFrom(entityInterfaceClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", entityInterface, EJB_LOCAL_OBJECT, section);
                errors.add(message);
            }

            // The same EntityBean check runs in the remote variant, so a bean with both views that
            // does not implement EntityBean is reported twice.
            Class entityBeanClass = classLoader.loadClass(ENTITY_BEAN);
            // bean extends EntityBean
            if (! entityBeanClass.isAssignableFrom(beanClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", beanClass, ENTITY_BEAN, section);
                errors.add(message);
            }

            Method[] methods = entityInterfaceClass.getMethods();
            for (int i=0; i<methods.length; i++) {
                //skip the EJBLocalObject methods
                if (!methods[i].getDeclaringClass().getName().equals(EJB_LOCAL_OBJECT)) {
                    validateMethod(methods[i], section);
                    try {
                        // see if the method is implemented by the bean
                        Method beanMethod = beanClass.getMethod(methods[i].getName(), methods[i].getParameterTypes());
                        if (!includesExceptions(beanMethod.getExceptionTypes(), methods[i].getExceptionTypes())) {
                            String message = RB.getString(this, "EJB20Validator.ExceptionMismatch", methods[i].toString(), beanMethod.toString(), section);
                            errors.add(message);
                        }
                    } catch (NoSuchMethodException e) {
                        String message = RB.getString(this, "EJB20Validator.MethodNotImplemented", methods[i], beanClass.getName());
                        errors.add(message);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // Covers a failure to load the interface or either fixed container class, all reported
            // under the interface's name.
            String message = RB.getString(this, "EJB20Validator.InterfaceNotFound", entityInterface);
            errors.add(message);
        }
    }

    /**
     * Same steps as the local variant, with EJBObject as the required parent and as the declaring
     * class whose methods are skipped.
     */
    public void validateEntityRemoteInterface(Class beanClass, String entityInterface, String section) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            Class entityInterfaceClass = classLoader.loadClass(entityInterface);
            Class ejbObjectClass = classLoader.loadClass(EJB_OBJECT);

            // remote interface extends EJBObject
            if (! ejbObjectClass.isAssignableFrom(entityInterfaceClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", entityInterface, EJB_OBJECT, section);
                errors.add(message);
            }

            Class entityBeanClass = classLoader.loadClass(ENTITY_BEAN);
            // bean extends EntityBean
            if (! entityBeanClass.isAssignableFrom(beanClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", beanClass, ENTITY_BEAN, section);
                errors.add(message);
            }

            Method[] methods = entityInterfaceClass.getMethods();
            for (int i=0; i<methods.length; i++) {
                //skip the EJBObject methods
                if (!methods[i].getDeclaringClass().getName().equals(EJB_OBJECT)) {
                    validateMethod(methods[i], section);
                    try {
                        // see if the method is implemented by the bean
                        Method beanMethod = beanClass.getMethod(methods[i].getName(), methods[i].getParameterTypes());
                        // Bean exceptions must all appear by exact class in the interface method's
                        // throws list; a RemoteException declared only on the interface is fine.
                        if (!includesExceptions(beanMethod.getExceptionTypes(), methods[i].getExceptionTypes())) {
                            String message = RB.getString(this, "EJB20Validator.ExceptionMismatch", methods[i].toString(), beanMethod.toString(), section);
                            errors.add(message);
                        }
                    } catch (NoSuchMethodException e) {
                        String message = RB.getString(this, "EJB20Validator.MethodNotImplemented", methods[i], beanClass.getName());
                        errors.add(message);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            String message = RB.getString(this, "EJB20Validator.InterfaceNotFound", entityInterface);
            errors.add(message);
        }
    }

    /**
     * Class.getMethod finds only public methods, and Object.finalize is protected. An error is
     * therefore raised only when the bean class or a superclass declares a public no-argument
     * finalize.
     */
    private void validateFinalize(Class beanClass, String section) {
        // the bean must not have a public finalize method
        try {
            // In the passing case this lookup throws NoSuchMethodException, which the empty catch
            // absorbs.
            Method finalize = beanClass.getMethod("finalize");
            if (finalize != null) {
                String message = RB.getString(this, "EJB20Validator.FinalizeNotAllowed", beanClass.toString(), section);
                errors.add(message);
            }
        } catch (NoSuchMethodException e) {
        }

    }

    /**
     * Applies isValidType to every parameter, the return type and every declared exception, adding
     * one message per failing type, so one method can yield several errors. A void return passes
     * because void.class counts as primitive.
     */
    private void validateMethod(Method method, String section) {
        Class[] parameterTypes = method.getParameterTypes();
        for (int i=0; i<parameterTypes.length; i++) {
            if (!isValidType(parameterTypes[i])) {
                String message = RB.getString(this, "EJB20Validator.InvalidParameterType", parameterTypes[i].getName(), method.getName(), method.getDeclaringClass(), section);
                errors.add(message);
            }
        }
        if (!isValidType(method.getReturnType())) {
            String message = RB.getString(this, "EJB20Validator.InvalidReturnType", method.getReturnType(), method.getName(), method.getDeclaringClass(), section);
            errors.add(message);
        }
        Class[] exceptionTypes = method.getExceptionTypes();
        for (int i=0; i<exceptionTypes.length; i++) {
            if (!isValidType(exceptionTypes[i])) {
                String message = RB.getString(this, "EJB20Validator.InvalidExceptionType", exceptionTypes[i].getName(), method.getName(), method.getDeclaringClass(), section);
                errors.add(message);
            }
        }
    }

    /**
     * Chooses between two key layouts. With no primkey field, the key class is validated; with a
     * primkey field, the field is checked against the bean kind and its CMP fields.
     */
    public void validatePrimaryKey(EntityMetaData entityMetaData) {
        String primKeyField = entityMetaData.getPrimKeyField();
        if (primKeyField == null) {
            String primKeyClass = entityMetaData.getPrimKeyClass();
            // With neither a field nor a class, the missing-class error is the only message.
            if (primKeyClass == null) {
                String message = RB.getString(this, "EJB20Validator.PrimKeyClassRequired", entityMetaData.getEJBName(), "10.6.13/12.2.12");
                errors.add(message);
            } else {
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                try {
                    // Bean-managed keys get only the load and the type test.
                    if (entityMetaData.isBeanManaged()) {
                        Class primaryKeyClass = classLoader.loadClass(primKeyClass);
                        if (!isValidType(primaryKeyClass)) {
                            String message = RB.getString(this, "EJB20Validator.InvalidPrimaryKeyType", primKeyClass, entityMetaData.getEJBName(), "12.2.12");
                            errors.add(message);
                        }
                    } else if (primKeyClass.equals("java.lang.Object")) {
                        errors.add(RB.getString(this, "EJB20Validator.ObjectPrimaryKeyNotSupported", entityMetaData.getEJBName()));
                    } else {
                        // Other CMP key classes must pass the type test, be public and have a
                        // public no-argument constructor; each of the three is reported
                        // separately.
                        Class primaryKeyClass = classLoader.loadClass(primKeyClass);

                        if (!isValidType(primaryKeyClass)) {
                            String message = RB.getString(this, "EJB20Validator.InvalidPrimaryKeyType", primKeyClass, entityMetaData.getEJBName(), "10.6.13");
                            errors.add(message);
                        }

                        // must be public
                        int modifiers = primaryKeyClass.getModifiers();
                        if (! Modifier.isPublic (modifiers)) {
                            String message =
                                RB.getString(
                                    this,
                                    "EJB20Validator.PrimaryKeyNotPublic",
                                    primaryKeyClass,
                                    entityMetaData.getEJBName(),
                                    "10.8.1.2"
                                );
                            errors.add (message);
                        }

                        // public, no arguments constructor
                        validateConstructor (primaryKeyClass, "10.8.1.2");

                        // field checks; the loop bound keeps them disabled
                        Field[] fields = primaryKeyClass.getDeclaredFields();
                        for (int i = 0; i < 0; ++i) {
                            // all fields must be public
                            if (! Modifier.isPublic (fields [i].getModifiers()))
                                errors.add(
                                    RB.getString(
                                        this,
                                        "EJB20Validator.PrimaryKeyFieldNotPublic",
                                        fields [i],
                                        entityMetaData.getEJBName (),
                                        "10.8.1.2"
                                    )
                                );

                            // each field must correspond to a cmp field
                            if (entityMetaData.getCMPField(fields [i].getName()) == null) 
                                errors.add(
                                    RB.getString(
                                        this,
                                        "EJB20Validator.PrimaryKeyCMPFieldNotFound",
                                        fields [i],
                                        entityMetaData.getEJBName (),
                                        "10.8.1.1"
                                    )
                                );
                        }
                    }
                } catch (ClassNotFoundException e) {
                    // Covers load failures in both the bean-managed and the CMP branches.
                    String message = RB.getString(this, "EJB20Validator.PrimaryKeyClassNotFound", primKeyClass);
                    errors.add(message);
                }
            }
        } else {
            // A single-field key is accepted only for container-managed entities, and then the
            // field name must resolve through getCMPField.
            if (entityMetaData.isBeanManaged()) {
                String message = RB.getString(this, "EJB20Validator.PrimKeyFieldNotAllowed", entityMetaData.getEJBName());
                errors.add(message);
            } else {
                // the primary key field must be defined as a cmp field
                if (entityMetaData.getCMPField(primKeyField) == null) {
                    String message = RB.getString(this, "EJB20Validator.PrimaryKeyCMPFieldNotFound", primKeyField, entityMetaData.getEJBName(), "10.8.1.1");
                    errors.add(message);
                }
            }
        }
    }

    /**
     * Checks a session component interface against parentInterface, EJBObject or EJBLocalObject:
     * the interface must extend it, and the bean must implement SessionBean. Each method not
     * declared by parentInterface itself needs a public bean method with the same name and
     * parameters, whose exceptions are all listed by the interface method.
     */
    public void validateSessionInterface(Class beanClass, String parentInterface, String sessionInterface, String section) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            Class sessionInterfaceClass = classLoader.loadClass(sessionInterface);
            Class ejbObjectClass = classLoader.loadClass(parentInterface);

            if (! ejbObjectClass.isAssignableFrom(sessionInterfaceClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", sessionInterface, parentInterface, section);
                errors.add(message);
            }

            Class sessionBeanClass = classLoader.loadClass(SESSION_BEAN);
            if (! sessionBeanClass.isAssignableFrom(beanClass)) {
                // This message always carries its own fixed section string, not the section
                // argument.
                String message = RB.getString(this, "EJB20Validator.MustExtend", beanClass, SESSION_BEAN, "7.10.2");
                errors.add(message);
            }

            Method[] methods = sessionInterfaceClass.getMethods();
            for (int i=0; i<methods.length; i++) {
                //skip the parent interface methods
                if (!methods[i].getDeclaringClass().getName().equals(parentInterface)) {
                    validateMethod(methods[i], section);
                    try {
                        // see if the method is implemented by the bean
                        Method beanMethod = beanClass.getMethod(methods[i].getName(), methods[i].getParameterTypes());
                        if (!includesExceptions(beanMethod.getExceptionTypes(), methods[i].getExceptionTypes())) {
                            String message = RB.getString(this, "EJB20Validator.ExceptionMismatch", methods[i].toString(), beanMethod.toString(), section);
                            errors.add(message);
                        }
                    } catch (NoSuchMethodException e) {
                        String message = RB.getString(this, "EJB20Validator.MethodNotImplemented", methods[i], beanClass.getName());
                        errors.add(message);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            String message = RB.getString(this, "EJB20Validator.InterfaceNotFound", sessionInterface);
            errors.add(message);
        }
    }

    /**
     * Checks a stateful session home: it must extend parentInterface, and each create method must
     * return remoteInterface, declare CreateException, and map to a void ejbCreate with the same
     * parameters and contained exceptions. At least one create method is required; other methods
     * outside EJB_OBJECT produce warnings only.
     */
    public void validateStatefulHomeInterface(Class beanClass, String parentInterface, String homeInterface, String remoteInterface, String section) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            Class homeClass = classLoader.loadClass(homeInterface);
            Class parentClass = classLoader.loadClass(parentInterface);
            // home must extend the parent home interface
            if (! parentClass.isAssignableFrom(homeClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", homeInterface, parentInterface, section);
                errors.add(message);
            }

            Method[] methods = homeClass.getMethods();
            boolean foundCreate = false;                //must have at least one create
            for (int i=0; i<methods.length; i++) {
                validateMethod(methods[i], section);
                try {
                    if (methods[i].getName().startsWith(CREATE)) {
                        // Set before any check, so a create whose bean lookup fails still counts
                        // toward the at-least-one rule.
                        foundCreate = true;
                        // home's create method must be public
                        if (! Modifier.isPublic (methods [i].getModifiers()))
                            errors.add(
                                RB.getString(
                                    this,
                                    "EJB20Validator.CreateNotPublic",
                                    methods [i].toString (),
                                    homeInterface
                                )
                            );
                        // home's create method must return the session bean's component interface
                        if (! methods [i].getReturnType ().getName ().equals (remoteInterface))
                            errors.add(
                                RB.getString(
                                    this,
                                    "EJB20Validator.CreateMustReturn",
                                    methods [i].toString (),
                                    homeInterface,
                                    remoteInterface,
                                    section
                                )
                            );
                        // home's create method must throw javax.ejb.CreateException
                        if (! throwsException (methods [i], CreateException.class))
                            errors.add (
                                RB.getString (
                                    this,
                                    "EJB20Validator.MustThrow",
                                    methods [i].toString (),
                                    CreateException.class.getName (),
                                    section
                                )
                            );

                        // bean must implement ejbCreate
                        Method ejbCreateMethod =
                            beanClass.getMethod (
                                EJB_CREATE + methods [i].getName ().substring (6),
                                methods [i].getParameterTypes ()
                            );
                        // bean's ejbCreate method must throw a super set of the exception 
                        // that the home interface's create method throws
                        if (!includesExceptions(ejbCreateMethod.getExceptionTypes(), methods[i].getExceptionTypes())) {
                            // Reported before the void-return check; both can fire for the same
                            // ejbCreate.
                            String message = RB.getString(this, "EJB20Validator.ExceptionMismatch", methods[i].toString(), ejbCreateMethod.toString(), section);
                            errors.add(message);
                        }

                        // bean's ejbCreate method must be void (EJB Spec 7.10.3)
                        if (! ejbCreateMethod.getReturnType ().equals (Void.TYPE))
                            errors.add(
                                RB.getString(
                                    this,
                                    "EJB20Validator.EJBCreateMustReturnVoid",
                                    ejbCreateMethod.toString (),
                                    "7.10.3"
                                )
                            );
                    } else {
                        // Non-create methods are only warned about, never reported as errors; the
                        // exemption compares the declaring class name with EJB_OBJECT.
                        if (!methods[i].getDeclaringClass().getName().equals(EJB_OBJECT)) {
                            String message = RB.getString(this, "EJB20Validator.UnrecognizedMethod", methods[i].getName(), homeInterface);
                            warnings.add(message);
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // A missing ejbCreate skips that method's exception and return checks, but the
                    // create still counts as found.
                    String message = RB.getString(this, "EJB20Validator.MethodNotImplemented", methods[i], beanClass.getName());
                    errors.add(message);
                }
            }
            // Reported once, after the loop, when no method name starts with create.
            if (!foundCreate) {
                String message = RB.getString(this, "EJB20Validator.NoStatefulCreateFound", homeInterface, section);
                errors.add(message);
            }
        } catch (ClassNotFoundException e) {
            String message = RB.getString(this, "EJB20Validator.HomeInterfaceNotFound", homeInterface);
            errors.add(message);
        }
    }

    /**
     * Checks a stateless session home like the stateful version, with different create rules.
     * create must take no arguments. The matching ejbCreate must be public, not final and not
     * static, must return void, and may declare only exceptions listed by the home create.
     * CreateException is not required here.
     */
    public void validateStatelessHomeInterface(Class beanClass, String parentInterface, String homeInterface, String remoteInterface, String section) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            Class homeClass = classLoader.loadClass(homeInterface);
            Class parentClass = classLoader.loadClass(parentInterface);

            // home must extend the parent home interface
            if (! parentClass.isAssignableFrom(homeClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", homeInterface, parentInterface, section);
                errors.add(message);
            }

            Method[] methods = homeClass.getMethods();
            boolean foundCreate = false;
            for (int i=0; i<methods.length; i++) {
                validateMethod(methods[i], section);
                try {
                    if (methods[i].getName().startsWith(CREATE)) {
                        // Counted before the checks, as in the stateful version.
                        foundCreate = true;
                        //home's create method must be public
                        if (!Modifier.isPublic(methods[i].getModifiers())) {
                            String message = RB.getString(this, "EJB20Validator.CreateNotPublic", homeInterface);
                            errors.add(message);
                        }

                        //home's create method must return the stateless session bean's component interface
                        if (!methods[i].getReturnType().getName().equals(remoteInterface)) {
                            String message = RB.getString(this, "EJB20Validator.CreateMustReturn", methods[i].toString(), remoteInterface, section);
                            errors.add(message);
                        }

                        //home's create method must not have any arguments
                        if (methods[i].getParameterTypes().length != 0) {
                            // A non-empty parameter list is reported, yet the ejbCreate lookup
                            // below still uses those parameters, so a bean mirroring them passes
                            // the lookup.
                            String message = RB.getString(this, "EJB20Validator.CreateMustBeNoArg", methods[i].toString(), section);
                            errors.add(message);
                        }

                        //bean must implement ejbCreate
                        Method ejbCreateMethod = beanClass.getMethod(EJB_CREATE + methods[i].getName().substring(6), methods[i].getParameterTypes());

                        // One modifier value feeds the three checks below, each reported
                        // independently.
                        int modifiers = ejbCreateMethod.getModifiers();

                        //bean's ejbCreate method must be public
                        if (!Modifier.isPublic(modifiers)) {
                            String message = RB.getString(this, "EJB20Validator.EJBCreateNotPublic", beanClass.getName());
                            errors.add(message);
                        }

                        //bean's ejbCreate method must not be final
                        if (Modifier.isFinal(modifiers)) {
                            String message = RB.getString(this, "EJB20Validator.EJBCreateFinal", beanClass.getName());
                            errors.add(message);
                        }

                        //bean's ejbCreate method must not be static
                        if (Modifier.isStatic(modifiers)) {
                            String message = RB.getString(this, "EJB20Validator.EJBCreateStatic", beanClass.getName());
                            errors.add(message);
                        }

                        //bean's ejbCreate method must throw a super set of the exception that the home interface's create method throws
                        if (!includesExceptions(ejbCreateMethod.getExceptionTypes(), methods[i].getExceptionTypes())) {
                            String message = RB.getString(this, "EJB20Validator.ExceptionMismatch", methods[i].toString(), ejbCreateMethod.toString(), section);
                            errors.add(message);
                        }

                        //bean's ejbCreate method must be void
                        if (!ejbCreateMethod.getReturnType().equals(Void.TYPE)) {
                            String message = RB.getString(this, "EJB20Validator.EJBCreateMustReturnVoid", ejbCreateMethod.toString(), "7.10.3");
                            errors.add(message);
                        }
                    } else {
                        // Same warning rule as the stateful home, but the message carries the full
                        // method signature rather than only its name.
                        if (!methods[i].getDeclaringClass().getName().equals(EJB_OBJECT)) {
                            String message = RB.getString(this, "EJB20Validator.UnrecognizedMethod", methods[i].toString(), homeInterface);
                            warnings.add(message);
                        }
                    }
                } catch (NoSuchMethodException e) {
                    String message = RB.getString(this, "EJB20Validator.MethodNotImplemented", methods[i], beanClass.getName());
                    errors.add(message);
                }
            }

            // Reported once when no method name starts with create.
            if (!foundCreate) {
                String message = RB.getString(this, "EJB20Validator.NoStatelessCreateFound", homeInterface, section);
                errors.add(message);
            }

        } catch (ClassNotFoundException e) {
            // Reached when either the home interface or parentInterface fails to load; the message
            // names the home.
            String message = RB.getString(this, "EJB20Validator.HomeInterfaceNotFound", homeInterface);
            errors.add(message);
        }
    }
}
