/*
 * Bounds-checked array read; null array or bad index yields the default.
 */
package com.belretix.android.netstatplus.util;

public class SafeArrayUtils {
  public static <V> V get(final V[] array, final int idx, final V defaultValue) {
    if (array == null || idx < 0 || idx >= array.length) {
      return defaultValue;
    }
    return array[idx];
  }
}
