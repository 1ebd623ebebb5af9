/*
 * Runs submitted Runnables on one app-wide, fixed-size pool of daemon threads.
 */
package com.gartavex.gartavex.utils;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

  public static final ThreadPool shared = new ThreadPool();

  private long index;
  private ThreadPoolExecutor executor;

  private ThreadPool() {
    // Core and maximum size are equal, so the thread count is fixed: 4 processors give (4 + 1) * 4
    // = 20. The unbounded deque queues extra work instead of rejecting it.
    int N_THREADS = (Runtime.getRuntime().availableProcessors() + 1) * 4;

    executor = new ThreadPoolExecutor(
        N_THREADS,
        N_THREADS,
        1000,
        TimeUnit.MILLISECONDS,
        new LinkedBlockingDeque<>(),
        new ThreadFactory() {
          @Override
          public Thread newThread(Runnable r) {
            // Incremented under the pool lock so new threads get distinct names: Thread 1, Thread
            // 2 and so on.
            long i;
            synchronized (ThreadPool.this) {
              i = ++index;
            }
            Thread thread = new Thread(r, "Thread " + i);
            thread.setDaemon(true);
            return thread;
          }
        }
    );
  }

  public void run(Runnable runnable) {
    executor.execute(runnable);
  }
}
