/*
 * Looks up manufacture orders by number, by sales order, or through an item or work order that
 * belongs to them, and checks that a number is unique. The paged search builds a native SQL filter
 * and its positional parameter list together, using SearchSql for the shared pieces and toStatus
 * to read the status filter. It then runs one count query and one page query over the same FROM
 * clause and parameters. The joins to location groups and sales orders sit in that FROM clause
 * because the name and sales order number filters refer to them.
 */
package com.dortevia.entity.manufacturing;

import com.dortevia.entity.BaseRepository;
import com.dortevia.entity.part.ItemSearchSql;
import com.dortevia.fbdata.manufacturing.ManufactureOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.manufacturing.MOSearchTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;

import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores manufacture orders (table mo).
 */
@Repository
public class ManufactureOrderRepository extends BaseRepository<ManufactureOrderFpo> {

    public ManufactureOrderRepository() {
        super(ManufactureOrderFpo.class);
    }

    public ManufactureOrderFpo findByNum(String num) {
        return findFirst("SELECT m FROM ManufactureOrderFpo m WHERE m.num = ?1", num);
    }

    /**
     * @return the orders made for the sales order of the item that are not fulfilled yet (entered,
     * issued or partial), oldest first
     */
    public List<ManufactureOrderFpo> getMoIdsNotFulfilled(SalesOrderItemFpo soItemFpo) {
        // Only the item's sales order id is used, so every item of one sales order gets the same
        // list; the statusId below FULFILLED test relies on status ids rising as orders progress.
        return find("SELECT m FROM ManufactureOrderFpo m WHERE m.soId = ?1 AND m.statusId < ?2 ORDER BY m.id",
                soItemFpo.getSoId(), MOStatusConst.FULFILLED.getId());
    }

    /**
     * @return the order an item belongs to
     */
    public ManufactureOrderFpo findByMOItemId(int moItemId) {
        return findFirst("SELECT m FROM ManufactureOrderFpo m, ManufactureOrderItemFpo i WHERE i.id = ?1 AND m.id = i.moId", moItemId);
    }

    /**
     * @return the order of the bill item a work order builds
     */
    public ManufactureOrderFpo findByWOId(int woId) {
        // Walks from the work order to the bill item it builds, and from there to that item's
        // order.
        return findFirst("SELECT m FROM ManufactureOrderFpo m, ManufactureOrderItemFpo i, WorkOrderFpo w"
                + " WHERE w.id = ?1 AND i.id = w.moItemId AND m.id = i.moId", woId);
    }

    public ManufactureOrderFpo findByWONum(String woNum) {
        return findFirst("SELECT m FROM ManufactureOrderFpo m, ManufactureOrderItemFpo i, WorkOrderFpo w"
                + " WHERE w.num = ?1 AND i.id = w.moItemId AND m.id = i.moId", woNum);
    }

    /**
     * @return true when no order other than the one with this id has the number
     */
    public boolean isMoNumUnique(int id, String num) {
        // Pass the order's own id when renaming it so its row is not counted; a new order passes
        // an id that no row has.
        return count("SELECT COUNT(m) FROM ManufactureOrderFpo m WHERE m.num = ?1 AND m.id <> ?2", num, id) == 0;
    }

