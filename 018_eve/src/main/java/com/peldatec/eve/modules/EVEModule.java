/*
 * Base class for server modules whose client-callable handlers are found by reflection and invoked
 * for each incoming event. Sessions live in a static map keyed by integer id, which createSession
 * and invalidateSession manage; updateUserSession binds one to the current thread, and getSession
 * reads it back. handleEvent sets the user id from credentials or an API ticket, invokes the
 * handler and turns failures into exception events. It then clears the temporary cache and
 * broadcasts changes recorded through moduleChanged. threadContext must be injected before init,
 * getInstance or getBroadcaster are used.
 */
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
import com.google.common.base.Predicate;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.reflections.ReflectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class EVEModule implements MesgConst, ErrorCodes, Comparable {

	@Autowired
	private SpringModuleCoreContext threadContext;

	/**
	 * Shared by all module instances and concurrent, so sessions can be created and removed from
	 * any thread while handlers read them.
	 */
	private static Map<Integer, EVESession> sessionMap = new ConcurrentHashMap<Integer, EVESession>();

	private static ThreadLocal<EVESession> threadSession = new ThreadLocal<EVESession>();

	private Integer tableId;

	private Module moduleDetails;

	public void setModuleDetails(Module module) {
		this.moduleDetails = module;
	}

	public static void createSession(int hashCode) {
		sessionMap.put(hashCode, new EVESession());
	}

	public static void invalidateSession(int hashCode) {
		sessionMap.remove(hashCode);
	}

	public String getModuleName() {
		return moduleDetails.getName();
	}

	/**
	 * Without module details the access list is empty rather than null.
	 */
	public String[] getAccessList() {
		if (moduleDetails != null)
			return moduleDetails.getAccessRights();
		return new String[0];
	}

	public Integer getTableId() {
		return tableId;
	}

	public void setTableId(Integer tableId) {
		this.tableId = tableId;
	}

	/**
	 * OnInit initializer for extending classes
	 */
	public void onInit() {
	}

	public <T> T getInstance(Class<T> moduleClass) {
		return threadContext.getBean(moduleClass);
	}

	public <T> T getApiInstance(String apiBeanName) {
		return (T) threadContext.getBean(apiBeanName);
	}

	/**
	 * A missing broadcaster is only warned about; onInit runs last so subclasses see the injected
	 * context.
	 */
	public final void init() {
		if (threadContext.getMessageBroadcaster() == null) {
			FBLogger.warn("Message broadcaster not found");
		}
		onInit();
	}

	/**
	 * With no session bound to the thread this returns 1, from the fallback session in getSession.
	 */
	public final int getUserID() {
		return getSession().getUserID();

	}

	/**
	 * sets the thread's user session from the session id embedded in the event
	 * 
	 * @param event
	 */
	public void updateUserSession(EVEvent event) {
		// Clearing first means an event without a session key leaves the thread unbound, instead
		// of reusing a session from an earlier event on the same thread.
		threadSession.remove();
		if (event.contains(KeyConst.SESSION)) {
			updateUserSession(event.getIntValue(KeyConst.SESSION).intValue());
		}
	}

	/**
	 * Throws for ids never created or already invalidated, and the thread is then left without a
	 * session.
	 */
	public void updateUserSession(int fbSessionId) {
		EVESession session = sessionMap.get(fbSessionId);
		if (session == null) {
			throw new SessionNotFound();
		}
		threadSession.set(session);
	}

	/**
	 * Dispatches the event to the client called method of this module matching
	 * the name of the handler.
	 * 
	 * @param event
	 *            to be handled
	 * @return response event if necessary
	 */
	public EVEvent handleEvent(EVEvent event) {

		String handlerName = event.getDestination().getHandler();
		String moduleName = event.getDestination().getModule();

		Method handler = lookupHandler(handlerName);

		// Nulls become empty strings so both the log line and the exception event, code 5 with
		// handler then module, have printable arguments.
		if (handler == null) {
			if (handlerName == null)
				handlerName = "";
			if (moduleName == null)
				moduleName = "";
			FBLogger.message("No such handler found: " + moduleName + ":" + handlerName);
			return EVEventUtil.exceptionEvent(event, 5, new String[] { handlerName, moduleName });
		}

        // Explicit credentials always win. The ticket branch runs only when the bound session's
        // user id is 0; without a bound session, getSession returns a fresh session with id 1, so
        // that branch is skipped.
        if (event.contains("userCreds")) {
            UserCredentials userCreds = (UserCredentials)event.getObject("userCreds", UserCredentials.class);
            getSession().setUserID(userCreds.getUserId());
        }
        else if (event.contains("Ticket") && getSession().getUserID() == 0) {
        	String apiKey = event.getString("Ticket");
        	ApiSession activeSession = Eve.getApiSession(apiKey);
        	if (activeSession != null && activeSession.getUserCredentials() != null) {
                getSession().setUserID(activeSession.getUserCredentials().getUserId());
                getSession().setClientIpAddress(activeSession.getIpAddress());
                Eve.addApiSession(activeSession);
        	}
        		
        }

		// Passes the resolved user id to the audit listener before the handler runs, so revisions
		// it writes carry that user.
		AuditRevisionListener.setUserId(getSession().getUserID());

		EVEvent result = null;
		try {
			// Method.invoke wraps exceptions thrown by the handler, which is why the catch looks
			// at getCause for ExceptionMain.
			result = (EVEvent) handler.invoke(this, event);
			if (result != null && result.isMessageException() == false) {
				// The server cache is pushed only after a non-null result that is not a message
				// exception.
				ServerCache.pushServerCache(getBroadcaster());
			}
		} catch (Throwable e) {
			FBLogger.error(e.getMessage(), e);
			if (e.getCause() instanceof ExceptionMain) {
				ExceptionMain exceptionMain = (ExceptionMain) e.getCause();
				result = EVEventUtil.exceptionEvent(event, exceptionMain);
				// setAccountingTemp responses do not carry the original ExceptionMain object
				if ("setAccountingTemp".equalsIgnoreCase(event.getDestination().getHandler())) {
					result.remove("ExceptionMain");
				}
			} else {
				result = EVEventUtil.exceptionEvent(event, e);
			}

		} finally {
			// Runs on success and failure alike. ApiEvent results are dropped to null, so the
			// caller receives no response event for them.
			ServerCache.clearTempCache();
			if (result instanceof ApiEvent) {
				result = null;
			}
		}

		// Runs even when the handler failed, so changes recorded before the failure are still
		// broadcast.
		sendModuleChanges();

		return result;
	}

	private Method lookupHandler(String handlerName) {

		Set<Method> clientMethods = ReflectionUtils.getAllMethods(this.getClass(),
				ReflectionUtils.withAnnotation(ClientCalled.class),
				ReflectionUtils.withParameters(EVEvent.class), ReflectionUtils.withReturnType(EVEvent.class));

		for (Method method : clientMethods) {
			String alias = method.getName();
			ClientCalled annotation = method.getAnnotation(ClientCalled.class);
			if (annotation.methodName() != MethodConst.UNKNOWN) {
				alias = annotation.methodName().getMethodName();
			}

			if (alias.equals(handlerName)) {
				return method;
			}

		}

		return null;
	}

	public MessageBroadcaster getBroadcaster() {
		return threadContext.getMessageBroadcaster();
	}

	/**
	 * Without a bound session a new session with user id 1 is returned on each call, so changes
	 * made to it are not kept.
	 */
	public EVESession getSession() {
		if (threadSession != null && threadSession.get() != null) {
			return threadSession.get();
		} else {
			EVESession session = new EVESession();
			session.setUserID(1);
			return session;
		}
	}

	/**
	 * Any object that is not a BaseModule sorts before this one; modules are otherwise ordered by
	 * name.
	 */
	@Override
	public int compareTo(Object o) {
		if (o instanceof BaseModule == false)
			return -1;
		BaseModule mod = (BaseModule) o;
		return this.getModuleName().compareTo(mod.getModuleName());
	}

	/**
	 * adds a module and objectId to the list of module changes so that it will be
	 * broadcast back to clients
	 * 
	 * @param objectId
	 * @param moduleName
	 */
	protected void moduleChanged(int objectId, String moduleName) {
		// Ids are kept in a set per module, so several changes to one object in a request produce
		// a single broadcast.
		if (!(SystemPropertyConst.COMPANY_AUTO_REFRESH.getBoolean())) {
			return;
		}
		HashMap<String, Set<Integer>> moduleChangeMap = getSession().getModuleChangeMap();
		if (moduleChangeMap.containsKey(moduleName)) {

			moduleChangeMap.get(moduleName).add(objectId);
		} else {
			Set<Integer> objectIds = new HashSet<>();
			objectIds.add(objectId);
			moduleChangeMap.put(moduleName, objectIds);
		}

	}

	/**
	 * sends any module changes in the users session cache
	 */
	public void sendModuleChanges() {
		if (!(SystemPropertyConst.COMPANY_AUTO_REFRESH.getBoolean())) {
			return;
		}
		EventLocation src = new EventLocation(this.getBroadcaster().getServerName(), "moduleCommander",
				KeyConst.MODULE_CHANGED.getString());
		EventLocation dest = new EventLocation(null, "moduleCommander", KeyConst.MODULE_CHANGED.getString());

		// Sends one event per module and object id pair, stamped with the session's client IP. The
		// map is then replaced with an empty one, so each change is broadcast once.
		HashMap<String, Set<Integer>> moduleChangeMap = getSession().getModuleChangeMap();
		for (Map.Entry<String, Set<Integer>> entry : moduleChangeMap.entrySet()) {
			for (Integer objectId : entry.getValue()) {
				EVEvent event = new EVEventImpl(src, dest, 105, 1);
				event.add(KeyConst.ID, objectId);
				event.add(KeyConst.MODULE_NAME, entry.getKey());
				event.add(KeyConst.ADDRESS, getSession().getClientIpAddress());
				this.getBroadcaster().broadcastEvent(event);
			}
		}
		getSession().setModuleChangeMap(new HashMap<String, Set<Integer>>());
	}

	/**
	 * broadcasts the changed record to connected users
	 * 
	 * @param event
	 */
	public int hookRecordChanged(EVEvent event) {
		// Rebuilds the change notice from the event's tableID and changes array and broadcasts it
		// to connected clients; the return value is always 0.
		String serverName = "EVE Server";
		EventLocation src = new EventLocation(serverName, "moduleTriggers", "handlerRecordChanged");
		int tableID = event.getInt("tableID");
		boolean[] changes = (boolean[]) event.getArray("changes");
		EVEvent response = RepositoryUtil.changedRecordBroadcast(src, tableID, changes);
		this.getBroadcaster().broadcastEvent(response);
		return 0;
	}

}
