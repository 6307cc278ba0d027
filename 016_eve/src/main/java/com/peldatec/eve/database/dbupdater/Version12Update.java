/*
 * Upgrades a database from schema version 11 to version 12 in one run of update(dir). update first
 * creates new tables from schema-12.xml in the given directory and fills their lookup rows. It
 * then calls a fixed series of private steps that rename and add columns, convert old pick data
 * into the Pick/PickItem layout, move the Custom1..Custom4 columns into the new custom-field
 * tables, rebuild the country list and finally recreate views. Every step works through the
 * inherited target connection, and many of them commit as they go, so the rollback on failure
 * undoes only work done since the last commit. The order of the steps matters, because later steps
 * read rows, tags and columns that earlier steps create.
 */
package com.peldatec.eve.database.dbupdater;

import com.peldatec.eve.database.util.DBImportExport;
import com.peldatec.eve.database.util.DBUtil;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Upgrade step that reports 11 as the version it starts from and 12 as the version it produces;
 * update(String) does all of the work and returns 0 or 1.
 */
public class Version12Update extends VersionUpdate
{
	/**
	 * The Logger instance for logging information output 
	 */
	private Logger logger = Logger.getLogger(this.getClass().getName());
	
	/**
	 * Equals the literal returned by getNewVersion, which does not read this constant, so the two
	 * have to be changed together.
	 */
	public static final int DB_VERSION = 12;

	/**
	 * Program version compatible with the database changes created in this class.
	 */
	public static final String FBI_VERSION = "4.5";

	@SuppressWarnings("unused")
	private static final int MAX_LOCATIONS = 10000;

	/**
	 * Doubled quotes in a SimpleDateFormat pattern print a literal single quote, so the output is
	 * already a quoted SQL timestamp literal and can be concatenated straight into a statement;
	 * rearrangePick uses it to fill Pick.datelastmodified.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("''yyyy-MM-dd HH:mm:ss''");

	// Array of new tables to create
	private String[] tablesToCreate = {
			"IntegratedAppStatus",
			"IntegratedApp",
			"Priority",
			"PickType",
			"PickStatus",
			"PickItemStatus",
			"PickItem",
			"TagType",
			"CustomList",
			"CustomListItem",
			"CustomFieldType",
			"CustomField",
			"CustomVarChar",
			"CustomTimestamp",
			"CustomInteger",
			"CustomDecimal",
			"CustomSet",
			"ShippingImport",
			"DefaultLocation"
	};

	/**
	 * Target schema version; the literal 12 matches DB_VERSION.
	 */
	@Override
	public int getNewVersion()
	{
		return 12;
	}

	/**
	 * Program version paired with this schema, taken from FBI_VERSION.
	 */
	@Override
	public String getFBVersion()
	{
		return FBI_VERSION;
	}

	/**
	 * Schema version this update expects to find before it runs.
	 */
	@Override
	public int getOldVersion()
	{
		return 11;
	}

	boolean hasGUI = false;

	/**
	 * @param dir
	 *            - directory to load schema file from
	 * @return 0 on success, 1 on failure
	 */
	@Override
	public int update(String dir)
	{
		// All steps share this one try, so the first exception skips every remaining step, shows
		// an error dialog, rolls back and returns 1. Steps that commit on their own
		// (fixTableReference, insertCustomInfo, each moveCustom, addActiveFlag and others) have
		// already made their changes permanent by then.
		try
		{
			// The file name is appended to dir with a forward slash. For example, dir "/opt/db"
			// gives "/opt/db/schema-12.xml". Both table creation here and recreateViews read this
			// same file.
			File schemaFile = new File(dir + "/schema-12.xml");

			// Make TableReference.tableID unique
			target.update("ALTER TABLE TableReference ADD CONSTRAINT TableReferenceTableIDUnique UNIQUE (tableID)");
			// Committed at once, so the unique constraint on tableID is in force when
			// insureTableReferenceValue runs. An INSERT that repeats an existing tableID is then
			// rejected and falls through to that method's UPDATE branch.
			target.commit();

			// New tables created here
			if(!DBImportExport.tableCreate(target, schemaFile, tablesToCreate))
				throw new Exception("Error creating new tables.");

			// Inserts values to the tables created
			addIntegratedAppStatusValues();
			// Fills the Priority, PickType, PickStatus, PickItemStatus and TagType rows. The
			// DEFAULT values and REFERENCES clauses added later by alterTag and rearrangePick
			// point at these IDs, so this call has to come first.
			addSupportTableValues();
			// Registers the tableIDs that insertCustomInfo, moveOldCustomToNewCustom and
			// updateTableID write later. Its own commit keeps these rows even if a later step
			// fails.
			fixTableReference();

			// Inserts new values for WO

			alterOrderType();
			// Runs before alterTag, so any Shipping location added here also receives the location
			// tag that alterTag creates for every location.
			addDefaultLocations();

			// Adds tag types and a location tag for each location
			alterTag();

			// Assigns a sort order to each location
			alterLocationSortOrder();

			// Columns are renamed to dateLastModified/dateCreated at this point; rearrangePick and
			// later steps then address Pick's own new dateLastModified column, not these renamed
			// ones.
			alterDateLastModified();
			// Needs the type 10 tags from alterTag, because destination tags are found by joining
			// locations to tags with typeid 10. It also rewrites tableIDs in CustomValueGroup, so
			// it must run before deleteOldCustomTables drops that table.
			rearrangePick();
			// Runs after rearrangePick, which builds picks only from shipments with status 10 or
			// 20, so deleting status 40 shipments here does not remove anything it used.
			deleteCanceledShips();

			// Copies Part.DEFLOCATIONID into DefaultLocation; alterPartTable drops that column
			// next, so this step must run first.
			movePartLocations();
			alterPartTable();
			// Drops the old custom tables before the new custom-field rows are written.
			deleteOldCustomTables();
			// moveCustom creates its fields with CustomFieldTypeID 1, so the type rows inserted by
			// insertCustomInfo have to exist first.
			insertCustomInfo();
			// Reads the old CustomN columns and SysProperties, writes CustomField and
			// CustomVarChar, then drops each old column.
			moveOldCustomToNewCustom();
			addActiveFlag();
			alterVendorTable();
			addTaxableFlags();
			updateCountryID();
			// Runs after updateCountryID has set missing country IDs, and merges duplicate country
			// rows before Name becomes unique.
			updateCountryConstTable();
			updateCartonProperty();
			addSysProperties();
			updateContactTable();
			addSystemProperties();
			updateSOItemTable();
			// No-argument overload: it rewrites old tableID values in memo and watch, unlike the
			// three-argument version used inside rearrangePick.
			updateTableID();

			// Views are built last, so they are defined against the final columns and the new
			// custom tables.
			recreateViews(schemaFile);

			// Final commit for the steps that do not commit on their own, such as the column
			// renames and the pick conversion.
			target.commit();
			return 0;
		}
		catch(Exception e)
		{
			// A null parent component shows the dialog without an owner window; the message is the
			// exception text followed by a fixed help line.
			JOptionPane.showMessageDialog(null, e.getMessage() + "\n\nPlease contact technical support for help.",
					"Update Error", JOptionPane.ERROR_MESSAGE);

			e.printStackTrace();
			// Rolls back only the statements run since the most recent commit by any step.
			target.rollback();

			logger.severe(e.getMessage());
			logger.severe("There was a problem updating your database.  Please contact Acme Technical Support.");
			// A return value of 1 tells the caller the update failed, as opposed to 0 for success.
			return 1;
		}
	}

	/**
	 * Changing length of Datus column in Contact table;
	 * 
	 * @throws Exception
	 */
	private void updateContactTable() throws Exception
	{
		// Asks DBUtil to widen the Contact.Datus VARCHAR to 64 characters.
		DBUtil.increaseSizeOfVarCharField(target, "Contact", "Datus", 64);
	}

	/**
	 * Create the EmailFooter system property.
	 */
	private void addSysProperties() throws Exception
	{
		// Uses the same four columns as addSystemProperties: the key, the text value "true", and 0
		// for both ReadAllowed and WriteAllowed.
		target.insert("SysProperties", new String[]{
				"SYSKey", "SYSValue", "ReadAllowed", "WriteAllowed"
		}, new Object[]{
				"EmailFooter", "true", 0, 0
		});
	}

	/**
	 * Add taxableFlag to the ItemAdjust and AssocPriceType tables.
	 * 
	 * @throws Exception
	 */
	private void addTaxableFlags() throws Exception
	{
		// Adding the column with a DEFAULT covers rows inserted later. The UPDATE that follows
		// writes 1 into every existing row, so no current row is left without a value.
		DBUtil.addColumn(target, "ItemAdjust", "taxableFlag", "SMALLINT DEFAULT 1");
		target.update("UPDATE ItemAdjust SET taxableFlag = 1");

		// Same add-then-fill pattern for AssocPriceType.
		DBUtil.addColumn(target, "AssocPriceType", "taxableFlag", "SMALLINT DEFAULT 1");
		target.update("UPDATE AssocPriceType SET taxableFlag = 1");
	}

	/**
	 * Add default locations per LocationGroup
	 * 
	 * @throws Exception
	 */
	private void addDefaultLocations() throws Exception
	{
		// get all location groups
		ResultSet rsLocationGroups = target.select("SELECT ID FROM LocationGroup");
		// One pass per LocationGroup row; groups are handled independently.
		while(rsLocationGroups.next())
		{
			// for each group, count the shipping type locations
			int locGroupID = rsLocationGroups.getInt("ID");
			// Counts the group's locations whose TypeID is 20, the type this method gives to the
			// Shipping location it creates.
			ResultSet rsShipLoc = target.select("SELECT count(*) FROM Location WHERE LocationGroupID=" + locGroupID
					+ " AND TypeID=20");
			// An aggregate count(*) with no GROUP BY always returns exactly one row, so next() is
			// called without checking its result.
			rsShipLoc.next();
			// A group gets a new "Shipping" location with DefaultFlag 1 only when its count is 0.
			// A group that already has one or more type 20 locations is left as it is, so this
			// method adds at most one location per group.
			if(rsShipLoc.getInt(1) < 1)
			{
				// if no shipping type locations, add one
				target.insert("Location", new String[]{
						"TypeID", "Name", "Description", "DefaultFlag", "LocationGroupID"
				}, new Object[]{
						20, "Shipping", "The place where items are packaged and shipped.", 1, locGroupID
				});
			}
		}
	}

