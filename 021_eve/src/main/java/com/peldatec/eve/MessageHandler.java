/*
 * Dispatches events from an inbound queue to a fixed-size thread pool. run loops taking events
 * from the inbox, wraps each one in an EventWorker bound to the outbound queue and the
 * ProcessingEngine, and submits it. setProcessingEngine must be called before run so that workers
 * can find modules. After requestStop, the loop continues until the inbox returns no event, then
 * shuts the pool down and marks the handler finished. Broadcast, send and server-name calls are
 * delegated to a broadcaster that must be set first.
 */
package com.peldatec.eve;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.ErrorHandler;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.queue.OrderedEventQueue;
import com.dortevia.util.logging.FBLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MessageHandler extends Stoppable implements MesgConst, ErrorCodes, MessageBroadcaster, Comparable {


    public static final String SCHEDULER_THREAD_STRING = "SchedulerThread";
    private static final Logger LOGGER = FBLogger.getLogger(MessageHandler.class);
    /**
     * Shared across instances; each new handler takes the next number, so the first handler gets
     * the suffix .1 and the second gets .2.
     */
    private static int number = 1;
    private OrderedEventQueue in;
    private OrderedEventQueue out;

    private boolean stopped = false;
    private MessageBroadcaster broadcaster = null;
    private String handlerName =
            getClass().getName() + "." + number++;
    private ProcessingEngine processingEngine;
    /**
     * Sized by ProcessingEngine.poolSize when the handler is constructed; run sets it to null once
     * the pool is shut down.
     */
    private ExecutorService threadPool =
            Executors.newFixedThreadPool(ProcessingEngine.poolSize);

    /**
     * no arg constructor
     */
    public MessageHandler() {
    }

    /**
     * construct the object with input and output queues
     *
     * @param inbound  The inbound message queue
     * @param outbound The outbound message queue
     */
    public MessageHandler(final OrderedEventQueue inbound, final OrderedEventQueue outbound) {
        this();
        this.out = outbound;
        this.in = inbound;

    }

    public String getHandlerName() {
        return handlerName;
    }

    public void setProcessingEngine(ProcessingEngine processingEngine) {
        this.processingEngine = processingEngine;
    }


    public boolean isFinished() {
        return stopped;
    }

    public void run() {
        LOGGER.info(getHandlerName() + " Started");
        boolean finished = false;
        while (!finished) {
            // Read once per pass so that the dequeue call and the exit decision below use the same
            // value.
            final boolean stopping = isStopRequested();
            LOGGER.trace("Waiting for an event to handle");
            // Passes false once a stop has been requested, and a null event then ends the loop; a
            // null event before any stop request just repeats the wait.
            final EVEvent event = in.nextEvent(!stopping);
            if (event == null) {
                if (stopping) {
                    finished = true;
                }
                continue;
            }

            if (LOGGER.isEnabledFor(Level.TRACE)) {
                LOGGER.trace("Handling an event:");
                ErrorHandler.logEvent(Level.TRACE, LOGGER, event);
            }

            EventWorker worker = new EventWorker(out, event, processingEngine);
            // Submission returns without waiting, so the loop can take the next event while
            // earlier ones are still being handled.
            threadPool.submit(worker);

            Thread.yield();
        }
        // shutdown lets running and queued workers finish; the loop has ended, so no later
        // dispatches use the pool.
        if ((threadPool != null) && (!threadPool.isShutdown())) {
            threadPool.shutdown();
            threadPool = null;
        }
        // Set only after the pool has been shut down, so once isFinished returns true no new
        // workers will be submitted.
        stopped = true;
        LOGGER.info(getHandlerName() + " Stopped");
    }

    /**
     * The inbound queue doubles as the lock object for subclasses.
     */
    protected final Object getLock() {
        return in;
    }

    public MessageBroadcaster getBroadcaster() {
        return this.broadcaster;
    }

    public void setBroadcaster(MessageBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public void requestStop() {
	    // The pool is shut down by run once the inbox has been drained.
	    super.requestStop();
    }

    /**
     * Passes the event on to the broadcaster.
     *
     */
    public final void broadcastEvent(final EVEvent event) {
        this.broadcaster.broadcastEvent(event);
    }

    public int compareTo(Object o) {
        return -1;
    }

    public final boolean sendEvent(EVEvent evt) {
        return broadcaster.sendEvent(evt);
    }

    public String getServerName() {
        return broadcaster.getServerName();
    }

    public OrderedEventQueue getInbox() {
        return this.in;
    }
}
