/*
 * Builds an export with one row per product, giving the product number, a stock status and the
 * quantity available to sell. exportData first initialises the shared IEUtil managers. It then
 * reads every product through IEUtil.productManager and asks the InventoryModule for each
 * product's sellable quantity. That quantity becomes an "in-stock" or "out-of-stock" status plus a
 * quantity that is never below zero. The header row is always first in the returned list, and any
 * exception inside the loop gives back an empty list instead.
 */
package com.dortevia.importexport.impl.shoppingcarts.doba;

import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.InventoryModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*  This class exports the quantity available to sell of each product as a Doba inventory flat file.
 */
public class IEDobaInventoryImpl implements IImport, IExport {
    

    private static final String defaultExportFilename = "Doba_IN.csv";

    private static final String exportDescription = "Export Doba Inventory Information.";
    private static final String importDescription = "Export Doba Inventory Information.";

    private static final String exportInstructionFile = "/com/dortevia/importexport/impl/shoppingcarts/doba/exportDobaInventory.html";
    private static final String importInstructionFile = "/com/dortevia/importexport/impl/shoppingcarts/doba/exportDobaInventory.html";
    /**
     * Column names in output order. The header row is built from this array, and every data row is
     * filled by these exact names, so any change here must be matched in the row.set calls below.
     */
    public static final String[] dobaInventoryHeader = {"sku", "status",  "quantity_avail"};

    private final transient Log log = LogFactory.getLog(getClass());

    public IEDobaInventoryImpl() {}

    /**
     * Always returns false without reading data or args.
     */
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException
    {
        /* Import is not supported */
        return false;
    }

    /**
     * exportData
     *
     * @param eveModule EVEModule
     * @param args HashMap additional arguments (not used)
     * @param locGrpIDs Object[] LGDTO IDs (not used)
     * @return List of rows, header first; empty if the export failed
     */
    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
        // Must run before IEUtil.productManager is read below, because IEUtil's static managers
        // are set up from the module passed in here.
        init(eveModule);

        ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();
        StringRowData header = new StringRowData(dobaInventoryHeader);
        // Looked up before the try block, so an exception here is not caught by the handler below
        // and reaches the caller.
        InventoryModule inventoryModule = (InventoryModule) eveModule.getInstance(InventoryModule.class);
        try {

            // create header row
            exportedData.add(header);

            Collection<ProductRecord> products = IEUtil.productManager.findAll();

            for(ProductRecord pr: products){
                ProductRecord productRecord = pr;
                // Products whose ID is below 1 get no row.
                if(productRecord.getID()<1) continue;

                Quantity available = inventoryModule.getQtyAvailableToSale(productRecord.getPartID(),productRecord.getUOMID(),null);

                String status;
                // The status is decided on the raw quantity: exactly zero or any negative value
                // gives "out-of-stock".
                if(available.greaterThan(Quantity.quantityZero))
                    status = "in-stock";
                else
                    status = "out-of-stock";

                // Clamping happens after the status is chosen, so an availability of -3 is
                // exported as 0 with "out-of-stock", while 5 stays 5 with "in-stock".
                if(available.lessThan(Quantity.quantityZero))
                    available = Quantity.quantityZero;

                // Sizing the row from the header and giving it the header's column names lets set
                // place each value by name rather than by position.
                StringRowData row = new StringRowData(header.size());
                row.setColumnNames(header);
                row.set("sku", productRecord.getNum());
                row.set("status", status);
                row.set("quantity_avail",  available.toStringNoGrouping());
                exportedData.add(row);
            }

        } catch(Exception e) {
            // Any exception drops the rows collected so far, and the method returns a new empty
            // list without even the header row; only the exception message is logged.
            log.error(" The were errors during export.  " + e.getMessage());
            return new ArrayList<StringRowData>();
        }

        return exportedData;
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

    private void init(EVEModule eveModule){
        IEUtil.init(eveModule);
    }
}
