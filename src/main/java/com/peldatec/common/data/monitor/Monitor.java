/*
 * Keeps a client-side cache of the current user's watches, keyed by watch ID, and keeps it in step
 * with the server through EVEManager requests. The constructor registers this object for events
 * and then loads the watches synchronously. Later responses routed through handleEvent can refresh
 * the cache. deleteWatches, deleteAllWatches and autoCreateWatches each send a blocking request
 * and change the cache only after the response is checked. updateWatches is the one place that
 * rebuilds the map, and it swaps in a new map object rather than changing the old one.
 */
package com.peldatec.common.data.monitor;

import com.peldatec.client.common.BaseEVEventHandler;
import com.peldatec.client.common.EVEManager;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.util.KeyConst;
import com.dortevia.sdk.constants.LGSumTypeConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Monitor extends BaseEVEventHandler implements MesgConst 
{
	private static final String HANDLER_GET_WATCHES = "getWatches";
	private static final String HANDLER_DELETE_WATCHES = "deleteWatches";
	
	private EVEManager eveManager;	
	private PropertyChangeSupport changes = new PropertyChangeSupport(this);
	/**
	 * Cached watches by ID, and the only state the getters and table data read.
	 */
	private Map<Integer, Watch> watchHashMap = new HashMap<Integer, Watch>();

	/* constructors ***********************************************************/

	public Monitor(EVEManager eveManager) 
	{
		super();

		this.eveManager = eveManager;
		// After registration, asynchronous replies reach handleEvent. The constructor then blocks
		// until the initial load finishes, so a new Monitor already holds the user's watches
		// unless the reply was null.
		eveManager.registerEventHandler(this);
		getWatchesForUser();
	}


	/**
	 * A null reply is only logged and leaves the cache empty. Any other reply is passed to
	 * getWatches without its message type being checked.
	 */
	private void getWatchesForUser() 
	{
		EVEvent event = eveManager.createRequest(MethodConst.GET_WATCHES);
		event.add("userID", eveManager.getUserCredentials().getUserId());
		EVEvent response = eveManager.sendAndWait(event);

		if(response == null)
		{
			FBLogger.error("sendAndWait returned a null event");
		}
		else
		{
			getWatches(response);
			FBLogger.info("in getWatchesForUser.");
		}
	}

	/**
	 * Always returns true, and handleEvent uses that value as its success result for getWatches
	 * responses.
	 */
	@SuppressWarnings("unchecked")
    public boolean getWatches(EVEvent event) 
	{
		List<Watch> watches = event.getRawList(KeyConst.WATCH_LIST, Watch.class);
		updateWatches(watches);
		return true;
	}


	/**
	 * A null list leaves the cache as it is. Otherwise the cache is replaced by a new map, and
	 * autoCreateWatches relies on that to keep its reference to the old one. With duplicate IDs
	 * the last watch wins, and each watch without an EVEManager is given this one.
	 */
	private void updateWatches(List<Watch> watches)
	{
		if(watches == null)
		{
			return;
		}

		watchHashMap = new HashMap<Integer, Watch>();
		for(Watch watch : watches)
		{
			watchHashMap.put(watch.getID(), watch);
			if(watch.getEveManager() == null)
			{
				watch.setEveManager(eveManager);
			}
		}

        FBLogger.info("in getWatches's setter.  # of watches = " + watches.size());
	}


	public Watch getWatch(int watchID)
	{
		return watchHashMap.get(watchID);
	}


	/**
	 * Wraps the ID in a one-element list and returns the deleteWatches result.
	 */
	public boolean deleteWatch(int watchID)
	{
		ArrayList<Integer> watchIDs = new ArrayList<Integer>();
		watchIDs.add(watchID);
		return deleteWatches(watchIDs);
	}


	/**
	 * If the ID list cannot be added to the request, nothing is sent and false is returned.
	 */
	public boolean deleteWatches(ArrayList<Integer> watchIDs)
	{
		EVEvent event = eveManager.createRequest(MethodConst.DELETE_WATCHES);
		try
		{
			event.addRawObject("watchIdList", watchIDs);
		}
		catch(ExceptionMainFree e)
		{
            FBLogger.info("IOException: Cannot delete watches.");
            FBLogger.error(e.getMessage(), e);
			return false;
		}
		EVEvent response = eveManager.sendAndWait(event);

		// A null reply is treated as success here and the IDs are removed from the cache, unlike
		// deleteAllWatches, which treats null as failure. IDs that are not in the cache are
		// ignored.
		if(response == null || response.getMessageType() == MSG_RESPONSE)
		{
			for(Integer watchID : watchIDs)
			{
				watchHashMap.remove(watchID);
			}
			return true;
		}
		else
		{
            String errorMessage = getErrorMessage(response);
            FBLogger.error(errorMessage);
			return false;
		}
	}
	
	
	public boolean deleteAllWatches()
	{
		EVEvent event = eveManager.createRequest(MethodConst.DELETE_ALL_WATCHES);
		
		// The cache is cleared and true returned only when the server reports success.
		EVEvent response = eveManager.sendAndWait(event);
		if(response == null)
		{
			FBLogger.error("sendAndWait returned a null event");
			return false;
		}
		if(response.getMessageType() != MSG_RESPONSE)
		{
			FBLogger.error(getErrorMessage(response));
			return false;
		}
		
		watchHashMap.clear();

		return true;
	}
	
	
	/**
	 * Produces one row per cached watch, ordered by HashMap iteration, so the row order is not
	 * fixed.
	 */
	public List<Object[]> getJTable2Data()
	{
		List<Object[]> list = new ArrayList<Object[]>();
		for(Watch watch : watchHashMap.values())
		{
			list.add(watch.getJTable2Data());
		}
		return list;
	}
	
	
	/* event handling *********************************************************/

	public boolean handleEvent(EVEvent event)
	{
		boolean success = false;
        int msgType = event.getMessageType();
		// Any message type other than a response or an exception returns false without logging. A
		// response for any handler except these two also returns false.
		switch(msgType)
		{
		case MSG_RESPONSE:
			String handler = event.getDestination().getHandler();

			if(handler.equals(HANDLER_GET_WATCHES))		success = getWatches(event);
			if (handler.equals(HANDLER_DELETE_WATCHES)) success = true;
			break;

		case MSG_EXCEPTION:
			FBLogger.info("Something meant for Monitor threw an exception.");
			break;
		}
		
		return success;
	}


	/* event listeners ********************************************************/

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		changes.addPropertyChangeListener(listener);
	}


	/* more public methods ****************************************************/
	
	public int autoCreateWatches(int autoCreateType, boolean deleteFlag, int locationGroupID)
	{
            // Only types 0, 1 and 2 are accepted, and any other value throws before a request is
            // built.
            if(autoCreateType < 0 || autoCreateType > 2)
            {
                throw new IllegalArgumentException("The auto-create type specified was unknown.");
            }

            EVEvent event = eveManager.createRequest(MethodConst.AUTO_CREATE_WATCHES);
            event.add("userID", eveManager.getUserCredentials().getUserId());
            event.add("autoCreateType", autoCreateType);
            event.add("deleteAllFlag", deleteFlag);
            // The locationGroupID argument also carries the sum-type IDs: ALL or MINE pick that
            // scope, and any other value is sent as a selected location group ID.
            if(locationGroupID == LGSumTypeConst.ALL.getId())
            {
                event.add("watchSumType", LGSumTypeConst.ALL.getId());
                //watches will apply to 'Company Wide'
            }
            else if(locationGroupID == LGSumTypeConst.MINE.getId())
            {
                event.add("watchSumType", LGSumTypeConst.MINE.getId());
                //watches will apply to 'My Location Groups'
            }
            else //a location group was specified
            {
                event.add("watchSumType", LGSumTypeConst.SELECTED.getId());
                //watches will apply to this specific location group
                event.add("locationGroupID", locationGroupID);
            }

            // Returns -1 for a null or error reply, otherwise the number of watches returned,
            // which is 0 when the list is null.
            int retValue = -1;

            EVEvent response = eveManager.sendAndWait(event);

            if(response != null)
            {
                if (response.getMessageType() != MSG_RESPONSE)
                {
                    String errorMessage = getErrorMessage(response);
                    FBLogger.error(errorMessage);
                    return retValue;
                }
                else
                {
                    List<Watch> watches = response.getRawList(KeyConst.WATCH_LIST, Watch.class);
                    // With deleteFlag the cache is cleared first; without it, the returned (new)
                    // watches are merged into the cached ones, and an equal ID replaces the older entry.
                    if(deleteFlag)
                    {
                        watchHashMap.clear();
                    }
                    // This reference stays on the old map because updateWatches installs a new
                    // one. For example, a cache of {1, 2} with returned watches {2', 3} becomes
                    // {1, 2', 3}, and the method returns 2. When the list is null, updateWatches
                    // keeps the same map, so this merge changes nothing.
                    Map<Integer, Watch> previous = watchHashMap;
                    updateWatches(watches);
                    for(Map.Entry<Integer, Watch> entry : previous.entrySet())
                    {
                        watchHashMap.putIfAbsent(entry.getKey(), entry.getValue());
                    }
                    if (watches == null)
                    {
                        retValue = 0;
                    }
                    else
                    {
                        retValue = watches.size();
                    }
                }
            }
            else
            {
                FBLogger.error("sendAndWait returned a null event");
                retValue = -1;
            }
            return retValue;
	}
	
}
