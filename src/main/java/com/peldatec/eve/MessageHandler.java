/*
 * Runs as a dispatcher thread. It takes events from an inbound queue and gives each one to an
 * EventWorker on a fixed-size pool, and the workers put their results on the outbound queue.
 * Broadcasting, sending and the server name are delegated to an injected MessageBroadcaster. The
 * ProcessingEngine passed to workers has to be set before events arrive. Stopping is cooperative:
 * requestStop sets a flag, and the loop shuts the pool down after it exits.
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

public class MessageHandler extends Stoppable implements MesgConst, ErrorCodes, MessageBroadcaster, Comparable {

    public static final String SCHEDULER_THREAD_STRING = "SchedulerThread";

    /**
     * A shared counter that gives each handler a name suffix of 1, 2, 3 and so on, in creation
     * order.
     */
    private static int number = 1;

    private OrderedEventQueue in, out;
    private boolean stopped = false;
    private MessageBroadcaster broadcaster = null;
    private String handlerName = getClass().getName() + "." + number++;
    private ProcessingEngine processingEngine;

    /**
     * The pool size is read from ProcessingEngine.poolSize when the handler is constructed; later
     * changes to that value do not resize the pool.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(ProcessingEngine.poolSize);

    public MessageHandler() {
    }

    public MessageHandler(final OrderedEventQueue inbound, final OrderedEventQueue outbound) {
        this();
        this.out = outbound;
        this.in = inbound;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public void setProcessingEngine(final ProcessingEngine processingEngine) {
        this.processingEngine = processingEngine;
    }

    public boolean isFinished() {
        return stopped;
    }

    @Override
    public void run() {
        FBLogger.info(getHandlerName() + " Started");
        boolean finished = false;
        EVEvent event;
        EventWorker worker;
        while (!finished) {
            // The stop flag is read before each fetch and its negation is passed to nextEvent. A
            // null event ends the loop only when a stop was requested; otherwise the loop tries
            // again.
            boolean stopping = isStopRequested();
            event = in.nextEvent(!stopping);
            if (event == null) {
                if (stopping) {
                    finished = true;
                }
                continue;
            }
            ErrorHandler.logEvent(event);
            worker = new EventWorker(out, event, processingEngine);
            threadPool.submit(worker);
            Thread.yield();
        }
        // shutdown lets workers already submitted finish but accepts no new ones. The field is
        // then cleared.
        if (threadPool != null && !threadPool.isShutdown()) {
            threadPool.shutdown();
            threadPool = null;
        }
        // isFinished turns true only here, after the pool has been shut down.
        stopped = true;
        FBLogger.info(getHandlerName() + " Stopped");
    }

    /**
     * The inbound queue also serves as this handler's lock object.
     */
    protected final Object getLock() {
        return in;
    }

    public MessageBroadcaster getBroadcaster() {
        return broadcaster;
    }

    public void setBroadcaster(MessageBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public void requestStop() {
        // The pool is shut down by the run loop once the inbound queue is drained, so remaining
        // events are still handed to workers.
        super.requestStop();
    }

    /**
     * Uses the broadcaster, so setBroadcaster must be called first; the same applies to sendEvent
     * and getServerName.
     */
    @Override
    public final void broadcastEvent(EVEvent event) {
        this.broadcaster.broadcastEvent(event);
    }

    @Override
    public int compareTo(Object o) {
        // Always returns -1, so no handler ever compares as equal or greater.
        return -1;
    }

    @Override
    public final boolean sendEvent(EVEvent event) {
        return this.broadcaster.sendEvent(event);
    }

    @Override
    public String getServerName() {
        return this.broadcaster.getServerName();
    }

    public OrderedEventQueue getInbox() {
        return this.in;
    }
}
