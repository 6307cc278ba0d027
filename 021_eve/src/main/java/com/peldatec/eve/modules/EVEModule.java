/*
 * Base for server modules that route incoming events to annotated handler methods, running each
 * call inside a database session that is committed or rolled back depending on the handler's
 * result. Client sessions live in a static map keyed by session ID. updateUserSession binds the
 * matching session to the current thread before handleEvent runs, and getSession reads that
 * binding. Handlers record changed records through moduleChanged into the session's change map,
 * which handleEvent broadcasts and clears after every call when auto-refresh is on. init reads the
 * broadcaster from the injected Spring context, so it needs injection done first.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.SessionNotFound;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.ApiEvent;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.eve.spring.SpringModuleCoreContext;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.AuditRevisionListener;
import com.dortevia.hibernate.FishbowlHibernateSessionFactory;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.logging.FBLogger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.reflections.ReflectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class EVEModule implements MesgConst, ErrorCodes, Comparable {

	/**
	 * Injected by Spring; getInstance, getApiInstance, getBroadcaster and init all go through it,
	 * so a module used before injection fails on the first of these.
	 */
	@Autowired
	private SpringModuleCoreContext threadContext;

	private static final Logger LOGGER = FBLogger.getLogger(EVEModule.class);
	
	/**
	 * Shared by all modules and threads; every access locks on the map itself, so creating,
	 * removing and looking up sessions never interleave.
	 */
	private static HashMap<Integer,EVESession> sessionMap = new HashMap<Integer,EVESession>();
	/**
	 * Holds the session of the request the current thread is serving; it is set or cleared only by
	 * updateUserSession.
	 */
	private static ThreadLocal<EVESession> threadSession = new ThreadLocal<EVESession>();

	private Integer tableId;
	private Module moduleDetails;

	/**
	 * Stores the module details.
	 *
	 * @param module The module details.
	 */
	public void setModuleDetails(Module module) {
		this.moduleDetails = module;
	}

	/**
	 * Creates a new session
	 */
	public static void createSession(int sessionId) {
		synchronized (sessionMap) {
			// A repeated ID replaces the earlier session with a fresh one, dropping its user ID
			// and pending change map.
			sessionMap.put(sessionId, new EVESession());
		}
	}
	
	/**
	 * Invalidates session
	 */
	public static void invalidateSession(int sessionId) {
		synchronized (sessionMap) {
			sessionMap.remove(sessionId);
		}
	}

	public String getModuleName() {
		return moduleDetails.getName();
	}

	public String[] getAccessList() {
		// moduleDetails stays null until setModuleDetails is called; this returns an empty array
		// then, while getModuleName would throw.
		if (null != moduleDetails) {
			return moduleDetails.getAccessRights();
		} else {
			return new String[]{};
		}
	}

	
	/**
	 * Get the tableId value.
	 *
	 * @return the tableId value as a Integer value.
	 */
	public Integer getTableId() {
		return tableId;
	}

	/**
	 * Store the source table ID for the event.
	 *
	 * @param tableId The source table ID.
	 */
	public void setTableId(Integer tableId) {
		this.tableId = tableId;
	}

	/**
	 * Hook called at the end of <code>init()</code> for custom initialization.
	 */
	public void onInit() {}

	public SpringModuleCoreContext getThreadContext() {
		return threadContext;
	}

    public <T> T getInstance(Class<T> moduleClass) {
        return (T) getThreadContext().getBean(moduleClass);
    }
    
    public <T> T getApiInstance(String apiBeanName) {
        return (T) getThreadContext().getBean(apiBeanName);
    }

    /**
	 * Framework Module initialization function.
	 * Warns when no message broadcaster is available and then calls
	 * the <code>onInit()</code> method for custom initialization.
	 */
	public final void init() {
		if (threadContext.getMessageBroadcaster() == null) {
			LOGGER.log(Level.WARN, "Message broadcaster not found");
		}
		onInit();
	}
	
	/**
	 * With no session bound to the thread this is 1, from getSession's fallback.
	 */
	public final int getUserID() {
		return getSession().getUserID();
	}
	
	public void updateUserSession(EVEvent request) {
		// Cleared first so a request without a session ID never inherits the session of an earlier
		// request handled on the same pooled thread.
		threadSession.remove();
		if (request.contains(KeyConst.SESSION)) {
			int sessionId = request.getIntValue(KeyConst.SESSION);
			EVESession session;
			synchronized (sessionMap) {
				session = sessionMap.get(sessionId);
			}
			// An unknown or invalidated ID throws instead of falling back to the default user, and
			// the thread binding stays cleared.
			if (session == null) {
				throw new SessionNotFound();
			}
			threadSession.set(session);
		}
	}

	/**
	 * Delegates the event to the matching client-called handler method inside a database session.
	 *
	 * @param request The incoming event.
	 * @return The handler's result, an exception event, or null.
	 */
	public EVEvent handleEvent(EVEvent request) {
		String handler = request.getDestination().getHandler();
		String module_name = request.getDestination().getModule();

		Method method;
		method = lookupHandler(handler);
		// An unknown handler answers with exception event code 5 carrying the handler and module
		// names; nulls become empty strings so the log reads e.g. ":save".
		if (method == null) {
			if (handler == null) handler = "";
			if (module_name == null) module_name = "";
			LOGGER.log(Level.ERROR, "No such handler found: " + module_name + ":" + handler);
			return EVEventUtil.exceptionEvent(request, 5, new String[]{handler, module_name});
		}
		
		// Credentials override the session's user, but the change is kept only when a session is
		// bound, since getSession otherwise returns a new object on every call.
		if (request.contains("userCreds")) {
			getSession().setUserID(((UserCredentials)request.getObject("userCreds", UserCredentials.class)).getUserID());
		}
		
		// Revisions written during this transaction are attributed to this user.
		AuditRevisionListener.setUserId(getSession().getUserID());

		EVEvent returnValue = null;
		FishbowlHibernateSessionFactory sm = getInstance(FishbowlHibernateSessionFactory.class);
        sm.openSession();
		
		try {
			returnValue = (EVEvent) method.invoke(this, new EVEvent[] { request });
			// A null result neither commits nor rolls back; the session is only closed. The server
			// cache is pushed only after a successful commit.
			if (null != returnValue) {
				if (returnValue.isMessageException()) {
					sm.rollback();
				} else {
					sm.commit();
					ServerCache.pushServerCache(getBroadcaster());
				}
			}
		} catch (Throwable e1) {
			LOGGER.log(Level.ERROR, e1.getMessage(), e1);
			sm.rollback(); //if any error occurs, we cancel out
			// Reflection wraps a handler's exception in InvocationTargetException, so the
			// handler's own exception is the cause; an ExceptionMain there builds the exception
			// event from it, and for setAccountingTemp its ExceptionMain entry is removed.
			if (e1.getCause() instanceof ExceptionMain) {
				ExceptionMain e = (ExceptionMain) e1.getCause();
				returnValue = EVEventUtil.exceptionEvent(request, e);
				if(request.getDestination().getHandler().equalsIgnoreCase("setAccountingTemp"))
				{
					returnValue.remove("ExceptionMain");
					
				}
			} else {
				returnValue = EVEventUtil.exceptionEvent(request, e1);
			}
		} finally {
			// Closing the database session and clearing the temporary cache run on every path;
			// ApiEvent results are turned into null so the caller gets nothing back for them.
			sm.closeSession();
			ServerCache.clearTempCache();
			if (returnValue instanceof ApiEvent) {
				returnValue = null;
			}
		}
			
		// Runs after the finally block, so recorded changes are broadcast even when the handler
		// failed and was rolled back.
		sendModuleChanges();
		return returnValue;
	}

	/**
	 * Finds a {@link Method} for a given handler name.
	 * @param handler The handler name to find.
	 * @return The found {@link Method} or null if none is found.
	 */
	private Method lookupHandler(String handler) {

		// getAllMethods also searches superclasses; a candidate needs @ClientCalled, a single
		// EVEvent parameter and an EVEvent return type.
		Set<Method> methods = ReflectionUtils.getAllMethods(getClass(),
				ReflectionUtils.withAnnotation(ClientCalled.class), 
				ReflectionUtils.withParameters(EVEvent.class),
				ReflectionUtils.withReturnType(EVEvent.class));

		for (Method method : methods) {
			String methodName = method.getName();
			ClientCalled clientCalled = method.getAnnotation(ClientCalled.class);
			// A methodName other than UNKNOWN replaces the Java name, so such a method answers
			// only to the annotated name, not to its own.
			if (clientCalled.methodName() != MethodConst.UNKNOWN) {
				methodName = clientCalled.methodName().getMethodName();
			}

			if (methodName.equals(handler)) {
				return method;
			}
		}

		return null;
	}

	public MessageBroadcaster getBroadcaster() {
		return getThreadContext().getMessageBroadcaster();
	}
	
	public EVESession getSession() {
		// Each call without a bound session returns a new session with user ID 1, so nothing set
		// on it persists.
		if (threadSession == null || threadSession.get() == null) {
			EVESession session = new EVESession();
			session.setUserID(1);
			return session;
		}
		return threadSession.get();
	}

    @Override
	public int compareTo(Object obj) {
	    // Orders modules by name; any object that is not a BaseModule makes this return -1.
	    if (obj instanceof BaseModule) {
    	    BaseModule mod = (BaseModule)obj;
    		return getModuleName().compareTo(mod.getModuleName());
    	} else {
    		return -1;
    	}
    }
    
    /**
     * Does nothing when auto-refresh is off; IDs are kept per module in a set, so
     * moduleChanged(7,"Part") twice plus (8,"Part") yields {Part=[7,8]} and later two events.
     */
    protected void moduleChanged(int id, String module) {
    	if (!SystemPropertyConst.COMPANY_AUTO_REFRESH.getBoolean()) {
    		return;
    	}
    	HashMap<String,Set<Integer>> moduleMap = getSession().getModuleChangeMap();
    	Set<Integer> ids = null;
    	
    	if (moduleMap.containsKey(module)) {
    		ids = moduleMap.get(module);
    		ids.add(id);
    	} else {
    		ids = new HashSet<Integer>();
    		ids.add(id);
    		moduleMap.put(module, ids);
    	}
       	
    }

    private void sendModuleChanges() {
    	if (!SystemPropertyConst.COMPANY_AUTO_REFRESH.getBoolean()) {
    		return;
    	}
       	// The source carries this server's name while the destination node is null.
       	EventLocation src = new EventLocation(getBroadcaster().getServerName(), "moduleCommander", KeyConst.MODULE_CHANGED.getString());
    	EventLocation dest = new EventLocation (null, "moduleCommander", KeyConst.MODULE_CHANGED.getString());

		HashMap<String,Set<Integer>> moduleMap = getSession().getModuleChangeMap();
    	for (Map.Entry<String,Set<Integer>> entry : moduleMap.entrySet()) {
    		for (Integer id : entry.getValue()) {
    			// One event per recorded ID, each tagged with the module name and the client's IP
    			// address from the session.
    			EVEvent event = new EVEventImpl(src, dest, 105, 1);
    			event.add(KeyConst.ID, id);
    			event.add(KeyConst.MODULE_NAME, entry.getKey());
    			event.add(KeyConst.ADDRESS, getSession().getClientIpAddress());
    			getBroadcaster().broadcastEvent(event);
    		}
    	}
    	// A new empty map replaces the old one so the next request starts with no pending changes.
    	getSession().setModuleChangeMap(new HashMap<String,Set<Integer>>());
   }


    /**
     * Forwards the root event's tableID and changes flags as a record-changed broadcast to
     * moduleTriggers on "EVE Server"; always returns 0.
     */
    public int hookRecordChanged(EVEvent rootEvent) {
        String node = "EVE Server";
        String module = "moduleTriggers";
        String method = "handlerRecordChanged";
        EventLocation dest = new EventLocation(node, module, method);

        int tableID = rootEvent.getInt("tableID");
        boolean[] changes = (boolean[]) rootEvent.getArray("changes");

        EVEvent eveEvent = RepositoryUtil.changedRecordBroadcast(dest, tableID, changes);
        getBroadcaster().broadcastEvent(eveEvent);

        return 0;
    }


}
