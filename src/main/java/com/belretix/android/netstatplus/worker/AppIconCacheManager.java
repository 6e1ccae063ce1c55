/*
 * Bundles the icon cache, the worker that loads icons into it and the single background thread
 * that runs the worker; the constructor starts the thread. Lookups go through asyncGet to the
 * worker.
 */
package com.belretix.android.netstatplus.worker;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.belretix.android.netstatplus.io.IOUtils;

import java.io.Closeable;

public class AppIconCacheManager implements Closeable {
  private final AppIconCache cache = new AppIconCache();
  private final AppIconCacheWorker worker;
  private final BackgroundWorkerThread workerThread;


  public AppIconCacheManager(PackageManager packageManager) {
    worker = new AppIconCacheWorker(cache, packageManager);
    workerThread = new BackgroundWorkerThread(worker);
    workerThread.start();
  }


  @Override
  public void close() {
    // The thread is stopped first, waiting up to 30 seconds, before the worker and cache are
    // closed.
    IOUtils.closeQuietly(workerThread);
    IOUtils.closeQuietly(worker);
    IOUtils.closeQuietly(cache);
  }


  public AppIconCache cache() {
    return cache;
  }


  public boolean asyncGet(String packageName, CompletionListener<Drawable> onCompletionListener) {
    return worker.asyncGet(packageName, onCompletionListener);
  }


  public void cancelAllTasks() {
    this.worker.cancelAllTasks();
  }


  /**
   * Interrupts the worker thread without waiting; queued requests are left unprocessed.
   */
  public void shutdownNow() {
    this.workerThread.shutdownNow();
  }
}
