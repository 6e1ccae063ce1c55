/*
 * Owns the host name cache, the resolution worker that fills it and the thread that runs the
 * worker, which the constructor starts. Callers request lookups with asyncGet and read results
 * through cache().
 */
package com.belretix.android.netstatplus.worker;

import com.belretix.android.netstatplus.io.IOUtils;
import com.belretix.android.netstatplus.net.IpAddressBytes;

import java.io.Closeable;

public final class HostNameResolutionManager implements Closeable {
  /**
   * Field initializers run in order, so the cache and worker exist before the thread wraps them.
   */
  private final HostNameCache cache = new HostNameCache();
  private final HostNameResolutionWorker worker = new HostNameResolutionWorker(cache);
  private final BackgroundWorkerThread workerThread = new BackgroundWorkerThread(worker);


  public HostNameResolutionManager() {
    workerThread.start();
  }


  @Override
  public void close() {
    IOUtils.closeQuietly(workerThread);
    IOUtils.closeQuietly(worker);
    IOUtils.closeQuietly(cache);
  }


  public HostNameCache cache() {
    return cache;
  }


  public boolean asyncGet(IpAddressBytes addrBytes, CompletionListener<String> onCompletionListener) {
    return worker.asyncGet(addrBytes, onCompletionListener);
  }


  public void cancelAllTasks() {
    worker.cancelAllTasks();
  }


  /**
   * Stops the thread without waiting and without clearing the cache.
   */
  public void shutdownNow() {
    this.workerThread.shutdownNow();
  }
}
