/*
 * Null-safe equality check: two nulls match; otherwise equals() decides.
 */
package com.belretix.android.netstatplus.util;

public class EqualsUtils {
  public static boolean areEqual(Object o1, Object o2) {
    return o1 == null ? o2 == null : (o2 != null && o1.equals(o2));
  }
}
