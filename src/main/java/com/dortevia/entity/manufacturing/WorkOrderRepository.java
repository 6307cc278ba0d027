/*
 * Looks up work orders by number, line, manufacture order and status, and serves the calendar view
 * and the paged work order search. A work order is open while it is entered or started, and
 * openStatusIds shares that rule with WorkOrderItemRepository. Most lookups are JPQL through the
 * BaseRepository helpers, while findByNumExact and getWOSearchList run native SQL on tables wo,
 * moitem, mo and bom. The search builds one WHERE clause and one parameter list through SearchSql
 * and statusFilter, then runs them twice: once for the total count and once for the page of rows.
 */
package com.dortevia.entity.manufacturing;

import com.dortevia.entity.BaseRepository;
import com.dortevia.entity.part.ItemSearchSql;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.manufacturing.WOSearchTransformer;
import com.dortevia.fbdata.transformers.manufacturing.WoCalendarSearchTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;

import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores work orders (table wo). A work order is open while it is entered or started.
 */
@Repository
public class WorkOrderRepository extends BaseRepository<WorkOrderFpo> {

    public WorkOrderRepository() {
        super(WorkOrderFpo.class);
    }

    /**
     * Package-visible so the item repository uses the same two ids; callers bind the list as a
     * single IN parameter.
     */
    static List<Integer> openStatusIds() {
        return Arrays.asList(WOStatusConst.ENTERED.getId(), WOStatusConst.STARTED.getId());
    }

    public WorkOrderFpo findByNum(String num) {
        return findFirst("SELECT w FROM WorkOrderFpo w WHERE w.num = ?1", num);
    }

