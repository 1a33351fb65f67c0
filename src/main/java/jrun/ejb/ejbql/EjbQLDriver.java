package jrun.ejb.ejbql;

import java.lang.reflect.Method;
import java.util.List;

import jrun.ejb.ejbql.parser.EjbQLParser;
import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.QueryMethodMetaData;

/**
 * End user object for encapsulating parsing, validating and generation of EJB QL statements. 
 */
public class EjbQLDriver
{   
   private EJBJarMetaData ejbBundle;
   private SymbolTable symbolTable;

    /**
       Constructs an EJB QL driver. This is the central point of access. 
     */
    public EjbQLDriver(EJBJarMetaData ejbBundle) throws EjbQLParseException
    {
       this.ejbBundle = ejbBundle;
       // The symbol table is built once from the whole bundle and shared by every parse through
       // this driver.
       this.symbolTable = new SymbolTable(ejbBundle);
    }
   
   /**
    * Parses the target statement.
    * 
    *@throws EjbQLParseException If a syntax error is detected.
    */
   public EjbQLQuery parse(EntityMetaData entityMetaData, String queryMethod) throws EjbQLParseException {
      return EjbQLParser.parse(symbolTable, entityMetaData, queryMethod);
   }

   /**
    * Sets the parameter and return types of the query method from
    * ejbMethod, then validates the query.
    *
    *@see #validate(EjbQLQuery)
    */
   public void validate(EjbQLQuery query, Method ejbMethod) throws Exception
   {
       
       QueryMethodMetaData queryMethodMetaData =
           query.getQueryMetaData().getQueryMethodMetaData();
       // These types must be set before validation because validate(query) reads the same query
       // metadata. Any existing types are overwritten.
       queryMethodMetaData.setParameterTypes(ejbMethod.getParameterTypes());
       queryMethodMetaData.setReturnType(ejbMethod.getReturnType());
       validate(query);
   }
   
   /**
    * The EJB QL Select statement validator.
    * 
    * @param query The statement we are attempting to validate.    
    * 
    * @throws EjbQLParseException Container of validation errors found, if any.
    */
   public void validate(EjbQLQuery query) throws Exception {
      
      ValidatingVisitor validator = new ValidatingVisitor(query);
      List errors = validator.validate(query);
      // All validation errors are gathered and thrown together. An empty list means the query is
      // valid and the method returns normally.
      if (!errors.isEmpty()) {
         throw new EjbQLParseException(errors, query);
      }
   }
   
   /**
    * Generates output for the query using the given visitor.
    */
   public Object generate(EjbQLQuery query, GeneratorVisitor visitor) throws Exception
   {
      // init must run before generate so the visitor works on this query.
      visitor.init(query);
      return visitor.generate();
   }

   public EJBJarMetaData getEJBJarMetaData()
   {
      return this.ejbBundle;
   }
   
}
