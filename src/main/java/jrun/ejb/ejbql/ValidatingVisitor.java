/*
 * validate() visits the declarations, then the select, then the WHERE tree, and every visit method
 * adds errors to the shared errors list. collectionAllowed is set only around the visit of an
 * operand where a collection path is legal and is cleared right afterwards, so
 * visitNavigationExpression can tell the context it is in. Each error is checked after any earlier
 * failures on the same path, and an unresolved path is reported once, by its resolution error.
 */
package jrun.ejb.ejbql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jrun.ejb.metadata.EntityMetaData;

/**
 * Checks a parsed query against the abstract schemas of the jar: every schema name, variable
 * and path resolves, paths navigate only through single valued CMR fields, collection valued
 * paths appear only in IN, IS EMPTY and MEMBER OF, input parameters exist in the query method,
 * and a finder selects OBJECT of its own entity. Collects all errors instead of stopping at the
 * first.
 */
public class ValidatingVisitor
   implements Visitor
{
   private EjbQLQuery query;
   private List errors;
   /** Set while visiting the operand of IS EMPTY or MEMBER OF, where a collection path belongs. */
   private boolean collectionAllowed;

   public ValidatingVisitor(EjbQLQuery query) {
      this.query = query;
   }

   /**
    * @return the errors found, as Throwables; empty when the query is valid.
    */
   public List validate(EjbQLQuery query) {
      this.query = query;
      errors = new ArrayList();
      Set names = new HashSet();
      for (Iterator iter = query.getDeclarations().iterator(); iter.hasNext(); ) {
         IdentificationVar var = (IdentificationVar) iter.next();
         // Names are compared after upper-casing, so o and O clash. A duplicate is still checked
         // further.
         if (!names.add(var.getName().toUpperCase())) {
            error("Identification variable '" + var.getName() + "' is declared more than once");
         }
         if (var.isCollectionIdentVar()) {
            NavigationExpression collection = ((CollectionIdentificationVar) var).getNavigationExpression();
            // The flag lets the IN(...) path pass its own visit. The collection check that follows
            // applies only to a resolved path, so an unresolved one is not reported twice.
            collectionAllowed = true;
            collection.accept(this);
            collectionAllowed = false;
            if (isResolved(collection) && !isCollection(collection)) {
               error("'" + collection + "' in IN(" + collection + ") is not a collection valued CMR field");
            }
         } else {
            // A range variable needs a known schema.
            var.getAbstractSchemaName().accept(this);
         }
      }

      Expression select = query.getSelect();
      // The select is visited with the flag off, so selecting a collection path is an error.
      select.accept(this);
      if (query.isFinder()) {
         EntityMetaData selected = select instanceof IdentificationVar ? ((IdentificationVar) select).getEntityMetaData() : null;
         // An error when the select is not OBJECT, or when the variable's entity is known and is
         // not the finder's own. An unknown entity is left to the schema error.
         if (!query.isObjectSelect() || (selected != null && selected != query.getEntityMetaData())) {
            error("The finder " + query.getMethodName() + " must select OBJECT of abstract schema '"
               + query.getEntityMetaData().getAbstractSchemaName() + "'");
         }
      } else if (query.isObjectSelect() && !(select instanceof IdentificationVar)) {
         error("OBJECT(" + select + ") needs an identification variable");
      }

      if (query.getWhere() != null) {
         query.getWhere().accept(this);
      }
      return errors;
   }

   private void error(String message) {
      // Wrapped in an Exception so that the returned list holds Throwables.
      errors.add(new Exception(message));
   }

   private static boolean isResolved(NavigationExpression path) {
      // Resolved means the variable is declared and every name along the path was found.
      return path.getRoot() != null && path.getUnresolvedName() == null;
   }

   private static boolean isCollection(NavigationExpression path) {
      Expression last = path.getLastExpression();
      return last instanceof CmrField && ((CmrField) last).isCollectionValued();
   }

   //--Visitor

   public void visitLiteral(Literal literal) {
   }

   public void visitSymbol(Symbol symbol) {
   }

   public void visitIdentificationVar(IdentificationVar var) {
   }

   public void visitAbstractSchemaName(AbstractSchemaName name) {
      if (name.getEntityMetaData() == null) {
         error("Unknown abstract schema name '" + name.getName() + "'");
      }
   }

   public void visitNavigationExpression(NavigationExpression path) {
      // With no root, unresolvedName holds the variable name; returning skips the step checks,
      // which need a root.
      if (path.getRoot() == null) {
         error("Identification variable '" + path.getUnresolvedName() + "' of '" + path + "' is not declared");
         return;
      }
      List steps = path.getSteps();
      // Only the steps before the last are checked, and the first bad one ends the check. Anything
      // that is not a CMP field is cast to CmrField.
      for (int i = 0; i < steps.size() - 1; i++) {
         Symbol step = (Symbol) steps.get(i);
         if (step.isCmpField()) {
            error("Cannot navigate through CMP field '" + step.getName() + "' in '" + path + "'");
            return;
         }
         if (((CmrField) step).isCollectionValued()) {
            error("Cannot navigate through collection valued CMR field '" + step.getName() + "' in '" + path + "'");
            return;
         }
      }
      // With no scope but with steps, the error names the last step that resolved as a CMP field
      // the path tried to go past. With a scope, the missing name is reported against that schema.
      if (path.getUnresolvedName() != null) {
         if (path.getUnresolvedScope() == null) {
            // no scope and no step: the variable's schema is unknown, reported with the FROM clause
            if (!steps.isEmpty())
            error("Cannot navigate through CMP field '" + ((Symbol) path.getLastExpression()).getName() + "' in '" + path + "'");
         } else {
            error("'" + path.getUnresolvedName() + "' is not a CMP or CMR field of abstract schema '"
               + path.getUnresolvedScope() + "' in '" + path + "'");
         }
         return;
      }
      // A resolved collection path is an error anywhere the flag is off.
      if (!collectionAllowed && isCollection(path)) {
         error("The collection valued path '" + path + "' may only be used in IN, IS EMPTY or MEMBER OF");
      }
   }

   public void visitOperatorExpression(OperatorExpression expression) {
      String operator = expression.getOperator();
      List operands = expression.getOperands();
      for (int i = 0; i < operands.size(); i++) {
         // endsWith also matches the negated forms: operand 0 of IS [NOT] EMPTY and operand 1 of
         // [NOT] MEMBER OF.
         boolean collection = (operator.endsWith("IS EMPTY") && i == 0) || (operator.endsWith("MEMBER OF") && i == 1);
         Expression operand = (Expression) operands.get(i);
         collectionAllowed = collection;
         operand.accept(this);
         collectionAllowed = false;
         // An error when the collection slot holds something other than a path, or a resolved path
         // that is not a collection. An unresolved path was already reported.
         if (collection && !(operand instanceof NavigationExpression && (!isResolved((NavigationExpression) operand)
               || isCollection((NavigationExpression) operand)))) {
            error("'" + operand + "' in " + operator + " is not a collection valued path");
         }
      }
   }

   public void visitInputParameter(InputParameter parameter) {
      Class[] types = query.getQueryMetaData().getQueryMethodMetaData().getParameterTypes();
      // An index below 1 is always an error; the upper bound is checked only when the parameter
      // types are known. For example, ?3 against two arguments ends with "which has 2".
      if (parameter.getIndex() < 1 || (types != null && parameter.getIndex() > types.length)) {
         error("Input parameter " + parameter + " is not a parameter of " + query.getMethodName()
            + (types == null ? "" : ", which has " + types.length));
      }
   }
}
