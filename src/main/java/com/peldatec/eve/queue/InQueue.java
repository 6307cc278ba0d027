package com.peldatec.eve.queue;

/**
 * The events coming into the processing engine: requests from the connected sources and the
 * replies of the message handler, which the engine routes on.
 */
public class InQueue extends OrderedEventQueue {
}
