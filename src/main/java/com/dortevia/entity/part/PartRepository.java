/*
 * Reads and updates parts. JPQL handles simple lookups and bulk updates, and native SQL assembled
 * at run time handles the reporting and search queries. The native queries follow one pattern:
 * conditions are appended to a StringBuilder while their values go into a params list. Each
 * placeholder takes the list's size right after its value is added, so the text and the list must
 * grow in step. Raw rows come back as Object arrays and are converted column by column in
 * select-list order. The two searches run the same filter twice, once paged for the rows and once
 * for COUNT(*).
 */
package com.dortevia.entity.part;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.InventorySearch;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.part.PartFPO;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.manufacturing.PartBomTransformer;
import com.dortevia.fbdata.transformers.part.AutoAbcDataTransformer;
import com.dortevia.fbdata.transformers.part.AutoMoPartTransformer;
import com.dortevia.fbdata.transformers.part.BomPartDataTransformer;
import com.dortevia.fbdata.transformers.part.CurrentQuantityTransformer;
import com.dortevia.fbdata.transformers.part.DefaultPartLocationTransformer;
import com.dortevia.fbdata.transformers.part.PartReorderPointTransformer;
import com.dortevia.fbdata.transformers.part.PartSearchTransformer;
import com.dortevia.fbdata.transformers.part.PartWithUomTransformer;
import com.dortevia.fbdata.transformers.purchasing.AutoPoSelectHelperTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.DateRange;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.metamodel.SingularAttribute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the parts (part). Part numbers are unique. A part's quantity on hand is the sum of its
 * tags; its inventory movements are in inventorylog.
 */
@Repository
public class PartRepository extends BaseRepository<PartFpo> {

    /** The account columns of a part that can point at an accounting account. */
    private static final List<String> ACCOUNT_COLUMNS = Arrays.asList("inventoryAccountId", "cogsAccountId", "scrapAccountId",
            "varianceAccountId", "adjustmentAccountId");

    /** The inventory event of shipping stock. */
    private static final int LOG_TYPE_SHIP = 20;

    /** The inventory event of consuming stock on a work order. */
    private static final int LOG_TYPE_CONSUME = 50;

    public PartRepository() {
        super(PartFpo.class);
    }

    /**
     * Stores a part given as PartFPO; only a part entity (PartFpo) can be stored.
     */
    @Transactional
    public PartFpo save(PartFPO part) {
        // Null fails the instanceof test, so it reaches the exception with null in place of the
        // number in the message. A matched PartFpo goes to the inherited save because the pattern
        // variable has the entity type.
        if (part instanceof PartFpo partFpo) {
            return save(partFpo);
        }
        throw new IllegalArgumentException("Only a stored part record can be saved: " + (part == null ? null : part.getNum()));
    }

    /**
     * @return the part with this number, or null
     */
    public PartFpo findByNum(String num) {
        // Part numbers are meant to be unique, so at most one row is expected. Ordering by id
        // keeps the pick stable if duplicates exist.
        return findFirst("SELECT p FROM PartFpo p WHERE p.num = ?1 ORDER BY p.id", num);
    }

    /**
     * @return the first part with this UPC, or null
     */
    public PartFpo findByUPC(String upc) {
        // A null or empty UPC returns null without querying, so parts that have no UPC are never
        // matched through a blank value.
        if (upc == null || upc.isEmpty()) {
            return null;
        }
        return findFirst("SELECT p FROM PartFpo p WHERE p.upc = ?1 ORDER BY p.id", upc);
    }

    /**
     * The active (true) or inactive (false) parts, or all parts when the flag is null, by number.
     */
    public List<PartFpo> findByActive(Boolean activeFlag) {
        // A null flag drops the condition altogether instead of binding null, which in SQL
        // comparison would match no row.
        if (activeFlag == null) {
            return find("SELECT p FROM PartFpo p ORDER BY p.num");
        }
        return find("SELECT p FROM PartFpo p WHERE p.activeFlag = ?1 ORDER BY p.num", activeFlag);
    }

    /**
     * @return whether no part other than the one with this id has this number
     */
    public boolean isPartNumUnique(int id, String num) {
        // The part's own row is excluded by id. Example: editing part 7 with number A gives true
        // unless some other id also holds A. A count of 1 or more means the number is taken.
        return count("SELECT COUNT(p) FROM PartFpo p WHERE p.num = ?1 AND p.id <> ?2", num, id) == 0;
    }

    /**
     * @return the number of parts kept in the UOM
     */
    public int getCountByUomId(int uomId) {
        // The count comes back as a long and is narrowed to int.
        return (int) count("SELECT COUNT(p) FROM PartFpo p WHERE p.uomId = ?1", uomId);
    }

    /**
     * @return whether another part names this part as the item that comes back from outsourcing
     */
    public boolean existsByDefaultOutsourcedReturnItemId(int partId) {
        return count("SELECT COUNT(p) FROM PartFpo p WHERE p.defaultOutsourcedReturnItemId = ?1", partId) > 0;
    }

    /**
     * The parts whose default product is the product.
     */
    public List<PartFpo> getAllByDefaultProduct(int productId) {
        return find("SELECT p FROM PartFpo p WHERE p.defaultProductId = ?1 ORDER BY p.id", productId);
    }

    /**
     * Makes the product the default product of the part when the part has none yet.
     */
    @Transactional
    public void setDefaultProductOnPart(int partId, int productId) {
        // The defaultProductId < 1 condition makes this a no-op when the part already has a
        // default, so the first product set stays. An unknown part id updates nothing.
        execute("UPDATE PartFpo p SET p.defaultProductId = ?2 WHERE p.id = ?1 AND p.defaultProductId < 1", partId, productId);
    }

