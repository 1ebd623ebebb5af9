/*
 * Hands each enqueued item to ThreadPool to run doOperation in the background, and tracks items
 * still awaiting in pending. The subclass's createOrUpdateAwaiting sees pending under the queue
 * lock and returns the item to queue. The item leaves pending after doOperation returns, and
 * exceptions are logged.
 */
package com.gartavex.gartavex.utils;

import android.util.Log;

import java.util.ArrayList;

public abstract class ThreadQueue<Data, Queued> {

  private ArrayList<Queued> pending = new ArrayList<>();

  protected abstract void doOperation(Queued data);
  protected abstract Queued createOrUpdateAwaiting(Data data, ArrayList<Queued> pending);

  public synchronized void enqueue(Data data) {
    Queued queued = createOrUpdateAwaiting(data, pending);
    pending.add(queued);
    Runnable task = new Runnable() {
      @Override
      public void run() {
        try {
          doOperation(queued);
          removeFromAwaiting(queued);
        } catch (Throwable t) {
          Log.d("Gartavex", "Exception in thread", t);
        }
      }
    };
    ThreadPool.shared.run(task);
  }

  private synchronized void removeFromAwaiting(final Queued queued){
    pending.remove(queued);
  }

}
