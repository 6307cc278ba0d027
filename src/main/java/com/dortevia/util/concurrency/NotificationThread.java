/*
 * Wraps subclass work in a final run() that always tells the registered listeners afterwards, on
 * the thread that ran the work; the listeners can then read the message the work left.
 */
package com.dortevia.util.concurrency;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Work run on a thread of its own that tells its listeners when it is done. The work may leave a
 * message for the listeners (for example why it stopped), read with {@link #getMessage()}.
 */
public abstract class NotificationThread implements Runnable {

    /**
     * Notification iterates a snapshot of this copy-on-write list, so listeners may be added from
     * other threads, even during notification, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ThreadListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile, so other threads see the message the worker set.
     */
    private volatile String message;

    /**
     * The work of the thread; the listeners are told when it returns or throws.
     */
    public abstract void doWork();

    @Override
    public final void run() {
        try {
            doWork();
        } finally {
            for (ThreadListener listener : listeners) {
                listener.threadComplete(this);
            }
        }
    }

    /**
     * A listener added twice is told once.
     */
    public final void addListener(ThreadListener listener) {
        listeners.addIfAbsent(listener);
    }

    public String getMessage() {
        return message;
    }

    protected void setMessage(String message) {
        this.message = message;
    }
}
