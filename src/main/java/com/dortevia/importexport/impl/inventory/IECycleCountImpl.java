/*
 * Imports and exports cycle-count rows. On import, each row's part must be an inventory part, and
 * the user needs access to the location's group. The quantity must be non-negative and is
 * converted to the part's UOM; tracking values, any serial lines and an optional customer are read
 * before logicInventory.cycleByLocation records the count. Export writes one header row, then one
 * row per inventory quantity record in the allowed location groups, each serialized record
 * followed by its serial rows. Import, export and getDefaultHeader all build the header through
 * IEUtil.getHeaderWithTracking, so their columns line up.
 */
package com.dortevia.importexport.impl.inventory;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.inventory.InvQty;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportCycleCountData")
@FishbowlExport(name = "ExportCycleCountData")
public class IECycleCountImpl extends IEBaseImpl {
    public static final String COL_PART_NUMBER = "PartNumber";
    public static final String COL_PART_DESCRIPTION = "PartDescription";
    public static final String COL_LOCATION = "Location";
    public static final String COL_QTY = "Qty";
    public static final String COL_QTY_COMMITTED = "QtyCommitted";
    public static final String COL_UOM = "UOM";
    public static final String COL_DATE = "Date";
    public static final String COL_NOTE = "Note";
    public static final String COL_CUSTOMER = "Customer";

    /**
     * Base column order shared by import, export and the default header;
     * IEUtil.getHeaderWithTracking is applied to it before each use.
     */
    public static final String[] HEADER_CYCLE_COUNT = {
                                                          COL_PART_NUMBER,
                                                          COL_PART_DESCRIPTION,
                                                          COL_LOCATION,
                                                          COL_QTY,
                                                          COL_QTY_COMMITTED,
                                                          COL_UOM,
                                                          COL_DATE,
                                                          COL_NOTE,
                                                          COL_CUSTOMER
                                                      };

    private static final String defaultFilename = "CycleCount.csv";
    private static final String exportDescription = "Export information for cycle counting.";
    private static final String importDescription = "Import batch cycle counting information.";
    private static final String instructionFilename = "/importexport/inventory/exportCycleCount.html";

    @Autowired
    private ObjectManager objectManager;

    @Autowired
    private LogicInventory logicInventory;


