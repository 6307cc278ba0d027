/*
 * Reads and updates ProductFpo rows: lookups by number, SKU or UPC, lists by part, status or kit
 * flag, kit checks through KitItemFpo and KitOptionFpo, and bulk account updates, mostly in JPQL
 * through BaseRepository. The product list and the search use native SQL built from SEARCH_SELECT
 * and SEARCH_FROM instead. toSearchRow turns each such row into a ProductSearchTransformer by
 * reading its columns by position. The search adds its conditions through ItemSearchSql. One
 * parameter list, kept in placeholder order, serves both the page query and the count.
 */
package com.dortevia.entity.product;

import com.dortevia.entity.BaseRepository;
import com.dortevia.entity.part.ItemSearchSql;
import com.dortevia.fbdata.product.ProductFPO;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.product.ProductUsedOnKitTransformer;
import com.dortevia.fbdata.transformers.sales.ProductSearchTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the products (product). Product numbers are unique. A product sells a part in a UOM;
 * a kit product has no part and is made of kit items.
 */
@Repository
public class ProductRepository extends BaseRepository<ProductFpo> {

    /** The columns of the product search rows, with the product (p), its UOM (pu), part (pa) and the part's UOM (au). */
    private static final String SEARCH_SELECT = "SELECT p.id, p.num, p.description, p.sku, p.upc, p.activeFlag, p.showSoComboFlag,"
            + " p.kitFlag, p.price, p.uomId, pu.code, pu.integral, pa.id, pa.num, pa.description, pa.typeId, au.code, pa.defaultBomId,"
            + " pa.configurable, pa.activeFlag, p.qbClassId, p.taxId, p.taxableFlag";

    /**
     * Left joins keep products without a UOM or part, such as kit products, in the rows, with
     * their part and part UOM columns null.
     */
    private static final String SEARCH_FROM = " FROM product p LEFT JOIN uom pu ON pu.id = p.uomId LEFT JOIN part pa ON pa.id = p.partId"
            + " LEFT JOIN uom au ON au.id = pa.uomId";

    public ProductRepository() {
        super(ProductFpo.class);
    }

    /**
     * Stores a product given as ProductFPO; only a product entity (ProductFpo) can be stored.
     */
    @Transactional
    public ProductFpo save(ProductFPO product) {
        if (product instanceof ProductFpo productFpo) {
            return save(productFpo);
        }
        // A null argument also fails the pattern check, and the message then shows null in place
        // of a number.
        throw new IllegalArgumentException("Only a stored product record can be saved: " + (product == null ? null : product.getNum()));
    }

    /**
     * @return the product with this number, or null
     */
    public ProductFpo findByNumber(String num) {
        return findFirst("SELECT p FROM ProductFpo p WHERE p.num = ?1 ORDER BY p.id", num);
    }

    /**
     * @return the first product with this SKU, or null
     */
    public ProductFpo findBySKU(String sku) {
        // A null or empty SKU returns null without a query, so a product with no SKU is never
        // found through this method.
        if (sku == null || sku.isEmpty()) {
            return null;
        }
        return findFirst("SELECT p FROM ProductFpo p WHERE p.sku = ?1 ORDER BY p.id", sku);
    }

    /**
     * @return the first product with this UPC, or null
     */
    public ProductFpo findByUPC(String upc) {
        // Same guard as findBySKU, for the UPC.
        if (upc == null || upc.isEmpty()) {
            return null;
        }
        return findFirst("SELECT p FROM ProductFpo p WHERE p.upc = ?1 ORDER BY p.id", upc);
    }

    /**
     * @return whether no product other than the one with this id has this number
     */
    public boolean isNumberUnique(int id, String num) {
        // Leaving out the given id lets a product keep its own number when it is updated; an id
        // that matches no row checks the number against all products.
        return count("SELECT COUNT(p) FROM ProductFpo p WHERE p.num = ?1 AND p.id <> ?2", num, id) == 0;
    }

    /**
     * The products of the part, by number.
     */
    public List<ProductFpo> findAllByPartId(int partId) {
        return find("SELECT p FROM ProductFpo p WHERE p.partId = ?1 ORDER BY p.num", partId);
    }

