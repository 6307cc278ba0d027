/*
 * Imports and exports vendor cost rules as eight-column CSV rows. importData finds each row's
 * vendor, part and UOM, then creates or updates the matching rule and saves it through the
 * EVEModule. It commits once at the end, or after each row on request, and on any error rolls back
 * and reports the failing line number. exportData writes the header and then, for each selected
 * vendor, the rows that getVCRList reads with a joined select. Both entry points call init first,
 * which sets up the IEUtil managers and lookups the rest of the code uses.
 */
package com.dortevia.importexport.impl.vendor;

import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.common.tables.vendorcostrule.VendorCostRuleRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.eve.TransportUtil;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainForce;
import com.jdc.components.DefaultListItem;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Apart from the fixed header list it keeps no state of its own and works through the static
 * managers on IEUtil.
 */
public class IEVendorCostRulesImpl implements IImport, IExport {

    private final transient Log log = LogFactory.getLog(getClass());

    private static final String defaultExportFilename = "VendorCostRules.csv";
    private static final String exportDescription = "Export Vendor Cost Rule information.";
    private static final String importDescription = "Import Vendor Cost Rules.";
    private static final String exportInstructionFile = "/com/dortevia/importexport/impl/vendor/importVendorCostRules.html";
    private static final String importInstructionFile = "/com/dortevia/importexport/impl/vendor/importVendorCostRules.html";

    /**
     * Gives the export column order and the header assumed when an import file has none;
     * importData looks columns up by these names, so renaming one affects both directions.
     */
    public static final String[] defaultVendorCostRuleHeader = new String[]{
            "VendorName",
            "PartNum",
            "VendorCostRuleName",
            "Description",
            "Qty",
            "UOM",
            "UnitCost",
            "TotalCost"
    };

    /**
     * getVCRList reads these entries by index 0 to 7, so the order must stay that of
     * defaultVendorCostRuleHeader.
     */
    private ArrayList<String> defaultHeader = new ArrayList<String>(Arrays.asList(defaultVendorCostRuleHeader));

