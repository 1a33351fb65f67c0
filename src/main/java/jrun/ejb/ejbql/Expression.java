package jrun.ejb.ejbql;

/**
 * An EJB QL expression: visited by a {@link Visitor}, unparsed to SQL.
 */
public interface Expression
   extends Element
{
   /**
    * The expression passes itself to the matching visit method.
    */
   void accept(Visitor visitor);

   /**
    * The SQL text of the expression.
    */
   String toSql();

   /** The Java type of the expression's value, or null where it is not known. */
   String getJavaType();
}
