/*
 * Queries bills of materials: lookups by number, by active flag or by manufacture order item, plus
 * number checks and copy counts used for numbering. It also gives a flat list that callers group
 * by bill, and a paged search. The search builds a native SQL WHERE clause and its positional
 * parameter list side by side through SearchSql. It then runs one count query and one page query
 * over that same clause and those same parameters, so the total always describes the same filter
 * as the page.
 */
package com.dortevia.entity.manufacturing;

import com.dortevia.entity.BaseRepository;
import com.dortevia.entity.part.ItemSearchSql;
import com.dortevia.fbdata.manufacturing.BomFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.manufacturing.BomListTransformer;
import com.dortevia.fbdata.transformers.manufacturing.BomSearchTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;

import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores bills of materials (table bom).
 */
@Repository
public class BomRepository extends BaseRepository<BomFpo> {

    public BomRepository() {
        super(BomFpo.class);
    }

    public List<BomFpo> findAllByActiveFlag(boolean activeFlag) {
        return find("SELECT b FROM BomFpo b WHERE b.activeFlag = ?1 ORDER BY b.id", activeFlag);
    }

    public BomFpo findByNum(String num) {
        return findFirst("SELECT b FROM BomFpo b WHERE b.num = ?1", num);
    }

    /**
     * @return the bill a manufacture order item builds, or null when the item has none
     */
    public BomFpo findByMOItemId(int moItemId) {
        return findFirst("SELECT b FROM BomFpo b, ManufactureOrderItemFpo i WHERE i.id = ?1 AND b.id = i.bomId", moItemId);
    }

    /**
     * @return true when no bill other than the one with this id has the number
     */
    public boolean isNumUnique(int id, String num) {
        // Pass the id of the bill being saved so its own row is not counted; an id that no bill
        // has checks the number against every bill.
        return count("SELECT COUNT(b) FROM BomFpo b WHERE b.num = ?1 AND b.id <> ?2", num, id) == 0;
    }

    /**
     * Counts the earlier copies of a bill, named "Copy of NUM" or "Copy (n) of NUM", so that a new
     * copy can be numbered after them.
     */
    public int getCountOfDuplicatedBomsByBomNumber(String num) {
        // Example for NUM B7: "Copy of B7" matches the first parameter and "Copy (2) of B7"
        // matches the pattern, because % stands for any text between the parentheses; "B7" itself
        // is not counted.
        return (int) count("SELECT COUNT(b) FROM BomFpo b WHERE b.num = ?1 OR b.num LIKE ?2",
                "Copy of " + num, "Copy (%) of " + num);
    }

    /**
     * One row for each finished good (or repair finished good) of each bill, and one row with no
     * part for a bill without finished goods; rows of a bill follow each other.
     */
    public List<BomListTransformer> getListOfBoms() {
        // The type filter sits in the join condition rather than in a WHERE clause, so a bill with
        // no matching item still gives one row, with a null part id, instead of being dropped.
        return findValues("SELECT new com.dortevia.fbdata.transformers.manufacturing.BomListTransformer("
                        + "b.id, b.num, b.description, b.activeFlag, b.autoCreateTypeId, b.configurable, i.partId) "
                        + "FROM BomFpo b LEFT JOIN BomItemFpo i ON i.bomId = b.id AND i.typeId IN (?1, ?2) "
                        + "ORDER BY b.id, i.id",
                BomListTransformer.class, BOMItemTypeConst.FINISHED_GOOD.getId(), BOMItemTypeConst.REPAIR_FG.getId());
    }

