/*
 * Exposes watch records to clients through handlers that fetch, save, list, delete and auto-create
 * watches. Each handler calls the matching method of the LogicMonitor given at construction and
 * builds a response from the request. onInit gets the shared WatchManager and registers
 * deleteWatchDependencies to run before a user is deleted; that method removes the user's watches
 * directly through the manager. Two refresh settings are registered as system properties when the
 * class loads.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.data.monitor.Watch;
import com.peldatec.common.tables.watch.WatchManager;
import com.peldatec.common.tables.watch.WatchRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.inventory.LogicMonitor;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This module provides the default implementation of the tracking
 * monitor method.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class MonitorModule extends EVEModule
{
    public static final String  MODULE_NAME = "Monitor";

    // Each access key is the module name plus a suffix, such as Monitor-View; ACCESS_KEY_LIST
    // gathers all four for getAccessList.
    public static final String  ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String  ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String  ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String  ACCESS_OPTIONS = MODULE_NAME + "-Options";

    // Keys under which requests and responses carry their values.
    public static final String  KEY_WATCH_ID = "watchRecordID";
    public static final String  KEY_WATCH_RECORD = "watchRecord";
    public static final String  KEY_USER_ID = "userID";
    public static final String  KEY_WATCH_ID_LIST = "watchIdList";
    public static final String  KEY_AUTO_CREATE_TYPE = "autoCreateType";
    public static final String  KEY_DELETE_ALL_FLAG = "deleteAllFlag";
    public static final String  KEY_WATCH_LIST = "watchList";
    public static final String  KEY_WATCH_TYPE = "watchSumType";
    public static final String  KEY_LOCATION_GROUP_ID = "locationGroupID";

    public static final String  METHOD_GET_WATCH = "getWatch";
    public static final String  METHOD_SAVE_WATCH = "saveWatch";
    public static final String  METHOD_GET_WATCHES = "getWatches";
    public static final String  METHOD_DELETE_WATCHES = "deleteWatches";
    public static final String  METHOD_DELETE_ALL_WATCHES = "deleteAllWatches";
    public static final String  METHOD_DELETE_WATCHES_ALL_USERS = "deleteWatchesAllUsers";
    public static final String  METHOD_AUTO_CREATE_WATCHES = "autoCreateWatches";

    public static final String  PROPERTY_AUTO_REFRESH = "Monitor Refresh";
    public static final String  PROPERTY_REFRESH_RATE = "Refresh Rate";

    public static String[]      ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE, ACCESS_OPTIONS};

    /** Auto create types for the Monitor features. */

    public static final int ACTYPE_ALERT = 0;
    public static final int ACTYPE_CRITICAL = 1;
    public static final int ACTYPE_ALL = 2;

    /** The WatchManager holds all of the watches created. */

    private WatchManager watchManager = null;

    // Logger named after the runtime class; getWatches is the only method that logs, at fine
    // level.
    private Logger logger = Logger.getLogger(getClass().getName());

	private LogicMonitor monitorLogic;

	// Registers both refresh settings in the inherited sysPropertyNames map, each keyed by its own
	// name.
	static
    {
        sysPropertyNames.put(PROPERTY_AUTO_REFRESH, PROPERTY_AUTO_REFRESH);
        sysPropertyNames.put(PROPERTY_REFRESH_RATE, PROPERTY_REFRESH_RATE);
    }


    public MonitorModule(LogicMonitor monitorLogic)
	{
		this.monitorLogic = monitorLogic;
	}

	protected String[] getHandlerNames()
    {
        return new String[]
        {
            METHOD_GET_WATCH,
            METHOD_SAVE_WATCH,
            METHOD_GET_WATCHES,
            METHOD_DELETE_WATCHES,
            METHOD_DELETE_ALL_WATCHES,
            METHOD_AUTO_CREATE_WATCHES,
            METHOD_DELETE_WATCHES_ALL_USERS,
        };
    }

    /**
     * Return the name of the system monitor module.
     */
    public String getModuleName()
    {
        return MODULE_NAME;
    }

    /**
     * Return the system monitor access list for the
     * MONITOR.
     */
    public String[] getAccessList()
    {
        return ACCESS_KEY_LIST;
    }


    /**
     * Initialize the system monitor module.
     */
    public void onInit()
    {
        super.onInit();
        watchManager = WatchManager.getInstance(getDBManager());
        // The hook is registered by method name, so renaming deleteWatchDependencies means
        // changing this string too; it runs on the user module's pre-delete trigger.
        getBroadcaster().registerHook(UserModule.TRIGGER_DELETE_PRE, this, "deleteWatchDependencies");
    }

	/** Get a watch. */

    @ClientCalled
    public EVEvent getWatch(EVEvent theEvent)
    {
        EVEvent response = EVEventUtil.createResponse(theEvent, 102);
        // The watch ID must arrive as an Integer; a missing or differently typed value fails the
        // cast or the unboxing.
        int id = (Integer)theEvent.get(KEY_WATCH_ID);

        WatchRecord watchRecord = monitorLogic.getWatch(id);
        response.addObject(KEY_WATCH_RECORD, watchRecord.getCore());

        // Each entry of the quantity map becomes its own top-level key in the response, so the
        // client reads quantities by the map's own keys.
        Map<String, Object> qtyInfo = monitorLogic.getQtyInfo(watchRecord);
        for (String key : qtyInfo.keySet())
            response.addKeyObject(key, qtyInfo.get(key));

        return response;
    }

	/** Save a watch. */

    @ClientCalled
    public EVEvent saveWatch(EVEvent theEvent)
    {
        EVEvent response = EVEventUtil.createResponse(theEvent, 102);

        // The client sends the raw record core; the response returns the core of the record as
        // saved by the logic.
        RecordCore watchRecordCore = (RecordCore)theEvent.getObject(KEY_WATCH_RECORD);
		WatchRecord watchRecord = monitorLogic.saveWatch(watchRecordCore);

        response.addObject(KEY_WATCH_RECORD, watchRecord.getCore());

	    return response;
    }

	/** Get the watches list for the current user. */

    @ClientCalled
    public EVEvent getWatches(EVEvent theEvent)
    {
        logger.fine("In getWatches");
        EVEvent response = EVEventUtil.createResponse(theEvent, 102);
		// The user comes from the session, not the request, so the list is scoped to the session's
		// user.
		int userID = getSession().getUserID();
		List<Watch> watches = monitorLogic.getWatches(userID);

		response.addList(KEY_WATCH_LIST, watches);

		return response;
    }


	/** Delete watches with the specified IDs. */

    @ClientCalled
    public EVEvent deleteWatches(EVEvent theEvent)
    {
        EVEvent response = EVEventUtil.createResponse(theEvent, 102);
        // The ID list must arrive as a list object, or the cast throws.
        List<Integer> watchIDs = (ArrayList<Integer>)theEvent.getObject(KEY_WATCH_ID_LIST);
		monitorLogic.deleteWatches(watchIDs);
		return response;
    }

	/** Delete all watches. */

    @ClientCalled
    public EVEvent deleteAllWatches(EVEvent theEvent)
    {
        EVEvent response = EVEventUtil.createResponse(theEvent, 102);
		monitorLogic.deleteAllWatches();
        return response;
    }

	/** Delete watches for all users. */

    @ClientCalled
    public EVEvent deleteWatchesAllUsers(EVEvent theEvent)
    {
        EVEvent response = EVEventUtil.createResponse(theEvent, 102);
		try
		{
			monitorLogic.deleteWatchesAllUsers();
		}
		catch (ExceptionMainFree e)
		{
			// On this exception the default reply is replaced with code 201 carrying the exception
			// message.
			response = EVEventUtil.createResponse(theEvent, 201);
        	response.add(KeyConst.MESSAGE, e.getMessage());
			e.printStackTrace();
			return response;
		}
		return response;
    }

    /** Auto create watches. */

    @ClientCalled
    public EVEvent autoCreateWatches(EVEvent theEvent)
    {
        EVEvent response = EVEventUtil.createResponse(theEvent, 102);

	    final int userID = getSession().getUserID();
	    final int autoCreateType = theEvent.getInt(KEY_AUTO_CREATE_TYPE);
	    final boolean deleteFlag = theEvent.getBoolean(KEY_DELETE_ALL_FLAG);
		// Besides the parsed values, the whole event is passed on, so the logic can read further
		// fields from it.
		final int type = theEvent.getInt(KEY_WATCH_TYPE);
	    List<Watch> watches = monitorLogic.autoCreateWatches(userID, autoCreateType, deleteFlag, theEvent, type);

	    // The cast requires the logic to return an ArrayList.
	    response.addObject(KEY_WATCH_LIST, (ArrayList<Watch>)watches);
        return response;
    }


    // Hook result: 0 once all watches are deleted, 1 on any error, which is otherwise dropped. It
    // uses the user ID carried in the event, which names the user being deleted.
    public int deleteWatchDependencies(EVEvent event)
    {
        try
        {
            // Each of that user's watches is deleted one at a time; a failure midway returns 1 and
            // leaves the remaining watches in place.
            int userID = event.getInt(UserModule.KEY_USER_ID);
            for(WatchRecord watchRecord : watchManager.findAllByUserID(userID))
                delete(watchRecord);
            return 0;
        }
        catch (Exception e)
        {
            return 1;
        }
    }
}
