package com.peldatec.common.data.monitor;

import com.peldatec.client.common.BaseEVEventHandler;
import com.peldatec.client.common.EVEManager;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.dortevia.sdk.constants.LGSumTypeConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Client-side cache of one user's watches, keyed by watch ID, kept in step with the server through
 * blocking send-and-wait requests.
 */
public class Monitor extends BaseEVEventHandler implements MesgConst
{
	private Logger logger = Logger.getLogger(this.getClass().getName());

	private int userID = 0;
	private EVEManager eveManager = null;
	
	private static final String HANDLER_GET_WATCHES = "getWatches";
	private static final String HANDLER_DELETE_WATCHES = "deleteWatches";
	
	private PropertyChangeSupport changes = new PropertyChangeSupport(this);
	
	/**
	 * Replaced wholesale by updateWatches, so code holding the old map does not see later loads.
	 */
	private Map<Integer, Watch> watchHashMap = new HashMap<Integer, Watch>(); // ALL WATCHES OWNED BY USERID
	
	public Monitor(int userID, EVEManager eveManager)
	{
		this.userID = userID;
		this.eveManager = eveManager;
		eveManager.registerEventHandler(this);
		// Blocks in the constructor until the server answers; a null response leaves the map
		// empty.
		getWatchesForUser(userID);
	}
	
	/**
	 * This method is go go get watches from the server for the specified user owned watches
	 */
	private void getWatchesForUser(int userID)
	{
		EVEvent event = this.eveManager.createRequest("Monitor", HANDLER_GET_WATCHES);
		event.add("userID", userID);
		
		EVEvent response = this.eveManager.sendAndWait(event);
		if (response == null)
		{
			this.logger.severe("sendAndWait returned a null event");
			return;
		}
		this.getWatches(response);	
		this.logger.fine("in getWatchesForUser.");
	}
	
	/**
	 * EVENT HANDLER (AND UTILITY METHOD) FOR GETWATCHES
	 */
	@SuppressWarnings("unchecked")
	public boolean getWatches(EVEvent event)
	{
		// The list is assumed to hold Watch objects; a mismatched element type only fails later,
		// when the loop in updateWatches reads it.
		List<Watch> watches = (List<Watch>) event.getObject("watchList");
		updateWatches(watches);
		return true;
	}
	
	private void updateWatches(List<Watch> watches)
	{
		// A null list keeps the current map as it is, so a malformed response does not wipe the
		// cache.
		if (watches == null) return;
		
		// A new map rather than clear(), so any watch absent from this list is dropped from the
		// cache.
		this.watchHashMap = new HashMap<Integer, Watch>();
		for (Watch watch : watches)
		{
			this.watchHashMap.put(watch.getID(), watch);  // watch ID is a unique identifier for all watches 
			if (watch.getEveManager() == null)  // Watch needs an eveManager so that it can talk back to the server
			{
				watch.setEveManager(this.eveManager);
			}
		}
		this.logger.fine("in getWatches's setter.  # of watches = "+watches.size());

	}
	
	public Watch getWatch(int watchID)
	{
		return this.watchHashMap.get(watchID);
	}
	
	public boolean deleteWatch(int watchID)
	{
		ArrayList<Integer> watchIDs = new ArrayList<Integer>();
		watchIDs.add(watchID);
		return deleteWatches(watchIDs);
	}
	
	/**
	 * This method can delete one or more watches on the server.
	 */
	public boolean deleteWatches(ArrayList<Integer> watchIDs)
	{
		EVEvent event = this.eveManager.createRequest("Monitor", HANDLER_DELETE_WATCHES);
		try
		{
			event.addObject("watchIdList", watchIDs);
		}
		catch(ExceptionMainFree e)
		{
			this.logger.fine("IOException: Cannot delete watches.");
			e.printStackTrace();
			return false;
		}
		EVEvent response = this.eveManager.sendAndWait(event);
		// Only a non-null response with a type other than 102 counts as failure; a null response
		// still removes the IDs locally.
		if (response != null && response.getMessageType() != 102)
		{
			String errorMessage = this.getErrorMessage(response);
			this.logger.severe(errorMessage);
			return false;
		}
		// WATCHES WERE DELETED SUCCESSFULLY OR NO RESPONSE WAS RETURNED
		for (Integer watchID : watchIDs)
		{
			this.watchHashMap.remove(watchID);
		}
		return true;
	}
	
