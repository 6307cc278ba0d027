/*
 * Exports parts and products as rows that group each active part with its active products, and
 * imports such rows to rename parts and products or change their active flags. Export takes the
 * cached part and product lists, sorts them and lets getExportData build the grouped rows. Import
 * validates each row, looks up the old part and product numbers in the cache, and rejects a new
 * number that another item already uses. renamePart and renameProduct then change the looked-up
 * objects, save them through LogicPart and LogicProduct, and put them back into ServerCache. The
 * part half and the product half of a row are handled independently, and either may be left blank.
 */
package com.dortevia.importexport.impl.misc;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Rename and/or activate / deactivate parts and products
 * <p>
 * The import is based on the old name which is then used to look in our cache for the current item,
 * if it's found we rename it if the old name is different than the new one.
 */
@FishbowlImport(name = "ImportPartAndProductRenaming")
@FishbowlExport(name = "ExportPartAndProductRenaming")
public class IEPartAndProductRenamingImpl extends IEBaseImpl {

    /**
     * "Old" columns name the existing item to find, "New" columns hold the number to rename it to,
     * and the active columns take true, false or blank.
     */
    public static final String COL_OLD_PART_NUM = "OldPartNum";
    public static final String COL_NEW_PART_NUM = "NewPartNum";
    public static final String COL_PART_ACTIVE = "PartActive";
    public static final String COL_OLD_PRODUCT_NUM = "OldProductNum";
    public static final String COL_NEW_PRODUCT_NUM = "NewProductNum";
    public static final String COL_PRODUCT_ACTIVE = "ProductActive";

    public static final String[] defaultHeader = {
        COL_OLD_PART_NUM,
        COL_NEW_PART_NUM,
        COL_PART_ACTIVE,
        COL_OLD_PRODUCT_NUM,
        COL_NEW_PRODUCT_NUM,
        COL_PRODUCT_ACTIVE
    };

    protected static final String INSTRUCTION_PATH = "/importexport/misc/partAndProductRenaming.html";

    /**
     * Injected bean of this class, passed to the base import so that importRow is reached through
     * the container-managed instance.
     */
    @Autowired
    private IEPartAndProductRenamingImpl self;

    @Autowired
    private LogicPart logicPart;

    @Autowired
    private LogicProduct logicProduct;

    public IEPartAndProductRenamingImpl() {
        super("PartAndProductRenaming.csv", "Rename parts and products.", "Rename parts and products.", INSTRUCTION_PATH);
    }

    /**
     * Replace the injected logic beans; savePart and saveProduct call whichever instance is set at
     * the time.
     */
    public void setLogicPart(LogicPart logicPart) {
        this.logicPart = logicPart;
    }

    public void setLogicProduct(LogicProduct logicProduct) {
        this.logicProduct = logicProduct;
    }

    @Override
    protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        List<StringRowData> exportedData = new ArrayList<>();
        List<PartSearchImpl> partList = CacheListType.PART.getList();
        List<ProductSearchImpl> productList = CacheListType.PRODUCT.getList();
        StringRowData header = new StringRowData(defaultHeader);
        exportedData.add(header);
        // A null comparator makes List.sort use the elements' natural ordering, which sets the
        // order of parts and of products within each part in the export.
        productList.sort(null);
        partList.sort(null);
        exportedData.addAll(getExportData(header, partList, productList));

