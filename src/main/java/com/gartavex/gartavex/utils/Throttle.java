/*
 * Runs an event on the main thread, through TimeService2.delay, startDelay after the first
 * trigger. While fireEvent is set, trigger only marks repeatEvent. While repeatEvent is set, run
 * schedules itself again after intervalDelay, so a burst of triggers turns into spaced repeat
 * runs.
 */
package com.gartavex.gartavex.utils;

/**
 * Throttle class for limiting calling a method.
 */

public class Throttle {

  private long startDelay;
  private long intervalDelay;

  private boolean fireEvent;
  private boolean triggerEvent;
  private boolean repeatEvent;

  private Runnable event;

  public Throttle(long startDelay, long intervalDelay, Runnable event) {
    this.startDelay = startDelay;
    this.intervalDelay = intervalDelay;
    this.fireEvent = false;
    this.repeatEvent = false;

    this.event = event;
  }

  public synchronized void trigger() {
    if (fireEvent) {
      repeatEvent = true;
      return;
    }
    triggerEvent = true;
    fireEvent = true;
    TimeService2.shared.delay(startDelay, ()-> run());
  }

  private synchronized void run() {
    if (triggerEvent || repeatEvent) {
      event.run();
    }
    triggerEvent = false;
    if (repeatEvent) {
      TimeService2.shared.delay(intervalDelay, () -> {
        run();
        repeatEvent = false;
      });
    } else {
      fireEvent = false;
    }
  }
}
