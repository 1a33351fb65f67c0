package jrun.ejb.ejbql;

/**
 * A literal value of an EJB QL statement.
 */
public interface Literal
   extends Expression
{
   Object getLiteral();

   /**
    * The Java class name of the literal's value.
    */
   String getJavaType();
}
