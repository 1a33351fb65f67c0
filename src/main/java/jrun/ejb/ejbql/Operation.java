package jrun.ejb.ejbql;

import java.util.Arrays;
import java.util.List;

/**
 * An operator applied to operands: AND, OR, NOT, the comparisons, the arithmetic operators,
 * BETWEEN, IN, LIKE, IS NULL, IS EMPTY, MEMBER OF and the functions (CONCAT, SUBSTRING, LOCATE,
 * LENGTH, ABS, SQRT). A negated BETWEEN, IN, LIKE, IS NULL, IS EMPTY or MEMBER OF is written
 * with "NOT " before the operator.
 */
public class Operation
   extends ExpressionBase
   implements ConditionalExpression
{
   private String operator;
   private List operands;

   public Operation(String operator, Expression[] operands) {
      this.operator = operator;
      // Arrays.asList gives a fixed-size view over the array, so operands cannot be added or
      // removed later.
      this.operands = Arrays.asList(operands);
   }

   public String getOperator() {
      return operator;
   }

   public List getOperands() {
      return operands;
   }

   public Expression getOperand(int i) {
      return (Expression) operands.get(i);
   }

   public void accept(Visitor visitor) {
      visitor.visitOperatorExpression(this);
   }

   public String toString() {
      // The operator followed by the list's bracketed form, for example AND[x, y]; meant for
      // messages.
      return operator + operands;
   }

   public String toSql() {
      return toString();
   }
}