    /**
     * The products of the part, by number: all of them, or only the active ones when getAll is
     * false.
     */
    public List<ProductFpo> findAllByPartId(int partId, boolean getAll) {
        if (getAll) {
            // With getAll the unfiltered overload is reused, so both paths give the same number
            // order.
            return findAllByPartId(partId);
        }
        return find("SELECT p FROM ProductFpo p WHERE p.partId = ?1 AND p.activeFlag = true ORDER BY p.num", partId);
    }

    /**
     * The products whose part is of the type (a PartTypeConst id), by number.
     */
    public List<ProductFpo> findAllByPartType(int partTypeId) {
        return find("SELECT p FROM ProductFpo p, PartFpo a WHERE a.id = p.partId AND a.typeId = ?1 ORDER BY p.num", partTypeId);
    }

    /**
     * The active (true) or inactive (false) products, by number.
     */
    public List<ProductFpo> findAllByActiveStatus(boolean activeFlag) {
        return find("SELECT p FROM ProductFpo p WHERE p.activeFlag = ?1 ORDER BY p.num", activeFlag);
    }

    /**
     * The kit products, by number.
     */
    public List<ProductFpo> findAllByKitFlag() {
        return find("SELECT p FROM ProductFpo p WHERE p.kitFlag = true ORDER BY p.num");
    }

    /**
     * All products that have a part, keyed by part id.
     */
    public HashMap<Integer, List<ProductFpo>> findAllGroupByPart() {
        HashMap<Integer, List<ProductFpo>> productMap = new HashMap<>();
        // Only rows with a partId above 0 are kept; ordering by partId and then number fills each
        // list in number order, while the HashMap itself has no key order.
        for (ProductFpo product : find("SELECT p FROM ProductFpo p WHERE p.partId > 0 ORDER BY p.partId, p.num")) {
            productMap.computeIfAbsent(product.getPartId(), k -> new ArrayList<>()).add(product);
        }
        return productMap;
    }

    /**
     * The core products of a product: the products whose number starts with the product's number
     * followed by the core mask (system property "Product Core Mask"), by number.
     */
    public List<ProductFpo> findAllCoreProducts(String productNumber) {
        // With product P100 and mask -C the pattern becomes P100-C% after escaping, so P100-C1
        // matches. The num <> ?2 test matters when the mask is null or empty: the prefix is then
        // the product's own number, and the product would match itself.
        String coreMask = SystemPropertyConst.PRODUCT_CORE_MASK.getString();
        String prefix = productNumber + (coreMask == null ? "" : coreMask);
        return find("SELECT p FROM ProductFpo p WHERE p.num LIKE ?1 AND p.num <> ?2 ORDER BY p.num", escapeLike(prefix) + "%", productNumber);
    }

    /**
     * @return the number of products of the part
     */
    public int getPartDependencyCheck(int partId) {
        // Counts the products pointing at the part; 0 means no product depends on it.
        return (int) count("SELECT COUNT(p) FROM ProductFpo p WHERE p.partId = ?1", partId);
    }

    /**
     * @return how many products need the conversion between the two units: products sold in one
     *         unit whose part is kept in the other
     */
    public int findNumberProductWithUomConversion(int fromUomId, int toUomId) {
        // Both directions are tested, so swapping the two unit ids gives the same count.
        return (int) count("SELECT COUNT(p) FROM ProductFpo p, PartFpo a WHERE a.id = p.partId"
                + " AND ((p.uomId = ?1 AND a.uomId = ?2) OR (p.uomId = ?2 AND a.uomId = ?1))", fromUomId, toUomId);
    }

