package solberel.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in insertion order and can be read by position.
 */
public class OrderedHashMap extends LinkedHashMap {

  public Iterator keys() {
    return keySet().iterator();
  }

  /** The value of the index-th entry put. */
  public Object get(int index) {
    // Walks from the first value on each call; an index at or past size() throws
    // NoSuchElementException, and a negative one gives the first value.
    Iterator i = values().iterator();
    for (int n = 0; n < index; n++)
      i.next();
    return i.next();
  }
}
