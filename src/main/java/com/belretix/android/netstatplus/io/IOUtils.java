package com.belretix.android.netstatplus.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
  /**
   * Close the given object, ignoring a null reference and any IOException it throws.
   *
   * @param closeable the object to close, or null
   */
  public static void closeQuietly(final Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // ignored
    }
  }
}
