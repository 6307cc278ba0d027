package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.SessionNotFound;
import com.peldatec.eve.Eve;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.ApiEvent;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.eve.spring.SpringModuleCoreContext;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.AuditRevisionListener;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.logging.FBLogger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.reflections.ReflectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class is the base interface between the transport layer of
 * the EVE server and the inner workings of the server. All calls from
 * clients should flow through a BaseModule.
 *
 * @see BaseModule
 * @see MesgConst
 */

public abstract class EVEModule implements MesgConst, ErrorCodes, Comparable {

    @Autowired
    private SpringModuleCoreContext threadContext;

    private static Map<Integer, EVESession> sessionMap =  new ConcurrentHashMap<>();
    private static ThreadLocal<EVESession> threadSession = new ThreadLocal<>();

    private Integer tableId;
    private Module moduleDetails;

    public void setModuleDetails(Module moduleDetails) {
        this.moduleDetails = moduleDetails;
    }

    public static void createSession(int sessionId) {
        sessionMap.put(sessionId, new EVESession());
    }

    public static void invalidateSession(int sessionId) {
        sessionMap.remove(sessionId);
    }

    public String getModuleName() {
        return moduleDetails.getName();
    }

    public String[] getAccessList() {
        if (moduleDetails != null) {
            return moduleDetails.getAccessRights();
        }
        return new String[] {};
    }

    public Integer getTableId() {
        return tableId;
    }

    public void setTableId(Integer tableId) {
        this.tableId  = tableId;
    }

    /**
     * Calls BaseModule's onInit() method. Logs a warning if the MessageBroadcaster is not available.
     */
    public final void init() {
        if (this.threadContext.getMessageBroadcaster() == null) {
            FBLogger.warn("Message broadcaster not found");
        }
        onInit();
    }


    /**
     * Do any initialization for this module here. The base
     * class implementation does nothing, the implementing class needs
     * to provide the implementation.
     */
    public void onInit() {
    }

    /**
     * Release what this module holds when the server shuts down. The base class implementation
     * does nothing; a module that holds outside resources overrides it.
     */
    public void onClose() {
    }

    /**
     * Convenience method to fetch module classes
     * @param clazz The Class to return
     * @param <T> The Class type that is returned.
     * @return the class requested
     */
    @SuppressWarnings("unchecked")
    public <T>T getInstance(Class<T> clazz) {
        return this.threadContext.getBean(clazz);
    }

    /**
     * Fetch an instance of the API
     * @param apiName the bean name of the API
     * @param <T> class type to be returned
     * @return the specified API class
     */
    @SuppressWarnings("unchecked")
    public <T>T getApiInstance(String apiName) {
        return (T) this.threadContext.getBean(apiName);
    }

    /**
     * Returns the Current user's id (if there is one)
     *
     * @return Current user's ID (if there is one)
     */
    public final int getUserID() {
        return getSession().getUserID();
    }

    public void updateUserSession(final EVEvent event) {
        threadSession.remove();
        if (event.contains(KeyConst.SESSION)) {
            int sessionId = event.getIntValue(KeyConst.SESSION);
            updateUserSession(sessionId);
        }
    }

    public void updateUserSession(final int userSession) {
        EVESession session = sessionMap.get(userSession);
        if (session == null) {
            throw new SessionNotFound();
        }
        threadSession.set(session);
    }

    public EVEvent handleEvent(EVEvent evt) {

        // Get the handler && module string that we are trying
        // to dispatch.
        String mhandler = evt.getDestination().getHandler();
        String mmodule = evt.getDestination().getModule();

        // Lookup the handler
        final Method meth = lookupHandler(mhandler);

        // If we cannot find the desired handler.
        if (meth == null) {
            if (mhandler == null)
                mhandler = "";
            if (mmodule == null)
                mmodule = "";
            FBLogger.message("No such handler found: " + mmodule + ":" + mhandler);
            return EVEventUtil.exceptionEvent(evt, 5, new String[]{mhandler, mmodule});
        }

        // Set the user (if necessary)
        if (evt.contains("userCreds")) {
            getSession().setUserID(evt.getObject("userCreds", UserCredentials.class).getUserId());
        } else if (evt.contains("Ticket") && getSession().getUserID() == 0) {
            // check if Ticket map contains api key
            final String apiKey = evt.getString("Ticket");
            final ApiSession activeSession = Eve.getApiSession(apiKey);
            if (activeSession != null && activeSession.getUserCredentials() != null) {
                getSession().setUserID(activeSession.getUserCredentials().getUserId());
                getSession().setClientIpAddress(activeSession.getId());
            } else {
                Eve.removeApiSession(apiKey);
            }
        }
        AuditRevisionListener.setUserId(getSession().getUserID());

        EVEvent eve = null;
        try {
            // Now attempt to dispatch the event, and wait for
            // a return....
            eve = (EVEvent) meth.invoke(this, evt);
            if (eve != null && !eve.isMessageException()) {
                ServerCache.pushServerCache(getBroadcaster());
            }
        } catch (Throwable t) {
            FBLogger.error( t.getMessage(), t);
            if (t.getCause() instanceof ExceptionMain) {
                final ExceptionMain exception = (ExceptionMain) t.getCause();
                eve = EVEventUtil.exceptionEvent(evt, exception);
                if ("setAccountingTemp".equalsIgnoreCase(evt.getDestination().getHandler())) {
                    eve.remove("ExceptionMain");
                }
            } else {
                // The handler's own exception is reported, not the reflective wrapper around it.
                eve = EVEventUtil.exceptionEvent(evt, t.getCause() != null ? t.getCause() : t);
            }

        } finally {
            ServerCache.clearTempCache();
            if (eve instanceof ApiEvent) {
                eve = null;
            }
        }
        sendModuleChanges();
        return eve;
    }

