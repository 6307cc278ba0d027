/*
 * Imports vendor last-cost rows into vendor-part records; export produces no rows. Each row looks
 * up the vendor by name and resolves its UOM, defaulting to "ea". It then finds a vendor-part
 * record by the vendor's part number, or by the internal part number, creating one if needed.
 * Cost, today's date, lead time and the default-vendor flag are set and the record is saved. Work
 * is committed per line when asked and once at the end; any exception rolls back and rethrows an
 * FBException naming the line.
 */
package com.dortevia.importexport.impl.pricing;

import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.Money;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainForce;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class IEVendorPricingImpl implements IImport, IExport
{
	private static final String defaultExportFilename = "VendorPricing.csv";
	private static final String exportDescription = "Export product pricing information.  This will export standard pricings for all active products.";
	private static final String importDescription = "Import Vendor Last Cost information.";
	private static final String exportInstructionFile = "/com/dortevia/importexport/impl/pricing/importVendorPricing.html";
	private static final String importInstructionFile = "/com/dortevia/importexport/impl/pricing/importVendorPricing.html";

	/**
	 * Five-column layout; importData uses its own six-column list that adds DefaultVendor.
	 */
	public static String[] defaultHeader = new String[]{"Vendor", "PartNumber", "Cost", "UOM", "LeadTime"};

	public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException
	{
		init(eveModule);

		// Column names applied to every row when the file has no header row of its own.
		String[] headerVendorPricing = new String[]{"Vendor", "PartNumber", "Cost", "UOM", "LeadTime", "DefaultVendor"};
		int lineNumber = 0;
		try
		{
			Date date = new Date();
			StringRowData header = null;
			if (data instanceof List == false) throw new FBException (1505);
			List<StringRowData> rows = (List) data;
			for (StringRowData row : rows)
			{
				lineNumber++;
				// A header is recognised only on the first row, and only when its first cell is
				// "Vendor" ignoring case; it then names the columns for all later rows.
				if (lineNumber == 1 && row.get(0).equalsIgnoreCase(headerVendorPricing[0]))
				{
					header = row;
					continue;
				}
				if (header == null)
				{
					header = new StringRowData(headerVendorPricing);
				}
				row.setColumnNames(header);
				String vendor = CSVUtil.unwrap(row.get("Vendor"));
				// Rows with a blank vendor are skipped without error, but still advance
				// lineNumber.
				if (vendor == null || vendor.length() <= 0) continue;
				VendorRecord vendorRecord = IEUtil.vendorManager.findByName(vendor);
				if (vendorRecord == null)
				{
					throw new FBException("Unknown Vendor: " + vendor);
				}

				String partNumber = CSVUtil.unwrap(row.get("PartNumber"));
				String costStr = CSVUtil.unwrap(row.get("Cost"));
				String uomStr = CSVUtil.unwrap(row.get("UOM"));
				UOMRecord uomRecord;
				// A blank or missing UOM falls back to the "ea" lookup.
				if (uomStr != null && uomStr.trim().length() > 0)
				{
					uomRecord = IEUtil.findUOMFromImportStr(uomStr, UOMTypeConst.NONE);
				}
				else
				{
					uomRecord = IEUtil.findUOMFromImportStr("ea", UOMTypeConst.NONE);
				}
				// An inactive UOM aborts the whole import; the message gets the raw uomStr, which
				// is blank or null when "ea" was defaulted.
				if (!uomRecord.isActiveFlag())
				{
					throw new ExceptionMainForce(CodeObjectConst.VENDOR, CodeErrorConst.UOM_INACTIVE,
							new Object[]{vendor, uomStr});
				}

				// First match on the vendor's own part number; on a miss, fall back to the
				// internal part number, and skip the row when that is unknown too.
				VendorPartsRecord vendorPartsRecord = IEUtil.vendorPartsManager.findByVendorPartNumberAndUOM(vendorRecord.getID(), partNumber, uomRecord.getID());
				if (vendorPartsRecord == null)
				{
					PartRecord partRecord = IEUtil.partManager.findByNum(partNumber);
					if (partRecord == null) continue;

					vendorPartsRecord = IEUtil.vendorPartsManager.findByVendorPartIDAndUOM(vendorRecord.getID(), partRecord.getID(), uomRecord.getID());
					if (vendorPartsRecord == null)
					{
						vendorPartsRecord = IEUtil.vendorPartsManager.getNewRecord();
						vendorPartsRecord.setVendorPartNumber(partNumber);
					}
					vendorPartsRecord.setVendorID(vendorRecord.getID());
					vendorPartsRecord.setPartID(partRecord.getID());
					vendorPartsRecord.setUOMID(uomRecord.getID());
					// A found or new record becomes default only when the part has no vendor-part
					// records at all.
					boolean defaultFlag = true;
					ArrayList<VendorPartsRecord> vprs = IEUtil.vendorPartsManager.findByPartID(partRecord.getID());
					if (vprs.size() > 0)
						defaultFlag = false;
					vendorPartsRecord.setDefaultFlag(defaultFlag);
				}
				// The Money parse of the cost string runs for every row; a parse failure lands in
				// the generic catch and aborts the import.
				vendorPartsRecord.setLastCost(new Money(costStr));
				vendorPartsRecord.setLastDate(date);
				// LeadTime is read only when the row reports exactly five columns, so a six-column
				// row with DefaultVendor leaves lead time untouched.
				if (row.size() == 5)
				{
					if (row.get("LeadTime") != null && !row.get("LeadTime").isEmpty())
					{
						int leadTime = row.getInteger("LeadTime");
						if (leadTime < 0)
							throw new FBException("Lead Time must be greater than or equal to zero. \n" +
									"LeadTime = " + leadTime);
						vendorPartsRecord.setLeadTime(leadTime);
					}
				}
				String defaultStr = row.get("DefaultVendor");
				// True only when the column is present and getBoolean reads it as true.
				boolean defaultFlag = defaultStr != null && row.getBoolean("DefaultVendor");
				if (defaultFlag)
				{
					// Any existing default for the part is cleared and saved first, so the part
					// keeps a single default.
					VendorPartsRecord vpr = IEUtil.vendorPartsManager.findDefaultForPartID(vendorPartsRecord.getPartID());
					if (vpr != null)
					{
						vpr.setDefaultFlag(false);
						eveModule.save(vpr);
					}
				}
				// Only a non-blank DefaultVendor value overrides the flag; otherwise the flag from
				// creation or the stored record stays.
				if (defaultStr != null && defaultStr.trim().length() > 0)
				{
					vendorPartsRecord.setDefaultFlag(defaultFlag);
				}
				eveModule.save(vendorPartsRecord);
				if (commitEachLine) eveModule.commit();
			}
			eveModule.commit();
			return true;
		}
		catch (ExceptionMainForce e)
		{
			eveModule.rollback();
			FBException fbe = new FBException(e);
			e.printStackTrace();
			fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n"+e.getMsgErr() + "\nline Number: " + lineNumber);
			throw fbe;
		}
		catch (Exception e)
		{
			eveModule.rollback();
			FBException fbe = new FBException(e);
			e.printStackTrace();
			fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n"+e.getMessage() + "\nline Number: " + lineNumber);
			throw fbe;
		}
	}

	/**
	 * Returns a new empty list with no header row.
	 */
	public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs)
	{

		ArrayList<StringRowData> l = new ArrayList<StringRowData>();
					return l;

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

	/**
	 * Hands the module to IEUtil.init before any static IEUtil manager is used.
	 */
	private void init(EVEModule eveModule)
	{
		IEUtil.init(eveModule);
	}

}
