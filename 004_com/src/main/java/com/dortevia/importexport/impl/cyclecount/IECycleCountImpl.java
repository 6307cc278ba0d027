package com.dortevia.importexport.impl.cyclecount;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.InventoryModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.inventory.InvQty;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.IImportWoCommit;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.FbiException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to import/export the cycle count information.
 */
public class IECycleCountImpl implements IImport, IImportWoCommit, IExport
{
	private static final String defaultExportFilename = "CycleCount.csv";

	private static final String exportDescription = "Export information for cycle counting.";
	private static final String importDescription = "Import batch cycle counting information.";

	private static final String exportInstructionFile = "/com/dortevia/importexport/impl/cyclecount/exportCycleCount.html";

	private final transient Log log = LogFactory.getLog(getClass());

	/*
		Standard header information.
	*/

	/** the header name of the part number column */
	public static final String COL_PART_NUMBER = "PartNumber";

	/** the header name of the part description column */
	public static final String COL_PART_DESCRIPTION = "PartDescription";

	/** the header name of the location column */
	public static final String COL_LOCATION = "Location";

	/** the header name of the quantity column */
	public static final String COL_QTY = "Qty";

	/** the header name of the quantity committed column */
	public static final String COL_QTY_COMMITTED = "QtyCommitted";

	/** the header name of the units of measure column */
	public static final String COL_UOM = "UOM";

	/** the header name of the date column */
	public static final String COL_DATE = "Date";

	/** the header name of the note column */
	public static final String COL_NOTE = "Note";

	/** This is the default header to use. */
	public static final String[] HEADER_CYCLE_COUNT = new String[]{
		COL_PART_NUMBER, COL_PART_DESCRIPTION, COL_LOCATION, COL_QTY, COL_QTY_COMMITTED, COL_UOM, COL_DATE, COL_NOTE
	};