    /**
     * Lookup @ClientCalled annotation based on handler name.
     *
     * @param handler handler name to lookup
     * @return Method to execute against handler
     */
    @SuppressWarnings("unchecked")
    private Method lookupHandler(String handler) {
        Set<java.lang.reflect.Method> methods =
                ReflectionUtils.getAllMethods(getClass(),
                        ReflectionUtils.withAnnotation(ClientCalled.class),
                        ReflectionUtils.withParameters(EVEvent.class),
                        ReflectionUtils.withReturnType(EVEvent.class)
                );
        for (Method next : methods) {
            String hndlr = next.getName();
            ClientCalled annotation = next.getAnnotation(ClientCalled.class);
            if (annotation.methodName() != MethodConst.UNKNOWN) {
                hndlr = annotation.methodName().getMethodName();
            }
            if (hndlr.equals(handler)) {
                return next;
            }
        }
        // Modules marked with the SDK's annotation are dispatched by the same rule.
        for (Method next : ReflectionUtils.getAllMethods(getClass(),
                ReflectionUtils.withAnnotation(com.dortevia.util.annotation.ClientCalled.class),
                ReflectionUtils.withParameters(EVEvent.class),
                ReflectionUtils.withReturnType(EVEvent.class))) {
            MethodConst methodName = next.getAnnotation(com.dortevia.util.annotation.ClientCalled.class).methodName();
            String hndlr = methodName != MethodConst.UNKNOWN ? methodName.getMethodName() : next.getName();
            if (hndlr.equals(handler)) {
                return next;
            }
        }
        return null;
    }

    /**
     * Return the active instance of MessageBroadcaster.
     *
     * @return MessageBroadcaster
     */
    public MessageBroadcaster getBroadcaster() {
        return this.threadContext.getMessageBroadcaster();
    }

    /**
     * @return EVESession stored on the active thread.
     */
    public EVESession getSession() {
        if (threadSession != null && threadSession.get() != null) {
            return threadSession.get();
        }
        EVESession session = new EVESession();
        session.setUserID(1);
        return session;
    }

    /**
     * Return the comparison object for two BaseModule objects.
     * This assumes that if you are comparing two modules, and their
     * names are the same, then the object is the same.
     */
    public int compareTo(Object obj) {
        if (obj instanceof BaseModule) {
            BaseModule mod = (BaseModule) obj;
            return getModuleName().compareTo(mod.getModuleName());
        } else {
            return -1;
        }
    }

    protected void moduleChanged(int dataId, String moduleName) {
        if (!SystemPropertyConst.COMPANY_AUTO_REFRESH.getBoolean()) {
            return;
        }
        HashMap<String, Set<Integer>> moduleChangeMap = getSession().getModuleChangeMap();
        if (moduleChangeMap.containsKey(moduleName)) {
            moduleChangeMap.get(moduleName).add(dataId);
        } else {
            Set<Integer> ids = new HashSet<>();
            ids.add(dataId);
            moduleChangeMap.put(moduleName, ids);
        }
    }

    public void sendModuleChanges() {
        if (!SystemPropertyConst.COMPANY_AUTO_REFRESH.getBoolean()) {
            return;
        }
        EventLocation src = new EventLocation(getBroadcaster().getServerName(), "moduleCommander", KeyConst.MODULE_CHANGED.getString());
        EventLocation dest = new EventLocation(null, "moduleCommander", KeyConst.MODULE_CHANGED.getString());

        HashMap<String, Set<Integer>> moduleChangeMap = getSession().getModuleChangeMap();
        for (Map.Entry<String, Set<Integer>> next : moduleChangeMap.entrySet()) {
            for (Integer objectId : next.getValue()) {
                EVEvent evt = new EVEventImpl(src, dest, MSG_COMMAND, NORMAL);
                evt.add(KeyConst.ID, objectId);
                evt.add(KeyConst.MODULE_NAME, next.getKey());
                evt.add(KeyConst.ADDRESS, getSession().getClientIpAddress());
                getBroadcaster().broadcastEvent(evt);
            }
        }
        getSession().setModuleChangeMap(new HashMap<>());
    }

    /**
     * Broadcasts a record-changed notification for the given table.
     *
     * @param event {tableID=2, changes=[boolean,...]}
     */
    public int hookRecordChanged(EVEvent event) {
        String serverName = "EVE Server";
        EventLocation src = new EventLocation(serverName, "moduleTriggers", "handlerRecordChanged");
        int tableID = event.getInt("tableID");
        boolean[] changes = (boolean[]) event.getArray("changes");
        EVEvent changedRecordBroadcast = RepositoryUtil.changedRecordBroadcast(src, tableID, changes);
        getBroadcaster().broadcastEvent(changedRecordBroadcast);
        return 0;
    }
}
