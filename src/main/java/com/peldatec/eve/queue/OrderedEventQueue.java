/*
 * Thread-shared event queue guarded by its own monitor: add, nextEvent and size are all
 * synchronized on the instance. Each added event is wrapped with a rising sequence number, and a
 * priority heap orders entries by the event's natural order, then by that number, so ties come out
 * first in, first out. add wakes every waiting reader. nextEvent waits at most once, then polls,
 * so a reader woken with nothing queued gets null.
 */
package com.peldatec.eve.queue;

import com.peldatec.eve.event.EVEvent;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * A queue of events between the server's threads. Events come out in priority order (the lowest
 * priority value first, as {@link EVEvent#compareTo} orders them) and, within one priority, in the
 * order they were added.
 * <p>
 * The queue is its own lock: a reader waiting in {@link #nextEvent(boolean)} wakes when an event is
 * added or when a stopping thread notifies the queue, and then gets null if the queue is still empty.
 */
public class OrderedEventQueue {

    /**
     * The sequence tiebreak makes equal-priority events leave in arrival order; a PriorityQueue
     * alone does not keep that order.
     */
    private final PriorityQueue<Entry> queue = new PriorityQueue<>(
            Comparator.comparing((Entry entry) -> entry.event).thenComparingLong(entry -> entry.sequence));
    /**
     * Only read and incremented inside synchronized add, so no two entries share a number.
     */
    private long sequence;

    /**
     * Adds an event; a null event (a handler that has already answered by other means) is dropped.
     */
    public synchronized void add(EVEvent event) {
        if (event == null) {
            return;
        }
        queue.add(new Entry(event, sequence++));
        // notifyAll wakes every waiting reader; at most one gets this event and the others poll
        // null.
        notifyAll();
    }

    /**
     * Takes the next event.
     *
     * @param wait when true and the queue is empty, waits until an event is added or the queue is
     *             notified
     * @return the next event, or null when there is none
     */
    public synchronized EVEvent nextEvent(boolean wait) {
        // A single wait, not a loop: after any wake-up the method polls once and may return null,
        // which callers must handle.
        if (queue.isEmpty() && wait) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can see it; the method then polls
                // once more and returns null if still empty.
                Thread.currentThread().interrupt();
            }
        }
        Entry entry = queue.poll();
        return entry == null ? null : entry.event;
    }

    public synchronized int size() {
        return queue.size();
    }

    private static final class Entry {
        private final EVEvent event;
        private final long sequence;

        private Entry(EVEvent event, long sequence) {
            this.event = event;
            this.sequence = sequence;
        }
    }
}
