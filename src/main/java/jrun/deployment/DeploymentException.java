/*
 * Carries a deployment failure whose text grows as callers add context; getMessage joins the base
 * message with every added line.
 */
package jrun.deployment;

/**
 * Failure to deploy a module; messages added on the way up give the context.
 */
public class DeploymentException extends Exception {

  private StringBuffer messages = new StringBuffer();

  public DeploymentException() {
  }

  public DeploymentException(String message) {
    super(message);
  }

  public DeploymentException(Throwable cause) {
    super(String.valueOf(cause), cause);
  }

  public DeploymentException(String message, Throwable cause) {
    super(message, cause);
  }

  public void addMessage(String message) {
    messages.append(System.getProperty("line.separator")).append(message);
  }

  /**
   * Without a base message the result starts with a separator, e.g. "" then newline and the added
   * line.
   */
  public String getMessage() {
    String m = super.getMessage();
    return messages.length() == 0 ? m : (m == null ? "" : m) + messages;
  }
}
