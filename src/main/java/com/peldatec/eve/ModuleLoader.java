/*
 * Keeps a registry of module classes by name. On shutdown it calls each class's @OnServerStop
 * method and then asks the scheduling MessageHandler to stop. The handler is kept in a static
 * field, so the latest addMessageHandler call on any instance decides what getScheduleHandler,
 * isFinished and requestStop use. Broadcast and send calls are forwarded to the configured
 * broadcaster.
 */
package com.peldatec.eve;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.modules.BaseModule;
import com.dortevia.util.annotation.OnServerStop;
import com.dortevia.util.logging.FBLogger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ModuleLoader implements MessageBroadcaster {

    private HashMap<String, Class> registeredModules = new HashMap<>();
    private static MessageHandler handler;
    private MessageBroadcaster broadcaster;

    public HashMap<String, Class> getRegisteredModules() {
        return registeredModules;
    }

    /**
     * Stop hooks are called with a null target, so only static hooks can succeed. A failing hook
     * is logged and the remaining modules are still processed before the handler is stopped.
     */
    public void requestStop() {
        for (Map.Entry<String, Class> entry : registeredModules.entrySet()) {
            final Class moduleClass = entry.getValue();
            final String moduleName = entry.getKey();
            final Method method = getServerStopMethod(moduleClass);
            if (method != null) {
                try {
                    method.invoke(null);
                } catch (Exception e) {
                    FBLogger.error("Unable to load module " + moduleName, e);
                }
            }
        }
        if (handler != null) {
            handler.requestStop();
        }
    }

    /**
     * Only public methods, inherited ones included, are searched, and the first annotated one is
     * returned. If a class has several, which one runs is not specified, because getMethods has no
     * fixed order.
     */
    public final Method getServerStopMethod(final Class clas) {
        for (Method method : clas.getMethods()) {
            if (method.isAnnotationPresent(OnServerStop.class)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Requires a handler registered through addMessageHandler beforehand.
     */
    public boolean isFinished() {
        return handler.isFinished();
    }

    /**
     * Rejects a class that does not extend BaseModule, a name already taken, or a class already
     * registered under another name, and returns true only when the pair is added. For example,
     * registering class A as "x" and then as "y" returns false the second time.
     */
    public boolean registerModule(Class module, final String name) {
        if (!BaseModule.class.isAssignableFrom(module)) {
            FBLogger.warn("Module not registered - " + module.getName() + " is not a subclass of " + BaseModule.class.getName());
        } else if (registeredModules.containsKey(name)) {
            FBLogger.warn("Module not registered - there is already a module registered with the name " + name);
        } else {
            if (!registeredModules.containsValue(module)) {
                FBLogger.info("Registered module - " + name);
                registeredModules.put(name, module);
                return true;
            }
            FBLogger.warn("Module not registered - " + module.getName() + " is already registered undera another name");
        }
        return false;
    }

    public void addMessageHandler(MessageHandler messageHandler) {
        handler = messageHandler;
    }

    @Override
    public void broadcastEvent(EVEvent event) {
        this.broadcaster.broadcastEvent(event);
    }

    public static MessageHandler getScheduleHandler() {
        return handler;
    }

    @Override
    public boolean sendEvent(EVEvent event) {
        return this.broadcaster.sendEvent(event);
    }

    public MessageBroadcaster getBroadcaster() {
        return broadcaster;
    }

    public void setBroadcaster(MessageBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public String getServerName() {
        return this.getBroadcaster().getServerName();
    }
}
