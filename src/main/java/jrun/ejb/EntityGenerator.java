/*
 * Writes the Java source of a subclass of a CMP entity bean class, named "JRun" plus the bean's
 * simple class name, and returns that file. generate opens one writer and calls the helpers in a
 * fixed order: the header opens the class body, then come CMP accessors, CMR accessors, ejbSelect
 * bodies and setEntityContext, and a final brace closes it. Types come from reflection on the bean
 * class's public getters and methods, driven by the entity's metadata, and a missing getter,
 * parameter class or select method stops generation with a DeploymentException carrying a
 * localized message. The generated CMR and select code calls through two private fields that the
 * generated setEntityContext fills from the EntityInstanceContext.
 */
package jrun.ejb;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import javax.ejb.EntityContext;

import jrun.deployment.DeploymentException;
import jrun.ejb.metadata.CMPFieldMetaData;
import jrun.ejb.metadata.CMRFieldMetaData;
import jrun.ejb.metadata.EJBRelationMetaData;
import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.QueryMetaData;
import jrun.ejb.metadata.QueryMethodMetaData;
import jrun.ejb.metadata.RelationshipRoleSourceMetaData;

import solberel.util.ClassUtil;
import solberel.util.RB;
import solberel.util.StringUtils;

public class EntityGenerator {

    /**
     * This takes an entity from the users classPath and generates a subclass
     * which overrides the getFields/setFields and adds the necessary calls 
     * to the jrunContainer.
     */
    public static File generate(EntityMetaData entityMetaData, File directory, String packageName)
        throws DeploymentException, IOException
    {
        /** Write out file on disk */
        String packageFileNotation = StringUtils.substitute(packageName, ".", File.separator);
        // The package name becomes a directory chain under the given root, so "app.beans" with
        // root "gen" gives gen/app/beans; mkdirs creates any missing levels so the FileWriter
        // below can open the file.
        File javaPackage = new File(directory + File.separator + packageFileNotation );
        javaPackage.mkdirs();
        String beanClassName = entityMetaData.getBeanClass().getName();
        // Keeps only the simple name, so a bean class "app.beans.OrderBean" yields "OrderBean" and
        // the file JRunOrderBean.java; a class with no package gives lastIndexOf of -1 and keeps
        // the whole name.
        String className = beanClassName.substring(beanClassName.lastIndexOf(".")+1, 
            beanClassName.length());
        File javaFile = new File(javaPackage + File.separator + "JRun" + className + ".java");

        // One writer is shared by every helper below, and each appends to the same class body, so
        // their call order is the order of members in the generated source.
        PrintWriter printWriter = new PrintWriter(new FileWriter(javaFile));

        generateHeader(printWriter, entityMetaData.getBeanClass(), packageName);

        generateCMPFields(printWriter, entityMetaData);
        
        generateCMRFields(printWriter, entityMetaData);

        generateEJBSelects(printWriter, entityMetaData);

        // Emits the two fields that the CMR and select code above refer to; Java allows a method
        // to use a field declared later in the class body, so this order compiles.
        generateJRunSetEntityContext(printWriter, entityMetaData.getBeanClass());

        // Closes the class body that generateHeader opened; close flushes the buffered text to
        // disk.
        printWriter.println("}");
        printWriter.close();
        return javaFile;
    }

    private static void generateCMPField(PrintWriter printWriter, Class entityClass, String fieldName) 
        throws DeploymentException
    {
        try {
            /** First get public getter method */
            String capitalizedName = StringUtils.upperCaseFirstInitial(fieldName);
            // getMethod finds only public methods, inherited ones included, so the bean must
            // expose a public no-argument getter such as getPrice for a CMP field "price".
            Method getterMethod = entityClass.getMethod("get" + capitalizedName , new Class[] {});
            Class returnType   = getterMethod.getReturnType();
            // The getter's return type decides the type of the generated field, getter and setter.
            String returnTypeString = getReturnType(returnType);
            printCMPField(printWriter, returnTypeString, fieldName);

        } catch(NoSuchMethodException noSuchMethodException) {
            String messageKey = "EntityGenerator.NoSuchGetter";
            String message = RB.getString(EntityGenerator.class,
                    messageKey, entityClass.toString(), fieldName);
            throw new DeploymentException(message);
        }
    }

