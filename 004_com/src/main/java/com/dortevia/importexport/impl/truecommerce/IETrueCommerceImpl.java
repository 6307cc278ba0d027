/*
 * Builds a tab-delimited True Commerce 856SOPI shipment export from shipments whose status is
 * SHIPPED, and exposes the file name, descriptions and instruction paths that the import/export
 * framework asks for. exportData first calls init so that the static IEUtil managers are prepared,
 * then walks each shipment and writes rows in a fixed nesting: one S (shipment) row, one O (order)
 * row, then for each carton a P (pack) row followed by that carton's I (item) rows. Column order
 * comes from the four static header arrays, and cells are filled by column name. Any exception
 * during export discards every row built so far and returns an empty list. importData only runs
 * init and returns false.
 */
package com.dortevia.importexport.impl.truecommerce;

import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.ship.ShipManager;
import com.peldatec.common.tables.ship.ShipRecord;
import com.peldatec.common.tables.shipcarton.ShipCartonManager;
import com.peldatec.common.tables.shipcarton.ShipCartonRecord;
import com.peldatec.common.tables.shipitem.ShipItemManager;
import com.peldatec.common.tables.shipitem.ShipItemRecord;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fblogic.accounts.LogicAddress;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sdk.constants.ShipStatusConst;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IETrueCommerceImpl implements IImport, IExport {

    /**
     * Returned unchanged by getDefaultExportFilename; the framework uses it as the suggested name
     * for the export file.
     */
    private static final String defaultExportFilename = "TCSOPI.txt";
    private static final String exportDescription = "Export a True Commerce 856SOPI file.";
    private static final String importDescription = "Import a True Commerce 856SOPI file.";
    private static final String exportInstructionFile = "/com/dortevia/importexport/impl/truecommerce/exportTrueCommerce.html";
    private static final String importInstructionFile = "/com/dortevia/importexport/impl/truecommerce/exportTrueCommerce.html";

    /**
     * Gives the eight-digit year-month-day form used for ScheduledDelivery, ShipDate and PODate;
     * timeFormat gives the 24-hour hour:minute form used for TimeShipped.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    //shipment level information
    private static final String[] shipHeader = {"RowType", "TransactionType", "AccountingID",
                                                "ShipmentID",
                                                "SCAC",
                                                "CarrierProNum",
                                                "BillOfLading",
                                                "ScheduledDelivery",
                                                "ShipDate",
                                                "ShipToName",
                                                "ShipToAddress1",
                                                "ShipToAddress2",
                                                "ShipToCity",
                                                "ShipToState",
                                                "ShipToZip",
                                                "ShipToAddressCode",
                                                "ShipVia",
                                                "ShipToType",
                                                "PackagingType",
                                                "GrossWeight",
                                                "GrossWeightUOM",
                                                "NumCartonsShipped",
                                                "CarrierTrailerNum",
                                                "TrailerInitial",
                                                "ShipFromName",
                                                "ShipFromAddress1",
                                                "ShipFromAddress2",
                                                "ShipFromCity",
                                                "ShipFromState",
                                                "ShipFromZip",
                                                "ShipFromAddressCode",
                                                "VendorNum",
                                                "DistributorAddressCode",
                                                "TransportationMethod",
                                                "BuyersAddressCode",
                                                "ProductGroup",
                                                "ShipToCode",
                                                "ShipToLocationID",
                                                "Status",
                                                "RoutingSequenceCode",
                                                "TimeShipped",
                                                "CarrierName"};
    //order (PO) level information
    private static final String[] orderHeader = {"RowType",
                                                 "PONum",
                                                 "PODate",
                                                 "InvoiceNum",
                                                 "OrderWeight",
                                                 "StoreAddressCode",
                                                 "BuyerName",
                                                 "OrderLadingQty",
                                                 "DepartmentNum",
                                                 "PackagingType",
                                                 "LadingQuantity",
                                                 "StoreName",
                                                 "StoreNumber",
                                                 "BuyerAddressCode"};
    //package level information
    private static final String[] packHeader = {"RowType",
                                          "SSCC",
                                          "PackSize",
                                          "InnerPacksPerOuterPack",
                                          "PackHeight",
                                          "PackLength",
                                          "PackWidth",
                                          "PackWeight",
                                          "QtyOfUPCsInPack",
                                          "UOMOfUPCs",
                                          "StoreName",
                                          "StoreNum",
                                          "TrackingNum"};
    //item level information
    private static final String[] itemHeader = {"RowType",
                                          "ProductNum",
                                          "TPItemID",
                                          "UPC",
                                          "Description",
                                          "Qty",
                                          "UOM",
                                          "ShippedQty",
                                          "PackSize",
                                          "PackUOM",
                                          "InnerPacksPerOuterPack",
                                          "LineNum",
                                          "BuyersCatalogNum",
                                          "Volume",
                                          "VolumeUOM"};

    /**
     * Used only by the catch block in exportData, which logs the failure message before the result
     * is emptied.
     */
    private static final transient Log log = LogFactory.getLog(IETrueCommerceImpl.class);


    /*
    IImport method (For documentation, see IImport.java)
    */
    @Override
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException {
        // Prepares IEUtil the same way exportData does, but reads nothing from data or args and
        // always reports false.
        init(eveModule);
        return false;
    }

    /**
     * @return an array of shipIDs that are shipped (aka about to be exported)
     * @throws SQLException
     */
    private int[] getShipIDs() throws SQLException {
        // A null collection yields an empty array, so exportData's loop then runs zero times and
        // returns an empty list. Otherwise the IDs keep the collection's iteration order.
        Collection<ShipRecord> shipList = IEUtil.shipManager.findAllByStatusID(ShipStatusConst.SHIPPED);
        int[] shipNums;
        if(shipList == null) {
            shipNums = new int[0];
        } else {
            shipNums = new int[shipList.size()];
            int i = 0;
            for(ShipRecord o : shipList) {
                shipNums[i++] = o.getID();
            }
        }
        return shipNums;
    }

    @Override
    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
        init(eveModule);
        //List for storing data to export
        ArrayList<StringRowData> exportedData = new ArrayList<>();
        //Headers for tab-delimited file
        StringRowData shipHeader = new StringRowData(IETrueCommerceImpl.shipHeader);
        StringRowData orderHeader = new StringRowData(IETrueCommerceImpl.orderHeader);
        StringRowData packHeader = new StringRowData(IETrueCommerceImpl.packHeader);
        StringRowData itemHeader = new StringRowData(IETrueCommerceImpl.itemHeader);
        //Create Managers to retrieve data from database
        ShipManager shipManager = IEUtil.shipManager;
        ShipItemManager shipItemManager = IEUtil.shipItemManager;
        ShipCartonManager shipCartonManager = IEUtil.shipCartonManager;
        try {
            //If shipID not indicated, generate and export all shipments
            // that are shipped
            int[] shipNums;
            // Without a "shipID" key, every shipped shipment is exported. With the key, its value
            // must be an int[]; any other type throws ClassCastException, which the catch below
            // turns into an empty result.
            if (!args.containsKey("shipID"))
                shipNums = getShipIDs();
            else
                shipNums = (int[])(int[])args.get("shipID");   // Cast from Object to int[]

            for(int shipID : shipNums) {
                int shipNum = shipID;
                Quantity totalWeight = Quantity.quantityZero;  // Used to store total shipment weight

                // Get the needed shipment, order, and carrier data
                ShipRecord shipRecord = shipManager.findByID(shipNum);
                // An unknown ID throws, and the catch below then drops the rows of shipments
                // already processed, not just this one.
                if (shipRecord == null)
                {
                    throw new FBException("Ship Record does not exist: " + shipNum);
                }
                //Don't export non shipped items
                if (shipRecord.getStatusID() != ShipStatusConst.SHIPPED.getId())
                    continue;
                SORecord soRecord = IEUtil.soManager.findByID(shipRecord.getOrderID());
                CarrierRecord carrierRecord = IEUtil.carrierManager.findByID(shipRecord.getCarrierID());

                //Get our (ship from) address via repository
                //TODO - need to get the right address.
                Address shipFrom = null;
                // Ship-from address lookup uses account 1 together with the sales order's location
                // group.
                RepositoryAccounts accountsRepository = eveModule.getApplicationContext().getBean(RepositoryAccounts.class);
                List<Address> addressList = accountsRepository.getAddressesByAccountIDAndLocationGroupID(1, soRecord.getLocationGroupID());
                Iterator<Address> iter = addressList.iterator();
                int recordNum = 1;
                // The first address flagged as default wins and ends the loop. Failing that,
                // recordNum keeps the first address as a fallback: for [A non-default, B default]
                // A is taken and then replaced by B; for [A, C] both non-default, A stays.
                while (iter.hasNext()) {
                    Address address = iter.next();
                    if (address.isDefaultFlag()) {
                        shipFrom = address;
                        break;
                    } else if (recordNum == 1) {
                        shipFrom = address;
                        recordNum++;
                    }
                }

                // Only an empty location-group list reaches this point. It falls back to
                // LogicAddress.getDefault over all of account 1's addresses, and throws if that is
                // still null.
                if (shipFrom == null) {
                    List<Address> addresses = accountsRepository.getAddressesByAccountID(1);
                    shipFrom = LogicAddress.getDefault(addresses);

                    if (shipFrom == null)
                        throw new FBException("Could not find an address record for export.");
                }

                //Split the address fields
                ArrayList<String> shipToAddress = splitAddress(soRecord.getShipToAddress());
                ArrayList<String> shipFromAddress = splitAddress(shipFrom.getStreet());

                String status;
                // Only status ID 60 maps to "CC"; every other sales-order status is written as
                // "PR".
                if (soRecord.getStatusID() == 60) //Cancelled
                    status = "CC";
                else
                    status = "PR";

                StringRowData  shipRow = new StringRowData(0);
                shipRow.setColumnNames(shipHeader);
                shipRow.setDelimiter("\t", false);
                //add blank values so each column exists in the row
                for (int i = 0; i <= shipHeader.size(); i++) {
                    shipRow.append("");
                }
                shipRow.set("RowType", "S");
                shipRow.set("TransactionType", "856SOPI");
                // AccountingID holds the customer's name, looked up through the sales order's
                // customer ID.
                shipRow.set("AccountingID", IEUtil.customerManager.findByID(soRecord.getCustomerID()).getName());
                shipRow.set("ShipmentID", soRecord.getNum());
                shipRow.set("SCAC", carrierRecord.getScac());
                shipRow.set("BillOfLading", shipRecord.getBillofLading());
                // ScheduledDelivery comes from the order's first-ship date. ShipDate and
                // TimeShipped below both format the same shipped date.
                shipRow.set("ScheduledDelivery", dateFormat.format(soRecord.getDateFirstShip()));
                shipRow.set("ShipDate", dateFormat.format(shipRecord.getDateShipped()));
                shipRow.set("ShipToName", soRecord.getShipToName());
                shipRow.set("ShipToAddress1", shipToAddress.get(0));
                shipRow.set("ShipToAddress2", shipToAddress.get(1));
                shipRow.set("ShipToCity", soRecord.getShipToCity());
                State state = IEUtil.accountRepository.getState(soRecord.getShipToStateID());
                // A missing state leaves ShipToState blank instead of failing the export.
                if (state != null)
                    shipRow.set("ShipToState", state.getCode());
                shipRow.set("ShipToZip", soRecord.getShipToZip());
                // ShipToAddressCode repeats the ship-to name because no separate code is read.
                shipRow.set("ShipToAddressCode", soRecord.getShipToName());
                // GrossWeight itself is filled only after the carton loop, once the total weight
                // is known.
                shipRow.set("GrossWeightUOM", "Pounds");
                shipRow.set("NumCartonsShipped", Integer.toString(shipRecord.getCartonCount()));
                shipRow.set("ShipFromName", shipFrom.getName());
                shipRow.set("ShipFromAddress1", shipFromAddress.get(0));
                shipRow.set("ShipFromAddress2", shipFromAddress.get(1));
                shipRow.set("ShipFromCity", shipFrom.getCity());
                shipRow.set("ShipFromState", shipFrom.getState().getCode());
                shipRow.set("ShipFromZip", shipFrom.getZip());
                shipRow.set("Status", status);
                shipRow.set("TimeShipped", timeFormat.format(shipRecord.getDateShipped()));
                shipRow.set("CarrierName", carrierRecord.getName());


                //Create an order row for our ArrayList
                StringRowData orderRow = new StringRowData(0);
                orderRow.setColumnNames(orderHeader);
                orderRow.setDelimiter("\t", false);
                for(int i =0; i < orderHeader.size(); i++) {
                    orderRow.append("");
                }

                orderRow.set("RowType", "O");
                orderRow.set("PONum", soRecord.getCustomerPO());
                orderRow.set("PODate", dateFormat.format(soRecord.getDateIssued()));
                // OrderLadingQty uses the same carton count as NumCartonsShipped on the shipment
                // row.
                orderRow.set("OrderLadingQty", Integer.toString(shipRecord.getCartonCount()));

                ArrayList<StringRowData> packData = new ArrayList<>();

                    //Go though each individual shipped carton
                Collection<ShipCartonRecord> cartons = shipCartonManager.findAllByShipID(shipRecord.getID());
                for (ShipCartonRecord carton : cartons) {
                    ShipCartonRecord shipCartonRecord = carton;
                    // The running total is reassigned from add. For example, cartons of 10 and
                    // 12.5 give 22.5, which is later written to both GrossWeight and OrderWeight.
                    totalWeight = totalWeight.add(shipCartonRecord.getFreightWeight());
                    int totalItems = 0;   // Used to count items in pack

                    //Create a package row for our ArrayList
                    StringRowData packRow = new StringRowData(0);
                    packRow.setColumnNames(packHeader);
                    packRow.setDelimiter("\t", false);
                    for(int i =0; i < packHeader.size(); i++) {
                        packRow.append("");
                    }

                    packRow.set("RowType", "P");
                    // The stored SSCC is written with a literal "00" prefix.
                    packRow.set("SSCC", "00" + shipCartonRecord.getSscc());
                    packRow.set("TrackingNum", shipCartonRecord.getTrackingNum());

                    //Create a list of item rows for our ArrayList
                    ArrayList<StringRowData> itemData = new ArrayList<>();

                        //For each shipped carton, figure out all the individual shipped items
                    Collection<ShipItemRecord> shipItems = shipItemManager.findAllByShipCartonID(shipCartonRecord.getID());
                    // Each ship item is joined back to its sales-order line, which supplies the
                    // product number, description, ordered quantity and line number.
                    for (ShipItemRecord shipItem : shipItems) {
                        ShipItemRecord shipItemRecord = shipItem;
                        SOItemRecord soItemRecord = IEUtil.soItemManager.findByID(shipItemRecord.getOrderItemID());

                        // Unlike the other rows, the item row is created from the header size
                        // instead of a blank-append loop before its named cells are set.
                        StringRowData itemRow = new StringRowData(itemHeader.size());
                        itemRow.setColumnNames(itemHeader);
                        itemRow.setDelimiter("\t", false);

                        itemRow.set("RowType", "I");
                        itemRow.set("ProductNum", soItemRecord.getProductNum());
                        //TODO - need to check if this customer uses customer product mapping
                        itemRow.set("UPC", IEUtil.productManager.findByID(soItemRecord.getProductID()).getUPC());
                        itemRow.set("Description", soItemRecord.getDescription());
                        // Qty is the order line's quantity to fulfill, while ShippedQty below is
                        // what this ship-item record shipped. The two can differ on partial
                        // shipments.
                        itemRow.set("Qty", soItemRecord.getQtyToFulfill().toString());  // Total order quantity
                        itemRow.set("UOM", IEUtil.uomManager.findByID(shipItemRecord.getUOMID()).getName());  // UOM of shipped item
                        itemRow.set("ShippedQty", shipItemRecord.getQtyShipped().toString());
                        itemRow.set("LineNum", Integer.toString(soItemRecord.getSOLineItem()));

                        // Counts ship-item records, not units. A carton holding two lines of 5
                        // units each gets a PackSize of 2.
                        totalItems++;
                        itemData.add(itemRow);
                    }
                    packRow.set("PackSize", Integer.toString(totalItems));

                    // The P row is added before its items, and both go into packData ahead of the
                    // next carton.
                    packData.add(packRow);
                    for (StringRowData itemInfo : itemData) {
                        packData.add(itemInfo);
                    }
                }

                //Now that all the needed data has been retrieved, enter it into the ArrayList.
                //Also add the shipment weight to the shipment and order rows.
                shipRow.set("GrossWeight", totalWeight.toString());
                orderRow.set("OrderWeight", totalWeight.toString());

                //Add the order, ship, and item data to our ArrayList
                exportedData.add(shipRow);
                exportedData.add(orderRow);
                for (StringRowData packInfo : packData) {
                    exportedData.add(packInfo);
                }
            }

        } catch (Exception e) {
            // Any failure, including a missing record, a bad shipID type or a null field, ends the
            // whole export. Only the message is logged.
            log.error(" The export of True Commerce 856SOPI failed.  " + e.getMessage());
            // If an exception occurs, return an empty list
            exportedData = new ArrayList<>();
        }

        return exportedData;
    }

    /**
     * @param address the address string to split
     * @return an arrayList with the split address
     */
    public ArrayList<String> splitAddress(String address) {
        // Splits on newline into at most two lines and always returns at least two entries. ""
        // gives ["", ""]; "12 Main" gives ["12 Main", ""]; "A\nB" gives ["A", "B"]; "A\nB\nC"
        // gives ["A", "B"], so any third line is dropped. A null address throws when equals is
        // called on it.
        ArrayList<String> splitAdd = new ArrayList();

        if(address.equals("")) {
            splitAdd.add(address);
            splitAdd.add("");
            return splitAdd;
        }

        int index = address.indexOf('\n');
        if(index < 0) {
            splitAdd.add(address);
            splitAdd.add("");
            return splitAdd;
        }
        // The text before the first newline becomes line one, and the rest is searched again for a
        // second newline.
        String addr = address.substring(0, index);
        splitAdd.add(addr);
        address = address.substring(index + 1);
        index = address.indexOf('\n');
        // No second newline means the whole remainder is line two.
        if(index < 0) {
            splitAdd.add(address);
            return splitAdd;
        }
        addr = address.substring(0, index);
        splitAdd.add(addr);
        return splitAdd;
    }


    /*
    IImport / IExport methods
    */
    @Override
    public String getDefaultExportFilename() {
        return defaultExportFilename;
    }

    @Override
    public String getExportDescription() {
        return exportDescription;
    }

    @Override
    public String getImportDescription() {
        return importDescription;
    }

    @Override
    public String getExportInstructionFile() {
        return exportInstructionFile;
    }

    @Override
    public String getImportInstructionFile() {
        return importInstructionFile;
    }

    /*
    TrueCommerce private methods
    */
    private void init(EVEModule eveModule) {
        // exportData reads IEUtil's static managers right after this call, so both entry points
        // run it before any lookup.
        IEUtil.init(eveModule);
    }
}
