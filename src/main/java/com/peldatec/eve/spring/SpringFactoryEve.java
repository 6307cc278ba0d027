/*
 * Lazily built Spring context holding the server's long-lived singletons. getBean creates the
 * context on its first call and then serves beans by type. ServerObjects wires them: the server
 * and the engine share the same source list and in queue, and the engine also gets the out queue
 * and a module loader that broadcasts through the source list. Because the configuration is lazy,
 * each bean is created only when first requested or needed by another.
 */
package com.peldatec.eve.spring;

import com.peldatec.eve.Eve;
import com.peldatec.eve.ModuleLoader;
import com.peldatec.eve.ProcessingEngine;
import com.peldatec.eve.io.SourceList;
import com.peldatec.eve.queue.InQueue;
import com.peldatec.eve.queue.OutQueue;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Holds the objects that live as long as the server process: the server itself, the queues between
 * its threads, the list of connected sources and the processing engine. They are made on first
 * use, once, and wired to each other here.
 */
public final class SpringFactoryEve {

    /**
     * The name under which the server sends and receives events.
     */
    public static final String SERVER_NAME = "EVE Server";

    /**
     * Created once by the first getBean call and never closed or replaced here.
     */
    private static AnnotationConfigApplicationContext context;

    private SpringFactoryEve() {
    }

    /**
     * Synchronized so two threads making the first call cannot each create a context.
     */
    public static synchronized <T> T getBean(Class<T> type) {
        if (context == null) {
            context = new AnnotationConfigApplicationContext(ServerObjects.class);
        }
        // Throws Spring's exception when no single bean of that type is defined.
        return context.getBean(type);
    }

    @Configuration
    @Lazy
    static class ServerObjects {

        @Bean
        public InQueue inQueue() {
            return new InQueue();
        }

        @Bean
        public OutQueue outQueue() {
            return new OutQueue();
        }

        @Bean
        public SourceList sourceList() {
            return new SourceList(SERVER_NAME);
        }

        /**
         * The server hears of connections coming and going through the source list.
         */
        @Bean
        public Eve eve(SourceList sourceList, InQueue inQueue) {
            Eve eve = new Eve();
            eve.setSourceList(sourceList);
            eve.setInQueue(inQueue);
            // The listener is added here, so an Eve taken from this context hears of source
            // changes from the moment it exists.
            sourceList.addPropertyChangeListener(eve);
            return eve;
        }

        /**
         * The engine reads the events of the in queue, hands those addressed to the server to the
         * out queue (read by the message handler) and routes the others to their sources. The
         * modules' broadcasts reach the connected sources through the module loader.
         */
        @Bean
        public ProcessingEngine processingEngine(SourceList sourceList, InQueue inQueue, OutQueue outQueue) {
            // Receives the same InQueue instance as Eve, since beans here are singletons, so
            // events Eve puts in reach this engine.
            ProcessingEngine engine = new ProcessingEngine(sourceList, inQueue);
            engine.setOutBox(outQueue);
            ModuleLoader moduleLoader = new ModuleLoader();
            // The module loader is made here and not as a bean, so each engine gets its own loader
            // wired to the shared source list.
            moduleLoader.setBroadcaster(sourceList);
            engine.setModuleLoader(moduleLoader);
            engine.setEngineName(SERVER_NAME);
            return engine;
        }
    }
}