	/**
	 * Add the property "Update Carton Costs" to the system properties table with a value of
	 * true. That property will be used by a trigger that we'll add for the shipping import table.
	 * 
	 * @throws Exception
	 */
	private void updateCartonProperty() throws Exception
	{
		// The trigger below looks up this exact key text, 'Update Carton Costs', and compares its
		// value to 'true'. The two strings have to stay identical for the freight update to run.
		target.insert("SysProperties", new String[]{
				"SYSKey", "SYSValue"
		}, new Object[]{
				"Update Carton Costs", "true"
		});

		// After each insert into ShippingImport, the trigger updates the ShipCarton whose ID is
		// SHIPCARTONID. A row with CARTONVOID 'Y' gives the carton the tracking number prefixed
		// with 'VOID-'; if the property is 'true', freight is also set to 0. A non-void row stores
		// the tracking number, plus the freight amount and weight when the property is 'true'. For
		// example, inserting tracking 'X1' with void 'Y' while the property is 'true' leaves the
		// carton with 'VOID-X1' and freight 0. Last, the trigger deletes the matching import rows,
		// even when SHIPCARTONID is null.
		String query = "CREATE TRIGGER UPDATE_TRACKING_NUMS FOR SHIPPINGIMPORT "
				+ "ACTIVE AFTER INSERT AS "
				+ "DECLARE VARIABLE        track_num               VARCHAR(30); "
				+ "DECLARE VARIABLE        carton_id                 INTEGER; "
				+ "DECLARE VARIABLE        void_flag                  VARCHAR(1); "
				+ "DECLARE VARIABLE        carton_cost             NUMERIC(10,2); "
				+ "DECLARE VARIABLE        freight_cost             NUMERIC(10,2); "
				+ "DECLARE VARIABLE        track_num_void      VARCHAR(30); "
				+ "DECLARE VARIABLE        update_flag             VARCHAR(5); "
				+ "DECLARE VARIABLE        carton_weight             NUMERIC(12,5); "
				+ "BEGIN "
				+ "carton_id = NEW.SHIPCARTONID; track_num = NEW.TRACKINGNUM; carton_cost = NEW.CARTONCOST; "
				+ "void_flag = NEW.CARTONVOID; carton_weight = NEW.CARTONWEIGHT; "
				+ "SELECT FREIGHTAMOUNT FROM SHIPCARTON WHERE ID = :carton_id INTO :freight_cost; "
				+ "SELECT SYSVALUE FROM SYSPROPERTIES WHERE SYSKEY = 'Update Carton Costs' "
				+ "INTO :update_flag; "
				+ // the value returned will be true or false
				"track_num_void = 'VOID-' || track_num; "
				+ "IF (carton_id IS NOT NULL) THEN "
				+ "BEGIN "
				+ "    IF (void_flag = 'Y' AND update_flag = 'true') THEN "
				+ "        UPDATE SHIPCARTON SET TRACKINGNUM = :track_num_void, FREIGHTAMOUNT=0"
				+ "   WHERE ID = :carton_id; "
				+ "    ELSE IF (void_flag = 'Y') THEN "
				+ "        UPDATE SHIPCARTON SET TRACKINGNUM = :track_num_void "
				+ " WHERE ID = :carton_id; "
				+ "    ELSE IF (update_flag = 'true') THEN "
				+ "        UPDATE SHIPCARTON SET TRACKINGNUM = :track_num, FREIGHTAMOUNT = :carton_cost, FREIGHTWEIGHT = :carton_weight "
				+ " WHERE ID = :carton_id; "
				+ "    ELSE "
				+ "        UPDATE SHIPCARTON SET TRACKINGNUM = :track_num WHERE ID = :carton_id; "
				+ "END "
				+ "DELETE FROM SHIPPINGIMPORT WHERE TRACKINGNUM=:track_num AND CARTONVOID= :void_flag; "
				+ "END;";
		// Creating the trigger requires ShippingImport to exist; the tableCreate call at the start
		// of update provides it.
		target.update(query);
		// Grants insert on ShippingImport and update of exactly the three ShipCarton columns the
		// trigger writes, to the database user named in the statement.
		target.update("GRANT INSERT ON ShippingImport TO gone;");
		target.update("GRANT UPDATE (TrackingNum, FreightAmount, FreightWeight) ON ShipCarton TO gone;");
		// Changes only the capitalisation of one Carrier name, matched exactly; differently
		// spelled rows are not touched.
		target.update("UPDATE Carrier SET Name = 'U.S. FedEx Home Delivery' WHERE Name = 'U.S. Fedex Home Delivery'");
	}

	/**
	 * Add the values to the IntegratedAppStatus table that was just created
	 * 
	 * @throws Exception
	 */
	private void addIntegratedAppStatusValues() throws Exception
	{
		// The IDs are written explicitly rather than generated, so they are the same in every
		// database. Inserting them into a table that already holds these IDs throws and aborts the
		// update.
		target.update("INSERT INTO IntegratedAppStatus(ID, name) VALUES(1, 'Pending');");
		target.update("INSERT INTO IntegratedAppStatus(ID, name) VALUES(2, 'Accepted');");
		target.update("INSERT INTO IntegratedAppStatus(ID, name) VALUES(3, 'Declined');");
	}

	/**
	 * Add any missing records from TableReference table
	 * 
	 * @throws SQLException
	 */
	private void fixTableReference() throws SQLException
	{
		// Check for values and insure that they have the correct tableID.. if not, fix it
		insureTableReferenceValue(1, 1975209460, "Carrier", "com.peldatec.common.tables.carrier.CarrierBaseRecord");
		// Each call pairs a fixed TableReference ID with a tableID, table name and class name; ID
		// 31 is not in the list. insureTableReferenceValue either inserts the row or, if the
		// insert fails, updates the tableID of the row with that name.
		insureTableReferenceValue(2, -1559972096, "Location",
				"com.peldatec.common.tables.location.LocationBaseRecord");
		insureTableReferenceValue(3, -1613206600, "LocationGroup",
				"com.peldatec.common.tables.locationgroup.LocationGroupBaseRecord");
		insureTableReferenceValue(4, 258481720, "Tag", "com.peldatec.common.tables.tag.TagBaseRecord");
		insureTableReferenceValue(5, 245157248, "AccountGroup",
				"com.peldatec.common.tables.accountgroup.AccountGroupBaseRecord");
		insureTableReferenceValue(6, 322343754, "BOMItem", "com.peldatec.common.tables.bomitem.BOMItemBaseRecord");
		insureTableReferenceValue(7, -776196226, "Company", "com.peldatec.common.tables.company.CompanyBaseRecord");
		insureTableReferenceValue(8, 2142022944, "Customer",
				"com.peldatec.common.tables.customer.CustomerBaseRecord");
		insureTableReferenceValue(9, -2003201472, "Part", "com.peldatec.common.tables.part.PartBaseRecord");
		insureTableReferenceValue(10, -195330016, "PartCategory",
				"com.peldatec.common.tables.partcategory.PartCategoryBaseRecord");
		insureTableReferenceValue(11, 397076832, "PO", "com.peldatec.common.tables.po.POBaseRecord");
		insureTableReferenceValue(12, -1200586080, "POItem",
				"com.peldatec.common.tables.poitem.POItemBaseRecord");
		insureTableReferenceValue(13, 97022306, "Product",
				"com.peldatec.common.tables.product.ProductBaseRecord");
		insureTableReferenceValue(14, -2001398668, "Receipt",
				"com.peldatec.common.tables.receipt.ReceiptBaseRecord");
		insureTableReferenceValue(15, 1043403126, "ReceiptDetail",
				"om.evnt.common.tables.receiptdetail.ReceiptDetailBaseRecord");
		insureTableReferenceValue(16, -2018340896, "Ship",
				"com.peldatec.common.tables.ship.ShipBaseRecord");
		insureTableReferenceValue(17, 1555030112, "ShipItem",
				"com.peldatec.common.tables.shipitem.ShipItemBaseRecord");
		insureTableReferenceValue(18, 1012013120, "SO", "com.peldatec.common.tables.so.SOBaseRecord");
		insureTableReferenceValue(19, 1002104832, "SOItem",
				"com.peldatec.common.tables.soitem.SOItemBaseRecord");
		insureTableReferenceValue(20, -850561568, "Vendor",
				"com.peldatec.common.tables.vendor.VendorBaseRecord");
		insureTableReferenceValue(21, -104438700, "SysUser",
				"com.peldatec.common.tables.sysusergroup.SysUserBaseRecord");
		insureTableReferenceValue(22, -1426569332, "UserGroup",
				"com.peldatec.common.tables.usergroup.UserGroupBaseRecord");
		insureTableReferenceValue(23, -1031383360, "WO", "com.peldatec.common.tables.wo.WOBaseRecord");
		insureTableReferenceValue(24, 1682600224, "Category",
				"com.peldatec.common.tables.category.CategoryBaseRecord");
		insureTableReferenceValue(25, -1168447834, "CategoryGroup",
				"com.peldatec.common.tables.categorygroup.CategoryGroupBaseRecord");
		insureTableReferenceValue(26, 589007520, "PartTree",
				"com.peldatec.common.tables.parttree.PartTreeBaseRecord");
		insureTableReferenceValue(27, -731498336, "PartToTree",
				"com.peldatec.common.tables.parttotree.PartToTreeBaseRecord");
		insureTableReferenceValue(28, -1326267074, "ProductTree",
				"com.peldatec.common.tables.producttree.ProductTreeBaseRecord");
		insureTableReferenceValue(29, -24755884, "ProductToTree",
				"com.peldatec.common.tables.producttotree.ProductToTreeBaseRecord");
		insureTableReferenceValue(30, -355941248, "WOItem",
				"com.peldatec.common.tables.woitem.WOItemBaseRecord");
		insureTableReferenceValue(32, 1280345280, "WOPickDetail",
				"com.peldatec.common.tables.wopickdetail.WOPickDetailBaseRecord");
		insureTableReferenceValue(33, -875533340, "CustomDecimal",
				"com.peldatec.common.tables.customdecimal.CustomDecimalBaseRecord");
		insureTableReferenceValue(34, -189346690, "CustomInteger",
				"com.peldatec.common.tables.custominteger.CustomIntegerBaseRecord");
		insureTableReferenceValue(35, 1604211950, "CustomTimestamp",
				"com.peldatec.common.tables.customtimestamp.CustomTimestampBaseRecord");
		insureTableReferenceValue(36, -1170799524, "CustomVarChar",
				"com.peldatec.common.tables.customvarchar.CustomVarCharBaseRecord");
		insureTableReferenceValue(37, -679454959, "CustomSet",
				"com.peldatec.common.tables.customvarchar.CustomSetBaseRecord");

		// Makes these rows permanent immediately, so a failure in a later step does not undo them.
		target.commit();
	}

	/**
	 * Inserts value to TableReference table if it isn't already in table, otherwise updates its tableID
	 * 
	 * @param id
	 * @param tableID
	 * @param tableRefName
	 * @param className
	 */
	private void insureTableReferenceValue(int id, int tableID, String tableRefName, String className)
	{
		// Tries an INSERT first. Any SQLException, such as an existing ID or a tableID already
		// used under the unique constraint, switches to updating the tableID of the row with the
		// same tableRefName. For example, if a 'Part' row already exists, the insert fails and
		// that row's tableID is set to the given value. Its ID and className are left unchanged.
		try
		{
			target.update("INSERT INTO TableReference(ID, tableID, tableRefName, className) VALUES("
					+ id + ", " + tableID + ", '" + tableRefName + "', '" + className + "');");
		}
		catch(SQLException e)
		{
			try
			{
				// A failure of this fallback UPDATE is caught and ignored as well, so this method
				// never throws and the update continues.
				target.update("UPDATE TableReference set tableID = " + tableID
						+ " WHERE tableRefName = '" + tableRefName + "'");
			}
			catch(SQLException e2)
			{

			}
		}
	}

