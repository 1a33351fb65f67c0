package solberel.util;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

/**
 * Property helpers: ${name} substitution and extraction of the children of a key prefix.
 */
public class PropertiesUtil {

  /**
   * Replaces each ${name} in the value by the variable of that name, looked up in vars (if
   * given) and then in props. Unknown variables and an unclosed "${" stay as they are.
   */
  public static String expandDynamicVariables(String value, Map vars, Properties props) {
    if (value == null)
      return null;
    StringBuffer sb = new StringBuffer();
    int from = 0;
    // Scanning resumes after the last replacement, so a substituted value is never expanded again.
    for (int start; (start = value.indexOf("${", from)) >= 0;) {
      // The first '}' closes the name, so "${a${b}}" looks up the name "a${b".
      int end = value.indexOf('}', start + 2);
      if (end < 0)
        break;
      String name = value.substring(start + 2, end);
      Object var = vars == null ? null : vars.get(name);
      if (var == null && props != null)
        var = props.getProperty(name);
      // Vars take precedence over props; an unknown name is copied back with its "${" and "}".
      sb.append(value, from, start).append(var != null ? var : value.substring(start, end + 1));
      from = end + 1;
    }
    return sb.append(value.substring(from)).toString();
  }

  /**
   * Returns the properties whose keys begin with prefix + ".", keyed by the rest of the key,
   * in the order the source lists them.
   */
  public static OrderedProperties getChildren(Properties props, String prefix) {
    OrderedProperties children = new OrderedProperties();
    String start = prefix + ".";
    // With an OrderedProperties source the keys come in put order. Under prefix "db",
    // "db.pool.size" becomes "pool.size" and "db" itself is skipped.
    for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      if (key.startsWith(start))
        children.setProperty(key.substring(start.length()), props.getProperty(key));
    }
    return children;
  }
}
