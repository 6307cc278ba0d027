/*
 * Exposes scheduled tasks to clients and runs them, both on timers and in reaction to events
 * raised by other modules. Each client request handler unpacks an EVEvent, calls the public worker
 * method of the same name, and wraps the result or failure in a response event. onInit loads the
 * schedules once per JVM and starts a daemon java.util.Timer for each active one, keeping the
 * timers in the static taskMap by record ID. updateSchedule and deleteSchedule write to the
 * database and then replace or cancel those timers. Hooks registered with the MessageBroadcaster
 * send the three triggers in tableTriggerIDs to runEvent, which runs every active schedule bound
 * to that event type at once.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.tables.fbschedule.FBScheduleManager;
import com.peldatec.common.tables.fbschedule.FBScheduleRecord;
import com.peldatec.common.tables.fbschedulehistory.FBScheduleHistoryManager;
import com.peldatec.common.tables.fbschedulehistory.FBScheduleHistoryRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.jdbm.NotFoundException;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.dortevia.TimerTask.BaseTimerTask;
import com.dortevia.TimerTask.TimerFactory;
import com.dortevia.fbdata.ScheduleSearch;
import com.dortevia.fbdata.ScheduleSearchImpl;
import com.dortevia.sdk.constants.EventTypeConst;
import com.dortevia.sdk.constants.ScheduleTypeConst;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScheduleModule extends EVEModule implements ErrorCodes, MesgConst
{
	private static Log logger = LogFactory.getLog(ScheduleModule.class);
	
	public static final String MODULE_NAME = "Schedule";
	
	public static final String ACCESS_VIEW = "Schedule-View";
	public static final String ACCESS_EDIT = "Schedule-Edit";
	public static final String ACCESS_DELETE = "Schedule-Delete";
	public static final String ACCESS_RUN = "Schedule-Run";
	public static String[] ACCESS_KEY_LIST = new String[]{ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE, ACCESS_RUN};
	/**
	 * Static, so the timer startup in onInit happens only once per JVM, even if the module is
	 * constructed again.
	 */
	private static boolean initialized = false;
	public static final String KEY_SCHEDULE_ID = "scheduleID";
	public static final String KEY_SCHEDULE_RECORD = "scheduleRecord";
	public static final String KEY_HISTORY_LIST = "historyList";
	public static final String KEY_NAME = "name";
	public static final String KEY_TYPE = "type";
	public static final String KEY_RUN_RESULT = "runResult";
	
	public static final String METHOD_GET_LIST = "getScheduleList";
	public static final String METHOD_RUN_SCHEDULE = "runSchedule";
	public static final String METHOD_GET_DETAILS = "getSchedule";
	public static final String METHOD_UPDATE_ITEM = "updateSchedule";
	public static final String METHOD_DELETE_SCHEDULE = "deleteSchedule";
	public static final String ON_PO_ISSUE = "onPOIssue";
    public static final String ON_ITEMS_SHIP = "onItemShip";
    public static final String ON_AFTER_SO_ISSUE = "onAfterSOIssue";
	/**
	 * Per instance; lets registerHooks and unregisterHooks return early instead of adding or
	 * removing the same hooks twice.
	 */
	private boolean hooksAreRegistered = false;
	/**
	 * Both managers are created in onInit, so every worker method needs onInit to have run first.
	 */
	private FBScheduleManager manager = null;
	private FBScheduleHistoryManager hMan = null;
	/**
	 * Shared by all instances: maps a schedule record ID to the Timer running it, so that
	 * updateSchedule and deleteSchedule can find and cancel that Timer later.
	 */
	private static HashMap taskMap = new HashMap();
	
	/**
	 * Paired by position with hookMethods, so adding a trigger here means adding its method name
	 * at the same index there.
	 */
	private static final int[] tableTriggerIDs = { POModule.TRIGGER_AFTER_PO_ISSUED,
		ShipModule.TRIGGER_ITEMS_SHIPPED,
		SOModule.TRIGGER_AFTER_SO_ISSUED
		};
	private static final String[] hookMethods = { ON_PO_ISSUE, ON_ITEMS_SHIP, ON_AFTER_SO_ISSUE}; //by matching the tableTriggerIDs array position to Method name we know what is wanted.
	protected String[] getHandlerNames()
	{
		// Each name listed here is a public method that takes and returns an EVEvent.
		return new String[]{METHOD_GET_DETAILS, METHOD_GET_LIST, METHOD_UPDATE_ITEM, METHOD_DELETE_SCHEDULE, METHOD_RUN_SCHEDULE};
	}

	public EVEvent getSchedule(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try
        {
        	// A missing ID is answered with an error response that names the missing key, instead
        	// of throwing.
        	if (!event.contains(KEY_SCHEDULE_ID))
        	{
        		response = EVEventUtil.exceptionEvent(event, 7, new String[]{KEY_SCHEDULE_ID});
        		return response;
        	}
        	int schedID = event.getInt(KEY_SCHEDULE_ID);
        	
        	// The worker throws NotFoundException for an unknown ID, which the first catch answers
        	// with its own error code.
        	HashMap data = getSchedule(schedID);
        	response.addObject(KEY_HISTORY_LIST, (ArrayList)data.get(KEY_HISTORY_LIST));
        	response.addObject(KEY_SCHEDULE_RECORD, (RecordCore)data.get(KEY_SCHEDULE_RECORD));
        	
        } catch(NotFoundException e) {
        	response = EVEventUtil.exceptionEvent(event, 1);
        } catch(Exception e) {
        	response = EVEventUtil.exceptionEvent(event, e);
		}
        return response;
    }
	public EVEvent getScheduleList(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try
        {
        	String schedName = event.getString(KEY_NAME);
        	int schedTypeID = event.getInt(KEY_TYPE);
        	int start = event.getInt(KeyConst.START_INDEX); 
            int count = event.getInt(KeyConst.RECORD_COUNT);
            
        	// The full match count and the current page of rows are returned separately, so a
        	// client can page through the results.
        	SearchResults<ScheduleSearch> data = getScheduleList(schedName, schedTypeID, start, count);
        	response.add(KeyConst.RESULT_COUNT, data.getFullCount());
        	response.addObject(KeyConst.SEARCH_RESULTS, data.getList());
        	
        } catch(Exception e) {
        	response = EVEventUtil.exceptionEvent(event, e);
		}
        return response;
    }
	public EVEvent updateSchedule(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try
        {
        	if (!event.contains(KEY_SCHEDULE_RECORD))
        	{
        		response = EVEventUtil.exceptionEvent(event, 7, new String[]{KEY_SCHEDULE_RECORD});
        		return response;
        	}
    		RecordCore schedRecord = (RecordCore)event.getObject(KEY_SCHEDULE_RECORD);
        	
        	HashMap data = updateSchedule(schedRecord);
        	response.addObject(KEY_SCHEDULE_RECORD, (RecordCore)data.get(KEY_SCHEDULE_RECORD));
        	
        } catch(SQLException e) {
        	rollback();
        	e.printStackTrace();
	    	EVEvent error = EVEventUtil.createResponse(event, 201);
	    	error.add(KeyConst.MESSAGE, "The Task Name must be Unique.");
	    	return error;
        } catch(IOException e) {
        	rollback();
        	e.printStackTrace();
	    	EVEvent error = EVEventUtil.createResponse(event, 201);
	    	error.add(KeyConst.MESSAGE, "Unknown IO Error.");
	    	return error;
        } catch(InvalidTypeException e) {
        	rollback();
        	e.printStackTrace();
	    	EVEvent error = EVEventUtil.createResponse(event, 201);
	    	error.add(KeyConst.MESSAGE, "Invalid Type.");
	    	return error;
        } catch(Exception e) {
        	rollback();
        	e.printStackTrace();
	    	EVEvent error = EVEventUtil.createResponse(event, 201);
	    	error.add(KeyConst.MESSAGE, e.getMessage());
	    	return error;
		}
        return response;
    }
	public EVEvent deleteSchedule(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try
        {
			RecordCore record = (RecordCore)event.getObject(KEY_SCHEDULE_RECORD);
			deleteSchedule(record);
        } catch(Exception e) {
        	// The rollback also undoes any history rows the worker already deleted before the
        	// failure.
        	rollback();
        	response = EVEventUtil.exceptionEvent(event, e);
		}
        return response;
    }
	public EVEvent runSchedule(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try
        {
        	if (!event.contains(KEY_SCHEDULE_RECORD))
        	{
        		response = EVEventUtil.exceptionEvent(event, 7, new String[]{KEY_SCHEDULE_RECORD});
        		return response;
        	}
    		RecordCore record = (RecordCore)event.getObject(KEY_SCHEDULE_RECORD);
			// Runs the task on this request's thread and puts its text result into the response.
			response.add(KEY_RUN_RESULT, runSchedule(record));
        } catch(Exception e) {
        	rollback();
        	e.printStackTrace();
        	response = EVEventUtil.exceptionEvent(event, e);
		}
        return response;
    }
	public int onItemShip(EVEvent event)
	{
		// Reached through the hook registered for the shipment trigger; a null event runs the
		// schedules with empty arguments.
		HashMap args = new HashMap();
		// pass the data of the triggering event on to the scheduled tasks
		if (event != null)
		{
			args = event.getData();
		}
	
		return runEvent(EventTypeConst.ON_ITEMS_SHIPPED, args);
	}
	public int onPOIssue(EVEvent event)
	{
		// Same pattern as onItemShip, but for the purchase-order trigger and its event type.
		HashMap args = new HashMap();
		// pass the data of the triggering event on to the scheduled tasks
		if (event != null)
		{
			args = event.getData();
		}

		return runEvent(EventTypeConst.AFTER_PO_ISSUE, args);
	}
	
	/**
	 * This method is called by the event handler for ON_AFTER_SO_ISSUE events in the Sales
	 * Order module.
	 */
	public int onAfterSOIssue(EVEvent event) 
	{
		HashMap args = new HashMap();
		// pass the data of the triggering event on to the scheduled tasks
		if (event != null)
		{

			args = event.getData();
		}

		// Passes the sales-order event's data as the arguments for every matching schedule.
		return runEvent(EventTypeConst.ON_AFTER_SO_ISSUE, args);

	}
	
	
	/**
	 * Uses reflection to invoke the hook method for each entry of tableTriggerIDs that equals
	 * zero, passing the incoming event. A failing hook replaces the response with an exception
	 * event, but the loop still goes on with the remaining entries.
	 */
	public EVEvent remoteTrigger(EVEvent event)
	{
		logger.trace("In remoteTrigger");
		EVEvent response = EVEventUtil.createResponse(event, 102);
		
		for (int i = 0; i < tableTriggerIDs.length; i++)
		{
			if (tableTriggerIDs[i] == 0)
			{
				logger.trace("Wanting to call hook method = " + hookMethods[i]);
				try
				{
					Method m = this.getClass().getMethod(hookMethods[i], new Class[]{EVEvent.class});
					m.invoke(this, new Object[]{event});
				} catch (Exception e) {
					logger.fatal("\n\nremoteTrigger is dying.\n\n");
					e.printStackTrace();
					response = EVEventUtil.exceptionEvent(event, e);
				} 
			}
		}
		return response;
	}

	public void registerHooks(MessageBroadcaster mbc)
	{
		logger.trace("In registerHooks");
		// Calling this again while the hooks are registered does nothing, so onInit can call it on
		// both its success and error paths.
		if (hooksAreRegistered)
		{
			return;
		}
		for (int i = 0; i < tableTriggerIDs.length; i++)
		{
			mbc.registerHook(tableTriggerIDs[i], this, hookMethods[i]);
		}
		hooksAreRegistered = true;
	}
	
	public void unregisterHooks(MessageBroadcaster mbc)
	{
		if (!hooksAreRegistered)
		{
			return;
		}
		for (int i = 0; i < tableTriggerIDs.length; i++)
		{
			mbc.unregisterHook(tableTriggerIDs[i], this, hookMethods[i]);
		}
		hooksAreRegistered = false;
	}
	
	/**
	 * Runs one schedule immediately and synchronously, outside its Timer. The stored record is
	 * loaded from the passed core, and the task matching its action type is created. The task is
	 * marked interval-based for MINUTE and HOUR types and run with empty arguments.
	 */
	public String runSchedule(RecordCore schedRecord) throws Exception
	{
		FBScheduleRecord record = (FBScheduleRecord)manager.getRecord(schedRecord);
    	BaseTimerTask scTimer = getTask(record.getActionTypeID());

        boolean interval;
        switch (ScheduleTypeConst.getConstant(record.getScheduleTypeID()))
        {
			case MINUTE:
			case HOUR:
			{
				interval = true;
				break;
			}
			default:
			{
				interval = false;
			}
		}

		scTimer.init(interval, record.getScheduleTypeID(), record, this, new HashMap());
		scTimer.run();
		
		return scTimer.getResult();
	}
	
	/**
	 * Runs every active schedule linked to the event type one after another, on the caller's
	 * thread, handing each the triggering event's data. Returns 0, or -1 if the lookup fails with
	 * an SQLException.
	 */
	private int runEvent(EventTypeConst event, HashMap args)
	{
		int status = 0;
		
		try
		{
			Collection events = manager.findByEvent(event);

			for (Object eventRecord : events)
			{
				FBScheduleRecord record = (FBScheduleRecord) eventRecord;
				
				if (!record.getActiveFlag())
					continue;
				
				BaseTimerTask scTimer = getTask(record.getActionTypeID());

                boolean interval;
                switch (ScheduleTypeConst.getConstant(record.getScheduleTypeID()))
                {
					case MINUTE:
					case HOUR:
					{
						interval = true;
						break;
					}
					default:
					{
						interval = false;
					}
				}
				
				scTimer.init(interval, record.getScheduleTypeID(), record, this, args);
				scTimer.run();
			}
		} catch(SQLException e) {
			logger.error(e,e);
			e.printStackTrace();
			status = -1;
		}
		return status;
	}
	
	public HashMap getSchedule(int schedID) throws Exception
	{
		HashMap response = new HashMap();
    	
		// A null lookup result is turned into NotFoundException, so callers never get a map
		// without a record.
		FBScheduleRecord record = (FBScheduleRecord)manager.findByID(schedID);
		
		if (record == null)
		{
			throw new NotFoundException();
		}
		
		// The history records are copied into an ArrayList so the response holds a plain list.
		Collection col = hMan.findBySchedule(schedID);
		ArrayList hist = new ArrayList();
		for (Object colItem : col)
		{
			FBScheduleHistoryRecord historyRecord = (FBScheduleHistoryRecord)colItem;
			hist.add(historyRecord);
		}

    	response.put(KEY_HISTORY_LIST, hist);
    	response.put(KEY_SCHEDULE_RECORD, (RecordCore)record.getCore());
        return response;
	}
	
	public SearchResults<ScheduleSearch> getScheduleList(String schedName, int schedTypeID, int startRecord, int recordCount) throws Exception
	{
		SelectHelper helper = new SelectHelper(getDBManager(), "FBSchedule");
		helper.addColumn("FBSchedule.ScheduleTypeID");
		helper.addAlias("FBSchedule.Name", "scheduleName");
		helper.addAlias("FBSchedule.Description", "scheduleDescription");
		helper.addAlias("FBSchedule.ID", "scheduleID");
		
		helper.addInnerJoin("FBScheduleType", new String[] { "ID" }, new String[] { "FBSchedule.ScheduleTypeID" });		
		helper.likeClause("FBSchedule.Name", schedName);

		try
		{
			// A type ID of 0 applies no single filter value; the query instead matches every ID
			// from ScheduleTypeConst.
			if (schedTypeID == 0)
			{
				helper.inClause("FBSchedule.ActionTypeID", ScheduleTypeConst.getAllIDs());
			}
			else
			{
				helper.andFilter("FBSchedule.ActionTypeID", Integer.valueOf(schedTypeID));
			}
		} catch(NumberFormatException e) {
			 helper.inClause("FBSchedule.ActionTypeID", ScheduleTypeConst.getAllIDs());		
		}
		ArrayList<ScheduleSearch> list = new ArrayList<ScheduleSearch>();
		ResultSet rs = helper.runSelect(startRecord, recordCount);
		while(rs.next())
		{
			ScheduleSearch schedule = new ScheduleSearchImpl();
			schedule.setId(rs.getInt("scheduleID"));
			schedule.setName(rs.getString("scheduleName"));
			schedule.setDescription(rs.getString("scheduleDescription"));
			list.add(schedule);
		}
		rs.close();
		int resultCount = list.size();
		// Skips the separate count query when this page already proves the total. With start 0 and
		// count 20, 7 rows give a total of 7. A full page of 20 rows, or any start above 0, makes
		// getSelectCount supply the total.
		if (resultCount == recordCount || startRecord > 0)
			resultCount = helper.getSelectCount();
		return new SearchResults<ScheduleSearch>(resultCount, list);
	}
	
	public HashMap updateSchedule(RecordCore schedRecord) throws Exception
	{
		HashMap response = new HashMap();
		
		FBScheduleRecord record = (FBScheduleRecord)manager.getRecord(schedRecord);
		// The record is saved and committed first, and only then is its Timer brought in line with
		// the saved state.
		save(record);
		commit();
		
		Timer timer = (Timer)taskMap.get(record.getID());
		
		if (timer != null)
		{
			// A cancelled java.util.Timer cannot schedule again. An active record therefore gets a
			// fresh daemon Timer, and an inactive one only loses its taskMap entry.
			timer.cancel();
		
			if (record.getActiveFlag())
			{
				timer = new Timer("updateSchedule1", true);
				BaseTimerTask scTimer = getTask(record.getActionTypeID());
				startTimer(record, scTimer, timer);
				taskMap.put(record.getID(), timer);
			}
			else
			{
				taskMap.remove(record.getID());
			}
		}
		else
		{
			if (record.getActiveFlag())
			{
				BaseTimerTask scTimer = getTask(record.getActionTypeID());
		    	timer = new Timer("updateSchedule2", true);
		    	// If scheduling throws IllegalStateException, the new Timer is not put into
		    	// taskMap, so the schedule stays without a running Timer.
		    	try
		    	{ 
		    		startTimer(record, scTimer, timer);
					taskMap.put(record.getID(), timer);
		    	} catch(IllegalStateException e) {}
			}
		}
		response.put(KEY_SCHEDULE_RECORD, (RecordCore)record.getCore());
    	return response;
	}
	
	/* (non-Javadoc)
	 * @see com.peldatec.eve.modules.EVEModule#getModuleName()
	 */
	@Override
	public String getModuleName() {
		return MODULE_NAME;
	}

	/* (non-Javadoc)
	 * @see com.peldatec.eve.modules.EVEModule#getAccessList()
	 */
	@Override
	public String[] getAccessList() {
		return ACCESS_KEY_LIST;
	}
    
    @Override
    public void onInit()
    {
        super.onInit();
    	
        // The managers are rebuilt on every onInit, while the timer startup below runs at most
        // once per JVM.
        manager = new FBScheduleManager(getDBManager());
    	hMan = new FBScheduleHistoryManager(getDBManager());
        
        try
        {
            // only want to run this once
            if (!initialized)
            {
                Collection shcedules = manager.findAll();

                // If findAll throws, the flag stays false and a later onInit tries again. Once the
                // flag is set, a failure inside the loop never causes a second pass.
                initialized = true; 
                
                for (Object shcedule : shcedules)
                {
                    FBScheduleRecord record = (FBScheduleRecord) shcedule;

                    // The containsKey check skips a schedule that already owns a Timer, so no
                    // schedule gets two.
                    if (record.getActiveFlag() && !taskMap.containsKey(record.getID()))
                    {
                        Timer timer = new Timer("onInit", true);
                        
                        BaseTimerTask scTimer = getTask(record.getActionTypeID());
                        try
                        {
                            startTimer(record, scTimer, timer);
                            taskMap.put(record.getID(), timer);
                        } catch (Exception e) {
                        	e.printStackTrace();
                        	logger.error(e, e);
                        }
                    }
                }
            }

            registerHooks(getBroadcaster());
        } catch(SQLException e) {
            e.printStackTrace();
            // Hooks are registered even when loading the schedules fails, so the event triggers
            // keep working.
            registerHooks(getBroadcaster());
        } 
        catch (IllegalStateException ex) {	}
    }
    
    // maps the schedule's action type ID to its timer task
    private BaseTimerTask getTask(int typeID)
    {
    	BaseTimerTask scTimer = null;
        switch (typeID)
        {
			case 10:
				scTimer = TimerFactory.createTimerTask("Import");
				break;
			case 20:
				scTimer = TimerFactory.createTimerTask("Export");
				break;
			case 30:
				scTimer = TimerFactory.createTimerTask("JavaClass");
				break;
			case 40:
				scTimer = TimerFactory.createTimerTask("QuickBooksExport");
				break;
			case 50:
				scTimer = TimerFactory.createTimerTask("DBBackup");
				break;
            // Any other action type ID yields null.
            default:
                break;
		}
        return scTimer;
    }
    
    private void startTimer(FBScheduleRecord record, BaseTimerTask scTimer, Timer timer)
    {
		// MINUTE schedules, and HOUR schedules whose option is 0, repeat at the record's interval
		// and fire first one minute after scheduling. Everything else runs once.
		switch (ScheduleTypeConst.getConstant(record.getScheduleTypeID()))
		{
			case MINUTE:
			{
				int intInt = record.getInterval();
				// An interval of 5 gives 5 * 60 * 1000 = 300000 ms between runs.
				long minLong = intInt * 60 * 1000;

				scTimer.init(true, record.getScheduleTypeID(), record, this, new HashMap());
                timer.schedule((TimerTask) scTimer, 60 * 1000, minLong);
				break;
			}
			case HOUR:
			{
				if (record.getOpt() == 0)
				{
					int hourInt = record.getInterval();
					// An interval of 2 gives 2 * 60 * 60 * 1000 = 7200000 ms between runs.
					long houLong = hourInt * 60 * 60 * 1000;

					scTimer.init(true, record.getScheduleTypeID(), record, this, new HashMap());
					timer.schedule((TimerTask) scTimer, 60 * 1000, houLong);
					break;

				}
				// otherwise fall through to a one-time run at the next calculated time
			}
			default:
			{
                scTimer.init(false, record.getScheduleTypeID(), record, this, new HashMap());
				// The task itself works out the single run date, after being initialised as
				// non-interval.
				Date runDate = scTimer.calculateNextRunTime();
				timer.schedule((TimerTask) scTimer, runDate);
			}
		}
    }
    
	public void deleteSchedule(RecordCore schedRecord) throws Exception
	{
		FBScheduleRecord rec = (FBScheduleRecord)manager.getRecord(schedRecord);
		// History rows are deleted before the schedule record, and both are committed together at
		// the end.
		Collection hist = hMan.findBySchedule(rec.getID());
		for (Object histItem : hist)
		{
			FBScheduleHistoryRecord record = (FBScheduleHistoryRecord)histItem;
			delete(record);
		}
		int id = rec.getID();
		delete(rec);
		
		// Only an active record is looked up in taskMap; its entry is removed and its Timer
		// cancelled, and a missing entry is skipped.
		if (rec.getActiveFlag())
		{
            Timer task = (Timer)taskMap.get(id);
	        try 
	        {
	            taskMap.remove(id);
	            task.cancel();
			} catch(NullPointerException e) {}
		}
		commit();
	}
}