	/**
	 * Add the values to the Priority, PickType, PickStatus, PickItemStatus and TagType tables that
	 * were just created
	 * 
	 * @throws Exception
	 */
	private void addSupportTableValues() throws Exception
	{
		// Priority IDs go up in steps of 10; the Pick.priority column added in rearrangePick
		// defaults to 30, the '3-Normal' row.
		target.update("INSERT INTO Priority(ID, name) VALUES(10, '1-Highest');");
		target.update("INSERT INTO Priority(ID, name) VALUES(20, '2-High');");
		target.update("INSERT INTO Priority(ID, name) VALUES(30, '3-Normal');");
		target.update("INSERT INTO Priority(ID, name) VALUES(40, '4-Low');");
		target.update("INSERT INTO Priority(ID, name) VALUES(50, '5-Lowest');");

		// rearrangePick always writes typeID 10 ('Pick') for the picks it converts or creates.
		target.update("INSERT INTO PickType(ID, name) VALUES(10, 'Pick');");
		target.update("INSERT INTO PickType(ID, name) VALUES(20, 'Putaway');");
		target.update("INSERT INTO PickType(ID, name) VALUES(30, 'Move');");

		// rearrangePick writes status 20 for converted picks, 10 for picks made for open orders,
		// and 40 for picks made from shipments.
		target.update("INSERT INTO PickStatus(ID, name) VALUES(10, 'Entered');");
		target.update("INSERT INTO PickStatus(ID, name) VALUES(20, 'Committed');");
		target.update("INSERT INTO PickStatus(ID, name) VALUES(30, 'Started');");
		target.update("INSERT INTO PickStatus(ID, name) VALUES(40, 'Finished');");

		// The IDs leave gaps (25 and 45 fall between tens); rearrangePick writes pick item
		// statuses 10, 20 and 50.
		target.update("INSERT INTO PickItemStatus(ID, name) VALUES(10, 'Open');");
		target.update("INSERT INTO PickItemStatus(ID, name) VALUES(20, 'Set');");
		target.update("INSERT INTO PickItemStatus(ID, name) VALUES(25, 'Short');");
		target.update("INSERT INTO PickItemStatus(ID, name) VALUES(30, 'Hold');");
		target.update("INSERT INTO PickItemStatus(ID, name) VALUES(40, 'Picked');");
		target.update("INSERT INTO PickItemStatus(ID, name) VALUES(45, 'Awaiting Finish');");
		target.update("INSERT INTO PickItemStatus(ID, name) VALUES(50, 'Finished');");

		// Type 10 marks the one tag per location created in alterTag and is the tag type every
		// destination-tag query joins on; 30 is the default given to existing tags.
		target.update("INSERT INTO TagType(ID, name) VALUES(10, 'Location');");
		target.update("INSERT INTO TagType(ID, name) VALUES(20, 'Parent');");
		target.update("INSERT INTO TagType(ID, name) VALUES(30, 'Child');");
		target.update("INSERT INTO TagType(ID, name) VALUES(40, 'Virtual');");
	}

	/**
	 * Add the field for tag type to the table, mark all existing tags as child tags and create a
	 * location tag for each location.
	 * 
	 * @throws Exception
	 */
	private void alterTag() throws Exception
	{
		// Alter the Tag table to have a type column and an index on that column
		DBUtil
				.addColumn(target, "Tag", "typeID",
						"INTEGER DEFAULT 30 NOT NULL REFERENCES TagType(ID)");
		// Indexes the new typeID column. The NOT NULL DEFAULT 30 on the column, together with the
		// UPDATE below, gives every existing tag type 30.
		DBUtil.createIndex(target, "TagTypeIndx", "Tag", "typeID");
		// Alter the Tag table to have a dateLastModified column
		DBUtil.addColumn(target, "Tag", "dateLastModified", "TIMESTAMP DEFAULT null");

		// Insert values to the typeID column
		target.update("Update Tag SET typeID = 30");

		// Create a location tag for every current location, then clear its part and quantities
		int startNum = 1;
		// MAX over the whole table returns one row even when Tag is empty; getInt then reads the
		// NULL as 0, so numbering starts at 1. Otherwise new tags continue after the highest
		// number; for example, a maximum of 250 gives 251, 252 and so on.
		ResultSet tagNum = target.select("SELECT MAX(tag.num) AS tagNum FROM tag");
		if(tagNum.next())
			startNum = tagNum.getInt("tagNum");
		// The first part with an ID above 0 found by the query, or 1 if there is none, is used
		// only while inserting; the UPDATE after each insert resets the tag's part and quantities
		// to 0.
		int tempPartID = 1;
		ResultSet partList = target.select("SELECT part.id AS partID FROM part WHERE part.id > 0");
		if(partList.next())
			tempPartID = partList.getInt("partID");
		// Every location gets exactly one new tag of type 10, including Shipping locations added
		// by addDefaultLocations.
		ResultSet rs = target.select("SELECT location.id AS locID FROM location");
		while(rs.next())
		{
			// Incremented before the insert, so each tag gets a number one above the previous one.
			startNum++;
			int locID = rs.getInt("locID");
			// The value returned by insert is used as the new tag's ID in the UPDATE that follows.
			int tempID = target
					.insert("Tag", new String[]{
							"num", "partID", "typeid", "locationid", "Qty", "qtyCommitted",
							"datecreated"
					}, new Object[]{
							startNum, tempPartID, 10, locID, 1, 1, Calendar.getInstance().getTime()
					});
			// Clears the placeholder part ID and the quantities of 1 used for the insert, leaving
			// an empty location tag.
			target.update("UPDATE Tag SET partID = 0, Qty = 0, qtyCommitted = 0 WHERE id = "
					+ tempID);
		}
	}

	/**
	 * Add a 'None' order type, move shipments off order type 30 and rename order type 30 to WO.
	 * 
	 * @throws Exception
	 */
	private void alterOrderType() throws Exception
	{
		// ID 1 is inserted under a provisional name before the four UPDATEs point rows at it. It
		// is renamed to 'None' only after type 30 has been renamed to 'WO'.
		target.update("INSERT INTO OrderType(ID, name) VALUES(1, 'None1');");

		// Moves every Ship, ShipCarton, ShipItem and Post row off order type 30 before that type
		// is renamed.
		target.update("UPDATE Ship SET OrderTypeID = 1 WHERE OrderTypeID = 30");
		target.update("UPDATE Shipcarton SET OrderTypeID = 1 WHERE OrderTypeID = 30");
		target.update("UPDATE ShipItem SET OrderTypeID = 1 WHERE OrderTypeID = 30");
		target.update("UPDATE Post SET OrderTypeID = 1 WHERE OrderTypeID = 30");

		target.update("UPDATE OrderType SET Name = 'WO' WHERE id = 30");
		target.update("UPDATE OrderType SET Name = 'None' WHERE id = 1");
	}

	/**
	 * unique sort order for each location
	 * 
	 * @throws Exception
	 */
	private void alterLocationSortOrder() throws Exception
	{
		// One pass per location group, so each group numbers its locations separately.
		ResultSet rs = target.select("SELECT locationgroup.id AS locGID FROM locationgroup");
		while(rs.next())
		{
			int locGID = rs.getInt("locGID");
			// Ordering by name makes alphabetical order decide each location's position inside its
			// group's block.
			ResultSet rs2 = target
					.select("SELECT location.id AS locID FROM "
							+ "location WHERE location.locationgroupid = " + locGID
							+ " ORDER BY location.name");

			// The counter restarts at 0 for each group, so the first location in each group gets
			// counter value 1.
			int sortOrder = 0;
			while(rs2.next())
			{
				// Sort orders stay inside a group's block of 10000 only while the group has at
				// most 9999 locations.
				sortOrder += 1;
				int locID = rs2.getInt("locID");
				// sort order =
				// locgid * common divisor (i.e. 10,000) + incremented counter
				// 1: 10001 10002 10003 10004
				// 2: 20001 20002 20003 20004
				// 4: 40001 40002 40003
				target.update("UPDATE location SET sortorder = " + ((locGID * 10000) + sortOrder)
						+ " WHERE location.id = " + locID);
			}
		}

	}
	/**
	 * Rename the date columns to dateLastModified and dateCreated
	 */
	private void alterDateLastModified() throws Exception
	{
		// Edit dateLastChanged to dateLastModified
		target.update("ALTER TABLE Part ALTER dateLastChanged TO dateLastModified;");
		// ALTER TABLE ... ALTER column TO newname renames a column in place and keeps its data.
		// Each statement throws if the table has no column with the old name, which aborts the
		// whole update.
		target.update("ALTER TABLE Company ALTER dateLastChanged TO dateLastModified;");
		target.update("ALTER TABLE Vendor ALTER dateLastChanged TO dateLastModified;");
		target.update("ALTER TABLE PO ALTER dateLastChanged TO dateLastModified;");
		target.update("ALTER TABLE SO ALTER dateLastChanged TO dateLastModified;");

		// Edit TimeModified to dateLastModified
		target.update("ALTER TABLE QBClass ALTER timeModified TO dateLastModified;");
		// Same rename, for tables whose old column was called timeModified.
		target.update("ALTER TABLE PaymentTerms ALTER timeModified TO dateLastModified;");
		target.update("ALTER TABLE ASAccount ALTER timeModified TO dateLastModified;");
		target.update("ALTER TABLE Product ALTER timeModified TO dateLastModified;");
		target.update("ALTER TABLE Taxrate ALTER timeModified TO dateLastModified;");
		target.update("ALTER TABLE Customer ALTER timeModified TO dateLastModified;");

		// Edit timeCreated to dateCreated
		target.update("ALTER TABLE QBClass ALTER timeCreated TO dateCreated;");
		// timeCreated becomes dateCreated in the same six tables.
		target.update("ALTER TABLE PaymentTerms ALTER timeCreated TO dateCreated;");
		target.update("ALTER TABLE ASAccount ALTER timeCreated TO dateCreated;");
		target.update("ALTER TABLE Product ALTER timeCreated TO dateCreated;");
		target.update("ALTER TABLE Taxrate ALTER timeCreated TO dateCreated;");
		target.update("ALTER TABLE Customer ALTER timeCreated TO dateCreated;");
	}

	/**
	 * Delete the ships that have the status of Canceled, along with their items and cartons
	 * 
	 * @throws Exception
	 */
	private void deleteCanceledShips() throws Exception
	{
		// Ship items and cartons of status 40 shipments are deleted before the shipments
		// themselves, and the shipments before their status row, so nothing deleted is still
		// referenced by a remaining row.
		target.update("DELETE FROM shipitem WHERE shipitem.shipid IN "
				+ "(SELECT ship.id FROM ship WHERE ship.statusid = 40);");
		target.update("DELETE FROM shipcarton WHERE shipcarton.shipid IN "
				+ "(SELECT ship.id FROM ship WHERE ship.statusid = 40);");
		target.update("DELETE FROM ship WHERE ship.statusid = 40;");
		// Removes the ShipStatus row with ID 40 through the connection's delete-by-ID call.
		target.delete("ShipStatus", 40);
	}

