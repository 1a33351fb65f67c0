package solberel.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the message of an exception that keeps its details in public fields: the message with
 * the key of the exception's simple class name, given the values of those fields in the order
 * they are declared.
 */
public class ReflectionMessageException {

  public static String getMessage(Throwable t) {
    Class c = t.getClass();
    List args = new ArrayList();
    // Only fields declared on the exception's own class count; inherited ones are not arguments.
    Field[] fields = c.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      int m = fields[i].getModifiers();
      if (Modifier.isPublic(m) && !Modifier.isStatic(m)) {
        try {
          args.add(fields[i].get(t));
        } catch (IllegalAccessException e) {
          // An unreadable field still takes a slot, so later arguments keep their positions.
          args.add(null);
        }
      }
    }
    String name = c.getName();
    // Cuts after the last '.' or '$', so "pkg.Outer$Inner" gives the key "Inner".
    return RB.getString(c, name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1), args.toArray());
  }
}