    /**
     * Searches manufacture orders of the given location groups page by page. Text filters match
     * anywhere in the value; the status, location group and work order category filters take an
     * id (a status also its name); the part filters keep orders with at least one matching item.
     * Each row counts the distinct bills the order builds and carries the greatest bill number and
     * description, which the caller shows when there is exactly one.
     */
    public SearchResultsTransformer<MOSearchTransformer> getMOSearch(int moId, String moNum, String moStatus, String user, String moLocGroup,
                                                                  String bomNum, String woCategory, Date dateIssuedStart, Date dateIssuedEnd,
                                                                  Date dateScheduledStart, Date dateScheduledEnd, Date dateFinishedStart,
                                                                  Date dateFinishedEnd, String containingPartNum, String containingPartDesc,
                                                                  String containPartItemType, List<CustomField> customFields, String soNum,
                                                                  Integer[] locationGroupIds, int startRecord, int recordCount) {
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        // An id of 0 or less leaves the order id unfiltered.
        if (moId > 0) {
            where.append(" AND mo.id = ?").append(params.size() + 1);
            params.add(moId);
        }
        SearchSql.like(where, params, "mo.num", moNum);
        MOStatusConst status = toStatus(moStatus);
        if (status != null) {
            where.append(" AND mo.statusId = ?").append(params.size() + 1);
            params.add(status.getId());
        }
        if (!ItemSearchSql.isBlank(user)) {
            where.append(" AND mo.userId IN (SELECT sysuser.id FROM sysuser WHERE sysuser.userName LIKE ?").append(params.size() + 1).append(")");
            params.add(ItemSearchSql.likePattern(user));
        }
        // A positive number filters by location group id; other text such as "Main" matches the
        // joined location group's name, and a blank adds neither filter.
        int locationGroupId = SearchSql.toId(moLocGroup);
        if (locationGroupId > 0) {
            where.append(" AND mo.locationGroupId = ?").append(params.size() + 1);
            params.add(locationGroupId);
        } else if (!ItemSearchSql.isBlank(moLocGroup)) {
            SearchSql.like(where, params, "locationgroup.name", moLocGroup);
        }
        // Always added, so the search never reaches orders outside the given location groups, and
        // an empty array gives no rows.
        SearchSql.in(where, params, "mo.locationGroupId", Arrays.asList(locationGroupIds));
        // Keeps orders that have at least one item whose bill number matches.
        if (!ItemSearchSql.isBlank(bomNum)) {
            where.append(" AND EXISTS (SELECT 1 FROM moitem bi JOIN bom ON bom.id = bi.bomId WHERE bi.moId = mo.id AND bom.num LIKE ?")
                    .append(params.size() + 1).append(")");
            params.add(ItemSearchSql.likePattern(bomNum));
        }
        int categoryId = SearchSql.toId(woCategory);
        // Keeps orders that have a work order in the category, found through the order's items.
        if (categoryId > 0) {
            where.append(" AND EXISTS (SELECT 1 FROM wo JOIN moitem wi ON wi.id = wo.moItemId WHERE wi.moId = mo.id AND wo.calCategoryId = ?")
                    .append(params.size() + 1).append(")");
            params.add(categoryId);
        }
        // Each date range includes both ends, and either end may be left open.
        SearchSql.between(where, params, "mo.dateIssued", dateIssuedStart, dateIssuedEnd);
        SearchSql.between(where, params, "mo.dateScheduled", dateScheduledStart, dateScheduledEnd);
        SearchSql.between(where, params, "mo.dateCompleted", dateFinishedStart, dateFinishedEnd);

        // Item conditions share the parameter list and sit in one EXISTS, so they must all hold
        // for the same item; the left join keeps items without a part, which the type filter can
        // still match.
        StringBuilder itemWhere = new StringBuilder();
        SearchSql.like(itemWhere, params, "part.num", containingPartNum);
        SearchSql.like(itemWhere, params, "part.description", containingPartDesc);
        BOMItemTypeConst itemType = SearchSql.toBomItemType(containPartItemType);
        if (itemType != null) {
            itemWhere.append(" AND pi.typeId = ?").append(params.size() + 1);
            params.add(itemType.getId());
        }
        if (itemWhere.length() > 0) {
            where.append(" AND EXISTS (SELECT 1 FROM moitem pi LEFT JOIN part ON part.id = pi.partId WHERE pi.moId = mo.id")
                    .append(itemWhere).append(")");
        }
        // Relies on the left join to so in the FROM clause; orders without a sales order never
        // match a given number.
        SearchSql.like(where, params, "so.num", soNum);
        SearchSql.customFieldFilters(where, params, "mo", customFields);

        String from = " FROM mo LEFT JOIN locationgroup ON locationgroup.id = mo.locationGroupId LEFT JOIN so ON so.id = mo.soId" + where;
        // Counted over the same clause and parameters with no paging, so the total covers every
        // match and not just this page.
        int total = ((Number) SearchSql.bind(getEntityManager().createNativeQuery("SELECT COUNT(*)" + from), params).getSingleResult()).intValue();

        // The item type id is written into the SQL as a constant rather than a parameter, so these
        // subqueries do not shift the parameter numbers. Items whose bomId is not above 0 are left
        // out of the count. MAX picks the greatest number and description in the database's string
        // order, which only names the bill when the count is 1.
        Query query = SearchSql.bind(getEntityManager().createNativeQuery("SELECT mo.id, mo.num, mo.statusId, mo.dateIssued, mo.dateScheduled,"
                + " locationgroup.name, so.num,"
                + " (SELECT COUNT(DISTINCT bi.bomId) FROM moitem bi WHERE bi.moId = mo.id AND bi.typeId = " + BOMItemTypeConst.BOM.getId() + " AND bi.bomId > 0),"
                + " (SELECT MAX(bom.num) FROM moitem bi JOIN bom ON bom.id = bi.bomId WHERE bi.moId = mo.id AND bi.typeId = " + BOMItemTypeConst.BOM.getId() + "),"
                + " (SELECT MAX(bom.description) FROM moitem bi JOIN bom ON bom.id = bi.bomId WHERE bi.moId = mo.id AND bi.typeId = " + BOMItemTypeConst.BOM.getId() + ")"
                + from + " ORDER BY mo.num"), params);
        SearchSql.page(query, startRecord, recordCount);
        List<MOSearchTransformer> list = new ArrayList<>();
        for (Object row : query.getResultList()) {
            // Values are read by their position in the select list, so the two must change
            // together; the distinct count is never null.
            Object[] values = (Object[]) row;
            list.add(new MOSearchTransformer(ItemSearchSql.toInt(values[0]), (String) values[1], ItemSearchSql.toInt(values[2]), (Date) values[3],
                    (Date) values[4], (String) values[5], (String) values[6], ((Number) values[7]).longValue(), (String) values[8], (String) values[9]));
        }
        return new SearchResultsTransformer<>(total, list);
    }

    private static MOStatusConst toStatus(String value) {
        // A blank value means no status filter.
        if (ItemSearchSql.isBlank(value)) {
            return null;
        }
        // Numeric text is taken as an id: "-3" is a number, but toId turns it into 0, so the
        // result is null and names are never tried.
        if (SearchSql.isNumber(value)) {
            int id = SearchSql.toId(value);
            return id > 0 ? MOStatusConst.getConst(id) : null;
        }
        // Otherwise the text is compared with each status name, ignoring case and surrounding
        // spaces; no match gives null, which drops the status filter.
        for (MOStatusConst status : MOStatusConst.values()) {
            if (status.getName().equalsIgnoreCase(value.trim())) {
                return status;
            }
        }
        return null;
    }
}
