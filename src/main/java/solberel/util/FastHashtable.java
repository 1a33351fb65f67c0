package solberel.util;

import java.util.Hashtable;

/**
 * The Hashtable the server uses for small tables.
 */
public class FastHashtable extends Hashtable {

  public FastHashtable(int initialCapacity) {
    // Synchronised like any Hashtable; null keys and values are rejected.
    super(initialCapacity);
  }
}
