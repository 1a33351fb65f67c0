package solberel.logger;

/**
 * Hands out the server's loggers. The level of the default logger comes from the
 * system property "solberel.logger.level" (error, warning, info, debug or metrics; info by default).
 */
public class LoggerService {

  private static Logger defaultLogger;

  public static synchronized Logger createDefaultLogger() {
    // The level is read once, on first use; later changes to the property do not reach this
    // logger.
    if (defaultLogger == null)
      defaultLogger = new Logger(levelOf(System.getProperty("solberel.logger.level", "info")), System.err);
    return defaultLogger;
  }

  static int levelOf(String name) {
    String[] names = {"error", "warning", "info", "debug", "metrics"};
    // Case is ignored, so "DEBUG" works.
    for (int i = 0; i < names.length; i++)
      if (names[i].equalsIgnoreCase(name))
        return i;
    // An unknown name gives info rather than failing.
    return Logger.INFO;
  }
}
