/*
 * Runs one BackgroundWorker on a single-thread executor whose thread is a daemon. start submits
 * the worker; shutdownNow clears the worker's keepRunning flag and interrupts the thread;
 * terminate does the same and then waits for the thread to finish.
 */
package com.belretix.android.netstatplus.worker;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class BackgroundWorkerThread implements Closeable {
  private static final String LOG_TAG = BackgroundWorkerThread.class.getSimpleName();
  private static final long DEFAULT_TERMINATION_TIMEOUT_MILLIS = 30L * 1000L; // 30 seconds

  private final BackgroundWorker worker;
  private final ExecutorService executorService = Executors.newSingleThreadExecutor(new BackgroundWorkerThreadFactory());


  public BackgroundWorkerThread(BackgroundWorker worker) {
    this.worker = worker;
  }


  @Override
  public void close() throws IOException {
    // Waits up to 30 seconds; the worker is closed whether or not the thread stopped in time.
    if (this.terminate(DEFAULT_TERMINATION_TIMEOUT_MILLIS)) {
      Log.d(LOG_TAG, "Worker thread terminated: " + worker);
    } else {
      Log.e(LOG_TAG, "Failed to terminate worker thread: " + worker);
    }
    worker.close();
  }


  public void start() {
    executorService.submit(worker);
  }


  public void shutdownNow() {
    // The flag is cleared before interrupting, so BackgroundWorker.call exits on the interruption
    // instead of logging it and looping again.
    worker.setKeepRunning(false);
    executorService.shutdownNow();
  }


  public boolean terminate(long timeoutMillis) {
    shutdownNow();
    try {
      return executorService.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restores the caller's interrupt status and reports whether the executor has already
      // finished.
      Thread.currentThread().interrupt();
      return executorService.isTerminated();
    }
  }


  private static final class BackgroundWorkerThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r);
      t.setDaemon(true);
      t.setName(r.toString());
      return t;
    }
  }
}
