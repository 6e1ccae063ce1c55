/*
 * Loads app icons from PackageManager one at a time on a worker thread and memoizes them in
 * AppIconCache. asyncGet answers cache hits at once on the caller's thread and otherwise queues a
 * request. loop takes requests off the queue, rechecks the cache, loads and caches the icon, then
 * calls the listener on the worker thread. The cache and PackageManager sit in AtomicReferences so
 * that close can drop them while the loop is running.
 */
package com.belretix.android.netstatplus.worker;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.belretix.android.netstatplus.util.CacheEntry;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

final class AppIconCacheWorker extends BackgroundWorker {
  private static final String LOG_TAG = AppIconCacheWorker.class.getSimpleName();
  private static final long INTERVAL_SLEEP_MILLIS = 103;

  private final AtomicReference<AppIconCache> cacheRef = new AtomicReference<AppIconCache>();
  private final AtomicReference<PackageManager> packageManagerRef = new AtomicReference<PackageManager>();
  private final LinkedBlockingQueue<WorkerItem> workerItemQueue = new LinkedBlockingQueue<WorkerItem>();


  public AppIconCacheWorker(final AppIconCache cache, final PackageManager packageManager) {
    cacheRef.set(cache);
    packageManagerRef.set(packageManager);
  }


  @Override
  public void close() {
    // Ends the run loop; a take() that is already blocked returns only when an item arrives or the
    // thread is interrupted by shutdownNow.
    this.setKeepRunning(false);
    workerItemQueue.clear();
    packageManagerRef.set(null);
    cacheRef.set(null);
  }


  public void cancelAllTasks() {
    workerItemQueue.clear();
  }


  /**
   * Returns true only when a request was queued; a cache hit calls the listener synchronously and
   * returns false.
   */
  public boolean asyncGet(String packageName, CompletionListener<Drawable> onCompletionListener) {
    if (packageName == null) {
      return false;
    }
    if (!this.isKeepRunning()) {
      return false;
    }
    final AppIconCache cache = cacheRef.get();
    if (cache != null) {
      CacheEntry<Drawable> iconCacheEntry = cache.get(packageName);
      if (iconCacheEntry != null) {
        this.callOnComplete(onCompletionListener, iconCacheEntry.get());
        return false;
      }

      WorkerItem workerItem = new WorkerItem();
      workerItem.packageName = packageName;
      workerItem.listener = onCompletionListener;
      return workerItemQueue.add(workerItem);
    }
    return false;
  }


  @Override
  protected void loop() throws InterruptedException {
    // This blocking method will slow down the worker thread until queue has an item, such that the thread never spins.
    WorkerItem workerItem = workerItemQueue.take();

    // After close, requests that are taken are dropped without calling their listener.
    final PackageManager packageManager = packageManagerRef.get();
    if (packageManager == null) {
      return;
    }

    AppIconCache cache = cacheRef.get();
    if (cache == null) {
      return;
    }

    // A second request for the same package, queued before the first load finished, is answered
    // here from that load.
    CacheEntry<Drawable> iconCacheEntry = cache.get(workerItem.packageName);
    if (iconCacheEntry != null) {
      this.callOnComplete(workerItem.listener, iconCacheEntry.get());
      return;
    }

    Drawable icon;
    try {
      icon = packageManager.getApplicationIcon(workerItem.packageName);
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(LOG_TAG, "Failed to get an app icon: package=" + workerItem.packageName, e);
      // Missing packages are cached as null, so they are not looked up again until the entry
      // expires.
      icon = null;
    }
    Log.d(LOG_TAG, "package=" + workerItem.packageName + ", icon?" + (icon != null));
    cache.put(workerItem.packageName, icon);
    this.callOnComplete(workerItem.listener, icon);

    // Paces loads at roughly ten per second; cache hits skip this pause.
    Thread.sleep(INTERVAL_SLEEP_MILLIS);
  }


  private <V> void callOnComplete(CompletionListener<V> listener, V result) {
    if (listener != null) {
      listener.onComplete(result);
    }
  }


  private static final class WorkerItem {
    volatile String packageName;
    volatile CompletionListener<Drawable> listener;
  }
}
