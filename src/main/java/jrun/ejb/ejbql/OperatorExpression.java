package jrun.ejb.ejbql;

import java.util.List;

/**
 * An operator (AND, =, LIKE, IS EMPTY, a function ...) applied to its operands.
 */
public interface OperatorExpression
   extends Expression
{
   /**
    * Negated forms start with "NOT ", as in NOT LIKE.
    */
   String getOperator();

   /** The operand Expressions, in the order written. */
   List getOperands();
}