    private static void printCMPField(PrintWriter printWriter, String returnType,
        String fieldName) 
    {
        String capitalizedName = StringUtils.upperCaseFirstInitial(fieldName);
        printWriter.println("");
        // For type "double" and field "price" this writes "private double price;", then "public
        // double getPrice()" returning it and "public void setPrice(double price)" assigning it;
        // these override the bean's accessors because the generated class extends the bean class.
        printWriter.println("    private " + returnType + " " + fieldName + ";");
        printWriter.println("");
        printWriter.println("    public " + returnType + " get" + capitalizedName + "()");
        printWriter.println("    {");
        printWriter.println("        return " + fieldName + ";");
        printWriter.println("    }");
        printWriter.println("");
        printWriter.print("    public void set" + capitalizedName);
        printWriter.println("(" + returnType + " " + fieldName + ")");
        printWriter.println("    {");
        printWriter.println("        this." + fieldName + " = " + fieldName + ";");
        printWriter.println("    }");

    }

    private static String getReturnType(Class returnType) 
    {
        // Class.getName gives a descriptor such as "[I" for an array, which is not valid in Java
        // source, so array types are turned into source form by ClassUtil instead.
        if(returnType.isArray()) {
            return ClassUtil.getArrayClassType(returnType);
            
        } else {
            return returnType.getName();
        }
    }

