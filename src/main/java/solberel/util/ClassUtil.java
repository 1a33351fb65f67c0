package solberel.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public class ClassUtil {

  /**
   * The public method of that name whose parameters accept the given types: the exact match if
   * there is one, else the first whose parameter types are assignable from them; null if none.
   */
  public static Method findMethod(Class c, String name, Class[] types) {
    try {
      // getMethod throws when there is no exact match; that case falls through to the search
      // below.
      return c.getMethod(name, types);
    } catch (NoSuchMethodException e) {
    }
    Method[] methods = c.getMethods();
    for (int i = 0; i < methods.length; i++) {
      Class[] params = methods[i].getParameterTypes();
      // getMethods has no set order, so with overloads that fit equally the choice can differ.
      if (!methods[i].getName().equals(name) || params.length != types.length)
        continue;
      int j = 0;
      // isAssignableFrom does no boxing: Integer.class does not match an int parameter. No element
      // of types may be null.
      while (j < params.length && params[j].isAssignableFrom(types[j]))
        j++;
      if (j == params.length)
        return methods[i];
    }
    return null;
  }

  /** The field of that name declared by the class or a superclass, whatever its access; or null. */
  public static Field getField(Class c, String name) {
    // The most derived declaration wins, so a shadowing field hides the superclass's.
    for (; c != null; c = c.getSuperclass()) {
      try {
        return c.getDeclaredField(name);
      } catch (NoSuchFieldException e) {
      }
    }
    return null;
  }

  /** The source spelling of an array type, e.g. "int[][]" for int[][].class. */
  public static String getArrayClassType(Class c) {
    StringBuffer dims = new StringBuffer();
    for (; c.isArray(); c = c.getComponentType())
      dims.append("[]");
    // Nested names turn '$' into '.'. Example: String[][].class gives "java.lang.String[][]".
    return c.getName().replace('$', '.') + dims;
  }
}