	/**
	 * Add the new fields to the Pick table, move existing picks and pick details to the new pick
	 * tables, and create picks for open orders and open shipments.
	 * 
	 * @throws Exception
	 */
	private void rearrangePick() throws Exception
	{
		// Same quoted pattern as the static format, so df.format output can be pasted into SQL as
		// a literal.
		SimpleDateFormat df = new SimpleDateFormat("''yyyy-MM-dd HH:mm:ss''");

		// Alter the Pick table to have the new fields
		DBUtil.addColumn(target, "Pick", "num", "VARCHAR(20) NOT NULL UNIQUE");
		// Indexes the new num column. Converted picks get a value for it in the loop below, and
		// picks whose order cannot be found are deleted.
		DBUtil.createIndex(target, "PickNumIndx", "Pick", "num");
		// typeID and statusID both default to 10, which is 'Pick' in PickType and 'Entered' in
		// PickStatus, as inserted by addSupportTableValues.
		DBUtil.addColumn(target, "Pick", "typeID", "INTEGER DEFAULT 10 REFERENCES PickType(ID)");
		DBUtil.createIndex(target, "PickTypeIndx", "Pick", "typeID");
		DBUtil.addColumn(target, "Pick", "statusID", "INTEGER DEFAULT 10 REFERENCES PickStatus(ID)");
		DBUtil.createIndex(target, "PickStatusIndx", "Pick", "statusID");
		DBUtil.addColumn(target, "Pick", "dateLastModified", "TIMESTAMP DEFAULT null");
		DBUtil.addColumn(target, "Pick", "dateStarted", "TIMESTAMP DEFAULT null");
		DBUtil.addColumn(target, "Pick", "dateFinished", "TIMESTAMP DEFAULT null");
		DBUtil.addColumn(target, "Pick", "dateScheduled", "TIMESTAMP DEFAULT null");
		// A new pick defaults to user 1 and priority 30 ('3-Normal').
		DBUtil.addColumn(target, "Pick", "userID", "INTEGER DEFAULT 1 REFERENCES SysUser(ID)");
		DBUtil.addColumn(target, "Pick", "priority",
				"INTEGER DEFAULT 30 NOT NULL REFERENCES Priority(ID)");
		// locationGroupID has no default. The loop below sets it for every old pick it keeps and
		// deletes every pick for which no group is found.
		DBUtil.addColumn(target, "Pick", "locationGroupID",
				"INTEGER NOT NULL REFERENCES LocationGroup(ID)");

		// Convert the existing picks to the new fields
		ResultSet rs = target.select("SELECT * FROM pick");
		// Each old pick points at an SO or a PO; when both IDs are positive, the SO branch wins.
		while(rs.next())
		{
			int pickID = rs.getInt("ID");
			int poID = rs.getInt("POID");
			int soID = rs.getInt("SOID");
			// id and type become each pick item's orderID and orderTypeID: 20 with the SO ID, 10
			// with the PO ID.
			int id = 0;
			int type = 1;

			int destTagID = 0;
			String pickNum = "";
			// Defaults to the current time and is replaced by the order's dateFirstShip, which can
			// be null.
			Date dateScheduled = new java.util.Date();
			int lgID = 0;
			if(soID > 0)
			{
				id = soID;
				type = 20;
				// Finds type 10 tags on locations of the SO's location group whose location type
				// is above 10. Rows are sorted ascending by location type, then defaultflag, and
				// only the first row's tag is used.
				ResultSet rsLoc = target
						.select("SELECT tag.id AS destTagID "
								+ "FROM so INNER JOIN location ON "
								+ "((so.locationgroupid = location.locationgroupid) "
								+ "AND (location.typeid > 10)) "
								+ "INNER JOIN tag ON ((tag.locationid = location.id) "
								+ "AND (tag.typeid = 10)) WHERE "
								+ "(so.id = " + id + ") GROUP BY location.id, location.typeid, "
								+ "location.defaultflag, tag.id ORDER BY location.typeid, "
								+ "location.defaultflag");
				if(rsLoc.next())
					destTagID = rsLoc.getInt("destTagID");
				ResultSet rsOrder = target
						.select("SELECT so.num AS num, so.dateFirstShip AS dateScheduled, "
								+ "so.locationGroupID AS lgID FROM so WHERE so.id = " + soID);
				// The pick number is the order number with an "S" prefix; for example, SO num
				// "1042" gives "S1042".
				if(rsOrder.next())
				{
					pickNum = "S" + rsOrder.getString("num");
					// getDate returns null for a null dateFirstShip; the UPDATE below then writes
					// SQL null.
					dateScheduled = rsOrder.getDate("dateScheduled");
					lgID = rsOrder.getInt("lgID");
				}
			}
			else if(poID > 0)
			{
				id = poID;
				type = 10;
				ResultSet rsLoc = target
						.select("SELECT tag.id AS destTagID FROM po INNER JOIN location "
								+ "ON ((po.locationgroupid = location.locationgroupid) "
								+ "AND (location.typeid > 10)) INNER JOIN tag "
								+ "ON ((tag.locationid = location.id) AND (tag.typeid = 10)) "
								+ "WHERE (po.id = " + id + ") GROUP BY location.id, "
								+ "location.typeid, location.defaultflag, tag.id ORDER BY "
								+ "location.typeid, location.defaultflag");
				// Same destination rule as the SO branch, applied to the PO's location group.
				if(rsLoc.next())
					destTagID = rsLoc.getInt("destTagID");
				ResultSet rsOrder = target
						.select("SELECT po.num AS num, po.locationGroupID AS lgID, "
								+ "po.dateFirstShip AS dateScheduled FROM po "
								+ "WHERE po.id = " + poID);
				if(rsOrder.next())
				{
					// PO picks use a "P" prefix, for example "P77".
					pickNum = "P" + rsOrder.getString("num");
					dateScheduled = rsOrder.getDate("dateScheduled");
					lgID = rsOrder.getInt("lgID");
				}
			}
			// lgID stays 0 when neither order ID is positive, when the order row is missing, or
			// when the order has no location group. The pick and its details are then deleted
			// rather than converted.
			if(lgID <= 0)
			{ // Orphaned pick
				target.update("DELETE FROM pickdetail WHERE pickdetail.pickid = " + pickID);
				target.update("DELETE FROM pick WHERE pick.id = " + pickID);
			}
			else
			{
				// If the order's group has no suitable tag, any type 10 tag in the database is
				// taken, using the same ordering without the group filter.
				if(destTagID <= 0)
				{
					ResultSet rsLoc = target
							.select("SELECT tag.id AS destTagID FROM location INNER "
									+ "JOIN tag ON ((tag.locationid = location.id) AND "
									+ "(tag.typeid = 10)) GROUP BY location.id, location.typeid, "
									+ "location.defaultflag, tag.id ORDER BY location.typeid, "
									+ "location.defaultflag");
					if(rsLoc.next())
						destTagID = rsLoc.getInt("destTagID");
				}
				// An empty number is replaced by the pick's own ID as text (pick 57 gives "57"),
				// so the NOT NULL UNIQUE num column gets a value.
				if(pickNum.length() < 1)
					pickNum += pickID;
				// Single quotes in the number are doubled to keep the SQL literal intact. The pick
				// is marked Committed (20), started now, with user 1 and priority 30.
				target.update("UPDATE Pick "
						+ "SET num = '" + pickNum.replace("'", "''") + "', typeID = 10, statusID = 20, "
						+ "dateScheduled = " + (dateScheduled == null ? "null" : df.format(dateScheduled)) + ", "
						+ "dateStarted = " + df.format(Calendar.getInstance().getTime())
						+ ", userid = 1, "
						+ "priority = 30, locationGroupID = " + lgID + " WHERE ID=" + pickID);
				// Move the old pickdetail to pickitem
				ResultSet rs2 = target.select("SELECT * FROM pickdetail WHERE pickdetail.pickid = "
						+ pickID);
				// Each old pickdetail row becomes one pickitem with the same ID and status 20
				// ('Set'). The new row takes the destination tag found above, the order type and
				// ID, the old itemID as orderItemID, and slot 1.
				while(rs2.next())
				{
					int oldID = rs2.getInt("id");
					int partID = rs2.getInt("partID");
					int tagID = rs2.getInt("tagID");
					double qty = rs2.getDouble("qty");
					int uomID = rs2.getInt("uomID");
					int itemID = rs2.getInt("itemID");
					target.insert(
							"pickitem",
							new String[]{
									"id", "statusID", "pickID", "partID", "tagID", "qty", "UOMID",
									"destTagID", "orderTypeID", "orderID", "orderItemID", "slotNum"
							},
							new Object[]{
									oldID, 20, pickID, partID, tagID, qty, uomID, destTagID, type,
									id, itemID, 1
							});
				}
			}
		}

		// Set the generator to the highest pickitem ID already used
		ResultSet rsGen = target.select("SELECT MAX(id) AS maxID FROM pickitem");
		// Pick items were copied with explicit IDs, so the genpickitemID generator is moved to the
		// highest one; for example, a maximum of 300 makes the next value drawn 301. With no pick
		// items, MAX is NULL, getInt returns 0 and the generator is set to 0.
		if(rsGen.next())
		{
			int genID = rsGen.getInt("maxID");
			target.update("SET GENERATOR genpickitemID TO " + genID);
		}

		// PickDetail is dropped only after all of its rows have been copied above.
		DBUtil.deleteTable(target, "PickDetail");

		// Delete old columns
		DBUtil.deleteColumn(target, "Pick", "POID");
		// The SOID and POID columns are dropped after the conversion loop that read them.
		DBUtil.deleteColumn(target, "Pick", "SOID");

		// Create picks for open SOs and POs that have none yet
		String soPicks = "SELECT DISTINCT so.id AS soID, so.num AS soNum, "
				+ "so.dateFirstShip AS dateScheduled, so.dateissued AS dateissued, "
				+ "so.locationGroupID AS lgID "
				+ "FROM so INNER JOIN soitem ON (so.id = soitem.soid) "
				+ "INNER JOIN product ON (soitem.productid = product.id) "
				+ "INNER JOIN part ON (product.partid = part.id) "
				+ "LEFT OUTER JOIN pickitem ON ((so.id = pickitem.orderid) "
				+ "AND (pickitem.ordertypeid = 20)) "
				+ "WHERE (so.statusid > 10) AND (soitem.typeid = 10) "
				+ "AND (part.typeid IN (10, 30)) AND "
				+ "NOT ((soitem.statusid <> 10) AND NOT "
				+ "((soitem.statusid >= 14) AND (soitem.statusid < 40))) "
				+ "AND (pickitem.id is null)";
		// The query selects SOs with status above 10 that have at least one line with soitem type
		// 10, part type 10 or 30, and item status either 10 or from 14 up to below 40. The LEFT
		// JOIN with "pickitem.id is null" keeps only orders with no pick item of order type 20
		// yet.
		ResultSet soPickRS = target.select(soPicks);
		while(soPickRS.next())
		{
			String dateIssued = soPickRS.getString("dateissued");
			String dateScheduled = soPickRS.getString("dateScheduled");
			int soID = soPickRS.getInt("soID");
			String soNum = soPickRS.getString("soNum");
			int lgID = soPickRS.getInt("lgID");
			// Each such order gets one new pick: status 10 ('Entered'), priority 30, the SO's
			// number with an "S" prefix, and the order's issue and first-ship dates passed through
			// as strings.
			int pickID = target.insert("pick", new String[]{
					"num", "datecreated", "datescheduled", "typeid", "statusid", "priority",
					"locationGroupID"
			}, new Object[]{
					"S" + soNum, dateIssued, dateScheduled, 10, 10, 30, lgID
			});
			// The destination tag is chosen as for converted picks: first a type 10 tag in the
			// order's location group, then any type 10 tag.
			int destTagID = 0;
			ResultSet rsLoc = target
					.select("SELECT tag.id AS destTagID FROM so INNER JOIN location "
							+ "ON ((so.locationgroupid = location.locationgroupid) "
							+ "AND (location.typeid > 10)) INNER JOIN tag "
							+ "ON ((tag.locationid = location.id) AND "
							+ "(tag.typeid = 10)) WHERE (so.id = "
							+ soID
							+ ") GROUP BY "
							+ "location.id, location.typeid, location.defaultflag, tag.id "
							+ "ORDER BY location.typeid, location.defaultflag");
			if(rsLoc.next())
				destTagID = rsLoc.getInt("destTagID");
			if(destTagID <= 0)
			{
				ResultSet rsLoc2 = target
						.select("SELECT tag.id AS destTagID FROM location INNER JOIN tag "
								+ "ON ((tag.locationid = location.id) AND "
								+ "(tag.typeid = 10)) GROUP BY location.id, location.typeid, "
								+ "location.defaultflag, tag.id ORDER BY location.typeid, "
								+ "location.defaultflag");
				if(rsLoc2.next())
					destTagID = rsLoc2.getInt("destTagID");
			}
			// The open quantity is qty to fulfill minus fulfilled minus picked; for example, 10 -
			// 4 - 2 = 4. This query reads every line of the SO, not only the lines that qualified
			// the order above.
			ResultSet soItemPickRS = target
					.select("SELECT soitem.id AS itemID, (soitem.qtytofulfill - soitem.qtyfulfilled - "
							+ "soitem.qtypicked) AS qty, soitem.uomid AS uomID, product.partid AS partID "
							+ "FROM soitem INNER JOIN product ON (soitem.productid = product.id) "
							+ "WHERE soitem.soid = " + soID);
			while(soItemPickRS.next())
			{
				int itemID = soItemPickRS.getInt("itemID");
				double qty = soItemPickRS.getDouble("qty");
				int uomID = soItemPickRS.getInt("uomID");
				int partID = soItemPickRS.getInt("partID");
				// SO lines with nothing left to pick (to fulfill minus fulfilled minus picked at
				// or below 0) are skipped, as in the PO loop below.
				if(qty > 0)
					target.insert(
							"pickitem",
							new String[]{
									"statusID", "pickID", "partID", "qty", "UOMID", "destTagID",
									"orderTypeID", "orderID", "orderItemID", "slotNum"
							},
							new Object[]{
									10, pickID, partID, qty, uomID, destTagID, 20, soID, itemID, 1
							});
			}
		}

		// Same idea for POs: status above 10, poitem type 20, part type 10 or 30, item status 10,
		// 20 or 30, and no pick item of order type 10 yet.
		String poPicks = "SELECT DISTINCT po.id AS poID, po.num AS poNum, "
				+ "po.dateFirstShip AS dateScheduled, po.dateissued AS dateissued, "
				+ "po.locationGroupID AS lgID "
				+ "FROM po INNER JOIN poitem ON (poitem.poid = po.id) "
				+ "INNER JOIN part ON (part.id = poitem.partid) "
				+ "LEFT OUTER JOIN pickitem ON ((pickitem.orderid = po.id) "
				+ "AND (pickitem.ordertypeid = 10))  "
				+ "WHERE (poitem.typeID = 20) AND (po.statusid > 10) "
				+ "AND (part.typeid in (10,30)) " + "AND (poitem.statusid IN (10, 20, 30)) "
				+ "AND (pickitem.id is null)";
		ResultSet poPickRS = target.select(poPicks);
		while(poPickRS.next())
		{
			String dateIssued = poPickRS.getString("dateissued");
			String dateScheduled = poPickRS.getString("dateScheduled");
			int poID = poPickRS.getInt("poID");
			String poNum = poPickRS.getString("poNum");
			int lgID = poPickRS.getInt("lgID");
			// PO picks are numbered with a "P" prefix and start as status 10 with priority 30.
			int pickID = target.insert("pick", new String[]{
					"num", "datecreated", "dateScheduled", "typeid", "statusid", "priority",
					"locationGroupID"
			}, new Object[]{
					"P" + poNum, dateIssued, dateScheduled, 10, 10, 30, lgID
			});
			// Destination tag lookup against the PO's location group, with the same fallback to
			// any type 10 tag.
			int destTagID = 0;
			ResultSet rsLoc = target.select("SELECT tag.id AS destTagID "
					+ "FROM po INNER JOIN location ON ((po.locationgroupid = location.locationgroupid) "
					+ "AND (location.typeid > 10)) "
					+ "INNER JOIN tag ON ((tag.locationid = location.id) "
					+ "AND (tag.typeid = 10)) WHERE (po.id = " + poID + ") GROUP BY location.id, "
					+ "location.typeid, location.defaultflag, tag.id ORDER BY location.typeid, "
					+ "location.defaultflag");
			if(rsLoc.next())
				destTagID = rsLoc.getInt("destTagID");
			if(destTagID <= 0)
			{
				ResultSet rsLoc2 = target
						.select("SELECT tag.id AS destTagID FROM location INNER JOIN tag "
								+ "ON ((tag.locationid = location.id) AND (tag.typeid = 10)) "
								+ "GROUP BY location.id, location.typeid, location.defaultflag, "
								+ "tag.id ORDER BY location.typeid, location.defaultflag");
				if(rsLoc2.next())
					destTagID = rsLoc2.getInt("destTagID");
			}
			// Same open-quantity formula; the part comes straight from poitem, with no product
			// join.
			ResultSet poItemPickRS = target.select("SELECT poitem.id AS itemID, "
					+ "(poitem.qtytofulfill - poitem.qtyfulfilled - poitem.qtypicked) AS qty, "
					+ "poitem.uomid AS uomID, poitem.partid AS partID "
					+ "FROM poitem WHERE poitem.poid = " + poID);
			while(poItemPickRS.next())
			{
				int itemID = poItemPickRS.getInt("itemID");
				double qty = poItemPickRS.getDouble("qty");
				int uomID = poItemPickRS.getInt("uomID");
				int partID = poItemPickRS.getInt("partID");
				// PO lines with nothing left to pick (qty at or below 0) get no pick item.
				if(qty > 0)
				target.insert(
						"pickitem",
						new String[]{
								"statusID", "pickID", "partID", "qty", "UOMID", "destTagID",
								"orderTypeID", "orderID", "orderItemID", "slotNum"
						},
						new Object[]{
								10, pickID, partID, qty, uomID, destTagID, 10, poID, itemID, 1
						});
			}

		}

		// Insure that all old records have a dateLastModified
		target.update("UPDATE pick SET datelastmodified = "
				+ format.format(Calendar.getInstance().getTime())
				+ " WHERE (pick.datelastmodified IS NULL)");

		// Create finished picks and pick items for shipments with status 10 or 20
		ResultSet rsFP = target
				.select("SELECT ship.id AS ShipID, ship.ordertypeid AS OrderTypeID, "
						+ "ship.orderid AS OrderID, so.num AS SONum, po.num AS PONum, "
						+ "so.datefirstship AS SODateScheduled, po.datefirstship AS "
						+ "PODateScheduled, so.locationgroupid AS SOLGID, "
						+ "po.locationgroupid AS POLGID "
						+ "FROM ship LEFT OUTER JOIN so ON (ship.orderid = so.id) "
						+ "LEFT OUTER JOIN po ON (ship.orderid = po.id)"
						+ "WHERE (ship.statusid = 10 OR ship.statusid = 20)");
		// Counts every shipment row returned, including ones whose order type gets no pick. It is
		// appended to the pick number, so several shipments for the same order get distinct
		// numbers; for example, the third row for PO "77" gives "P77-3".
		int i = 0;
		while(rsFP.next())
		{
			i++;
			// store all current data
			int shipID = rsFP.getInt("ShipID");
			// Only order types 10 and 20 create picks; shipments with any other type, such as 1
			// after alterOrderType, are skipped but still advance i.
			int orderTypeID = rsFP.getInt("OrderTypeID");
			int orderID = rsFP.getInt("OrderID");
			String soNum = rsFP.getString("SONum");
			// poNum may be null
			String poNum = rsFP.getString("PONum");
			// Both the SO and the PO columns are read, because the two LEFT JOINs match on the
			// same orderid; the branch below decides which set is used.
			Date soDS = rsFP.getDate("SODateScheduled");
			Date poDS = rsFP.getDate("PODateScheduled");
			int soLGID = rsFP.getInt("SOLGID");
			int poLGID = rsFP.getInt("POLGID");

			// insert data for pick after setting up pick number
			if(orderTypeID == 10) // PO so insert into POItems
			{
				// Shipment-based picks are created already finished: status 40, with the created,
				// modified, started and finished dates all set to now, user 1 and priority 30.
				int pickID = target
						.insert("pick", new String[]{
								"datecreated", "num", "typeid", "statusid", "datelastmodified",
								"datestarted", "datefinished", "datescheduled", "userid",
								"priority", "locationgroupid"
						}, new Object[]{
								new Date(), "P" + poNum + "-" + i, 10, 40, new Date(), new Date(),
								new Date(), poDS, 1, 30, poLGID
						});

				// grab all the information about each individual item... in this case for poitem
				// equivalent
				ResultSet rsI = target
						.select("SELECT shipitem.id AS ShipItemID, shipitem.orderitemid AS OrderItemID, "
								+ "shipitem.tagid AS TagID, shipitem.uomid AS UOMID, "
								+ "shipitem.qtyshipped AS Qty, poitem.partid AS PartID\n"
								+ "FROM shipitem INNER JOIN poitem "
								+ "ON (shipitem.orderitemid = poitem.id) WHERE "
								+ "(shipitem.shipid = " + shipID + ")");
				// for each item, create and insert pickitem
				while(rsI.next())
				{
					// gather data for pick item
					int shipItemID = rsI.getInt("ShipItemID");
					// Each shipped item becomes a pick item with status 50 ('Finished'). Its
					// destination tag is the same as its source tag, and it links back to the ship
					// item through shipitemid.
					int orderItemID = rsI.getInt("OrderItemID");
					int tagID = rsI.getInt("TagID"); // starting tag (or source tag)
					int uomID = rsI.getInt("UOMID");
					double qty = rsI.getDouble("Qty");
					int partID = rsI.getInt("PartID");
					target.insert(
							"pickitem",
							new String[]{
									"statusid", "pickid", "partid", "tagid", "qty", "uomid",
									"desttagid", "ordertypeid", "orderid", "orderitemid",
									"slotnum", "shipitemid"
							},
							new Object[]{
									50, pickID, partID, tagID, qty, uomID, tagID, 10, orderID,
									orderItemID, 1, shipItemID
							});
				}
			}
			else if(orderTypeID == 20) // SO so insert into SOItems
			{
				// SO shipments follow the same pattern with an "S" prefix; the part is reached
				// through product, because soitem holds a product ID.
				int pickID = target
						.insert("pick", new String[]{
								"datecreated", "num", "typeid", "statusid", "datelastmodified",
								"datestarted", "datefinished", "datescheduled", "userid",
								"priority", "locationgroupid"
						}, new Object[]{
								new Date(), "S" + soNum + "-" + i, 10, 40, new Date(), new Date(),
								new Date(), soDS, 1, 30, soLGID
						});

				// grab all the information about each individual item... in this case for soitem
				// equivalent
				ResultSet rsI = target
						.select("SELECT shipitem.id AS ShipItemID, shipitem.orderitemid AS OrderItemID, "
								+ "shipitem.tagid AS TagID, shipitem.uomid AS UOMID, "
								+ "shipitem.qtyshipped AS Qty, product.partid AS PartID "
								+ "FROM shipitem INNER JOIN soitem "
								+ "ON (shipitem.orderitemid = soitem.id) "
								+ "INNER JOIN product ON (soitem.productid = product.id) "
								+ "WHERE (shipitem.shipid = " + shipID + ")");
				// for each item, create and insert pickitem
				while(rsI.next())
				{
					// gather data for pick item
					int shipItemID = rsI.getInt("ShipItemID");
					int orderItemID = rsI.getInt("OrderItemID");
					int tagID = rsI.getInt("TagID"); // starting tag (or source tag)
					int uomID = rsI.getInt("UOMID");
					double qty = rsI.getDouble("Qty");
					int partID = rsI.getInt("PartID");
					target.insert(
							"pickitem",
							new String[]{
									"statusid", "pickid", "partid", "tagid", "qty", "uomid",
									"desttagid", "ordertypeid", "orderid", "orderitemid",
									"slotnum", "shipitemid"
							},
							new Object[]{
									50, pickID, partID, tagID, qty, uomID, tagID, 20, orderID,
									orderItemID, 1, shipItemID
							});
				}
			}
		}

		// Update TableReference
		String oldID = "1991565504";
		// The TableReference row for PickDetail is renamed to PickItem with the new tableID. Each
		// table below that stores tableIDs then has the old value replaced by the new one.
		String newID = "-1515431424";
		target
				.update("UPDATE TableReference SET tableid = "
						+ newID
						+ ", tableRefName = 'PickItem', className = 'com.peldatec.common.tables.pickitem.PickItemBaseRecord' "
						+ "WHERE (tableRefName = 'PickDetail');");

		// Update Image
		updateTableID("Image", oldID, newID);

		// Update Memo
		updateTableID("Memo", oldID, newID);

		// Update Serial
		updateTableID("Serial", oldID, newID);

		// Update Watch
		updateTableID("Watch", oldID, newID);

		// Update Category
		updateTableID("Category", oldID, newID);

		// Update CustomValueGroup
		updateTableID("CustomValueGroup", oldID, newID);

		// Update TrackingInfo
		updateTableID("TrackingInfo", oldID, newID);
	}

