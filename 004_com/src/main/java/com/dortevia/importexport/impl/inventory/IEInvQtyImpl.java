/*
 * Imports and exports inventory quantities per location as CSV rows. importData walks the row
 * list, takes an optional header from the first row, and checks each row's part, location, user
 * access, quantity, cost and tracking. It then calls the inventory module's cycleByLocation for
 * each row with a non-zero quantity and commits once at the end, so any failure rolls back every
 * row. exportData writes a header, then one row per InvQty with the current cost and non-serial
 * tracking values; each serialized part's row is followed by a serial header row and one row per
 * serial box. Both methods call init first, which passes the module to IEUtil.init before any
 * IEUtil helper or manager is used.
 */
package com.dortevia.importexport.impl.inventory;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.InventoryModule;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.Money;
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
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.CostingMethodConst;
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

public class IEInvQtyImpl implements IImport, IExport {

    private final static String defaultExportFilename = "InvQtys.csv";
    private final static String exportDescription = "Export Inventory Quantities.";
    private final static String importDescription = "Add Inventory Quantities based upon location.";
    /**
     * Export and import share the same instruction page.
     */
    private final static String exportInstructionFile = "/com/dortevia/importexport/impl/inventory/importInventoryQtys.html";
    private final static String importInstructionFile = "/com/dortevia/importexport/impl/inventory/importInventoryQtys.html";
    /**
     * Passed into every FBException built by importData, and used by exportData to log errors
     * before rethrowing them.
     */
    private final transient Log LOG = LogFactory.getLog(getClass());

    public static final String COL_PART_NUMBER = "PartNumber";
    public static final String COL_PART_DESCRIPTION = "PartDescription";
    public static final String COL_LOCATION = "Location";
    public static final String COL_QTY = "Qty";
    public static final String COL_UOM = "UOM";
    public static final String COL_COST = "Cost";
    public static final String COL_DATE = "Date";
    public static final String COL_NOTE = "Note";

    /**
     * Default column order. It goes to IEUtil.getHeaderWithTracking when an import file has no
     * header row, and on every export.
     */
    public static final String[] HEADER_CYCLE_COUNT = {COL_PART_NUMBER, COL_PART_DESCRIPTION, COL_LOCATION, COL_QTY, COL_UOM, COL_COST, COL_DATE, COL_NOTE};

