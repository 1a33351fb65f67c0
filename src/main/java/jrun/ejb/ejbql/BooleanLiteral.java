package jrun.ejb.ejbql;

/**
 * Abstract syntax tree for EJB QL Boolean Literals.
 */
public class BooleanLiteral
   extends ExpressionBase
   implements Literal
{
   private boolean literal_;
   
   /**
    * Constructs a BooleanLiteral.
    *
    * @param literal The value of this Boolean Literal.
    */
   public BooleanLiteral(boolean literal)
   {
      super();
      this.literal_ = literal;
   }
   
   /**
    * Gets the wrapped Boolean object.
    *
    * @return A Boolean wrapping this literal's value.
    */
   public Object getLiteral() {
      // Each call creates a new Boolean, so compare results with equals rather than ==.
      return new Boolean(this.literal_);
   }

   /**
    * Gets the raw data type needed to represent this literal.
    *
    * @return "boolean"
    */   
   public String getJavaType() {
      // This is the primitive type name "boolean", not "java.lang.Boolean".
      return (boolean.class).getName();
   }
   
   //--Visitor

   /**
    * Calls appropriate (type specific) Visitor method to traverse
    * this BooleanLiteral.
    *
    * @param visitor The Visitor traversing the AST.
    */   
   public void accept(Visitor visitor) {
      visitor.visitLiteral(this);
   }

   /** 
    * Unparses this Boolean Literal.
    *
    * @return A String representation of this Boolean Literal.
    */
   public String toString() {
      return literal_ + "";
   }

   /**
    * Returns the SQL representation of this Boolean Literal.
    *
    * @return Either "1" for true, or "0" for false. It is up to the
    *         appropriate JDBC driver to translate this to a meaningful 
    *         Boolean value.
    */      
   public String toSql() {
      // SQL form is "1" or "0", while toString gives "true" or "false", so the two unparsings
      // differ.
      if (literal_) return "1";
      else return "0";
   }

   //--General functions
   /**
    * Test two Objects for equality.
    *
    * @return true iff other is a BooleanLiteral with the same value
    */
   public boolean equals(Object other)
   {
       boolean equal = false;
       // Anything that is not a BooleanLiteral, including null, is unequal.
       if(other instanceof BooleanLiteral)
       {
       
           BooleanLiteral otherLiteral = (BooleanLiteral)other;
           equal = this.literal_ == otherLiteral.literal_;
       }
       return equal;
   }
}
