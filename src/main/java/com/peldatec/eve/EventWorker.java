package com.peldatec.eve;

import com.peldatec.common.ErrorHandler;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.queue.OrderedEventQueue;
import com.dortevia.util.logging.FBLogger;

import java.text.MessageFormat;

/**
 * A runnable object is created by the MessageHandler for each event it takes
 * from its inbound queue, and is run on the handler's thread pool.
 */
public class EventWorker implements Runnable {
    private OrderedEventQueue outBox;
    private EVEvent event;
    private ProcessingEngine processingEngine;

    /**
     * Constructor
     * @param outBox The outbox to receive the response.
     * @param event The event to handle
     * @param processingEngine The engine holding the module pool
     */
    public EventWorker(final OrderedEventQueue outBox, final EVEvent event, ProcessingEngine processingEngine) {
        this.outBox = outBox;
        this.event = event;
        this.processingEngine = processingEngine;
    }

    /**
     * Always puts exactly one event in the outbox, including when the handler throws. Catching
     * Throwable turns even errors into an exception event returned to the sender.
     */
    public void run() {
        EVEvent result;
        try {
            result = handleEvent(this.event);
        } catch (Throwable e) {
            result = EVEventUtil.exceptionEvent(this.event, e);
            FBLogger.error(e.getMessage(), e);
        }
        FBLogger.debug("Returning a result:");
        ErrorHandler.logEvent(result);
        this.outBox.add(result);
    }

    /**
     * Calls the module method to process the event.
     * @param event the event to handle
     * @return the event that results
     */
    protected EVEvent handleEvent(final EVEvent event) {
        final String moduleName = event.getDestination().getModule();
        // Looks up the module by the destination's module name. An unknown name returns error 4
        // with the name as its argument instead of throwing.
        final BaseModule module = this.processingEngine.getModulePool().get(moduleName);
        if (module == null) {
            FBLogger.message("Module not found: " + moduleName);
            return EVEventUtil.exceptionEvent(event, 4, new String[] { moduleName });
        }
        final String handlerName = (event.getDestination().getHandler());

        final String message = MessageFormat.format("Handling an event for {0}.{1}", moduleName, handlerName);
        FBLogger.debug(message);
        // Updates the module's user session from the event before dispatch, so the handler runs
        // with the caller's session.
        module.updateUserSession(event);

        return module.handleEvent(event);
    }
}