    private static void generateCMPFields(PrintWriter printWriter, 
        EntityMetaData entityMetaData) throws DeploymentException            
    {
        Iterator iterator = entityMetaData.getCMPFields();
        while(iterator.hasNext()) {
            CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData) iterator.next();
            String fieldName = cmpFieldMetaData.getFieldName();
            generateCMPField(printWriter, entityMetaData.getBeanClass(), fieldName);                    
        }
        // A bean with an unknown primary key class gets an extra Integer field under the name the
        // metadata assigns; the plain name "Integer" compiles because java.lang is imported
        // implicitly in the generated source.
        if(entityMetaData.isPrimaryKeyClassUnknown()) {
            String returnTypeString = "Integer"; 
            String fieldName = entityMetaData.getUnknownPrimaryKeyFieldName();
            printCMPField(printWriter, returnTypeString, fieldName);
        }
    }
 
    private static void generateCMRField(
        PrintWriter printWriter, Class entityClass, String pkClass,
        String fieldName, String ejbName)            
        throws DeploymentException    
    {
        try {

            /** First get public getter method */
            String capitalizedName = StringUtils.upperCaseFirstInitial(fieldName);
            // Same public getter lookup as for CMP fields; its return type decides below whether
            // the relationship is multi-valued.
            Method getterMethod = entityClass.getMethod("get" + capitalizedName , new Class[] {});
            Class returnType = getterMethod.getReturnType();
            String returnTypeString = returnType.getName();
            printWriter.println("");

            // Collection and Set getters both get a Collection field that starts as an empty
            // ArrayList.
            if(returnTypeString.equals("java.util.Collection")) {
                printWriter.println("    private java.util.Collection " + fieldName + " = " +
                    "new java.util.ArrayList();");

            } else if(returnTypeString.equals("java.util.Set")) {
                printWriter.println("    private java.util.Collection " + fieldName + " = " +
                    "new java.util.ArrayList();");
            } else {
                // A single-valued relationship stores the related bean's primary key, typed as
                // that bean's key class, not the related object itself.
                printWriter.println("    private " + pkClass + " " + fieldName + ";");            
            }            
            printWriter.println("");
            printWriter.println("    public " + returnTypeString + " get" + capitalizedName + "()");
            printWriter.println("    {");
            // Multi-valued getters ask the container for related entities by field name, related
            // EJB name and this instance; single-valued getters look one entity up from the
            // related EJB name and the stored key field, and the result is cast to the getter's
            // declared type.
            if(returnTypeString.equals("java.util.Collection") || returnTypeString.equals("java.util.Set")) {
                printWriter.println("        return (" + returnTypeString + ") jrunCMP20EntityContainer.findRelatedEntities(\"" + 
                    fieldName + "\", \"" + ejbName + "\", jrunEntityInstance);");
            } else {
                printWriter.println("        return (" + returnTypeString + ") jrunCMP20EntityContainer.findRelatedEntity(\"" + 
                    ejbName + "\", " + fieldName + ");");
            }
            printWriter.println("    }");
            printWriter.println("");
            // The generated setter hands the new value to the container's setCMR with the field
            // name and this instance, and does not assign the private field itself.
            printWriter.println("    public void set" + capitalizedName + "(" + returnTypeString + " " + fieldName + ")");
            printWriter.println("    {");
            printWriter.println("        jrunCMP20EntityContainer.setCMR(\"" +  
                fieldName + "\", jrunEntityInstance, " + fieldName + ");");
            printWriter.println("    }");

        } catch(NoSuchMethodException noSuchMethodException) {
            String messageKey = "EntityGenerator.NoSuchGetter";
            String message = RB.getString(EntityGenerator.class,
                    messageKey, entityClass.toString(), fieldName);
            throw new DeploymentException(message);
        }                
    }
                                  
    /**
     * For each CMR field there should exist a field with the same type as the 
     * related entity bean's PK class, Exceptions are Collection and Set
     * types, which are backed by an ArrayList.
     */
    private static void generateCMRFields(PrintWriter printWriter, 
        EntityMetaData entityMetaData) throws DeploymentException            
    {
        String ejbName = entityMetaData.getEJBName();
        Iterator iterator = entityMetaData.getRelationships().iterator();
        while(iterator.hasNext()) {
            EJBRelationMetaData ejbRelationMetaData = (EJBRelationMetaData)
                iterator.next();
            EJBRelationshipRoleMetaData sourceEJBRelationshipRoleMetaData
                    = ejbRelationMetaData.getSourceEJBRelationshipRoleMetaData();
            RelationshipRoleSourceMetaData sourceRelationshipRoleSourceMetaData = sourceEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
            // A relationship names two roles, and only a role whose source is this bean, matched
            // by EJB name, adds a field; both roles are checked, so a relationship from the bean
            // to itself can add a field for each side that declares one.
            if (sourceRelationshipRoleSourceMetaData.getEJBName().equals(ejbName)) {
                CMRFieldMetaData cmrFieldMetaData = 
                    sourceEJBRelationshipRoleMetaData.getCMRFieldMetaData();
                // A role without a CMR field is one-directional from this side and produces
                // nothing.
                if (cmrFieldMetaData != null) {
                    String fieldName = cmrFieldMetaData.getCMRFieldName();
                    // The partner role's owner is the bean on the other end; its EJB name and
                    // primary key class type the generated field and its container lookups.
                    String cmrEjbName = sourceEJBRelationshipRoleMetaData.getPartner().getOwner().getEJBName();
                    String cmrPkClass = sourceEJBRelationshipRoleMetaData.getPartner().getOwner().getPrimKeyClass();
                    // A partner with an unknown primary key declares java.lang.Object, and its key
                    // is then held as java.lang.Integer, the same type the unknown-key field in
                    // generateCMPFields uses.
                    if(cmrPkClass.equals("java.lang.Object")) {
                        cmrPkClass = "java.lang.Integer";
                    }  
                    generateCMRField(printWriter, entityMetaData.getBeanClass(), cmrPkClass, fieldName, cmrEjbName);                         
                }
            }
            
            // The sink side repeats the source-side steps with the relationship's other role.
            EJBRelationshipRoleMetaData sinkEJBRelationshipRoleMetaData
                    = ejbRelationMetaData.getSinkEJBRelationshipRoleMetaData();
            RelationshipRoleSourceMetaData sinkRelationshipRoleSourceMetaData = sinkEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
            if (sinkRelationshipRoleSourceMetaData.getEJBName().equals(ejbName)) {
                CMRFieldMetaData cmrFieldMetaData = 
                    sinkEJBRelationshipRoleMetaData.getCMRFieldMetaData();
                if (cmrFieldMetaData != null) {
                    String fieldName = cmrFieldMetaData.getCMRFieldName();
                    String cmrEjbName = sinkEJBRelationshipRoleMetaData.getPartner().getOwner().getEJBName();
                    String cmrPkClass = sinkEJBRelationshipRoleMetaData.getPartner().getOwner().getPrimKeyClass();
                    if(cmrPkClass.equals("java.lang.Object")) {
                        cmrPkClass = "java.lang.Integer";
                    }                
                    generateCMRField(printWriter, entityMetaData.getBeanClass(), cmrPkClass, fieldName, cmrEjbName);                         
                }
            }
        }
    }

    private static void generateEJBSelects(PrintWriter printWriter, 
        EntityMetaData entityMetaData) throws DeploymentException            
    {
        Iterator iterator = entityMetaData.getQueries();
        while(iterator.hasNext()) {
            QueryMetaData queryMetaData = (QueryMetaData) iterator.next();
            QueryMethodMetaData queryMethodMetaData = 
                queryMetaData.getQueryMethodMetaData();
            // Only queries for ejbSelect methods are generated here; any other query method in the
            // metadata is passed over.
            if(queryMethodMetaData.getMethodName().startsWith("ejbSelect")) {

                // Parameter class names are resolved through the current thread's context class
                // loader, so the bean's own classes must be visible to it while generation runs.
                ClassLoader classLoader = 
                    Thread.currentThread().getContextClassLoader();
                Class parameterType   = null;
                Collection parameterTypeList = new ArrayList();
                Iterator methodParamIterator = 
                    queryMethodMetaData.getMethodParamsMetaData().getMethodParams();
                while(methodParamIterator.hasNext()) {
                    String parameterString = (String) methodParamIterator.next();
                    try {                   
                        // loadClass cannot resolve primitive names such as "int", so those are
                        // looked up among the primitive types first.
                        parameterType = null;
                        // Resetting parameterType to null each time keeps a primitive matched for
                        // an earlier parameter from skipping loadClass for this one; "int" matches
                        // int.class, while "java.lang.String" matches nothing and is loaded.
                        for (int x = 0; x < primitiveTypes.length; x++)
                            if (primitiveTypes[x].getName().equals(parameterString))
                                parameterType = primitiveTypes[x];
                        if (parameterType == null)
                            parameterType = classLoader.loadClass(parameterString);
                        parameterTypeList.add(parameterType);
                        
                    } catch(ClassNotFoundException classNotFoundException) {
                        String messageKey        = "EntityGenerator.ParamTypeNotFound";
                        String message           = RB.getString(
                            EntityGenerator.class, messageKey, parameterString,
                            queryMethodMetaData.getMethodName());
                        throw new DeploymentException(message);
                    }
                   
                }
                // The resolved types keep the order of the declared parameters, which getMethod
                // needs to find the matching overload.
                Class parameterTypes[] = new Class[parameterTypeList.size()];
                parameterTypeList.toArray(parameterTypes);
                try {
                    // The ejbSelect method must be public on the bean class, since getMethod does
                    // not see other access levels.
                    Method ejbSelectMethod = entityMetaData.getBeanClass().getMethod(
                        queryMethodMetaData.getMethodName(), parameterTypes);
                                           
                    generateEJBSelect(printWriter, ejbSelectMethod);

                } catch(NoSuchMethodException noSuchMethodException) {
                    String messageKey        = "EntityGenerator.MethodNotFound";
                    String message           = RB.getString(
                        EntityGenerator.class, messageKey, queryMethodMetaData.getMethodName());
                    throw new DeploymentException(message);                        
                }
            }
        }
    } 
    
    private static void generateEJBSelect(PrintWriter printWriter,
        Method ejbSelectMethod) 
    {
        printWriter.println("");
        // The generated method has the same name, return type and parameter types as the bean's
        // ejbSelect method, so it overrides it; parameters are named parameter0, parameter1 and so
        // on.
        printWriter.print  ("    public ");

        Class returnType = ejbSelectMethod.getReturnType();
        String returnTypeString = returnType.getName();
        printWriter.print  (returnTypeString);
        printWriter.print  (" ");
        printWriter.print  (ejbSelectMethod.getName());
        printWriter.print  ("(");
        Class parameterTypes[] = ejbSelectMethod.getParameterTypes();
        for(int x = 0; x < parameterTypes.length; x++) {
            String parameterType = parameterTypes[x].getName();
            // A separator is printed only while a later parameter follows, so two parameters of
            // types String and int give "java.lang.String parameter0, int parameter1".
            printWriter.print(parameterType + " parameter" + x);
            if((x + 1) < parameterTypes.length) printWriter.print(", ");
        }
        printWriter.println(")");
        
        // The bean's declared exceptions are copied in order, separated by ", ", and the newline
        // is printed after the last one.
        printWriter.print  ("        throws ");
        Class exceptionTypes[] = ejbSelectMethod.getExceptionTypes();        
        for(int x = 0; x < exceptionTypes.length; x++) {
            String exceptionType = exceptionTypes[x].getName();
            printWriter.print(exceptionType);  
            if((x + 1) < exceptionTypes.length) {
                printWriter.print(", ");
            } else {
                printWriter.println("");
            }           
        }
        printWriter.println("    {");
        
        // The generated body rebuilds the parameter Class array as class literals, such as
        // "java.lang.String.class, int.class", for a runtime getMethod call.
        printWriter.print  ("        Class[] parameterTypes = new Class[] {");
        for(int x = 0; x < parameterTypes.length; x++) {
            printWriter.print(parameterTypes[x].getName() + ".class");
            if((x + 1) < parameterTypes.length) printWriter.print(", ");
        }        
        printWriter.println("};");

        printWriter.println("");
        printWriter.println("        java.lang.reflect.Method method = null;");
        printWriter.println("");
        printWriter.println("        try");
        printWriter.println("        {");
        // At run time the lookup uses getClass(), the generated subclass, so it finds this same
        // public override; a lookup failure only prints a stack trace and leaves method null.
        printWriter.println("            method = getClass().getMethod(\"" + 
            ejbSelectMethod.getName() + "\", parameterTypes);");
        printWriter.println("        }");
        printWriter.println("        catch (NoSuchMethodException noSuchMethodException)");
        printWriter.println("        {");
        printWriter.println("            noSuchMethodException.printStackTrace();");
        printWriter.println("        }");
        printWriter.println("");
        printWriter.println("");

        // Arguments are copied into an Object array in parameter order, and a method with no
        // parameters passes null in place of an empty array.
        if (parameterTypes.length > 0) {
            printWriter.println("        Object[] arguments = new Object[" + 
                parameterTypes.length + "];");

            printWriter.println("");
            for(int x = 0; x < parameterTypes.length; x++) {
                printWriter.println("        arguments[" + x + "] = parameter" + x + ";");
            }
        }
        else {
            printWriter.println("        Object[] arguments = null;");
        }
        printWriter.println("");
        // The exact declared return type picks the container call: Collection goes to
        // selectCollection, Set to selectSet, and any other type to selectObject, whose result is
        // cast to the declared type.
        if (ejbSelectMethod.getReturnType().equals(Collection.class)) {            
            printWriter.println("        return jrunCMP20EntityContainer.selectCollection(method, arguments, jrunEntityInstance);");         
        }
        else if (ejbSelectMethod.getReturnType().equals(Set.class)) {
            printWriter.println("        return jrunCMP20EntityContainer.selectSet(method, arguments, jrunEntityInstance);");
        }        
        else {            
            printWriter.print("        return (" + ejbSelectMethod.getReturnType().getName());
            printWriter.println(") jrunCMP20EntityContainer.selectObject(method, arguments, jrunEntityInstance);");
        }
        printWriter.println("    }");
    }

    private static void generateHeader(PrintWriter printWriter, Class entityClass, String packageName) 
    {
        printWriter.println("package " + packageName + ";");
        printWriter.println("");
        // Emits the package line and an import of the bean class, then opens the class body; the
        // class keeps the same "JRun" plus simple name that generate uses for the file name, which
        // a public class's file name must match.
        printWriter.println("import " + entityClass.getName() + ";");
        String entityClassName = entityClass.getName();
        String className = entityClassName.substring(entityClassName.lastIndexOf(".")+1, 
            entityClassName.length());
        printWriter.println("");
        // The subclass extends the fully qualified bean class, and its brace is left open here for
        // generate to close after all members are written.
        printWriter.println("public class JRun" + className + " extends " + 
            entityClass.getName());
        printWriter.println("{");
    }
 
    private static void generateJRunSetEntityContext(PrintWriter printWriter,
        Class entityClass) 
    {
        try {
            printWriter.println("");
            // These two fields carry the instance and container references that every generated
            // CMR accessor and ejbSelect body uses.
            printWriter.println("    private jrun.ejb.EntityInstance jrunEntityInstance;");
            printWriter.println("    private jrun.ejb.CMP20EntityContainer jrunCMP20EntityContainer;");
            printWriter.println("");

            printWriter.println("    public void setEntityContext(javax.ejb.EntityContext entityContext)");
            // The override copies the throws clause of the bean's public
            // setEntityContext(EntityContext), so it declares no wider exceptions than the method
            // it overrides.
            Method setEntityContextMethod = entityClass.getMethod("setEntityContext", new Class[] {EntityContext.class} );
            Class exceptionTypes[] = setEntityContextMethod.getExceptionTypes();
            if(exceptionTypes != null && exceptionTypes.length > 0) {
                printWriter.print("    throws ");
                for(int x = 0; x < exceptionTypes.length; x++) {
                    printWriter.print(exceptionTypes[x].getName());
                    if((x + 1) < exceptionTypes.length) printWriter.print(", ");
                }
                printWriter.println("");
            }

            printWriter.println("    {");
            // super runs first so the bean's own setEntityContext still sees the context; then the
            // context is cast to EntityInstanceContext and its container and instance are stored,
            // which fails with a ClassCastException at run time if the container supplies any
            // other context or container type.
            printWriter.println("        super.setEntityContext(entityContext);");
            printWriter.println("        jrun.ejb.EntityInstanceContext entityInstanceContext = ");
            printWriter.println("            (jrun.ejb.EntityInstanceContext) entityContext;");
            printWriter.println("        this.jrunCMP20EntityContainer = (jrun.ejb.CMP20EntityContainer) ");
            printWriter.println("            entityInstanceContext.getEJBContainer();");
            printWriter.println("        this.jrunEntityInstance = (jrun.ejb.EntityInstance)");
            printWriter.println("            entityInstanceContext.getInstance();"); 
            printWriter.println("    }");
        } 
        catch(NoSuchMethodException noSuchMethodException)
        {
            noSuchMethodException.printStackTrace();
        }
    }

    public static String getJRunClassName(String ejbClass)
    {
        // Prefixes "jrun." to the bean's package and "JRun" to its simple name, so
        // "app.beans.OrderBean" becomes "jrun.app.beans.JRunOrderBean"; a name with no dot makes
        // substring(0, -1) throw StringIndexOutOfBoundsException.
        StringBuffer jrunClass = new StringBuffer("jrun.");
        jrunClass.append(ejbClass.substring(0, ejbClass.lastIndexOf('.')));
        jrunClass.append(".JRun");
        jrunClass.append(ejbClass.substring(ejbClass.lastIndexOf('.')+1, ejbClass.length()));
        return jrunClass.toString();
    }

    /**
     * The eight primitive classes, looked up by name in generateEJBSelects because
     * ClassLoader.loadClass cannot resolve names such as "int".
     */
    static Class[] primitiveTypes = {boolean.class, byte.class, char.class, short.class, int.class,
        long.class, float.class, double.class};
	
}
