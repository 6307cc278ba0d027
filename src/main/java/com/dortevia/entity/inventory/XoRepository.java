/*
 * Looks up transfer orders by number and by open status, checks number uniqueness and carrier use,
 * and runs the transfer order search. The search builds one native SQL FROM/WHERE string together
 * with its parameter list, each helper appending a condition and its numbered placeholder. The
 * same string then serves a paged row query and an unpaged count. A filter value that can match
 * nothing returns an empty result before any query runs. openStatusIds is also used by the line
 * repository for its open-order count.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.entity.manufacturing.SearchSql;
import com.dortevia.entity.part.ItemSearchSql;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.transfers.TOSearchTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.to.TOStatusConst;
import com.dortevia.sdk.constants.to.TOTypeConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the transfer orders (xo). Order numbers are unique.
 */
@Repository
public class XoRepository extends BaseRepository<XoFpo> {

    public XoRepository() {
        super(XoFpo.class);
    }

    /**
     * @return the statuses of orders that are not finished: all but fulfilled, closed short and
     *         void
     */
    static List<Integer> openStatusIds() {
        // Built from all status constants minus three, so any other status constant counts as
        // open.
        List<Integer> ids = new ArrayList<>();
        for (TOStatusConst status : TOStatusConst.values()) {
            if (status != TOStatusConst.FULFILLED && status != TOStatusConst.CLOSED_SHORT && status != TOStatusConst.VOID) {
                ids.add(status.getId());
            }
        }
        return ids;
    }

    /**
     * @return the transfer order with this number, or null
     */
    public XoFpo findByNum(String num) {
        // Ordering by id makes the pick repeatable should duplicate numbers exist.
        return findFirst("SELECT x FROM XoFpo x WHERE x.num = ?1 ORDER BY x.id", num);
    }

    /**
     * @return whether no transfer order other than the one with this id has this number
     */
    public boolean isXONumUnique(int id, String num) {
        // The order's own id is excluded, so keeping its number while editing passes. An id that
        // no row has checks against every order.
        return count("SELECT COUNT(x) FROM XoFpo x WHERE x.num = ?1 AND x.id <> ?2", num, id) == 0;
    }

    /**
     * The transfer orders that are not fulfilled, closed short or void, by number.
     */
    public List<XoFpo> findAllOpen() {
        // Sorted by number only, so orders with equal numbers have no fixed order.
        return find("SELECT x FROM XoFpo x WHERE x.statusId IN ?1 ORDER BY x.num", openStatusIds());
    }

    /**
     * @return the number of transfer orders shipped with the carrier
     */
    public int checkCarrierDependencies(int carrierId) {
        return (int) count("SELECT COUNT(x) FROM XoFpo x WHERE x.carrierId = ?1", carrierId);
    }