    /**
     * The kit products that are items, or options of items, of the kit.
     */
    public List<Integer> findSubKitProductId(int kitProductId) {
        // Kit products on the kit's own lines come first; those found through the options of its
        // lines are added after, and only if not already present, so each id appears once.
        List<Integer> ids = findValues("SELECT DISTINCT p.id FROM KitItemFpo k, ProductFpo p WHERE p.id = k.productId"
                + " AND k.kitProductId = ?1 AND k.kitTypeId = ?2 AND p.kitFlag = true", Integer.class, kitProductId, KitTypeConst.KIT_ITEM.getId());
        for (Integer id : findValues("SELECT DISTINCT p.id FROM KitOptionFpo o, KitItemFpo k, ProductFpo p WHERE k.id = o.kitItemId"
                + " AND p.id = o.productId AND k.kitProductId = ?1 AND k.kitTypeId = ?2 AND p.kitFlag = true",
                Integer.class, kitProductId, KitTypeConst.KIT_ITEM.getId())) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The kit products that have the product as a kit item or as an option of a kit item, by
     * number.
     */
    public List<ProductUsedOnKitTransformer> checkProductUsedOnKit(int productId) {
        // Both subqueries filter on KIT_ITEM, so alternate product links do not count as use on a
        // kit; the constructor expression builds the result objects inside the query.
        return findValues("SELECT new com.dortevia.fbdata.transformers.product.ProductUsedOnKitTransformer(p.id, p.num, p.description)"
                        + " FROM ProductFpo p WHERE p.id IN (SELECT k.kitProductId FROM KitItemFpo k WHERE k.productId = ?1 AND k.kitTypeId = ?2)"
                        + " OR p.id IN (SELECT k.kitProductId FROM KitItemFpo k, KitOptionFpo o WHERE k.id = o.kitItemId AND o.productId = ?1"
                        + " AND k.kitTypeId = ?2) ORDER BY p.num",
                ProductUsedOnKitTransformer.class, productId, KitTypeConst.KIT_ITEM.getId());
    }

    /**
     * Sets the income account of every product that points at an inactive account to 0 (no
     * account).
     */
    @Transactional
    public void updateProductWithInactiveAccounts() {
        execute("UPDATE ProductFpo p SET p.incomeAccountId = 0 WHERE p.incomeAccountId IN"
                + " (SELECT a.id FROM AsAccountFpo a WHERE a.activeFlag = false)");
    }

    /**
     * Unlinks every product from the accounting system: the income account and the accounting
     * record id and hash are cleared, so the products are sent again as new items.
     */
    @Transactional
    public void clearAccounts() {
        execute("UPDATE ProductFpo p SET p.incomeAccountId = 0, p.accountingId = NULL, p.accountingHash = NULL");
    }

    /**
     * Every product with its UOM and part, as loaded into the product cache, by id.
     */
    public List<ProductSearchTransformer> getProductList() {
        // This is native SQL, so the column order of SEARCH_SELECT must match the indexes
        // toSearchRow reads.
        List<Object[]> rows = findNative(SEARCH_SELECT + SEARCH_FROM + " ORDER BY p.id");
        List<ProductSearchTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            list.add(toSearchRow(row));
        }
        return list;
    }

