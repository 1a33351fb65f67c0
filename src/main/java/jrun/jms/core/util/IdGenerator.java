/*
 * Returns the string form of a new java.rmi.server.UID as an identifier.
 */
package jrun.jms.core.util;

import java.rmi.server.UID;

public class IdGenerator {
  public static String generate() {
    return new UID().toString();
  }
}