    public IECycleCountImpl() {
        super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }

    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        // Rows are keyed by the part number column and fed through an iterator, so importRow can
        // read the serial lines that follow a part row.
        return doImportIterator(data, args, COL_PART_NUMBER, IEUtil.getHeaderWithTracking(objectManager, HEADER_CYCLE_COUNT).toArray(), null, commitEachLine);
    }

    @Override
    @FbNewTransactional
    public void importRow(final ListIterator<StringRowData> iterator, StringRowData rowData, Map args, StringRowData header, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        // get part from fb
        Part part;
        String partNum = rowData.get(COL_PART_NUMBER);
        try {
            part = objectManager.getPart(partNum);
        } catch (FbiException e) {
            // A missing part surfaces as an FbiException from the object manager and is rewrapped
            // with the part number for the user.
            throw new FBException("Part '" + partNum + "' not found.", e);
        }
        // Only inventory-type parts pass; any other type stops the row before the location is
        // looked up.
        if (part.getType() != PartTypeConst.INVENTORY) {
            throw new FBException("Part '" + partNum + "' is a " + part.getType().getName() + " type part.  You can only import inventory type parts.");
        }

        // get location from fb and test for user access
        Location location;
        String locationName = rowData.get(COL_LOCATION);
        try {
            location = objectManager.getLocation(locationName);
        } catch (FbiException e) {
            throw new FBException("Location '" + locationName + "' not found.", e);
        }
        // Access is checked for the current user against the location's group, not the location
        // itself.
        boolean hasAccess = getUserToLgRepository().userHasAccessToLocGrpId(getEveModule().getUserID(), location.getLocationGroupID());
        if (!hasAccess) {
            throw new FBException("User does not have access to location group '" + location.getLocationGroupName() + "'.");
        }

        // test qty
        Quantity qty = rowData.getQuantity(COL_QTY);
        if (qty == null) {
            throw new FBException("The quantity is required.");
        } else if (qty.lessThan(0)) {
            throw new FBException("The quantity cannot be negative.");
        }

        // test and convert UOM
        String uomCode = rowData.get(COL_UOM);
        // With an empty UOM column the quantity is taken as already in the part's UOM and no
        // conversion runs.
        if (!Util.isEmpty(uomCode)) {
            UOM importedUom = UOMUtil.getUomByCode(uomCode, true);
            if (importedUom == null) {
                throw new FBException("UOM " + uomCode + " was not found.");
            }
            // A null result means no conversion exists between the imported UOM and the part's
            // UOM.
            qty = UOMUtil.convertQty(qty, importedUom.getUomId(), part.getUomID(), true);
            if (qty == null) {
                throw new FBException("UOM conversion from " + importedUom.getCode() + " to " + part.getUOM().getCode() + " was not found.");
            }
        }
        UOMQuantity uomQty = new UOMQuantityImpl(qty, part.getUOM());
        try {
            // Rejects a quantity that the part's UOM does not allow; the FbiException message is
            // passed on unchanged inside an FBException.
            UOMUtil.testQuantityWithUOM(uomQty);
        } catch (FbiException e) {
            throw new FBException(e.getMessage(), e);
        }

        // get common tracking
        IEUtil.testRequiredData(rowData, part.getPartTrackingList(), lineNumber);
        Tracking tracking = IEUtil.getCommonTracking(rowData, part.getPartTrackingList());

        // get serial numbers
        if (part.isSerialized() && qty.greaterThan(0)) {
            // Only serial-number tracking types are passed on; the other tracking types were
            // already taken from the part row.
            ArrayList<PartTracking> snTrackingList = new ArrayList<PartTracking>();
            for (PartTracking partTracking : part.getPartTrackingList()) {
                if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                    snTrackingList.add(partTracking);
                }
            }
            // getSerialNums consumes lines from the shared iterator and returns how many it read;
            // advancing lineNumber keeps later row numbers in error messages correct.
            int linesRead = IEUtil.getSerialNums(iterator, qty, lineNumber, snTrackingList, tracking);
            lineNumber += linesRead;
        }

        // get extras
        Date cycleDate = rowData.getDate(COL_DATE);
        if (cycleDate == null) {
            // A missing or unparsable date falls back to the current time.
            cycleDate = new Date();
        }
        String note = rowData.getString(COL_NOTE);
        // Only a null note is replaced with the default text.
        if (note == null) {
            note = "Import of Cycle Count information.";
        }

        // A customer id of 0 is passed when the customer column is empty.
        int customerId = 0;
        String customer = rowData.getString(COL_CUSTOMER);
        if (!Util.isEmpty(customer)) {
            CustomerFpo customerFpo = getCustomerRepository().findByName(customer);
            if (customerFpo == null) {
                throw new FBException("Unable to find customer/job.");
            }
            customerId = customerFpo.getId();
        }

        // The count is recorded for this part at this location, using the converted quantity and
        // the tracking and serials gathered above.
        logicInventory.cycleByLocation(cycleDate, qty, null, location.getLocationID(), part.getID(), tracking, note, customerId, 0, false, null, false, null);
    }

    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        // get the header info
        List<StringRowData> exportedData = new ArrayList<StringRowData>();
        // The header row is always the first exported row.
        StringRowData headerData = IEUtil.getHeaderWithTracking(objectManager, HEADER_CYCLE_COUNT);
        exportedData.add(headerData);

        // get data
        List<InvQty> invQtyList;
        try {
            invQtyList = logicInventory.getQtyInfoForAllLocationGroups();
        } catch (FbiException e) {
            // If inventory cannot be read, the error is logged and only the header row is
            // returned.
            FBLogger.error(e.getMessage(), e);
            return exportedData;
        }
        for (InvQty invQty : invQtyList) {
            // A null locationGroupIds array means no filtering; otherwise records outside the
            // listed groups are skipped.
            if (locationGroupIds != null && !Arrays.asList(locationGroupIds).contains(invQty.getLocation().getLocationGroupID())) {
                continue;
            }
            StringRowData rowData = new StringRowData(headerData.size());
            rowData.setColumnNames(headerData);
            rowData.set(COL_PART_NUMBER, invQty.getPart().getNum());
            rowData.set(COL_PART_DESCRIPTION, invQty.getPart().getDescription());
            rowData.set(COL_LOCATION, invQty.getLocation().getDisplayName());
            // Quantities are written without grouping separators.
            rowData.set(COL_QTY, invQty.getQtyOnHand().toStringNoGrouping());
            rowData.set(COL_QTY_COMMITTED, invQty.getQtyCommitted().toStringNoGrouping());
            rowData.set(COL_UOM, invQty.getPart().getUOM().getCode());
            List<PartTracking> partTrackingList = invQty.getTracking().getPartTrackingList(false);
            for (PartTracking partTracking : partTrackingList) {
                // Serial-number tracking is skipped here because serials are written as separate
                // rows after the part row.
                if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                    continue;
                }
                TrackingItem trackingItem = invQty.getTracking().getTrackingItem(partTracking.getID());
                // Date and expiry-date tracking hold a Date, which is formatted with Util.format;
                // other types use their tracking string.
                if ((partTracking.getTrackingType() == PartTrackingTypeConst.DATE) ||
                        (partTracking.getTrackingType() == PartTrackingTypeConst.DATE_EXPIRE)) {
                    Date date = (Date) trackingItem.getTracking();
                    // Tracking columns are named "Tracking-" plus the tracking name, matching the
                    // columns added by getHeaderWithTracking.
                    rowData.set("Tracking-" + partTracking.getName(), Util.format(date));
                } else {
                    rowData.set("Tracking-" + partTracking.getName(), trackingItem.getTrackingString());
                }
            }
            exportedData.add(rowData);

            // For serialized parts, a header row of serial tracking names is taken from the first
            // box, followed by one row per box. This mirrors the serial rows that import reads
            // after a part row. An empty box list writes no serial rows.
            if (invQty.getPart().isSerialized() && !invQty.getTracking().getSerialList().isEmpty()) {
                List<String> serialHeader = new ArrayList<String>();
                List<SerialBox> serialBoxList = invQty.getTracking().getSerialList();
                // The header names come from the first box only, so its serial order sets the
                // column order for every box row.
                SerialBox sampleBox = serialBoxList.get(0);
                for (SerialNum serialNum : sampleBox.getSerialList()) {
                    serialHeader.add(serialNum.getPartTracking().getName());
                }
                exportedData.add(new StringRowData(serialHeader.toArray()));

                // Each box becomes one row, with its serial numbers in the box's own list order.
                for (SerialBox serialBox : serialBoxList) {
                    List<String> serialList = new ArrayList<String>();
                    for (SerialNum serialNum : serialBox.getSerialList()) {
                        serialList.add(serialNum.getSerialNum());
                    }
                    exportedData.add(new StringRowData(serialList.toArray()));
                }
            }
        }
        return exportedData;
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        // isImport is not used; import and export get the same single header row.
        List<StringRowData> headerList = new ArrayList<StringRowData>();
        headerList.add(IEUtil.getHeaderWithTracking(objectManager, HEADER_CYCLE_COUNT));
        return headerList;
    }
}
