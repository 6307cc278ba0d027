/*
 * Imports scrap records from CSV rows and scraps the stock each row names. Every data row is
 * checked against the object manager, the user's location-group access, the part's unit of measure
 * and its tracking. Customer and class names are looked up in their repositories, then the row
 * goes to LogicInventory.scrapInventory. For serialized parts, the serial-number rows that follow
 * are read through the same iterator, so the loop never treats them as scrap rows. All rows share
 * one transaction that is committed after the last row; any exception rolls it back and is
 * rethrown as FBException.
 */
package com.dortevia.importexport.impl.inventory;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.QBClassFPO;
import com.dortevia.fbdata.customer.CustomerFPO;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportScrapData")
public class IEScrapImpl extends IEBaseImpl {

    public static final String COL_PART_NUMBER = "PartNumber";
    public static final String COL_LOCATION = "Location";
    public static final String COL_QTY = "Qty";
    public static final String COL_DATE = "Date";
    public static final String COL_CLASS = "Class";
    public static final String COL_CUSTOMER = "Customer";
    public static final String COL_NOTE = "Note";

    /**
     * Column order used when the file has no header row; IEUtil.getHeaderWithTracking builds the
     * actual header from it for both import and getDefaultHeader.
     */
    public static final String[] DEFAULT_HEADER = {COL_PART_NUMBER, COL_LOCATION, COL_QTY, COL_CUSTOMER, COL_CLASS, COL_DATE, COL_NOTE};

    private static final String defaultFilename = "ScrapData.csv";
    private static final String importDescription = "Import batch scrap information.";
    private static final String instructionFilename = "/importexport/inventory/importScrapData.html";
    private static final Logger LOGGER = FBLogger.getLogger(IEScrapImpl.class);

    @Autowired
    private ObjectManager objectManager;

    @Autowired
    private LogicInventory logicInventory;

    public ObjectManager getObjectManager() {
        return objectManager;
    }

    public IEScrapImpl() {
        super(defaultFilename, "", importDescription, instructionFilename);
    }


