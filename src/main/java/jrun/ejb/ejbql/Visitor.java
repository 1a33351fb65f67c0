package jrun.ejb.ejbql;

/**
 * Traverses the EJB QL abstract syntax tree; each node calls the method of its kind.
 */
public interface Visitor
{
   /**
    * Adding a method here obliges every implementing class to define it.
    */
   void visitLiteral(Literal literal);

   void visitSymbol(Symbol symbol);

   void visitIdentificationVar(IdentificationVar var);

   void visitAbstractSchemaName(AbstractSchemaName name);

   void visitNavigationExpression(NavigationExpression expression);

   void visitOperatorExpression(OperatorExpression expression);

   void visitInputParameter(InputParameter parameter);
}
