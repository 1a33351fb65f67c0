package jrun.jms.core.config;

/**
 * Thrown when problems occur while the <code>ConfigurationManagerService</code> initializes.
 */
public class ConfigurationFileException extends Exception {
  /**
   * Raised when the configuration file is missing or cannot be parsed.
   */
  public ConfigurationFileException() {
    super();
  }

  public ConfigurationFileException(String reason) {
    super(reason);
  }
}
