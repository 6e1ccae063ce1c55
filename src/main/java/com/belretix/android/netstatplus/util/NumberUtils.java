/*
 * Parses a decimal int, returning the default for null, empty, malformed or overflowing text such
 * as "12x" or "3000000000".
 */
package com.belretix.android.netstatplus.util;

public class NumberUtils {
  public static int toInt(final String s, final int defaultValue) {
    if (s == null || s.isEmpty()) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
