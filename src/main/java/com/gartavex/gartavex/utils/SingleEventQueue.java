package com.gartavex.gartavex.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * Event queue which runs AsyncRunnables one at a time, disallowing two concurrently running
 * tasks. Completions are handled on the main thread. It can rearrange events in the queue by
 * overriding arrangeQueue.
 */

public class SingleEventQueue<T> {

  /**
   * The task must call the completion exactly once when it is done. The next item starts only
   * after that.
   */
  public interface AsyncRunnable<T> {
    void run(T argument, Runnable completion);
  }

  private boolean isRunning;
  private AsyncRunnable<T> event;

  /**
   * Guarded by this object's monitor, through the synchronized add and complete.
   */
  private LinkedList<T> queue;

  private Handler handler;

  public SingleEventQueue(AsyncRunnable<T> event) {
    this.event = event;
    isRunning = false;
    queue = new LinkedList<>();
    // Completion is bounced to the main looper, so the next item always starts on the main thread.
    handler = new Handler(Looper.getMainLooper());
  }

  /**
   * Adds a new task to the queue and (re)arranges it.
   */
  public final synchronized void add(T argument) {
    queue.addLast(argument);
    arrangeQueue(queue);
    // arrangeQueue may remove items, so check the queue is still non-empty.
    if (!queue.isEmpty() && !isRunning) {
      run();
    }
  }

  /**
   * Given an up-to-date-and-ready-to-use list of arguments, rearrange them if applicable.
   */
  public void arrangeQueue(LinkedList<T> queue) {
  }

  /**
   * Callers hold the lock. The event starts while the lock is held, so event.run should not block
   * on this queue.
   */
  private void run() {
    if (isRunning) {
      return;
    }
    isRunning = true;
    T argument = queue.removeFirst();
    event.run(argument, () -> handler.post(() -> complete()));
  }

  private synchronized void complete() {
    isRunning = false;
    if (!queue.isEmpty()) {
      run();
    }
  }

}
