/*
 * Objects that carry a numeric id, also available as a string, and that can be serialized.
 */
package jrun.jms.core;

import java.io.Serializable;

public interface Identifiable extends Serializable {
  long getId();
  String getIdAsString();
}
