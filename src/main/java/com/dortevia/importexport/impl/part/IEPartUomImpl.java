/*
 * Changes the unit of measure on parts from import rows and exports each part's current UOM code.
 * Each import row names a part number and a UOM code. importRow validates both and rejects changes
 * that the part's type, serialization or open orders forbid. It then saves the part and carries
 * the same UOM id onto every product and BOM item built on that part. Parts and products are
 * re-cached after saving so cached search data matches the database, and export writes one header
 * row followed by one row per part.
 */
package com.dortevia.importexport.impl.part;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.manufacturing.BomItemFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbo.UOM;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportPartUnitsOfMeasure")
@FishbowlExport(name = "ExportPartUnitsOfMeasure")
public class IEPartUomImpl extends IEBaseImpl{
    private static final String defaultFilename = "PartUOMs.csv";
    private static final String exportDescription = "Export Part Units of Measure.";
    private static final String importDescription = "Update Units of Measure on Parts, Products, and BOMs.";
    private static final String exportInstructionFile = "/importexport/part/exportPartUOM.html";
    private static final String importInstructionFile = "/importexport/part/importPartUOM.html";

    public static final String COL_PART_NUMBER = "PartNumber";
    public static final String COL_UOM = "UOM";
    public static final String[] defaultHeader = {COL_PART_NUMBER, COL_UOM};

    @Autowired
    private LogicPart logicPart;
    @Autowired
    private LogicProduct logicProduct;

    @Autowired
    private IEPartUomImpl self;

    public IEPartUomImpl() {

        // Uses the constructor variant that takes separate export and import instruction pages.
        super(defaultFilename, exportDescription, importDescription, exportInstructionFile, importInstructionFile);
    }

    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        // Rows are keyed by the PartNumber column and matched against the two-column default
        // header.
        return doImport(data, args, COL_PART_NUMBER, defaultHeader, self, null, commitEachLine);
    }

    /**
     * Import a single row of data.
     *
     */
    @Override
    @FbNewTransactional
    public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) {
        String num = row.get(COL_PART_NUMBER);
        String uom = row.get(COL_UOM);

        // The UOM is resolved before the part, so an unknown code fails the row even when the part
        // number is also wrong.
        UomFpo uomFpo = getUomRepository().findByCode(uom);

        if (uomFpo == null) {
            throw new ExceptionMainFree(CodeObjectConst.UOM, CodeErrorConst.DB_UNABLE_TO_FIND, "Unknown UOM: " + uom,
                    new Exception(), "Create or remove UOM.", "");
        }

        // An inactive UOM is rejected even when the part already uses it, because this check runs
        // before the no-change test below.
        if (!uomFpo.isActiveFlag()) {
            throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_INACTIVE, new Object[]{num, uom});
        }
        int uomId = uomFpo.getId();

        PartFpo partFpo = getPartRepository().findByNum(num);
        if (partFpo == null) {
            throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_UNABLE_TO_FIND, "Unknown Part: " + num,
                                        new Exception(), "Create or remove Part.", "");
        }

        // When the part already has this UOM the row does nothing: none of the checks below run
        // and products and BOMs are left untouched, so rows copied unchanged from an export pass.
        if (partFpo.getUomId() == uomId) {
            return;
        }

        // A part cannot change to an integral uom.
        // Serialized parts cannot change their uom.
        if (uomFpo.isIntegral()) {
            // Any integral target UOM is refused here, so the serialized check below only ever
            // sees non-integral UOMs and therefore rejects every serialized part that reaches it.
            throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_SAVE,
                    "Cannot change the UOM on a part to an integral UOM. ", new Exception(),
                    "Remove the lines trying to change serialized parts", "");
        }
        if (partFpo.isSerializedFlag() && !uomFpo.isIntegral()) {
            throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_SAVE,
                    "Cannot change the UOM on a serialized part. ", new Exception(),
                    "Remove the lines trying to change serialized parts", "");
        }
        // Labor type part cannot change to a non time type uom.
        if (partFpo.getTypeId() == PartTypeConst.LABOR.getId() && uomFpo.getUomType() != UOMTypeConst.TIME.getId()) {
            // Example: a labor part moving to a UOM whose type is not TIME fails here, while a
            // labor part moving to another TIME UOM continues.
            throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_SAVE,
                    "Labor type parts can only have UOM of type time. ", new Exception(),
                    "Update labor type parts to only have UOM type of time.", "");
        }
        // Shipping parts are refused whatever the target UOM is.
        if (partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
            throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_SAVE,
                    "You cannot change the UOM of a shipping type item. ", new Exception(),
                    "Remove shipping type items.", "");
        }

        int partId = partFpo.getId();
        try {
            // Any FbiException from this check is logged and reported as the open-orders error, so
            // the row fails before anything is saved.
            logicPart.checkUom(partId, uomId, false);
        } catch (FbiException e) {
            FBLogger.error("", e);
            throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_SAVE,
                    "Cannot change the UOM on a part that is used on open orders.", e,
                    "Remove the lines trying to change the specified part.", "");
        }

        partFpo.setUomId(uomId);
        partFpo = getPartRepository().save(partFpo);
        // Takes the id from the saved entity so the product and BOM lookups below use the stored
        // record's id.
        partId = partFpo.getId();

        // The refreshed part search object is also reused below to build each product's cached
        // search entry.
        PartSearchImpl partSearch = logicPart.getPartSearch(partFpo);
        ServerCache.addCacheObject(CacheListType.PART, partSearch);

        // change the uom to this id for any products
        List<ProductFpo> products = getProductRepository().findAllByPartId(partId);

        // Each product of the part gets the same UOM id and its cached entry is replaced; a part
        // with no products skips this loop.
        for (ProductFpo productFpo : products) {
            productFpo.setUomId(uomId);
            productFpo = getProductRepository().save(productFpo);

            ProductSearchImpl productSearch = logicProduct.getProductSearch(productFpo, partSearch);
            ServerCache.addCacheObject(CacheListType.PRODUCT, productSearch);
        }

        // change the uom to this id for any boms
        List<BomItemFpo> colBOMItems = getBomItemRepository().findAllByPartId(partId);
        // BOM items are saved with no cache update, unlike parts and products.
        for (BomItemFpo bomItem : colBOMItems) {
            bomItem.setUomId(uomId);
            getBomItemRepository().save(bomItem);
        }
    }

    /**
     * Perform a data export on the data.
     *
     * @param args       Any additional data to be passed for the file.
     * @param locationGroupIds The ids of the LocationsGroups the user has
     *                         access to.
     * @return StringRowData An array of the export data.
     */
    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        List<StringRowData> exportedData = new ArrayList<>();
        StringRowData header = new StringRowData(defaultHeader);
        exportedData.add(header);

        // An empty part table yields just the header row.
        List<PartFpo> parts = getPartRepository().findAll();

        for (PartFpo partFpo : parts) {
            // The part's UOM id is turned into its code, the form importRow expects in the UOM
            // column.
            UOM uom = UOMUtil.getUom(partFpo.getUomId(), true);
            StringRowData row = new StringRowData(header.size());
            row.setColumnNames(header);
            row.set(COL_PART_NUMBER, partFpo.getNum());
            row.set(COL_UOM, uom.getCode());
            exportedData.add(row);
        }

        return exportedData;
    }

    /**
     * Returns the same single header whether isImport is true or false.
     */
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(defaultHeader));

        return headerList;
    }

}