    /**
     * Searches the transfer orders the user's location groups may see: an order is seen by the
     * group that owns it, and by the other group once it has been issued. The number, user name,
     * location group names and item part number and description match any part of the field;
     * type and status take an id ("0" for all, status "5" for all open), a name, "All" or (status)
     * "All Open"; user and location group may also be ids. Each end of a date range applies on
     * its own when given (received is the date the order was completed). The page starts at
     * startRecord and holds up to recordCount orders (all when 0 or less), by number; the count of
     * the result is the number of all matches.
     */
    public SearchResultsTransformer<TOSearchTransformer> getTOSearch(String toNum, String toType, String toStatus, String user,
                                                                     String fromLocationGroup, String toLocationGroup,
                                                                     Date dateIssuedStart, Date dateIssuedEnd,
                                                                     Date dateScheduledStart, Date dateScheduledEnd,
                                                                     Date dateReceivedStart, Date dateReceivedEnd,
                                                                     String containingPartNum, String containingPartDesc,
                                                                     List<CustomField> customFields, Integer[] locationGroupIds,
                                                                     int startRecord, int recordCount) {
        // params and from grow together; each placeholder number is the list size right after its
        // value is added.
        List<Object> params = new ArrayList<>();
        // WHERE 1 = 1 lets every filter start with AND. The user join is LEFT so orders without a
        // user still appear; the group joins are inner, so an order whose group row is missing
        // never appears.
        StringBuilder from = new StringBuilder(" FROM xo x JOIN locationgroup lf ON lf.id = x.fromLGId"
                + " JOIN locationgroup lt ON lt.id = x.shipToLGId LEFT JOIN sysuser u ON u.id = x.userId WHERE 1 = 1");
        ItemSearchSql.addLike(from, params, "x.num", toNum);
        // An unknown type or status name can match no order, so an empty result with total 0 is
        // returned without querying.
        if (!addConstantFilter(from, params, "x.typeId", toType, false) || !addConstantFilter(from, params, "x.statusId", toStatus, true)) {
            return new SearchResultsTransformer<>(0, new ArrayList<>());
        }
        // A number is taken as an id and any other text as part of a name.
        addIdOrLike(from, params, "x.userId", "u.userName", user);
        addIdOrLike(from, params, "x.fromLGId", "lf.name", fromLocationGroup);
        addIdOrLike(from, params, "x.shipToLGId", "lt.name", toLocationGroup);
        SearchSql.between(from, params, "x.dateIssued", dateIssuedStart, dateIssuedEnd);
        SearchSql.between(from, params, "x.dateScheduled", dateScheduledStart, dateScheduledEnd);
        SearchSql.between(from, params, "x.dateCompleted", dateReceivedStart, dateReceivedEnd);
        // The item subquery is added only when a part number or description is given; otherwise
        // orders without lines still match.
        if ((containingPartNum != null && !containingPartNum.isEmpty()) || (containingPartDesc != null && !containingPartDesc.isEmpty())) {
            StringBuilder item = new StringBuilder();
            ItemSearchSql.addLike(item, params, "i.partNum", containingPartNum);
            ItemSearchSql.addLike(item, params, "i.description", containingPartDesc);
            // item holds only AND conditions, which follow the correlating i.xoId = x.id.
            from.append(" AND EXISTS (SELECT 1 FROM xoitem i WHERE i.xoId = x.id").append(item).append(")");
        }
        ItemSearchSql.addCustomFieldConditions(from, params, "x", customFields);
        // Null means no location restriction; an empty array can see nothing, so the result is
        // empty.
        if (locationGroupIds != null) {
            if (locationGroupIds.length == 0) {
                return new SearchResultsTransformer<>(0, new ArrayList<>());
            }
            params.add(Arrays.asList(locationGroupIds));
            int groups = params.size();
            // Statuses are compared with >, so any status id above entered counts as past entry
            // for the group that does not own the order.
            params.add(TOStatusConst.ENTERED.getId());
            int entered = params.size();
            // ownerIsFrom 1 means the from group owns the order. Example: an entered order owned
            // by the from group matches only when the user has the from group; once issued, the
            // ship-to group matches too.
            from.append(" AND ((x.ownerIsFrom = 1 AND x.fromLGId IN (?").append(groups).append("))")
                    .append(" OR (x.ownerIsFrom = 0 AND x.fromLGId IN (?").append(groups).append(") AND x.statusId > ?").append(entered).append(")")
                    .append(" OR (x.ownerIsFrom = 0 AND x.shipToLGId IN (?").append(groups).append("))")
                    .append(" OR (x.ownerIsFrom = 1 AND x.shipToLGId IN (?").append(groups).append(") AND x.statusId > ?").append(entered).append("))");
        }

        // The page clause appends its parameters to a copy, so params still fits the count query,
        // which has no ORDER BY or paging.
        List<Object> pageParams = new ArrayList<>(params);
        String sql = "SELECT x.id, x.num, lf.name, lt.name, x.statusId, x.typeId, x.dateIssued, x.dateScheduled" + from
                + " ORDER BY x.num, x.id" + ItemSearchSql.page(pageParams, startRecord, recordCount);
        // Columns come back in select order: 0 id, 1 number, 2 and 3 group names, 4 status, 5
        // type, and 6 and 7 the issued and scheduled dates.
        List<Object[]> rows = findNative(sql, pageParams.toArray());
        List<TOSearchTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // A status or type id with no matching constant shows as an empty name rather than
            // failing.
            TOStatusConst status = TOStatusConst.getConstant(ItemSearchSql.toInt(row[4]));
            TOTypeConst type = TOTypeConst.getConstant(ItemSearchSql.toInt(row[5]));
            list.add(new TOSearchTransformer(ItemSearchSql.toInt(row[0]), (String) row[1], (String) row[2], (String) row[3],
                    status == null ? "" : status.getName(), type == null ? "" : type.getName(), (Date) row[6], (Date) row[7]));
        }
        // The total counts all matches, so it can exceed the number of rows on the page.
        List<Number> total = findNative("SELECT COUNT(*)" + from, params.toArray());
        return new SearchResultsTransformer<>(total.get(0).intValue(), list);
    }

    /**
     * Adds the filter of a type or status given as an id, a constant name, "All" or "All Open".
     *
     * @return false when the value names no known constant, which matches nothing
     */
    private static boolean addConstantFilter(StringBuilder where, List<Object> params, String column, String value, boolean status) {
        // Blank input adds no filter.
        if (value == null || value.trim().isEmpty()) {
            return true;
        }
        String text = value.trim();
        if (text.equalsIgnoreCase("All")) {
            return true;
        }
        // All Open is accepted only for status; for type the text falls through to the name lookup
        // and matches nothing unless a type has that name.
        if (status && text.equalsIgnoreCase("All Open")) {
            params.add(openStatusIds());
            where.append(" AND ").append(column).append(" IN (?").append(params.size()).append(")");
            return true;
        }
        Integer id = null;
        try {
            // Any number is used as an id, even one that no constant has.
            id = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            if (status) {
                // If several constants share the name ignoring case, the last one found wins.
                for (TOStatusConst constant : TOStatusConst.values()) {
                    if (constant.getName().equalsIgnoreCase(text)) {
                        id = constant.getId();
                    }
                }
            } else {
                for (TOTypeConst constant : TOTypeConst.values()) {
                    if (constant.getName().equalsIgnoreCase(text)) {
                        id = constant.getId();
                    }
                }
            }
            if (id == null) {
                return false;
            }
        }
        // Id 0 means all, for both type and status.
        if (id == 0) {
            return true;
        }
        // Status id 5 filters the same way as the text All Open.
        if (status && id == 5) {
            params.add(openStatusIds());
            where.append(" AND ").append(column).append(" IN (?").append(params.size()).append(")");
            return true;
        }
        params.add(id);
        where.append(" AND ").append(column).append(" = ?").append(params.size());
        return true;
    }

    /**
     * Adds the filter of a value given either as an id (above 0; 0 or less adds nothing) or as
     * text to match any part of the name column.
     */
    private static void addIdOrLike(StringBuilder where, List<Object> params, String idColumn, String nameColumn, String value) {
        // Blank input adds no filter.
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        try {
            int id = Integer.parseInt(value.trim());
            // Zero or a negative number adds no condition and is not searched as a name either;
            // for example, 0 matches all users.
            if (id > 0) {
                params.add(id);
                where.append(" AND ").append(idColumn).append(" = ?").append(params.size());
            }
        } catch (NumberFormatException e) {
            // Non-numeric text is passed on untrimmed for the name match.
            ItemSearchSql.addLike(where, params, nameColumn, value);
        }
    }
}
