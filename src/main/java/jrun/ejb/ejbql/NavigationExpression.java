package jrun.ejb.ejbql;

import java.util.ArrayList;
import java.util.List;

/**
 * A path expression: an identification variable followed by CMR fields and at most a last CMP
 * field (o.customer.name). A path that does not resolve keeps the name that failed and the
 * abstract schema it was looked up in, for the {@link ValidatingVisitor} to report.
 */
public class NavigationExpression
   extends ExpressionBase
{
   private String path;
   private IdentificationVar root;
   /**
    * Filled in path order by addStep; the root variable is not one of the steps.
    */
   private List steps = new ArrayList();
   private String unresolvedName;
   private String unresolvedScope;

   public NavigationExpression(String path, IdentificationVar root) {
      this.path = path;
      this.root = root;
   }

   public String getPath() {
      return path;
   }

   /** The identification variable the path starts from, null if it is not declared. */
   public IdentificationVar getRoot() {
      return root;
   }

   /** The CmpField and CmrField steps after the variable. */
   public List getSteps() {
      return steps;
   }

   public void addStep(Symbol step) {
      steps.add(step);
   }

   public Expression getLastExpression() {
      // With no steps the path is the variable itself, so its type and SQL come from the root,
      // which may be null.
      return steps.isEmpty() ? (Expression) root : (Expression) steps.get(steps.size() - 1);
   }

   public void setUnresolved(String name, String scope) {
      this.unresolvedName = name;
      this.unresolvedScope = scope;
   }

   public String getUnresolvedName() {
      return unresolvedName;
   }

   public String getUnresolvedScope() {
      return unresolvedScope;
   }

   /** The abstract schema the path leads to, through its last CMR field. */
   public AbstractSchemaName getAbstractSchemaName() {
      Expression last = getLastExpression();
      if (last instanceof CmrField) {
         CmrField cmr = (CmrField) last;
         // A new AbstractSchemaName on each call, named after the CMR field's target and carrying
         // the related entity's metadata.
         return new AbstractSchemaName(cmr.getTargetName(), cmr.getSinkEntityMetaData());
      }
      // A path ending in a CMP field, or with no CMR field at all, gives the root's schema, not
      // the field's.
      return root == null ? null : root.getAbstractSchemaName();
   }

   public String getJavaType() {
      Expression last = getLastExpression();
      return last == null ? null : last.getJavaType();
   }

   public void accept(Visitor visitor) {
      visitor.visitNavigationExpression(this);
   }

   public String toString() {
      return path;
   }

   public String toSql() {
      // Only the last step's SQL, without the joins the earlier steps need.
      return getLastExpression().toSql();
   }
}
