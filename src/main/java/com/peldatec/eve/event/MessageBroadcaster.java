package com.peldatec.eve.event;

/**
 * Something that delivers events to the connected sources.
 */
public interface MessageBroadcaster {

    /**
     * Sends the event to every connected source.
     */
    void broadcastEvent(EVEvent event);

    /**
     * Sends the event to the source its destination names.
     *
     * @return false when no such source is connected
     */
    boolean sendEvent(EVEvent event);

    /**
     * @return the name under which the server sends and receives events
     */
    String getServerName();
}