    /**
     * Process the list of lines to an import file into the eve.
     *
     * @param module
     * @param data
     * @param defaults
     * @param lgIDs
     * @return boolean
     * @throws FBException
     */
    public boolean importData(EVEModule module, Object data, HashMap defaults, Object[] lgIDs, boolean commit) throws FBException {

        // Must run before the IEUtil helpers and managers used below.
        init(module);
        int lineNumber = 0;
        try {
            if (!(data instanceof List)) {
                // Input that is not a List is rejected with error code 1505. That exception is
                // caught below, which rolls back and wraps it with the line number, which is 0 at
                // this point.
                throw new FBException(1505);
            }
            // Elements are assumed to be StringRowData. Any other element type fails with a
            // ClassCastException, which the generic catch handles.
            List<StringRowData> rowList = (List) data;
            ObjectManager objectManager = SapiFactory.createSapiCreator(module).createObjectManager();
            InventoryModule invModule = (InventoryModule) module.getInstance(InventoryModule.class);
            StringRowData headerData = null;

            // An explicit iterator is used instead of a for-each loop because IEUtil.getSerialNums
            // consumes the serial-number rows from this same iterator.
            Iterator<StringRowData> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                StringRowData rowData = iterator.next();

                // Counts every row read, including the header, so error messages can report the
                // failing line.
                ++lineNumber;

                // Only the first row can be a header. It counts as one when its first cell equals
                // "PartNumber", ignoring case, and it is then skipped. Otherwise the default
                // header is built and row 1 is processed as data. Either way, headerData is reused
                // for all later rows.
                if (lineNumber == 1) {
                    if (rowData.get(0).equalsIgnoreCase(COL_PART_NUMBER)) {
                        headerData = rowData;
                        continue;
                    }
                    // we get here if there is no header row.. fall thru into the default header
                    headerData = IEUtil.getHeaderWithTracking(objectManager, HEADER_CYCLE_COUNT);
                }

                // load up the columns names and values for this row
                rowData.setColumnNames(headerData);

                // Columns are read by name, so a header row may list them in any order.
                String partNum = rowData.get(COL_PART_NUMBER);

                Part part;
                try {
                    part = objectManager.getPart(partNum);
                } catch (SapiException se) {
                    // The SapiException is replaced by a message naming the part; the original
                    // exception is not attached.
                    throw new FBException("Part '" + partNum + "' not found.");
                }

                // Rows for any non-inventory part type abort the whole import.
                if (part.getType() != PartTypeConst.INVENTORY) {
                    throw new FBException("Part '" + partNum + "' is a " + part.getType().getName() + " type part.  You can only import inventory type parts.");
                }

                String locationName = rowData.get(COL_LOCATION);

                Location location;
                try {
                    location = objectManager.getLocation(locationName);
                } catch (SapiException se) {
                    throw new FBException("Location '" + locationName + "' not found.");
                }

                // The location must belong to a location group this user may access; otherwise the
                // import stops.
                boolean hasAccess = IEUtil.userToLGManager.userHasAccessToLocGrpID(module.getUserID(),
                        location.getLocationGroupID());
                if (!hasAccess)
                    throw new FBException("User does not have access to location group '" +
                            location.getLocationGroupName() + "'.");

                // A missing quantity is an error and a negative one is rejected. A zero quantity
                // skips the row without any cycle.
                Quantity qty = rowData.getQuantity(COL_QTY);
                if (qty == null) {
                    throw new FBException("The quantity is required.");
                }
                if (qty.lessThan(0)) {
                    throw new FBException("The quantity cannot be negative.");
                }
                if (qty.isZero()) {
                    continue;
                }
                // The quantity is always taken in the part's own UOM. The file's UOM column is not
                // read during import.
                UOMQuantity uomQty = FBObjectFactory.createUOMQuantity(qty, part.getUOM());

                try {
                    // Checks the quantity against that UOM, for example whether a fractional
                    // amount is allowed, and rethrows any failure with its message.
                    UOMUtil.testQuantityWithUOM(uomQty);
                } catch (FbiException e) {
                    throw new FBException(e.getMessage());
                }

                // The cost must be present and non-negative even when the standard-costing branch
                // below replaces it.
                Money cost = rowData.getMoney(COL_COST);
                if (cost == null) {
                    throw new FBException("The cost is required.");
                }
                if (cost.lessThan(0)) {
                    throw new FBException("The cost cannot be negative.");
                }

                // Under standard costing, the part's current cost is used instead of the file's
                // cost.
                if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) {
                    cost = IEUtil.costManager.getCurCost(part.getID());
                }

                // Required tracking values are checked first. The tracking shared by all units is
                // then built from this row's tracking columns.
                IEUtil.testRequiredData(rowData, part.getPartTrackingList(), lineNumber);
                Tracking tracking = IEUtil.getCommonTracking(rowData, part.getPartTrackingList());

                if (part.isSerialized() && qty.greaterThan(0)) {
                    ArrayList<PartTracking> snTrackingList = new ArrayList<PartTracking>();
                    for (PartTracking partTracking : part.getPartTrackingList()) {
                        if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM)
                            snTrackingList.add(partTracking);
                    }
                    int linesRead = IEUtil.getSerialNums(iterator, qty, lineNumber, snTrackingList, tracking);
                    lineNumber += linesRead;
                }
                // Rejects the row if the tracking data, including the serial numbers just read,
                // holds duplicates.
                if (TrackingUtil.hasDuplicates(tracking)) {
                    throw new FBException("The list of serial numbers for part '" + part.getNum() + "' contains duplicates.");
                }


