package com.dortevia.util.concurrency;

/**
 * Told when a {@link NotificationThread} it listens to has finished its work.
 */
public interface ThreadListener {

    /**
     * Called on the finished thread itself, after its work has ended (normally or by an
     * exception).
     */
    void threadComplete(NotificationThread runner);
}
