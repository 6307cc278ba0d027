package com.peldatec.client.common;

import com.peldatec.eve.event.EVEvent;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Queues received events so they can be waited for. */
public class EventReceiver extends BaseEVEventHandler {

  /**
   * Unbounded queue, so add never fails for lack of space and handleEvent always returns true.
   */
  private BlockingQueue<EVEvent> queue = new LinkedBlockingQueue<>();

  /** Creates a new EventReceiver with a unique handler name. */
  public EventReceiver() {
    // A random name, so each receiver registers as a separate handler.
    setHandlerName(UUID.randomUUID().toString());
  }

  @Override
  public boolean handleEvent(EVEvent event) {
    return queue.add(event);
  }

  /** Waits for an EVEvent and returns it. */
  public EVEvent waitForEvent() throws InterruptedException {
    // Waits with no timeout, so the caller stays blocked until an event arrives or the thread is
    // interrupted.
    return queue.take(); // this blocks until an EVEvent is received
  }
}
