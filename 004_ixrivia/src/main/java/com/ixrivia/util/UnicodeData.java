package com.ixrivia.util;

import java.text.Normalizer;

/**
 * Character data from the Unicode database.
 */
public class UnicodeData {
  /**
   * Maps each ligature character (one whose Unicode name holds "LIGATURE"
   * and which has a compatibility decomposition into several characters,
   * such as U+FB01 to "fi") to its decomposition, a char[].
   */
  public static final UnicodeTable LIGATURES = new UnicodeTable();

  static {
    for (int c = 0; c != 0x10000; c++) {
      String name = Character.getName(c);
      if (name != null && name.indexOf("LIGATURE") != -1) {
        String d = Normalizer.normalize(String.valueOf((char)c), Normalizer.Form.NFKD);
        if (d.length() > 1)
          LIGATURES.put((char)c, d.toCharArray());
      }
    }
  }
}
