package com.belretix.android.netstatplus.util.concurrent;

public class SingleSignal {
  protected final Object signalObj = new Object();
  protected boolean signaled = false;


  /**
   * Notify the observer thread about that the signal has been sent.
   */
  public void setSignal() {
    synchronized (signalObj) {
      signaled = true;
      signalObj.notify();
    }
  }


  /**
   * Clear the "signaled" flag for the observer thread to wait for the next signal.
   */
  public void clearSignal() {
    synchronized (signalObj) {
      signaled = false;
    }
  }


  /**
   * Wait for a single signal sent by the setSignal() method. The signal is consumed in this method. Therefore don't call this method in
   * multiple threads.
   *
   * @throws InterruptedException if interrupted while waiting
   */
  public void waitForSignal() throws InterruptedException {
    synchronized (signalObj) {
      while (!signaled) {
        signalObj.wait();
      }
      signaled = false;
    }
  }
}
