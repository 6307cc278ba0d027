/*
 * Moves schema version 13 to 14. It creates four scheduling tables from the version 14 schema file
 * and seeds their type rows. It adds identifier columns to the company, carrier, carton and ship
 * tables and renumbers each part's BOM item sort order from 1. update() runs these steps in order
 * on the inherited target connection; an exception from any of them shows an error dialog, rolls
 * back and returns 1, while a run that finishes them all commits and returns 0.
 */
package com.peldatec.eve.database.dbupdater;

import com.peldatec.eve.database.util.DBImportExport;
import com.peldatec.eve.database.util.DBUtil;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Version14Update extends VersionUpdate {
    private Logger logger = Logger.getLogger(getClass().getName());
    public static final int DB_VERSION = 14;
    public static final String FBI_VERSION = "4.7";
    /**
     * Read from the schema file; addSupportTableValues inserts into the first two, so table
     * creation must come before it.
     */
    private String[] tablesToCreate = {"FBScheduleType", "FBScheduleActionType", "FBSchedule", "FBScheduleHistory"};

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
        return 13;
    }
    boolean hasGUI = false;

    @Override
    public int update(String path) {
        try {
            File schemaFile = new File(path + "/schema-" + DB_VERSION + ".xml");
            // NEED TO UPDATE SCHEMA FILE WITH NEW TABLES
            target.reindexAll();
            if(!DBImportExport.tableCreate(target, schemaFile, tablesToCreate)) {
                throw new Exception("Error creating new tables.");
            }
            addSupportTableValues();
            addASNTableColumns();
            fixUpBOMItemSortOrder();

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

    private void addSupportTableValues() throws Exception {
        // Type IDs step by 10, and each SQL text goes straight to target.update with its trailing
        // semicolon.
        target.update("INSERT INTO FBScheduleType(ID, name) VALUES(10, 'Second');");
        target.update("INSERT INTO FBScheduleType(ID, name) VALUES(20, 'Minute');");
        target.update("INSERT INTO FBScheduleType(ID, name) VALUES(30, 'Hour');");
        target.update("INSERT INTO FBScheduleType(ID, name) VALUES(40, 'Day');");
        target.update("INSERT INTO FBScheduleType(ID, name) VALUES(50, 'Week');");
        target.update("INSERT INTO FBScheduleType(ID, name) VALUES(60, 'Month');");
        target.update("INSERT INTO FBScheduleType(ID, name) VALUES(70, 'Year');");
        target.update("INSERT INTO FBScheduleType(ID, name) VALUES(80, 'Event');");
        target.update("INSERT INTO FBScheduleActionType(ID, name) VALUES(10, 'Import');");
        target.update("INSERT INTO FBScheduleActionType(ID, name) VALUES(20, 'Export');");
        target.update("INSERT INTO FBScheduleActionType(ID, name) VALUES(30, 'Java Class');");
        target.update("INSERT INTO FBScheduleActionType(ID, name) VALUES(40, 'QuickBooks Export');");
    }

    private void addASNTableColumns() throws Exception {
        DBUtil.addColumn(target, "Company", "EANUCCPrefix", "VARCHAR(15)");
        DBUtil.addColumn(target, "Carrier", "scac", "VARCHAR(4)");
        DBUtil.addColumn(target, "ShipCarton", "sscc", "VARCHAR(20) UNIQUE");
        DBUtil.addColumn(target, "Ship", "BillofLading", "VARCHAR(20) UNIQUE");
    }

    private void fixUpBOMItemSortOrder() throws Exception{
        // Set to -1 so that the first row starts a new run for any non-negative PartID.
        int curPartID = -1;
        // One statement is reused for every row, with the new sort order bound as parameter 1 and
        // the item ID as parameter 2.
        PreparedStatement ps = target.getConnection().prepareStatement("UPDATE BOMItem set SortOrder = (?) where id = (?)");

        // Rows come sorted by PartID, then SortOrder, then ID, so items of one part are adjacent
        // and keep their old relative order.
        ResultSet rs = target.select("SELECT ID, PartID, SortOrder FROM BOMItem ORDER BY PartID, SortOrder, ID");
        // renumber the items of each part sequentially, starting at 1
        int sortOrder = 1;
        while(rs.next()) {
            int id = rs.getInt(1);
            int partID = rs.getInt(2);
            // Example: part 7 rows with IDs 30, 12, 8 and sort orders 5, 5, 9 arrive as 12, 30, 8
            // and get 1, 2, 3; the next part starts again at 1.
            if (partID != curPartID) {
                curPartID = partID;
                sortOrder = 1;
            }
            ps.setInt(1, sortOrder++);
            ps.setInt(2, id);
            ps.executeUpdate();
        }

        // Commits the renumbering, together with every earlier step of this update, before
        // update() reaches its own commit.
        target.commit();
    }

}
