/*
 * Moves a database from schema version 14 to 15 by running a fixed chain of SQL migrations on the
 * `target` connection inherited from VersionUpdate. update() creates the tables named in
 * tablesToCreate from schema-15.xml, commits, then calls each private step in a set order, and
 * several steps rely on earlier ones: updateLineItems reuses item-type ids that cleanUpOrders
 * frees, addFirstCostLayer reads the PartCost.totalCost column that updatePartCostTable creates,
 * and the posting migration reads the ReceiptItem table that rearrangeReceipts builds. The first
 * exception stops the chain, shows an error dialog, rolls back `target` and returns 1. Some steps
 * commit partway through, so a rollback only undoes work done since the last commit.
 */
package com.peldatec.eve.database.dbupdater;

import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.eve.database.util.DBImportExport;
import com.peldatec.eve.database.util.DBUtil;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.util.Util;

import java.io.File;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Version step 14 → 15; every migration method writes through the `target` connection and throws
 * to abort the whole update.
 */
public class Version15Update extends VersionUpdate {
    
    /**
     * Logger named after the runtime class; update() writes its failure messages here as well as
     * to the dialog.
     */
    private Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * Schema version this update produces; getNewVersion returns the same number as a literal.
     */
    public static final int DB_VERSION = 15;
    /**
     * Version string that getFBVersion returns as a literal.
     */
    public static final String FBI_VERSION = "5.0";
    
    /**
     * Names passed to DBImportExport.tableCreate, which looks up each table's definition in
     * schema-15.xml; Receipt and ReceiptItem are not listed here because rearrangeReceipts creates
     * them later, after the old versions are dropped.
     */
    private String tablesToCreate[] = {
        "InventoryLogType", "XOType", "XOStatus", "XOItemType", "XOItemStatus",
        "XO", "XOItem", "ReceiptItemStatus", "ReceiptItemType", "TIInventoryLog",
        "CostLayerStatus", "CostLayer", "InventoryLogToCostLayer", "TaxRateType",
        "ObjectToObjectType", "ObjectToObject", "OrderHistory",
        "RMAItemType", "RMAStatus", "RMA", "RMAItem",
        "PostOrderStatus", "PostSO", "PostSOItem", "PostPO", "PostPOItem",
        "PostXO", "PostXOItem"
    };
    
    @Override
    public int getNewVersion() {
        return 15;
    }
    
    @Override
    public String getFBVersion() {
        return "5.0";
    }
    
    @Override
    public int getOldVersion() {
        // update() expects a database at this version and leaves it at getNewVersion().
        return 14;
    }
    
    boolean hasGUI = false;
    /**
     * Runs every migration step in order. `path` is the directory that holds schema-15.xml.
     * Returns 0 after the final commit; on any exception it shows a dialog, rolls back and returns
     * 1.
     */
    @Override
    public int update(String path) {
        try {            
            // The same schema file is later passed to rearrangeReceipts and correctShippingViews
            // to recreate the Receipt tables and the shipping views.
            File schemaFile = new File(path + "/schema-15.xml");
            
            target.reindexAll();
            
            //create new tables
            if ( ! DBImportExport.tableCreate(target, schemaFile, tablesToCreate)) {
                throw new Exception("Error creating new tables.");
            }
            
            // The new tables are committed before any step fills them, so the later inserts run
            // against tables that already exist.
            target.commit();
            // Registers table ids for the new tables. ID 99 is a temporary slot that
            // updateTableRefs renumbers at the very end.
            insertTableRefs();
            // Must run before migratePostToPostSOPO, whose post-date lookups query the ReceiptItem
            // table built here.
            rearrangeReceipts(schemaFile);
            cleanUpVoidedPicks();
            // Frees old SO/PO item-type ids (for example poitemtype 40 and soitemtype 60/70) that
            // updateLineItems inserts again later with new meanings, so these two calls cannot
            // swap places.
            cleanUpOrders();
            changeEventToInvLogType();
            setupDropShip();
            insertForXOs();
            insertPostCostConstants();
            insertXOCustomFields();
            // Renames PartCost.cost to totalCost. updateForCosting, called further down, reads
            // that column when it builds the first cost layers.
            updatePartCostTable();
            updateShipItemTable();
            updateShipTable();
            addNewLocationType();
            addPickDestTagNum();
            // Runs after updatePartCostTable because addFirstCostLayer selects TotalCost from
            // PartCost.
            updateForCosting();
            correctShippingViews(schemaFile);
            updateLineItems();
            updateTaxTable();
            fixLeadTime();
            addRMAData();
            updateLocationTable();
            updatePartTable();
            updateGroupAccess();
            updateUOMConversions();
            updateCountryConstTable();
            addCustomerNumber();
            addResidentialFlag();
            deleteUnusedTables();
            increaseSerialNumField();
            // Copies POST rows into the PostSO/PostPO tables created at the start, and reads
            // ReceiptItem dates rebuilt by rearrangeReceipts.
            migratePostToPostSOPO();
            updatePricingRefTables();
            // Last step: it removes tracking rows and a TableReference row that earlier steps no
            // longer need, then moves the temporary reference ID 99 to 15.
            updateTableRefs();
            
            // Only reached when every step returned normally; this commit makes all work since the
            // last intermediate commit permanent.
            target.commit();
            return 0;
        } catch(Exception e) {
            JOptionPane.showMessageDialog(null,
                e.getMessage() + "\n\nPlease contact technical support for help.",
                "Update Error", JOptionPane.ERROR_MESSAGE
            );
            e.printStackTrace();
            target.rollback();
            logger.severe(e.getMessage());
            logger.severe("There was a problem updating your database.  Please contact Acme Technical Support.");
            return 1;
        }
    }
    
    /**
     * Renumbers SO/PO item types, order types and statuses to a new set of ids. Each item type is
     * moved the same way: rename the old row, insert the new id with the new name, move the item
     * rows to the new id, then delete the old row, so items never point at a removed id and the
     * two rows never share a name.
     */
    private void cleanUpOrders() throws Exception {

        //Convert the SOItemTypes to the new standard
        target.update("UPDATE soitemtype SET name = 'OLD MISC SALE' WHERE id = 50");
        // Old id 50 becomes 11. Deleting 50 at the next step frees it for 'Assoc. Price' further
        // down.
        target.update("INSERT INTO soitemtype VALUES (11, 'Misc. Sale')");
        target.update("UPDATE soitem SET typeid = 11 WHERE typeid = 50");
        // Deleting ids 50 and 40 here is what lets the later inserts reuse 50 ('Assoc. Price') and
        // 40 ('Subtotal') without a duplicate key.
        target.update("DELETE FROM soitemtype WHERE id = 50");

        target.update("INSERT INTO soitemtype VALUES (12, 'Drop Ship')");

        target.update("UPDATE soitemtype SET name = 'OLD MISC CREDIT' WHERE id = 40");
        target.update("INSERT INTO soitemtype VALUES (21, 'Misc. Credit')");
        target.update("UPDATE soitem SET typeid = 21 WHERE typeid = 40");
        target.update("DELETE FROM soitemtype WHERE id = 40");

        // Id 30 is removed without moving any soitem rows, which clears the id for 'Discount
        // Percentage' inserted next.
        target.update("DELETE FROM soitemtype WHERE id = 30");

        target.update("UPDATE soitemtype SET name = 'OLD Discount Pe' WHERE id = 70");
        // Reuses id 30. For example, an soitem with typeid 70 ends up with typeid 30 and the row
        // named 'OLD Discount Pe' is gone.
        target.update("INSERT INTO soitemtype VALUES (30, 'Discount Percentage')");
        target.update("UPDATE soitem SET typeid = 30 WHERE typeid = 70");
        target.update("DELETE FROM soitemtype WHERE id = 70");

        target.update("UPDATE soitemtype SET name = 'OLD Discount Am' WHERE id = 80");
        target.update("INSERT INTO soitemtype VALUES (31, 'Discount Amount')");
        target.update("UPDATE soitem SET typeid = 31 WHERE typeid = 80");
        target.update("DELETE FROM soitemtype WHERE id = 80");

        target.update("UPDATE soitemtype SET name = 'OLD Subtotal' WHERE id = 60");
        // Id 40 was freed by the Misc. Credit move above, so Subtotal items move from 60 to 40.
        // This in turn frees 60, which updateLineItems later inserts as 'Shipping'.
        target.update("INSERT INTO soitemtype VALUES (40, 'Subtotal')");
        target.update("UPDATE soitem SET typeid = 40 WHERE typeid = 60");
        target.update("DELETE FROM soitemtype WHERE id = 60");

        target.update("UPDATE soitemtype SET name = 'OLD Assoc. Price' WHERE id = 90");
        target.update("INSERT INTO soitemtype VALUES (50, 'Assoc. Price')");
        target.update("UPDATE soitem SET typeid = 50 WHERE typeid = 90");
        target.update("DELETE FROM soitemtype WHERE id = 90");
        
        // PO purchase types are folded in the same pattern: 40 → 11 and 30 → 21. Id 40 is left
        // free for the PO 'Shipping' type that updateLineItems adds.
        target.update("UPDATE poitemtype SET name = 'OLD PURCHASE' WHERE id = 40");
        target.update("UPDATE poitemtype SET name = 'Purchase' WHERE id = 10");
        target.update("UPDATE poitemtype SET name = 'OLD PURCHASE' WHERE id = 40");
        target.update("INSERT INTO poitemtype VALUES (11, 'Misc. Purchase')");
        target.update("UPDATE poitem SET typeid = 11 WHERE typeid = 40");
        target.update("DELETE FROM poitemtype WHERE id = 40");
        
        // After 30 is emptied and deleted, the id is reused for 'Out Sourced' at the end of this
        // block.
        target.update("UPDATE poitemtype SET name = 'Credit Return' WHERE id = 20");
        target.update("UPDATE poitemtype SET name = 'OLD MISC CREDIT' WHERE id = 30");
        target.update("INSERT INTO poitemtype VALUES (21, 'Misc. Credit')");
        target.update("UPDATE poitem SET typeid = 21 WHERE typeid = 30");
        target.update("DELETE FROM poitemtype WHERE id = 30");
        target.update("INSERT INTO poitemtype VALUES (30, 'Out Sourced')");
        
        // Every SO type other than 10 and 40 is collapsed into 10 and then deleted. Type 40 then
        // becomes 20 ('Point of Sale') with the same rename/insert/move/delete order.
        target.update("UPDATE so SET typeid = 10 WHERE typeid NOT IN (10, 40)");
        target.update("DELETE FROM sotype WHERE id NOT IN (10, 40)");
        target.update("UPDATE sotype SET name = 'OLD pos' WHERE id = 40");
        target.update("INSERT INTO sotype VALUES (20, 'Point of Sale')");
        target.update("UPDATE so SET typeid = 20 WHERE typeid = 40");
        target.update("DELETE FROM sotype WHERE id = 40");
        
        // Every PO becomes type 10 and the other PO types are removed before 'Drop Ship' takes id
        // 20.
        target.update("UPDATE po SET typeid = 10 WHERE typeid <> 10");
        target.update("DELETE FROM potype WHERE id <> 10");
        target.update("INSERT INTO potype VALUES (20, 'Drop Ship')");
        // Adds PO item status 45, which sorts between the existing status ids 40 and 50.
        target.update("INSERT INTO POItemStatus VALUES(45, 'Shipped')");
        
    }

