package com.belretix.android.netstatplus.worker;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * A <code>BackgroundWorker</code> runs until its "keepRunning" flag is reset by setKeepRunning(false). This class is not designed to be
 * thread safe, so that derived classes should arrange threads trying to access instances of derived classes to wait for them
 * synchronously.
 *
 * @see com.belretix.android.netstatplus.worker.BackgroundWorkerThread
 */
public abstract class BackgroundWorker implements Callable<Void>, Closeable {
  private volatile boolean keepRunning = true;


  @Override
  public void close() throws IOException {
    // no-op
  }


  @Override
  public Void call() throws Exception {
    try {
      Log.d(this.getLogTag(), "Entered.");
      while (keepRunning) {
        try {
          loop();
        } catch (InterruptedException e) {
          if (!keepRunning) {
            break;
          }
          Log.e(this.getLogTag(), "Uncaught interruption occurred in worker loop.", e);
        } catch (Exception e) {
          Log.e(this.getLogTag(), "Exception occurred in worker loop.", e);
        } catch (Error e) {
          Log.e(this.getLogTag(), "Error occurred in worker loop.", e);
          throw e;
        }
      }
      return null;
    } finally {
      Log.d(this.getLogTag(), "Leaving.");
    }
  }


  public boolean isKeepRunning() {
    return keepRunning;
  }


  public void setKeepRunning(final boolean keepRunning) {
    this.keepRunning = keepRunning;
  }


  protected abstract void loop() throws Exception;


  protected String getLogTag() {
    return this.getClass().getCanonicalName();
  }
}