	/**
	 * Rewrites the tableid column of one table from oldID to newID. Both values are concatenated
	 * into the SQL, so they must be numeric text.
	 */
	private void updateTableID(String tableName, String oldID, String newID) throws Exception
	{
		target.update("UPDATE " + tableName + " SET tableid = " + newID
				+ " WHERE tableid = " + oldID);
	}

	/**
	 * Dropping a table that does not exist throws, which aborts update. rearrangePick has already
	 * written CustomValueGroup's tableIDs before this drop.
	 */
	private void deleteOldCustomTables() throws Exception
	{
		// delete old custom tables
		target.update("DROP TABLE GROUPTOCUSTOMVALUE");
		target.update("DROP TABLE CUSTOMVALUEGROUP");
		target.update("DROP TABLE CUSTOMVALUE");
	}

	/**
	 * Each custom field type points at the tableID registered in fixTableReference for its storage
	 * table: Text to CustomVarChar, Date to CustomTimestamp, Money and Quantity to CustomDecimal,
	 * Count and Checkbox to CustomInteger, and both list types to CustomSet.
	 */
	private void insertCustomInfo() throws Exception
	{
		// CustomFieldType
		target.insert("CustomFieldType", new String[]{
				"name", "description", "tableID"
		}, new Object[]{
				"Text", "Any Normal Text Custom Values", -1170799524
		});
		target.insert("CustomFieldType", new String[]{
				"name", "description", "tableID"
		}, new Object[]{
				"Date", "Custom Date Value", 1604211950
		});
		target.insert("CustomFieldType", new String[]{
				"name", "description", "tableID"
		}, new Object[]{
				"Money", "Custom Field dedicated to storing Money Values", -875533340
		});
		target.insert("CustomFieldType", new String[]{
				"name", "description", "tableID"
		}, new Object[]{
				"Quantity", "Custom Field dedicated to storing Quantity Values", -875533340
		});
		target.insert("CustomFieldType", new String[]{
				"name", "description", "tableID"
		}, new Object[]{
				"Count", "Custom Field storing Whole Numbers Only", -189346690
		});
		target.insert("CustomFieldType", new String[]{
				"name", "description", "tableID"
		}, new Object[]{
				"Checkbox", "Check Box that returns either a 1 or a 0", -189346690
		});
		target.insert("CustomFieldType", new String[]{
				"name", "description", "tableID"
		}, new Object[]{
				"Drop-Down List", "A custom drop-down List to choose from", -679454959
		});
		target.insert("CustomFieldType", new String[]{
				"name", "description", "tableID"
		}, new Object[]{
				"Radio Button Group", "A custom List represented as radio buttons", -679454959
		});
		// Commits the types before the fields that reference them are inserted.
		target.commit();

		// CustomField
		target
				.insert("CustomField", new String[]{
						"Name", "DESCRIPTION", "SORTORDER", "CUSTOMFIELDTYPEID", "TABLEID"
				}, new Object[]{
						"Custom 1", "A default custom field", 1, 1, -1031383360
				});
		// Adds four default text fields, "Custom 1" to "Custom 4", with sort orders 1 to 4, under
		// the tableID that fixTableReference registers for WO.
		target
				.insert("CustomField", new String[]{
						"Name", "DESCRIPTION", "SORTORDER", "CUSTOMFIELDTYPEID", "TABLEID"
				}, new Object[]{
						"Custom 2", "A default custom field", 2, 1, -1031383360
				});
		target
				.insert("CustomField", new String[]{
						"Name", "DESCRIPTION", "SORTORDER", "CUSTOMFIELDTYPEID", "TABLEID"
				}, new Object[]{
						"Custom 3", "A default custom field", 3, 1, -1031383360
				});
		target
				.insert("CustomField", new String[]{
						"Name", "DESCRIPTION", "SORTORDER", "CUSTOMFIELDTYPEID", "TABLEID"
				}, new Object[]{
						"Custom 4", "A default custom field", 4, 1, -1031383360
				});
	}

