/*
 * Builds a product catalogue export with one row per product, filling all 28 columns of the
 * header. exportData initialises IEUtil, loads every product and gets the sellable quantity from
 * InventoryModule, using the same status and clamping rules as the inventory export. It fills the
 * extra columns from each product's custom fields, which are loaded once up front from
 * CustomFieldModule and matched by name. Columns with no source are written as empty strings. An
 * exception in the loop is logged and rethrown wrapped in a RuntimeException, so the caller
 * receives no list at all rather than an empty one.
 */
package com.dortevia.importexport.impl.shoppingcarts.doba;

import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.eve.modules.CustomFieldModule;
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

public class IEDobaProductImpl implements IImport, IExport {
    private static final String defaultExportFilename = "Doba_Product.csv";

    private static final String exportDescription = "Export Doba Product Information.";
    private static final String importDescription = "Import Doba Product Information.";

    private static final String exportInstructionFile = "/com/dortevia/importexport/impl/shoppingcarts/doba/exportDobaProduct.html";
    private static final String importInstructionFile = "/com/dortevia/importexport/impl/shoppingcarts/doba/exportDobaProduct.html";
    /**
     * Column order of the product export. The names are case-sensitive keys for row.set, including
     * the capitalised "Description", "Details" and "Dimensions".
     */
    public static final String[] dobaInventoryHeader = {"sku", "title", "item_name", "mpn", "upc", "category", "custom_category", "image_name", "brand", "Description", "Details", "Dimensions", "condition", "status", "freight", "map", "price", "street_price", "msrp", "quantity_avail", "case_pack_quantity",
    "estimated_avail_date", "expected_shipping_cost", "ship_alone", "cross_sell_skus", "warranty", "attribs", "weight"};

    private final transient Log log = LogFactory.getLog(getClass());

    public IEDobaProductImpl() {}

    /**
     * Always returns false without reading data or args.
     */
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException
    {
        /* Import is not supported */
        return false;
    }

