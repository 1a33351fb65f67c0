package jrun.ejb.ejbql;

import java.util.Iterator;

/**
 * An identification variable declared over a collection valued
 * navigation expression.
 */
public class CollectionIdentificationVar
   extends IdentificationVar
{
   /**
    * Constructs a CollectionIdentificationVar.
    *
    * @param expression A NavigationExpression which resolves to a collection-valued cmr field.
    */
   public CollectionIdentificationVar(String name, NavigationExpression expression) 
   {
      super(name, expression);
   }
   
   public String getTableName() {
       NavigationExpression navigationExpr = getNavigationExpression();
       Expression lastNavExpr = navigationExpr.getLastExpression();
       // The table comes from the last step of the navigation path. That step must be a Symbol or
       // the cast fails.
       return ((Symbol)lastNavExpr).getTableName();
   }
   
    public Iterator getFieldNames() {
         NavigationExpression navigationExpr = getNavigationExpression();
         // The last step must be a CmrField. The names are the sink's primary key fields, not the
         // CMR field name.
         CmrField lastNavExpr = (CmrField)navigationExpr.getLastExpression();
         return lastNavExpr.getSinkPrimaryKeyFieldNames();
   }
   
   //--IdentificationVar specializations
   public boolean isCollectionIdentVar() {
      return true;
   }      
   
   public NavigationExpression getNavigationExpression() {
      // The expression given to the constructor is assumed to be a NavigationExpression.
      return (NavigationExpression)getExpression();
   }
   
   public AbstractSchemaName getAbstractSchemaName() {
      return getNavigationExpression().getAbstractSchemaName();
   }
}
