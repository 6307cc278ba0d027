/*
 * Imports and exports vendor cost rules as rows of eight named columns. Import goes through the
 * base class doImport, which is handed the Spring-proxied self, so each row reaches importRow
 * through the proxy. For each row, importRow finds the vendor, then the part (by the vendor's part
 * number first, then by the part number itself), then the UOM. It converts the quantity into the
 * part's UOM and creates or updates the cost rule. Export picks either every vendor or the vendors
 * selected in args, then adds one row per cost rule of each vendor after a header row.
 */
package com.dortevia.importexport.impl.vendor;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.TransportUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.transformers.part.VendorCostExportData;
import com.dortevia.fbdata.vendor.VendorCostRuleFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.DefaultListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportVendorCostRules")
@FishbowlExport(name = "ExportVendorCostRules")
public class IEVendorCostRulesImpl extends IEBaseImpl {
    /**
     * These column names are shared by import, export and the header row, so renaming one changes
     * the file format in both directions.
     */
    public static final String COL_VENDOR_NAME            = "VendorName";
    public static final String COL_PART_NUM               = "PartNum";
    public static final String COL_VENDOR_COST_RULE_NAME  = "VendorCostRuleName";
    public static final String COL_DESCRIPTION            = "Description";
    public static final String COL_QTY                    = "Qty";
    public static final String COL_UOM                    = "UOM";
    public static final String COL_UNIT_COST              = "UnitCost";
    public static final String COL_TOTAL_COST             = "TotalCost";

    /**
     * The order of this array sets the column order of the header and of each exported row.
     */
    public static final String[] DEFAULT_HEADER = {
                    COL_VENDOR_NAME,
                    COL_PART_NUM,
                    COL_VENDOR_COST_RULE_NAME,
                    COL_DESCRIPTION,
                    COL_QTY,
                    COL_UOM,
                    COL_UNIT_COST,
                    COL_TOTAL_COST
    };
    
    private static final String defaultFilename = "VendorCostRules.csv";
    private static final String exportDescription = "Export Vendor Cost Rule information.";
    private static final String importDescription = "Import Vendor Cost Rules.";
    private static final String instructionFilename = "/importexport/vendor/importVendorCostRules.html";

    @Autowired // Autowire self to get proxied version of bean which has behavior checked by Spring/AOP
    private IEVendorCostRulesImpl self;

    public IEVendorCostRulesImpl () {
        super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }

    @Override
    public boolean doImport (Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        // The proxied self is passed instead of this so that calls to importRow go through the
        // Spring proxy, where its new-transaction annotation applies.
        return doImport(data, args, COL_VENDOR_NAME, DEFAULT_HEADER, self, null, commitEachLine);
    }

    @FbNewTransactional
    @Override
    public void importRow (StringRowData row, Map args, List<CustomFieldFpo> customFieldList) throws FBException {
        String vendorName = row.getString(COL_VENDOR_NAME);
        String partNum = row.getString(COL_PART_NUM);
        String vcrName = row.getString(COL_VENDOR_COST_RULE_NAME);
        String description = row.getString(COL_DESCRIPTION);
        String uom = row.getString(COL_UOM);
        Quantity qty = new Quantity(row.get(COL_QTY));
        Money unitCost = new Money(row.get(COL_UNIT_COST));
        Money totalCost = new Money(row.get(COL_TOTAL_COST));
        
        // A row missing the vendor, part number or rule name is skipped without an error, while a
        // row naming something that does not exist throws.
        if (vendorName.isEmpty() || partNum.isEmpty() || vcrName.isEmpty()) return;
        
        VendorFpo vendorFpo = getVendorRepository().findByName(vendorName);
        if (vendorFpo == null)
            throw new FBException("The vendor " + vendorName + " does not exist.");
            
        PartFpo partFpo = null;
        // The part number column is first treated as this vendor's own part number, and the first
        // match wins.
        List<VendorPartFpo> vpNums = getVendorPartRepository().findByVendorPartNumberAndVendorId(partNum, vendorFpo.getId());
        
        if (vpNums.size() > 0)
            partFpo = getPartRepository().findById(vpNums.get(0).getPartId());

        // Falls back to the internal part number when no vendor part matched or the matched part
        // id was not found.
        if (partFpo == null) {            
            partFpo = getPartRepository().findByNum(partNum);            
            if (partFpo == null)                
                throw new FBException("The part " + partNum + " does not exist.");            
        }        
        // A rule is keyed by name, vendor and part. When one already exists it is updated in
        // place, so the creation date is set only for new rules.
        VendorCostRuleFpo vendorCostRuleFpo = getVendorCostRuleRepository().findByNameAndVendorIdAndPartId(vcrName, vendorFpo.getId(),partFpo.getId());
        if (vendorCostRuleFpo == null) {
            vendorCostRuleFpo = new VendorCostRuleFpo();
            vendorCostRuleFpo.setName(vcrName);
            vendorCostRuleFpo.setPartId(partFpo.getId());
            vendorCostRuleFpo.setVendorId(vendorFpo.getId());
            vendorCostRuleFpo.setDateCreated(new Date());
        }
        
        // The UOM is checked after the rule lookup, so an unknown or inactive UOM rejects the row
        // even when the rule already exists.
        UomFpo uomFpo = getUomRepository().findByCode(uom);
        if (uomFpo == null)
            throw new FBException("UOM does not exist.");
        
        if (!uomFpo.isActiveFlag())
            throw new ExceptionMainFree(CodeObjectConst.VENDOR, CodeErrorConst.UOM_INACTIVE, 
                    new Object[] {vcrName, uom});
            
        // Converts the quantity from the row's UOM into the part's own UOM, and a null result
        // means no conversion is defined between the two.
        qty = UOMUtil.convertQty(qty, uomFpo.getId(), partFpo.getUomId());                
        if (qty == null)
            throw new FBException("UOM Conversion does not exist.");
        
        // The quantity is rounded up after conversion and before the sign check, so the stored
        // quantity is the rounded one.
        qty = qty.roundUp();
        if (!qty.greaterThanOrEqualTo(0))
            throw new FBException("Quantity must be at least 0.");
        
        // When the unit cost is not positive and the total cost is, the unit cost is derived from
        // the total. For example, UnitCost 0, TotalCost 50 and Qty 10 store a unit cost of 5.
        if (!unitCost.greaterThan(0)) {
            if (totalCost.greaterThan(0))
                unitCost = totalCost.divide(qty);                
            else if (!unitCost.equals(0))
                throw new FBException("Unit cost must be at least 0.");
        }
        
        // The TotalCost column is used only to derive the unit cost; it is not stored on the rule.
        vendorCostRuleFpo.setDescription(description);
        vendorCostRuleFpo.setQty(qty);   
        vendorCostRuleFpo.setUnitCost(unitCost);
        // Each save records the current user, whether the rule was created or updated.
        vendorCostRuleFpo.setUserId(getEveModule().getUserID());
        getVendorCostRuleRepository().save(vendorCostRuleFpo);
    }

