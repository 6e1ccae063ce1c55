/*
 * Three-way comparisons for ints and for byte arrays read as unsigned.
 */
package com.belretix.android.netstatplus.util;

public class SortUtils {
  public static int compareInt(final int a, final int b) {
    return a > b ? 1 : a < b ? -1 : 0;
  }

  /**
   * Lexicographic on unsigned values: {1, 0xFF} sorts after {1, 2} since 255 > 2; when one array
   * is a prefix of the other, the shorter sorts first.
   */
  public static int compareUnsignedBytes(final byte[] a, final byte[] b) {
    final int len = Math.min(a.length, b.length);
    for (int i = 0; i < len; ++i) {
      int x = a[i] & 0xff;
      int y = b[i] & 0xff;
      int status = SortUtils.compareInt(x, y);
      if (status != 0) {
        return status;
      }
    }
    return SortUtils.compareInt(a.length, b.length);
  }
}