    /**
     * Replaces the Event lookup with InventoryLogType. Each log's old eventID is copied unchanged
     * into the new TypeID, so the ids inserted here are the numbers those logs already hold.
     */
    private void changeEventToInvLogType() throws Exception {
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (1,  'undefined', 'undefined event');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (10, 'rcv', 'Receive');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (15, 'can', 'Cancel an Inventory Received');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (20, 'shp', 'Ship');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (30, 'xfr', 'Transfer');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (40, 'yld', 'Yield');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (50, 'csm', 'Consumed during manufacturing');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (60, 'adj', 'Generic adjust');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (61, 'adj:exp', 'Adjust expiration date');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (62, 'adj:lot', 'Adjust lot number');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (63, 'adj:rev', 'Adjust revision level');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (64, 'adj:inc', 'Adjust increase quantity');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (65, 'adj:dec', 'Adjust decrease quantity');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (66, 'adj:ser', 'Adjust serial number');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (67, 'adj:scp', 'Adjust scrap');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (68, 'adj:cyc', 'Adjust cycle count, no change in quantity');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (69, 'adj:uom', 'Adjust (change) the UOM');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (70, 'adj:cog', 'Adjust the COGS value of a part');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (71, 'adj:lnd', 'Adjust from landed cost');");
        target.update("INSERT INTO InventoryLogType(ID, name, description) VALUES (80, 'cm', 'Change the Costing Method');");

        // The column references InventoryLogType, so the type rows above must be inserted before
        // it is added and filled.
        DBUtil.addColumn(target, "InventoryLog", "TypeID", "INTEGER DEFAULT 1 REFERENCES InventoryLogType(ID)");
        // Copies the old event number straight across. A log with eventID 64 gets TypeID 64
        // ('adj:inc').
        target.update("UPDATE InventoryLog SET TypeID = eventID");
        // The copy at the previous step must finish before EventID and the Event table are
        // dropped, or the event data would be lost.
        DBUtil.deleteColumn(target, "InventoryLog", "EventID");
        DBUtil.deleteTable(target, "Event");
    }

    /**
     * Seeds the ObjectToObject link types (1, 10 and 20) and gives every product a default SO item
     * type.
     */
    private void setupDropShip() throws Exception {
        target.update("INSERT INTO ObjectToObjectType VALUES (1, 'None', 'No Link Type')");
        target.update("INSERT INTO ObjectToObjectType VALUES (10, 'Drop Ship', 'Record 1 (SOItem) created Record 2 (POItem)')");
        target.update("INSERT INTO ObjectToObjectType VALUES (20, 'RMA', 'Record 1 (RMAItem) linked to Record 2 (Item/Order)')");
        // Products default to SO item type 10, which cleanUpOrders keeps. The UPDATE that follows
        // also sets the value on rows that existed before the column was added.
        DBUtil.addColumn(target, "product", "defaultSOItemType", "INTEGER DEFAULT 10 REFERENCES soitemtype(ID)");
        target.update("UPDATE product SET defaultSOItemType = 10");
    }

    /**
     * Adds rate types to TaxRate. Existing rates are marked as type 10 ('Percentage') with a unit
     * cost of 0, so they keep behaving as percentage rates.
     */
    private void updateTaxTable() throws Exception {
        target.insert("TaxRateType", new String[]{"id", "name"},
            new Object[]{10, "Percentage"});
        target.insert("TaxRateType", new String[]{"id", "name"},
            new Object[]{20, "Flat Rate"});
        // typeID has no default, so the UPDATE below is what gives existing rates a type.
        DBUtil.addColumn(target, "TaxRate", "typeID", "Integer REFERENCES TaxRateType(ID)");
        DBUtil.addColumn(target, "TaxRate", "unitCost", "DECIMAL(12,5) DEFAULT 0");
        DBUtil.addColumn(target, "TaxRate", "description", "VARCHAR(256)");
        DBUtil.addColumn(target, "TaxRate", "taxAccountID", "Integer DEFAULT 0 REFERENCES ASAccount(ID)");
        target.update("UPDATE TaxRate SET TaxRate.typeID=10");
        target.update("UPDATE TaxRate SET TaxRate.unitCost=0");
    }

    /**
     * Clamps negative vendor lead times to zero. Zero and positive values are left unchanged.
     */
    private void fixLeadTime() throws Exception {
        target.update("UPDATE VendorParts SET leadTime = 0 WHERE leadTime < 0");
    }

    /**
     * Seeds RMA lookups, the RMA numbering property, the default issue/resolution lists and four
     * custom fields.
     */
    private void addRMAData() throws Exception {
        target.insert("RMAItemType", new String[] {"id", "name", "activeFlag"},
            new Object[] { 10, "Credit", 1 });
        target.insert("RMAItemType", new String[] {"id", "name", "activeFlag"},
            new Object[] { 20, "Replacement", 1 });
        target.insert("RMAItemType", new String[] {"id", "name", "activeFlag"},
            new Object[] { 30, "Substitution", 1 });
        target.insert("RMAItemType", new String[] {"id", "name", "activeFlag"},
            new Object[] { 40, "Repair", 1 });

        target.insert("RMAStatus", new String[] {"id", "name"},
            new Object[] {10, "Open"});
        target.insert("RMAStatus", new String[] {"id", "name"},
            new Object[] {20, "Fulfilled"});
        target.insert("RMAStatus", new String[] {"id", "name"},
            new Object[] {30, "Expired"});

        // Starting value for automatic RMA numbering.
        target.insert("SysProperties", new String[] {"sysKey", "sysValue"},
            new Object[] { "Auto RMA Number", 1 });

        // A default "RMA Resolution" list
        int resolutionListID = target.insert("CustomList", new String[] { "name", "description" },
            new Object[] { "RMA Resolution", "Resolution for the RMA Items" });
        // insert returns the generated CustomList ID, which each list item uses as its listID.
        target.insert("CustomListItem", new String[] { "listID", "name" },
            new Object[] { resolutionListID, "Resolved" });

        // A default "RMA Issue" list
        int issueListID = target.insert("CustomList", new String[] { "name", "description" },
            new Object[] { "RMA Issue", "Reason for the RMA" });
        target.insert("CustomListItem", new String[] { "listID", "name" },
            new Object[] { issueListID, "DOA" });
        target.insert("CustomListItem", new String[] { "listID", "name" },
            new Object[] { issueListID, "Warranty" });

        // tableid 1424804368 is the same id that insertTableRefs registers for the RMA table, so
        // these four fields attach to RMAs.
        target.insert("CustomField", new String[] { "name", "description", "sortorder", "customfieldtypeid", "tableid" },
            new Object[] { "Custom 1", "A default custom field", 1, 1, 1424804368 });
        target.insert("CustomField", new String[] { "name", "description", "sortorder", "customfieldtypeid", "tableid" },
            new Object[] { "Custom 2", "A default custom field", 2, 1, 1424804368 });
        target.insert("CustomField", new String[] { "name", "description", "sortorder", "customfieldtypeid", "tableid" },
            new Object[] { "Custom 3", "A default custom field", 3, 1, 1424804368 });
        target.insert("CustomField", new String[] { "name", "description", "sortorder", "customfieldtypeid", "tableid" },
            new Object[] { "Custom 4", "A default custom field", 4, 1, 1424804368 });

        // Stored as the text "true", while the other SysProperties rows in this file hold numbers
        // or names.
        target.insert("SysProperties", new String[] {"sysKey", "sysValue",},
            new Object[] { "Verify RMA Against SO", "true"});
    }

    /**
     * Turns the header-level shipping amounts on POs and SOs into Shipping line items that use one
     * new part/product, then drops the old header columns. PO item type 40 and SO item type 60 are
     * free here only because cleanUpOrders moved their old items away first.
     */
    private void updateLineItems() throws Exception {

        // Adds new line-item types for shipping and tax: PO 40/50 and SO 60/70.
        target.insert("POItemType", new String[]{"id", "name"},
            new Object[]{40, "Shipping"});
        target.insert("POItemType", new String[]{"id", "name"},
            new Object[]{50, "Tax"});
        target.insert("SOItemType", new String[]{"id", "name"},
            new Object[]{60, "Shipping"});
        target.insert("SOItemType", new String[]{"id", "name"},
            new Object[]{70, "Tax"});

        String num = "Shipping";
        String description = "Shipping Charge";
        Date now = new Date();

        // Find a unique Part number
        ResultSet rsPart = target.select("SELECT id FROM part WHERE UPPER(num) = UPPER('" + num + "')");
        // Appends a single '*' when a part number already matches case-insensitively ("shipping" →
        // "Shipping*"). The result is not checked again.
        if (rsPart.next()) {
            num = num + "*";
        }
        // typeID 60 is the 'Shipping' PartType that rearrangeReceipts inserted earlier. The
        // returned ID links the product and every new POItem.
        int partID = target.insert("Part", new String[]{"typeID", "num", "description", "uomID", "dateCreated",
            "activeFlag", "Manufacturer", "Details", "Rev", "LastChangedUser", "AccountingID", "AccountingHash"},
            new Object[]{60, num, description, 1, now, true, "",
                "", "", "", "", ""});

        // Find a unique Product number
        ResultSet rsProduct = target.select("SELECT id FROM Product WHERE UPPER(num) = UPPER('" + num + "')");
        if (rsProduct.next()) {
            num = num + "*";
        }
        int productID = target.insert("Product", new String[]{"partID", "num", "description", "taxableFlag", "activeFlag", "uomID",
            "sellableInOtherUOMs", "SKU", "UPC", "Details", "AccountingID", "AccountingHash"},
            new Object[]{partID, num, description, false, true, 1,
                false, "", "", "", "", ""});

        // Records which product is the default shipping charge. readAllowed and writeAllowed are
        // both 0.
        target.insert("SysProperties", new String[]{"sysKey", "sysValue", "readAllowed", "writeAllowed"},
            new Object[]{"DefaultShipping", productID, 0, 0});

        // Only POs with a positive shippingCost get a line. A cost of 0 or less adds nothing
        // before the column is dropped.
        ResultSet rsPO = target.select("SELECT * FROM PO WHERE PO.shippingCost > 0");
        while (rsPO.next()) {
            double shippingCost = rsPO.getDouble("shippingCost");
            int poID = rsPO.getInt("id");
            int nextLine = 1;
            int qbClassID = rsPO.getInt("qbClassID");
            String dateFulfilled = null;
            String dateScheduled = rsPO.getString("dateCreated");
            int shipQtyFulfilled = 0;
            int statusID = rsPO.getInt("statusID");
            // Maps the order status to the line status. Status 70 becomes 60 with qtyFulfilled 1,
            // status 60 becomes 50, and anything below 60 becomes 10 (entered) with qtyFulfilled
            // 0.
            if (statusID >= 60) {
                statusID -= 10;
                shipQtyFulfilled = 1;
            } else if (statusID < 60) {
                statusID = 10;// consider entered or non-completed orders to be "entered"
            }
            // Only lines whose mapped status is 50 or more keep the order's completion date, so an
            // order at status 60 becomes a line at 50 with dateLastFulfillment set.
            if (statusID >= 50) {
                dateFulfilled = rsPO.getString("dateCompleted");
            }

            ResultSet rs = target.select("SELECT MAX(POItem.poLineItem +1) FROM POItem WHERE POItem.poID = " + poID);
            if (rs.next()) {
                nextLine = rs.getInt(1);
            }
            rs.close();
            // Covers the NULL/0 case from an empty order, so a lone shipping line is numbered 1.
            if (nextLine < 1) {
                nextLine = 1;
            }
            // The shipping charge goes in as one unit: unitCost and totalCost both equal
            // shippingCost, qtyToFulfill is 1, and the UOM is 1.
            target.insert("POItem", new String[]{"partID", "poID", "typeID", "statusID", "poLineItem", "qbClassID",
                "unitCost", "totalCost", "qtyToFulfill", "qtyFulfilled", "partNum", "description",
                "vendorPartNum", "uomID", "dateScheduledFulfillment", "dateLastFulfillment"},
                new Object[]{partID, poID, 40, statusID, nextLine, qbClassID,
                    shippingCost, shippingCost, 1, shipQtyFulfilled, num, description,
                    "", 1, dateScheduled, dateFulfilled});
        }
        rsPO.close();
        // Dropped only after every PO has been copied, since the loop above reads this column.
        DBUtil.deleteColumn(target, "PO", "shippingCost");

        // Same conversion for sales orders: shippingPrice becomes an SO item of type 60 pointing
        // at the new product, with the same status mapping and line numbering.
        ResultSet rsSO = target.select("SELECT * FROM SO WHERE SO.shippingPrice > 0");
        while (rsSO.next()) {
            double shippingPrice = rsSO.getDouble("shippingPrice");
            int soID = rsSO.getInt("id");
            int nextLine = 1;
            int qbClassID = rsSO.getInt("qbClassID");
            String dateFulfilled = null;
            String dateScheduled = rsSO.getString("dateCreated");
            int shipQtyFulfilled = 0;
            int statusID = rsSO.getInt("statusID");
            // Same status mapping as the PO loop. SO status 65 would map to 55 with qtyFulfilled
            // 1.
            if (statusID >= 60) {
                statusID -= 10;
                shipQtyFulfilled = 1;
            } else if (statusID < 60) {
                statusID = 10;
            }
            if (statusID >= 50) {
                dateFulfilled = rsSO.getString("dateCompleted");
            }

            ResultSet rs = target.select("SELECT MAX(SOItem.soLineItem +1) FROM SOItem WHERE SOItem.soID = " + soID);
            if (rs.next()) {
                nextLine = rs.getInt(1);
            }
            rs.close();
            if (nextLine < 1) {
                nextLine = 1;
            }

            // Uses productID rather than partID, and the product number in productNum.
            target.insert("SOItem", new String[]{"productID", "soID", "typeID", "statusID", "soLineItem", "qbClassID",
                "unitPrice", "totalPrice", "qtyToFulfill", "qtyFulfilled", "productNum", "description",
                "uomID", "dateScheduledFulfillment", "dateLastFulfillment"},
                new Object[]{productID, soID, 60, statusID, nextLine, qbClassID,
                    shippingPrice, shippingPrice, 1, shipQtyFulfilled, num, description,
                    1, dateScheduled, dateFulfilled});
        }
        rsSO.close();
        // registerID is a new SO column defaulting to 0 and is unrelated to the shipping
        // conversion.
        DBUtil.deleteColumn(target, "SO", "shippingPrice");
        DBUtil.addColumn(target, "SO", "registerID", "Integer Default 0");
    }

