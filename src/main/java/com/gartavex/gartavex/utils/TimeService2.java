/*
 * Runs delayed and repeating work on one daemon Timer thread shared by the app. The schedule
 * methods wrap each Runnable so that a thrown exception is logged instead of ending the Timer
 * thread, which would stop every later task. They return the TimerTask so callers can cancel it.
 * delay instead posts its Runnable to the main thread's Handler when the time comes, so that work
 * runs on the UI thread.
 */
package com.gartavex.gartavex.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shared time service built on a native daemon Timer. delay() posts its task to the main thread.
 */

public class TimeService2 {

  public static final TimeService2 shared = new TimeService2();

  private Timer timer;
  private Handler handler;

  private TimeService2() {
    timer = new Timer("Shared Time Service", true);
  }


  private static class TimerTaskWrapper extends TimerTask {

    private Runnable task;

    TimerTaskWrapper(Runnable task) {
      this.task = task;
    }

    public void run() {
      try {
        // Local copy so a concurrent cancel() cannot null it between check and call
        Runnable task = this.task;
        if (task != null) {
          task.run();
        }
      } catch (Throwable t) {
        Log.d("Gartavex", "Timer task exception", t);
      }
    }

    /**
     * The task is cleared first, so a run that has not yet read the field does nothing.
     */
    public boolean cancel() {
      task = null;
      return super.cancel();
    }
  }

  public TimerTask schedule(Runnable task, long delay) {
    TimerTask timerTask = new TimerTaskWrapper(task);
    timer.schedule(timerTask, delay);
    return timerTask;
  }

  public TimerTask schedule(Runnable task, Date firstTime) {
    TimerTask timerTask = new TimerTaskWrapper(task);
    timer.schedule(timerTask, firstTime);
    return timerTask;
  }

  public TimerTask schedule(Runnable task, long delay, long period) {
    TimerTask timerTask = new TimerTaskWrapper(task);
    timer.schedule(timerTask, delay, period);
    return timerTask;
  }

  public TimerTask schedule(Runnable task, Date firstTime, long period) {
    TimerTask timerTask = new TimerTaskWrapper(task);
    timer.schedule(timerTask, firstTime, period);
    return timerTask;
  }

  public TimerTask scheduleAtFixedRate(Runnable task, long delay, long period) {
    TimerTask timerTask = new TimerTaskWrapper(task);
    timer.scheduleAtFixedRate(timerTask, delay, period);
    return timerTask;
  }

  public TimerTask scheduleAtFixedRate(Runnable task, Date firstTime, long period) {
    TimerTask timerTask = new TimerTaskWrapper(task);
    timer.scheduleAtFixedRate(timerTask, firstTime, period);
    return timerTask;
  }

  /**
   * The Handler is created on first use under the method lock. Cancelling the returned TimerTask
   * before msDelay elapses stops the post, but once the Runnable has been posted to the main
   * thread, cancel no longer removes it.
   */
  public synchronized TimerTask delay(long msDelay, final Runnable task) {
    if (handler == null) {
      handler = new Handler(Looper.getMainLooper());
    }
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        handler.post(task);
      }
    };
    timer.schedule(timerTask, msDelay);
    return timerTask;
  }

}
