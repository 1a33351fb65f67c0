package jrun.ejb.ejbql;

/**
 * Base of the visitors that turn a validated query into something to run, such as
 * {@link SQLGenerator}.
 */
public abstract class GeneratorVisitor
   implements Visitor
{
   protected EjbQLQuery query;

   /**
    * Must be called before generate, which reads the query set here.
    */
   public void init(EjbQLQuery query) {
      this.query = query;
   }

   public abstract Object generate() throws Exception;
}
