/*
 * Performs one version step of schema and data changes. It adds tax, ABN, alert-note and
 * app-authorization columns, grants a drop-ship access right to groups that already have
 * SalesPoint rights, and renumbers tax rates so the rate stored at id 0 ends up at id 1.
 * doUpdateWork runs these in a fixed order against the inherited target. The column additions come
 * first because the renumbering writes the new PO, PO item, part and receipt item tax columns.
 */
package com.peldatec.eve.database.dbupdater;

import com.peldatec.eve.database.util.DBUtil;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class Version45Update extends VersionUpdateImpl {

	protected Version45Update() {
		super(45, "2012.0");
	}

	@Override
	public void doUpdateWork(File schemaFile) throws Exception {
		addAbn();
		giveSalesPointDropShipAccess();
		addTaxCode();
		addTaxToPO();
		addTaxToReceiptItems();
		addAlertNotes();
		addIntegratedAppAuthorization();
		updateTaxRateNoneId();
	}
	
	/**
	 * Trace with rates at ids 0, 1 and 7: newId is 8, row 1 is copied to 8, references to 1 move
	 * to 8 and row 1 is deleted. Row 0 is then copied to 1, references to 0 and null references
	 * move to 1, and row 0 is deleted.
	 */
	private void updateTaxRateNoneId() throws Exception{
		ResultSet maxIdrs = target.select("SELECT MAX(id) AS maxid FROM taxrate");
		
		int newId = 1;
		// MAX over an empty table yields SQL NULL, which getInt reads as 0, so newId is then 1.
		if(maxIdrs.next()){
			newId = maxIdrs.getInt("maxid") + 1;
		}
		
		ResultSet row1 = target.select("SELECT * FROM taxrate WHERE taxrate.id = 1");
		if(row1.next()){
			// The copy is built from the row as read, so it keeps the original name while the old
			// row gets a placeholder name before the insert.
			String newRow1 = getDuplicateRow(row1, newId);
			target.update("UPDATE taxrate SET name = 'oldtaxrateforid1' WHERE taxrate.id = 1");
			target.update(newRow1);
		}
		
		// References must leave id 1 before row 0 is copied into it; otherwise they would point at
		// the rate formerly at id 0.
		updateTaxRateIdOnTables(newId, 1);
		target.delete("taxrate", 1);
		
		ResultSet row0 = target.select("SELECT * FROM taxrate WHERE taxrate.id = 0");
		if(row0.next()){
			String newRow0 = getDuplicateRow(row0,1);
			target.update("UPDATE taxrate SET name = 'oldtaxrateforid0' WHERE taxrate.id = 0");
			target.update(newRow0);
		}

		updateTaxRateIdOnTables(1, 0);
		
		// Rows with no tax reference now point at id 1, which holds the rate formerly at id 0.
		target.update("UPDATE part SET taxid = 1 WHERE taxid IS NULL");
		target.update("UPDATE product SET taxid = 1 WHERE taxid IS NULL");
		target.update("UPDATE customer SET taxrateid = 1 WHERE taxrateid IS NULL");
		target.update("UPDATE po SET taxrateid = 1 WHERE taxrateid IS NULL");
		target.update("UPDATE so SET taxrateid = 1 WHERE taxrateid IS NULL");
		target.update("UPDATE poitem SET taxid = 1 WHERE taxid IS NULL");
		target.update("UPDATE soitem SET taxid = 1 WHERE taxid IS NULL");
		target.update("UPDATE receiptitem SET taxid = 1 WHERE taxid IS NULL");
		target.update("UPDATE kititem SET taxrateid = 1 WHERE taxrateid IS NULL");

		// Row 0 is deleted only after every listed table has been moved off it.
		target.delete("taxrate", 0);
	}
	
	/**
	 * Covers the same nine reference columns that updateTaxRateNoneId fills where they are null,
	 * so a table added to one list also belongs in the other.
	 */
	private void updateTaxRateIdOnTables(int newId, int oldId) throws SQLException {

		target.update("UPDATE part SET taxid = " + newId + " WHERE taxid = " + oldId);
		target.update("UPDATE product SET taxid = " + newId + " WHERE taxid = " + oldId);
		target.update("UPDATE customer SET taxrateid = " + newId + " WHERE taxrateid = " + oldId);
		target.update("UPDATE po SET taxrateid = " + newId + " WHERE taxrateid = " + oldId);
		target.update("UPDATE so SET taxrateid = " + newId + " WHERE taxrateid = " + oldId);
		target.update("UPDATE poitem SET taxid = " + newId + " WHERE taxid = " + oldId);
		target.update("UPDATE soitem SET taxid = " + newId + " WHERE taxid = " + oldId);
		target.update("UPDATE receiptitem SET taxid = " + newId + " WHERE taxid = " + oldId);
		target.update("UPDATE kititem SET taxrateid = " + newId + " WHERE taxrateid = " + oldId);
	}
	
	/**
	 * Columns that are null are left out, so the insert gives them the table defaults, and the
	 * table name comes from the first column's metadata. Example: a row (id 1, name Tax 'A', rate
	 * 0.1) with newId 8 gives INSERT INTO taxrate (id, name, rate) VALUES (8, 'Tax ''A''', 0.1).
	 */
	protected static String getDuplicateRow(ResultSet row, int newId) throws SQLException{
		StringBuilder insertStr = new StringBuilder();
		insertStr.append("INSERT INTO ");
		insertStr.append(row.getMetaData().getTableName(1));
		insertStr.append(" (");
		StringBuilder colNames = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for(int i = 1; i <= row.getMetaData().getColumnCount(); ++i){
			String columnName = row.getMetaData().getColumnName(i);
			String value = row.getString(i);

			if(value != null){
				// colNames marks whether a column has been written yet, because null values can
				// skip the leading columns.
				if(!colNames.toString().isEmpty()){
					colNames.append(", ");
					values.append(", ");
				}
				colNames.append(columnName);
				if(columnName.equalsIgnoreCase("id")){
					values.append(newId);
				}else if(row.getMetaData().getColumnClassName(i).equals(String.class.getName()) || row.getMetaData().getColumnClassName(i).equals(Timestamp.class.getName())){
					values.append("'");
					values.append(value.replace("'", "''"));
					values.append("'");
				}else{
					values.append(value);
				}
			}
		}
		insertStr.append(colNames);
		insertStr.append(") VALUES (");
		insertStr.append(values);
		insertStr.append(")");
		return insertStr.toString();

	}
	private void addTaxToReceiptItems()throws Exception{
		DBUtil.addColumn(target, "ReceiptItem", "taxID", "INTEGER REFERENCES TaxRate(ID)");
		DBUtil.addColumn(target, "ReceiptItem", "taxRate", "DOUBLE PRECISION DEFAULT 0");

	}
	private void addTaxToPO()throws Exception{
		DBUtil.addColumn(target, "PO", "taxRateID", "INTEGER REFERENCES TaxRate(ID)");
		DBUtil.addColumn(target, "PO", "totalTax", "DOUBLE PRECISION");
		DBUtil.addColumn(target, "PO", "taxRateName", "VARCHAR(31)");
	}
	
	/**
	 * Part.taxID must exist before updateTaxRateNoneId writes it, which is why this runs earlier
	 * in doUpdateWork.
	 */
	private void addTaxCode() throws Exception{
		DBUtil.addColumn(target, "Part", "taxID", "INTEGER REFERENCES TaxRate(ID)");
		DBUtil.addColumn(target, "POItem", "taxID", "INTEGER REFERENCES TaxRate(ID)");
		DBUtil.addColumn(target, "POItem", "taxRate", "DOUBLE PRECISION DEFAULT 0");
	}
	private void addAlertNotes() throws Exception{
		DBUtil.addColumn(target, "Part", "alertNote", "VARCHAR(90)");
		DBUtil.addColumn(target, "Product", "alertNote", "VARCHAR(90)");
	}
	private void addIntegratedAppAuthorization() throws Exception {
		DBUtil.addColumn(target, "IntegratedApp", "authorized", "SMALLINT DEFAULT 0 NOT NULL");
	}
	private void giveSalesPointDropShipAccess() throws Exception {
		// DISTINCT yields one row per group, so each group with any SalesPoint% module right gets
		// one new drop-ship row per run.
		ResultSet set = target.select("SELECT distinct groupID FROM USERACCESS WHERE moduleName like 'SalesPoint%'");
		while( set.next()){
			int groupID = set.getInt(1);
			insertAccessRights(groupID, "SalesPoint-Drop Ship");
		}
	}

	private void insertAccessRights(int groupID, String name) throws Exception {
		int id = DBUtil.getNextID(target, "USERACCESS");
		// No column list is given, so the values must match the USERACCESS column order: the next
		// id, the group, the name, and then two zeros.
		StringBuilder stringBuilder = new StringBuilder("INSERT INTO USERACCESS VALUES (");
		stringBuilder.append(id);
		stringBuilder.append(", ");
		stringBuilder.append(groupID);
		stringBuilder.append(", '");
		stringBuilder.append(name);
		stringBuilder.append("', 0, 0");
		stringBuilder.append(");");
		target.insert(stringBuilder.toString());
	}
	private void addAbn() throws Exception {
		DBUtil.addColumn (target, "Company", "ABN", "VARCHAR(14)");
	}
}
