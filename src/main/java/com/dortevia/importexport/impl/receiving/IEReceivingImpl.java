/*
 * Receives purchase order items from CSV rows and exports the open order lines such a file would
 * cover. Each import row names a PO. If that first cell is the only one with a value, every item
 * of the PO that carries no part tracking and is not already in status 30 or 40 is received
 * together. Otherwise one item is matched by vendor part number and an optional line number, then
 * given the row's quantity, location, date and tracking, and received. Serial numbers for a
 * serialized part are read from the lines that follow, through the shared iterator. Export writes
 * each open line with its remaining quantity and a Y/N column per part tracking type; the same
 * tracking names also extend the import header.
 */
package com.dortevia.importexport.impl.receiving;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.InventoryManager;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.inventory.LogicPartTracking;
import com.peldatec.eve.modules.logic.receiving.LogicReceiving;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.transformers.purchasing.OpenPoTransformer;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.receiving.ReceiveItem;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.DataIdentifierConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportReceivingData")
@FishbowlExport(name = "ExportReceivingData")
public class IEReceivingImpl extends IEBaseImpl {
    public static final String COL_PO_NUM = "PONum";
    public static final String COL_PO_LINE_NUM = "POLineNum";
    public static final String COL_VENDOR_PART_NUM = "VendorPartNum";
    public static final String COL_PART_NUM = "PartNum";
    public static final String COL_PART_DESC = "PartDesc";
    public static final String COL_UPC = "UPC";
    public static final String COL_QTY = "Qty";
    public static final String COL_UOM = "UOM";
    public static final String COL_DATE_SCHEDULED = "DateScheduled";
    public static final String COL_DATE = "Date";
    public static final String COL_LOCATION = "Location";

    private static final String defaultFilename = "Receiving.csv";
    private static final String exportDescription = "Export information for receiving purchase orders.";
    private static final String importDescription = "Import batch receiving information.";

    private static final String exportInstructionFilename = "/importexport/receiving/exportReceiving.html";
    private static final String importInstructionFilename = "/importexport/receiving/importBCReceiving.html";

    @Autowired private InventoryManager inventoryManager;
    @Autowired private LogicPartTracking logicPartTracking;
    @Autowired private LogicPart logicPart;
    @Autowired private LogicReceiving logicReceiving;
    /**
     * Injected instance of this bean, passed to the base import so that importRow is called
     * through the Spring proxy and its transactional annotation can apply.
     */
    @Autowired private IEReceivingImpl self;

    public IEReceivingImpl() {
        super(defaultFilename,
                exportDescription,
                importDescription,
                exportInstructionFilename,
                importInstructionFilename);
    }

    public InventoryManager getInventoryManager() {
        return inventoryManager;
    }

    @Override
    public boolean doImport(final Object data, final Map args,
                            final Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        // Fixed columns plus one "Tracking-<name>" column per tracking type, so tracking values
        // can be read by column name; this builds the same list as getImportHeader.
        List<String> headerData = new ArrayList<>();
        headerData.add(COL_PO_NUM);
        headerData.add(COL_VENDOR_PART_NUM);
        headerData.add(COL_QTY);
        headerData.add(COL_LOCATION);
        headerData.add(COL_DATE);
        List<PartTracking> partTrackingList = logicPart.getPartTracking(false);

        for (PartTracking partTracking : partTrackingList) {
            headerData.add("Tracking-" + partTracking.getName());
        }
        // The iterator form is used because importRow may consume extra lines for serial numbers.
        return super.doImportIterator(data, args, COL_PO_NUM, headerData.toArray(new String[0]),
                                                                    self, null, commitEachLine);
    }

