/*
 * Keeps a LinkedHashMap beside the Properties table, changed by the same put, remove and clear,
 * and answers key and entry listings from it so they follow insertion order.
 */
package solberel.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Properties that list their keys in the order they were put (or loaded from a file).
 */
public class OrderedProperties extends java.util.Properties {

  private final Map order = new LinkedHashMap();

  public synchronized Object put(Object key, Object value) {
    // Putting an existing key again keeps its first position and only updates the value.
    order.put(key, value);
    return super.put(key, value);
  }

  public synchronized Object remove(Object key) {
    order.remove(key);
    return super.remove(key);
  }

  public synchronized void clear() {
    order.clear();
    super.clear();
  }

  public synchronized Enumeration keys() {
    // Copied, so the enumeration is unaffected by later puts and removes.
    return Collections.enumeration(new ArrayList(order.keySet()));
  }

  public Enumeration propertyNames() {
    return keys();
  }

  public Set keySet() {
    return Collections.unmodifiableSet(order.keySet());
  }

  public Set entrySet() {
    return Collections.unmodifiableMap(order).entrySet();
  }
}
