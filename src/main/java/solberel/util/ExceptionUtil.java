package solberel.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into text.
 */
public class ExceptionUtil {

  /** The stack trace of t, one frame a line. */
  public static String toString(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // Includes the "Caused by" chain of getCause.
    t.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }

  /** The stack trace of e, followed by that of its root cause if it wraps one of its own. */
  public static String exceptionToString(Exception e) {
    String s = toString(e);
    if (e instanceof ExceptionWrapper) {
      Throwable root = ((ExceptionWrapper) e).getRootCause();
      // Skips a root that the trace above already printed: e itself or its direct cause.
      if (root != null && root != e && root != e.getCause())
        s += "Root cause: " + toString(root);
    }
    return s;
  }
}
