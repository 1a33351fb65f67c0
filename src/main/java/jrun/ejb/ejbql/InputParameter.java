package jrun.ejb.ejbql;

/**
 * An input parameter ?n: the n-th argument of the query method.
 */
public class InputParameter
   extends ExpressionBase
{
   private int index;
   private EjbQLQuery query;

   public InputParameter(int index, EjbQLQuery query) {
      this.index = index;
      this.query = query;
   }

   /** 1 for the first argument. */
   public int getIndex() {
      return index;
   }

   /** The type of the method's argument, once the query method's types are known. */
   public String getJavaType() {
      Class[] types = query.getQueryMetaData().getQueryMethodMetaData().getParameterTypes();
      // The index is 1-based, so ?2 reads types[1]; unknown types, or a number beyond the method's
      // arity, give null.
      return types == null || index > types.length ? null : types[index - 1].getName();
   }

   public void accept(Visitor visitor) {
      visitor.visitInputParameter(this);
   }

   public String toString() {
      return EjbQLConstants.INPUT_PARAM_INDICATOR + index;
   }

   public String toSql() {
      // The indicator alone without its number; SQLGenerator records the number separately in
      // binding order.
      return EjbQLConstants.INPUT_PARAM_INDICATOR;
   }
}
