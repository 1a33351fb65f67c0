package solberel.util;

/**
 * The server's messages. No message texts are shipped: a message is its key followed by its
 * arguments, which callers log or throw as they are.
 */
public class RB {

  public static String getString(Object owner, String key, Object... args) {
    StringBuffer sb = new StringBuffer(key);
    // getString(o, "K", 1, 2) gives "K: 1, 2"; with no arguments it gives just "K".
    for (int i = 0; i < args.length; i++)
      sb.append(i == 0 ? ": " : ", ").append(args[i]);
    return sb.toString();
  }
}
