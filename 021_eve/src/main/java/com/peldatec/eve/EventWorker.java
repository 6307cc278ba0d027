/*
 * Runs one event on a pool thread and puts its reply on an outbound queue. MessageHandler creates
 * one worker per event. handleEvent picks the BaseModule named by the event's destination from the
 * ProcessingEngine's module pool, updates that module's user session and lets the module handle
 * the event. Any Throwable is turned into an exception event, so a reply is added to the outbox
 * even when handling fails.
 */
package com.peldatec.eve;

import com.peldatec.common.ErrorHandler;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.queue.OrderedEventQueue;
import com.dortevia.util.logging.FBLogger;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class EventWorker implements Runnable {

    private static final Logger LOGGER = FBLogger.getLogger(EventWorker.class);
    private OrderedEventQueue outBox;
    private EVEvent event;
    private ProcessingEngine processingEngine;

    public EventWorker(OrderedEventQueue outBox, EVEvent event, ProcessingEngine processingEngine) {
        this.outBox = outBox;
        this.event = event;
        this.processingEngine = processingEngine;
    }

    @Override
    public void run() {
        EVEvent result;
        try {
            result = handleEvent(event);
        } catch (Throwable e) {
            result = EVEventUtil.exceptionEvent(event, e);
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }

        if (LOGGER.isEnabledFor(Level.TRACE)) {
            LOGGER.log(Level.TRACE, "Returning a result:");
            ErrorHandler.logEvent(Level.TRACE, LOGGER, result);
        }
        outBox.add(result);
    }

    protected EVEvent handleEvent(EVEvent event) {
        String moduleName = event.getDestination().getModule();
        BaseModule module = (BaseModule) processingEngine.getModulePool().get(moduleName);
        if (module == null) {
            LOGGER.log(Level.ERROR, "Module not found: " + moduleName);
            // An unknown module gets an exception event with code 4 and the module name as its
            // argument, instead of a module reply.
            return EVEventUtil.exceptionEvent(event, 4, new String[]{moduleName});
        }

        if (LOGGER.isEnabledFor(Level.TRACE)) {
            String handlerName = event.getDestination().getHandler();
            String message = MessageFormat.format("Handling an event for {0}.{1}", moduleName, handlerName);
            LOGGER.log(Level.TRACE, message);
        }

        // The session update runs before the module handles the event, and both run on this worker
        // thread.
        module.updateUserSession(event);
        return module.handleEvent(event);
    }
}