    /**
     * Seeds the XO status, item status and type lookups, plus order type 40 and FOB point 1.
     */
    private void insertForXOs() throws Exception {
        target.update("INSERT INTO XOItemStatus(ID, name) VALUES(10, 'Entered');");
        target.update("INSERT INTO XOItemStatus(ID, name) VALUES(20, 'Picking');");
        target.update("INSERT INTO XOItemStatus(ID, name) VALUES(30, 'Partial');");
        target.update("INSERT INTO XOItemStatus(ID, name) VALUES(40, 'Picked');");
        target.update("INSERT INTO XOItemStatus(ID, name) VALUES(50, 'Shipped');");
        target.update("INSERT INTO XOItemStatus(ID, name) VALUES(60, 'Fulfilled');");
        target.update("INSERT INTO XOItemStatus(ID, name) VALUES(70, 'Closed Short');");
        target.update("INSERT INTO XOItemStatus(ID, name) VALUES(80, 'Void');");

        target.update("INSERT INTO XOItemType(ID, name) VALUES(10, 'Send');");
        target.update("INSERT INTO XOItemType(ID, name) VALUES(20, 'Receive');");

        target.update("INSERT INTO XOStatus(ID, name) VALUES(10, 'Entered');");
        target.update("INSERT INTO XOStatus(ID, name) VALUES(15, 'Request');");
        target.update("INSERT INTO XOStatus(ID, name) VALUES(20, 'Issued');");
        target.update("INSERT INTO XOStatus(ID, name) VALUES(30, 'Picking');");
        target.update("INSERT INTO XOStatus(ID, name) VALUES(40, 'Partial');");
        target.update("INSERT INTO XOStatus(ID, name) VALUES(50, 'Picked');");
        target.update("INSERT INTO XOStatus(ID, name) VALUES(60, 'Shipped');");
        target.update("INSERT INTO XOStatus(ID, name) VALUES(70, 'Fulfilled');");
        target.update("INSERT INTO XOStatus(ID, name) VALUES(80, 'Closed Short');");
        target.update("INSERT INTO XOStatus(ID, name) VALUES(90, 'Void');");

        target.update("INSERT INTO XOType(ID, name) VALUES(10, 'Shipping');");
        target.update("INSERT INTO XOType(ID, name) VALUES(20, 'Moving');");
        target.update("INSERT INTO XOType(ID, name) VALUES(30, 'Putaway');");

        // Order type 40 is the type used for XO orders. FOB point 1 ('N/A') is a neutral default.
        target.insert("OrderType", new String[]{"ID", "NAME"}, new Object[]{40, "TO"});
        target.insert("FOBPoint", new String[]{"ID", "NAME"}, new Object[]{1, "N/A"});
    }

    /**
     * Adds four default custom fields for tableid 605251168, the id insertTableRefs registers for
     * XO, matching the four RMA fields added in addRMAData.
     */
    private void insertXOCustomFields() throws Exception {
        target.insert("CustomField",
            new String[]{"name", "description", "sortorder", "customfieldtypeid", "tableid"},
            new Object[]{"Custom 1", "A default custom field", 1, 1, 605251168});
        target.insert("CustomField",
            new String[]{"name", "description", "sortorder", "customfieldtypeid", "tableid"},
            new Object[]{"Custom 2", "A default custom field", 2, 1, 605251168});
        target.insert("CustomField",
            new String[]{"name", "description", "sortorder", "customfieldtypeid", "tableid"},
            new Object[]{"Custom 3", "A default custom field", 3, 1, 605251168});
        target.insert("CustomField",
            new String[]{"name", "description", "sortorder", "customfieldtypeid", "tableid"},
            new Object[]{"Custom 4", "A default custom field", 4, 1, 605251168});
    }

    /**
     * Creates staging copies of the receipt tables that rearrangeReceipts fills before the old
     * Receipt tables are dropped. The column order has to match Receipt and ReceiptItem in
     * schema-15.xml, because the data is later copied with INSERT ... SELECT *.
     */
    private void createTempTables() throws Exception {
        String receiptCreate = "CREATE TABLE ReceiptTemp ("
            + " ID INTEGER NOT NULL PRIMARY KEY,"
            + " statusID INTEGER NOT NULL REFERENCES ReceiptStatus(ID),"
            + " typeID INTEGER DEFAULT 10 NOT NULL,"
            + " orderTypeID INTEGER NOT NULL REFERENCES OrderType(ID),"
            + " userID INTEGER DEFAULT 1 NOT NULL REFERENCES SysUser(ID),"
            + " orderID INTEGER,"
            + " locationGroupID INTEGER NOT NULL REFERENCES LocationGroup(ID),"
            + "refNo VARCHAR(20) )";
        target.update(receiptCreate);

        // CREATE GENERATOR is Firebird syntax. The item generator is moved past the copied IDs
        // once the first two receipt loops have run.
        target.update("CREATE GENERATOR genReceiptTempID");

        String sql = "CREATE TABLE ReceiptItemTemp ("
                + " ID INTEGER NOT NULL PRIMARY KEY,"
                + " receiptID INTEGER NOT NULL REFERENCES ReceiptTemp(ID),"
                + " locationID INTEGER,"
                + " responsibilityID INTEGER,"
                + " typeID INTEGER NOT NULL REFERENCES ReceiptItemType(ID),"
                + " partTypeID INTEGER NOT NULL REFERENCES PartType(ID),"
                + " tagID INTEGER,"
                + " qty DECIMAL(12,5) DEFAULT 0,"
                + " reason VARCHAR(90) DEFAULT null,"
                + " billedTotalCost DECIMAL(12,5),"
                + " landedTotalCost DECIMAL(12,5),"
                + " partID INTEGER,"
                + " shipItemID INTEGER,"
                + " orderItemID INTEGER,"
                + " statusID INTEGER DEFAULT 10 NOT NULL REFERENCES ReceiptItemStatus(ID),"
                + " UOMID INTEGER NOT NULL REFERENCES UOM(ID),"
                + " dateReceived TIMESTAMP DEFAULT null,"
                + " dateReconciled TIMESTAMP DEFAULT null,"
                + " trackingNum VARCHAR(30) DEFAULT null,"
                + " carrierID INTEGER,"
                + " packageCount INTEGER DEFAULT 1,"
                + " deliverTo VARCHAR(30) DEFAULT null,"
                + " billVendorFlag SMALLINT DEFAULT 1,"
                + "dateLastModified TIMESTAMP DEFAULT null"
                + ")";
        target.update(sql);
        target.update("CREATE GENERATOR genReceiptItemTempID");


        // Commits the new DDL so the following inserts see both staging tables.
        target.commit();
    }