    /**
     * Export data for Doba Product Information.
     * @param eveModule EVEModule
     * @param args HashMap additional arguments (not used)
     * @param locGrpIDs Object[] LGDTO IDs (not used)
     * @return List of rows, header first; empty if the export failed
     */
    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
        // Must run before IEUtil.productManager is read below, because IEUtil's static managers
        // are set up from this module.
        init(eveModule);

        ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();
        StringRowData header = new StringRowData(dobaInventoryHeader);
        // These three lookups sit outside the try, so their exceptions reach the caller unwrapped.
        // The custom field map is fetched once and reused for every product.
        InventoryModule inventoryModule = (InventoryModule) eveModule.getInstance(InventoryModule.class);
        CustomFieldModule customFieldModule = (CustomFieldModule) eveModule.getInstance(CustomFieldModule.class);
        HashMap productCustomFieldMap = customFieldModule.getCustomFields(ProductRecord.RECORD_TYPE, false);
        try {

            // create header row
            exportedData.add(header);

            Collection<ProductRecord> products = IEUtil.productManager.findAll();

            for(ProductRecord pr: products){
                ProductRecord productRecord = pr;
                // Products whose ID is below 1 get no row.
                if(productRecord.getID()<1) continue;

                Quantity available = inventoryModule.getQtyAvailableToSale(productRecord.getPartID(), productRecord.getUOMID(), null);

                String status;
                // Zero or negative availability gives "out-of-stock". The clamp below runs only
                // after this choice, so -2 is written as 0 with "out-of-stock".
                if(available.greaterThan(Quantity.quantityZero))
                    status = "in-stock";
                else
                    status = "out-of-stock";

                if(available.lessThan(Quantity.quantityZero))
                    available = Quantity.quantityZero;

                // Each custom-field column starts as an empty string, so a product lacking a given
                // field exports that column blank.
                String category = "";
                String custom_category = "";
                String brand = "";
                String condition = "";
                String freight = "";
                String map = "";
                String street_price = "";
                String msrp = "";
                String case_pack_quantity = "";
                String estimated_avail_date = "";
                String expected_shipping_cost = "";
                String ship_alone = "";
                String warranty = "";

                // Doba-specific values come from the product's custom fields
                if (productCustomFieldMap != null) {
                    // The map is keyed by product ID and holds a list whose elements must be
                    // CustomFieldDTO; any other element type throws in the cast below.
                    ArrayList productCustomFieldValues = (ArrayList) productCustomFieldMap.get(productRecord.getID());
                    if(productCustomFieldValues != null)
                    for(Object productCustomFieldValue: productCustomFieldValues) {
                        CustomFieldDTO customField = (CustomFieldDTO) productCustomFieldValue;

                        // Names must match exactly, including case. Fields with other names are
                        // ignored, and if one name appears twice, the value met later in the list
                        // wins.
                        if (customField.getName().equals("Doba-Category"))
                            category = customField.getInfo();
                        else if (customField.getName().equals("Doba-Custom Category"))
                            custom_category = customField.getInfo();
                        else if (customField.getName().equals("Doba-Brand"))
                            brand = customField.getInfo();
                        else if (customField.getName().equals("Doba-Condition"))
                            condition = customField.getInfo();
                        else if (customField.getName().equals("Doba-Freight"))
                            freight = customField.getInfo();
                        else if (customField.getName().equals("Doba-Map"))
                            map = customField.getInfo();
                        else if (customField.getName().equals("Doba-Street Price"))
                            street_price = customField.getInfo();
                        else if (customField.getName().equals("Doba-MSRP"))
                            msrp = customField.getInfo();
                        else if (customField.getName().equals("Doba-Case Pack Quantity"))
                            case_pack_quantity = customField.getInfo();
                        else if (customField.getName().equals("Doba-Estimated Availability Date"))
                            estimated_avail_date = customField.getInfo();
                        else if (customField.getName().equals("Doba-Expected Shipping Cost"))
                            expected_shipping_cost = customField.getInfo();
                        else if (customField.getName().equals("Doba-Ship Alone"))
                            ship_alone = customField.getInfo();
                        else if (customField.getName().equals("Doba-Warranty"))
                            warranty = customField.getInfo();
                    }
                }
                Quantity height = productRecord.getHeight();
                Quantity width = productRecord.getWidth();
                Quantity length = productRecord.getLen();

                // Dimensions are written as height|width|length, with a missing part written as 0.
                // For example, height 10, no width and length 4 give "10|0|4".
                StringBuilder dimensions = new StringBuilder();
                if (height != null)
                    dimensions.append(height.toStringNoGrouping()).append("|");
                else
                    dimensions.append("0|");
                if (width != null)
                    dimensions.append(width.toStringNoGrouping()).append("|");
                else
                    dimensions.append("0|");
                if (length != null)
                    dimensions.append(length.toStringNoGrouping());
                else
                    dimensions.append("0");

                StringRowData row = new StringRowData(header.size());
                row.setColumnNames(header);
                // The product number fills both sku and mpn, and the product description fills
                // title, item_name and Description.
                row.set("sku", productRecord.getNum());
                row.set("title", productRecord.getDescription());
                row.set("item_name", productRecord.getDescription());
                row.set("mpn", productRecord.getNum());
                row.set("upc", productRecord.getUPC());
                row.set("category", category);
                row.set("custom_category", custom_category);
                // The image name is derived from the product ID, so ID 42 gives "42.jpg".
                row.set("image_name", Integer.toString(productRecord.getID())+".jpg");
                row.set("brand", brand);
                row.set("Description", productRecord.getDescription());
                row.set("Details", productRecord.getDetails());
                row.set("Dimensions", dimensions.toString());
                row.set("condition", condition);
                row.set("status", status);
                row.set("freight", freight);
                row.set("map", map);
                // Price and weight are not null-checked the way the dimensions are. A null here
                // throws, and that fails the whole export.
                row.set("price", productRecord.getPrice().toStringNoSymbolNoGrouping());
                row.set("street_price", street_price);
                row.set("msrp", msrp);
                // Uses the clamped quantity, so this column is never negative.
                row.set("quantity_avail", available.toStringNoGrouping());
                row.set("case_pack_quantity", case_pack_quantity);
                row.set("estimated_avail_date", estimated_avail_date);
                row.set("expected_shipping_cost", expected_shipping_cost);
                row.set("ship_alone", ship_alone);
                // cross_sell_skus and attribs have no source and are always written empty.
                row.set("cross_sell_skus", "");
                row.set("warranty", warranty);
                row.set("attribs", "");
                row.set("weight", productRecord.getWeight().toStringNoGrouping());

                exportedData.add(row);
            }

        } catch(Exception e) {
            // Unlike the sibling exports, which return an empty list, this logs the message and
            // rethrows the exception wrapped in a RuntimeException, so no partial list ever
            // reaches the caller.
            log.error(" There were errors during export.  " + e.getMessage());
            throw new RuntimeException(e);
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
        // Delegates to IEUtil.init, which sets up the static managers that exportData reads.
        IEUtil.init(eveModule);
    }
}
