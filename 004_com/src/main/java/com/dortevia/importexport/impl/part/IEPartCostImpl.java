/*
 * Reads and writes part costs as CSV-style rows under average costing. Import matches each row to
 * an inventory part and sets its cost record's total cost to the imported average cost times the
 * on-hand quantity. It saves the record and fires a COGS-change trigger carrying the before and
 * after totals. Problems found along the way are collected, and any of them makes the import roll
 * back and throw. Export lists parts with their average (or standard) cost and the most recent
 * vendor cost, converted to the part's unit of measure. Both entry points call init first so the
 * static managers in IEUtil are ready.
 */
package com.dortevia.importexport.impl.part;

import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.partcost.PartCostRecord;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.common.tables.uomconversion.UOMConversionRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.InventoryModule;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.inventory.PartCost;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.importexport.impl.uom.IEUomImpl;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.PartTypeConst;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IEPartCostImpl implements IImport, IExport {

	private static final String defaultExportFilename = "PartCost.csv";
	private static final String exportDescription = "Export Part Cost Information. Current Part Cost and Last Purchase Order Cost.";
	private static final String importDescription = "Import Part Cost Information..";
	private static final String exportInstructionFile = "/com/dortevia/importexport/impl/part/exportPartCost.html";
	private static final String importInstructionFile = "/com/dortevia/importexport/impl/part/importPartCost.html";

	private static final String PART_NUMBER = "PartNumber";
	private static final String PART_DESCRIPTION = "PartDescription";
	private static final String AVERAGE_PART_COST = "AveragePartCost";
    /**
     * Column order for import; each data row gets these names by position, so a file's columns
     * must follow this order.
     */
    public static final String[] defaultImportHeader = { PART_NUMBER, PART_DESCRIPTION, AVERAGE_PART_COST };

    private static final String LAST_PART_COST = "LastPartCost";

    public static final String[] defaultExportHeader = { PART_NUMBER, PART_DESCRIPTION, AVERAGE_PART_COST, LAST_PART_COST};

	private static final transient Log log = LogFactory.getLog(IEUomImpl.class);

	public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException
	{
		// Must run before any IEUtil manager is used below.
		this.init(eveModule);
		CostManager costManager = new CostManager(IEUtil.eveModule);
		StringBuilder msg = new StringBuilder();

		StringRowData header = null;
		int lineNumber = 0;

		// The costing method is checked before any row is read, so no rows are touched under other
		// costing methods.
		if (CostManager.getCostingMethod() != CostingMethodConst.CM_AVG)
			throw new FBException("This import can only be used when Average Cost is the costing method.");

		// Only a List of StringRowData is accepted; anything else raises FBException 1505.
		if (data instanceof List)
		{
			List<StringRowData> rows = (List<StringRowData>) data;
			PartCostRecord pcRecord;
			for (StringRowData row : rows)
			{
			    lineNumber++;

                // The header is built once, on the first row, and reused for naming every later
                // row.
                if (header == null)
                	header = new StringRowData(defaultImportHeader);

				// A row whose second column equals "PartDescription", ignoring case, is taken as a
				// header line and skipped.
				if (row.get(1).equalsIgnoreCase(header.get(1)))
					continue;
				else
			        row.setColumnNames(header);

				String partNumber = row.getString(PART_NUMBER);

				if (partNumber != null && partNumber.length() > 0)
				{
					// skip the placeholder dummy part
					if (partNumber.indexOf("123Dummy Part321") >= 0)
                		continue;

					try
					{
						PartRecord partRecord = IEUtil.partManager.findByNum(partNumber);
						if (partRecord == null)
						{
							msg.append("Could not find Part: ");
							msg.append(partNumber);
							msg.append(" on Line: ");
							msg.append(lineNumber);
							msg.append("\n");
							continue;
						}

						// Non-inventory parts are skipped without adding a message, so they do not
						// cause a rollback.
						if (partRecord.getTypeID() != PartTypeConst.INVENTORY.getId())
							continue; // skip all non-inventory part types
						pcRecord = IEUtil.partCostManager.findByPartID(partRecord.getID());

                        // A new cost record starts at quantity zero, so its total cost is saved as
                        // zero whatever average cost the row gives.
                        if (pcRecord == null)
                        {
							pcRecord = IEUtil.partCostManager.getNewRecord();
				    		IEUtil.partCostManager.connectRecord(pcRecord);
         					pcRecord.setDateCreated(new Date());
             				pcRecord.setPartID(partRecord.getID());
        					pcRecord.setQty(Quantity.quantityZero);
        			    }
                        
                        // Snapshot taken before the save; it supplies previousCogsValue in the
                        // trigger.
                        PartCost oldRec = costManager.createPartCost(partRecord);

						// Total cost is the average times on-hand quantity, e.g. 2.50 × 4 = 10.00.
						// The sign check is on this product, so with zero quantity a negative
						// average gives zero and passes.
						Money cost = row.getMoney(AVERAGE_PART_COST).multiply(pcRecord.getQty());
						if (cost.lessThan(0))
						{
							msg.append("The average part cost must be positive.  ");
							msg.append("Line: ");
							msg.append(lineNumber);
							msg.append("\n");
							continue;
						}

						pcRecord.setTotalCost(cost);
						eveModule.save(pcRecord);
						
						// Built after the save so the trigger carries the new total alongside the
						// old one.
						PartCost newRec = costManager.createPartCost(partRecord);

						EVEvent trigger = EVEventUtil.createEvent();

						trigger.add("Part ID", newRec.getPartID());
						trigger.add("QuantityOnHand", newRec.getQty());
						trigger.add("previousCogsValue", oldRec.getTotalCost());
						trigger.add("currentCogsValue", newRec.getTotalCost());

						eveModule.getBroadcaster().fireTrigger(InventoryModule.TRIGGER_PART_COGS_CHANGES, trigger);
						// With commitEachLine, each good line is committed at once, so the final
						// rollback only undoes lines not yet committed.
						if (commitEachLine)
							eveModule.commit();

					}
					catch (Exception e)
					{
						// The failure is recorded and the loop goes on, so every bad line is
						// reported in one message.
						msg.append("Exception ").append(e.getMessage()).append(" on line:").append(lineNumber).append("\n");
					}
				}
				else
				{
					msg.append("There was no PartNumber provided for line: ");
					msg.append(lineNumber);
					msg.append("\n");
				}

			}

			try
			{
			    // Any collected message fails the whole import. The FBException thrown here is
			    // caught just below and rethrown with the generic CSV error text in front.
			    if (msg.toString().length() != 0)
			    {
			        eveModule.rollback();
			        throw new FBException(msg.toString());
			    } else {
			        eveModule.commit();
			        return true;
			    }
			}
			catch (Exception e)
			{
				msg.append("Exception when committing.\n");
				msg.append(e.getMessage());
				throw new FBException("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n" + msg.toString(), e);
			}
		}
		else
			throw new FBException(1505);
	}

	/**
	 * Returns the header row followed by one row per part. On any exception it returns an empty
	 * list, without even the header.
	 */
	public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs)
	{
		this.init(eveModule);
		CostManager costManager = new CostManager(IEUtil.eveModule);

		List<StringRowData> exportedData = new ArrayList<StringRowData>();
		try
		{
		    StringRowData header = new StringRowData(defaultExportHeader);
		    exportedData.add(header);

            PartRecord partRecord;
            PartCost partCost;
            Collection<PartRecord> parts = IEUtil.partManager.findAll();
            StringRowData row;
            for (Object part : parts) {
                partRecord = (PartRecord)part;
                // The same placeholder part skipped by import is left out of the export.
                if (partRecord.getNum().indexOf("123Dummy Part321") >= 0)
                	continue;
                // If this is null, the average-cost column falls back to the part's standard cost.
                partCost = costManager.createPartCost(partRecord);

				ArrayList<VendorPartsRecord> vendorPartsList = IEUtil.vendorPartsManager.findByPartID(partRecord.getID());

                // Holds the latest purchase date seen so far among this part's vendor records;
                // lastPartCost holds the matching cost.
                Date tempDate = null;
                String lastPartCost;
                if (vendorPartsList == null)
                    lastPartCost = "";
                else if (vendorPartsList.size() < 1)
                    lastPartCost = "";
                else {
                    lastPartCost = "";
                    // The first record is taken whatever its date. If that date is null, tempDate
                    // stays null, so the next record is also taken as if it were first.
                    for (VendorPartsRecord vpRecord : vendorPartsList) {
                        if (tempDate == null)
                        {
                            tempDate = vpRecord.getLastDate();
                            lastPartCost = vpRecord.getLastCost().toStringNoSymbolNoGrouping();
                            // Vendor cost is in the vendor's unit. It is converted with the
                            // conversion looked up from the part's unit to the vendor's unit.
                            if (vpRecord.getUOMID() != partRecord.getUomID()) {
                                UOMRecord fromUOM = (UOMRecord) IEUtil.uomManager.findByID(partRecord.getUomID());
                                UOMRecord toUOM = (UOMRecord) IEUtil.uomManager.findByID(vpRecord.getUOMID());
                                UOMConversionRecord uomc = IEUtil.uomConversionManager.findConversion(fromUOM.getID(), toUOM.getID());
                                if (uomc == null) {
                                    // A missing conversion leaves this part's last cost empty.
                                    log.error("UOM conversion does not exist between " + fromUOM.getName() + " and " +  toUOM.getName());
                                    lastPartCost = "";
                                } else {
                                    lastPartCost = IEUtil.convertUOMMoney(vpRecord.getLastCost(), uomc).toStringNoSymbolNoGrouping();
                                }
                            }
                        } else {
                            // A later record replaces the current choice only if its date is
                            // strictly later. With dates on days 5, 60 and 30, day 60 wins, and
                            // ties keep the earlier record.
                            if ((vpRecord.getLastDate() != null) && (tempDate.before(vpRecord.getLastDate()))) {
                                tempDate = vpRecord.getLastDate();
                                lastPartCost = vpRecord.getLastCost().toStringNoSymbolNoGrouping();
                                if (vpRecord.getUOMID() != partRecord.getUomID()) {
                                    UOMRecord fromUOM = (UOMRecord) IEUtil.uomManager.findByID(partRecord.getUomID());
                                    UOMRecord toUOM = (UOMRecord) IEUtil.uomManager.findByID(vpRecord.getUOMID());
                                    UOMConversionRecord uomc = IEUtil.uomConversionManager.findConversion(fromUOM.getID(), toUOM.getID());
                                    if (uomc == null) {
                                        log.error("UOM conversion does not exist between " + fromUOM.getName() + " and " +  toUOM.getName());
                                        lastPartCost = "";
                                    } else {
                                        lastPartCost = IEUtil.convertUOMMoney(vpRecord.getLastCost(), uomc).toStringNoSymbolNoGrouping();
                                    }
                                }
                            }
                        }
                    }
                }

                // Sized to the header and given its names so the set calls below can address
                // columns by name.
                row = new StringRowData(header.size());
                row.setColumnNames(header);

                row.set(PART_NUMBER, partRecord.getNum());
                row.set(PART_DESCRIPTION, partRecord.getDescription());
                // The full-precision string without currency symbol or grouping is used, so the
                // value can be read back as money on import.
                row.set(AVERAGE_PART_COST, partCost != null ? partCost.getAvgCost().toFullStringNoSymbolNoGrouping() : partRecord.getStdCost().toFullStringNoSymbolNoGrouping());
                row.set(LAST_PART_COST, lastPartCost);

				exportedData.add(row);
			}
		}
		catch (Exception e)
		{
			// Logged and swallowed; the caller only sees an empty list.
			log.fatal(e.getMessage());
			e.printStackTrace();
			return new ArrayList();
		}

		return exportedData;
	}

	public String getDefaultExportFilename()
	{
		return defaultExportFilename;
	}

	public String getExportDescription()
	{
		return exportDescription;
	}

	public String getImportDescription()
	{
		return importDescription;
	}

	public String getExportInstructionFile()
	{
		return exportInstructionFile;
	}

	public String getImportInstructionFile()
	{
		return importInstructionFile;
	}

	/**
	 * Both importData and exportData call this before reading IEUtil's managers.
	 */
	private void init(EVEModule eveModule)
	{
		IEUtil.init(eveModule);
	}
}