    @FbNewTransactional
    @Override
    public void importRow(
            ListIterator<StringRowData> iterator,
            StringRowData rowData,
            Map args, StringRowData header,
            List<CustomFieldFpo> customFieldFpoList
    ) throws FBException {
        String poNum = DataIdentifierConst.PURCHASE_ORDER.strip(rowData.get(COL_PO_NUM));
        PurchaseOrderFpo poFpo = getPoRepository().findByNum(poNum);
        // Unknown, fulfilled and voided orders fail the row before any item is read.
        if (poFpo == null) {
            throw new FBException("Unknown PO Num: " + poNum);
        } else if (poFpo.getStatusId() == POStatusConst.FULFILLED.getId()) {
            throw new FBException("Purchase Order has already been fulfilled.  PO Num: " + poNum);
        } else if (poFpo.getStatusId() == POStatusConst.VOID.getId()) {
            throw new FBException("Purchase Order has been voided.  PO Num: " + poNum);
        }

        // A row with values beyond PONum receives a single item; a row holding only PONum receives
        // the whole order in the else branch.
        if (!firstColumnIsTheOnlyValue(rowData)) {
            String vendorPartNum = rowData.get(COL_VENDOR_PART_NUM);
            Quantity qty = rowData.getQuantity(COL_QTY);// can be null
            String location = rowData.get(COL_LOCATION);
            Date date = rowData.getDate(COL_DATE);
            // Quantity is required only when a vendor part number is given. A non-integral
            // quantity is rejected when there is no UOM column or the UOM is EACH, so 2.5 passes
            // under another UOM but fails for EACH.
            if (!Util.isEmpty(vendorPartNum) && qty == null) {
                throw new FBException("Quantity is required if " + COL_VENDOR_PART_NUM + " is specified.");
            } else if (qty!=null){
                if (qty.lessThan(0)) {
                    throw new FBException("Quantity cannot be negative.");
                }else if(!qty.isIntegral()){
                    if(!rowData.containsColumn(COL_UOM) ||
                            UOMConst.EACH.getCode().equalsIgnoreCase(rowData.getString(COL_UOM))){
                        throw new FBException("Quantity must be a whole number (e.g. 1, 2, 3, etc.) when the UOM is "+rowData.getString(COL_UOM));
                    }
                }
            }

            // -1 means no line number was supplied, so an item on any line with the vendor part
            // number can match.
            int poLineNumber = -1;
            if (rowData.containsColumn(COL_PO_LINE_NUM) && rowData.getInteger(COL_PO_LINE_NUM) != null) {
                poLineNumber = rowData.getInteger(COL_PO_LINE_NUM);
            }

            boolean isItemReceived = false;
            ReceiveItem itemToReceive = null;
            List<ReceiveItem> items;
            try {
                items = inventoryManager.getReceiveItems(poNum, OrderTypeConst.PO.getId(), 0,
                        poFpo.getLocationGroupId());
            } catch (FbiException e) {
                throw new FBException(e);
            }
            // Takes the first matching item whose status is not 30 or 40. Matches in those
            // statuses only set the flag, so the error can say the part was already fulfilled
            // rather than not found.
            for (ReceiveItem item : items) {
                if ((poLineNumber == -1 || poLineNumber == item.getLineNum())
                        && item.getVendorPartNums().contains(vendorPartNum)) {
                    if (item.getItemStatus() == 30 || item.getItemStatus() == 40) {
                        isItemReceived = true;
                    } else {
                        itemToReceive = item;
                        break;
                    }
                }
            }
            if (itemToReceive == null) {
                if (isItemReceived) {
                    throw new FBException(
                            "VendorPartNum " + vendorPartNum + " has already been fulfilled.");
                } else {
                    throw new FBException("Unable to find part with VendorPartNum " + vendorPartNum);
                }
            }

            // Tracking values come from the row's Tracking- columns, limited to the tracking types
            // the matched part uses.
            Tracking tracking = IEUtil.getCommonTracking(rowData, itemToReceive.getPart().getPartTrackingList());
            if (itemToReceive.getPart().isSerialized()) {  // look for serial numbers
                List<PartTracking> snTrackingList = new ArrayList<>();
                for (PartTracking partTracking : itemToReceive.getPart().getPartTrackingList()) {
                    if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                        snTrackingList.add(partTracking);
                    }
                }

                // For serialized parts, serial numbers are read from the following lines through
                // the iterator, and the inherited lineNumber advances by the lines consumed so
                // that later errors point to the right line.
                int linesRead = IEUtil.getSerialNums(iterator, qty, lineNumber, snTrackingList, tracking);
                lineNumber += linesRead;
            }
            // Get location
            int locationId;
            // An explicit location must exist and be receivable; when the cell is empty, the
            // part's default receiving location in the PO's location group is used.
            if (location != null && location.length() > 0) {
                LocationFpo locationFpo = getLocationFPO(location, lineNumber);
                if (locationFpo == null) {
                    throw new FBException("Can't find Location: " + location);
                } else if (!locationFpo.isReceivable()) {
                    throw new FBException("Cannot receive into location " + location + " because the location is not \"Receivable\".");
                } else {
                    locationId = locationFpo.getId();
                }
            } else {
                PartFpo partFpo = getPartRepository().findById(itemToReceive.getPart().getID());
                locationId = logicReceiving.getDefaultReceivingLocationId(partFpo, poFpo.getLocationGroupId());
            }

            // Only items of type 1 take the row's date, location, tracking and quantity and are
            // switched to type 10; items of other types are passed to receiveItems as loaded.
            if (itemToReceive.getItemType() == 1) {
                itemToReceive.setItemType(10);
                // Set receive data
                itemToReceive.setDateReceived(date);
                itemToReceive.setSuggestedLocationId(locationId);
                itemToReceive.setTracking(tracking);
                // When the quantity differs, the totals are rescaled: billed and landed totals
                // from their unit costs, and the multi-currency unit cost from the billed total
                // divided by the old quantity. Example: old quantity 10 with a multi-currency
                // billed total of 50 gives 5 per unit, so receiving 4 sets the original, billed
                // and landed multi-currency totals to 20.
                if(!itemToReceive.getQuantity().equals(qty)) {
                    itemToReceive.setBilledTotalCost(itemToReceive.getBilledUnitCost().multiply(qty));
                    itemToReceive.setLandedTotalCost(itemToReceive.getLandedUnitCost().multiply(qty));
                    Money mcUnitCost = itemToReceive.getMcBilledTotalCost().divide(itemToReceive.getQuantity());
                    Money mcTotalCost = mcUnitCost.multiply(qty);
                    itemToReceive.setMcOriginalTotalCost(mcTotalCost);
                    itemToReceive.setMcBilledTotalCost(mcTotalCost);
                    itemToReceive.setMcLandedTotalCost(mcTotalCost);
                }
                // Set only after the rescale, because the division above needs the old quantity.
                itemToReceive.setQuantity(qty);
            }

            List<ReceiveItem> itemsToReceive = new ArrayList<>();
            itemsToReceive.add(itemToReceive);
            logicReceiving.receiveItems(itemsToReceive);
        } else { //first column only, receives everything for a po
            ArrayList<ReceiveItem> itemsToReceive = new ArrayList<>();
            ArrayList<ReceiveItem> items;
            try {
                items = inventoryManager.getReceiveItems(poNum, OrderTypeConst.PO.getId(), 0,
                        poFpo.getLocationGroupId());
            } catch (FbiException e) {
                throw new FBException(e);
            }
            // Items with part tracking are skipped because this branch has no tracking values to
            // supply; items in status 30 or 40 are left out so they are not received again.
            for (ReceiveItem item : items) {
                if(item.getPartTrackingSize() > 0){
                    continue;
                }
                if (item.getItemType() == 1) {
                    item.setItemType(10);
                }
                if (item.getItemStatus() != 30 && item.getItemStatus() != 40) {
                    itemsToReceive.add(item);
                }
            }

            // All qualifying items of the order go to a single receiveItems call.
            logicReceiving.receiveItems(itemsToReceive);

        }

    }

    //do we have any values other than the first column?
    protected static boolean firstColumnIsTheOnlyValue(StringRowData row) {
        // Only cells after index 0 are tested, so ["1001", "", ""] counts as first-column-only and
        // ["1001", "VP-7"] does not.
        if (row.size() == 1) {
            return true;
        } else {
            for (int i = 1; i < row.size(); i ++) {
                if (!row.get(i).isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public List<StringRowData> doExport(final Map args, final Integer[] locationGroupIds) {
        List<StringRowData> exportedData = new ArrayList<StringRowData>();

        List<PartTracking> fullPartTrackingList = logicPart.getPartTracking(false);

        StringRowData headerRow = getExportHeader();
        exportedData.add(headerRow);

        PurchaseOrderFpo poFpo = null;
        String curPONum = "";
        // The PO record is fetched only when the PO number differs from the previous row's, so
        // consecutive rows of one PO share one lookup.
        for (OpenPoTransformer data : getPoRepository().findOpenPurchaseOrders(locationGroupIds)) {
            PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(data.getPoItemId());
            PartFpo partFpo = getPartRepository().findById(poItemFpo.getPartId());
            String poNum = data.getPoNum();
            if (!curPONum.equals(poNum)) {
                curPONum = poNum;
                poFpo = getPoRepository().findById(poItemFpo.getPoId());
            }
            String vendorPartNumber = "";
            if (poFpo != null) {
                // The vendor part number is looked up by the PO's vendor, the part and the line's
                // UOM, and stays empty when there is no match.
                VendorPartFpo vendorPartFpo =
                        getVendorPartRepository().findByVendorPartIdAndUOM(poFpo.getVendorId(), poItemFpo.getPartId(), poItemFpo.getUomId());
                if (vendorPartFpo != null) {
                    vendorPartNumber = vendorPartFpo.getVendorPartNumber();
                }
            }

            // Remaining quantity is ordered minus fulfilled. For example, 10 ordered and 10
            // fulfilled gives 0, and that line is left out.
            Quantity quantity = poItemFpo.getQtyToFulfill().subtract(poItemFpo.getQtyFulfilled());
            if (quantity.lessThanOrEqualTo(Quantity.ZERO)) {
                continue;
            }
            StringRowData rowData = new StringRowData(new String[0]);
            // Cells are set by column name against the export header, so the tracking columns land
            // in header order.
            rowData.setColumnNames(headerRow);
            rowData.set(COL_PO_NUM, poNum);
            rowData.set(COL_PO_LINE_NUM, Integer.toString(poItemFpo.getPoLineItem()));
            rowData.set(COL_VENDOR_PART_NUM, vendorPartNumber);
            rowData.set(COL_PART_NUM, poItemFpo.getPartNum());
            rowData.set(COL_PART_DESC, poItemFpo.getDescription());
            rowData.set(COL_UPC, partFpo.getUpc());
            rowData.set(COL_QTY, quantity.toStringNoGrouping());
            rowData.set(COL_UOM, UOMUtil.getUom(poItemFpo.getUomId(), true).getCode());
            rowData.set(COL_DATE_SCHEDULED, Util.format(poItemFpo.getDateScheduledFulfillment()));
            rowData.set(COL_DATE, "");

            // Each tracking type in the full list is marked Y if this part uses it and N
            // otherwise.
            List<PartTracking> partTrackingList = logicPartTracking.getPartTracking(partFpo.getId(), false);
            for (PartTracking partTracking : fullPartTrackingList) {
                rowData.set("Tracking-" + partTracking.getName(), getBooleanShortStr(partTrackingList.contains(partTracking)));
            }

            exportedData.add(rowData);
        }

        return exportedData;
    }

    private String getBooleanShortStr(boolean bool) {
        return (bool) ? ("Y") : ("N");
    }

    /**
     * If the location contains the configured group delimiter, the text before its first
     * occurrence selects a location group by prefix and the text after it is the location name.
     * Without the delimiter, group id 0 is passed to the lookup. Example with delimiter d: "Main"
     * d "Dock" looks up "Dock" in the group found by the prefix "Main".
     */
    private LocationFpo getLocationFPO(String location, int lineNum) throws FBException {
        String locationSeparator = SystemPropertyConst.LOCATION_LOCGROUP_DELIMETER.getString();
        int locationGroupId = 0;
        if (location.contains(locationSeparator)) {
            int dashID = location.indexOf(locationSeparator);
            String locationGroup = location.substring(0, dashID);
            location = location.substring(dashID + locationSeparator.length());
            LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByStartsWith(locationGroup);
            if (locationGroupFpo == null) {
                // lineNum is used only in this message.
                throw new FBException("Can't find a Location Group: " + locationGroup + " on lineNumber: " + lineNum);
            } else {
                locationGroupId = locationGroupFpo.getId();
            }
        }
        return getLocationRepository().findByNameLocationGroupId(location, locationGroupId);
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<StringRowData>();
        if (isImport) {
            headerList.add(getImportHeader());
        } else {
            headerList.add(getExportHeader());
        }
        return headerList;
    }

    private StringRowData getExportHeader() {
        List<String> values = new ArrayList<String>();
        values.add(COL_PO_NUM);
        values.add(COL_PO_LINE_NUM);
        values.add(COL_VENDOR_PART_NUM);
        values.add(COL_PART_NUM);
        values.add(COL_PART_DESC);
        values.add(COL_UPC);
        values.add(COL_QTY);
        values.add(COL_UOM);
        values.add(COL_DATE_SCHEDULED);
        values.add(COL_DATE);

        // Tracking columns are appended after the fixed ones in the order getPartTracking returns
        // them, which matches the names doExport writes into each row.
        List<PartTracking> fullPartTrackingList = logicPart.getPartTracking(false);
        for (PartTracking partTracking : fullPartTrackingList) {
            values.add("Tracking-" + partTracking.getName());
        }

        return new StringRowData(values.toArray());
    }

    private StringRowData getImportHeader() {
        ArrayList<String> headerData = new ArrayList<String>();
        headerData.add(COL_PO_NUM);
        headerData.add(COL_VENDOR_PART_NUM);
        headerData.add(COL_QTY);
        headerData.add(COL_LOCATION);
        headerData.add(COL_DATE);

        List<PartTracking> partTrackingList = logicPart.getPartTracking(false);
        for(PartTracking partTracking : partTrackingList) {
            headerData.add("Tracking-" + partTracking.getName() );
        }

        return new StringRowData(headerData.toArray());
    }

}
