/*
 * Imports and exports unit-of-measure conversions as rows. doImport checks each row, looks up both
 * units by code, and saves two conversion records for each valid row, one per direction. The
 * values of those records are gathered in uomData, and postCommit later passes that list to the
 * UOM module, so postCommit relies on doImport having run first. doExport writes a header row and
 * then one row per stored conversion, turning unit IDs into codes. addUOMConversion is the shared
 * step that finds or creates a conversion record, fills it, saves it and returns a copy.
 */
package com.dortevia.importexport.impl.uom;

import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.common.tables.uomconversion.UOMConversionRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.misc.UOMConversion;
import com.dortevia.fbdata.misc.UOMConversionImpl;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IEUOMConvImpl
		extends IEBaseImpl
{
	/**
	 * Column order assumed when an imported file has no header row; also the header row written on
	 * export.
	 */
	public static final String[] defaultHeader =
	{ "ToUOM", "FromUOM", "Description", "Factor", "Multiply" };

	private final transient Log log = LogFactory.getLog(getClass());

	/**
	 * Rebuilt by each doImport call; holds both directions of every saved conversion until
	 * postCommit hands the list on.
	 */
	private ArrayList<UOMConversion> uomData;
	private UOMModule uomMod;

	public IEUOMConvImpl() {
		super(
				"UOMConv.csv",
				"Export Unit of Measure conversions.",
				"Create (or update) Unit of Measure Conversions.",
				"/com/dortevia/importexport/impl/uom/exportUOMConv.html");
	}

	@Override
	public boolean doImport(final EVEModule eveModule, final Object data,
			final HashMap args, final Object[] locGrpIDs,
			final boolean commitEachLine) throws FBException
	{
		StringBuilder msg = new StringBuilder();

		uomData = new ArrayList<UOMConversion>();
		uomMod = (UOMModule) eveModule.getInstance(UOMModule.class);

		StringRowData header = null;
		lineNumber = 0;
		if (data instanceof List) {
			List<StringRowData> rows = (List<StringRowData>) data;
			for (StringRowData row : rows) {
				++lineNumber;
				// Only the first row can be a header, and only when its first cell is ToUOM in any
				// letter case; otherwise that row is read as data under defaultHeader.
				if (lineNumber == 1 && row.get(0).equalsIgnoreCase("ToUOM")) {
					// Save the header line for later use
					header = row;
				} else {
					if (header == null)
						header = new StringRowData(defaultHeader);
					row.setColumnNames(header);

					String toUOM = row.get("ToUOM");
					String fromUOM = row.get("FromUOM");

					// Factor and Multiply are both required and are rounded with round(4) before
					// any check, so the checks and the saved values all use the rounded numbers.
					Quantity factor = null;
					if (row.getDouble("Factor") != null) {
						factor = row.getQuantity("Factor").round(4);
					} else {
						// Validation errors throw at once and end the whole import, unlike commit
						// failures, which are collected in msg.
						throw new FBException("Factor is a required field.");
					}

					Quantity multiply = null;
					if (row.getDouble("Multiply") != null) {
						multiply = row.getQuantity("Multiply").round(4);
					} else {
						throw new FBException("Multiply is a required field.");
					}

					// One side of the ratio must be 1 and both must be positive: Factor 12 with
					// Multiply 1 passes, while Factor 12 with Multiply 2 is rejected.
					if (!factor.equals(1) && !multiply.equals(1)) {
						throw new FBException(
								"Either Factor or Multiply must be 1.");
					} else if (factor.lessThanOrEqualTo(0)
							|| multiply.lessThanOrEqualTo(0)) {
						throw new FBException(
								"Both Factor and Multiply must be greater than 0.");
					} else {
						UOMRecord toUOMRecord;
						UOMRecord fromUOMRecord;
						try {
							toUOMRecord = IEUtil.uomManager.findByCode(toUOM);
							fromUOMRecord = IEUtil.uomManager
									.findByCode(fromUOM);

							if (toUOMRecord == null) {
								throw new FBException(
										"UOM does not exist in Fishbowl: "
												+ toUOM);
							} else if (fromUOMRecord == null) {
								throw new FBException(
										"UOM does not exist in Fishbowl: "
												+ fromUOM);
							}

							// For an integral target unit, Multiply / Factor must be whole: Factor
							// 1 with Multiply 12 gives 12 and passes, while Factor 12 with
							// Multiply 1 gives about 0.083 and throws; the next check applies
							// Factor / Multiply to an integral source unit.
							if (toUOMRecord.isIntegral()) {
								Quantity value = multiply.divide(factor
										.doubleValue());
								if (!value.isIntegral()) {
									throw new FBException(
											"The conversion to an Integral UOM requires an Integer for the Ratio.");
								}
							}
							if (fromUOMRecord.isIntegral()) {
								Quantity value = factor.divide(multiply
										.doubleValue());
								if (!value.isIntegral()) {
									throw new FBException(
											"The conversion to an Integral UOM requires an Integer for the Ratio.");
								}
							}

							// Saved in both directions with factor and multiply swapped; each call
							// reuses the record for its own direction if findConversion returns
							// one.
							uomData.add(addUOMConversion(toUOMRecord,
									fromUOMRecord, factor.doubleValue(),
									multiply.doubleValue()));
							uomData
									.add(addUOMConversion(fromUOMRecord,
											toUOMRecord, multiply
													.doubleValue(), factor
													.doubleValue()));
						} catch (SQLException e) {
							// A SQL failure during lookup or save is printed and rethrown as
							// FBException, which ends the import.
							e.printStackTrace();
							throw new FBException(e);
						}

						// A failed commit for one line is rolled back and recorded with its line
						// number, and the loop goes on; all such messages are thrown together
						// after the last row.
						if (commitEachLine) {
							try {
								eveModule.commit();
							} catch (Exception e) {
								eveModule.rollback();
								msg
										.append("Exception on line: ")
										.append(lineNumber)
										.append(
												"\nTrying to add a UOM conversion from toUOM: '")
										.append(toUOM).append("' to fromUOM: '")
										.append(fromUOM).append("'\n").append(
												e.getMessage()).append("\n");
							}
						}
					}
				} // else
			} // for

			if (msg.length() > 0)
				throw new FBException(msg.toString());
		} else {
			// Input that is not a List of rows is rejected with FBException code 1505.
			throw new FBException(1505);
		}

		return (true);
	}

	@Override
	protected void postCommit(EVEModule eveModule) {
		// Uses the uomMod and uomData that doImport set, so doImport must have run on this
		// instance first.
		uomMod.listUOMConvUpdate(uomData);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List doExport(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
		ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();

		try {
			StringRowData header = new StringRowData(defaultHeader);
			exportedData.add(header);

			Collection<UOMConversionRecord> uoms = IEUtil.uomConversionManager
					.findAll();
			for (UOMConversionRecord uomConversionRecord : uoms) {
				String toUOM = IEUtil.cachedLookup.getUOM(
						uomConversionRecord.getToUomID()).getCode();
				String fromUOM = IEUtil.cachedLookup.getUOM(
						uomConversionRecord.getFromUomID()).getCode();

				StringRowData row = new StringRowData(header.size());
				row.setColumnNames(header);
				row.set("ToUOM", toUOM);
				row.set("FromUOM", fromUOM);
				row.set("Description", uomConversionRecord.getDescription());
				// Factor and Multiply are written with Double.toString, so a factor of 12 appears
				// as 12.0.
				row.set("Factor", Double.toString(uomConversionRecord
						.getFactorD()));
				row.set("Multiply", Double.toString(uomConversionRecord
						.getMultiplyD()));
				exportedData.add(row);
			}
		} catch (Exception e) {
			// Any failure is only logged, so the caller gets the header plus whatever rows were
			// built before the failure.
			log.error(e.getMessage());
		}

		return (exportedData);
	}

	/**
	 * Creates or updates the UOM conversion between two UOMs and saves it.
	 * <p>
	 * 
	 * @param toUOMRecord
	 *            - UOM to convert to.
	 * @param fromUOMRecord
	 *            - UOM to convert from.
	 * @param factor
	 * @param multiply
	 * @exception SQLException
	 * @return UOMConversion definition
	 */
	private UOMConversion addUOMConversion(UOMRecord toUOMRecord,
			UOMRecord fromUOMRecord, double factor, double multiply)
			throws SQLException {
		// Looked up by the (from, to) ID pair; an existing record keeps its IDs, and only its
		// description, factor and multiply are overwritten.
		UOMConversionRecord uomConversionRecord = IEUtil.uomConversionManager
				.findConversion(fromUOMRecord.getID(), toUOMRecord.getID());
		if (uomConversionRecord == null) {
			uomConversionRecord = IEUtil.uomConversionManager.getNewRecord();
			uomConversionRecord.setToUomID(toUOMRecord.getID());
			uomConversionRecord.setFromUomID(fromUOMRecord.getID());
		}

		String description;
		// With a factor of 1 the text starts from the source unit, otherwise from the target unit:
		// addUOMConversion(Each, Box, 1, 12) gives "1 Box = 12.0 Each", and the reverse call (Box,
		// Each, 12, 1) gives the same text.
		if (factor == 1.0) {
			description = "1 " + fromUOMRecord.getName() + " = " + multiply
					+ " " + toUOMRecord.getName();
		} else {
			description = "1 " + toUOMRecord.getName() + " = " + factor + " "
					+ fromUOMRecord.getName();
		}

		uomConversionRecord.setDescription(description);
		uomConversionRecord.setFactor(factor);
		uomConversionRecord.setMultiply(multiply);
		// Saved through IEUtil.eveModule rather than the module passed to doImport.
		IEUtil.eveModule.save(uomConversionRecord);

		// The returned copy is filled from the record after the save, so it carries the record's
		// ID and its stored factor and multiply.
		UOMConversion uomConv = new UOMConversionImpl();
		uomConv.setDescription(uomConversionRecord.getDescription());
		uomConv.setFactor(uomConversionRecord.getFactorD());
		uomConv.setFromUOMID(uomConversionRecord.getFromUomID());
		uomConv.setId(uomConversionRecord.getID());
		uomConv.setMultiply(uomConversionRecord.getMultiplyD());
		uomConv.setToUOMID(uomConversionRecord.getToUomID());

		return (uomConv);
	}
}
