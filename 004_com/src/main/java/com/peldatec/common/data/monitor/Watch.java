/*
 * Keeps one watch as a WatchRecord plus six stock quantities for grid display, and talks to the
 * server through an EVEManager with "Monitor" requests (getWatch, saveWatch, deleteWatches).
 * Server replies go through getWatchFromEvent, which replaces the record and refreshes the
 * quantities. getState ranks the quantity on hand against the record's alert and critical levels
 * using its comparison type, and getData turns that state, the record's text fields and the
 * quantities into one table row. Listeners registered here hear of current-value changes. Without
 * an EVEManager, the server calls are skipped or refused.
 */
package com.peldatec.common.data.monitor;

import com.peldatec.client.common.BaseEVEventHandler;
import com.peldatec.client.common.EVEManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.common.tables.watch.WatchRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.UserModule;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.sdk.constants.LGSumTypeConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jdc.components.TableRowData;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Watch extends BaseEVEventHandler implements TableRowData, MesgConst, Serializable
{
	/**
	 * Transient fields come back null after deserialization, so logger and eveManager must be
	 * restored before use; changes is rebuilt by readObject; Monitor resets only eveManager.
	 */
	private transient Logger logger = Logger.getLogger(this.getClass().getName());
	
	/**
	 * Not transient, so it is serialized with the watch; nearly every getter and setter below
	 * reads or writes it directly.
	 */
	private WatchRecord watchRecord = null;
	
	// VALUES USED IN GRIDS
	private Quantity qtyOnHand = Quantity.quantityZero;
	/**
	 * All six quantities start at Quantity.quantityZero, so getState and getData have values to
	 * use before any server reply has arrived.
	 */
	private Quantity qtyAllocated = Quantity.quantityZero;
	private Quantity qtyAvailable = Quantity.quantityZero;
	private Quantity qtyNotAvailable = Quantity.quantityZero;
	private Quantity qtyCommitted = Quantity.quantityZero;
	private Quantity qtyOnOrder = Quantity.quantityZero;

	private transient EVEManager eveManager = null; //NEEDED TO BE ABLE TO SEND MESSAGES BACK TO THE SERVER
	
	/**
	 * Property name passed to listeners by setCurrentValue.
	 */
	public static final String KEY_WATCH_VALUE_CHANGED = "watchValueChanged";
	
	private transient PropertyChangeSupport changes = new PropertyChangeSupport(this);
	
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
	{
		// Restores the serialized fields, watchRecord and the quantities, before the transient
		// change support is rebuilt.
		in.defaultReadObject();
		this.changes = new PropertyChangeSupport(this);
	}
	
//  CONSTRUCTORS AND INITIALIZERS ------------------------------------------------------------------
	
	public Watch(int userID, EVEManager eveManager)
	{
		// A new watch gets type 1 and the tag record table ID; its record ID stays at whatever
		// WatchRecord starts with until save returns the server's copy.
		this.watchRecord = new WatchRecord();
		this.watchRecord.setSysUserID(userID);
		this.setTypeID(1);
		init(eveManager);
		this.watchRecord.setTableID(TagRecord.RECORD_TYPE);
	}
	
	public Watch(WatchRecord watchRecord, EVEManager eveManager)
	{
		this.watchRecord = watchRecord;
		init(eveManager);
	}
	
	public Watch(WatchRecord watchRecord)
	{
		this.watchRecord = watchRecord;
		// With a null manager the watch is not registered as an event handler and cannot save,
		// delete or reload until setEveManager is called.
		init(null);
	}
	
	private void init(EVEManager eveManager)
	{
		this.eveManager = eveManager;
		// Registering lets the manager route events to handleEvent.
		if (eveManager != null) eveManager.registerEventHandler(this);
	}
	
//	GETTERS AND SETTERS -----------------------------------------------------------------------------	
	
	public WatchRecord getWatchRecord()
	{
		return this.watchRecord;
	}
	
	public int getID()
	{
		return this.watchRecord.getID();
	}
	
	public void setID(int ID)
	{
		// Only a different ID triggers a reload; the new ID takes effect only through the record
		// the server returns.
		if (this.watchRecord.getID() == ID) return; // ID IS ALREADY SET
		
		// With no manager the call does nothing, so the record keeps its old ID.
		if (this.eveManager != null)
		{
			EVEvent event = this.eveManager.createRequest("Monitor", "getWatch");
			event.add("watchRecordID", ID);
			
			EVEvent response = this.eveManager.sendAndWait(event);
			getWatchFromEvent(response);
		}
	}
	
	private boolean getWatchFromEvent(EVEvent event)
	{
		if (event.contains("watchRecord"))
		{
			// The whole record is replaced, so local edits not yet saved are lost; each quantity
			// is then overwritten with the value the event carries under its key.
			this.watchRecord = new WatchRecord((RecordCore) event.getObject("watchRecord"));
			// SET CALCULATION VALUES
			this.setQtyOnHand((Quantity) event.get("QuantityOnHand"));
			this.setQtyAllocated((Quantity) event.get("QuantityAllocated"));
			this.setQtyAvailable((Quantity) event.get("QuantityAvailable"));
			this.setQtyNotAvailable((Quantity) event.get("QuantityNotAvailable"));
			this.setQtyCommitted((Quantity) event.get("QuantityCommitted"));
			this.setQtyOnOrder((Quantity) event.get("QuantityOnOrder"));
			return true;
		}
		else if (event.getMessageType() == 201)
		{
			// A 201 reply without a record shows its error text in a modal dialog and the method
			// returns false.
			JOptionPane.showMessageDialog(null, event.getString("errorMessage"),
					"Monitor Error", JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}
	
	public int getSysUserID()
	{
		return this.watchRecord.getSysUserID();
	}
	
	public void setSysUserID(int sysUserID)
	{
		this.watchRecord.setSysUserID(sysUserID);
	}
	
	public int getTableID()
	{
		return this.watchRecord.getTableID();
	}
	
	public void setTableID(int tableID)
	{
		this.watchRecord.setTableID(tableID);
	}
	
	public int getItemID()
	{
		return this.watchRecord.getItemID();
	}
	
	public void setItemID(int itemID)
	{
		this.watchRecord.setItemID(itemID);
	}
	
	public String getStrID()
	{
		return this.watchRecord.getStrID();
	}
	
	public void setStrID(String strID)
	{
		this.watchRecord.setStrID(strID);
	}
	
	public String getItemDesc()
	{
		return this.watchRecord.getItemDesc();
	}
	
	public void setItemDesc(String itemDesc)
	{
		this.watchRecord.setItemDesc(itemDesc);
	}
	
	public void setLocationGroupID(int locationGroupID)
	{
		this.watchRecord.setLocationGroupID(locationGroupID);
	}
	
	public int getLocationGroupID()
	{
		return this.watchRecord.getLocationGroupID();
	}
	
	public int getLGSumTypeID()
	{
		return this.watchRecord.getLgSumTypeID();
	}
	
	public void setLGSumTypeID(int lgSumTypeID)
	{
		this.watchRecord.setLgSumTypeID(lgSumTypeID);
	}
	
	public void setColumnName(String column)
	{
		this.watchRecord.setColumnName(column);
	}
	
	public String getColumnName()
	{
		return this.watchRecord.getColumnName();
	}
	
	public Quantity getAlertLevel()
	{
		return this.watchRecord.getAlertLevel();
	}
	
	public Quantity getCriticalLevel()
	{
		return this.watchRecord.getCriticalLevel();
	}
	
	public boolean setLevels(Quantity alertLevel, Quantity criticalLevel)
	{
		// For less-than comparisons rejects an alert level below the critical level, for greater-than
		// comparisons an alert level above it, and changes nothing; equal levels are allowed.
		if ((getComparison() == 3 || getComparison() == 4) ? alertLevel.greaterThan(criticalLevel) : alertLevel.lessThan(criticalLevel))
		{
			// Rejected levels leave both stored levels as they were.
			return false;
		}
		// Example: with comparison 1, alert 10 and critical 5 are stored; alert 3 with critical 5
		// would have returned false above.
		this.watchRecord.setAlertLevel(alertLevel);
		this.watchRecord.setCriticalLevel(criticalLevel);
		return true;
	}
	
	/**
	 * The getter for retrieving the comparison type of the Watch
	 * @return One of four comparison types, 1 to 4
	 */
	public int getComparison()
	{
		return this.watchRecord.getComparison();
	}
	
	public void setComparison(int comparison)
	{
		this.watchRecord.setComparison(comparison);
	}
	
	public Quantity getCurrentValue()
	{
		return this.watchRecord.getCurrentValue();
	}
	
	/**
	 * NOTE: This method fires a PropertyChange function if and only if the old watchValue does not equal the new watchValue
	 */
	public void setCurrentValue(Quantity newValue)
	{
		Quantity oldValue = this.watchRecord.getCurrentValue();
		this.watchRecord.setCurrentValue(newValue);
		// The old value is read before the record is updated so listeners receive both values.
		this.changes.firePropertyChange(Watch.KEY_WATCH_VALUE_CHANGED, oldValue, newValue);
	}
	
	public int getTypeID()
	{
		return this.watchRecord.getTypeID();
	}
	
	public void setTypeID(int typeID)
	{
		this.watchRecord.setTypeID(typeID);
	}
	
	/**
	 * Compares the quantity on hand with the alert and critical levels.
	 * @return 2 if critical, 1 if alert, 0 otherwise
	 */
	public int getState()
	{
		// State is based on the quantity on hand, not on the record's current value.
		Quantity value = this.qtyOnHand;
		Quantity alertLevel = this.getAlertLevel();
		Quantity criticalLevel = this.getCriticalLevel();
		
		int state;
		
		// Critical is tested before alert, so a value past both gives 2. Example with comparison
		// 1, alert 10 and critical 5: on hand 4 gives 2, 7 gives 1, 12 gives 0. Under comparison
		// 2, on hand exactly 5 also gives 2.
		if (getComparison() == 1)
		{
			state = (value.lessThan(criticalLevel)) ? 2 : ((value.lessThan(alertLevel)) ? 1 : 0);
		}
		else if (getComparison() == 2)
		{
			state = (value.lessThanOrEqualTo(criticalLevel)) ? 2 : ((value.lessThanOrEqualTo(alertLevel)) ? 1 : 0);
		}
		else if (getComparison() == 3)
		{
			state = (value.greaterThan(criticalLevel)) ? 2 : ((value.greaterThan(alertLevel)) ? 1 : 0);
		}
		else if (getComparison() == 4)
		{
			state = (value.greaterThanOrEqualTo(criticalLevel)) ? 2 : ((value.greaterThanOrEqualTo(alertLevel)) ? 1 : 0);
		}
		else
		{
			// Any comparison outside 1 to 4 makes this method, and so getData, throw.
			throw new AssertionError(getComparison());
		}
		
		return state;
	}
	
	public Object[] getJTable2Data()
	{
		return getData();
	}
	
	public boolean save()
	{
		if (this.eveManager == null)
		{
			this.logger.severe("Unable to save the requested Watch: eveManager was null");
			return false;
		}
		EVEvent event = this.eveManager.createRequest("Monitor", "saveWatch");
		try
		{
			// Only the record core is sent; the six quantities are left out of the request.
			event.addObject("watchRecord", this.watchRecord.getCore());
		}
		catch(ExceptionMainFree e)
		{
			this.logger.severe("Unable to save the requested Watch: IOException");
			e.printStackTrace();
			return false;
		}
		
		event = this.eveManager.sendAndWait(event);
		// A successful reply passes through getWatchFromEvent, so this watch takes on the server's
		// record, including any ID the server assigned, and the fresh quantities. The result is
		// false when no reply comes back or the reply lacks a record.
		return event != null && getWatchFromEvent(event);
	}
	
	public boolean delete()
	{
		if (this.eveManager == null)
		{
			this.logger.severe("Unable to delete the requested Watch: eveManager was null");
			return false;
		}
		// Uses the same handler and single-element ID list that Monitor.deleteWatches sends.
		EVEvent event = this.eveManager.createRequest("Monitor", "deleteWatches");
		try
		{
			ArrayList<Integer> watches = new ArrayList<Integer>();
			watches.add(this.watchRecord.getID());
			event.addObject("watchIdList", watches);
		}
		catch(ExceptionMainFree e)
		{
			this.logger.severe("Unable to delete the requested Watch: IOException");
			e.printStackTrace();
			return false;
		}
		
		EVEvent response = this.eveManager.sendAndWait(event);
		
		// Returns false if sendAndWait returns null. The Monitor cache is not
		// updated here.
		return (response != null && response.getMessageType() == 102);
	}
	
	public boolean handleEvent(EVEvent event)
	{
		// Only type 201 is matched and it leaves success false, so every event returns false.
		boolean success = false;
		int msgType = event.getMessageType();
		switch(msgType)
		{
			case 201:
			{
				// This is some kind of System Error
				this.logger.fine("Something meant for Watch threw an exception.");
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
	
	public Quantity getQtyOnHand()
	{
		return qtyOnHand;
	}

	public void setQtyOnHand(Quantity qtyOnHand)
	{
		this.qtyOnHand = qtyOnHand;
	}

	public Quantity getQtyAllocated()
	{
		return qtyAllocated;
	}

	public void setQtyAllocated(Quantity qtyAllocated)
	{
		this.qtyAllocated = qtyAllocated;
	}

	public Quantity getQtyAvailable()
	{
		return qtyAvailable;
	}

	public void setQtyAvailable(Quantity qtyAvailable)
	{
		this.qtyAvailable = qtyAvailable;
	}

	public Quantity getQtyNotAvailable()
	{
		return qtyNotAvailable;
	}

	public void setQtyNotAvailable(Quantity qtyNotAvailable)
	{
		this.qtyNotAvailable = qtyNotAvailable;
	}

	public Quantity getQtyCommitted()
	{
		return qtyCommitted;
	}

	public void setQtyCommitted(Quantity qtyCommitted)
	{
		this.qtyCommitted = qtyCommitted;
	}

	public Quantity getQtyOnOrder()
	{
		return qtyOnOrder;
	}

	public void setQtyOnOrder(Quantity qtyOnOrder)
	{
		this.qtyOnOrder = qtyOnOrder;
	}

	public Object[] getData(int view)
	{
		// The view argument is ignored; every view gets the same row.
		return getData();
	}
	
	public Object[] getData()
	{
		String LGName = "";
		// The location group name comes from the manager's cached data, so eveManager must be set
		// before building a row.
		LocationGroup locationGroup = (LocationGroup)
				this.eveManager.getCacheFBData().getData(UserModule.LOCATION_GROUP_ENTIRE_LIST, this.watchRecord.getLocationGroupID());
		if (locationGroup != null)
		{
			LGName = locationGroup.getName();
		}
		else
		{
			// When no group is found, a nonzero sum type picks a label: MINE and ALL get fixed
			// names, and any other type leaves the name empty. A zero sum type shows "N/A".
			if (getLGSumTypeID() != 0)
			{
				switch (LGSumTypeConst.getConstant(this.watchRecord.getLgSumTypeID()))
				{
					case MINE:
						LGName = "My Location Groups";
					break;
					case ALL:
						LGName = "Company Wide";
					break;
				}
			} else {
				LGName = "N/A";
			}
		}
				
		// Column order is state, string ID, description, group name, on hand, available,
		// committed, allocated, not available, on order, and record ID last, which differs from
		// the order of the fields above.
		return new Object[] {getState(), 
							this.watchRecord.getStrID(), 
							this.watchRecord.getItemDesc(),
							LGName,
							this.qtyOnHand,
							this.qtyAvailable,
							this.qtyCommitted,
							this.qtyAllocated,
							this.qtyNotAvailable,
							this.qtyOnOrder,
							this.watchRecord.getID()};
	}
	
	/**
	 * Both setValueAt forms ignore edits, so table changes never reach the record.
	 */
	public void setValueAt(int column, Object data) {}
	
	public void setValueAt(int view, int column, Object data) {}
	
	public EVEManager getEveManager()
	{
		return eveManager;
	}

	public void setEveManager(EVEManager eveManager)
	{
		// Unlike init, this only stores the manager and does not register the watch as an event
		// handler.
		this.eveManager = eveManager;
	}
}
