/*
 * Periodically posts a Runnable to an Android Handler, so the listener runs on the handler's
 * thread rather than the timer's. start replaces any running Timer with a fresh one, stop cancels
 * it, and close stops it and drops the handler and listener for good. All three serialize on
 * syncObj, and ticks that arrive after close post nothing.
 */
package com.belretix.android.netstatplus.util.concurrent;

import android.os.Handler;

import java.io.Closeable;
import java.util.Timer;
import java.util.TimerTask;

public class SimpleTimer implements Closeable {
  private final Object syncObj = new Object();
  private volatile boolean closed = false;
  private Handler handler;
  private Runnable listener;

  private Timer timer;


  public SimpleTimer(final Handler handler, Runnable listener) {
    synchronized (syncObj) {
      this.handler = handler;
      this.listener = listener;
    }
  }


  @Override
  public void close() {
    synchronized (syncObj) {
      stop();
      listener = null;
      handler = null;
      closed = true;
    }
  }


  public void start(final long delayMs, final long intervalMs) {
    synchronized (syncObj) {
      if (!closed) {
        // Restarting replaces the old Timer, so only one tick source runs at a time.
        stop();
        timer = new Timer();
        timer.schedule(new SimpleTimerTask(), delayMs, intervalMs);
      }
    }
  }


  public void stop() {
    synchronized (syncObj) {
      if (timer != null) {
        timer.cancel();
        timer.purge();
        timer = null;
      }
    }
  }


  private boolean postToListener() {
    final Handler handler;
    final Runnable listener;
    synchronized (syncObj) {
      if (closed) {
        return false;
      }
      handler = this.handler;
      listener = this.listener;
    }
    // Post outside the lock.
    if (handler != null && listener != null) {
      // Handler.post returns false if the handler's looper is quitting.
      return handler.post(listener);
    }
    return false;
  }


  private final class SimpleTimerTask extends TimerTask {
    // NB. TimerTask.run() is invoked from a background thread.
    @Override
    public void run() {
      postToListener();
    }
  }
}
