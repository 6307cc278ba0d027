/*
 * Imports and exports unit-of-measure definitions as rows laid out like defaultHeader. importData
 * matches each row to an existing unit by name and refuses a new name whose abbreviation is
 * already taken. It creates or updates the record when permissions allow and gathers the saved
 * units. Errors on single rows are collected, and if any occur the import is rolled back and
 * reported at the end; otherwise it commits and passes the units to the UOM module. exportData
 * writes a header and then one row per stored unit, and both entry points call init first so that
 * uomManager matches the module they were given.
 */
package com.dortevia.importexport.impl.uom;

import com.peldatec.common.tables.uom.UOMManager;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.misc.UOM;
import com.dortevia.fbdata.misc.UOMImpl;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.sdk.constants.UOMTypeConst;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Imports and exports the Unit of Measure definitions in the database.
 */
public class IEUomImpl
		implements IImport, IExport
{
	private static final String defaultExportFilename = "UOMs.csv";
	private static final String exportDescription = "Export Unit of Measure terms.";
	private static final String importDescription = "Create (or update/import) Units of Measure.";

	// Names of the HTML files with the Import and Export instructions:
	private static final String exportInstructionFile = "/com/dortevia/importexport/impl/uom/exportUOM.html";
	private static final String importInstructionFile = "/com/dortevia/importexport/impl/uom/exportUOM.html";

	/**
	 * Column order assumed when an import has no header row; also the header row written on
	 * export.
	 */
	public static final String[] defaultHeader =
	{ "Name", "Details", "Abbrev", "ReadOnly", "Active", "UomTypeID" };

	private final transient Log log = LogFactory.getLog(getClass());

	/**
	 * Set by init at the start of each import and each export.
	 */
	private UOMManager uomManager;

	@Override
	public boolean importData(EVEModule eveModule, Object data,
			HashMap args, Object[] locGrpIDs, boolean commitEachLine
			) throws FBException
	{
		init (eveModule);
		int lineNumber;
		StringBuilder msg = new StringBuilder();

		ArrayList<UOM> uomData = new ArrayList<UOM>();
		UOMModule uomMod = (UOMModule) eveModule.getInstance(UOMModule.class);

		if (data instanceof List) {
			StringRowData header = null;
			lineNumber = 0;
			List<StringRowData> rows = (List<StringRowData>) data;
			// Admin access means the user with ID 1; it lets the import change read-only records.
			boolean adminAccess = (eveModule.getUserID() == 1
					? true
					: false);

			for (StringRowData row : rows) {
				++lineNumber;
				// Only a first row whose first cell is Name, in any letter case, is taken as the
				// header.
				if (lineNumber == 1 && row.get(0).equalsIgnoreCase("Name")) {
					// Save the header line for later use
					header = row;
				} else {
					if (header == null)
						header = new StringRowData(defaultHeader);
					row.setColumnNames(header);

					String name = row.get("Name");
					String description = row.get("Details");
					String code = row.get("Abbrev");
					boolean readOnly = row.getBoolean("ReadOnly");
					boolean active = row.getBoolean("Active");
					Integer uomTypeIDValue = null;
					// A missing UomTypeID throws outside the per-row try, so it ends the import at
					// once instead of being collected with the other row errors.
					if ((uomTypeIDValue = row.getInteger("UomTypeID")) == null) {
						throw new FBException("UomTypeID is a required field.");
					}
					int uomTypeID = uomTypeIDValue;

					try {
						// The name decides which record is updated. A row naming an existing unit
						// can change that unit's abbreviation, while a new name with an
						// abbreviation already in use becomes a row error.
						UOMRecord uomRecord = uomManager.findByName(name);
						if (uomRecord == null) {
							// Let's find the record by the code
							uomRecord = uomManager.findByCode(code);
							if (uomRecord != null) {
								throw new FBException(
										"Abbreviation is already in use: "
												+ code);
							}
						}

						if (uomRecord == null) {
							// A new record gets its name only here; an existing record keeps its
							// name.
							uomRecord = uomManager.getNewRecord();
							uomRecord.setName(name);
						}

						// A row that fails this test is skipped without an error: nothing is saved
						// and the unit is not added to uomData.
						if (!uomRecord.isReadOnly()
								|| (adminAccess && uomRecord.getID() != 1)) {
							// Read-only records may only be changed with
							// admin access, and never the record with ID = 1.
							uomRecord.setDescription(description);
							// Every imported unit is stored as non-integral, whatever the row
							// contains.
							uomRecord.setIntegral(false);
							uomRecord.setCode(code);
							uomRecord.setUomType(uomTypeID);
							uomRecord.setReadOnly(readOnly);
							uomRecord.setActiveFlag(active);
							eveModule.save(uomRecord);

							// A copy of the saved values for the UOM module, with the type name
							// looked up from the type ID through UOMTypeConst.
							UOM uomTemp = new UOMImpl();
							uomTemp.setActiveFlag(uomRecord.isActiveFlag());
							uomTemp.setCode(uomRecord.getCode());
							uomTemp.setDescription(uomRecord.getDescription());
							uomTemp.setId(uomRecord.getID());
							uomTemp.setIntegral(uomRecord.isIntegral());
							uomTemp.setName(uomRecord.getName());
							uomTemp.setReadOnly(uomRecord.isReadOnly());
							uomTemp.setType(UOMTypeConst.getUOMType(
									uomRecord.getUomType()).getName());
							uomTemp.setTypeID(uomRecord.getUomType());
							uomTemp.setActiveFlag(uomRecord.getActiveFlag());

							uomData.add(uomTemp);
						}

						// With commitEachLine, each row is committed as it is processed, so a
						// later rollback only reaches work done after the last commit.
						if (commitEachLine) {
							eveModule.commit();
						}
					} catch (Exception e) {
						// Any error on a row, including the abbreviation check, is recorded with
						// its line number, and the loop continues.
						msg
								.append("Exception on line: ").append(lineNumber
										).append(
										"\nTrying to add (or update) uom: '")
								.append(name).append("'\n").append(
										e.getMessage()).append("\n");
					}
				} // else
			} // for

			// The FBException thrown for collected row errors is caught below, which appends a
			// commit note and rethrows one message listing every bad line; with no errors,
			// everything is committed and only then are the units passed to listUOMUpdate.
			try {
				if (msg.toString().length() != 0) {
					eveModule.rollback();
					throw new FBException(msg.toString());
				} else {
					eveModule.commit();
					uomMod.listUOMUpdate(uomData);
				}
			} catch (Exception e) {
				msg.append("Exception when committing.\n");
				msg.append(e.getMessage());
				throw new FBException("The following lines of the CSV import "
						+ "do not have the correct format or "
						+ "contain incompatible data. Due to these errors, "
						+ "no information was imported. Please make the "
						+ "appropriate changes to these lines and re-import "
						+ "the file.\n\n" 
						+ msg.toString(),
						e);
			}
		} else {
			throw new FBException(1505);
		}

		return (true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
		init (eveModule);
		ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();

		try {
			StringRowData header = new StringRowData(defaultHeader);
			exportedData.add(header);

			Collection<UOMRecord> uoms = uomManager.findAll();
			for (UOMRecord uomRecord : uoms) {
				StringRowData row = new StringRowData(header.size());
				row.setColumnNames(header);
				row.set("Name", uomRecord.getName());
				row.set("Details", uomRecord.getDescription());
				row.set("Abbrev", uomRecord.getCode());
				// Booleans and the type ID are written as text with toString, in the same columns
				// that importData reads.
				row.set("ReadOnly", Boolean.toString(uomRecord.getReadOnly()));
				row.set("Active", Boolean.toString(uomRecord.getActiveFlag()));
				row.set("UomTypeID", Integer.toString(uomRecord.getUomType()));

				exportedData.add(row);
			}
		} catch (Exception e) {
			// Errors are only logged, so the caller gets the header plus whatever rows were built
			// before the failure.
			log.error(e.getMessage());
		}

		return (exportedData);
	}

	@Override
	public String getDefaultExportFilename()
	{
		return (defaultExportFilename);
	}

	@Override
	public String getExportDescription()
	{
		return (exportDescription);
	}

	@Override
	public String getImportDescription()
	{
		return (importDescription);
	}

	/*********************************************************************
	 * The following provides the location of the HTML file that describes
	 * this Data Export: '/com/dortevia/importexport/impl/uom/exportUOM.html'.
	 * <p>
	 * 
	 * @return String containing location of HTML instruction file.
	 */
	@Override
	public String getExportInstructionFile()
	{
		return (exportInstructionFile);
	}

	@Override
	public String getImportInstructionFile()
	{
		return (importInstructionFile);
	}

	/**
	 * Builds the manager from the given module's database manager; the lookups in importData and
	 * exportData depend on it.
	 */
	private void init (EVEModule eveModule) {
		uomManager = UOMManager.getInstance(eveModule.getDBManager());
	}
	
}