	/**
	 * Shared by every moveCustom call and increased once for each CustomField row it creates. For
	 * example, Part's four fields get 1 to 4 and Product's Custom1 gets 5, as long as every
	 * earlier call reached its insert.
	 */
	private int sortOrder = 1;

	/**
	 * Move old customs into the new customs for all table involved
	 */
	private void moveOldCustomToNewCustom()
	{
		// The boolean tells moveCustom whether its SysProperties key has a space between the table
		// name and the column name: "Part Custom1" for Part, PO and SO, but "vendorCustom1" for
		// vendor.
		moveAllCustoms("Part", -2003201472, true);
		moveAllCustoms("Product", 97022306, false);
		moveAllCustoms("company", -776196226, false);
		moveAllCustoms("vendor", -850561568, false);
		moveAllCustoms("customer", 2142022944, false);
		moveAllCustoms("PO", 397076832, true);
		moveAllCustoms("SO", 1012013120, true);
		moveAllCustoms("ship", -2018340896, false);
	}

	/**
	 * Moves Custom1 to Custom4 in that order, so each table's fields take consecutive sortOrder
	 * values.
	 */
	private void moveAllCustoms(String tableName, int tableID, boolean hasSpace)
	{
		moveCustom(tableName, tableID, "Custom1", hasSpace);
		moveCustom(tableName, tableID, "Custom2", hasSpace);
		moveCustom(tableName, tableID, "Custom3", hasSpace);
		moveCustom(tableName, tableID, "Custom4", hasSpace);
	}

	/**
	 * Per column: find the display name, create a text CustomField, copy every non-empty value
	 * into CustomVarChar, drop the old column and commit. Any exception ends the method early
	 * without throwing, so the update continues with the next column.
	 */
	private void moveCustom(String tableName, int tableID, String customFieldName, boolean hasSpace)
	{
		StringBuilder sql = new StringBuilder();
		ResultSet rs;
		String fieldValue;
		int recordID;
		int customFieldTypeID;
		int customFieldID;
		try
		{
			// get new field name from system properties
			sql.append("select *\n").append("from sysProperties\n").append(
					"where syskey STARTING WITH '").append(tableName);
			// For tableName "PO" with hasSpace true, the condition becomes STARTING WITH 'PO
			// Custom1'. It is a prefix match, and only the first matching row's SysValue is used.
			if(hasSpace)
				sql.append(" ");
			sql.append(customFieldName).append("'");
			rs = target.execute(sql.toString());
			// Without a matching property, the new field keeps the column name, for example
			// "Custom1".
			if(rs.next())
			{
				// found new field name
				fieldValue = rs.getString("SysValue");
			}
			else
			{
				// could not find new field name
				fieldValue = customFieldName;
			}

			// add new field to custom field table
			customFieldTypeID = 1; // "text" type
			// The CustomField row is created even if no record has a value in this column; its ID
			// links the copied values below.
			customFieldID = target
					.insert(
							"CustomField",
							new String[]{"NAME", "DESCRIPTION", "SORTORDER", "CustomFieldTypeID",
									"TABLEID"},
							new Object[]{
									fieldValue, "", sortOrder++, customFieldTypeID, tableID
							});

			// copy existing custom field data to new field
			sql = new StringBuilder();
			// Rows with an empty string are skipped, and NULL values also fail the <> test, so
			// only set values are copied.
			sql.append("select ").append(customFieldName).append(", ID\n").append("from ").append(
					tableName).append("\n").append("where ").append(customFieldName).append(
					" <> ''");
			rs = target.execute(sql.toString());
			while(rs.next())
			{
				// for each row where the custom field has been set
				fieldValue = rs.getString(customFieldName);
				// For example, Part ID 5 with Custom1 "Blue" becomes a CustomVarChar row holding
				// the new field's ID, "Blue" and record ID 5.
				recordID = rs.getInt("ID");
				// add record to customvarchar
				target.insert("CustomVarChar", new String[]{
						"CustomFieldID", "INFO", "RECORDID"
				}, new Object[]{
						customFieldID, fieldValue, recordID
				});
			}

			// delete old field from table
			DBUtil.deleteColumn(target, tableName, customFieldName);

			// Committing once per column means columns that were already moved stay moved if a
			// later column fails.
			target.commit();
		}
		catch(SQLException e)
		{
			// failures for a single field are ignored
			return;
		}
		catch(Exception e)
		{
			// failures for a single field are ignored
			return;
		}
	}

	private void alterVendorTable() throws Exception
	{
		// add url field
		int URL_SIZE = 256;
		// Adds a nullable 256-character URL column to Vendor and commits at once.
		DBUtil.addColumn(target, "Vendor", "URL", "VARCHAR(" + URL_SIZE + ")");
		target.commit();
	}

	private void addActiveFlag() throws Exception
	{
		// Same add-then-fill pattern as addTaxableFlags: each existing TaxRate, Carrier and
		// PaymentTerms row is explicitly set to 1.
		DBUtil.addColumn(target, "TaxRate", "activeFlag", "SMALLINT DEFAULT 1");
		target.update("UPDATE TaxRate SET activeflag = 1");

		DBUtil.addColumn(target, "Carrier", "activeFlag", "SMALLINT DEFAULT 1");
		target.update("UPDATE Carrier SET activeFlag = 1");

		DBUtil.addColumn(target, "PaymentTerms", "activeFlag", "SMALLINT DEFAULT 1");
		target.update("UPDATE PaymentTerms SET activeFlag = 1");

		target.commit();
	}

	/**
	 * Any missing country reference in Address and in the two SO country columns is set to country
	 * ID 2 before the CountryConst rows are merged.
	 */
	private void updateCountryID() throws Exception
	{
		// Any country whose id is null defaults to 2.
		target.update("UPDATE Address SET CountryID = 2 WHERE CountryID is null");
		target.update("UPDATE SO SET ShipToCountryID = 2 WHERE ShipToCountryID is null");
		target.update("UPDATE SO SET BillToCountryID = 2 WHERE BillToCountryID is null");
	}

