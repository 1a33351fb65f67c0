package jrun.ejb.ejbql;

/**
 * Defaults for the expression nodes: neither a CMP nor a CMR field, no known Java type.
 */
public abstract class ExpressionBase
   implements Expression
{
   /**
    * Neither kind of field by default; only the field subclasses answer true.
    */
   public boolean isCmpField() {
      return false;
   }

   public boolean isCmrField() {
      return false;
   }

   /**
    * Null means the type is not known; subclasses that know it override this.
    */
   public String getJavaType() {
      return null;
   }
}
