/*
 * Builds tracking rows for shipped orders, one row per shipped item in each carton. Each row holds
 * the order number, product number, quantity, carton tracking number, carrier name, ship date,
 * order shipping total and shipment weight. exportData takes shipment ids from the "shipID" entry
 * of args, or otherwise from getShipIDs, which asks IEUtil.shipManager for every shipment with
 * SHIPPED status. It then walks shipment, carton, ship item and order item through the IEUtil
 * managers. Ids passed in are checked again, so shipments that are not shipped are skipped, while
 * an id with no record aborts the export. Any exception returns an empty list rather than partial
 * rows.
 */
package com.dortevia.importexport.impl.shoppingcarts.doba;

import com.peldatec.common.tables.ship.ShipRecord;
import com.peldatec.common.tables.shipcarton.ShipCartonRecord;
import com.peldatec.common.tables.shipitem.ShipItemRecord;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.Util;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.ShipStatusConst;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*  This class exports tracking information of shipped orders as a Doba flat file.
 */
public class IEDobaOrderTrackingImpl implements IImport, IExport {


    private static final String defaultExportFilename = "Doba_S.csv";

    private static final String exportDescription = "Export Doba Order Tracking Information.";
    private static final String importDescription = "Import Doba Order Tracking Information.";

    private static final String exportInstructionFile = "/com/dortevia/importexport/impl/shoppingcarts/doba/exportDobaOrderTracking.html";
    private static final String importInstructionFile = "/com/dortevia/importexport/impl/shoppingcarts/doba/exportDobaOrderTracking.html";
    public static final String[] dobaOrderTrackingHeader = {"order_id", "sku", "quantity", "tracking_number", "carrier", "ship_date", "ship_price", "ship_weight"};

    private final transient Log log = LogFactory.getLog(getClass());
    /**
     * Ship dates are written as a four-digit year, two-digit month and two-digit day joined by
     * hyphens. This one formatter instance is shared by every export run on this object.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public IEDobaOrderTrackingImpl() {}

    /**
     * Collects the ids of all shipments that are shipped.
     * @return int array all shipment ids that are shipped
     * @throws java.sql.SQLException    SQL exception
     */
    private int[] getShipIDs() throws SQLException         {

        Collection<ShipRecord> shipList = IEUtil.shipManager.findAllByStatusID(ShipStatusConst.SHIPPED);
        int[] shipNums;
        // A null result becomes an empty array, so the export then writes only the header row.
        if (shipList == null)
            shipNums =  new int[0];
        else         {
            shipNums = new int[shipList.size()];
            int i = 0;
            // Copies the ids in the collection's iteration order; i indexes the array, which was
            // sized to the collection.
            for (ShipRecord o : shipList) shipNums[i++] = o.getID();
        }
        return shipNums;
    }

    /**
     * Always returns false without reading data or args.
     */
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException
    {
        /* Import is not supported */
        return false;
    }

    /**
     * Export Doba Order Tracking Information.
     * @param eveModule EVEModule
     * @param args HashMap additional arguments; "shipID" may hold an int[] of shipment ids, otherwise all shipped shipments are used
     * @param locGrpIDs Object[] LGDTO IDs (not used)
     * @return List of rows, header first; empty if the export failed
     */
    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
        // Must run before any IEUtil manager is used below, because those static managers are set
        // up from this module.
        init(eveModule);

        ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();
        StringRowData header = new StringRowData(dobaOrderTrackingHeader);
        try {
            // create header row
            exportedData.add(header);
            int[] shipNums;
            // args must be non-null. A null map throws here, and because this is inside the try,
            // the result is an empty list.
            if(!args.containsKey("shipID")){
               shipNums = getShipIDs();
            } else{
               // The value must be an int[]; any other type throws ClassCastException, which the
               // catch turns into an empty result.
               shipNums = (int[])(int[]) args.get("shipID");
            }
            for(int shipNum: shipNums){
                StringRowData row = null;
                ShipRecord shipRecord = IEUtil.shipManager.findByID(shipNum);
                // A missing shipment stops the whole export, and the catch then returns an empty
                // list instead of skipping the id.
                if(shipRecord==null) throw new FBException("Ship Record does not exist: " + shipNum);
                // Shipments not in SHIPPED status produce no rows, including ids supplied through
                // args.
                if(shipRecord.getStatusID()==ShipStatusConst.SHIPPED.getId()){
                    SORecord soRecord = IEUtil.soManager.findByID(shipRecord.getOrderID());

                    // The shipping total covers the whole sales order and the weight covers the
                    // whole shipment. Every row of one shipment therefore repeats the same two
                    // values: a shipment with 3 items in 2 cartons gives 3 rows with identical
                    // ship_price and ship_weight.
                    Money totalShipCost = Util.getShippingTotal(soRecord.getID(), IEUtil.dbManager);
                    Quantity totalWeight = Util.getTotalShipmentWeight(shipRecord.getID(), IEUtil.dbManager);

                    // One row is written for each shipped item, under the tracking number of the
                    // carton that holds it.
                    Collection<ShipCartonRecord> cartons = IEUtil.shipCartonManager.findAllByShipID(shipRecord.getID());
                    for(ShipCartonRecord scr: cartons){
                        ShipCartonRecord shipCartonRecord = scr;

                        Collection<ShipItemRecord> shipItems = IEUtil.shipItemManager.findAllByShipCartonID(shipCartonRecord.getID());

                        for(ShipItemRecord sir: shipItems){
                            ShipItemRecord shipItemRecord = sir;
                            // The order item is needed only for the product number written to the
                            // sku column.
                            SOItemRecord soItemRecord = IEUtil.soItemManager.findByID(shipItemRecord.getOrderItemID());

                            row = new StringRowData(header.size());
                            row.setColumnNames(header);

                            row.set("order_id", soRecord.getNum());
                            row.set("sku", soItemRecord.getProductNum());
                            row.set("quantity", shipItemRecord.getQtyShipped().toString());
                            row.set("tracking_number", shipCartonRecord.getTrackingNum());
                            // The carrier is looked up again for each item row, not once per
                            // shipment.
                            row.set("carrier", IEUtil.carrierManager.findByID(shipRecord.getCarrierID()).getName());
                            row.set("ship_date", dateFormat.format(shipRecord.getDateShipped()));
                            // Money is written without a currency symbol or grouping separators,
                            // so the column holds only the number.
                            row.set("ship_price",  totalShipCost.toStringNoSymbolNoGrouping());
                            row.set("ship_weight",  totalWeight.toStringNoGrouping());

                            exportedData.add(row);
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Any exception drops all rows collected so far, including the header, and returns a
            // new empty list; only the message is logged.
            log.error(" The were errors during export.  " + e.getMessage());
            return new ArrayList<StringRowData>();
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

    private void init(EVEModule eveModule){
        IEUtil.init(eveModule);
    }
}
