package com.peldatec.eve.queue;

/**
 * The events the processing engine hands to the message handler, which runs them in the modules.
 */
public class OutQueue extends OrderedEventQueue {
}
