/*
 * Gives EVEventHandler implementations a settable name and a handleEvent that declines every event
 * by returning false, so subclasses override only what they handle; getErrorMessage passes the
 * event to ErrorHandler.
 */
package com.peldatec.client.common;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.ErrorHandler;
import com.peldatec.eve.event.EVEvent;

public class BaseEVEventHandler implements EVEventHandler, ErrorCodes {

    private String handlerName = "EVEventHandler";

    @Override
    public String getHandlerName() {
        return handlerName;
    }

    @Override
    public boolean handleEvent(EVEvent event) {
        return false;
    }

    @Override
    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    public static String getErrorMessage(EVEvent event) {
        return ErrorHandler.getErrorMessage(event);
    }
}
