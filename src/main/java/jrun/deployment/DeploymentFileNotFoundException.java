package jrun.deployment;

/**
 * A module or descriptor that a deployment needs is not there.
 */
public class DeploymentFileNotFoundException extends DeploymentException {

  /**
   * The message is the missing path, for example META-INF/application.xml.
   */
  public DeploymentFileNotFoundException(String message) {
    super(message);
  }
}
