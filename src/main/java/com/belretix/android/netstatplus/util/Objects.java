/*
 * Returns the object unchanged, or throws NullPointerException with the message when it is null.
 */
package com.belretix.android.netstatplus.util;

public class Objects {
  public static <T> T requireNonNull(final T obj, final String message) {
    if (obj == null) {
      throw new NullPointerException(message);
    }
    return obj;
  }
}