    /**
     * Searches bills page by page. Text filters match anywhere in the value ("*" or "%" as
     * wildcards); the active filter takes "true"/"active" or "false"/"inactive" and shows both
     * otherwise; the item type is a BOMItemTypeConst id or name. The item filters keep bills that
     * have at least one matching item. Custom fields with a value keep bills whose value of that
     * field matches.
     */
    public SearchResultsTransformer<BomSearchTransformer> getBomSearchList(int startRecord, int recordCount, String bomNum, String bomDesc,
                                                                        String user, String active, String containingItemDesc,
                                                                        String containingPartNum, String containingPartDesc,
                                                                        String containingPartBOMItemType, List<CustomField> customFields) {
        // Starting with a condition that always holds lets every filter below begin with AND.
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        SearchSql.like(where, params, "bom.num", bomNum);
        SearchSql.like(where, params, "bom.description", bomDesc);
        // The user is matched by user name through a subquery; its placeholder number is the
        // position the parameter takes once added, as in SearchSql.
        if (!ItemSearchSql.isBlank(user)) {
            where.append(" AND bom.userId IN (SELECT sysuser.id FROM sysuser WHERE sysuser.userName LIKE ?").append(params.size() + 1).append(")");
            params.add(ItemSearchSql.likePattern(user));
        }
        // Null, or any text not listed below, leaves the active flag unfiltered; "1" and "0" are
        // accepted too, so " Active " and "1" both keep only active bills.
        String activeFilter = active == null ? "" : active.trim().toLowerCase();
        if (activeFilter.equals("true") || activeFilter.equals("active") || activeFilter.equals("1")) {
            where.append(" AND bom.activeFlag = 1");
        } else if (activeFilter.equals("false") || activeFilter.equals("inactive") || activeFilter.equals("0")) {
            where.append(" AND bom.activeFlag = 0");
        }

        // Item conditions go into their own builder but share the parameter list, so their numbers
        // continue after the bill filters. They are wrapped in one EXISTS only when at least one
        // was added, so all of them must hold on the same item.
        StringBuilder itemWhere = new StringBuilder();
        SearchSql.like(itemWhere, params, "bomitem.description", containingItemDesc);
        SearchSql.like(itemWhere, params, "part.num", containingPartNum);
        SearchSql.like(itemWhere, params, "part.description", containingPartDesc);
        BOMItemTypeConst itemType = SearchSql.toBomItemType(containingPartBOMItemType);
        if (itemType != null) {
            itemWhere.append(" AND bomitem.typeId = ?").append(params.size() + 1);
            params.add(itemType.getId());
        }
        // The left join keeps items that have no part, and these can still match the item
        // description or type filters.
        if (itemWhere.length() > 0) {
            where.append(" AND EXISTS (SELECT 1 FROM bomitem LEFT JOIN part ON part.id = bomitem.partId"
                    + " WHERE bomitem.bomId = bom.id").append(itemWhere).append(")");
        }
        SearchSql.customFieldFilters(where, params, "bom", customFields);

        String from = " FROM bom" + where;
        // The count uses the same FROM clause, WHERE clause and parameters with no paging, so it
        // gives the total number of matches for the caller's pager.
        int total = ((Number) SearchSql.bind(getEntityManager().createNativeQuery("SELECT COUNT(*)" + from), params).getSingleResult()).intValue();

        Query query = SearchSql.bind(getEntityManager().createNativeQuery(
                "SELECT bom.id, bom.num, bom.description, bom.activeFlag, bom.autoCreateTypeId, bom.configurable" + from + " ORDER BY bom.num"), params);
        SearchSql.page(query, startRecord, recordCount);
        List<BomSearchTransformer> list = new ArrayList<>();
        // Columns are read by their position in the select list above, so the two must change
        // together; a native flag column can come back as a Boolean or as a number, which is why
        // toBoolean is used.
        for (Object row : query.getResultList()) {
            Object[] values = (Object[]) row;
            list.add(new BomSearchTransformer(ItemSearchSql.toInt(values[0]), (String) values[1], (String) values[2], SearchSql.toBoolean(values[3]),
                    ItemSearchSql.toInt(values[4]), SearchSql.toBoolean(values[5])));
        }
        return new SearchResultsTransformer<>(total, list);
    }
}
