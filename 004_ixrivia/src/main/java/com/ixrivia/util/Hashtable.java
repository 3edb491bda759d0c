package com.ixrivia.util;

/**
 * The hash table used throughout the program; clone() keeps this class.
 * Putting a null value removes the key: callers copy settings that may be absent
 * (FontCatalog's font properties) and read them back as null.
 */

public class Hashtable extends java.util.Hashtable {
  public synchronized Object put(Object key, Object value) {
    return value == null ? remove(key) : super.put(key, value);
  }
}