    /**
     * Expects a List of StringRowData and returns true once every row is saved; a non-List input
     * or a failing row ends in an FBException instead.
     */
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs,
                              boolean commitEachLine) throws FBException {

        init(eveModule);
        int lineNumber = 0;
        try {

            // the list of CSVRows to import
            StringRowData header = null;
            StringRowData vcrHeader = new StringRowData(defaultHeader.toArray());
            if (data instanceof List) {
                List<StringRowData> rows = (List<StringRowData>) data;
                for (StringRowData row : rows) {
                    lineNumber++;
                    // Only the first row can be a header, recognised by a first cell equal to
                    // VendorName in any case; otherwise every row, the first included, uses the
                    // default column order.
                    if (lineNumber == 1 && row.get(0).equalsIgnoreCase("VendorName")) {
                        header = row;
                        continue;
                    } else if (header == null) {
                        header = vcrHeader;
                    }
                    // Columns are read by name from here on, so a file with its own header may
                    // order them freely.
                    row.setColumnNames(header);
                    String vendorName = CSVUtil.unwrap(row.get("VendorName"));
                    String partNum = CSVUtil.unwrap(row.get("PartNum"));
                    String vcrName = CSVUtil.unwrap(row.get("VendorCostRuleName"));
                    String description = CSVUtil.unwrap(row.get("Description"));
                    Quantity qty = new Quantity(CSVUtil.unwrap(row.get("Qty")));
                    String uom = CSVUtil.unwrap(row.get("UOM"));
                    Money unitCost = new Money(CSVUtil.unwrap(row.get("UnitCost")));
                    Money totalCost = new Money(CSVUtil.unwrap(row.get("TotalCost")));
                    // Rows missing a vendor name, part number or rule name are skipped without an
                    // error.
                    if (!vendorName.isEmpty() && !partNum.isEmpty() && !vcrName.isEmpty()) {
                        VendorRecord vendorRecord = IEUtil.vendorManager.findByNameInsensitive(vendorName);
                        if (vendorRecord == null) {
                            throw new Exception("The vendor " + vendorName + " does not exist.");
                        }
                        PartRecord partRecord = null;
                        // The part number is first tried as this vendor's own part number, taking
                        // the part of the first match; only when that fails is it looked up as an
                        // internal part number.
                        ArrayList<VendorPartsRecord> vpNums = IEUtil.vendorPartsManager.findByVendorPartNumberAndVendorID(partNum, vendorRecord.getID());
                        if (vpNums.size() > 0) {
                            partRecord = (PartRecord) IEUtil.partManager.findRecordByID(vpNums.get(0).getPartID());
                        }
                        if (partRecord == null) {
                            partRecord = IEUtil.partManager.findByNum(partNum);
                            if (partRecord == null) {
                                throw new Exception("The part " + partNum + " does not exist.");
                            }
                        }
                        // Rule name, vendor and part identify a rule: an existing one is updated
                        // in place, otherwise a new record gets those keys and the current time as
                        // its creation date.
                        VendorCostRuleRecord vendorCostRuleRecord = IEUtil.vendorCostRuleManager.findAllByNameAndVendorIDAndPartID(vcrName, vendorRecord.getID(), partRecord.getID());
                        if (vendorCostRuleRecord == null) {
                            vendorCostRuleRecord = IEUtil.vendorCostRuleManager.getNewRecord();
                            vendorCostRuleRecord.setName(vcrName);
                            vendorCostRuleRecord.setPartID(partRecord.getID());
                            vendorCostRuleRecord.setVendorID(vendorRecord.getID());
                            vendorCostRuleRecord.setDateCreated(new Date());
                        }
                        UOMRecord uomRecord = IEUtil.uomManager.findByCode(uom);
                        if (uomRecord == null) {
                            throw new Exception("UOM does not exist.");
                        }
                        // An inactive UOM raises an ExceptionMainForce carrying the rule name and
                        // UOM code.
                        if (!uomRecord.isActiveFlag()) {
                            throw new ExceptionMainForce(
                                    CodeObjectConst.VENDOR,
                                    CodeErrorConst.UOM_INACTIVE,
                                    new Object[]{vcrName, uom});
                        }
                        // Quantities are stored in the part's own UOM, so the row's quantity is
                        // converted from the row's UOM; null means no conversion exists between
                        // the two.
                        qty = UOMModule.convertQty(qty, uomRecord.getID(), partRecord.getUomID(), true);
                        if (qty == null) {
                            throw new Exception("UOM Conversion does not exist.");
                        }
                        // A unit cost that isn't positive is derived from a positive TotalCost
                        // divided by the converted quantity, e.g. TotalCost 50 over Qty 10 gives
                        // 5. With no positive total, it is rejected unless Money.equals matches it
                        // to 0.
                        if (!(qty.greaterThanOrEqualTo(0))) {
                            throw new Exception("Quantity must be at least 0.");
                        } else if (!(unitCost.greaterThan(0))) {
                            if(totalCost.greaterThan(0)) {
                                unitCost = new Money(totalCost.divide(qty));
                            } else if(!unitCost.equals(0)) {
                                throw new Exception("Unit cost must be at least 0.");
                            }
                        }

                        // TotalCost itself is never stored; it only feeds the derived unit cost.
                        vendorCostRuleRecord.setDescription(description);
                        vendorCostRuleRecord.setQty(qty);
                        vendorCostRuleRecord.setUnitCost(unitCost);
                        vendorCostRuleRecord.setUserID(eveModule.getUserID());
                        eveModule.save(vendorCostRuleRecord);

                        // Without commitEachLine nothing is committed until the commit after the
                        // loop.
                        if (commitEachLine) {
                            eveModule.commit();
                        }

                    }
                }
            } else {
                throw new FBException(1505);
            }
            eveModule.commit();
        } catch (ExceptionMainForce e) {
            eveModule.rollback();
            FBException fbe = new FBException(e);
            e.printStackTrace();
            fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n" + e.getMsgErr() + "\n" + "line Number: " + lineNumber);
            throw fbe;
        } catch (Exception e) {
            eveModule.rollback();
            FBException fbe = new FBException(e);
            e.printStackTrace();
            fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n" + e.getMessage() + "\n" + "line Number: " + lineNumber);
            throw fbe;
        }
        return true;
    }

    /**
     * Builds the export rows, header first. Any error is logged and rethrown as an unchecked
     * exception, so a failed export never returns partial rows.
     */
    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {

        init(eveModule);
        ArrayList exportedData = new ArrayList();
        try {
            Collection vendors = null;

            VendorManager vendorManager = VendorManager.getInstance(IEUtil.dbManager);

            // Both flags must be present in args as Booleans; a missing one fails the unboxing and
            // ends in the RuntimeException below.
            boolean includeInactiveVendors = ((Boolean) args.get(KeyConst.INCLUDE_INACTIVE_PARTS.getString())).booleanValue();
            boolean includeAllVendors = ((Boolean) args.get(KeyConst.INCLUDE_ALL_PARTS.getString())).booleanValue();

            if (includeAllVendors) {
                vendors = vendorManager.getAll();
            } else {
                // The caller's selection may hold DefaultListItems, resolved by ID through the
                // cached lookup, or VendorRecords.
                vendors = (ArrayList) TransportUtil.getObject(args, KeyConst.VENDOR_LIST.getString());
            }

            StringRowData header = new StringRowData(defaultHeader.toArray());
            exportedData.add(header);
            for (Object vendor : vendors) {
                VendorRecord vendorRecord = null;
                if (vendor instanceof DefaultListItem) {
                    DefaultListItem defaultListItem = (DefaultListItem) vendor;
                    vendorRecord = IEUtil.cachedLookup.getVendor(defaultListItem.getID());
                } else {
                    vendorRecord = (VendorRecord) vendor;
                }
                // A selected list is exported in full; when exporting all vendors, only active
                // ones are kept unless inactive ones are included, e.g. all=true and
                // inactive=false export a vendor only if its active flag is set.
                if (!includeAllVendors || (includeInactiveVendors || !includeAllVendors || vendorRecord.isActiveFlag())) {
                    ArrayList<StringRowData> list = getVCRList(eveModule, vendorRecord.getID());
                    for (StringRowData row : list) {
                        exportedData.add(row);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        }
        return exportedData;
    }

    /**
     * Returns one row per distinct cost rule, for one vendor when vendorID is positive and for
     * every vendor when it is 0 or less.
     */
    public ArrayList<StringRowData> getVCRList(EVEModule eveModule, int vendorID) throws Exception {

        ArrayList<StringRowData> list = new ArrayList<StringRowData>();
        DBManager dbManager = eveModule.getDBManager();
        SelectHelper helper = new SelectHelper(dbManager, "VendorCostRule");
        helper.addInnerJoin("Part", "VendorCostRule.partID");
        helper.addInnerJoin("Vendor", "VendorCostRule.vendorID");
        // The UOM comes from the part, the same unit importData converts quantities into.
        helper.addInnerJoin("UOM", "Part.uomID");
        helper.setDistinct(true);

        helper.addAlias("VendorCostRule.name", "VCRName");
        helper.addColumn("VendorCostRule.description");
        helper.addColumn("VendorCostRule.qty");
        helper.addColumn("VendorCostRule.unitCost");
        // TotalCost is computed in SQL as quantity times unit cost, e.g. 10 at 5 gives 50.
        helper.addAlias("(VendorCostRule.qty * VendorCostRule.unitCost)", "TotalCost");

        helper.addAlias("Part.num", "PartNum");
        helper.addAlias("Vendor.name", "VendorName");
        helper.addColumn("UOM.code");

        if (vendorID > 0) {
            helper.andFilter("VendorCostRule.vendorID", Integer.valueOf(vendorID));
        }

        ResultSet rs = helper.runSelect();
        while (rs.next()) {
            StringRowData row = new StringRowData(8);
            row.setColumnNames(new StringRowData(defaultHeader.toArray()));
            row.set(defaultHeader.get(0), rs.getString("VendorName"));
            row.set(defaultHeader.get(1), rs.getString("PartNum"));
            row.set(defaultHeader.get(2), rs.getString("VCRName"));
            row.set(defaultHeader.get(3), rs.getString("description"));
            // Qty and UnitCost are formatted through Quantity and Money, while TotalCost is
            // written as the database returns it.
            row.set(defaultHeader.get(4), new Quantity(rs.getDouble("qty")).toString());
            row.set(defaultHeader.get(5), rs.getString("code"));
            row.set(defaultHeader.get(6), new Money(rs.getDouble("unitCost")).toString());
            row.set(defaultHeader.get(7), rs.getString("TotalCost"));
            list.add(row);
        }
        rs.close();
        return list;
    }

    public String getDefaultExportFilename() {
        return defaultExportFilename;
    }

    public String getExportDescription() {
        return exportDescription;
    }

    public String getExportInstructionFile() {
        return exportInstructionFile;
    }

    public String getImportDescription() {
        return importDescription;
    }

    public String getImportInstructionFile() {
        return importInstructionFile;
    }

    /**
     * Called at the start of each import and export so the IEUtil managers are set up from this
     * module.
     */
    private void init(EVEModule eveModule) {
        IEUtil.init(eveModule);
    }

}
