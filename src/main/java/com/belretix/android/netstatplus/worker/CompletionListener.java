/*
 * Callback for asyncGet results; the result passed may be null.
 */
package com.belretix.android.netstatplus.worker;

import java.util.EventListener;

public interface CompletionListener<V> extends EventListener {
  void onComplete(V result);
}
