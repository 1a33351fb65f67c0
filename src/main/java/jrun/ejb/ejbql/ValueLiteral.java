package jrun.ejb.ejbql;

/**
 * A string or numeric literal of an EJB QL statement.
 */
public class ValueLiteral
   extends ExpressionBase
   implements Literal
{
   private Object literal;

   public ValueLiteral(Object literal) {
      this.literal = literal;
   }

   public Object getLiteral() {
      return literal;
   }

   public String getJavaType() {
      // The literal must not be null.
      return literal.getClass().getName();
   }

   public void accept(Visitor visitor) {
      visitor.visitLiteral(this);
   }

   public String toString() {
      // Single quotes inside a string are doubled, so it's becomes 'it''s'.
      return literal instanceof String ? "'" + ((String) literal).replace("'", "''") + "'" : literal.toString();
   }

   /** A string in SQL quotes, its quotes doubled; a number as written. */
   public String toSql() {
      return toString();
   }
}