	/**
	 * For each countryConst entry, see if its temp name is a duplicate or not. If it is not a
	 * duplicate, update its name to temp; otherwise move all references to the first duplicate,
	 * delete the others and update the remaining name to temp.
	 * 
	 * @throws Exception
	 */
	private void updateCountryNameField() throws Exception
	{
		String countryName;
		int countryID;

		// Reads every row's Temp value, the copy of the old Name made by updateCountryConstTable.
		ResultSet result = target.select("SELECT ID, TEMP FROM CountryConst");
		while(result.next())
		{
			countryName = result.getString("TEMP");
			countryID = result.getInt("ID");
			// Quotes are doubled so the name can be embedded in the SQL literal below.
			String tempCountryName = countryName.replace("'", "''");
			// The comparison uses UPPER on both sides, so names that differ only by case count as
			// duplicates.
			ResultSet dupes = target.select("SELECT ID FROM CountryConst WHERE UPPER(TEMP) = '"
					+ tempCountryName.toUpperCase() + "'");
			dupes.next();
			// After the first next(), isLast is true when only one row matches, which is the
			// current row itself.
			if(dupes.isLast()) // no dupes found
			{
				// Name is filled from Temp only for a row without duplicates, so the UNIQUE
				// constraint on Name is not violated.
				target.update("UPDATE CountryConst SET Name = Temp WHERE ID=" + countryID);
			}
			else // dupe or dupes found
			{
				// The first ID returned becomes the surviving row. Every later duplicate has its
				// StateConst, Address, PO and SO references moved to it and is then deleted. For
				// example, with rows 3 'Canada' and 8 'CANADA' returned in that order, references
				// to 8 move to 3 and row 8 is removed.
				countryID = dupes.getInt("ID");
				while(dupes.next())
				{
					int oldCountryID = dupes.getInt("ID");
					target.update("UPDATE StateConst SET CountryConstID=" + countryID
							+ " WHERE CountryConstID=" + oldCountryID);
					target.update("UPDATE Address SET CountryID=" + countryID + " WHERE CountryID="
							+ oldCountryID);
					target.update("UPDATE PO SET RemitCountryID=" + countryID + " WHERE RemitCountryID="
							+ oldCountryID);
					target.update("UPDATE PO SET ShipToCountryID=" + countryID
							+ " WHERE ShipToCountryID=" + oldCountryID);
					target.update("UPDATE SO SET BillToCountryID=" + countryID
							+ " WHERE BillToCountryID=" + oldCountryID);
					target.update("UPDATE SO SET ShipToCountryID=" + countryID
							+ " WHERE ShipToCountryID=" + oldCountryID);
					target.delete("CountryConst", oldCountryID);
				}
				// The survivor's Name is set after all its duplicates have been deleted, for the
				// same reason.
				target.update("UPDATE CountryConst SET Name = Temp WHERE ID=" + countryID);
			}
		}
	}

	private void updateCountryConstTable() throws Exception
	{
		// The old names are parked in Temp so that Name can be dropped and re-added with a UNIQUE
		// constraint. updateCountryNameField then merges duplicates and copies the names back, and
		// Temp is dropped afterwards.
		DBUtil.addColumn(target, "CountryConst", "Temp", "VARCHAR(64)");
		target.update("UPDATE CountryConst SET Temp = Name");
		DBUtil.deleteColumn(target, "CountryConst", "Name");
		DBUtil.addColumn(target, "CountryConst", "Name", "VARCHAR(64) UNIQUE");
		updateCountryNameField();
		DBUtil.deleteColumn(target, "CountryConst", "Temp");

		// Each pair maps an old abbreviation and name to a new code and upper-case name. When no
		// row matches the old pair, the new country is added instead.
		modifyCountryConst("USA", "United States of America", "US", "UNITED STATES");
		modifyCountryConst("CA", "Canada", "CA", "CANADA");
		modifyCountryConst("UK", "United Kingdom", "GB", "UNITED KINGDOM");
		modifyCountryConst("USSR", "Russia", "RU", "RUSSIAN FEDERATION");
		modifyCountryConst("China", "China", "CN", "CHINA");
		modifyCountryConst("Japan", "Japan", "JP", "JAPAN");
		modifyCountryConst("SKorea", "South Korea", "KR", "KOREA, REPUBLIC OF");
		// The apostrophe is doubled because addCountryConst splices the name into an UPDATE
		// literal; the parameterised paths turn the doubled quote back into one before writing.
		modifyCountryConst("NKorea", "North Korea", "KP", "KOREA, DEMOCRATIC PEOPLE''S REPUBLIC OF");
		modifyCountryConst("MEX", "Mexico", "MX", "MEXICO");
		modifyCountryConst("GER", "Germany", "DE", "GERMANY");
		modifyCountryConst("Spain", "Spain", "ES", "SPAIN");
		modifyCountryConst("France", "France", "FR", "FRANCE");
		modifyCountryConst("Finland", "Finland", "FI", "FINLAND");
		modifyCountryConst("Iceland", "Iceland", "IS", "ICELAND");
		modifyCountryConst("Aust", "Australia", "AU", "AUSTRALIA");

		// we need to add the rest of the countries of the world.
		addCountryConst("AF", "AFGHANISTAN");
		addCountryConst("AX", "\u00C3\u2026LAND ISLANDS");
		// Each entry either rewrites an existing row with the same upper-case name or inserts a
		// new row.
		addCountryConst("AL", "ALBANIA");
		addCountryConst("DZ", "ALGERIA");
		addCountryConst("AS", "AMERICAN SAMOA");
		addCountryConst("AD", "ANDORRA");
		addCountryConst("AO", "ANGOLA");
		addCountryConst("AI", "ANGUILLA");
		addCountryConst("AQ", "ANTARCTICA");
		addCountryConst("AG", "ANTIGUA AND BARBUDA");
		addCountryConst("AR", "ARGENTINA");
		addCountryConst("AM", "ARMENIA");
		addCountryConst("AW", "ARUBA");
		addCountryConst("AT", "AUSTRIA");
		addCountryConst("AZ", "AZERBAIJAN");
		addCountryConst("BS", "BAHAMAS");
		addCountryConst("BH", "BAHRAIN");
		addCountryConst("BD", "BANGLADESH");
		addCountryConst("BB", "BARBADOS");
		addCountryConst("BY", "BELARUS");
		addCountryConst("BE", "BELGIUM");
		addCountryConst("BZ", "BELIZE");
		addCountryConst("BJ", "BENIN");
		addCountryConst("BM", "BERMUDA");
		addCountryConst("BT", "BHUTAN");
		addCountryConst("BO", "BOLIVIA");
		addCountryConst("BA", "BOSNIA AND HERZEGOVINA");
		addCountryConst("BW", "BOTSWANA");
		addCountryConst("BV", "BOUVET ISLAND");
		addCountryConst("BR", "BRAZIL");
		addCountryConst("IO", "BRITISH INDIAN OCEAN TERRITORY");
		addCountryConst("BN", "BRUNEI DARUSSALAM");
		addCountryConst("BG", "BULGARIA");
		addCountryConst("BF", "BURKINA FASO");
		addCountryConst("BI", "BURUNDI");
		addCountryConst("KH", "CAMBODIA");
		addCountryConst("CM", "CAMEROON");
		addCountryConst("CV", "CAPE VERDE");
		addCountryConst("KY", "CAYMAN ISLANDS");
		addCountryConst("CF", "CENTRAL AFRICAN REPUBLIC");
		addCountryConst("TD", "CHAD");
		addCountryConst("CL", "CHILE");
		addCountryConst("CX", "CHRISTMAS ISLAND");
		addCountryConst("CC", "COCOS (KEELING) ISLANDS");
		addCountryConst("CO", "COLOMBIA");
		addCountryConst("KM", "COMOROS");
		addCountryConst("CG", "CONGO");
		addCountryConst("CD", "CONGO, THE DEMOCRATIC REPUBLIC OF THE");
		addCountryConst("CK", "COOK ISLANDS");
		addCountryConst("CR", "COSTA RICA");
		addCountryConst("CI", "C\u00C3\u201DTE D''IVOIRE");
		addCountryConst("HR", "CROATIA");
		addCountryConst("CU", "CUBA");
		addCountryConst("CY", "CYPRUS");
		addCountryConst("CZ", "CZECH REPUBLIC");
		addCountryConst("DK", "DENMARK");
		addCountryConst("DJ", "DJIBOUTI");
		addCountryConst("DM", "DOMINICA");
		addCountryConst("DO", "DOMINICAN REPUBLIC");
		addCountryConst("EC", "ECUADOR");
		addCountryConst("EG", "EGYPT");
		addCountryConst("SV", "EL SALVADOR");
		addCountryConst("GQ", "EQUATORIAL GUINEA");
		addCountryConst("ER", "ERITREA");
		addCountryConst("EE", "ESTONIA");
		addCountryConst("ET", "ETHIOPIA");
		addCountryConst("FK", "FALKLAND ISLANDS (MALVINAS)");
		addCountryConst("FO", "FAROE ISLANDS");
		addCountryConst("FJ", "FIJI");
		addCountryConst("GF", "FRENCH GUIANA");
		addCountryConst("PF", "FRENCH POLYNESIA");
		addCountryConst("TF", "FRENCH SOUTHERN TERRITORIES");
		addCountryConst("GA", "GABON");
		addCountryConst("GM", "GAMBIA");
		addCountryConst("GE", "GEORGIA");
		addCountryConst("GH", "GHANA");
		addCountryConst("GI", "GIBRALTAR");
		addCountryConst("GR", "GREECE");
		addCountryConst("GL", "GREENLAND");
		addCountryConst("GD", "GRENADA");
		addCountryConst("GP", "GUADELOUPE");
		addCountryConst("GU", "GUAM");
		addCountryConst("GT", "GUATEMALA");
		addCountryConst("GG", "GUERNSEY");
		addCountryConst("GN", "GUINEA");
		addCountryConst("GW", "GUINEA-BISSAU");
		addCountryConst("GY", "GUYANA");
		addCountryConst("HT", "HAITI");
		addCountryConst("HM", "HEARD ISLAND AND MCDONALD ISLANDS");
		addCountryConst("VA", "HOLY SEE (VATICAN CITY STATE)");
		addCountryConst("HN", "HONDURAS");
		addCountryConst("HK", "HONG KONG");
		addCountryConst("HU", "HUNGARY");
		addCountryConst("IN", "INDIA");
		addCountryConst("ID", "INDONESIA");
		addCountryConst("IR", "IRAN, ISLAMIC REPUBLIC OF");
		addCountryConst("IQ", "IRAQ");
		addCountryConst("IE", "IRELAND");
		addCountryConst("IM", "ISLE OF MAN");
		addCountryConst("IL", "ISRAEL");
		addCountryConst("IT", "ITALY");
		addCountryConst("JM", "JAMAICA");
		addCountryConst("JE", "JERSEY");
		addCountryConst("JO", "JORDAN");
		addCountryConst("KZ", "KAZAKHSTAN");
		addCountryConst("KE", "KENYA");
		addCountryConst("KI", "KIRIBATI");
		addCountryConst("KW", "KUWAIT");
		addCountryConst("KG", "KYRGYZSTAN");
		addCountryConst("LA", "LAO PEOPLE''S DEMOCRATIC REPUBLIC");
		addCountryConst("LV", "LATVIA");
		addCountryConst("LB", "LEBANON");
		addCountryConst("LS", "LESOTHO");
		addCountryConst("LR", "LIBERIA");
		addCountryConst("LY", "LIBYAN ARAB JAMAHIRIYA");
		addCountryConst("LI", "LIECHTENSTEIN");
		addCountryConst("LT", "LITHUANIA");
		addCountryConst("LU", "LUXEMBOURG");
		addCountryConst("MO", "MACAO");
		addCountryConst("MK", "MACEDONIA, THE FORMER YUGOSLAV REPUBLIC OF");
		addCountryConst("MG", "MADAGASCAR");
		addCountryConst("MW", "MALAWI");
		addCountryConst("MY", "MALAYSIA");
		addCountryConst("MV", "MALDIVES");
		addCountryConst("ML", "MALI");
		addCountryConst("MT", "MALTA");
		addCountryConst("MH", "MARSHALL ISLANDS");
		addCountryConst("MQ", "MARTINIQUE");
		addCountryConst("MR", "MAURITANIA");
		addCountryConst("MU", "MAURITIUS");
		addCountryConst("YT", "MAYOTTE");
		addCountryConst("FM", "MICRONESIA, FEDERATED STATES OF");
		addCountryConst("MD", "MOLDOVA, REPUBLIC OF");
		addCountryConst("MC", "MONACO");
		addCountryConst("MN", "MONGOLIA");
		addCountryConst("MS", "MONTSERRAT");
		addCountryConst("MA", "MOROCCO");
		addCountryConst("MZ", "MOZAMBIQUE");
		addCountryConst("MM", "MYANMAR");
		addCountryConst("NA", "NAMIBIA");
		addCountryConst("NR", "NAURU");
		addCountryConst("NP", "NEPAL");
		addCountryConst("NL", "NETHERLANDS");
		addCountryConst("AN", "NETHERLANDS ANTILLES");
		addCountryConst("NC", "NEW CALEDONIA");
		addCountryConst("NZ", "NEW ZEALAND");
		addCountryConst("NI", "NICARAGUA");
		addCountryConst("NE", "NIGER");
		addCountryConst("NG", "NIGERIA");
		addCountryConst("NU", "NIUE");
		addCountryConst("NF", "NORFOLK ISLAND");
		addCountryConst("MP", "NORTHERN MARIANA ISLANDS");
		addCountryConst("NO", "NORWAY");
		addCountryConst("OM", "OMAN");
		addCountryConst("PK", "PAKISTAN");
		addCountryConst("PW", "PALAU");
		addCountryConst("PS", "PALESTINIAN TERRITORY, OCCUPIED");
		addCountryConst("PA", "PANAMA");
		addCountryConst("PG", "PAPUA NEW GUINEA");
		addCountryConst("PY", "PARAGUAY");
		addCountryConst("PE", "PERU");
		addCountryConst("PH", "PHILIPPINES");
		addCountryConst("PN", "PITCAIRN");
		addCountryConst("PL", "POLAND");
		addCountryConst("PT", "PORTUGAL");
		addCountryConst("PR", "PUERTO RICO");
		addCountryConst("QA", "QATAR");
		addCountryConst("RE", "R\u00C3\u2030UNION");
		addCountryConst("RO", "ROMANIA");
		addCountryConst("RW", "RWANDA");
		addCountryConst("SH", "SAINT HELENA");
		addCountryConst("KN", "SAINT KITTS AND NEVIS");
		addCountryConst("LC", "SAINT LUCIA");
		addCountryConst("PM", "SAINT PIERRE AND MIQUELON");
		addCountryConst("VC", "SAINT VINCENT AND THE GRENADINES");
		addCountryConst("WS", "SAMOA");
		addCountryConst("SM", "SAN MARINO");
		addCountryConst("ST", "SAO TOME AND PRINCIPE");
		addCountryConst("SA", "SAUDI ARABIA");
		addCountryConst("SN", "SENEGAL");
		addCountryConst("CS", "SERBIA AND MONTENEGRO");
		addCountryConst("SC", "SEYCHELLES");
		addCountryConst("SL", "SIERRA LEONE");
		addCountryConst("SG", "SINGAPORE");
		addCountryConst("SK", "SLOVAKIA");
		addCountryConst("SI", "SLOVENIA");
		addCountryConst("SB", "SOLOMON ISLANDS");
		addCountryConst("SO", "SOMALIA");
		addCountryConst("ZA", "SOUTH AFRICA");
		addCountryConst("GS", "SOUTH GEORGIA AND THE SOUTH SANDWICH ISLANDS");
		addCountryConst("LK", "SRI LANKA");
		addCountryConst("SD", "SUDAN");
		addCountryConst("SR", "SURINAME");
		addCountryConst("SJ", "SVALBARD AND JAN MAYEN");
		addCountryConst("SZ", "SWAZILAND");
		addCountryConst("SE", "SWEDEN");
		addCountryConst("CH", "SWITZERLAND");
		addCountryConst("SY", "SYRIAN ARAB REPUBLIC");
		addCountryConst("TW", "TAIWAN, PROVINCE OF CHINA");
		addCountryConst("TJ", "TAJIKISTAN");
		addCountryConst("TZ", "TANZANIA, UNITED REPUBLIC OF");
		addCountryConst("TH", "THAILAND");
		addCountryConst("TL", "TIMOR-LESTE");
		addCountryConst("TG", "TOGO");
		addCountryConst("TK", "TOKELAU");
		addCountryConst("TO", "TONGA");
		addCountryConst("TT", "TRINIDAD AND TOBAGO");
		addCountryConst("TN", "TUNISIA");
		addCountryConst("TR", "TURKEY");
		addCountryConst("TM", "TURKMENISTAN");
		addCountryConst("TC", "TURKS AND CAICOS ISLANDS");
		addCountryConst("TV", "TUVALU");
		addCountryConst("UG", "UGANDA");
		addCountryConst("UA", "UKRAINE");
		addCountryConst("AE", "UNITED ARAB EMIRATES");
		addCountryConst("UM", "UNITED STATES MINOR OUTLYING ISLANDS");
		addCountryConst("UY", "URUGUAY");
		addCountryConst("UZ", "UZBEKISTAN");
		addCountryConst("VU", "VANUATU");
		addCountryConst("VE", "VENEZUELA");
		addCountryConst("VN", "VIET NAM");
		addCountryConst("VG", "VIRGIN ISLANDS, BRITISH");
		addCountryConst("VI", "VIRGIN ISLANDS, U.S.");
		addCountryConst("WF", "WALLIS AND FUTUNA");
		addCountryConst("EH", "WESTERN SAHARA");
		addCountryConst("YE", "YEMEN");
		addCountryConst("ZM", "ZAMBIA");
		addCountryConst("ZW", "ZIMBABWE");
	}

