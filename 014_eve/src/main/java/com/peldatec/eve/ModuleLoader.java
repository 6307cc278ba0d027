/*
 * Keeps a name-to-class registry of BaseModule subclasses, runs each registered class's
 * @OnServerStop method on shutdown, and forwards event sending and server-name lookups to a
 * separately set MessageBroadcaster. The MessageHandler sits in a static field, so every instance
 * shares it and the last addMessageHandler call wins. setBroadcaster must come before
 * broadcastEvent, sendEvent or getServerName, and addMessageHandler before isFinished.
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ModuleLoader implements MessageBroadcaster {
  private static final Logger                 LOGGER           = FBLogger.getLogger(ModuleLoader.class);
  private static MessageHandler               handler          = null;
  private HashMap<String, Class>              registeredModules = new HashMap<>();
  private MessageBroadcaster                  broadcaster;


  public HashMap<String, Class> getRegisteredModules() {
    return this.registeredModules;
  }

  public void requestStop() {
    for (Map.Entry<String, Class> moduleEntry : this.registeredModules.entrySet()) {
      Class moduleClass = moduleEntry.getValue();
      String moduleName = moduleEntry.getKey();

      Method method = getServerStopMethod(moduleClass);
      if(method != null) {
        try {
          // Invoking with a null target only works for static methods; any failure is logged and
          // the loop moves on to the next module.
          method.invoke(null);
        } catch (Exception e) {
          LOGGER.log(Level.ERROR, "Unable to load module " + moduleName, e);
        }
      }
    }
 
    // The shared handler is stopped only after every module's stop hook has been tried.
    if (ModuleLoader.handler != null) {
      ModuleLoader.handler.requestStop();
    }
  }

  /**
   * Only public methods, inherited ones included, are searched; the first annotated one found is
   * returned, and getMethods gives no fixed order, so with several annotated methods which one
   * runs is not fixed.
   */
  public final Method getServerStopMethod(Class clas) {
    for (final Method method : clas.getMethods()) {
      if (method.isAnnotationPresent(OnServerStop.class)) {
        return method;
      }
    }
    return null;
  }
  
  public boolean isFinished() {
    return handler.isFinished();
  }
  
  /**
   * Checks run in order: subclass, then duplicate name, then duplicate class; e.g. the same class
   * under a second name fails the third check, warns and returns false.
   */
  public boolean registerModule(Class module, String name) {
    boolean isBaseModule = BaseModule.class.isAssignableFrom(module);
    if(!isBaseModule) {
      LOGGER.warn("Module not registered - " + module.getName() + " is not a subclass of " + BaseModule.class.getName());
    } else if(this.registeredModules.containsKey(name)) {
      LOGGER.warn("Module not registered - there is already a module registered with the name " + name);
    } else if(this.registeredModules.containsValue(module)) {
      LOGGER.warn("Module not registered - " + module.getName() + " is already registered undera another name");
    } else {
      LOGGER.info("Registered module - " + name);
      this.registeredModules.put(name, module);
      return true;
    }
    return false;
  }

  public void addMessageHandler(MessageHandler handler) {
    ModuleLoader.handler = handler;
  }

  @Override
  public void broadcastEvent(EVEvent msg) {
    this.broadcaster.broadcastEvent(msg);
  }

  public static MessageHandler getScheduleHandler() {
    return ModuleLoader.handler;
  }

  @Override
  public boolean sendEvent(EVEvent msg) {
    return this.broadcaster.sendEvent(msg);
  }

  public MessageBroadcaster getBroadcaster() {
    return this.broadcaster;
  }

  public void setBroadcaster(MessageBroadcaster broadcaster) {
    this.broadcaster = broadcaster;
  }

  @Override
  public String getServerName() {
    return getBroadcaster().getServerName();
  }
}
