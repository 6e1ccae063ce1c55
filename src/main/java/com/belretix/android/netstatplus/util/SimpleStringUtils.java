/*
 * String helpers: a null-or-empty test and a linear search of a string array.
 */
package com.belretix.android.netstatplus.util;

public class SimpleStringUtils {
  public static boolean isNullOrEmpty(CharSequence s) {
    return s == null || s.length() == 0;
  }

  public static boolean contains(final String[] strArray, final String str) {
    if (strArray == null) {
      return false;
    }
    for (String s : strArray) {
      // areEqual lets a null str match a null element.
      if (EqualsUtils.areEqual(s, str)) {
        return true;
      }
    }
    return false;
  }
}
