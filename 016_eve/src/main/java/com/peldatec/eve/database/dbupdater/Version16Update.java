/*
 * Moves schema version 15 to 16 by writing receipt items for quantities still outstanding on open
 * purchase and sales orders. No tables are created: update() reindexes, calls tableCreate with an
 * empty list, then runs the PO pass followed by the SO pass. Each pass selects order items whose
 * fulfil quantity exceeds what existing receipt items already cover. For each matching receipt it
 * inserts one ReceiptItem holding the remaining quantity and total, then sets that receipt's
 * status to 10. Both passes share the update's transaction: any exception shows a dialog, rolls
 * back and returns 1, otherwise update() commits and returns 0.
 */
package com.peldatec.eve.database.dbupdater;

import com.peldatec.eve.database.util.DBImportExport;

import java.io.File;
import java.sql.ResultSet;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Version16Update extends VersionUpdate {
    private Logger logger = Logger.getLogger(getClass().getName());
    public static final int DB_VERSION = 16;
    public static final String FBI_VERSION = "5.0.1";
    private String[] tablesToCreate = {};

    @Override
    public int getNewVersion() {
        return DB_VERSION;
    }

    @Override
    public String getFBVersion() {
        return FBI_VERSION;
    }

    @Override
    public int getOldVersion() {
        return 15;
    }
    boolean hasGUI = false;

    @Override
    public int update(String path) {
        try {
            File schemaFile = new File(path + "/schema-" + DB_VERSION + ".xml");
            // NEED TO UPDATE SCHEMA FILE WITH NEW TABLES
            target.reindexAll();
            if (!DBImportExport.tableCreate(target, schemaFile, tablesToCreate)) {
                throw new Exception("Error creating new tables.");
            }
            addPartialPOReceipts();
            addPartialSOReceipts();

            // all done, ready to commit database
            target.commit();
            return 0;
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(null,
                e.getMessage() +
                "\n\nPlease contact technical support for help.", "Update Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
            target.rollback();
            logger.severe(e.getMessage());
            logger.severe("There was a problem updating your database.  Please contact Fishbowl Technical Support.");
            return 1;
        }
    }

    private void addPartialSOReceipts() throws Exception {

        // Remaining quantity is qtytofulfill minus the summed qty of receipt items on
        // order-type-20 receipts, leaving out receipt items of type 20; COALESCE counts an item
        // with none as 0. Only orders with status strictly between 20 and 60 qualify, and only
        // items of type 20 or 21 that are not fully fulfilled and have a positive remainder. Each
        // receipt of the order in the same location group yields its own row.
        ResultSet rsPartials = target.select("SELECT receipt.id AS receiptID, "
                + "soitem.qtytofulfill - COALESCE(receiptQty.qty1, 0) AS qty, "
                + "soitem.uomid AS soItemUOMID, "
                + "soitem.id AS soItemID, "
                + "so.carrierid AS carrierID, "
                + "part.id AS partID, "
                + "part.typeid as partTypeID, "
                + "soitem.unitPrice AS unitPrice "
                + "FROM so "
                + "INNER JOIN soitem ON so.id = soitem.soid "
                + "INNER JOIN receipt ON receipt.orderid = so.id AND receipt.ordertypeid = 20 AND receipt.locationgroupid = so.locationgroupid "
                + "LEFT JOIN product ON soitem.productid = product.id "
                + "LEFT JOIN part ON product.partid = part.id "
                + "LEFT JOIN (SELECT receiptitem.orderitemid AS orderitemid, COALESCE(SUM(receiptitem.qty), 0) AS qty1 FROM receiptitem "
                + "INNER JOIN receipt ON (receipt.id = receiptitem.receiptid) "
                + "WHERE receipt.ordertypeid = 20 AND receiptItem.typeID <> 20 GROUP BY receiptitem.orderitemid) receiptQty ON (receiptQty.orderitemid = soitem.id) "
                + "WHERE so.statusid < 60 AND so.statusid > 20 AND soitem.qtytofulfill > soitem.qtyfulfilled AND soitem.typeid IN (20, 21) AND soitem.qtytofulfill - COALESCE(receiptQty.qty1, 0) > 0");

        while (rsPartials.next()) {
            int receiptID = rsPartials.getInt("receiptID");
            // Example: qtytofulfill 10 with 4 already on receipt items gives qty 6.
            double qty = rsPartials.getDouble("qty");
            int uomID = rsPartials.getInt("soItemUOMID");
            int soItemID = rsPartials.getInt("soItemID");
            int carrierID = rsPartials.getInt("carrierID");
            // getInt returns 0 for SQL NULL, so an item whose product has no part gets partID 0
            // and partTypeID 0, and the check below turns the type into 80.
            int partID = rsPartials.getInt("partID");
            int partTypeID = rsPartials.getInt("partTypeID");
            // any part without a type (typeID <= 0) gets part type 80
            if(partTypeID <= 0) {
                partTypeID = 80;
            }
            double totalPrice = rsPartials.getDouble("unitPrice");
            // Unit price times remaining quantity, e.g. 2.50 × 6 = 15.0; a zero or negative price
            // is stored as it is, without multiplying.
            if (totalPrice > 0) {
                totalPrice = totalPrice * qty;
            }

            // Billed and landed totals get the same value; each item is written with typeID 1 and
            // the current time, and the receipt status update then runs once per inserted item.
            target.insert("ReceiptItem", new String[]{"receiptID", "qty", "uomID", "orderItemID", "carrierID", "partID", "partTypeID", "typeID", "dateLastModified",
                "billedTotalCost", "landedTotalCost"},
                new Object[]{receiptID,qty, uomID, soItemID, carrierID, partID, partTypeID, Integer.valueOf(1), new Date(), totalPrice, totalPrice});

            // update the receipt header status
            target.update("Receipt", receiptID, new String[]{"statusID"}, new Object[]{Integer.valueOf(10)});
        }

    }
    /**
     * Works like the SO pass but takes the part straight from poitem and the cost from
     * poitem.unitcost; update() runs it first.
     */
    private void addPartialPOReceipts() throws Exception {

        // Uses order-type-10 receipts and item types 10, 11, 40 and 50 with the same status
        // window. The inner SUM has no COALESCE, so items with no receipt items get 0 from the
        // outer COALESCE.
        ResultSet rsPartials = target.select("SELECT receipt.id AS receiptID, "
                + "poitem.qtytofulfill - COALESCE(receiptQty.qty1, 0) AS qty, "
                + "poitem.uomid AS poitemUOMID, "
                + "poitem.id AS poItemID, "
                + "po.carrierid AS carrierID, "
                + "poitem.partid AS partID, "
                + "part.typeid AS partTypeID, "
                + "poitem.unitcost AS unitCost "
                + "FROM po INNER JOIN poitem ON po.id = poitem.poid "
                + "INNER JOIN receipt ON receipt.orderid = po.id AND receipt.ordertypeid = 10 AND receipt.locationgroupid = po.locationgroupid "
                + "LEFT JOIN part ON poitem.partid = part.id "
                + "LEFT JOIN (SELECT receiptitem.orderitemid AS orderitemid, SUM(receiptitem.qty) AS qty1 FROM receiptitem "
                + "INNER JOIN receipt ON (receipt.id = receiptitem.receiptid) "
                + "WHERE receipt.ordertypeid = 10 AND receiptItem.typeID <> 20 GROUP BY receiptitem.orderitemid) receiptQty ON (receiptQty.orderitemid = poitem.id) "
                + "WHERE po.statusid < 60 AND po.statusid > 20 AND poitem.qtytofulfill > poitem.qtyfulfilled "
                + "AND poitem.qtytofulfill - COALESCE(receiptQty.qty1, 0) > 0 AND poitem.typeid IN (10, 11, 40, 50)");
        while (rsPartials.next()) {

            int receiptID = rsPartials.getInt("receiptID");
            double qty = rsPartials.getDouble("qty");
            // ResultSet getters match column labels regardless of case, so this reads the
            // poitemUOMID alias.
            int uomID = rsPartials.getInt("poItemUOMID");
            int poItemID = rsPartials.getInt("poItemID");
            int carrierID = rsPartials.getInt("carrierID");
            int partID = rsPartials.getInt("partID");
            int partTypeID = rsPartials.getInt("partTypeID");
            // any part without a type (typeID <= 0) gets part type 80
            if(partTypeID <= 0) {
                partTypeID = 80;
            }
            double totalCost = rsPartials.getDouble("unitCost");
            // Example: unit cost 4 with qty 3 gives 12.0 for both stored totals.
            if (totalCost > 0) {
                totalCost = totalCost * qty;
            }

            target.insert("ReceiptItem", new String[]{"receiptID", "qty", "uomID", "orderItemID", "carrierID", "partID", "partTypeID", "typeID", "dateLastModified",
                "billedTotalCost", "landedTotalCost"},
                new Object[]{receiptID,qty, uomID, poItemID, carrierID, partID, partTypeID, Integer.valueOf(1), new Date(), totalCost, totalCost});
            // update the receipt header status
            target.update("Receipt", receiptID, new String[]{"statusID"}, new Object[]{Integer.valueOf(10)});
        }

    }


}
