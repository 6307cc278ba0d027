/*
 * Moves a database from schema version 12 to 13 inside one transaction on the inherited target
 * connection. update() reindexes and runs schema-file table creation, which has an empty table
 * list here. It then adds POS credit-card columns and an item-adjustment description, and seeds an
 * inventory event type. After that it gives shipments a location group copied from their orders
 * and rebuilds the shipping import column and its trigger. Each step throws on failure, so the one
 * catch block rolls them all back and returns 1; only a run that finishes every step commits and
 * returns 0.
 */
package com.peldatec.eve.database.dbupdater;

import com.peldatec.eve.database.util.DBImportExport;
import com.peldatec.eve.database.util.DBUtil;

import java.io.File;
import java.sql.ResultSet;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Version13Update extends VersionUpdate {
    private Logger logger = Logger.getLogger(getClass().getName());
    public static final int DB_VERSION = 13;
    public static final String FBI_VERSION = "4.6";
    /**
     * Empty, so tableCreate is asked to create no tables from the version 13 schema file.
     */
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
        return 12;
    }
    boolean hasGUI = false;

    @Override
    public int update(String path) {
        try {
            File schemaFile = new File(path + "/schema-" + DB_VERSION + ".xml");
            // NEED TO UPDATE SCHEMA FILE WITH NEW TABLES
            target.reindexAll();
            // A false result becomes an exception so that it takes the same rollback path as any
            // SQL error from the later steps.
            if(!DBImportExport.tableCreate(target, schemaFile, tablesToCreate)) {
                throw new Exception("Error creating new tables.");
            }

            addCreditCardFields();
            addDiscountDescriptionField();
            addInventoryLogEventType();
            addLocationGroupToShip();
            modifyShippingImportTable();

            // all done, ready to commit database
            target.commit();
            return 0;
        }
        catch (Exception e) {
            // The dialog is modal and has no parent window, so the rollback and logging below run
            // only after the user closes it.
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



    /**
     * The trigger is dropped first because it reads ShipCartonID, and Firebird will not drop a
     * column that a trigger still depends on; the new trigger is created only after the column is
     * back.
     */
    private void modifyShippingImportTable() throws Exception{
        //Need to drop the old trigger & replace it
        target.update("DROP TRIGGER UPDATE_TRACKING_NUMS;");
        //Need to drop the old ShippingImport.ShipCartonID and add a new one without the primay key constraint
        target.update("ALTER TABLE ShippingImport DROP ShipCartonID;");
        // Dropping the column discards its values, so the re-added nullable column is empty for
        // every existing row.
        target.update("ALTER TABLE ShippingImport ADD ShipCartonID VARCHAR(30);");


        // The new trigger takes the inserted ShippingImport row's values, copies tracking data to
        // SHIPCARTON and then deletes the matching import rows.
        String query = "CREATE TRIGGER UPDATE_TRACKING_NUMS FOR SHIPPINGIMPORT"+
        " ACTIVE AFTER INSERT AS"+
        " DECLARE VARIABLE        track_num               VARCHAR(30);"+
        " DECLARE VARIABLE        carton_id               INTEGER;"+
        " DECLARE VARIABLE        void_flag               VARCHAR(1);"+
        " DECLARE VARIABLE        carton_cost             NUMERIC(10,2);"+
        " DECLARE VARIABLE        freight_cost            NUMERIC(10,2);"+
        " DECLARE VARIABLE        track_num_void          VARCHAR(30);"+
        " DECLARE VARIABLE        update_flag             VARCHAR(5);"+
        " DECLARE VARIABLE        carton_weight           NUMERIC(12,5);"+
        " BEGIN"+
        " carton_id = NEW.SHIPCARTONID; track_num = NEW.TRACKINGNUM; carton_cost = NEW.CARTONCOST;"+
        " void_flag = NEW.CARTONVOID; carton_weight = NEW.CARTONWEIGHT;"+
        " SELECT FREIGHTAMOUNT FROM SHIPCARTON WHERE ID = :carton_id INTO :freight_cost;"+
        " SELECT SYSVALUE FROM SYSPROPERTIES WHERE SYSKEY = 'Update Carton Costs' INTO :update_flag;"+
        " track_num_void = 'VOID-' || track_num;"+
        " IF (carton_id IS NOT NULL) THEN"+
        " BEGIN"+
        "     IF (void_flag = 'Y' AND update_flag = 'true') THEN" +
        "         UPDATE SHIPCARTON SET TRACKINGNUM = :track_num_void, FREIGHTAMOUNT=0" +
        "   WHERE ID = :carton_id;" +
        "     ELSE IF (void_flag = 'Y') THEN" +
        "         UPDATE SHIPCARTON SET TRACKINGNUM = :track_num_void" +
        "  WHERE ID = :carton_id;" +
        "     ELSE IF (update_flag = 'true') THEN" +
        "         UPDATE SHIPCARTON SET TRACKINGNUM = :track_num, FREIGHTAMOUNT = :carton_cost, FREIGHTWEIGHT = :carton_weight" +
        "  WHERE ID = :carton_id;" +
        "     ELSE" +
        "         UPDATE SHIPCARTON SET TRACKINGNUM = :track_num WHERE ID = :carton_id;" +
        " END" +
        " DELETE FROM SHIPPINGIMPORT WHERE TRACKINGNUM=:track_num AND CARTONVOID= :void_flag;" +
        " END;";
        // For an inserted row with CARTONVOID 'Y', TRACKINGNUM 'X1' and the 'Update Carton Costs'
        // property 'true', the carton gets tracking number 'VOID-X1' and freight 0. If the
        // property has any other value, only the prefixed tracking number is written. A non-void
        // row copies its tracking number and, when the property is 'true', also its cost and
        // weight. A row with a null ShipCartonID skips the carton update but is still deleted
        // along with every import row that shares its tracking number and void flag.
        target.update(query);

    }

    private void addCreditCardFields() throws Exception {

        // Columns are added one per call; the last one is an ASCII text blob rather than a
        // fixed-width string.
        DBUtil.addColumn(target, "POSTransaction", "transactionID", "VARCHAR(20)");
        DBUtil.addColumn(target, "POSTransaction", "authCode", "VARCHAR(20)");
        DBUtil.addColumn(target, "POSTransaction", "merchantActNum", "VARCHAR(20)");
        DBUtil.addColumn(target, "POSTransaction", "miscCreditCard", "BLOB SUB_TYPE TEXT SEGMENT SIZE 100 CHARACTER SET ASCII");


    }

    private void addDiscountDescriptionField() throws Exception {
        DBUtil.addColumn(target, "ItemAdjust", "description", "VARCHAR(256)");
    }

    private void addInventoryLogEventType() throws Exception {
        // The ID is passed as the string "70"; any insert error propagates to update() and rolls
        // the whole version back.
        target.insert("Event", new String[]{"ID","DESCRIPTION"}, new Object[]{"70","adj:cog"});

    }

    private void addLocationGroupToShip() throws Exception {

        // set a location group to null or blank SO's and PO's
        ResultSet rs = target.select("SELECT * FROM locationgroup WHERE activeflag = 1 ORDER BY id");
        // Stays 0 when no active location group exists, which skips the back-fill below; otherwise
        // it is the active group with the lowest ID, e.g. active groups 3 and 7 give 3.
        int locGroupID = 0;
        if(rs.next()) {
            locGroupID = rs.getInt("ID");
        }

        if(locGroupID > 0) {
            // The so and po gaps are filled before the copy below, so orders that had no group
            // still hand a value to their shipments.
            target.update("UPDATE so SET so.locationgroupid = " + locGroupID + " WHERE so.locationgroupid IS NULL");
            target.update("UPDATE po SET po.locationgroupid = " + locGroupID + " WHERE po.locationgroupid IS NULL");
        }

        // add column
        DBUtil.addColumn(target, "SHIP", "locationGroupID", "INTEGER NOT NULL REFERENCES LocationGroup(ID)");
        // The index is created right after the column, before any data is copied into it.
        DBUtil.createIndex(target, "ShipLocGrpIndx", "SHIP", "locationGroupID");

        // migrate data to ship from so and po table

        target.update("UPDATE ship SET ship.locationgroupid = (SELECT so.locationgroupid FROM so WHERE (so.id = ship.orderid))" +
                " WHERE ship.ordertypeid = 20");

        // Shipments are matched to their order through orderID: ordertypeid 20 rows take the so
        // row's group and ordertypeid 10 rows take the po row's. For example, a ship row with
        // ordertypeid 10 and orderid 42 gets po 42's location group. Rows with any other order
        // type are left as addColumn created them.
        target.update("UPDATE ship SET ship.locationgroupid = (SELECT po.locationgroupid FROM po WHERE (po.id = ship.orderid))" +
                " WHERE ship.ordertypeid = 10");
    }

}
