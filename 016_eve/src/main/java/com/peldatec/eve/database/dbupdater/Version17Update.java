/*
 * Moves schema version 16 to 17. It creates kit and user-property tables from the version 17
 * schema file and seeds their lookup rows. It adds kit columns to Product and SOItem and drops the
 * NOT NULL constraint on Product.PARTID when one is found. update() runs table creation, then kit
 * setup, then property categories on the inherited target connection with no reindex first. Any
 * exception shows a dialog, rolls back and returns 1; otherwise update() commits and returns 0.
 */
package com.peldatec.eve.database.dbupdater;

import com.peldatec.eve.database.util.DBImportExport;
import com.peldatec.eve.database.util.DBUtil;
import com.peldatec.jdbm.DBManager;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Version17Update extends VersionUpdate {
    private Logger logger = Logger.getLogger(getClass().getName());
    public static final int DB_VERSION = 17;
    public static final String FBI_VERSION = "5.2";
    /**
     * All of these must exist before setupKitTables and setupFBUsrPropertiesTables insert into
     * them.
     */
    private String[] tablesToCreate = {"KitDisplayType", "KitType", "KitItemType", "KitItem", "KitOption", "PropertyCategory", "UserProperties"};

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
        return 16;
    }
    boolean hasGUI = false;

    @Override
    public int update(String path) {
        try {
            File schemaFile = new File(path + "/schema-" + DB_VERSION + ".xml");
            // NEED TO UPDATE SCHEMA FILE WITH NEW TABLES
            if (!DBImportExport.tableCreate(target, schemaFile, tablesToCreate)) {
                throw new Exception("Error creating new tables.");
            }
            setupKitTables();
            setupFBUsrPropertiesTables();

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

    /**
     * Lookup rows are seeded before the Product columns that point at them, so KitDisplayType 10
     * exists when displayTypeID gets its default, its REFERENCES clause and the explicit back-fill
     * to 10.
     */
    private void setupKitTables() throws Exception{
        // setup KitType records
        target.insert("KitDisplayType", new String[] {"id", "name"}, new Object[] {Integer.valueOf(10), "Show All"});
        target.insert("KitDisplayType", new String[] {"id", "name"}, new Object[] {Integer.valueOf(20), "Only Show Header"});

        target.insert("KitType", new String[] {"id", "name"}, new Object[] {Integer.valueOf(10), "Kit Item"});
        target.insert("KitType", new String[] {"id", "name"}, new Object[] {Integer.valueOf(20), "Alternate Product"});

        target.insert("KitItemType", new String[] {"id", "name"}, new Object[] {Integer.valueOf(10), "Standard"});
        target.insert("KitItemType", new String[] {"id", "name"}, new Object[] {Integer.valueOf(20), "Optional"});
        target.insert("KitItemType", new String[] {"id", "name"}, new Object[] {Integer.valueOf(30), "Variable"});
        target.insert("KitItemType", new String[] {"id", "name"}, new Object[] {Integer.valueOf(40), "Variable-Optional"});
        target.insert("KitItemType", new String[] {"id", "name"}, new Object[] {Integer.valueOf(50), "Discount"});
        target.insert("KitItemType", new String[] {"id", "name"}, new Object[] {Integer.valueOf(60), "Tax Rate"});

        // These two rows go into lookup tables from earlier versions rather than into the newly
        // created ones.
        target.insert("SOItemType", new String[]{"id", "name"}, new Object[]{Integer.valueOf(80), "Kit"});
        target.insert("ObjectToObjectType", new String[]{"id", "name", "description"}, new Object[]{Integer.valueOf(30),
            "Kit", "Record 1 (SOItem) child linked to Record 2 (SOItem) parent"});


        // UPDATE PRODUCT TABLE
        DBUtil.addColumn(target, "Product", "displayTypeID", "INTEGER DEFAULT 10 REFERENCES KitDisplayType(ID)");
        DBUtil.addColumn(target, "Product", "kitFlag", "SMALLINT DEFAULT 0 NOT NULL");
        DBUtil.addColumn(target, "Product", "kitGroupedFlag", "SMALLINT DEFAULT 0");
        DBUtil.addColumn(target, "Product", "showSOComboFlag", "SMALLINT DEFAULT 1 NOT NULL");
        DBUtil.createIndex(target, "PRODUCTSHOWSOCOMBOFLAG_IDX", "Product", "showSOComboFlag");


        DBUtil.addColumn(target, "Product", "usePriceFlag", "SMALLINT DEFAULT 1 NOT NULL");
        // Sets every existing product to display type 10 explicitly instead of relying on the
        // column default for rows that already exist.
        target.update("UPDATE Product SET displayTypeID=10");

        // UPDATE SOITEM TABLE
        DBUtil.addColumn(target, "SOItem", "showItemFlag", "SMALLINT DEFAULT 1 NOT NULL");




        // Names are upper case because Firebird stores unquoted identifiers that way in its system
        // tables; a null result means no match, and nothing is dropped.
        String constraintName = findConstraint(target, "NOT NULL", "PRODUCT", "PARTID");
        if(constraintName != null) {
            target.update("ALTER TABLE Product DROP CONSTRAINT " + constraintName);
        }

    }

    /**
     * Finds a constraint's name in Firebird's system tables. For NOT NULL constraints Firebird
     * records the column name in rdb$check_constraints.rdb$trigger_name, which is why colName is
     * compared with that field. The statement is bound by position: type, then table, then column.
     */
    public static String findConstraint(DBManager target, String contraintType, String tableName, String colName) throws Exception {
        PreparedStatement ps = target.getConnection().prepareStatement("select rc.rdb$constraint_name " +
            "from   rdb$relation_constraints rc " +
            "       join rdb$check_constraints cc " +
            "       on rc.rdb$constraint_name = cc.rdb$constraint_name " +
            "where  rc.rdb$constraint_type   = ? " +
            "       and rc.rdb$relation_name = ? " +
            "       and cc.rdb$trigger_name  = ?");
        ps.setString(1, contraintType);
        ps.setString(2, tableName);
        ps.setString(3, colName);
        ResultSet rs = ps.executeQuery();

        String constraint = null;
        // Only the first match is read; with no rows the method returns null.
        if(rs.next()) {
            constraint = rs.getString(1);
        }

        rs.close();
        ps.close();
        return constraint;
    }


    private void setupFBUsrPropertiesTables() throws Exception{
        // Category IDs 1 to 3 are fixed values, inserted into the table created by tableCreate in
        // update().
        target.insert("PropertyCategory", new String[] {"id", "name"}, new Object[] {Integer.valueOf(1), "General"});
        target.insert("PropertyCategory", new String[] {"id", "name"}, new Object[] {Integer.valueOf(2), "Saved Report Parameter"});
        target.insert("PropertyCategory", new String[] {"id", "name"}, new Object[] {Integer.valueOf(3), "Default Report Parameter"});

    }



}