	public boolean deleteAllWatches()
	{
		EVEvent event = this.eveManager.createRequest("Monitor", "deleteAllWatches");
		// The local cache is cleared only when the server reports success.
		EVEvent response = this.eveManager.sendAndWait(event);
		if (response == null)
		{
			this.logger.severe("sendAndWait returned a null event");
			return false;
		}
		if (response.getMessageType() != 102)
		{
			this.logger.severe(this.getErrorMessage(response));
			return false;
		}
		
		// Watches were deleted successfully
		this.watchHashMap.clear();
		return true;
	}
	
	public List<Object[]> getJTable2Data()
	{
		List<Object[]> list = new ArrayList<Object[]>();
		for (Watch watch : this.watchHashMap.values())
		{
			// Row order follows HashMap iteration, not watch ID or insertion order.
			list.add(watch.getJTable2Data());
		}
		return list;
	}
	
	/**
	 * This method handles all EVEvents sent to the Monitor DataLink
	 */
	public boolean handleEvent(EVEvent event)
	{
		boolean success = false;
		int msgType = event.getMessageType();
		switch(msgType)
		{
			// Type 102 marks a successful reply; the destination handler name decides which
			// request it answers.
			case 102:
			{
				String handler = event.getDestination().getHandler();
				if (handler.equals(Monitor.HANDLER_GET_WATCHES))
				{
					success = this.getWatches(event);
				}
				if (handler.equals(Monitor.HANDLER_DELETE_WATCHES))
				{
					success = true;
				}
				break;
			}
			case 201:
			{
				// This is some kind of System Error
				this.logger.fine("Something meant for Monitor threw an exception.");
				success = false;
				break;
			}
		}
		return success;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.changes.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		this.changes.removePropertyChangeListener(listener);
	}
	
	/**
	 * This will make a request down to the server to automatically generate watches based on the various user, system and SystemUsers() settings
	 * @param autoCreateType The type of watches to be generated; must be between 0 and 2
	 * @param deleteFlag If true, deletes all the user's current watches
	 * @param locationGroupID This is either a specific location group or a flag to create a locationgroup-type;the flags are in LGSumTypeConst
	 * @return An int which is the number of Watches created or -1 if the request failed
	 */
	@SuppressWarnings("unchecked")
	public int autoCreateWatches(int autoCreateType, boolean deleteFlag, int locationGroupID)
	{
		// Only 0, 1 and 2 are accepted; anything else throws before any request is sent.
		if (autoCreateType < 0 ||
			autoCreateType > 2)
		{
			throw new IllegalArgumentException("The auto-create type specified was unknown.");
		}
		
		int retValue = -1;
		
		// BEGIN THE SEND & WAIT FUNCTION
		EVEvent event = this.eveManager.createRequest("Monitor", "autoCreateWatches");
		event.add("userID", this.userID);
		event.add("autoCreateType", autoCreateType);
		event.add("deleteAllFlag", deleteFlag);
		// ALL and MINE are sent as a sum type alone; any other value is taken as a real location
		// group ID and sent with the SELECTED sum type.
		if (locationGroupID == LGSumTypeConst.ALL.getId())
		{
			event.add("watchSumType", LGSumTypeConst.ALL.getId());
		}
		else if (locationGroupID == LGSumTypeConst.MINE.getId())
		{
			event.add("watchSumType", LGSumTypeConst.MINE.getId());
		}
		else
		{
			event.add("watchSumType", LGSumTypeConst.SELECTED.getId());
			event.add("locationGroupID", locationGroupID);
		}
		
		EVEvent response = this.eveManager.sendAndWait(event);
		if (response == null)
		{
			this.logger.severe("sendAndWait returned a null event");
			// Falls through to return -1, the same value the error branch returns.
			retValue = -1;
		}
		else if (response.getMessageType() != 102)
		{
			String errorMessage = this.getErrorMessage(response);
			this.logger.severe(errorMessage);
			return retValue;
		}
		else  // NO ERRORS, WATCHES WERE CREATED
		{
			List<Watch> watches = (ArrayList<Watch>) response.getObject("watchList");
			// Without the delete flag the new watches are merged into the existing map, and an
			// equal ID replaces the older entry.
			if (deleteFlag) this.watchHashMap.clear(); // ONLY DELETE ALL WATCHES IF THE DELETEFLAG IF TRUE
			Map<Integer, Watch> previous = this.watchHashMap;
			updateWatches(watches);
			for (Map.Entry<Integer, Watch> entry : previous.entrySet())
			{
				if (!this.watchHashMap.containsKey(entry.getKey())) this.watchHashMap.put(entry.getKey(), entry.getValue());
			}
			// Throws NullPointerException if the reply has no watch list, since updateWatches
			// skips null but size() does not.
			retValue = watches.size();
		}
		
		return retValue;
	}

}