    @Override
    public boolean doImport(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine) throws FBException {
        Iterator<StringRowData> iterator;
        List<StringRowData> rowList = getRowList(data);

        try {
            // lineNumber is an inherited field, so it is reset here to restart counting for this
            // import; it is passed to IEUtil so messages and serial reading refer to file
            // positions.
            lineNumber = 0;
            StringRowData headerData = null;
            // the same iterator is shared with the serial number reader below
            for (iterator = rowList.iterator(); iterator.hasNext(); ) {
                StringRowData rowData = iterator.next();
                lineNumber++;
                // Only the first row can be a header: if its first cell equals "PartNumber" in any
                // case it becomes the header and is skipped, otherwise a default header is built
                // and this first row is processed as data.
                if (lineNumber == 1) {
                    if (COL_PART_NUMBER.equalsIgnoreCase(rowData.get(0))) {
                        headerData = rowData;
                        continue;
                    } else if (headerData == null) {
                        headerData = IEUtil.getHeaderWithTracking(getObjectManager(), DEFAULT_HEADER);
                    }
                }
                // Binding the header lets the named get calls below find columns by name rather
                // than position.
                rowData.setColumnNames(headerData);
                Part part;
                Location location;

                String partNum = rowData.get(COL_PART_NUMBER);
                try {
                    part = getObjectManager().getPart(partNum);
                } catch (FbiException e) {
                    throw new FBException("Part '" + partNum + "' not found.", e);
                }
                // Only inventory-type parts can be scrapped; any other part type fails the whole
                // import.
                if (part.getType() != PartTypeConst.INVENTORY) {
                    throw new FBException("Part '" + partNum + "' is a " + part.getType().getName() + " type part.  You can only import inventory type parts.");
                }
                String locationName = rowData.get(COL_LOCATION);
                try {
                    location = getObjectManager().getLocation(locationName);
                } catch (FbiException e) {
                    throw new FBException("Location '" + locationName + "' not found.", e);
                }

                // The location's group must be one the current user may access, or the import
                // stops.
                boolean hasAccess = getUserToLgRepository().userHasAccessToLocGrpId(getEveModule().getUserID(), location.getLocationGroupID());
                if (!hasAccess) {
                    throw new FBException("User does not have access to location group '" + location.getLocationGroupName() + "'.");
                }
                Quantity qty = rowData.getQuantity(COL_QTY);
                if (qty == null) {
                    throw new FBException("The quantity is required.");
                }
                // A missing quantity is caught above; here zero or negative values such as 0 or -2
                // are rejected.
                if (qty.lessThanOrEqualTo(0)) {
                    throw new FBException("The quantity must be greater than zero.");
                }

                // The quantity is checked against the part's own UOM, and any FbiException is
                // rewrapped with its message kept.
                UOMQuantity uomQty = new UOMQuantityImpl(qty, part.getUOM());
                try {
                    UOMUtil.testQuantityWithUOM(uomQty);
                } catch (FbiException e) {
                    throw new FBException(e.getMessage(), e);
                }
                IEUtil.testRequiredData(rowData, part.getPartTrackingList(), lineNumber);

                // Tracking values given on the row itself are collected here; serial numbers are
                // added below for serialized parts.
                Tracking tracking = IEUtil.getCommonTracking(rowData, part.getPartTrackingList());

                if (part.isSerialized()) {
                    if (qty.greaterThan(0)) {
                        ArrayList<PartTracking> snTrackingList = new ArrayList<>();
                        for (PartTracking partTracking : part.getPartTrackingList()) {
                            if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                                snTrackingList.add(partTracking);
                            }
                        }
                        // getSerialNums pulls further rows from the shared iterator and returns
                        // how many it read; adding that count keeps lineNumber in step, and the
                        // outer loop resumes after those rows.
                        int linesRead = IEUtil.getSerialNums(iterator, qty, lineNumber, snTrackingList, tracking);
                        lineNumber += linesRead;
                    }
                }
                // The collected tracking is checked for duplicate values, so the same serial
                // number listed twice fails the import.
                if (TrackingUtil.hasDuplicates(tracking)) {
                    throw new FBException("The list of serial numbers for part '" + part.getNum() + "' contains duplicates.");
                }

                Date scrapDate = rowData.getDate(COL_DATE);
                if (scrapDate == null) {
                    // A blank or missing date defaults to the current time.
                    scrapDate = new Date();
                }

                String note = rowData.getString(COL_NOTE);
                if (note == null) {
                    // A null note is replaced with a fixed default text.
                    note = "Import of Cycle Count information.";
                }

                String qbClass = rowData.getString(COL_CLASS);
                // An id of 0 means no class; a given name that is not found is an error rather
                // than being ignored.
                int classId = 0;
                if (!Util.isEmpty(qbClass)) {
                    QBClassFPO classFpo = getQbClassRepository().findByName(qbClass);
                    if (classFpo == null) {
                        throw new FBException("Unable to find class.");
                    } else {
                        classId = classFpo.getId();
                    }
                }

                String customer = rowData.getString(COL_CUSTOMER);
                // The customer works the same way: 0 when blank, an error when the name is not
                // found.
                int customerId = 0;
                if (!Util.isEmpty(customer)) {
                    CustomerFPO customerFPO = getCustomerRepository().findByName(customer);
                    if (customerFPO == null) {
                        throw new FBException("Unable to find customer/job.");
                    } else {
                        customerId = customerFPO.getId();

                    }
                }
                // The validated location, part, quantity, tracking, note, customer and class ids
                // and date are handed to the inventory logic.
                logicInventory.scrapInventory(location, part, qty, tracking, note, customerId, classId, scrapDate);

            }
            // The commit happens only after every row succeeds, so one bad row discards the scraps
            // from all earlier rows.
            getTransactionRepository().commit();
            return true;
        } catch (Exception e) {
            // Any failure, including FBExceptions thrown above, rolls back the whole transaction,
            // is logged, and is rethrown wrapped in a new FBException.
            getTransactionRepository().rollback();
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            throw new FBException(e);
        }

    }

    @Override
    public List<StringRowData> doExport(Map args, Integer[] locGrpIDs) {
        // The export produces no rows.
        return new ArrayList<>();
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        // The returned list holds a single header row built from DEFAULT_HEADER, whether or not
        // isImport is set.
        headerList.add(IEUtil.getHeaderWithTracking(getObjectManager(), DEFAULT_HEADER));
        return headerList;
    }
}