	/**
	 * Imports with a final commit; the overload below lets a caller defer the commit.
	 */
	public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine)
		throws FBException
	{
		return (importData(eveModule, data, args, locGrpIDs, commitEachLine, true));
	}

	/**
	 * When commitFlag is false the caller must commit; on any error this method still rolls back.
	 */
	public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine, boolean commitFlag)
		throws FBException
	{
		int lineNumber = 0; //use to track line number in case import errors occur

		init(eveModule);    // initialize the manager "utility" objects

		try
		{
			if(data instanceof List)
			{
				List<StringRowData> rowList = (List)data;
				ObjectManager objectManager = SapiFactory.createSapiCreator(eveModule).createObjectManager();
				InventoryModule invModule = (InventoryModule)eveModule.getInstance(InventoryModule.class);

				StringRowData headerData = null;

				//an explicit iterator is needed so the serial number rows can be consumed from it
				Iterator<StringRowData> iterator = rowList.iterator();
				// The serial-number rows of a serialized part follow its row, and are read from
				// this same iterator so the loop does not treat them as parts.
				while(iterator.hasNext())
				{
					StringRowData rowData = iterator.next();

					lineNumber++;

					if(lineNumber == 1)
					{
						//set header data
						if(rowData.get(0).equalsIgnoreCase(COL_PART_NUMBER))
						{
							//this is the header
							headerData = rowData;
							continue;
						}

						// Without a header row, one is built from the standard columns plus the
						// tracking columns, and the first row is then processed as data.
						headerData = IEUtil.getHeaderWithTracking(objectManager, HEADER_CYCLE_COUNT);
					}

					//set the header column names
					rowData.setColumnNames(headerData);

					/*
						PARSE THE STRING DATA FROM THE FILE
					*/

					String partNum = rowData.get(COL_PART_NUMBER);
					Part part;
					try
					{
						part = objectManager.getPart(partNum);
					}
					catch(SapiException e)
					{
						throw new FBException("Part '" + partNum + "' not found.");
					}

					//only allow importing of inventory type parts
					if(part.getType() != PartTypeConst.INVENTORY)
						throw new FBException("Part '" + partNum + "' is a " + part.getType().getName() + " type part.  You can only import inventory type parts.");

					String locationName = rowData.get(COL_LOCATION);

					Location location;
					try
					{
						location = objectManager.getLocation(locationName);
					}
					catch(SapiException e)
					{
						throw new FBException("Location '" + locationName + "' not found.");
					}

					//test that the user has access to the location group
					boolean hasAccess = IEUtil.userToLGManager.userHasAccessToLocGrpID(eveModule.getUserID(), location.getLocationGroupID());
					if(!hasAccess)
						throw new FBException("User does not have access to location group '" + location.getLocationGroupName() + "'.");

					Quantity qty = rowData.getQuantity(COL_QTY);
					if(qty == null)
						throw new FBException("The quantity is required.");

					// Zero is allowed and counts the location down to nothing; only negative
					// quantities are rejected.
					if(qty.lessThan(0))
						throw new FBException("The quantity cannot be negative.");

					UOMQuantity uomQty = FBObjectFactory.createUOMQuantity(qty, part.getUOM());
					try
					{
						// Checks the quantity against the part's unit of measure, so an invalid
						// value for that unit fails before any serial rows are read.
						UOMUtil.testQuantityWithUOM(uomQty);
					}
					catch(FbiException e)
					{
						throw new FBException(e.getMessage());
					}

					//test for required tracking data
					IEUtil.testRequiredData(rowData, part.getPartTrackingList(), lineNumber);

					//get the tracking information
					Tracking tracking = IEUtil.getCommonTracking(rowData, part.getPartTrackingList());

					/*
						PARSE THE SERIAL NUMBERS IF THE PART IS SERIALIZED
					*/
					if(part.isSerialized() && qty.greaterThan(0))
					{
						//get all serialized part tracking
						ArrayList<PartTracking> snTrackingList = new ArrayList();
						for(PartTracking partTracking : part.getPartTrackingList())
						{
							if(partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM)
								snTrackingList.add(partTracking);
						}

						// Serial rows consumed are added to the line count so later error messages
						// point at the right line.
						int linesRead = IEUtil.getSerialNums(iterator, qty, lineNumber, snTrackingList, tracking);
						lineNumber += linesRead;
					}

					//check the tracking for duplicate values
					if(TrackingUtil.hasDuplicates(tracking))
						throw new FBException("The list of serial numbers for part '" + part.getNum() + "' contains duplicates.");

					//get cycle date
					Date cycleDate = rowData.getDate(COL_DATE);
					// A missing date defaults to now and a missing note to a fixed text.
					if(cycleDate == null)
						cycleDate = new Date();

					//get the cycle note
					String note = rowData.getString(COL_NOTE);
					if(note == null)
						note = "Import of Cycle Count information.";

					/*
						CALL THE INVENTORY MODULE TO PERFORM THE CYCLE CALL
					 */
					invModule.cycleByLocation(cycleDate, qty, null, location.getLocationID(),
						part.getID(), tracking, note, 0, 0, false, commitEachLine, null);
				}

				// Commit happens only after every row succeeded, unless the caller chose to commit
				// itself.
				if(commitFlag)
					eveModule.commit();
			}
			else
			{
				throw new FBException(1505);
			}

			return (true);
		}
		catch(NumberFormatException e)
		{
			eveModule.rollback();

			FBException fbe = new FBException(e, log);

			fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. " +
				"Due to these errors, no information was imported. Please make the appropriate changes to these lines " +
				"and re-import the file.\n\n" + e.getMessage() + "\nLine Number: " + lineNumber);

			throw (fbe);
		}
		catch(FBException e)
		{
			eveModule.rollback();

			FBException fbe = new FBException(e, log);

			fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. " +
				"Due to these errors, no information was imported. Please make the appropriate changes to these lines " +
				"and re-import the file.\n\n" + e.getMessage() + "\nLine Number: " + lineNumber);

			throw (fbe);
		}
		catch(Exception e)
		{
			eveModule.rollback();

			FBException fbe = new FBException(e, log);

			fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. " +
				"Due to these errors, no information was imported. Please make the appropriate changes to these lines " +
				"and re-import the file.\n\n" + e.getMessage() + "\nLine Number: " + lineNumber);

			throw (fbe);
		}
	}

	/**
	 * Exports on-hand and committed quantity per part and location in the location groups the user
	 * can access, in the same layout the import reads.
	 */
	public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs)
	{
		init(eveModule);  // initialize the inventory objects

		ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();

		try
		{
			ObjectManager objectManager = SapiFactory.createSapiCreator(eveModule).createObjectManager();
			StringRowData headerData = IEUtil.getHeaderWithTracking(objectManager, HEADER_CYCLE_COUNT);
			exportedData.add(headerData);

			InventoryModule inventoryModule = (InventoryModule)eveModule.getInstance(InventoryModule.class);
			ArrayList<InvQty> invQtyList = inventoryModule.getQtyInfoForAllLGs();
			for(InvQty invQty : invQtyList)
			{
				//skip locations in location groups the user has no access to
				if(!IEUtil.userToLGManager.userHasAccessToLocGrpID(eveModule.getUserID(), invQty.getLocation().getLocationGroupID()))
					continue;

				StringRowData rowData = new StringRowData(headerData.size());
				rowData.setColumnNames(headerData);

				rowData.set(COL_PART_NUMBER, invQty.getPart().getNum());
				rowData.set(COL_PART_DESCRIPTION, invQty.getPart().getDescription());
				rowData.set(COL_LOCATION, invQty.getLocation().getDisplayName());
				rowData.set(COL_QTY, invQty.getQtyOnHand().toStringNoGrouping());
				rowData.set(COL_QTY_COMMITTED, invQty.getQtyCommitted().toStringNoGrouping());
				rowData.set(COL_UOM, invQty.getPart().getUOM().getCode());

				//add tracking values
				ArrayList<PartTracking> partTrackingList = invQty.getTracking().getPartTrackingList(false);
				TrackingItem trackingItem;
				Date date;
				for(PartTracking partTracking : partTrackingList)
				{
					// Serial numbers are written as separate rows below the part row, not as
					// tracking columns.
					if(partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM)
						continue;

					trackingItem = invQty.getTracking().getTrackingItem(partTracking.getID());

					if(partTracking.getTrackingType() == PartTrackingTypeConst.DATE ||
						partTracking.getTrackingType() == PartTrackingTypeConst.DATE_EXPIRE)
					{
						date = (Date)trackingItem.getTracking();
						// Date tracking is written through Util.format so it can be read back as a
						// date on import.
						rowData.set("Tracking-" + partTracking.getName(), Util.format(date));
					}
					else
					{
						rowData.set("Tracking-" + partTracking.getName(), trackingItem.getTrackingString());
					}
				}

				exportedData.add(rowData);

				//are there serial numbers to be add
				if(invQty.getPart().isSerialized() && !invQty.getTracking().getSerialList().isEmpty())
				{
					ArrayList<String> serialHeader = new ArrayList<String>();
					// The serial header is taken from the first serial box, so it assumes every
					// box has the same tracking columns.
					ArrayList<SerialNum> serialNumList = invQty.getTracking().getSerialList().get(0).getSerialList();
					for(SerialNum serialNum : serialNumList)
					{
						serialHeader.add(serialNum.getPartTracking().getName());
					}

					// The serial header row and one row per serial box follow the part row,
					// matching the rows the import consumes after a serialized part.
					exportedData.add(new StringRowData(serialHeader.toArray()));

					ArrayList<SerialBox> serialBoxList = invQty.getTracking().getSerialList();
					for(SerialBox serialBox : serialBoxList)
					{
						ArrayList<String> serialList = new ArrayList<String>();
						ArrayList<SerialNum> snList2 = serialBox.getSerialList();
						for(SerialNum serialNum : snList2)
						{
							serialList.add(serialNum.getSerialNum());
						}

						StringRowData rowData2 = new StringRowData(serialList.toArray());
						exportedData.add(rowData2);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged and rethrown, so a partial export is never returned.
			log.error(e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return (exportedData);
	}

	////////////////  Basic Get/Set Routines   ////////////////

	public String getDefaultExportFilename()
	{
		return (defaultExportFilename);
	}

	public String getExportDescription()
	{
		return (exportDescription);
	}

	public String getImportDescription()
	{
		return (importDescription);
	}

	public String getExportInstructionFile()
	{
		return (exportInstructionFile);
	}

	public String getImportInstructionFile()
	{
		// Import and export share one instruction file.
		return (exportInstructionFile);
	}

	////////////////  Private SDK Routines     ////////////////

	private void init(EVEModule eveModule)
	{
		IEUtil.init(eveModule);
	}
}
