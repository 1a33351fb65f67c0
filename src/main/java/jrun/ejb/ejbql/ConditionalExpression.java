package jrun.ejb.ejbql;

/** 
 * An expression usable as a WHERE clause condition.
 */
public interface ConditionalExpression
   extends OperatorExpression
{   
}
