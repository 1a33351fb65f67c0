/*
 * Defines one shared error-code string for dropped server connections.
 */
package jrun.jms.core.client;

public interface JmsErrorCodes {
  public static final String CONNECTION_TO_SERVER_DROPPED =
    "connection_to_server_dropped";
}