                // If no date is given, the cycle is dated at the time of import.
                Date cycleDate = rowData.getDate(COL_DATE);
                if (cycleDate == null) {
                    cycleDate = new Date();
                }

                String note = rowData.getString(COL_NOTE);

                // A missing note gets a fixed default text.
                if (note == null) {
                    note = "Inventory quantities import.";
                }

                /////////
                // we now know everything is ok
                ////////

                // Do the inventory cycle action now
                invModule.cycleByLocation(cycleDate, qty, cost, location.getLocationID(), part.getID(),
                        tracking, note, 0, 0, true, commit, null);
            }

            // commit all the changes
            module.commit();

            // This is reached only after the single module.commit above, which runs after every
            // row has passed, so rows are never committed one at a time.
            return true;
        } catch (NumberFormatException e) {
            // All three catch branches do the same thing: roll back everything and rethrow with
            // the last line number read. That line can be a serial row rather than the part row.
            module.rollback();
            FBException fbe = new FBException(e, LOG);

            fbe.setMessage("The following lines of the CSV import do not have the correct " +
                    "format or contain incompatible data. Due to these errors, no information was imported. " +
                    "Please make the appropriate changes to these lines and re-import the file.\n\n" +

                    e.getMessage() + "\nLine Number: " + lineNumber);
            throw fbe;
        } catch (FBException e) {
            module.rollback();
            FBException fbe = new FBException(e, LOG);

            fbe.setMessage("The following lines of the CSV import do not have the correct " +
                    "format or contain incompatible data. Due to these errors, no information was imported. " +
                    "Please make the appropriate changes to these lines and re-import the file.\n\n" +

                    e.getMessage() + "\nLine Number: " + lineNumber);
            throw fbe;
        } catch (Exception e) {
            module.rollback();
            FBException fbe = new FBException(e, LOG);

            fbe.setMessage("The following lines of the CSV import do not have the correct " +
                    "format or contain incompatible data. Due to these errors, no information was imported. " +
                    "Please make the appropriate changes to these lines and re-import the file.\n\n" +

                    e.getMessage() + "\nLine Number: " + lineNumber);
            throw fbe;
        }
    }

    /**
     * Exports Tracking and Qty Information of all the invQtys
     *
     * @param module
     * @param defaults
     * @param lgIDs
     * @return
     */
    public List exportData(EVEModule module, HashMap defaults, Object[] lgIDs) {

        // Runs before IEUtil.getHeaderWithTracking and IEUtil.costManager are used.
        init(module);
        ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();

        try {

            ObjectManager objectManager = SapiFactory.createSapiCreator(module).createObjectManager();
            // The header is the first exported row, and every data row takes its column names from
            // it.
            StringRowData headerData = IEUtil.getHeaderWithTracking(objectManager, HEADER_CYCLE_COUNT);
            exportedData.add(headerData);

            InventoryModule inventoryModule = (InventoryModule) module.getInstance(InventoryModule.class);

            // Quantities come from all location groups.
            ArrayList<InvQty> invQtyList = inventoryModule.getQtyInfoForAllLGs();
            for (InvQty invQty : invQtyList) {
                // The row is sized to the header, and its column names are set so that set() can
                // address cells by column name.
                StringRowData rowData = new StringRowData(headerData.size());
                rowData.setColumnNames(headerData);

                rowData.set(COL_PART_NUMBER, invQty.getPart().getNum());
                rowData.set(COL_PART_DESCRIPTION, invQty.getPart().getDescription());
                rowData.set(COL_LOCATION, invQty.getLocation().getDisplayName());
                rowData.set(COL_QTY, invQty.getQtyOnHand().toStringNoGrouping());
                rowData.set(COL_UOM, invQty.getPart().getUOM().getCode());

                // The exported cost is the part's current cost, whatever costing method is in
                // effect.
                Money currentCost = IEUtil.costManager.getCurCost(invQty.getPart().getID());
                rowData.set(COL_COST, currentCost.toStringNoSymbolNoGrouping());
                //Exclude serial numbers from the tracking columns.
                ArrayList<PartTracking> partTrackingList = invQty.getTracking().getPartTrackingList(false);
                // Serial numbers are skipped here because they are written as separate rows after
                // the part row.
                for (PartTracking partTracking : partTrackingList) {
                    if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM)
                        continue;
                    TrackingItem trackingItem = invQty.getTracking().getTrackingItem(partTracking.getID());
                    // DATE and DATE_EXPIRE tracking items hold a Date, which is formatted with
                    // Util.format. Every other type is written as its tracking string.
                    if (partTracking.getTrackingType() == PartTrackingTypeConst.DATE
                            || partTracking.getTrackingType() == PartTrackingTypeConst.DATE_EXPIRE) {
                        Date date = (Date) trackingItem.getTracking();
                        rowData.set("Tracking-" + partTracking.getName(), Util.format(date));
                    } else {
                        rowData.set("Tracking-" + partTracking.getName(), trackingItem.getTrackingString());
                    }
                }


                // The part row is added before its serial rows, so the serial rows follow the part
                // they belong to. On import, IEUtil.getSerialNums reads serial rows from the same
                // iterator right after the part's row.
                exportedData.add(rowData);

                // Serial rows are written only when the part is serialized and has at least one
                // serial box.
                if (invQty.getPart().isSerialized() && !invQty.getTracking().getSerialList().isEmpty()) {
                    ArrayList<String> serialHeader = new ArrayList<>();
                    ArrayList<SerialBox> serialBoxList = invQty.getTracking().getSerialList();
                    // The serial header is taken from the first box only, so every box is assumed
                    // to have the same serial tracking types in the same order. An empty box list
                    // writes no serial rows.
                    for (SerialNum serialNum : serialBoxList.get(0).getSerialList())
                        serialHeader.add(serialNum.getPartTracking().getName());
                    // The serial header row holds one tracking-type name per serial number in the
                    // first box.
                    exportedData.add(new StringRowData(serialHeader.toArray()));
                    // Each box becomes one row, with its serial numbers in box order, aligned to
                    // the serial header above.
                    for (SerialBox serialBox : serialBoxList) {
                        ArrayList<String> serialList = new ArrayList<>();
                        for (SerialNum serialNum : serialBox.getSerialList()) {
                            serialList.add(serialNum.getSerialNum());
                        }
                        exportedData.add(new StringRowData(serialList.toArray()));
                    }
                }

            }
        } catch (Exception e) {
            // Any failure is logged and rethrown unchecked, so callers never receive a partial
            // list.
            LOG.error(e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return exportedData;
    }

    /**
     * Returns the default export filename.
     *
     * @return String
     */
    public String getDefaultExportFilename() {
        return defaultExportFilename;
    }

    /**
     * Returns the description of what information will be exported.
     *
     * @return String
     */
    public String getExportDescription() {
        return exportDescription;
    }

    /**
     * Returns the description of what information will be imported.
     *
     * @return String
     */
    public String getImportDescription() {
        return importDescription;
    }

    /**
     * Returns the filename of the html file containing instructions
     * on how to use this import/export utility
     *
     * @return String
     */
    public String getExportInstructionFile() {
        return exportInstructionFile;
    }

    /**
     * Returns the filename of the html file containing instructions
     * on how to use this import/export utility
     *
     * @return String
     */
    public String getImportInstructionFile() {
        return importInstructionFile;
    }

    /**
     * Called at the start of both importData and exportData, so IEUtil gets the current module for
     * each run.
     */
    private void init(EVEModule module) {

        IEUtil.init(module);
    }


}
