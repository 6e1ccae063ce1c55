/*
 * Splits on whitespace into a caller-supplied collection, capped at maxTokens.
 */
package com.belretix.android.netstatplus.util;

import java.util.Collection;
import java.util.StringTokenizer;

public class StringSplitUtils {
  public static int splitByWhiteSpaces(String s, Collection<String> out, final int maxTokens) {
    out.clear();

    final StringTokenizer tokenizer = new StringTokenizer(s);
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      out.add(token);
      // Checked after adding, so a non-blank string yields at least one token even when maxTokens
      // is 0.
      if (out.size() >= maxTokens) {
        break;
      }
    }
    return out.size();
  }
}