    /**
     * Searches the products. The product's number, UPC, description, details and SKU, its part's
     * number, UPC and description, the vendor part number and (when given) vendor name of the
     * part's vendor parts, and the customer part number (of the customer, when given) match any
     * part of the field. showActive and showInactive choose active and inactive products;
     * productOnly keeps the products that are not kits, kitOnly the kits. The page starts at
     * startRecord and holds up to recordCount products (all when 0 or less), by number; the count
     * of the result is the number of all matches.
     */
    public SearchResultsTransformer<ProductSearchTransformer> getProductSearchList(
            String productNumber, String productUpc, String productDescription, String productDetails, String productSku,
            String partNumber, String partUpc, String partDescription, String vendorPartNumber, boolean containsVendorName,
            String vendorName, boolean showActive, boolean showInactive, boolean productOnly, boolean kitOnly,
            List<CustomField> customFields, String customerPartNumber, Integer customerId, int startRecord, int recordCount) {
        // With neither status chosen no product can match, so an empty result with count 0 is
        // returned without a query.
        if (!showActive && !showInactive) {
            return new SearchResultsTransformer<>(0, new ArrayList<>());
        }
        List<Object> params = new ArrayList<>();
        // Starting with 1 = 1 lets every later condition begin with AND, whichever one is added
        // first.
        StringBuilder from = new StringBuilder(SEARCH_FROM).append(" WHERE 1 = 1");
        ItemSearchSql.addLike(from, params, "p.num", productNumber);
        ItemSearchSql.addLike(from, params, "p.upc", productUpc);
        ItemSearchSql.addLike(from, params, "p.description", productDescription);
        ItemSearchSql.addLike(from, params, "p.details", productDetails);
        ItemSearchSql.addLike(from, params, "p.sku", productSku);
        ItemSearchSql.addLike(from, params, "pa.num", partNumber);
        ItemSearchSql.addLike(from, params, "pa.upc", partUpc);
        ItemSearchSql.addLike(from, params, "pa.description", partDescription);
        // When both statuses are chosen no condition is added; the native query compares the flag
        // with 1 and 0.
        if (showActive != showInactive) {
            from.append(showActive ? " AND p.activeFlag = 1" : " AND p.activeFlag = 0");
        }
        // Setting both kit options, or neither, adds no kit filter and returns products and kits
        // alike.
        if (productOnly && !kitOnly) {
            from.append(" AND p.kitFlag = 0");
        } else if (kitOnly && !productOnly) {
            from.append(" AND p.kitFlag = 1");
        }
        // The vendor name counts only when containsVendorName is set and the name is not empty; a
        // vendor part number alone still adds the vendor subquery.
        boolean byVendorName = containsVendorName && vendorName != null && !vendorName.isEmpty();
        if ((vendorPartNumber != null && !vendorPartNumber.isEmpty()) || byVendorName) {
            StringBuilder vendor = new StringBuilder();
            ItemSearchSql.addLike(vendor, params, "vp.vendorPartNumber", vendorPartNumber);
            if (byVendorName) {
                ItemSearchSql.addLike(vendor, params, "v.name", vendorName);
            }
            // EXISTS keeps one row per product however many vendor parts match, so the page and
            // the count stay in products.
            from.append(" AND EXISTS (SELECT 1 FROM vendorparts vp JOIN vendor v ON v.id = vp.vendorId WHERE vp.partId = p.partId")
                    .append(vendor).append(")");
        }
        // A customerId of 0 or less is treated as not given.
        if ((customerPartNumber != null && !customerPartNumber.isEmpty()) || (customerId != null && customerId > 0)) {
            StringBuilder customer = new StringBuilder();
            ItemSearchSql.addLike(customer, params, "c.customerPartNumber", customerPartNumber);
            if (customerId != null && customerId > 0) {
                params.add(customerId);
                // The placeholder number is the list's size after the add, which is customerId's
                // position among all parameters collected so far.
                customer.append(" AND c.customerId = ?").append(params.size());
            }
            from.append(" AND EXISTS (SELECT 1 FROM customerparts c WHERE c.productId = p.id").append(customer).append(")");
        }
        ItemSearchSql.addCustomFieldConditions(from, params, "p", customFields);

        // The paging parameters go on a copy, so params still fits the count query, which reuses
        // the same FROM and WHERE text without paging.
        List<Object> pageParams = new ArrayList<>(params);
        String sql = SEARCH_SELECT + from + " ORDER BY p.num" + ItemSearchSql.page(pageParams, startRecord, recordCount);
        List<Object[]> rows = findNative(sql, pageParams.toArray());
        List<ProductSearchTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            list.add(toSearchRow(row));
        }
        // The count covers all matches, not just the page; e.g. 250 matches with recordCount 50
        // give 50 rows and a count of 250.
        List<Number> total = findNative("SELECT COUNT(*)" + from, params.toArray());
        return new SearchResultsTransformer<>(total.get(0).intValue(), list);
    }

    /**
     * Reads the columns in SEARCH_SELECT order. row[12] is the part id, which the left join leaves
     * null for a product without a part; the part's id, type, default BOM, configurable and active
     * values are then passed as null instead of being converted.
     */
    private static ProductSearchTransformer toSearchRow(Object[] row) {
        boolean hasPart = row[12] != null;
        return new ProductSearchTransformer(ItemSearchSql.toInt(row[0]), (String) row[1], (String) row[2], (String) row[3],
                (String) row[4], ItemSearchSql.toBoolean(row[5]), ItemSearchSql.toBoolean(row[6]), ItemSearchSql.toBoolean(row[7]),
                ItemSearchSql.toMoney(row[8]), ItemSearchSql.toInt(row[9]), (String) row[10], ItemSearchSql.toBoolean(row[11]),
                hasPart ? ItemSearchSql.toInt(row[12]) : null, (String) row[13], (String) row[14],
                hasPart ? ItemSearchSql.toInt(row[15]) : null, (String) row[16], hasPart ? ItemSearchSql.toInt(row[17]) : null,
                hasPart ? ItemSearchSql.toBoolean(row[18]) : null, hasPart ? ItemSearchSql.toBoolean(row[19]) : null,
                ItemSearchSql.toInt(row[20]), ItemSearchSql.toInt(row[21]), ItemSearchSql.toBoolean(row[22]));
    }

    /**
     * Escapes the LIKE wildcards of a text that is to match literally.
     */
    private static String escapeLike(String text) {
        // Backslashes are doubled first so the ones added before % and _ are not doubled again;
        // A_1% becomes A\_1\%.
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
