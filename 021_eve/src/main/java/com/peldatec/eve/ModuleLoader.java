package com.peldatec.eve;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.modules.BaseModule;
import com.dortevia.util.annotation.OnServerStop;
import com.dortevia.util.logging.FBLogger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Keeps the name-to-class registry of modules and one handler shared by all loaders through a
 * static field.
 */
public class ModuleLoader implements MessageBroadcaster {

    private static final Logger LOGGER = FBLogger.getLogger(ModuleLoader.class);

    private static MessageHandler handler;

    private HashMap<String, Class> registeredModules = new HashMap<>();
    private MessageBroadcaster broadcaster;

    public HashMap<String, Class> getRegisteredModules() {
        return registeredModules;
    }

    /**
     * Calls the first public method marked OnServerStop on each module class, with a null target,
     * so that method must be static. A failure is logged and the remaining modules still run. The
     * handler is stopped last.
     */
    public void requestStop() {
        for (final Map.Entry<String, Class> entry : registeredModules.entrySet()) {
            final Class moduleClass = entry.getValue();
            final String moduleName = entry.getKey();

            final Method method = getServerStopMethod(moduleClass);
            if (method != null) {
                try {
                    method.invoke(null);
                } catch (final Exception e) {
                    LOGGER.log(Level.ERROR, "Unable to load module " + moduleName, e);
                }
            }
        }

        if (handler != null) {
            handler.requestStop();
        }
    }

    /**
     * Scans public methods, inherited ones included, and returns the first annotated one; the
     * order of getMethods is unspecified, so only one annotated method per class is dependable.
     */
    public final Method getServerStopMethod(final Class clazz) {
        for (final Method method : clazz.getMethods()) {
            if (method.isAnnotationPresent(OnServerStop.class)) {
                return method;
            }
        }
        return null;
    }

    /**
     * returns true if the MessageHandler has completed processing any
     * messages in its queue, and is ready to be shutdown.
     */
    public boolean isFinished() {
        // Throws if no handler has been added yet.
        return handler.isFinished();
    }

    /**
     * Registers a new module.
     *
     * @param module     Class The module to register
     * @param moduleName Name The module name
     */
    public boolean registerModule(final Class module, final String moduleName) {
        // A module must extend BaseModule and may appear under only one name, and each name only
        // once; the first failing rule is logged and false is returned.
        if (!BaseModule.class.isAssignableFrom(module)) {
            LOGGER.warn("Module not registered - " + module.getName() + " is not a subclass of " + BaseModule.class.getName());
        } else if (registeredModules.containsKey(moduleName)) {
            LOGGER.warn("Module not registered - there is already a module registered with the name "
                    + moduleName);
        } else if (registeredModules.containsValue(module)) {
            LOGGER.warn("Module not registered - " + module.getName() + " is already registered under"
                    + "a another name");
        } else {
            LOGGER.info("Registered module - " + moduleName);
            registeredModules.put(moduleName, module);
            return true;
        }
        return false;
    }

    /**
     * adds a message handler to this module loader
     *
     * @param messageHandler a new message handler
     */
    public void addMessageHandler(final MessageHandler messageHandler) {
        // Replaces the static handler for every loader, so the last one added wins.
        handler = messageHandler;
    }

    /**
     * a routine placeholder to send a broadcast event through the broadcasting
     * layer.
     *
     * @param evt the broadcasting event
     */
    public void broadcastEvent(final EVEvent evt) {
        this.broadcaster.broadcastEvent(evt);
    }

    public static MessageHandler getScheduleHandler() {
        return handler;
    }

    /**
     * A pass through to the underlying broadcaster's send event method.
     *
     * @param evt the send event
     */
    public boolean sendEvent(final EVEvent evt) {
        return broadcaster.sendEvent(evt);
    }

    public MessageBroadcaster getBroadcaster() {
        return broadcaster;
    }

    public void setBroadcaster(final MessageBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    public String getServerName() {
        return getBroadcaster().getServerName();
    }
}
