package com.belretix.android.netstatplus.task;

import android.os.Process;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * The base class for background task.
 *
 * @param <V> the type of the value the task work produces
 * @see java.util.concurrent.Future
 * @see java.util.concurrent.ExecutorService
 * @see java.util.concurrent.Executors
 */
public abstract class BackgroundTask<V> implements Callable<V> {
  /**
   * The logging tag.
   */
  private static final String TAG = "BackgroundTask";

  /**
   * The cached thread pool for background tasks to run. Only the daemon threads will be returned by this thread pool factory.
   */
  private static final ExecutorService THREAD_POOL =
    Executors.newCachedThreadPool(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        // Always return a daemon thread, such that it does not keep the process alive.
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
      }
    });

  /**
   * The future of the current task.
   *
   * @see #execute()
   * @see #call()
   * @see #THREAD_POOL
   */
  private volatile Future<V> future;

  /**
   * Whether the current task was cancelled or not.
   *
   * @see #cancel(boolean)
   * @see #isCancelled()
   */
  private volatile boolean cancelled = false;

  /**
   * Execute this task in a background thread.
   *
   * @see #THREAD_POOL
   */
  public void execute() {
    if (future == null) {
      future = THREAD_POOL.submit(this);
    }
  }

  /**
   * Attempts to cancel execution of this task.
   *
   * @param mayInterruptIfRunning {@code true} if the thread executing this task should be interrupted; otherwise, in-progress
   *                              tasks are allowed to complete
   */
  public void cancel(boolean mayInterruptIfRunning) {
    cancelled = true;

    Future<V> futureReference = future;
    if (futureReference != null) {
      futureReference.cancel(mayInterruptIfRunning);
    }
  }

  /**
   * Return whether this task was cancelled or not.
   *
   * @return true if this task was cancelled; false otherwise.
   * @see #cancel(boolean)
   */
  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Perform the real background work in this task.
   *
   * @return the result from the background work
   * @see #call()
   */
  protected abstract V doInBackground();

  /**
   * Initialize this task before the background work starts. This method will be called in call().
   *
   * @see #call()
   */
  protected void onPreExecute() {
    // no-op default
  }

  /**
   * Clean up after the background work. This method will be called in call(), even if the background work failed.
   *
   * @see #call()
   */
  protected void onPostExecute() {
  }

  /**
   * That method called by the executor will run in a background thread that is assigned from the thread pool.
   *
   * @return always null
   * @throws Exception if the background work failed
   * @see #execute()
   * @see #THREAD_POOL
   */
  @Override
  public V call() throws Exception {
    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    resetThreadName();
    try {
      onPreExecute();

      // The background work won't be executed if cancel() was called before this task starts running.
      if (!isCancelled()) {
        doInBackground();
      }
      return null;

    } catch (Exception e) {
      Log.e(TAG, "call", e);
      throw e;
    } finally {
      try {
        onPostExecute();
      } catch (Throwable t) {
        Log.e(TAG, "onPostExecute", t);
      } finally {
        resetThreadName();
      }
    }
  }

  /**
   * Reset the worker thread's name.
   */
  private void resetThreadName() {
    final Thread worker = Thread.currentThread();
    worker.setName("BackgroundTask-" + worker.getId());
  }
}