    /**
     * Builds a map from Part.id to Part.typeID; with includeInactive false only active parts are
     * loaded. Returns null instead of throwing on a SQLException. Callers fall back to type 80
     * ('Misc') for any part missing from the map.
     */
    private HashMap<Integer, Integer> getPartTypeMap(boolean includeInactive) {
        HashMap<Integer, Integer> typeMap = new HashMap<Integer, Integer>();
        SelectHelper helper = new SelectHelper(target, "Part", new String[]{"Part.id", "Part.typeID"});
        // With includeInactive true no filter is added, so inactive parts are typed too.
        if (!includeInactive) {
            helper.andFilter("Part.activeFlag", 1);
        }
        try {
            ResultSet rs = helper.runSelect();
            while (rs.next()) {
                typeMap.put(rs.getInt(1), rs.getInt(2));
            }
            return typeMap;
        } catch (SQLException e) {
            // Swallowing the error makes a failed lookup return null to the caller instead of
            // aborting the update.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rebuilds receipts into the new Receipt/ReceiptItem layout. Existing PO and SO receipts are
     * copied into staging tables as fulfilled (status 40), and open POs and SOs get new entered
     * receipts (status 10). The old tables are then dropped, the new ones created from the schema
     * file, the staged rows copied in, and the staging tables removed. PartType 60 and 70 inserted
     * here are reused by updateLineItems.
     */
    private void rearrangeReceipts(File schemaFile) throws Exception {
        SysUserManager userManager = SysUserManager.getInstance(target);
        target.insert("PartType", new String[]{"id", "name"},
            new Object[]{60, "Shipping"});
        target.insert("PartType", new String[]{"id", "name"},
            new Object[]{70, "Tax"});
        target.insert("PartType", new String[]{"id", "name"},
            new Object[]{80, "Misc"});

        target.insert("SysProperties", new String[]{"sysKey", "sysValue"},
            new Object[]{"LandedCostMethod", "Cost"});

        target.insert("ReceiptStatus", new String[]{"ID", "name"}, new Object[]{20, "Reconciled"});
        target.update("ReceiptStatus", 40, new String[]{"name"}, new Object[]{"Fulfilled"});
        target.update("UPDATE ReceiptType SET name = 'Standard' WHERE id = 10");
        target.update("UPDATE ReceiptType SET name = 'Receive Only' WHERE id = 20");
        target.update("INSERT INTO ReceiptType VALUES (30, 'Reconcile Only')");

        target.insert("ReceiptItemStatus", new String[]{"ID", "name"}, new Object[]{10, "Entered"});
        target.insert("ReceiptItemStatus", new String[]{"ID", "name"}, new Object[]{20, "Reconciled"});
        target.insert("ReceiptItemStatus", new String[]{"ID", "name"}, new Object[]{30, "Received"});
        target.insert("ReceiptItemStatus", new String[]{"ID", "name"}, new Object[]{40, "Fulfilled"});

        target.insert("ReceiptItemType", new String[]{"ID", "name"}, new Object[]{1, "None"});
        target.insert("ReceiptItemType", new String[]{"ID", "name"}, new Object[]{10, "StockRework"});
        target.insert("ReceiptItemType", new String[]{"ID", "name"}, new Object[]{20, "RejectReturn"});
        target.insert("ReceiptItemType", new String[]{"ID", "name"}, new Object[]{30, "ScrappedLost"});

        // Staging tables are created and committed before the maps are loaded and any rows are
        // copied.
        createTempTables();
        HashMap<String, Integer> userMap = userManager.getUserMap(true);
        HashMap<Integer, Integer> partTypeMap = getPartTypeMap(true);

        // Old PO receipts (typeID 10) whose status is not 40, one row per receipt detail. Sorting
        // by poID keeps a PO's rows together, so a single pass can open one new header each time
        // the PO changes.
        ResultSet rsReceipt = target.select("SELECT POItem.poID, POItem.unitCost AS unitCost, Receipt.ID AS ReceiptID, Receipt.carrierID," +
            " Receipt.partID, Receipt.orderItemID, Receipt.statusID AS ReceiptStatusID, Receipt.typeID AS OrderType, Receipt.UOMID," +
            " Receipt.packageCount, Receipt.DeliverTo, Receipt.trackingNum, Receipt.dateReceived, Receipt.userName," +
            " ReceiptDetail.ID AS ReceiptDetailID, ReceiptDetail.locationID, ReceiptDetail.responsibilityID, ReceiptDetail.typeID AS ReceiptDetailTypeID," +
            " ReceiptDetail.receiptID AS ReceiptDetailReceiptID, ReceiptDetail.tagID, ReceiptDetail.qty, ReceiptDetail.reason," +
            " PO.locationGroupID AS LocGroupID, PO.vendorID AS VendorID" +
            " FROM Receipt, ReceiptDetail, POItem, PO" +
            " WHERE Receipt.orderItemID = POItem.ID AND POItem.POID = PO.ID AND ReceiptDetail.receiptID = Receipt.ID AND Receipt.typeID = 10" +
            " AND Receipt.statusID <> 40" +
            " ORDER BY POItem.poID");

        int currentOrderID = 0;
        int newReceiptID = 0;
        // For example, detail rows for POs 5, 5, 7 produce two ReceiptTemp headers; both items of
        // PO 5 share the first header's ID.
        while (rsReceipt.next()) {
            int oldOrderID = rsReceipt.getInt("POID");
            int oldReceiptDetailID = rsReceipt.getInt("ReceiptDetailID");
            String deliverTo = rsReceipt.getString("DeliverTo");
            if (currentOrderID != oldOrderID) {
                // this is a new order
                currentOrderID = oldOrderID;
                int orderTypeID = rsReceipt.getInt("OrderType");
                String userName = rsReceipt.getString("UserName");
                int userID = 1;
                // deliverTo is read for every row, so each receipt item keeps its own value.
                deliverTo = rsReceipt.getString("DeliverTo");
                int locGroupID = rsReceipt.getInt("LocGroupID");

                // An unknown or missing user name falls back to user 1.
                if (userMap.containsKey(userName)) {
                    userID = userMap.get(userName);
                }
                // New headers are stored as fulfilled (40) with the PO as orderID. typeID is left
                // to its default of 10.
                newReceiptID = target.insert("ReceiptTemp", new String[]{"statusID", "orderTypeID", "userID", "orderID", "locationGroupID"},
                        new Object[]{40, orderTypeID, userID, currentOrderID, locGroupID});
            }

            int locationID = rsReceipt.getInt("LocationID");
            int responsibilityID = rsReceipt.getInt("ResponsibilityID");
            int typeID = rsReceipt.getInt("ReceiptDetailTypeID");
            // Old detail types above 30 have no matching ReceiptItemType and are folded into 10.
            if (typeID > 30) typeID = 10;
            int tagID = rsReceipt.getInt("tagID");
            BigDecimal qty = rsReceipt.getBigDecimal("qty");
            String reason = rsReceipt.getString("reason");
            // Billed and landed cost both start as unitCost × qty, for example 2.50 × 4 = 10.00. A
            // null unit cost gives 0.
            BigDecimal totalCost = rsReceipt.getBigDecimal("UnitCost");
            if (totalCost != null) {
                totalCost = totalCost.multiply(qty);
            } else {
                totalCost = BigDecimal.ZERO;
            }
            int partID = rsReceipt.getInt("partID");
            int orderItemID = rsReceipt.getInt("orderItemID");
            int UOMID = rsReceipt.getInt("UOMID");
            Date dateReceived = rsReceipt.getDate("dateReceived");
            String trackingNum = rsReceipt.getString("trackingNum");
            int carrierID = rsReceipt.getInt("carrierID");
            int packageCount = rsReceipt.getInt("packageCount");

            // Parts missing from the map default to type 80 ('Misc').
            Integer partTypeID = partTypeMap.get(partID);
            if (partTypeID == null) partTypeID = 80;

            // The old ReceiptDetail ID is reused as the item ID, which is what lets
            // updateTrackingData re-point tracking rows by ID.
            int newReceiptItemID = target.insert("ReceiptItemTemp", new String[]{
                        "ID", "locationID", "responsibilityID", "typeID", "receiptID", "tagID", "qty", "reason",
                        "billedTotalCost", "landedTotalCost", "partID", "partTypeID", "orderItemID", "statusID",
                        "UOMID", "dateReceived", "dateReconciled",
                        "trackingNum", "carrierID", "packageCount", "deliverTo",
                        "dateLastModified"},
                    new Object[]{oldReceiptDetailID, locationID, responsibilityID, typeID, newReceiptID,
                        tagID, qty, reason, totalCost, totalCost, partID, partTypeID, orderItemID, 40, UOMID,
                        dateReceived, dateReceived,
                        trackingNum, carrierID, packageCount, deliverTo, new Date()});
            // Moves the detail's TrackingInfo rows from the old table id and record to the new
            // ReceiptItem table id (1259138490, registered in insertTableRefs) and the new item
            // ID.
            this.updateTrackingData(1043403126, oldReceiptDetailID, 1259138490, newReceiptItemID);
        }
        rsReceipt.close();

        // Same copy for old SO receipts (typeID 20), sorted by soID. The unit price stands in for
        // the cost, and headers get typeID 20.
        rsReceipt = target.select("SELECT SOItem.soID, SOItem.unitPrice AS unitPrice, Receipt.ID AS ReceiptID, Receipt.carrierID,"
                + " Receipt.partID, Receipt.orderItemID, Receipt.statusID AS ReceiptStatusID, Receipt.typeID AS OrderType, Receipt.UOMID,"
                + " Receipt.packageCount, Receipt.DeliverTo, Receipt.trackingNum, Receipt.dateReceived, Receipt.userName,"
                + " ReceiptDetail.ID AS ReceiptDetailID, ReceiptDetail.locationID, ReceiptDetail.responsibilityID, ReceiptDetail.typeID AS ReceiptDetailTypeID,"
                + " ReceiptDetail.receiptID AS ReceiptDetailReceiptID, ReceiptDetail.tagID, ReceiptDetail.qty, ReceiptDetail.reason,"
                + " SO.locationGroupID AS LocGroupID"
                + " FROM Receipt, ReceiptDetail, SOItem, SO WHERE Receipt.orderItemID = SOItem.ID AND SOItem.SOID = SO.ID AND ReceiptDetail.receiptID = Receipt.ID AND Receipt.typeID = 20 AND Receipt.statusID <> 40"
                + " ORDER BY SOItem.soID");
        currentOrderID = 0;
        newReceiptID = 0;

        while (rsReceipt.next()) {
            int oldOrderID = rsReceipt.getInt("SOID");
            int oldReceiptDetailID = rsReceipt.getInt("ReceiptDetailID");
            if (currentOrderID != oldOrderID) { // this is a new order
                currentOrderID = oldOrderID;
                int orderTypeID = rsReceipt.getInt("OrderType");
                String userName = rsReceipt.getString("UserName");
                int userID = 1;
                int locGroupID = rsReceipt.getInt("LocGroupID");
                if (userMap.containsKey(userName)) {
                    userID = userMap.get(userName);
                }
                // SO headers set typeID 20 explicitly, while PO headers keep the default of 10.
                newReceiptID = target.insert("ReceiptTemp", new String[]{"statusID", "typeID", "orderTypeID", "userID", "orderID", "locationGroupID"},
                        new Object[]{40, 20, orderTypeID, userID, currentOrderID, locGroupID});
            }

            int locationID = rsReceipt.getInt("LocationID");
            int responsibilityID = rsReceipt.getInt("ResponsibilityID");
            int typeID = rsReceipt.getInt("ReceiptDetailTypeID");
            if (typeID > 30) typeID = 10;
            int tagID = rsReceipt.getInt("tagID");
            BigDecimal qty = rsReceipt.getBigDecimal("qty");
            String reason = rsReceipt.getString("reason");
            BigDecimal totalCost = rsReceipt.getBigDecimal("unitPrice");
            if (totalCost != null) {
                totalCost = totalCost.multiply(qty);
            } else {
                totalCost = BigDecimal.ZERO;
            }
            int partID = rsReceipt.getInt("partID");
            int orderItemID = rsReceipt.getInt("orderItemID");
            int UOMID = rsReceipt.getInt("UOMID");
            Date dateReceived = rsReceipt.getDate("dateReceived");
            String trackingNum = rsReceipt.getString("trackingNum");
            int carrierID = rsReceipt.getInt("carrierID");
            int packageCount = rsReceipt.getInt("packageCount");
            String deleverTo = rsReceipt.getString("DeliverTo");
            Integer partTypeID = partTypeMap.get(partID);
            if (partTypeID == null) partTypeID = 80;

            int newReceiptItemID = target.insert("ReceiptItemTemp", new String[]{
                        "ID", "locationID", "deliverTo", "responsibilityID", "typeID", "receiptID", "tagID", "qty", "reason",
                        "billedTotalCost", "landedTotalCost", "partID", "partTypeID", "orderItemID", "statusID", "UOMID",
                        "dateReceived", "trackingNum", "carrierID", "packageCount",
                        "dateLastModified"
                    },
                    new Object[]{oldReceiptDetailID, locationID, deleverTo, responsibilityID, typeID, newReceiptID, tagID, qty, reason,
                        totalCost, totalCost, partID, partTypeID, orderItemID, 40, UOMID, dateReceived,
                        trackingNum, carrierID, packageCount, new Date()});
            this.updateTrackingData(1043403126, oldReceiptDetailID, 1259138490, newReceiptItemID);
        }

        // Commits the copied rows before reading the maximum item ID.
        target.commit();
        ResultSet genRS = target.select("SELECT max(id) FROM ReceiptItemTemp");
        genRS.next();
        int maxID = genRS.getInt(1);
        // Items from the two loops above were inserted with explicit IDs. Setting the generator to
        // the largest of them makes later IDs start above the copied ones, which matters for the
        // open-order items below that leave ID out.
        target.update("SET GENERATOR genReceiptItemTempID TO " + maxID);

        //---> Create receipt records for open Purchase Orders <---
        ResultSet issuedPOs = target.select("SELECT PO.ID as POID, PO.carrierID as CARRIERID, PO.userName, PO.locationGroupID," +
                " PO.vendorID AS VendorID" +
                " FROM PO" +
                " WHERE PO.ID NOT IN (SELECT ReceiptTemp.orderID FROM ReceiptTemp WHERE ReceiptTemp.orderID = PO.ID AND ReceiptTemp.orderTypeID = 10)" +
                "AND PO.statusID >= 20 AND PO.statusID <= 50");
        // POs with status 20–50 that got no receipt from the copy above. Each needs a receipt for
        // the items still to be received.
        while(issuedPOs.next()){
            int poID = issuedPOs.getInt("POID");
            int carrierID = issuedPOs.getInt("CARRIERID");
            String userName = issuedPOs.getString("userName");
            int userID = 1;
            int locGroupID = issuedPOs.getInt("locationGroupID");
            if(userMap.containsKey(userName)){
                userID = userMap.get(userName);
            }
            // Only purchase and shipping lines (types 10 and 40) with status 10 up to but not
            // including 50 are included.
            ResultSet poItems = target.select("SELECT * FROM POItem WHERE POItem.POID = " + poID + " AND (POItem.typeID = 10 OR POItem.typeID = 40)"+
                    " AND POItem.statusID >= 10 AND POItem.statusID < 50");
            boolean createReceipt = true;
            int receiptID = 0;
            while(poItems.next()){
                int itemID = poItems.getInt("ID");
                int qty = poItems.getInt("qtyToFulfill");
                BigDecimal totalCost = poItems.getBigDecimal("unitCost");
                totalCost = totalCost.multiply(new BigDecimal(qty));
                int partID = poItems.getInt("partID");
                int UOMID = poItems.getInt("UOMID");
                Integer partTypeID = partTypeMap.get(partID);
                if(partTypeID == null) partTypeID = 80;
                // The header is created on the first matching item, so a PO with no qualifying
                // lines gets no empty receipt.
                if(createReceipt){
                    createReceipt = false;
                    receiptID = target.insert("ReceiptTemp", new String[]{"statusID", "orderTypeID", "orderID", "userID", "locationGroupID"},
                            new Object[]{10, 10, poID, userID, locGroupID});
                }
                // Open items are type 1 ('None'), keep the status default of 10, and cost unitCost
                // × qtyToFulfill.
                target.insert("ReceiptItemTemp", new String[]{
                    "typeID", "receiptID", "qty",
                    "BilledTotalCost", "landedTotalCost", "partID", "partTypeID", "orderItemID", "UOMID",
                    "carrierID", "dateLastModified"
                },
                new Object[]{1, receiptID, qty, totalCost, totalCost, partID, partTypeID, itemID, UOMID, carrierID, new Date()});
            }
            poItems.close();
        }
        issuedPOs.close();

        //---> create receipt items for open Sales Orders <---
        ResultSet issuedSOs = target.select("SELECT SO.ID as SOID, SO.carrierID as CARRIERID, SO.userName, SO.locationGroupID"+
                " FROM SO"+
                " WHERE SO.ID NOT IN (SELECT ReceiptTemp.orderID FROM ReceiptTemp WHERE ReceiptTemp.orderID = SO.ID AND ReceiptTemp.orderTypeID = 20)"+
                "AND SO.statusID >= 20 AND SO.statusID < 60");
        // SOs with status 20 up to but not including 60 that have no copied receipt get an entered
        // receipt (status 10, typeID 20) for their type 20 and 40 lines.
        while(issuedSOs.next()){
            int soID = issuedSOs.getInt("SOID");
            int carrierID = issuedSOs.getInt("CARRIERID");
            String userName = issuedSOs.getString("userName");
            int userID = 1;
            int locGroupID = issuedSOs.getInt("locationGroupID");
            if(userMap.containsKey(userName)){
                userID = userMap.get(userName);
            }
            ResultSet soItems = target.select("SELECT * FROM SOItem WHERE SOItem.SOID = " + soID + " AND (SOItem.typeID = 20 OR SOItem.typeID = 40)"+
                    " AND SOItem.statusID >= 10 AND SOItem.statusID < 50");
            boolean createReceipt = true;
            int receiptID = 0;
            while(soItems.next()){
                int itemID = soItems.getInt("ID");
                int qty = soItems.getInt("qtyToFulfill");
                BigDecimal totalCost = soItems.getBigDecimal("unitPrice");
                totalCost = totalCost.multiply(new BigDecimal(qty));
                int productID = soItems.getInt("productID");
                int UOMID = soItems.getInt("UOMID");
                Integer partID = null;
                // A productID of 0 leaves partID null. The map then returns null and the type
                // falls back to 80.
                if(productID > 0){
                    ResultSet products = target.select("SELECT Product.partID FROM Product WHERE ID = " + productID);
                    products.next();
                    partID = products.getInt("partID");
                }
                Integer partTypeID = partTypeMap.get(partID);
                if(partTypeID == null) partTypeID = 80;
                if(createReceipt){
                    createReceipt = false;
                    receiptID = target.insert("ReceiptTemp", new String[]{"statusID", "orderTypeID", "typeID", "orderID", "userID", "locationGroupID"},
                            new Object[]{10, 20, 20, soID, userID, locGroupID});
                }
                target.insert("ReceiptItemTemp", new String[]{
                    "typeID", "receiptID", "qty",
                    "billedTotalCost", "landedTotalCost", "partID", "partTypeID", "orderItemID", "UOMID", "carrierID", "dateLastModified"
                },
                new Object[]{1, receiptID, qty, totalCost, totalCost, partID, partTypeID, itemID, UOMID, carrierID, new Date()});
            }
            soItems.close();
        }
        issuedSOs.close();

        // The old tables are dropped only after every staged row has been written, because all
        // three queries above read them.
        DBUtil.deleteTable(target, "ReceiptDetail");
        DBUtil.deleteTable(target, "Receipt");
        DBUtil.deleteTable(target, "ReceiptDetailType");

        // For Firebird both connections are closed before tableCreate runs against the schema
        // file.
        if (source.getDBType().equals("firebird")) {
            source.getConnection().close();
        }
        if (target.getDBType().equals("firebird")) {
            target.getConnection().close();
        }
        // The new Receipt and ReceiptItem definitions come from schema-15.xml and must match the
        // staging tables column for column, because of the SELECT * copy that follows.
        if(!DBImportExport.tableCreate(target, schemaFile, new String[]{"Receipt","ReceiptItem"})){
            throw new Exception("Error creating new tables.");
        }
        // Header rows are copied before items, since items reference their receipt.
        target.update("INSERT INTO Receipt SELECT * FROM ReceiptTemp");
        target.update("INSERT INTO ReceiptItem SELECT * FROM ReceiptItemTemp");
        DBUtil.deleteTable(target, "ReceiptItemTemp");
        DBUtil.deleteTable(target, "ReceiptTemp");
    }
    
    /**
     * Re-points every TrackingInfo row from one table/record pair to another. Rows matching no
     * pair are left alone, and any that are still on the old table id are deleted later by
     * updateTableRefs.
     */
    private void updateTrackingData(int oldTableID, int oldRecordID, int newTableID, int newRecordID) throws SQLException {
        target.update("UPDATE TrackingInfo SET tableID = " + newTableID +
                ", recordID = " + newRecordID +
                " WHERE tableID = " + oldTableID + " AND recordID = " + oldRecordID);
    }

    /**
     * Registers the new tables in TableReference by numeric table id and record class. ReceiptItem
     * is given the temporary ID 99 so that row 15 can still exist until updateTableRefs replaces
     * it.
     */
    private void insertTableRefs() throws Exception {
        target.update("INSERT INTO TableReference(ID, tableID, tableRefName, className) VALUES(99, 1259138490,  'ReceiptItem',  'com.peldatec.common.tables.receiptitem.ReceiptItemBaseRecord');");
        target.update("INSERT INTO TableReference(ID, tableID, tableRefName, className) VALUES(38, 605251168,   'XO',           'com.peldatec.common.tables.xo.XOBaseRecord');");
        target.update("INSERT INTO TableReference(ID, tableID, tableRefName, className) VALUES(39, 378289056,   'XOItem',       'com.peldatec.common.tables.xoitem.XOItemBaseRecord');");
        target.update("INSERT INTO TableReference(ID, tableID, tableRefName, className) VALUES(40, 1056061312,  'PartCost',     'com.peldatec.common.tables.partcost.PartCostBaseRecord');");
        target.update("INSERT INTO TableReference(ID, tableID, tableRefName, className) VALUES(41, -1081854656, 'InventoryLog', 'com.peldatec.common.tables.inventorylog.InventoryLogBaseRecord');");
        target.update("INSERT INTO TableReference(ID, tableID, tableRefName, className) VALUES(42, 1424804368,  'RMA',          'com.peldatec.common.tables.rma.RMABaseRecord');");
        target.update("INSERT INTO TableReference(ID, tableID, tableRefName, className) VALUES(43, -183091242,  'RMAItem',      'com.peldatec.common.tables.rmaitem.RAMItemBaseRecord');");
        target.update("INSERT INTO TableReference(ID, tableID, tableRefName, className) VALUES(44, 1264910176,  'PostSO',       'com.peldatec.common.tables.postso.PostSOBaseRecord');");
        target.update("INSERT INTO TableReference(ID, tableID, tableRefName, className) VALUES(45, 41689248,    'PostSOItem',   'com.peldatec.common.tables.postsoitem.PostSOItemBaseRecord');");
        target.update("INSERT INTO TableReference(ID, tableID, tableRefName, className) VALUES(46, -883889664,  'PostPO',       'com.peldatec.common.tables.postso.PostPOBaseRecord');");
        target.update("INSERT INTO TableReference(ID, tableID, tableRefName, className) VALUES(47, -1311550272, 'PostPOItem',   'com.peldatec.common.tables.postsoitem.PostPOItemBaseRecord');");
        target.update("INSERT INTO TableReference(ID, tableID, tableRefName, className) VALUES(48, 1982931712,  'PostXO',       'com.peldatec.common.tables.postxo.PostXOBaseRecord');");
        target.update("INSERT INTO TableReference(ID, tableID, tableRefName, className) VALUES(49, -1997878848, 'PostXOItem',   'com.peldatec.common.tables.postxoitem.PostXOItemBaseRecord');");
    }

    /**
     * Run last. It deletes tracking rows still filed under the old table id (those not moved by
     * updateTrackingData), removes TableReference row 15, then gives the ReceiptItem reference its
     * final ID of 15.
     */
    private void updateTableRefs() throws Exception {
        target.update("DELETE FROM trackinginfo WHERE tableid = 1043403126");
        // Row 15 must be gone before 99 is renumbered, or the update would collide with an
        // existing ID.
        target.delete("TableReference", 15);
        // change table ref 
        target.update("UPDATE TableReference SET id = 15 WHERE id = 99;");

    }

    /**
     * Seeds the cost-layer and posting statuses. Each void posting status is 1000 plus the status
     * it reverses: 1040 'Void Bill' pairs with 40 'Bill'.
     */
    private void insertPostCostConstants() throws Exception {
        target.update("INSERT INTO CostLayerStatus(ID, name) VALUES(10, 'Entered');");
        target.update("INSERT INTO CostLayerStatus(ID, name) VALUES(20, 'Fulfilled');");
        target.update("INSERT INTO CostLayerStatus(ID, name) VALUES(30, 'Void');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(10, 'For Item Receipt');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(20, 'Item Receipt');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(30, 'For Bill');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(40, 'Bill');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(50, 'For Invoice');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(60, 'Invoice');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(70, 'For Journal Entry');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(80, 'Journal Entry');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(1010, 'For Void Item Receipt');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(1020, 'Void Item Receipt');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(1030, 'For Void Bill');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(1040, 'Void Bill');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(1050, 'For Void Invoice');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(1060, 'Void Invoice');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(1070, 'For Void Journal Entry');");
        target.update("INSERT INTO PostOrderStatus(ID, name) VALUES(1080, 'Void Journal Entry');");
    }
    
    /**
     * Recreates the UPS and FedEx views from schema-15.xml. The drops are committed first so the
     * views can be created again under the same names.
     */
    private void correctShippingViews(File schemaFile) throws Exception {
        target.update("DROP VIEW UPSView");
        target.update("DROP VIEW FedExView");
        target.commit();
        DBImportExport.viewCreate(target, schemaFile, new String[]{"UPSView"});
        DBImportExport.viewCreate(target, schemaFile, new String[]{"FedExView"});
    }
    
    /**
     * Adds ownerIsFrom: order type 20 ships get 0, type 10 ships get 1, and other types keep the
     * column default of 1.
     */
    private void updateShipTable() throws Exception {
        DBUtil.addColumn(target, "Ship", "ownerIsFrom", "SMALLINT DEFAULT 1");
        target.update("UPDATE ship SET ownerIsFrom = 0 WHERE ship.ordertypeid = 20");
        target.update("UPDATE ship SET ownerIsFrom = 1 WHERE ship.ordertypeid = 10");
    }
    
    /**
     * Reshapes PartCost: cost becomes totalCost, unitCost is dropped, and a modification timestamp
     * is added. The costing-method property is set to average costing.
     */
    private void updatePartCostTable() throws Exception {
        try {
            // PartCost Table
            DBUtil.renameColumn(target, "PartCost", "cost", "totalCost");
            DBUtil.deleteColumn(target, "PartCost", "unitCost");
            DBUtil.addColumn(target, "PartCost", "dateLastModified", "TIMESTAMP DEFAULT NULL");
            target.insert("SysProperties", new String[]{"SYSKey", "SYSValue", "ReadAllowed", "WriteAllowed"},
                new Object[]{"Acct Costing Method", "Average Costing", 0, 0});
            
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Removes ShipItem columns that no longer apply and turns the per-unit cost of goods sold into
     * a line total.
     */
    private void updateShipItemTable() throws Exception {
        // ShipItemTable
        DBUtil.deleteColumn(target, "ShipItem", "ReceiptID");
        DBUtil.deleteColumn(target, "ShipItem", "InventoryLogID");
        DBUtil.deleteColumn(target, "ShipItem", "dateLastShip");
        DBUtil.deleteColumn(target, "ShipItem", "dateScheduledShip");
        DBUtil.renameColumn(target, "ShipItem", "costOfGoodsSold", "totalCost");
        // Scales the renamed value by quantity, for example 3.00 with 4 shipped becomes 12.00.
        // This must run right after the rename and exactly once.
        target.update("UPDATE ShipItem SET totalCost = totalCost * QtyShipped");
        DBUtil.addColumn(target, "ShipItem", "dateLastModified", "TIMESTAMP DEFAULT NULL");     
    }


    /**
     * Adds location types 100 and 110, and 90 only when no row with that id exists yet.
     */
    private void addNewLocationType() throws Exception {
        // Add new Location Types: Picking, In Transit, Consignment
        int count = 0;
        // Counts rows with id 90 so the insert below is skipped when the type already exists.
        ResultSet rs = target.select("SELECT * FROM locationtype WHERE id = 90");
        while (rs.next()) {
            count++;
        }
        if (count < 1) {
            target.update("INSERT INTO LocationType(ID, name) VALUES(90, 'Picking')");
        }
        // 100 and 110 are inserted without a check, so the update fails if either id is already
        // present.
        target.update("INSERT INTO LocationType(ID, name) VALUES(100, 'In Transit')");
        target.update("INSERT INTO LocationType(ID, name) VALUES(110, 'Consignment')");
    }

    /**
     * New PickItem column, 0 by default.
     */
    private void addPickDestTagNum() throws Exception {
        // Add destination tag number to PickItem
        DBUtil.addColumn(target, "PickItem", "destTagNum", "INTEGER DEFAULT 0");
    }

    /**
     * Deletes TrackingInfo rows filed under tableid 1555030112 whose recordid has no ShipItem row.
     * The left outer join with `shipitem.id IS NULL` selects exactly those orphans.
     */
    private void cleanUpVoidedPicks() throws Exception {
        // delete tracking info for shipitems that don't exist anymore
        ResultSet rs = target.select("SELECT trackinginfo.id AS trackID FROM trackinginfo LEFT OUTER JOIN shipitem ON (shipitem.id = trackinginfo.recordid) WHERE trackinginfo.tableid = 1555030112 AND shipitem.id IS NULL");
        // Rows are deleted one at a time by ID through target.delete.
        while (rs.next()) {
            int trackingID = rs.getInt("trackID");
            target.delete("trackinginfo", trackingID);
        }
    }

    /**
     * Costing changes in order: SOItem totals, InventoryLog user ids, InventoryLog tracking
     * values, new TableID/RecordID columns, then one opening cost layer per stocked PartCost row.
     */
    private void updateForCosting() throws Exception {
        changeSOItemTable();
        changeUsernameToUserID();
        changeInventoryLogTracking();
        // TableID and RecordID default to 0 for every existing log row.
        DBUtil.addColumn(target, "InventoryLog", "TableID", "INTEGER DEFAULT 0");
        DBUtil.addColumn(target, "InventoryLog", "RecordID", "INTEGER DEFAULT 0");
        // Depends on PartCost.TotalCost, renamed earlier by updatePartCostTable.
        this.addFirstCostLayer();
    }

    /**
     * Corrects three country names. The old names are matched by suffix, and doubled quotes are
     * SQL escapes.
     */
    private void updateCountryConstTable() throws Exception {
        modifyCountryConst("AX", "LAND ISLANDS", "AX", "ALAND ISLANDS");
        modifyCountryConst("CI", "TE D''IVOIRE", "CI", "COTE D''IVOIRE");
        modifyCountryConst("RE", "UNION", "RE", "REUNION");
    }
    
    /**
     * Looks up the row by old abbreviation and a name ending in oldName; `LIKE '%LAND ISLANDS'`
     * also matches a longer name that ends that way. A found row gets the new abbreviation and
     * name. Otherwise the country is added through addCountryConst.
     */
    private void modifyCountryConst(String oldAbbr, String oldName, String newAbbr, String newName) throws Exception {
        int countryConstID;
        
        // check whether the old country entry exists
        ResultSet result = target.select("SELECT ID FROM COUNTRYCONST WHERE ABBREVIATION='" + oldAbbr +"' AND NAME LIKE '%" + oldName + "'");
        // Only the first matching row is corrected.
        if (result.next()) {
            countryConstID = result.getInt("ID");
            
            try {
                // newName carries SQL-escaped quotes for string building. target.update takes a
                // plain value, so "COTE D''IVOIRE" is turned back into "COTE D'IVOIRE". Any
                // failure of that update is ignored.
                String tempName = newName.replace("''", "'");
                target.update(
                    "CountryConst",
                    countryConstID,
                    new String[] {"abbreviation", "name"},
                    new Object[] {newAbbr, tempName}
                );
            } catch (Exception e) {
                
            }
        } else {
            addCountryConst(newAbbr, newName);
        }
    }
    
    /**
     * First rewrites any row whose name matches case-insensitively, then inserts a new row. A
     * SQLException from either step is ignored, so a country that cannot be added leaves the
     * update running.
     */
    private void addCountryConst(String abbr, String name) {
        try {
            String tempName = name.replace("''", "'");
            // This statement is built as a SQL string, so the escaped `name` (with '') is used
            // here, while the insert below uses the unescaped tempName.
            target.update("UPDATE CountryConst SET Abbreviation='" + abbr + "', Name='" + name + "' WHERE UPPER(NAME)='" + name.toUpperCase() + "'");
            
            target.insert(
                "CountryConst",
                new String[] {"abbreviation", "name"},
                new Object[] {abbr, tempName}
            );
        } catch (SQLException e) {
            //ignore
        }
    }
    
    /**
     * Creates one opening CostLayer for each PartCost row with positive Qty. Both the original and
     * the current quantity and cost are set from PartCost, and TableID/RecordID point back at that
     * PartCost row.
     */
    private void addFirstCostLayer() throws Exception {
        String cols[] = {
            "PartID", "OrgQty", "OrgTotalCost",
            "Qty", "TotalCost", "TableID", "RecordID",
            "DateCreated"
        };
        int PARTCOST_TABLEID = 1056061312;
        Date date = new Date();

        // Rows with Qty 0 or below get no layer.
        ResultSet partCostRS = target.select("SELECT * FROM PartCost WHERE Qty > 0 Order By PartID");
        while (partCostRS.next()) {
            int id = partCostRS.getInt("ID");
            int partID = partCostRS.getInt("PartID");
            double qty = partCostRS.getDouble("Qty");
            double totalCost = partCostRS.getDouble("TotalCost");

            // For example PartCost id 7 with part 3, Qty 10 and TotalCost 25 gives a layer (3, 10,
            // 25, 10, 25, 1056061312, 7, now). 1056061312 is the PartCost table id registered in
            // insertTableRefs.
            Object values[] = {
                partID, qty, totalCost,
                qty, totalCost, PARTCOST_TABLEID, id,
                date
            };
            target.insert("CostLayer", cols, values);
        }
    }
    
    /**
     * Replaces SOItem.cost with TotalCost = cost × qtyFulfilled. Items with no cost or nothing
     * fulfilled stay at 0.
     */
    private void changeSOItemTable() throws Exception {
        DBUtil.addColumn(target, "SOItem", "TotalCost", "DOUBLE PRECISION DEFAULT 0");
        String sql = "UPDATE soItem SET totalCost = 0";
        target.update(sql);
        
        // For example, cost 2.00 with 3 fulfilled gives a totalCost of 6.00.
        sql = "UPDATE soItem SET totalCost = cost * qtyFulfilled WHERE cost <> 0 AND qtyFulfilled <> 0";
        target.update(sql);
        
        DBUtil.deleteColumn(target, "SOItem", "Cost");
    }
    
    /**
     * Replaces InventoryLog.username with a UserID referencing SysUser. Each distinct name is
     * looked up once. A name with no SysUser match is mapped to user 1 and kept by writing it in
     * front of the log's Info text, and the username column is dropped at the end.
     */
    private void changeUsernameToUserID() throws Exception {
        DBUtil.addColumn(target, "InventoryLog", "UserID", "INTEGER DEFAULT 1 REFERENCES SysUser(ID)");
        
        // The three statements are prepared once and reused for every distinct username.
        PreparedStatement sysUserLookupPS =
            target.getConnection().prepareStatement("SELECT ID FROM SysUser WHERE username = ?");
        PreparedStatement invLogUpdatePS =
            target.getConnection().prepareStatement("UPDATE InventoryLog SET userID = ? WHERE username = ?");
        PreparedStatement prefixUsernamePS =
            target.getConnection().prepareStatement("UPDATE InventoryLog SET Info = username || ': ' || Info WHERE username = ?");
        
        // DISTINCT so that each name is resolved once and its log rows are updated together.
        ResultSet usernameRS = target.select("SELECT DISTINCT username FROM InventoryLog");
        while (usernameRS.next()) {
            String username = usernameRS.getString(1);
            int userID;
            boolean usernameFound;
            // An empty name is treated as 'admin' with ID 1 and counted as not found.
            if (username.length() <= 0) {
                username = "admin";
                userID = 1;
                usernameFound = false;
            } else {
                sysUserLookupPS.setString(1, username);
                ResultSet userIDRS = sysUserLookupPS.executeQuery();
                if (userIDRS.next()) {
                    userID = userIDRS.getInt(1);
                    usernameFound = true;
                } else {
                    userID = 1;
                    usernameFound = false;
                }
            }
            
            // Sets userID on every log row carrying this name.
            invLogUpdatePS.setInt(1, userID);
            invLogUpdatePS.setString(2, username);
            invLogUpdatePS.executeUpdate();

            // Unmatched names go in front of Info, so a row by "olduser" with Info "Moved stock"
            // becomes "olduser: Moved stock". A failure here is printed, not thrown.
            if (!usernameFound) {
                prefixUsernamePS.setString(1, username);
                try {
                    prefixUsernamePS.executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // The column is dropped only after every name has been resolved and copied.
        DBUtil.deleteColumn(target, "InventoryLog", "username");
        target.commit();
    }
    
    /**
     * Moves each InventoryLog tracking column into TIInventoryLog rows, one call per column.
     */
    private void changeInventoryLogTracking() throws Exception {
        // Tracking info type IDs: lot number, revision level, serial number
        handleTIX(1, "LotNum");
        handleTIX(2, "RevLevel");
        handleTIX(4, "SerialNum");
    }

    /**
     * Grants Import / Export to every group that has access to Part, Transfer Order to group 5,
     * and RMA and Consignment to group 1, each only when that group exists.
     */
    private void updateGroupAccess() throws Exception {
        ResultSet rs1 = target.execute("SELECT useraccess.groupid AS grpID FROM useraccess WHERE useraccess.modulename = 'Part'");
        while (rs1.next()) {
            int groupID = rs1.getInt("grpID");
            target.insert("useraccess", new String[]{"groupid", "modulename", "viewflag", "modifyflag"},
                new Object[]{groupID, "Import / Export", 1, 1});
        }
        // Checks that the group row exists so no access row is inserted for a missing group.
        ResultSet rs2 = target.execute("SELECT * FROM usergroup WHERE id = 5");
        if (rs2.next()) {
            target.insert("useraccess", new String[]{"groupid", "modulename", "viewflag", "modifyflag"},
                new Object[]{5, "Transfer Order", 1, 1});
        }
        // Group 1 gets both new modules in the same existence check.
        ResultSet rs3 = target.execute("SELECT * FROM usergroup WHERE id = 1");
        if (rs3.next()) {
            target.insert("useraccess", new String[]{"groupid", "modulename", "viewflag", "modifyflag"},
                new Object[]{1, "RMA", 1, 1});
            target.insert("useraccess", new String[]{"groupid", "modulename", "viewflag", "modifyflag"},
                new Object[]{1, "Consignment", 1, 1});
        }
    }
    
    /**
     * Copies every non-empty value of one InventoryLog column into TIInventoryLog under the given
     * tracking type with qty 1, then drops the column.
     */
    private void handleTIX(int trackingInfoTypeID, String fieldName) throws Exception {
        // fieldName is placed directly into the SQL, so it must be a real InventoryLog column
        // name.
        String sql = "SELECT ID, " + fieldName +
                " FROM InventoryLog WHERE " + fieldName + " <> ''";
        
        ResultSet trackingRS = target.execute(sql);
        while (trackingRS.next()) {
            int invLogID = trackingRS.getInt(1);
            String value = Util.wrapStrForQuery(trackingRS.getString(2), false);
            target.insert(
                "TIInventoryLog",
                new String[] {"trackingInfoTypeID", "info", "qty", "InventoryLogID"},
                new Object[] {trackingInfoTypeID, value, 1, invLogID}
            );
        }
        
        // Dropped after the loop, because the SELECT above reads this column.
        DBUtil.deleteColumn(target, "InventoryLog", fieldName);
    }
    
    /**
     * Converts the old multiply flag into a multiply amount, then sets the conversion descriptions
     * for ids 1–28.
     */
    private void updateUOMConversions() throws Exception {
        // The old flag column is renamed out of the way so a new decimal column can take the name
        // multiply.
        DBUtil.renameColumn(target, "uomconversion", "multiply", "old1");
        DBUtil.addColumn(target, "uomconversion", "multiply", "DECIMAL(10,4) DEFAULT 1");
        // Flagged rows move their factor into multiply and reset factor to 1: old factor 12 with
        // flag 1 becomes multiply 12, factor 1. Unflagged rows keep their factor and get the
        // multiply default of 1.
        target.update("UPDATE uomconversion SET multiply = factor, factor = 1 WHERE old1 = 1");
        DBUtil.deleteColumn(target, "uomconversion", "old1");
        // Any row left with a NULL multiply gets 1, so every conversion has a value.
        target.update("UPDATE uomconversion SET multiply = 1 WHERE multiply IS NULL");
        
        // Descriptions are set in pairs: each unit pair has two consecutive ids that receive the
        // same text.
        target.update(
            "uomconversion", 
            1, 
            new String[] {"description"}, 
            new String[] {"1 Foot = 12 Inch"}
        );
        target.update(
            "uomconversion", 
            2, 
            new String[] {"description"}, 
            new String[] {"1 Foot = 12 Inch"}
        );    
        target.update(
            "uomconversion", 
            3, 
            new String[] {"description"}, 
            new String[] {"1 Gallon = 128 Fluid Ounce"}
        );    
        target.update(
            "uomconversion", 
            4, 
            new String[] {"description"}, 
            new String[] {"1 Gallon = 128 Fluid Ounce"}
        );    
        target.update(
            "uomconversion", 
            5, 
            new String[] {"description"}, 
            new String[] {"1 Kilogram = 2.2046 Pound"}
        );    
        target.update(
            "uomconversion", 
            6, 
            new String[] {"description"}, 
            new String[] {"1 Kilogram = 2.2046 Pound"}
        );    
        target.update(
            "uomconversion", 
            7, 
            new String[] {"description"}, 
            new String[] {"1 Meter = 3.2808 Foot"}
        );    
        target.update(
            "uomconversion", 
            8, 
            new String[] {"description"}, 
            new String[] {"1 Meter = 3.2808 Foot"}
        );    
        target.update(
            "uomconversion", 
            9, 
            new String[] {"description"}, 
            new String[] {"1 Gallon = 3.7854 Litre"}
        );    
        target.update(
            "uomconversion", 
            10, 
            new String[] {"description"}, 
            new String[] {"1 Gallon = 3.7854 Litre"}
        );    
        target.update(
            "uomconversion", 
            11, 
            new String[] {"description"}, 
            new String[] {"1 Meter = 1000.0 Millimeter"}
        );    
        target.update(
            "uomconversion", 
            12, 
            new String[] {"description"}, 
            new String[] {"1 Meter = 1000.0 Millimeter"}
        );    
        target.update(
            "uomconversion", 
            13, 
            new String[] {"description"}, 
            new String[] {"1 Meter = 100.0 Centimeter"}
        );    
        target.update(
            "uomconversion", 
            14, 
            new String[] {"description"}, 
            new String[] {"1 Meter = 100.0 Centimeter"}
        );    
        target.update(
            "uomconversion", 
            15, 
            new String[] {"description"}, 
            new String[] {"1 Kilometer = 1000.0 Meter"}
        );    
        target.update(
            "uomconversion", 
            16, 
            new String[] {"description"}, 
            new String[] {"1 Kilometer = 1000.0 Meter"}
        );    
        target.update(
            "uomconversion", 
            17, 
            new String[] {"description"}, 
            new String[] {"1 Kilogram = 1000.0 Gram"}
        );    
        target.update(
            "uomconversion", 
            18, 
            new String[] {"description"}, 
            new String[] {"1 Kilogram = 1000.0 Gram"}
        );    
        target.update(
            "uomconversion", 
            19, 
            new String[] {"description"}, 
            new String[] {"1 Gram = 1000.0 Milligram"}
        );    
        target.update(
            "uomconversion", 
            20, 
            new String[] {"description"}, 
            new String[] {"1 Gallon = 1000.0 Milligram"}
        );    
        target.update(
            "uomconversion", 
            21, 
            new String[] {"description"}, 
            new String[] {"1 Litre = 1000.0 Milliliter"}
        );    
        target.update(
            "uomconversion", 
            22, 
            new String[] {"description"}, 
            new String[] {"1 Litre = 1000.0 Milliliter"}
        );    
        target.update(
            "uomconversion", 
            23, 
            new String[] {"description"}, 
            new String[] {"1 Inch = 25.4 Millimeter"}
        );    
        target.update(
            "uomconversion", 
            24, 
            new String[] {"description"}, 
            new String[] {"1 Inch = 25.4 Millimeter"}
        );    
        target.update(
            "uomconversion", 
            25, 
            new String[] {"description"}, 
            new String[] {"1 Pair = 2.0 Each"}
        );    
        target.update(
            "uomconversion", 
            26, 
            new String[] {"description"}, 
            new String[] {"1 Pair = 2.0 Each"}
        );    
        target.update(
            "uomconversion", 
            27, 
            new String[] {"description"}, 
            new String[] {"1 Package = 20.0 Each"}
        );    
        target.update(
            "uomconversion", 
            28, 
            new String[] {"description"}, 
            new String[] {"1 Package = 20.0 Each"}
        );
    }
    
    /**
     * Adds a required, unique Customer number and fills it from each customer's ID.
     */
    private void addCustomerNumber() throws Exception {
        String numberFormatStr = "VARCHAR(30) NOT NULL UNIQUE";
        DBUtil.addColumn(target, "Customer", "Number", numberFormatStr);
        // IDs are unique, so copying them as text satisfies the UNIQUE constraint, and every
        // existing row gets a value.
        target.update("UPDATE Customer SET Number = ID");
    }
    
    /**
     * Drops tables that this schema version no longer uses, one DBUtil call per table.
     */
    private void deleteUnusedTables() throws Exception {
        DBUtil.deleteTable(target, "Category");
        DBUtil.deleteTable(target, "CityTax");
        DBUtil.deleteTable(target, "CustomerProducts");
        DBUtil.deleteTable(target, "CustomerUser");
        DBUtil.deleteTable(target, "Image");
        DBUtil.deleteTable(target, "PartToCategory");
        DBUtil.deleteTable(target, "PartTree");
        DBUtil.deleteTable(target, "PartToTree");
        DBUtil.deleteTable(target, "SOItemReturn");
        DBUtil.deleteTable(target, "StateTax");
        DBUtil.deleteTable(target, "TableVersion");
        DBUtil.deleteTable(target, "ZipTax");        
    }
    
    /**
     * Widens SERIAL.SERIALNUM to 41 characters. Each UNIQUE constraint on SERIAL is dropped, the
     * column type changed, and a constraint re-added under the same name on (TABLEID, RECORDID,
     * SERIALNUM).
     */
    private void increaseSerialNumField() throws Exception {
        String conName = "";
        
        // Reads the Firebird system table RDB$RELATION_CONSTRAINTS to find the unique constraint
        // names on SERIAL.
        ResultSet rs = target.select("SELECT RDB$CONSTRAINT_NAME AS conName "
                + "FROM RDB$RELATION_CONSTRAINTS "
                + "WHERE RDB$CONSTRAINT_TYPE = 'UNIQUE' "
                + "AND RDB$RELATION_NAME = 'SERIAL'");
        while (rs.next()) {
            conName = rs.getString("conName");
            // The constraint is dropped before the type change and added again after it. When no
            // unique constraint is found, the column keeps its old size.
            target.update("ALTER TABLE SERIAL DROP CONSTRAINT " + conName + ";");
            target.update("ALTER TABLE SERIAL ALTER SERIALNUM TYPE Varchar(41);");
            target.update("ALTER TABLE SERIAL ADD CONSTRAINT " + conName 
                    +" UNIQUE (TABLEID, RECORDID, SERIALNUM);");
        }
    }
    
    /**
     * Renames RefType 20 and DiscountType 40.
     */
    private void updatePricingRefTables() throws Exception {
        target.update("UPDATE RefType SET Name = 'Product Tree' where id = 20");
        target.update("UPDATE DiscountType SET Name = 'Customer Group' where id = 40");
    }
    
    /**
     * Runs the SO migration, then the PO migration.
     */
    private void migratePostToPostSOPO() throws Exception {
        migratePostToPostSO();
        migratePostToPostPO();
    }
    
    /**
     * Copies POST rows of typeID 80 into PostSO headers and PostSOItem lines. Rows are sorted by
     * orderID so a new header is inserted each time the order changes. Unposted rows (status 10)
     * become 'For Invoice' (50) with a date taken from the sales item; all other rows become
     * 'Invoice' (60) using the posting date.
     */
    private void migratePostToPostSO() throws Exception { 
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT *\n");
        sql.append("FROM POST\n");
        sql.append("WHERE \n");
        sql.append("typeID = 80\n");
        sql.append("ORDER BY orderID");
        ResultSet rs = target.select(sql.toString());
        
        // -1 forces a header insert on the first row.
        int curSOID = -1;
        int postSOID = -1;
        
        while (rs.next()) {
            rs.getInt("id");
            int soID = rs.getInt("OrderID");
            int soItemID = rs.getInt("RefItemID");
            int refID = rs.getInt("RefID");
            Float qty  = rs.getFloat("Quantity");
            Float amount = rs.getFloat("Amount");
            Date date = (java.util.Date)rs.getDate("dateCreated");
            Date datePosted = (java.util.Date)rs.getDate("datePosted");
            
            int statusID = rs.getInt("statusID");
            Date postDate = null;
            
            // A posted row (status 20) with no posting date uses its creation date instead.
            if (statusID == 20 && datePosted == null) {
                datePosted = date;
            }

            // For example, a status-10 row for a shipped SO item takes that item's last
            // fulfillment date as postDate and gets status 50.
            if (statusID == 10) {
                postDate = this.getPostDateFromSOItem(soItemID, refID);
                if (postDate == null) {
                    postDate = datePosted;
                }
                statusID = 50; //For Invoice
            } else {
                statusID = 60; //Invoice
                postDate = datePosted;
            }

            String txnID = rs.getString("txnID");
            String txnLineID = rs.getString("txnLIneID");
            String editSequence = rs.getString("editSequence");
            String refNumber = rs.getString("refNumber");

            
            // curSOID changes only after a successful insert, so a failed header is attempted
            // again on the order's next row.
            if (soID != curSOID) {
                try {
                    postSOID = target.insert("PostSO", 
                        new String[]{
                            "SOID", "postDate", "statusID", 
                            "extTxnID", "extTxnHash", "extRefNumber",
                            "datePosted", "dateCreated"
                        },
                        new Object[]{
                            soID, postDate, statusID, 
                            txnID, editSequence, refNumber,
                            datePosted, date

                        }
                    );
                    curSOID = soID;
                } catch(Exception e) {
                    e.printStackTrace();
                    // A failure is rethrown when the SO still exists. When the SO row is gone, the
                    // POST row is skipped.
                    ResultSet rsError = target.select("SELECT * FROM so WHERE id = " + soID);
                    if (rsError.next()) {
                        throw e;
                    } else {
                        continue;
                    }
                }
            }
            
            // Each POST row becomes one PostSOItem under the current header. txnID, editSequence
            // and refNumber are copied onto both header and item.
            try {
                target.insert(
                    "PostSOItem", 
                    new String[] {
                        "PostSOID", "SOItemID", "RecordID",
                        "Qty", "PostedTotalCost", 
                        "extTxnID", "extTxnHash", "extRefNumber",
                        "extTxnLineID",
                        "dateCreated"
                    }, 
                    new Object[] {
                        postSOID, soItemID, refID, 
                        qty, amount,
                        txnID, editSequence, refNumber,
                        txnLineID,
                        date

                    }
                );
            } catch(Exception e) {
                e.printStackTrace();
                // As with the header, the error is rethrown only when the SO item still exists;
                // otherwise the row is skipped.
                ResultSet rsError = target.select("SELECT * FROM soitem WHERE id = " + soItemID);
                if (rsError.next()) {
                    throw e;
                } else {
                    continue;
                }
            }
        }
    }
    
    /**
     * PO counterpart of migratePostToPostSO for typeID 90. Unposted rows become 'For Bill' (30)
     * and the rest 'Bill' (40), and the item's post date comes from getPostDateFromPOItem.
     */
    private void migratePostToPostPO() throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT *\n");
        sql.append("FROM POST\n");
        sql.append("WHERE \n");
        sql.append("typeID = 90\n");
        sql.append("ORDER BY orderID");
        ResultSet rs = target.select(sql.toString());
        
        int curPOID = -1;
        int postPOID = -1;
        
        while (rs.next()) {
            rs.getInt("id");
            int poID = rs.getInt("OrderID");
            int poItemID = rs.getInt("RefItemID");
            int refID = rs.getInt("RefID");
            Float qty = rs.getFloat("Quantity");
            Float totalCost = rs.getFloat("Amount");
            Date date = (java.util.Date)rs.getDate("dateCreated");
            int statusID = rs.getInt("statusID");
            Date datePosted = (java.util.Date)rs.getDate("datePosted");
            
            Date postDate = null;

            if (statusID == 20 && datePosted == null) {
                datePosted = date;
            }
            
            // Status 10 takes its date from the PO item or its receipt, and falls back to
            // datePosted when that lookup returns null.
            if (statusID == 10) {
                postDate = this.getPostDateFromPOItem(poItemID, refID);
                if (postDate == null) {
                    postDate = datePosted;
                }
                statusID = 30; //For Bill
            } else {
                statusID = 40; //Bill
                postDate = datePosted;
            }
            
            String txnID = rs.getString("txnID");
            String txnLineID = rs.getString("txnLineID");
            String editSequence = rs.getString("editSequence");
            String refNumber = rs.getString("refNumber");
                 
            // A header is inserted when the order changes. curPOID is set only after the insert
            // succeeds.
            if (poID != curPOID) {
                try {
                    postPOID = target.insert("PostPO",
                            new String[]{
                                "POID", "postDate", "statusID", 
                                "extTxnID", "extTxnHash", "extRefNumber",
                                "dateCreated", "datePosted"
                            },
                            new Object[]{
                                poID, postDate, statusID, 
                                txnID, editSequence, refNumber,
                                date, datePosted
                            }
                    );
                    curPOID = poID;
                } catch (Exception e) {
                    e.printStackTrace();
                    ResultSet rsError = target.select("SELECT * FROM po WHERE id = " + poID);
                    if (rsError.next()) {
                        throw e;
                    } else {
                        continue;
                    }
                }
            }

            try {
                 target.insert("PostPOItem",
                    new String[]{
                        "PostPOID", "POItemID", "RecordID",
                        "Qty", "postedTotalCost", 
                        "extTxnLineID",
                        "dateCreated"
                     },
                     new Object[]{
                         postPOID, poItemID, refID, 
                         qty, totalCost,
                         txnLineID,
                         date
                     }
                  );
            } catch(Exception e) {
                e.printStackTrace();
                // A failure is rethrown when the PO item exists. Otherwise the row is skipped, and
                // a header left without items is removed.
                ResultSet rsError = target.select("SELECT * FROM poitem WHERE id = " + poItemID);
                if (rsError.next()) {
                    throw e;
                } else {
               
                    // If the current header has no items yet, it is deleted and curPOID reset to
                    // 0, so the next row, even for the same PO, creates a new header.
                    ResultSet rsItems = target.select("SELECT * FROM postpoitem WHERE postpoid = " + postPOID);
                    if (!rsItems.next()) {
                        target.delete("PostPO", postPOID);
                        curPOID = 0;
                    }
                    continue;
                }
            }
            
        }
    }
    
    /**
     * Statements prepared on first use by the post-date lookups and reused for the rest of the
     * migration. receiptItemPS is shared by the SO and PO lookups.
     */
    PreparedStatement soItemPS = null;
    PreparedStatement poItemPS = null;
    PreparedStatement receiptItemPS = null;
    
    /**
     * Picks the date for an unposted SO posting. For item type 20 it uses the ReceiptItem refID's
     * DateReceived, and returns the current time when that receipt row is missing. For other types
     * it uses the item's DateLastFulfillment, falling back to DateScheduledFulfillment. Any
     * remaining null, including a missing SOItem, becomes the current time.
     */
    private Date getPostDateFromSOItem(int soItemID, int refID) throws Exception {
        Date date = null;
        // Prepared only once, so repeated calls across the POST rows reuse it.
        if (soItemPS == null) {
            soItemPS = target.getConnection().prepareStatement("SELECT DateLastFulfillment, TypeID, DateScheduledFulfillment FROM SOItem WHERE ID = ?");
        }
        
        if (receiptItemPS == null) {
            receiptItemPS =
                target.getConnection().prepareStatement("SELECT DateReceived FROM ReceiptItem WHERE ID = ?");
        }
        
        soItemPS.setInt(1, soItemID);
        ResultSet itemRS;
        Date dateScheduledFulfillment = null;
        ResultSet rs = soItemPS.executeQuery();
        
        if (rs.next()) {
            int typeID = rs.getInt(2);
            // For type 20, dateScheduledFulfillment stays null, so a receipt with no DateReceived
            // falls through to the current time.
            if (typeID == 20) {
                receiptItemPS.setInt(1, refID);
                itemRS = receiptItemPS.executeQuery();
                if (!itemRS.next()) {
                    date = new Date();
                    return date;
                }
                
            } else {
                // The SOItem row itself supplies both dates: column 1 is DateLastFulfillment and
                // column 3 the scheduled date.
                itemRS = rs;
                dateScheduledFulfillment = itemRS.getDate(3);
            }
            
            date = itemRS.getDate(1);
            if (date == null) {
                date = dateScheduledFulfillment;
            }
        }
        
        // Final fallback, used when no SOItem row exists or neither date is set.
        if (date == null) {
            date = new java.util.Date();
        }
        
        return date;
    }
    
    /**
     * Mirror of getPostDateFromSOItem with the branches swapped. PO items of type 20 use their own
     * fulfillment or scheduled dates, and every other type uses the ReceiptItem refID's
     * DateReceived. A missing receipt row or any null date ends as the current time.
     */
    private Date getPostDateFromPOItem(int poItemID, int refID) throws Exception {
        Date date = null;
        if (poItemPS == null) {
            poItemPS = target.getConnection().prepareStatement("SELECT DateLastFulfillment, TypeID, dateScheduledFulfillment FROM POItem WHERE ID = ?");
        }
        
        if (receiptItemPS == null) {
            receiptItemPS =
                target.getConnection().prepareStatement("SELECT DateReceived FROM ReceiptItem WHERE ID = ?");
        }
        
        poItemPS.setInt(1, poItemID);
        ResultSet itemRS;
        Date dateScheduledFulfillment = null;
        ResultSet rs = poItemPS.executeQuery();
        
        if (rs.next()) {
            int typeID = rs.getInt(2);
            // Type 20 reads dates from the POItem row (columns 1 and 3).
            if (typeID == 20) {
                itemRS = rs;
                dateScheduledFulfillment = itemRS.getDate(3);
            } else {
                receiptItemPS.setInt(1, refID);
                itemRS = receiptItemPS.executeQuery();
                if (!itemRS.next()) {
                    date = new Date();
                    return date;
                }
            }
            
            date = itemRS.getDate(1);
            if (date == null) {
                date = dateScheduledFulfillment;
            }
        }
        
        if (date == null) {
            date = new java.util.Date();
        }
        
        return date;
    }
    
    /**
     * Adds residentialFlag to Address and SO and sets it to 0 on every existing row.
     */
    private void addResidentialFlag() throws Exception{
        DBUtil.addColumn(target, "Address", "residentialFlag", "SMALLINT DEFAULT 0");
        DBUtil.addColumn(target, "SO", "residentialFlag", "SMALLINT DEFAULT 0");

        target.update("UPDATE Address SET residentialFlag = 0");
        target.update("UPDATE SO SET residentialFlag = 0");
    }

    /**
     * Adds optional default customer and vendor references to Location. Errors are printed and
     * rethrown so update() rolls back.
     */
    private void updateLocationTable() throws Exception {
        try {
            // Add default customer and vendor columns to Location
            DBUtil.addColumn(target, "Location", "defaultCustomerID", "INTEGER REFERENCES Customer(ID)");
            DBUtil.addColumn(target, "Location", "defaultVendorID", "INTEGER REFERENCES Vendor(ID)");
        }catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Adds an optional default product reference to Part. A failure is printed and rethrown.
     */
    private void updatePartTable() throws Exception {
        
            try {
                DBUtil.addColumn(target, "Part", "defaultProductID", "INTEGER REFERENCES Product(ID)");
           }catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
