/*
 * Static helper with a protected constructor, so it is used through the static method or by
 * subclasses, not created directly.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;

/**
 * Builds the events that tell the connected clients that records of a table changed. The client's
 * object repository extends it.
 */
public class RepositoryUtil {

    protected RepositoryUtil() {
    }

    /**
     * @param src     the sender
     * @param tableID the table whose records changed
     * @param changes which kinds of change happened, or null when not known
     * @return a broadcast event (type 105) to the record-changed handler of every client
     */
    public static EVEvent changedRecordBroadcast(EventLocation src, int tableID, boolean[] changes) {
        // The destination reuses the sender's module and handler, with null as its first part.
        EventLocation dest = new EventLocation(null, src.getModule(), src.getHandler());
        EVEvent event = new EVEventImpl(src, dest, MesgConst.MSG_COMMAND, MesgConst.NORMAL);
        event.add("tableID", tableID);
        // With null changes the key is left out entirely, so receivers see only tableID.
        if (changes != null) {
            event.add("changes", changes);
        }
        return event;
    }
}