    /**
     * Clears the default BOM of the parts that default to the BOM, and with it their always
     * manufacture flag.
     */
    @Transactional
    public void clearDefaultBomAndAlwaysManufactureByBom(int bomId) {
        // Both fields change in one statement. This call therefore never leaves a part marked
        // always manufacture while its default BOM is cleared.
        execute("UPDATE PartFpo p SET p.defaultBomId = 0, p.alwaysManufacture = false WHERE p.defaultBomId = ?1", bomId);
    }

    /**
     * Unlinks every part from the accounting system: the accounts and the accounting record id and
     * hash are cleared, so the parts are sent again as new items.
     */
    @Transactional
    public void clearAccounts() {
        // There is no WHERE clause: every part row is changed. Nulling the accounting id and hash
        // is what unlinks the rows.
        execute("UPDATE PartFpo p SET p.inventoryAccountId = 0, p.cogsAccountId = 0, p.scrapAccountId = 0,"
                + " p.varianceAccountId = 0, p.adjustmentAccountId = 0, p.accountingId = NULL, p.accountingHash = NULL");
    }

    /**
     * Sets the account column of every part that points at an inactive account to 0 (no account).
     *
     * @param accountColumn one of inventoryAccountId, cogsAccountId, scrapAccountId,
     *                      varianceAccountId and adjustmentAccountId
     */
    @Transactional
    public void updatePartWithInactiveAccounts(String accountColumn) {
        // The column name is pasted into the query text, not bound, so only the five names in
        // ACCOUNT_COLUMNS are accepted. Any other string, including null, throws before the update
        // runs.
        if (!ACCOUNT_COLUMNS.contains(accountColumn)) {
            throw new IllegalArgumentException("Not an account column of a part: " + accountColumn);
        }
        // Example: inventoryAccountId gives SET p.inventoryAccountId = 0 for every part whose
        // inventoryAccountId is the id of an account with activeFlag false. Parts pointing at
        // active accounts, or at 0, keep their value.
        execute("UPDATE PartFpo p SET p." + accountColumn + " = 0 WHERE p." + accountColumn
                + " IN (SELECT a.id FROM AsAccountFpo a WHERE a.activeFlag = false)");
    }

    /**
     * Sets the account attribute of every part that points at an inactive account to 0.
     */
    @Transactional
    public void updatePartWithInactiveAccounts(SingularAttribute<? super PartFpo, Integer> accountAttribute) {
        // Only the attribute's name is used, so the attribute must name one of the listed account
        // columns, or the string overload throws.
        updatePartWithInactiveAccounts(accountAttribute.getName());
    }

    /**
     * Every part with the code and integral flag of its UOM, by id.
     */
    public List<PartWithUomTransformer> findAllWithUOM() {
        // The shared select ends with the join, so ordering and filters are appended straight
        // after it.
        return findValues(PART_WITH_UOM + " ORDER BY p.id", PartWithUomTransformer.class);
    }

    /**
     * @return the part search of the part read with its UOM, or null when there is no such part
     */
    public PartSearchImpl findPartWithUom(int partId) {
        List<PartWithUomTransformer> list = findValues(PART_WITH_UOM + " WHERE p.id = ?1", PartWithUomTransformer.class, partId);
        // Part ids are unique, so the list holds zero or one entry. The first entry is wrapped in
        // a PartSearchImpl.
        return list.isEmpty() ? null : new PartSearchImpl(list.get(0));
    }

    /**
     * The LEFT JOIN keeps parts whose UOM row is missing. For them the code is null, and COALESCE
     * turns the integral flag into false instead of null. The text has no WHERE or ORDER BY, so
     * callers may add either.
     */
    private static final String PART_WITH_UOM = "SELECT new com.dortevia.fbdata.transformers.part.PartWithUomTransformer("
            + "p.id, p.num, p.description, p.typeId, p.uomId, u.code, COALESCE(u.integral, false), p.upc, p.stdCost, p.activeFlag,"
            + " p.configurable, p.serializedFlag, p.trackingFlag, p.defaultBomId) FROM PartFpo p LEFT JOIN UomFpo u ON u.id = p.uomId";

