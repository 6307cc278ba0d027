package com.peldatec.client.common;

import com.peldatec.eve.event.EVEvent;

/**
 * This EVEventHandler is the interface any class should use to handle repository updates, modals, etc... As the repository and
 * the common event handler don't keep weak references, classes which use this interface will need to remove themselves so that the
 * event handler doesn't eventually get purged by the garbage collector.
 */
public interface EVEventHandler {

    /**
     * Handle event
     * 
     * @param e EVEvent
     * @return boolean
     */
    public boolean handleEvent(EVEvent e);

    /**
     * Names the handler, which lets callers tell registered handlers apart.
     */
    public void setHandlerName(String handlerName);

    public String getHandlerName();
}
