/*
 * Maps each char to an object through two levels: the high byte selects a 0x100-slot Array,
 * created on first put, and the low byte indexes within it.
 */
package com.ixrivia.util;

public class UnicodeTable {

  public Array ranges = new Array(0x100);

  public void put(char key, Object obj) {
    int hbyte = (key >> 8) & 0xFF;
    int lowbyte = key & 0xFF;
    Array r = (Array)ranges.get(hbyte);
    if (r == null) {
      r = new Array(0x100);
      ranges.put(hbyte, r);
    }
    r.put(lowbyte, obj);
  }

  public Object get(char key) {
    Array r = (Array)ranges.get((key >> 8) & 0xFF);
    return  (r == null) ? null : r.get(key & 0xFF);
  }
}
