package solberel.util;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * JNDI helpers.
 */
public class ContextUtil {

  /** Binds the object under the name, replacing any binding and creating missing subcontexts. */
  public static void rebind(Context ctx, String name, Object o) throws NamingException {
    // Parsed in the context's own syntax; "service/x" gives two components.
    Name n = ctx.getNameParser("").parse(name);
    Context c = ctx;
    // Every component but the last is a subcontext. An existing non-context binding there fails
    // the cast.
    for (int i = 0; i < n.size() - 1; i++) {
      try {
        c = (Context) c.lookup(n.get(i));
      } catch (NameNotFoundException e) {
        c = c.createSubcontext(n.get(i));
      }
    }
    // The name needs at least one component; an empty name fails here.
    c.rebind(n.get(n.size() - 1), o);
  }
}