    /**
     * The inventory parts with a quantity on hand other than zero, with that quantity.
     */
    public List<CurrentQuantityTransformer> findAllWithQty() {
        // The inner join on tag drops parts without tags, and HAVING drops parts whose tags sum to
        // zero; negative sums are kept. Example: tags of 5 and -5 are left out, while tags of 2
        // and 3 give 5.
        List<Object[]> rows = findNative("SELECT p.id, SUM(t.qty) FROM part p JOIN tag t ON t.partId = p.id"
                + " WHERE p.typeId = ?1 GROUP BY p.id HAVING SUM(t.qty) <> 0 ORDER BY p.id", PartTypeConst.INVENTORY.getId());
        List<CurrentQuantityTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            list.add(new CurrentQuantityTransformer(ItemSearchSql.toInt(row[0]), ItemSearchSql.toQuantity(row[1])));
        }
        return list;
    }

    /**
     * The ids of the parts whose inventory changed between the dates (both included).
     */
    public List<Integer> getPartIdsByEventDate(Date from, Date to) {
        // BETWEEN includes both dates, and DISTINCT lists each part once however many log rows it
        // has in the range.
        return findValues("SELECT DISTINCT l.partId FROM InventoryLogFpo l WHERE l.eventDate BETWEEN ?1 AND ?2 ORDER BY l.partId",
                Integer.class, from, to);
    }

    /**
     * Every part with its default locations (one row per default location), by part number; a part
     * without default locations gives one row with null location and group.
     */
    public List<DefaultPartLocationTransformer> findDefaultPartLocationExport() {
        // All three joins are LEFT, so a part with no default location still yields exactly one
        // row with null names. A part with three default locations yields three rows.
        List<Object[]> rows = findNative("SELECT p.num, l.name, g.name FROM part p LEFT JOIN defaultlocation d ON d.partId = p.id"
                + " LEFT JOIN location l ON l.id = d.locationId LEFT JOIN locationgroup g ON g.id = d.locationGroupId"
                + " ORDER BY p.num, g.name, l.name");
        List<DefaultPartLocationTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            list.add(new DefaultPartLocationTransformer((String) row[0], (String) row[1], (String) row[2]));
        }
        return list;
    }

    /**
     * The BOMs that make the part with this number (the part is one of their finished goods).
     */
    public List<BomPartDataTransformer> getDefaultBomForPart(String partNum) {
        // Only finished-good lines of active BOMs count. DISTINCT collapses a BOM that lists the
        // part on more than one finished-good line into one row.
        return findValues("SELECT DISTINCT new com.dortevia.fbdata.transformers.part.BomPartDataTransformer(b.id, p.id)"
                        + " FROM BomItemFpo i, BomFpo b, PartFpo p WHERE b.id = i.bomId AND p.id = i.partId AND p.num = ?1"
                        + " AND i.typeId = ?2 AND b.activeFlag = true",
                BomPartDataTransformer.class, partNum, BOMItemTypeConst.FINISHED_GOOD.getId());
    }

    /**
     * The BOM lines that use the part, with their BOM, group and unit, by BOM number.
     */
    public List<PartBomTransformer> getPartBOMList(int partId) {
        // The BOM join is inner, but the group and UOM joins are LEFT, so lines without a group or
        // unit come back with null names.
        List<Object[]> rows = findNative("SELECT i.partId, b.id, b.num, b.description, b.activeFlag, i.description, g.name,"
                + " i.quantity, u.name, i.typeId FROM bomitem i JOIN bom b ON b.id = i.bomId LEFT JOIN bomitemgroup g ON g.id = i.bomItemGroupId"
                + " LEFT JOIN uom u ON u.id = i.uomId WHERE i.partId = ?1 ORDER BY b.num, i.id", partId);
        List<PartBomTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // The indexes follow the select list: the line's part id, BOM id, number, description
            // and active flag, then the line description, group name, quantity, UOM name and line
            // type.
            list.add(new PartBomTransformer(ItemSearchSql.toInt(row[0]), ItemSearchSql.toInt(row[1]), (String) row[2], (String) row[3],
                    ItemSearchSql.toBoolean(row[4]), (String) row[5], (String) row[6], ItemSearchSql.toQuantity(row[7]), (String) row[8],
                    ItemSearchSql.toInt(row[9])));
        }
        return list;
    }

    /**
     * The quantity each part shipped (sales) and/or consumed on work orders (manufacture) between
     * the dates, for the ABC analysis: largest first, each row with the total of all parts. A
     * location group above 0 and a non-empty part list narrow the parts; a null date leaves that
     * end open.
     */
    public List<AutoAbcDataTransformer> getAutoABCData(boolean useSales, boolean useManufacture, Date startDate, Date endDate,
                                                       int locationGroupId, List<Integer> partIds) {
        // Each chosen use adds its inventory log type. With both uses, shipped and consumed
        // quantities are added together per part.
        List<Integer> types = new ArrayList<>();
        if (useSales) {
            types.add(LOG_TYPE_SHIP);
        }
        if (useManufacture) {
            types.add(LOG_TYPE_CONSUME);
        }
        List<AutoAbcDataTransformer> list = new ArrayList<>();
        // With neither use there is nothing to count, so the empty list returns before any query.
        if (types.isEmpty()) {
            return list;
        }
        List<Object> params = new ArrayList<>();
        // The type list is always ?1, and every later value takes its number from the list size
        // right after it is added. Example: no start date, an end date and group 3 make the end
        // date ?2 and the group ?3.
        params.add(types);
        // ABS counts each movement by its size whatever its sign. Example: changes of -5 and -3
        // add up to 8.
        StringBuilder sql = new StringBuilder("SELECT p.id, p.num, p.description, p.abcCode, p.uomId, SUM(ABS(l.changeQty))"
                + " FROM inventorylog l JOIN part p ON p.id = l.partId WHERE l.typeId IN (?1)");
        if (startDate != null) {
            params.add(startDate);
            sql.append(" AND l.eventDate >= ?").append(params.size());
        }
        if (endDate != null) {
            params.add(endDate);
            sql.append(" AND l.eventDate <= ?").append(params.size());
        }
        if (locationGroupId > 0) {
            params.add(locationGroupId);
            sql.append(" AND l.locationGroupId = ?").append(params.size());
        }
        if (partIds != null && !partIds.isEmpty()) {
            // The ids are bound as one list parameter, as a copy of the caller's collection, to
            // fill the IN clause.
            params.add(new ArrayList<>(partIds));
            sql.append(" AND p.id IN (?").append(params.size()).append(")");
        }
        // Ties in quantity are broken by part number, so the order is stable between runs.
        sql.append(" GROUP BY p.id, p.num, p.description, p.abcCode, p.uomId ORDER BY SUM(ABS(l.changeQty)) DESC, p.num");
        List<Object[]> rows = findNative(sql.toString(), params.toArray());
        // Each row carries the grand total, so every row must be seen first. A first pass sums the
        // totals and a second builds the rows. Example: parts at 60 and 40 each get total 100.
        Quantity total = Quantity.ZERO;
        for (Object[] row : rows) {
            total = total.add(ItemSearchSql.toQuantity(row[5]));
        }
        for (Object[] row : rows) {
            // A null ABC code stays null; any other value is turned into its text.
            list.add(new AutoAbcDataTransformer(ItemSearchSql.toInt(row[0]), (String) row[1], (String) row[2], row[3] == null ? null : row[3].toString(),
                    ItemSearchSql.toInt(row[4]), ItemSearchSql.toQuantity(row[5]), total));
        }
        return list;
    }

    /**
     * The active inventory parts made by a default BOM, with the quantity one run of the BOM makes
     * and the part's reorder point and order-up-to level in the location group (the company-wide
     * levels for group 0). Parts without a reorder point, and configurable parts, are left out
     * unless asked for.
     */
    public List<AutoMoPartTransformer> getAutoMoPartInfo(boolean includeNoRop, boolean includeConfigurable, int locationGroupId) {
        List<Object> params = new ArrayList<>();
        params.add(PartTypeConst.INVENTORY.getId());
        params.add(BOMItemTypeConst.FINISHED_GOOD.getId());
        // A negative location group is clamped to 0, which selects the company-wide reorder rows.
        params.add(Math.max(locationGroupId, 0));
        // The MIN(r2.id) subquery picks a single reorder row per part, the lowest id in the group,
        // so no part appears twice. The correlated MAX reads the largest finished-good quantity
        // for the part on its default BOM.
        StringBuilder sql = new StringBuilder("SELECT p.id, p.num, p.description, p.abcCode, p.defaultBomId,"
                + " (SELECT MAX(i.quantity) FROM bomitem i WHERE i.bomId = p.defaultBomId AND i.partId = p.id AND i.typeId = ?2),"
                + " r.reorderPoint, r.orderUpToLevel FROM part p"
                + " LEFT JOIN partreorder r ON r.id = (SELECT MIN(r2.id) FROM partreorder r2 WHERE r2.partId = p.id AND r2.locationGroupId = ?3)"
                + " WHERE p.typeId = ?1 AND p.activeFlag = 1 AND p.defaultBomId > 0");
        if (!includeNoRop) {
            // A part with no reorder row has a null reorderPoint, which fails > 0, so it is
            // dropped together with the zero ones.
            sql.append(" AND r.reorderPoint > 0");
        }
        if (!includeConfigurable) {
            sql.append(" AND p.configurable = 0");
        }
        sql.append(" ORDER BY p.num");
        List<Object[]> rows = findNative(sql.toString(), params.toArray());
        List<AutoMoPartTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // When the default BOM has no finished-good line for this part, the subquery gives
            // null and one run counts as making 1.
            Quantity qtyPerBom = row[5] == null ? Quantity.ONE : ItemSearchSql.toQuantity(row[5]);
            // The one-character abcCode column comes back as a Character.
            list.add(new AutoMoPartTransformer(ItemSearchSql.toInt(row[0]), (String) row[1], (String) row[2], row[3] == null ? null : row[3].toString(),
                    ItemSearchSql.toInt(row[4]), qtyPerBom, ItemSearchSql.toQuantity(row[6]), ItemSearchSql.toQuantity(row[7])));
        }
        return list;
    }

    /**
     * The active inventory parts with their reorder point and order-up-to level summed over the
     * location groups. Parts whose reorder point is zero (or that have none), parts always
     * manufactured and configurable parts are left out unless asked for.
     */
    public List<PartReorderPointTransformer> getPartReorderPointAndOrderUpToLevel(boolean showZeroRops, boolean showAlwaysManufacture,
                                                                                boolean showConfigurable, Integer[] locationGroupIds) {
        // The empty list is returned early when the group filter can match nothing.
        List<PartReorderPointTransformer> list = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        params.add(PartTypeConst.INVENTORY.getId());
        // Reorder rows are summed per part inside the subquery, so the outer join adds at most one
        // row per part. Example: with all groups, group 0 at rop 5 and group 2 at rop 3 give rop
        // 8.
        StringBuilder reorder = new StringBuilder("SELECT r.partId, SUM(r.reorderPoint) rop, SUM(r.orderUpToLevel) oul FROM partreorder r");
        // A null array means every group, company-wide group 0 included. An empty array matches no
        // group, so the method returns before querying.
        if (locationGroupIds != null) {
            if (locationGroupIds.length == 0) {
                return list;
            }
            params.add(Arrays.asList(locationGroupIds));
            reorder.append(" WHERE r.locationGroupId IN (?").append(params.size()).append(")");
        }
        reorder.append(" GROUP BY r.partId");
        // The LEFT JOIN keeps parts with no reorder rows, giving them null rop and oul.
        StringBuilder sql = new StringBuilder("SELECT p.id, r.rop, r.oul FROM part p LEFT JOIN (").append(reorder)
                .append(") r ON r.partId = p.id WHERE p.typeId = ?1 AND p.activeFlag = 1");
        if (!showZeroRops) {
            // A null rop fails > 0, so parts with no reorder rows are dropped along with those at
            // zero.
            sql.append(" AND r.rop > 0");
        }
        if (!showAlwaysManufacture) {
            sql.append(" AND p.alwaysManufacture = 0");
        }
        if (!showConfigurable) {
            sql.append(" AND p.configurable = 0");
        }
        sql.append(" ORDER BY p.num");
        List<Object[]> rows = findNative(sql.toString(), params.toArray());
        for (Object[] row : rows) {
            list.add(new PartReorderPointTransformer(ItemSearchSql.toInt(row[0]), ItemSearchSql.toQuantity(row[1]),
                    ItemSearchSql.toQuantity(row[2])));
        }
        return list;
    }

    /**
     * The active inventory parts to consider for automatic purchase orders, by number, each with its
     * reorder levels summed over the reorder rows of the location groups (per group when
     * perLocationGroup; the company-wide rows count too otherwise) and with a vendor part: the given
     * vendor's when a vendor is given, else the default one. Only parts with reorder rows are listed
     * unless showAll; with matchVendors and a vendor, only parts that vendor sells; configurable and
     * always-manufacture narrow the parts when not null.
     */
    public List<AutoPoSelectHelperTransformer> loadAutoPoSearchDetails(boolean showVpn, Integer vendorId, boolean matchVendors, boolean showAll,
                                                                       Boolean configurable, boolean perLocationGroup,
                                                                       Boolean alwaysManufacture, Set<Integer> locationGroupIds) {
        List<AutoPoSelectHelperTransformer> list = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        params.add(PartTypeConst.INVENTORY.getId());
        // The subquery either keeps each location group separate or folds every matching row under
        // lgId 0.
        StringBuilder reorder = new StringBuilder("SELECT r.partId, ")
                .append(perLocationGroup ? "r.locationGroupId" : "0")
                .append(" lgId, SUM(r.reorderPoint) rop, SUM(r.orderUpToLevel) oul FROM partreorder r WHERE ");
        // With no group ids, per-group mode gets the always-false 1 = 0, so no part has reorder
        // figures. Summed mode then counts only the company-wide rows.
        if (locationGroupIds == null || locationGroupIds.isEmpty()) {
            reorder.append(perLocationGroup ? "1 = 0" : "r.locationGroupId = 0");
        } else {
            params.add(new ArrayList<>(locationGroupIds));
            // Example with groups {2}: summed mode reads group 0 at rop 4 and group 2 at rop 6 as
            // one row with rop 10 and lgId 0. Per-group mode gives one row for group 2 with rop 6,
            // so a part may appear once per listed group.
            reorder.append(perLocationGroup ? "" : "r.locationGroupId = 0 OR ").append("r.locationGroupId IN (?").append(params.size()).append(")");
        }
        // The GROUP BY must match the select: per group it adds locationGroupId, otherwise the
        // constant 0 stands in.
        reorder.append(" GROUP BY r.partId").append(perLocationGroup ? ", r.locationGroupId" : "");

        // A null or non-positive vendor falls back to each part's default vendor part. In that
        // mode matchVendors has no effect.
        boolean byVendor = vendorId != null && vendorId > 0;
        String vendorCondition;
        if (byVendor) {
            params.add(vendorId);
            vendorCondition = "vp.vendorId = ?" + params.size();
        } else {
            vendorCondition = "vp.defaultFlag = 1";
        }
        // The vendor condition sits in the ON clause, not WHERE, so parts without a matching
        // vendor part still come back with null vendor columns. A part with several matching
        // vendor parts comes back once per vendor part, ordered by vp.id.
        StringBuilder sql = new StringBuilder("SELECT p.id, p.num, p.description, p.uomId, u.code, r.lgId, r.rop, r.oul, v.id, v.name,"
                + " vp.vendorPartNumber, vp.uomId, vu.code, vu.uomType, vp.lastCost, vp.leadTime FROM part p"
                + " LEFT JOIN uom u ON u.id = p.uomId LEFT JOIN (").append(reorder).append(") r ON r.partId = p.id")
                .append(" LEFT JOIN vendorparts vp ON vp.partId = p.id AND ").append(vendorCondition)
                .append(" LEFT JOIN vendor v ON v.id = vp.vendorId LEFT JOIN uom vu ON vu.id = vp.uomId")
                .append(" WHERE p.typeId = ?1 AND p.activeFlag = 1");
        if (!showAll) {
            // r.partId is null exactly when the part had no reorder rows in the chosen groups, so
            // this keeps only parts with reorder figures.
            sql.append(" AND r.partId IS NOT NULL");
        }
        if (byVendor && matchVendors) {
            sql.append(" AND vp.id IS NOT NULL");
        }
        // Configurable and always manufacture are bound after the vendor id, so their numbers
        // follow it in the list.
        if (configurable != null) {
            params.add(configurable);
            sql.append(" AND p.configurable = ?").append(params.size());
        }
        if (alwaysManufacture != null) {
            params.add(alwaysManufacture);
            sql.append(" AND p.alwaysManufacture = ?").append(params.size());
        }
        sql.append(" ORDER BY p.num, vp.id");
        List<Object[]> rows = findNative(sql.toString(), params.toArray());
        for (Object[] row : rows) {
            // Columns become the boxed Integer and BigDecimal values the helper takes, so nulls
            // from the outer joins stay null instead of turning into 0.
            list.add(new AutoPoSelectHelperTransformer(toInteger(row[0]), (String) row[1], (String) row[2], toInteger(row[3]),
                    (String) row[4], toInteger(row[5]), toBigDecimal(row[6]), toBigDecimal(row[7]), toInteger(row[8]), (String) row[9],
                    (String) row[10], toInteger(row[11]), (String) row[12], toInteger(row[13]), toBigDecimal(row[14]), toInteger(row[15])));
        }
        return list;
    }

    /**
     * Searches the parts. Number, description, details, UPC, product number and description,
     * vendor name and vendor part number match any part of the field, the ABC code exactly. A type
     * above 0 (or the types list) narrows the part type; active flag, has-BOM and configurable
     * narrow when not null. showActive (null counts as true) and showInactive (null counts as false)
     * choose active and inactive parts. A vendor above 0 keeps the parts that vendor sells unless
     * onlyShowVendorParts is false. The page starts at startRecord and holds up to recordCount parts
     * (all when 0 or less), by number; the count of the result is the number of all matches.
     */
    public SearchResultsTransformer<PartSearchTransformer> findPartsBySearchParameters(
            String partNum, String partDesc, String partDetails, String upc, Integer partType, String abcCode, Boolean activeFlag,
            Boolean showActive, Boolean showInactive, String productNum, String productDesc, Integer vendorId, String vendorName,
            String vendorNum, List<CustomField> customFields, Boolean hasBOM, Boolean configurable, Object[] types,
            Boolean onlyShowVendorParts, int startRecord, int recordCount) {
        List<Object> params = new ArrayList<>();
        // WHERE 1 = 1 lets every condition below begin with AND, whichever of them are present.
        StringBuilder from = new StringBuilder(" FROM part p WHERE 1 = 1");
        ItemSearchSql.addLike(from, params, "p.num", partNum);
        ItemSearchSql.addLike(from, params, "p.description", partDesc);
        ItemSearchSql.addLike(from, params, "p.details", partDetails);
        ItemSearchSql.addLike(from, params, "p.upc", upc);
        // The ABC code is trimmed and must match exactly. A blank code adds no filter.
        if (abcCode != null && !abcCode.trim().isEmpty()) {
            params.add(abcCode.trim());
            from.append(" AND p.abcCode = ?").append(params.size());
        }
        // partType and the types list can both apply, and a part must then satisfy both.
        if (partType != null && partType > 0) {
            params.add(partType);
            from.append(" AND p.typeId = ?").append(params.size());
        }
        List<Integer> typeIds = typeIds(types);
        if (typeIds != null) {
            // A types list that is given but yields no ids can match no part, so an empty result
            // with count 0 returns at once.
            if (typeIds.isEmpty()) {
                return new SearchResultsTransformer<>(0, new ArrayList<>());
            }
            params.add(typeIds);
            from.append(" AND p.typeId IN (?").append(params.size()).append(")");
        }
        if (activeFlag != null) {
            params.add(activeFlag);
            from.append(" AND p.activeFlag = ?").append(params.size());
        }
        // Null showActive counts as true and null showInactive as false. With both true there is
        // no filter; with one true only that flag is kept; with both false nothing can match. This
        // stacks with activeFlag, so activeFlag true with only inactive shown finds nothing.
        boolean active = showActive == null || showActive;
        boolean inactive = showInactive != null && showInactive;
        if (!active && !inactive) {
            return new SearchResultsTransformer<>(0, new ArrayList<>());
        }
        if (active != inactive) {
            from.append(active ? " AND p.activeFlag = 1" : " AND p.activeFlag = 0");
        }
        if (hasBOM != null) {
            // < 1 instead of = 0 treats any non-positive BOM id as no BOM, matching the > 0 test
            // for has-BOM.
            from.append(hasBOM ? " AND p.defaultBomId > 0" : " AND p.defaultBomId < 1");
        }
        if (configurable != null) {
            params.add(configurable);
            from.append(" AND p.configurable = ?").append(params.size());
        }
        // The product clause appears only when a product number or description is given. EXISTS
        // keeps one row per part however many products match.
        if ((productNum != null && !productNum.isEmpty()) || (productDesc != null && !productDesc.isEmpty())) {
            StringBuilder product = new StringBuilder();
            ItemSearchSql.addLike(product, params, "pr.num", productNum);
            ItemSearchSql.addLike(product, params, "pr.description", productDesc);
            from.append(" AND EXISTS (SELECT 1 FROM product pr WHERE pr.partId = p.id").append(product).append(")");
        }
        // A null onlyShowVendorParts counts as true, so only an explicit false turns the vendor id
        // filter off. Vendor name and vendor part number still filter through the same EXISTS.
        boolean byVendor = vendorId != null && vendorId > 0 && !Boolean.FALSE.equals(onlyShowVendorParts);
        if (byVendor || (vendorName != null && !vendorName.isEmpty()) || (vendorNum != null && !vendorNum.isEmpty())) {
            StringBuilder vendor = new StringBuilder();
            if (byVendor) {
                params.add(vendorId);
                vendor.append(" AND vp.vendorId = ?").append(params.size());
            }
            ItemSearchSql.addLike(vendor, params, "v.name", vendorName);
            ItemSearchSql.addLike(vendor, params, "vp.vendorPartNumber", vendorNum);
            from.append(" AND EXISTS (SELECT 1 FROM vendorparts vp JOIN vendor v ON v.id = vp.vendorId WHERE vp.partId = p.id")
                    .append(vendor).append(")");
        }
        ItemSearchSql.addCustomFieldConditions(from, params, "p", customFields);

        // The count query at the end reuses from and params without a page. The page clause, and
        // anything it binds, therefore goes on a copy of the parameters.
        List<Object> pageParams = new ArrayList<>(params);
        String sql = "SELECT p.id, p.num, p.description, p.typeId, p.uomId, p.upc, p.defaultBomId, p.activeFlag, p.serializedFlag,"
                + " p.trackingFlag" + from + " ORDER BY p.num" + ItemSearchSql.page(pageParams, startRecord, recordCount);
        List<PartSearchTransformer> list = new ArrayList<>();
        List<Object[]> rows = findNative(sql, pageParams.toArray());
        for (Object[] row : rows) {
            list.add(new PartSearchTransformer(ItemSearchSql.toInt(row[0]), (String) row[1], (String) row[2], ItemSearchSql.toInt(row[3]),
                    ItemSearchSql.toInt(row[4]), (String) row[5], ItemSearchSql.toInt(row[6]), ItemSearchSql.toBoolean(row[7]),
                    ItemSearchSql.toBoolean(row[8]), ItemSearchSql.toBoolean(row[9])));
        }
        // COUNT(*) gives a single row, read as a Number and narrowed to int, so the total covers
        // every match and not just this page.
        List<Number> total = findNative("SELECT COUNT(*)" + from, params.toArray());
        return new SearchResultsTransformer<>(total.get(0).intValue(), list);
    }

    /**
     * Searches the inventory of the inventory parts: each part with its quantity on hand and
     * committed summed over its tags in the location groups (and at the location, above 0) whose
     * tracking matches every tracking value given. Number and description match any part of the
     * field, UPC and ABC code exactly; the active flag narrows when not null. Parts with nothing on
     * hand are left out unless showZeroQuantities. The page starts at startRecord and holds up to
     * recordCount parts (all when 0 or less), by number; the count of the result is the number of
     * all matches.
     */
    public SearchResultsTransformer<InventorySearch> findInventoryBySearchParameters(
            String partNum, String partDesc, int locationId, Integer[] locationGroupIds, String upc, String abcCode,
            List<CustomField> customFields, List<TrackingItem> trackingItems, int startRecord, int recordCount,
            boolean showZeroQuantities, Boolean activeFlag) {
        List<Object> params = new ArrayList<>();
        // ?1 is the part type for the outer query and ?2 the tag type excluded in the tag
        // subquery, so tags of that type never add to the quantities.
        params.add(PartTypeConst.INVENTORY.getId());
        params.add(TagTypeConst.LOCATION.getId());
        // Quantities are summed per part inside the subquery, so the outer join adds at most one
        // row per part. Example: tags of 3 and 4 in the chosen groups give qty 7.
        StringBuilder tags = new StringBuilder("SELECT t.partId, SUM(t.qty) qty, SUM(t.qtyCommitted) qtyCommitted FROM tag t"
                + " JOIN location l ON l.id = t.locationId WHERE t.typeId <> ?2");
        // A null array means all groups. An empty array means no group, so an empty result returns
        // before querying.
        if (locationGroupIds != null) {
            if (locationGroupIds.length == 0) {
                return new SearchResultsTransformer<>(0, new ArrayList<>());
            }
            params.add(Arrays.asList(locationGroupIds));
            tags.append(" AND l.locationGroupId IN (?").append(params.size()).append(")");
        }
        if (locationId > 0) {
            params.add(locationId);
            tags.append(" AND t.locationId = ?").append(params.size());
        }
        // Tracking conditions narrow which tags are summed, not which parts are listed directly.
        boolean byTracking = addTrackingConditions(tags, params, trackingItems);
        tags.append(" GROUP BY t.partId");

        // An inner join drops parts that have no matching tags. That is needed when tracking
        // values were given, since only parts with such tags qualify, and when zero quantities are
        // hidden. Otherwise the LEFT JOIN keeps such parts with a null qty.
        StringBuilder from = new StringBuilder(" FROM part p LEFT JOIN uom u ON u.id = p.uomId ")
                .append(byTracking || !showZeroQuantities ? "JOIN" : "LEFT JOIN")
                .append(" (").append(tags).append(") q ON q.partId = p.id WHERE p.typeId = ?1");
        ItemSearchSql.addLike(from, params, "p.num", partNum);
        ItemSearchSql.addLike(from, params, "p.description", partDesc);
        // The UPC is trimmed and must match exactly, unlike the part search, where it matches any
        // part of the field.
        if (upc != null && !upc.trim().isEmpty()) {
            params.add(upc.trim());
            from.append(" AND p.upc = ?").append(params.size());
        }
        if (abcCode != null && !abcCode.trim().isEmpty()) {
            params.add(abcCode.trim());
            from.append(" AND p.abcCode = ?").append(params.size());
        }
        if (activeFlag != null) {
            params.add(activeFlag);
            from.append(" AND p.activeFlag = ?").append(params.size());
        }
        if (!showZeroQuantities) {
            // Parts whose tags sum to zero are dropped, while negative totals stay listed.
            from.append(" AND q.qty <> 0");
        }
        ItemSearchSql.addCustomFieldConditions(from, params, "p", customFields);

        // Only the row query gets the page; the count below uses the unpaged parameters.
        List<Object> pageParams = new ArrayList<>(params);
        String sql = "SELECT p.id, p.num, p.description, p.uomId, u.code, q.qty, q.qtyCommitted" + from + " ORDER BY p.num"
                + ItemSearchSql.page(pageParams, startRecord, recordCount);
        List<InventorySearch> list = new ArrayList<>();
        List<Object[]> rows = findNative(sql, pageParams.toArray());
        for (Object[] row : rows) {
            list.add(new InventorySearch(ItemSearchSql.toInt(row[0]), (String) row[1], (String) row[2], ItemSearchSql.toInt(row[3]),
                    (String) row[4], ItemSearchSql.toQuantity(row[5]), ItemSearchSql.toQuantity(row[6])));
        }
        List<Number> total = findNative("SELECT COUNT(*)" + from, params.toArray());
        return new SearchResultsTransformer<>(total.get(0).intValue(), list);
    }

    /**
     * Adds to the tag query (alias t) one condition per tracking value: text matches any part of
     * the tag's value, a date its day (a date range its days from start to end), quantities, money,
     * counts and check boxes the value itself, and serial numbers any of the serial numbers given.
     *
     * @return whether any condition was added
     */
    private static boolean addTrackingConditions(StringBuilder where, List<Object> params, List<TrackingItem> trackingItems) {
        boolean added = false;
        // A null list adds nothing and reports false, so the caller keeps its LEFT JOIN when zero
        // quantities are shown.
        if (trackingItems == null) {
            return false;
        }
        for (TrackingItem item : trackingItems) {
            // Items without a tracking type are skipped instead of failing.
            if (item == null || item.getPartTrackingType() == null) {
                continue;
            }
            int partTrackingId = item.getPartTrackingID();
            PartTrackingTypeConst type = item.getPartTrackingType();
            // Serial numbers take their values from the serial boxes. They are handled before the
            // generic value checks and end with continue.
            if (type == PartTrackingTypeConst.SERIAL_NUM) {
                List<String> numbers = new ArrayList<>();
                if (item.getSerialList() != null) {
                    for (Object box : item.getSerialList()) {
                        // Every element is cast to SerialBox and then SerialNum, so a list holding
                        // anything else throws ClassCastException.
                        for (Object serial : ((SerialBox) box).getSerialList()) {
                            String number = ((SerialNum) serial).getSerialNum();
                            if (number != null && !number.trim().isEmpty()) {
                                numbers.add(number.trim());
                            }
                        }
                    }
                }
                // Blank numbers are dropped after trimming. If none remain, the item adds no
                // condition and does not count as added.
                if (numbers.isEmpty()) {
                    continue;
                }
                params.add(numbers);
                where.append(" AND EXISTS (SELECT 1 FROM serial s JOIN serialnum n ON n.serialId = s.id WHERE s.tagId = t.id AND n.serialNum IN (?")
                        .append(params.size()).append("))");
                added = true;
                continue;
            }
            Object value = item.getTracking();
            // A null value or blank text means this item filters nothing.
            if (value == null || (value instanceof String text && text.trim().isEmpty())) {
                continue;
            }
            // The tracking id is bound before the value, and its number is kept so the value's
            // condition can refer back to it.
            params.add(partTrackingId);
            int trackingParam = params.size();
            switch (type) {
                case DATE, DATE_EXPIRE -> {
                    Date start;
                    Date end;
                    // A single date is used as both ends. DATE() on each side compares whole days,
                    // so a stored time of day still matches that day.
                    if (value instanceof DateRange range) {
                        start = range.getStartDate();
                        end = range.getEndDate();
                    } else {
                        start = (Date) value;
                        end = (Date) value;
                    }
                    params.add(start);
                    int startParam = params.size();
                    params.add(end);
                    where.append(" AND EXISTS (SELECT 1 FROM trackingdate v WHERE v.tagId = t.id AND v.partTrackingId = ?").append(trackingParam)
                            .append(" AND DATE(v.info) BETWEEN DATE(?").append(startParam).append(") AND DATE(?").append(params.size()).append("))");
                }
                case QUANTITY, MONEY -> {
                    // Quantities and money are compared as doubles for exact equality. Other
                    // values are parsed from their text, which throws NumberFormatException when
                    // it is not numeric.
                    double number = value instanceof Quantity quantity ? quantity.doubleValue()
                            : value instanceof Money money ? money.doubleValue() : Double.parseDouble(value.toString());
                    params.add(number);
                    where.append(" AND EXISTS (SELECT 1 FROM trackingdecimal v WHERE v.tagId = t.id AND v.partTrackingId = ?")
                            .append(trackingParam).append(" AND v.info = ?").append(params.size()).append(")");
                }
                case COUNT, CHECK_BOX -> {
                    // Booleans, and the text true or false in any case, become 1 and 0. Other
                    // numbers keep their int value, and any other text is trimmed and parsed as an
                    // int.
                    int number = value instanceof Boolean bool ? (bool ? 1 : 0)
                            : value instanceof Number num ? num.intValue()
                            : ("true".equalsIgnoreCase(value.toString()) ? 1 : "false".equalsIgnoreCase(value.toString()) ? 0
                            : Integer.parseInt(value.toString().trim()));
                    params.add(number);
                    where.append(" AND EXISTS (SELECT 1 FROM trackinginteger v WHERE v.tagId = t.id AND v.partTrackingId = ?")
                            .append(trackingParam).append(" AND v.info = ?").append(params.size()).append(")");
                }
                default -> {
                    // The text is wrapped in % so it matches anywhere in the stored value.
                    params.add("%" + item.getTrackingString() + "%");
                    where.append(" AND EXISTS (SELECT 1 FROM trackingtext v WHERE v.tagId = t.id AND v.partTrackingId = ?")
                            .append(trackingParam).append(" AND v.info LIKE ?").append(params.size()).append(")");
                }
            }
            // This is reached only after a condition and its values have been appended.
            added = true;
        }
        return added;
    }

    /**
     * The part type ids of a types list (ids or part type constants), or null when no list is given.
     */
    private static List<Integer> typeIds(Object[] types) {
        // Null stays null so the caller can tell no list from an empty one, which matches nothing.
        if (types == null) {
            return null;
        }
        List<Integer> ids = new ArrayList<>();
        // Null elements are skipped. Strings are trimmed and parsed, throwing
        // NumberFormatException on anything that is not an integer.
        for (Object type : types) {
            if (type instanceof PartTypeConst partType) {
                ids.add(partType.getId());
            } else if (type instanceof Number number) {
                ids.add(number.intValue());
            } else if (type != null) {
                ids.add(Integer.parseInt(type.toString().trim()));
            }
        }
        return ids;
    }

    private static Integer toInteger(Object value) {
        // A null stays null; any value that is not a Number fails the cast.
        return value == null ? null : ((Number) value).intValue();
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        // Other numbers are converted through their text, so a Double 1.5 becomes the BigDecimal
        // 1.5 as printed, not its exact binary value.
        return value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString());
    }
}