        return exportedData;
    }

    /**
     * Builds the rows in three passes: bucket active parts, place active products into buckets,
     * then emit rows bucket by bucket.
     */
    public List<StringRowData> getExportData(StringRowData header, List<PartSearchImpl> partList, List<ProductSearchImpl> productList) {
        List<StringRowData> exportList = new ArrayList<>();

        // The empty string '' is a part number that can never exist, so its entry collects
        // all products that have no part.
        Map<String, List<ProductSearchImpl>> productParts = new LinkedHashMap<>();
        productParts.put("", new ArrayList<>());

        // Initialize the products/parts map with active parts
        for (PartSearchImpl part : partList) {
            if (part.isActive()) {
                // Inactive parts get no bucket, so they are never exported and every exported part
                // row can safely say active.
                productParts.put(part.getNumber(), new ArrayList<>());
            }
        }

        // Add these active products to their part
        for (ProductSearchImpl product : productList) {
            // Inactive products are skipped entirely, so the ProductActive column of an export is
            // always true.
            if (product.isActive()) {
                // add kitted products to unassigned list
                if (!product.isKit() && productParts.containsKey(product.getPartNum())) {
                    productParts.get(product.getPartNum()).add(product);
                } else {
                    productParts.get("").add(product);
                }
            }
        }

        // For example, part P1 with products A and B yields (P1, true, A, true) then (blank,
        // blank, B, true), while part P2 with no products yields one row holding only P2.
        for (String part : productParts.keySet()) {
            boolean partPrinted = false;
            List<ProductSearchImpl> products = productParts.get(part);
            // The blank-part bucket never produces a product-less row, so if no product lands in
            // it, it adds nothing to the export.
            if (products.isEmpty() && !part.isEmpty()) {
                StringRowData row = new StringRowData(header.size());
                row.setColumnNames(header);
                row.set(COL_OLD_PART_NUM, part);
                row.set(COL_PART_ACTIVE, Boolean.TRUE.toString());
                row.set(COL_OLD_PRODUCT_NUM, "");
                row.set(COL_PRODUCT_ACTIVE, "");
                exportList.add(row);
            } else {
                for (ProductSearchImpl product : products) {
                    StringRowData row = new StringRowData(header.size());
                    row.setColumnNames(header);
                    if (partPrinted) {
                        row.set(COL_OLD_PART_NUM, "");
                        row.set(COL_PART_ACTIVE, "");
                    } else {
                        row.set(COL_OLD_PART_NUM, part);
                        // The part-active cell stays blank for the unassigned bucket, so
                        // re-importing such rows leaves no part flag to apply.
                        if (product.isKit() || part.isEmpty()) {
                            row.set(COL_PART_ACTIVE, "");
                        } else {
                            row.set(COL_PART_ACTIVE, Boolean.TRUE.toString());
                        }
                    }
                    row.set(COL_OLD_PRODUCT_NUM, product.getProductNum());
                    row.set(COL_PRODUCT_ACTIVE, Boolean.toString(product.isActive()));
                    exportList.add(row);
                    partPrinted = true;
                }
            }
        }

        return exportList;
    }

    @Override
    protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean runInSeperateTransaction) throws FBException {
        // Rows are processed as keyed by the old part number column, with the shared header and
        // self bean.
        return doImport(data, args, COL_OLD_PART_NUM, defaultHeader, self, null, runInSeperateTransaction);
    }

    @FbNewTransactional
    @Override
    public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        // Validation comes first so a bad active flag rejects the row before any lookup or change.
        validateRow(row);
        String partNumber = row.getString(COL_OLD_PART_NUM);
        // A non-blank number that is not in the cache throws; a null result means there is no part
        // to update for this row.
        PartSearchImpl part = getPartFromList(partNumber);

        String productNumber = row.getString(COL_OLD_PRODUCT_NUM);
        ProductSearchImpl product = getProductFromList(productNumber);

        String newProductNumber = row.getString(COL_NEW_PRODUCT_NUM);
        // Throws when the new number differs from the old one (ignoring case) and already belongs
        // to another product; otherwise returns null. Changing only the case, as from p1 to P1,
        // skips the check.
        ProductSearchImpl newProduct = getNewProductFromList(productNumber, newProductNumber);

        String newPartNumber = row.getString(COL_NEW_PART_NUM);
        PartSearchImpl newPart = getNewPartFromList(partNumber, newPartNumber);

        // Update the found part or product; its number is only changed when no item exists with the new name
        if (part != null) {
            renamePart(row, part, newPart == null);
            ServerCache.addCacheObject(CacheListType.PART, part);
        }
        if (product != null) {
            renameProduct(row, product, newProduct == null);
            ServerCache.addCacheObject(CacheListType.PRODUCT, product);
        }
    }

    protected void savePart(PartSearchImpl part, String newPartNumber) throws FBException {
        if (part != null) {
            try {
                // Wraps FbiException in FBException, the checked type importRow declares, keeping
                // the original as its cause.
                logicPart.updatePart(part);
            } catch (FbiException e) {
                throw new FBException(e.getMessage(), e);
            }
        }
    }

    protected void saveProduct(ProductSearchImpl product, String newProductNumber) throws FBException {
        if (product != null) {
            try {
                logicProduct.updateProduct(product);
            } catch (FbiException e) {
                throw new FBException(e.getMessage(), e);
            }
        }
    }

    private PartSearchImpl getPartFromList(String partNumber) throws FBException {
        // On success returns a new PartSearchImpl built from the cached one, so the edits in
        // renamePart go to that object until it is put back into the cache.
        PartSearchImpl part = LogicPart.getPart(partNumber);
        if (part == null && !Util.isEmpty(partNumber)) {
            throw new FBException("Part '" + partNumber + "' doesn't exist.");
        } else if (part != null) {
            part = new PartSearchImpl(part);
        }

        return part;
    }

    private PartSearchImpl getNewPartFromList(String oldPartNumber, String newPartNumber) throws FBException {
        PartSearchImpl part = null;
        // The existence check runs only when both numbers are non-blank and differ ignoring case;
        // in every other case the result is null.
        if (!Util.isEmpty(oldPartNumber) && !Util.isEmpty(newPartNumber) && !oldPartNumber.equalsIgnoreCase(newPartNumber)) {
            part = LogicPart.getPart(newPartNumber);
            if (part != null) {
                throw new FBException("Part '" + newPartNumber + "' already exists.");
            }
        }

        return part;
    }

    private ProductSearchImpl getNewProductFromList(String oldProductNumber, String newProductNumber) throws FBException {
        ProductSearchImpl product = null;
        if (!Util.isEmpty(oldProductNumber) && !Util.isEmpty(newProductNumber) && !oldProductNumber.equalsIgnoreCase(newProductNumber)) {
            product = LogicProduct.getProduct(newProductNumber);
            if (product != null) {
                throw new FBException("Product '" + newProductNumber + "' already exists.");
            }
        }

        return product;
    }

    private ProductSearchImpl getProductFromList(String productNumber) throws FBException {
        // Same pattern as getPartFromList: an unknown non-blank number throws, and a found product
        // comes back as a new ProductSearchImpl built from the cached one.
        ProductSearchImpl product = LogicProduct.getProduct(productNumber);
        if (product == null && !Util.isEmpty(productNumber)) {
            throw new FBException("Product '" + productNumber + "' doesn't exist.");
        } else if (product != null) {
            product = new ProductSearchImpl(product);
        }

        return product;
    }

    /**
     * @param row - the row containing the values
     * @param product - the product to update
     * @param changeProduct - if we should change the number
     * @throws FBException
     */
    protected void renameProduct(StringRowData row, ProductSearchImpl product, boolean changeProduct) throws FBException {
        boolean valuesChanged = false;

        if (product != null) {
            // The number changes only when the caller allows it and the new-number cell is
            // non-blank, so a blank NewProductNum keeps the current number.
            if (changeProduct && !row.get(COL_NEW_PRODUCT_NUM).isEmpty()) {
                product.setProductNum(row.get(COL_NEW_PRODUCT_NUM));
                valuesChanged = true;
            }
            // A blank active cell leaves the flag alone; for example "false" on an active product
            // deactivates it and marks the product for saving.
            if ((row.getBoolean(COL_PRODUCT_ACTIVE) != product.isActive()) && !row.get(COL_PRODUCT_ACTIVE).isEmpty()) {
                product.setActive(row.getBoolean(COL_PRODUCT_ACTIVE));
                valuesChanged = true;
            }
            // Saves only when the number or the flag actually changed, so rows that repeat current
            // values cause no update call.
            if (valuesChanged) {
                saveProduct(product, row.get(COL_NEW_PRODUCT_NUM));
            }
        }
    }

    /**
     * @param row - the row containing the values
     * @param part - the part to update
     * @param changePart - if we should change the number
     * @throws FBException
     */
    protected void renamePart(StringRowData row, PartSearchImpl part, boolean changePart) throws FBException {
        boolean valuesChanged = false;

        if (part != null) {
            // Same rules as renameProduct: the number changes only when allowed and non-blank, and
            // the active flag only when given and different.
            if (changePart && !row.get(COL_NEW_PART_NUM).isEmpty()) {
                part.setNumber(row.get(COL_NEW_PART_NUM));
                valuesChanged = true;
            }
            if ((row.getBoolean(COL_PART_ACTIVE) != part.isActive()) && !row.get(COL_PART_ACTIVE).isEmpty()) {
                part.setActive(row.getBoolean(COL_PART_ACTIVE));
                valuesChanged = true;
            }
            if (valuesChanged) {
                savePart(part, row.get(COL_NEW_PART_NUM));
            }
        }
    }

    private void validateRow(StringRowData row) throws FBException {
        // Accepts true or false in any letter case after trimming, or blank; a value such as "yes"
        // rejects the whole row.
        String activePart = row.get(COL_PART_ACTIVE).trim();
        if (!activePart.isEmpty() && !"true".equalsIgnoreCase(activePart) && !"false".equalsIgnoreCase(activePart)) {
            throw new FBException("Part active requires either 'true' or 'false'");
        }

        String activeProduct = row.get(COL_PRODUCT_ACTIVE).trim();
        if (!activeProduct.isEmpty() && !"true".equalsIgnoreCase(activeProduct) && !"false".equalsIgnoreCase(activeProduct)) {
            throw new FBException("Product active requires either 'true' or 'false'");
        }
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<StringRowData>();
        headerList.add(new StringRowData(defaultHeader));

        return headerList;
    }

}
