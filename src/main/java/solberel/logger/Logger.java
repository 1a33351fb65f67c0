/*
 * Drops each message whose severity is above the current level, and writes every other message as
 * one timestamped, labelled line, followed by the stack trace when a throwable is given. Every
 * logXxx overload passes its fixed severity to log. The isXxxEnabled checks use the same
 * comparison, so callers can skip building messages that would be dropped.
 */
package solberel.logger;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the server's messages, with a level, to a stream (standard error by default).
 * Levels are cumulative: ERROR shows errors only, METRICS shows everything.
 */
public class Logger {

  /**
   * Severities are also indexes into LABELS, so their order must match it.
   */
  public static final int ERROR = 0;
  public static final int WARNING = 1;
  public static final int INFO = 2;
  public static final int DEBUG = 3;
  public static final int METRICS = 4;

  private static final String[] LABELS = {"error", "warning", "info", "debug", "metrics"};

  private int level;
  private PrintStream out;

  public Logger(int level, PrintStream out) {
    this.level = level;
    this.out = out;
  }

  public int getLevel() { return level; }

  public void setLevel(int level) { this.level = level; }

  /**
   * This is true for any level of ERROR or above, since ERROR is 0.
   */
  public boolean isErrorEnabled() { return level >= ERROR; }
  public boolean isWarningEnabled() { return level >= WARNING; }
  public boolean isInfoEnabled() { return level >= INFO; }
  public boolean isDebugEnabled() { return level >= DEBUG; }
  public boolean isMetricsEnabled() { return level >= METRICS; }

  public void logError(String message) { log(ERROR, message, null); }
  public void logError(Throwable t) { log(ERROR, String.valueOf(t), t); }
  public void logError(String message, Throwable t) { log(ERROR, message, t); }
  public void logWarning(String message) { log(WARNING, message, null); }
  public void logWarning(String message, Throwable t) { log(WARNING, message, t); }
  public void logInfo(String message) { log(INFO, message, null); }
  public void logDebug(String message) { log(DEBUG, message, null); }
  public void logDebug(String message, Throwable t) { log(DEBUG, message, t); }
  public void logMetrics(String message) { log(METRICS, message, null); }

  protected void log(int severity, String message, Throwable t) {
    // A higher level is more verbose. At level INFO (2), a debug message (3) fails this test and
    // is dropped.
    if (severity > level)
      return;
    // A new formatter is made on each call, so no formatter instance is shared between threads.
    String stamp = new SimpleDateFormat("MM/dd HH:mm:ss").format(new Date());
    // Locking the stream keeps a message and its stack trace together among callers that lock the
    // same stream.
    synchronized (out) {
      out.println(stamp + " " + LABELS[severity] + " " + message);
      if (t != null)
        t.printStackTrace(out);
    }
  }
}