    /**
     * Like findByNum, but letter case must match too.
     */
    public WorkOrderFpo findByNumExact(String num) {
        // A native query on table wo is used because JPQL has no BINARY comparison; BINARY
        // compares bytes, so letter case counts.
        List<WorkOrderFpo> list = findNativeEntities("SELECT * FROM wo WHERE BINARY wo.num = ?1", num);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return the work order a work order line belongs to
     */
    public WorkOrderFpo findByWoItemId(int woItemId) {
        // Joins the line to its work order through the line's woId.
        return findFirst("SELECT w FROM WorkOrderFpo w, WorkOrderItemFpo i WHERE i.id = ?1 AND w.id = i.woId", woItemId);
    }

    public List<WorkOrderFpo> findAllByMoItemId(int moItemId) {
        return find("SELECT w FROM WorkOrderFpo w WHERE w.moItemId = ?1 ORDER BY w.id", moItemId);
    }

    /**
     * @return the work orders of all bill items of the manufacture order
     */
    public List<WorkOrderFpo> findAllByMoId(int moId) {
        // The subquery collects the ids of the manufacture order's items, so the work orders of
        // every item come back in id order.
        return find("SELECT w FROM WorkOrderFpo w WHERE w.moItemId IN (SELECT i.id FROM ManufactureOrderItemFpo i WHERE i.moId = ?1)"
                + " ORDER BY w.id", moId);
    }

    /**
     * ALL_OPEN gives the entered and started work orders; any other status those with that status.
     */
    public List<WorkOrderFpo> findAllByStatus(WOStatusConst status) {
        // ALL_OPEN is not a stored status, so it is expanded to the two open status ids.
        if (status == WOStatusConst.ALL_OPEN) {
            return find("SELECT w FROM WorkOrderFpo w WHERE w.statusId IN ?1 ORDER BY w.num", openStatusIds());
        }
        return find("SELECT w FROM WorkOrderFpo w WHERE w.statusId = ?1 ORDER BY w.num", status.getId());
    }

    /**
     * @return true when the user last saved a work order
     */
    public boolean existsByUserId(int userId) {
        return count("SELECT COUNT(w) FROM WorkOrderFpo w WHERE w.userId = ?1", userId) > 0;
    }

    /**
     * @return the number of the bill the work order builds, or null when it builds none
     */
    public String getBomNameByWoId(int woId) {
        // Goes from the work order to its manufacture order item and from there to that item's
        // bill. A work order whose item has no bill yields no row, and so null.
        List<String> nums = findValues("SELECT b.num FROM WorkOrderFpo w, ManufactureOrderItemFpo i, BomFpo b"
                + " WHERE w.id = ?1 AND i.id = w.moItemId AND b.id = i.bomId", String.class, woId);
        return nums.isEmpty() ? null : nums.get(0);
    }

    /**
     * @return the latest finish date of the manufacture order's work orders, or null
     */
    public Date getLastDateFinished(int moId) {
        // MAX over no rows yields a single null, so null comes back both when the order has no
        // work orders and when none of them has finished.
        List<Date> dates = findValues("SELECT MAX(w.dateFinished) FROM WorkOrderFpo w WHERE w.moItemId IN"
                + " (SELECT i.id FROM ManufactureOrderItemFpo i WHERE i.moId = ?1)", Date.class, moId);
        return dates.isEmpty() ? null : dates.get(0);
    }

    /**
     * @return the greatest work order number of the manufacture order, or null when it has none
     */
    public String getLastWoNumberByMoId(Integer moId) {
        // MAX compares the numbers as text, so "9" ranks above "10". As in getLastDateFinished, an
        // order without work orders gives null.
        List<String> nums = findValues("SELECT MAX(w.num) FROM WorkOrderFpo w WHERE w.moItemId IN"
                + " (SELECT i.id FROM ManufactureOrderItemFpo i WHERE i.moId = ?1)", String.class, moId);
        return nums.isEmpty() ? null : nums.get(0);
    }

    /**
     * @return the work orders of the location groups whose scheduled time (start to finish)
     *         overlaps the dates, with the bill they build
     */
    public List<WoCalendarSearchTransformer> getWOSearchForCalendar(Date startDate, Date endDate, Integer[] locationGroupIds) {
        // No location groups means there is nothing to show, and an empty list would leave the IN
        // clause without values.
        if (locationGroupIds == null || locationGroupIds.length == 0) {
            return List.of();
        }
        // A work order overlaps the window when it finishes on or after startDate and starts on or
        // before endDate, using its finish date when it has no start date. For a window of day 1
        // to day 7, a work order scheduled from day 6 to day 9 is listed. The LEFT JOIN keeps work
        // orders whose item has no bill, with null bill fields.
        return findValues("SELECT new com.dortevia.fbdata.transformers.manufacturing.WoCalendarSearchTransformer("
                        + "w.id, w.num, w.statusId, w.dateScheduled, w.dateScheduledToStart, w.calCategoryId, w.note, w.locationId,"
                        + " b.num, i.description, b.id)"
                        + " FROM WorkOrderFpo w JOIN ManufactureOrderItemFpo i ON i.id = w.moItemId LEFT JOIN BomFpo b ON b.id = i.bomId"
                        + " WHERE w.locationGroupId IN ?1 AND w.dateScheduled >= ?2 AND COALESCE(w.dateScheduledToStart, w.dateScheduled) <= ?3"
                        + " ORDER BY w.dateScheduled, w.num",
                WoCalendarSearchTransformer.class, Arrays.asList(locationGroupIds), startDate, endDate);
    }

    /**
     * Searches work orders of the given location groups page by page, ordered by scheduled date
     * and number. Text filters match anywhere in the value. The status is a WOStatusConst id or
     * name (ALL_OPEN for entered and started ones, anything else that is no work order status for
     * all); the location group, calendar category and priority are ids (a priority also its
     * name). With an assigned user only work orders assigned to that user are listed.
     */
    public SearchResultsTransformer<WOSearchTransformer> getWOSearchList(String woNum, String moNum, String bomNum, String bomDesc, String woStatus,
                                                                      String locGroup, String woCategory, Integer assignedUserId, String priority,
                                                                      Date startStarted, Date endStarted, Date startScheduled, Date endScheduled,
                                                                      Date startFinished, Date endFinished, List<CustomField> customFields,
                                                                      Integer[] locationGroupIds, int startRecord, int recordCount) {
        // The always-true start lets every filter begin with AND.
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        // All filters share one parameter list, and each numbers its placeholder from the list's
        // size. They must therefore fill params in the same order they append to the clause, and
        // both queries below bind this same list.
        SearchSql.like(where, params, "wo.num", woNum);
        SearchSql.like(where, params, "mo.num", moNum);
        SearchSql.like(where, params, "bom.num", bomNum);
        SearchSql.like(where, params, "bom.description", bomDesc);
        statusFilter(where, params, woStatus);
        // Only a positive id filters; a text that gives no positive id is ignored.
        int locationGroupId = SearchSql.toId(locGroup);
        if (locationGroupId > 0) {
            where.append(" AND wo.locationGroupId = ?").append(params.size() + 1);
            params.add(locationGroupId);
        }
        // Always restricts the search to the caller's location groups, on top of any single group
        // chosen above.
        SearchSql.in(where, params, "wo.locationGroupId", Arrays.asList(locationGroupIds));
        int categoryId = SearchSql.toId(woCategory);
        if (categoryId > 0) {
            where.append(" AND wo.calCategoryId = ?").append(params.size() + 1);
            params.add(categoryId);
        }
        if (assignedUserId != null && assignedUserId > 0) {
            where.append(" AND EXISTS (SELECT 1 FROM woassignedusers WHERE woassignedusers.woId = wo.id AND woassignedusers.userId = ?")
                    .append(params.size() + 1).append(")");
            params.add(assignedUserId);
        }
        PriorityConst priorityConst = toPriority(priority);
        if (priorityConst != null) {
            where.append(" AND wo.priorityId = ?").append(params.size() + 1);
            params.add(priorityConst.getId());
        }
        SearchSql.between(where, params, "wo.dateStarted", startStarted, endStarted);
        SearchSql.between(where, params, "wo.dateScheduled", startScheduled, endScheduled);
        SearchSql.between(where, params, "wo.dateFinished", startFinished, endFinished);
        SearchSql.customFieldFilters(where, params, "wo", customFields);

        // moitem is an inner join, so only work orders that have a manufacture order item are
        // searched. mo and bom are outer joins and their columns may be null.
        String from = " FROM wo JOIN moitem ON moitem.id = wo.moItemId LEFT JOIN mo ON mo.id = moitem.moId"
                + " LEFT JOIN bom ON bom.id = moitem.bomId" + where;
        // The count runs without paging, so the total covers every matching row.
        int total = ((Number) SearchSql.bind(getEntityManager().createNativeQuery("SELECT COUNT(*)" + from), params).getSingleResult()).intValue();

        Query query = SearchSql.bind(getEntityManager().createNativeQuery("SELECT wo.id, wo.num, mo.id, mo.num, wo.statusId, wo.dateScheduled,"
                + " wo.dateScheduledToStart, bom.num, bom.id, moitem.stageLevel, wo.qtyOrdered" + from + " ORDER BY wo.dateScheduled, wo.num"), params);
        // Paging is applied to the row query only.
        SearchSql.page(query, startRecord, recordCount);
        List<WOSearchTransformer> list = new ArrayList<>();
        for (Object row : query.getResultList()) {
            Object[] values = (Object[]) row;
            // Columns are read by position in SELECT order. bom.id may be null from the LEFT JOIN
            // and is kept as null, while the other numeric columns go through toInt, which turns
            // null into 0.
            list.add(new WOSearchTransformer(ItemSearchSql.toInt(values[0]), (String) values[1], ItemSearchSql.toInt(values[2]), (String) values[3],
                    ItemSearchSql.toInt(values[4]), (Date) values[5], (Date) values[6], (String) values[7],
                    values[8] == null ? null : ItemSearchSql.toInt(values[8]), ItemSearchSql.toInt(values[9]), ItemSearchSql.toInt(values[10])));
        }
        return new SearchResultsTransformer<>(total, list);
    }

    /**
     * A numeric text is looked up as a WOStatusConst id; any other text is matched, ignoring case,
     * against the names of ALL_OPEN, ENTERED, STARTED and FULFILLED. Anything that resolves to
     * none of these four adds no condition, which lists every status.
     */
    private static void statusFilter(StringBuilder where, List<Object> params, String woStatus) {
        if (ItemSearchSql.isBlank(woStatus)) {
            return;
        }
        WOStatusConst status = null;
        int id = SearchSql.toId(woStatus);
        if (id > 0) {
            status = WOStatusConst.getConst(id);
        } else {
            for (WOStatusConst c : Arrays.asList(WOStatusConst.ALL_OPEN, WOStatusConst.ENTERED, WOStatusConst.STARTED, WOStatusConst.FULFILLED)) {
                if (woStatus.trim().equalsIgnoreCase(c.getName())) {
                    status = c;
                }
            }
        }
        if (status == WOStatusConst.ALL_OPEN) {
            SearchSql.in(where, params, "wo.statusId", openStatusIds());
        } else if (status == WOStatusConst.ENTERED || status == WOStatusConst.STARTED || status == WOStatusConst.FULFILLED) {
            where.append(" AND wo.statusId = ?").append(params.size() + 1);
            params.add(status.getId());
        }
    }

    /**
     * A numeric text is looked up by id and any other text by name. ALL means no priority filter
     * and is returned as null, the same as a blank value.
     */
    private static PriorityConst toPriority(String value) {
        if (ItemSearchSql.isBlank(value)) {
            return null;
        }
        int id = SearchSql.toId(value);
        PriorityConst priority = id > 0 ? PriorityConst.getConstant(id) : PriorityConst.getConstant(value.trim());
        return priority == PriorityConst.ALL ? null : priority;
    }
}