    @Override
    public List<StringRowData> doExport (Map args, Integer[] locationGroupIds) {
        List<StringRowData> exportedData = new ArrayList<>();
        // Both flags must be present in args as booleans, because a missing value would fail the
        // cast.
        boolean includeInactiveVendors = (boolean) args.get(KeyConst.INCLUDE_INACTIVE_PARTS.getString());
        boolean includeAllVendors = (boolean) args.get(KeyConst.INCLUDE_ALL_PARTS.getString());
        List<VendorFpo> vendors = new ArrayList<>();
        
        if (includeAllVendors) {
            vendors = getVendorRepository().findAll();
        } else {
            try {
                // The selected vendor list is read from args. If reading it throws IOException,
                // the error is logged and an empty list is returned, without even a header row.
                List<DefaultListItem> selectedVendors = (ArrayList) TransportUtil.getObject(args, KeyConst.VENDOR_LIST.getString());
                for (DefaultListItem item : selectedVendors) {
                    vendors.add(getVendorRepository().findById(item.getID()));
                }
            } catch (IOException e) {
                FBLogger.error(e.getMessage(), e);
                return new ArrayList<>();
            }
        }

        StringRowData header = new StringRowData(DEFAULT_HEADER);
        exportedData.add(header);

        for (VendorFpo vendor : vendors) {
            // Inactive vendors are filtered out only when all vendors are exported; vendors that
            // were selected explicitly are exported even if inactive.
            if (includeAllVendors && !includeInactiveVendors && !vendor.isActiveFlag())
                continue;
            
            exportedData.addAll(getVCRList(vendor.getId()));
        }
        
        return exportedData;
    }
    
    /**
     * Returns one row per cost rule of the vendor, or an empty list when the vendor has no rules.
     */
    private List<StringRowData> getVCRList (int vendorId) {
        List<StringRowData> list = new ArrayList<>();
        
        List<VendorCostExportData> resultList = getVendorCostRuleRepository().getVendorCostRuleList(vendorId);
        
        StringRowData row = null;
        for (VendorCostExportData exportData : resultList) {
            row = new StringRowData(8);
            // Column names are attached to each row so that the set calls below can address cells
            // by name.
            row.setColumnNames(new StringRowData(DEFAULT_HEADER));
            row.set(COL_VENDOR_NAME, exportData.getVendorName());
            row.set(COL_PART_NUM, exportData.getPartNum());
            row.set(COL_VENDOR_COST_RULE_NAME, exportData.getVendorCostRuleName());
            row.set(COL_DESCRIPTION, exportData.getDescription());
            row.set(COL_QTY, exportData.getQuantity().toString());
            row.set(COL_UOM, exportData.getUomCode());
            row.set(COL_UNIT_COST, exportData.getUnitCost().toFullString());
            row.set(COL_TOTAL_COST, exportData.getTotalCost().toString());
            list.add(row);
        }
        return list;
    }

    @Override
    public List<StringRowData> getDefaultHeader (boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(DEFAULT_HEADER));
        return headerList;
    }
}