	/**
	 * Matches on the exact old abbreviation and Name, which by now hold the merged names from
	 * updateCountryNameField.
	 */
	private void modifyCountryConst(String oldAbbr, String oldName, String newAbbr, String newName)
			throws Exception
	{
		ResultSet result = target.select("SELECT ID FROM COUNTRYCONST WHERE ABBREVIATION='"
				+ oldAbbr + "' AND NAME='" + oldName + "'");
		if(result.next())
		{
			int countryConstID = result.getInt("ID");
			try
			{
				// Doubled quotes are turned back into one, because this update passes values
				// separately instead of embedding them in SQL; a failure, such as a name clash
				// under UNIQUE, is ignored.
				String tempName = newName.replace("''", "'");
				target.update("CountryConst", countryConstID, new String[]{
						"abbreviation", "name"
				}, new Object[]{
						newAbbr, tempName
				});
			}
			catch(Exception e)
			{
				// stifled
			}
		}
		else
		{
			// The name is passed on with its doubled quotes, as addCountryConst expects for its
			// literal-based UPDATE.
			addCountryConst(newAbbr, newName);
		}
	}

	/**
	 * First updates any row whose upper-case name equals the given name, then inserts a new row.
	 * If the UPDATE matched, the INSERT collides with the now-equal unique Name and its
	 * SQLException is swallowed, leaving the updated row. For example, an existing 'Brazil'
	 * becomes 'BRAZIL' with abbreviation 'BR', and a missing country is simply inserted.
	 */
	private void addCountryConst(String abbr, String name)
	{
		try
		{
			// The insert passes the name as a value, so the doubled quotes used in the UPDATE
			// literal are turned back into a single one.
			String tempName = name.replace("''", "'");
			target.update("UPDATE CountryConst SET Abbreviation='" + abbr + "', Name='" + name
					+ "' WHERE UPPER(NAME)='" + name.toUpperCase() + "'");
			target.insert("CountryConst", new String[]{
					"abbreviation", "name"
			}, new Object[]{
					abbr, tempName
			});
		}
		catch(SQLException e)
		{
			return;
		}
	}

	private void addSystemProperties() throws Exception
	{
		// Same four-column form as addSysProperties: key, text value "true", and 0 for both access
		// flags.
		target.insert("SysProperties", new String[]{
					"SYSKey", "SYSValue", "ReadAllowed", "WriteAllowed"
				}, new Object[]{
					"addCustomerRefToInventoryJE", "true", 0, 0
		});
		
	}
	
	/**
	 * Add the AdjustAmount value to UnitPrice for all current SO items.
	 * 
	 * @throws Exception
	 */
	private void updateSOItemTable() throws Exception
	{
		// Folds AdjustAmount into UnitPrice for every row; running it a second time would add the
		// amount again.
		target.update("Update SOItem SET UnitPrice = (UnitPrice + AdjustAmount)");
		target.commit();
	}

	/**
	 * Replaces old tableID values in memo and watch with the values registered for SysUser,
	 * UserGroup, Customer, Vendor and Tag in fixTableReference. Each call commits on its own.
	 */
	private void updateTableID() throws Exception
	{
		// Memo Table
		// SysUser
		updateMemoRef("memo", -73627624, -104438700);

		// UserGroup
		updateMemoRef("memo", -1973690028, -1426569332);

		// Customers
		updateMemoRef("memo", 670819326, 2142022944);

		// Vendors
		updateMemoRef("memo", -1736208024, -850561568);

		// Watch Table for Tag
		updateMemoRef("watch", 83834, 258481720);
	}

	/**
	 * Replace an old table ID with a new one in the given table.
	 * 
	 * @param tableName
	 * @param oldTableID
	 * @param newRecordType
	 * @throws Exception
	 */
	private void updateMemoRef(String tableName, int oldTableID, int newRecordType) throws Exception
	{
		// Builds the statement from newline-separated clauses; the table name and both IDs are
		// concatenated directly into it.
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE " + tableName + "\n");
		sql.append("SET TABLEID = " + newRecordType + "\n");
		sql.append("WHERE TABLEID = " + oldTableID + "\n");
		// Committed per call, so each rewrite stays even if a later one fails.
		target.update(sql.toString());
		target.commit();
	}

	/**
	 * Each call creates one named view from the schema file that update also used for tables.
	 */
	private void recreateViews(File schemaFile) throws Exception
	{

		DBImportExport.viewCreate(target, schemaFile, new String[]{
			"CustomFieldView"
		});
		
		DBImportExport.viewCreate(target, schemaFile, new String[]{
			"CustomerContactView"
		});
		
		DBImportExport.viewCreate(target, schemaFile, new String[]{
				"UPSView"
		});
		
		DBImportExport.viewCreate(target, schemaFile, new String[]{
				"FedExView"
		});
	
	}

	/**
	 * For each Part with TYPEID 10 and a DEFLOCATIONID of 1 or more, adds a DefaultLocation row
	 * holding the part, the location and that location's group.
	 */
	private void movePartLocations()
	{
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append("select DEFLOCATIONID, ID from Part WHERE TYPEID=10");
			ResultSet rs = target.select(sql.toString());
			while(rs.next())
			{
				int partID = rs.getInt("ID");
				int locID = rs.getInt("DEFLOCATIONID");
				// Parts with no default location (0 or less) are skipped.
				if(locID < 1)
					continue;
				ResultSet locRs = target.select("select LOCATIONGROUPID from LOCATION where ID = "
						+ locID);
				// A location ID with no Location row is skipped, because its group cannot be read.
				if(locRs.next())
				{
					int locGroupID = locRs.getInt("LOCATIONGROUPID");
					target.insert("DefaultLocation", new String[]{
							"PartID", "LocationID", "LocationGroupID"
					}, new Object[]{
							partID, locID, locGroupID
					});
				}
			}
			// Any SQLException is printed and swallowed, so update continues even if only some
			// parts were copied.
			target.commit();
		}
		catch(SQLException e)
		{
			// stifle
			e.printStackTrace();
		}
	}

	/**
	 * Runs after movePartLocations has copied the column's values. A failed drop is printed and
	 * ignored rather than aborting the update.
	 */
	private void alterPartTable()
	{
		try
		{
			// delete Part.defLocationID
			DBUtil.deleteColumn(target, "Part", "DEFLOCATIONID");
		}
		catch(Exception e)
		{
			// stifle
			e.printStackTrace();
		}
	}

}
