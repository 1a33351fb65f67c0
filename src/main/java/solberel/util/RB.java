package solberel.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the server's messages. A key is looked up in the bundle "messages" of the owner's
 * package, then in those of its superclasses' packages; a key with no text comes back as the key
 * followed by its arguments.
 */
public class RB {

  public static String getString(Object owner, String key, Object... args) {
    Class c = owner instanceof Class ? (Class) owner : owner == null ? RB.class : owner.getClass();
    for (; c != null; c = c.getSuperclass()) {
      String pkg = c.getName().lastIndexOf('.') < 0 ? "" : c.getName().substring(0, c.getName().lastIndexOf('.') + 1);
      try {
        String text = ResourceBundle.getBundle(pkg + "messages", java.util.Locale.getDefault(), c.getClassLoader() == null
            ? RB.class.getClassLoader() : c.getClassLoader()).getString(key);
        return MessageFormat.format(text, args);
      } catch (MissingResourceException e) {
      }
    }
    StringBuffer sb = new StringBuffer(key);
    for (int i = 0; i < args.length; i++)
      sb.append(i == 0 ? ": " : ", ").append(args[i]);
    return sb.toString();
  }
}
