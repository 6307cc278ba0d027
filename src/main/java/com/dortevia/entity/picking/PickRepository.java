package com.dortevia.entity.picking;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.transformers.pick.GroupablePickTransformer;
import com.dortevia.fbdata.transformers.pick.NewPickIdForOrderTransformer;
import com.dortevia.fbdata.transformers.pick.PickSearchTransformer;
import com.dortevia.fbdata.transformers.pick.SingleItemPickTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.FBConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.sdk.constants.pick.PickTypeConst;
import com.dortevia.sdk.constants.pick.PriorityConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import static com.dortevia.entity.part.ItemSearchSql.addCustomFieldConditions;
import static com.dortevia.entity.part.ItemSearchSql.isBlank;
import static com.dortevia.entity.part.ItemSearchSql.like;
import static com.dortevia.entity.part.ItemSearchSql.likePattern;
import static com.dortevia.entity.part.ItemSearchSql.parseId;
import static com.dortevia.entity.part.ItemSearchSql.toDate;
import static com.dortevia.entity.part.ItemSearchSql.toInt;

/**
 * Stores the picks (pick). The orders a pick serves are those of its items, so the finders by
 * order look through the pick items. Saving a pick stamps its last-modified date.
 */
@Repository
public class PickRepository extends BaseRepository<PickFpo> {

    public PickRepository() {
        super(PickFpo.class);
    }

    @Override
    @Transactional
    public PickFpo save(PickFpo pickFpo) {
        pickFpo.setDateLastModified(new Date());
        return super.save(pickFpo);
    }

    /**
     * Deletes the picks that have no items left.
     */
    @Transactional
    public void deleteEmptyPicks() {
        execute("DELETE FROM PickFpo p WHERE NOT EXISTS (SELECT i.id FROM PickItemFpo i WHERE i.pickId = p.id)");
    }

    /**
     * @return true when a pick is assigned to the user
     */
    public boolean existsByUserId(int userId) {
        return count("SELECT COUNT(p) FROM PickFpo p WHERE p.userId = ?1", userId) > 0;
    }

    public PickFpo findByNum(String num) {
        return findFirst("SELECT p FROM PickFpo p WHERE p.num = ?1 ORDER BY p.id", num);
    }

    /**
     * @return the pick of the work order with the number, or null
     */
    public PickFpo findByWoNum(String woNum) {
        return findFirst("SELECT p FROM PickFpo p WHERE p.id IN (SELECT i.pickId FROM PickItemFpo i, WorkOrderFpo w"
                + " WHERE i.orderTypeId = ?1 AND w.id = i.orderId AND w.num = ?2) ORDER BY p.id", OrderTypeConst.WO.getId(), woNum);
    }

    /**
     * @return the picks that hold items of the order, by id
     */
    public List<PickFpo> findByOrderIdAndOrderTypeId(int orderId, int orderTypeId) {
        return find("SELECT p FROM PickFpo p WHERE p.id IN (SELECT i.pickId FROM PickItemFpo i WHERE i.orderId = ?1"
                + " AND i.orderTypeId = ?2) ORDER BY p.id", orderId, orderTypeId);
    }

    /**
     * @return for each of the picks: its type, its status and the number of orders its items
     *         serve, by pick id
     */
    public List<GroupablePickTransformer> findGroupablePicks(List<Integer> pickIds) {
        if (pickIds == null || pickIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object[]> rows = findNative("SELECT p.id, p.typeId, p.statusId, COUNT(DISTINCT i.orderTypeId, i.orderId) FROM pick p"
                + " JOIN pickitem i ON i.pickId = p.id WHERE p.id IN (?1) GROUP BY p.id, p.typeId, p.statusId ORDER BY p.id", pickIds);
        List<GroupablePickTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            list.add(new GroupablePickTransformer(toInt(row[0]), toInt(row[1]), toInt(row[2]), toInt(row[3])));
        }
        return list;
    }

    /**
     * @return the entered picks scheduled between the dates that hold more than one item of a
     *         single order, by id
     */
    public List<PickFpo> findMultiItemPickGroups(Date fromDate, Date toDate) {
        List<Number> ids = findNative("SELECT p.id FROM pick p JOIN pickitem i ON i.pickId = p.id WHERE p.statusId = ?1"
                + " AND p.dateScheduled >= ?2 AND p.dateScheduled <= ?3 GROUP BY p.id"
                + " HAVING COUNT(i.id) > 1 AND COUNT(DISTINCT i.orderTypeId, i.orderId) = 1 ORDER BY p.id",
                PickStatusConst.ENTERED.getId(), fromDate, toDate);
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        List<Integer> pickIds = new ArrayList<>(ids.size());
        for (Number id : ids) {
            pickIds.add(id.intValue());
        }
        return find("SELECT p FROM PickFpo p WHERE p.id IN ?1 ORDER BY p.id", pickIds);
    }

    /**
     * @return the entered picks scheduled between the dates that hold a single item, with the order
     *         of that item, by pick id
     */
    public List<SingleItemPickTransformer> findSingleItemPickGroups(Date fromDate, Date toDate) {
        List<Object[]> rows = findNative("SELECT p.id, MAX(i.orderId), MAX(i.orderTypeId) FROM pick p JOIN pickitem i ON i.pickId = p.id"
                + " WHERE p.statusId = ?1 AND p.dateScheduled >= ?2 AND p.dateScheduled <= ?3 GROUP BY p.id HAVING COUNT(i.id) = 1"
                + " ORDER BY p.id", PickStatusConst.ENTERED.getId(), fromDate, toDate);
        List<SingleItemPickTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            list.add(new SingleItemPickTransformer(toInt(row[0]), toInt(row[1]), toInt(row[2])));
        }
        return list;
    }

    /**
     * @return the number of orders the pick's items serve with the highest order id and type of
     *         them (the order itself when there is one), or null when the pick has no items
     */
    public NewPickIdForOrderTransformer findNewPickIdForOrder(int pickId) {
        List<Object[]> rows = findNative("SELECT i.pickId, COUNT(DISTINCT i.orderTypeId, i.orderId), MAX(i.orderId), MAX(i.orderTypeId)"
                + " FROM pickitem i WHERE i.pickId = ?1 GROUP BY i.pickId", pickId);
        if (rows.isEmpty()) {
            return null;
        }
        Object[] row = rows.get(0);
        return new NewPickIdForOrderTransformer(toInt(row[0]), toInt(row[1]), toInt(row[2]), toInt(row[3]));
    }

    /**
     * @return the picks of the location groups that are not finished and of which something can be
     *         finished: an item has its stock committed
     */
    public Set<Integer> getFulfillableIds(Integer[] locationGroupIds) {
        if (locationGroupIds == null || locationGroupIds.length == 0) {
            return new HashSet<>();
        }
        return new HashSet<>(findValues("SELECT DISTINCT p.id FROM PickFpo p, PickItemFpo i WHERE i.pickId = p.id AND p.statusId <> ?1"
                        + " AND p.locationGroupId IN ?2 AND i.statusId = ?3", Integer.class, PickStatusConst.FINISHED.getId(),
                Arrays.asList(locationGroupIds), PickItemStatusConst.COMMITTED.getId()));
    }

    /**
     * @return the picks of the location groups that are not finished and that can be finished
     *         entirely: every item that is not finished has its stock committed
     */
    public Set<Integer> getEntirelyFulfillableIds(Integer[] locationGroupIds) {
        if (locationGroupIds == null || locationGroupIds.length == 0) {
            return new HashSet<>();
        }
        return new HashSet<>(findValues("SELECT DISTINCT p.id FROM PickFpo p, PickItemFpo i WHERE i.pickId = p.id AND p.statusId <> ?1"
                        + " AND p.locationGroupId IN ?2 AND i.statusId = ?3 AND NOT EXISTS (SELECT o.id FROM PickItemFpo o WHERE"
                        + " o.pickId = p.id AND o.statusId NOT IN ?4)", Integer.class, PickStatusConst.FINISHED.getId(),
                Arrays.asList(locationGroupIds), PickItemStatusConst.COMMITTED.getId(),
                Arrays.asList(PickItemStatusConst.COMMITTED.getId(), PickItemStatusConst.FINISHED.getId())));
    }

    /**
     * Searches the picks of the user's location groups: one row for each pick and order its items
     * serve, by pick number. Texts match any part of their field ("*" stands for any text); the
     * order value is the customer contact of a sales order, the vendor contact of a purchase
     * order, the description of the work order's item or the location groups of a transfer order.
     * The order type, pick type, status, priority, location group and user may be given by id or
     * name; empty texts, null dates and ids of 0 or less leave a condition out. fulfillable keeps
     * the picks of which something can be finished, fulfillableEntirely those that can be finished
     * entirely.
     */
    public List<PickSearchTransformer> getPickSearchList(String pickNum, String orderNum, String orderType, String orderValue,
            String orderCarrier, int orderCarrierServiceId, String pickType, String pickStatus, String priority, Date startDate,
            Date endDate, String user, boolean fulfillable, boolean fulfillableEntirely, String locationGroupName, String partNum,
            String partDescription, Integer[] locationGroupIds, List<CustomField> customFields) {
        if (locationGroupIds == null || locationGroupIds.length == 0) {
            return new ArrayList<>();
        }
        List<Object> params = new ArrayList<>();
        params.add(OrderTypeConst.SO.getId());
        params.add(OrderTypeConst.PO.getId());
        params.add(OrderTypeConst.TO.getId());
        params.add(OrderTypeConst.WO.getId());
        params.add(Arrays.asList(locationGroupIds));
        StringBuilder sql = new StringBuilder("SELECT DISTINCT p.id, p.num, r.orderTypeId, p.statusId, p.priority, p.dateScheduled, u.userName,")
                .append(" o.num, o.customerContact, oc.name, po.num, po.vendorContact, pc.name, x.num,")
                .append(" CONCAT(COALESCE(lf.name, ''), ' - ', COALESCE(lt.name, '')), xc.name, w.num, mi.description")
                .append(" FROM pick p JOIN (SELECT DISTINCT i.pickId, i.orderTypeId, i.orderId FROM pickitem i) r ON r.pickId = p.id")
                .append(" LEFT JOIN sysuser u ON u.id = p.userId")
                .append(" LEFT JOIN so o ON r.orderTypeId = ?1 AND o.id = r.orderId LEFT JOIN carrier oc ON oc.id = o.carrierId")
                .append(" LEFT JOIN po po ON r.orderTypeId = ?2 AND po.id = r.orderId LEFT JOIN carrier pc ON pc.id = po.carrierId")
                .append(" LEFT JOIN xo x ON r.orderTypeId = ?3 AND x.id = r.orderId LEFT JOIN carrier xc ON xc.id = x.carrierId")
                .append(" LEFT JOIN locationgroup lf ON lf.id = x.fromLGId LEFT JOIN locationgroup lt ON lt.id = x.shipToLGId")
                .append(" LEFT JOIN wo w ON r.orderTypeId = ?4 AND w.id = r.orderId LEFT JOIN moitem mi ON mi.id = w.moItemId")
                .append(" WHERE p.locationGroupId IN (?5)");

        like(sql, params, "p.num", pickNum);
        if (!isBlank(orderNum)) {
            params.add(likePattern(orderNum));
            int n = params.size();
            sql.append(" AND (o.num LIKE ?").append(n).append(" OR po.num LIKE ?").append(n).append(" OR x.num LIKE ?").append(n)
                    .append(" OR w.num LIKE ?").append(n).append(')');
        }
        if (!isBlank(orderType)) {
            Integer id = parseId(orderType);
            if (id == null) {
                OrderTypeConst type = OrderTypeConst.getConstant(orderType.trim());
                id = type == null ? null : type.getId();
            }
            if (id != null && id > 0) {
                params.add(id);
                sql.append(" AND r.orderTypeId = ?").append(params.size());
            }
        }
        if (!isBlank(orderValue)) {
            params.add(likePattern(orderValue));
            int n = params.size();
            sql.append(" AND (o.customerContact LIKE ?").append(n).append(" OR po.vendorContact LIKE ?").append(n)
                    .append(" OR mi.description LIKE ?").append(n).append(" OR lf.name LIKE ?").append(n).append(" OR lt.name LIKE ?")
                    .append(n).append(')');
        }
        if (!isBlank(orderCarrier)) {
            Integer id = parseId(orderCarrier);
            if (id != null) {
                if (id > 0) {
                    params.add(id);
                    int n = params.size();
                    sql.append(" AND (o.carrierId = ?").append(n).append(" OR po.carrierId = ?").append(n).append(" OR x.carrierId = ?")
                            .append(n).append(')');
                }
            } else {
                params.add(likePattern(orderCarrier));
                int n = params.size();
                sql.append(" AND (oc.name LIKE ?").append(n).append(" OR pc.name LIKE ?").append(n).append(" OR xc.name LIKE ?").append(n)
                        .append(')');
            }
        }
        if (orderCarrierServiceId > 0) {
            params.add(orderCarrierServiceId);
            int n = params.size();
            sql.append(" AND (o.carrierServiceId = ?").append(n).append(" OR po.carrierServiceId = ?").append(n)
                    .append(" OR x.carrierServiceId = ?").append(n).append(')');
        }
        idFilter(sql, params, "p.typeId", pickType, PickTypeConst.values());
        idFilter(sql, params, "p.statusId", pickStatus, PickStatusConst.values());
        idFilter(sql, params, "p.priority", priority, PriorityConst.values());
        if (startDate != null) {
            params.add(startDate);
            sql.append(" AND p.dateScheduled >= ?").append(params.size());
        }
        if (endDate != null) {
            params.add(endDate);
            sql.append(" AND p.dateScheduled <= ?").append(params.size());
        }
        if (!isBlank(user)) {
            Integer id = parseId(user);
            if (id != null) {
                if (id > 0) {
                    params.add(id);
                    sql.append(" AND p.userId = ?").append(params.size());
                }
            } else {
                like(sql, params, "u.userName", user);
            }
        }
        if (!isBlank(locationGroupName)) {
            Integer id = parseId(locationGroupName);
            if (id != null) {
                if (id > 0) {
                    params.add(id);
                    sql.append(" AND p.locationGroupId = ?").append(params.size());
                }
            } else {
                params.add(locationGroupName.trim());
                sql.append(" AND p.locationGroupId IN (SELECT g.id FROM locationgroup g WHERE g.name = ?").append(params.size()).append(')');
            }
        }
        if (!isBlank(partNum) || !isBlank(partDescription)) {
            StringBuilder part = new StringBuilder();
            like(part, params, "t.num", partNum);
            like(part, params, "t.description", partDescription);
            sql.append(" AND EXISTS (SELECT 1 FROM pickitem i JOIN part t ON t.id = i.partId WHERE i.pickId = p.id").append(part).append(')');
        }
        if (fulfillable || fulfillableEntirely) {
            params.add(PickStatusConst.FINISHED.getId());
            sql.append(" AND p.statusId <> ?").append(params.size());
            params.add(PickItemStatusConst.COMMITTED.getId());
            int committed = params.size();
            sql.append(" AND EXISTS (SELECT 1 FROM pickitem i WHERE i.pickId = p.id AND i.statusId = ?").append(committed).append(')');
            if (fulfillableEntirely) {
                params.add(PickItemStatusConst.FINISHED.getId());
                sql.append(" AND NOT EXISTS (SELECT 1 FROM pickitem i WHERE i.pickId = p.id AND i.statusId <> ?").append(committed)
                        .append(" AND i.statusId <> ?").append(params.size()).append(')');
            }
        }
        addCustomFieldConditions(sql, params, "p", customFields);
        sql.append(" ORDER BY p.num, p.id, r.orderTypeId");

        List<Object[]> rows = findNative(sql.toString(), params.toArray());
        List<PickSearchTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            OrderTypeConst type = OrderTypeConst.getConstant(toInt(row[2]));
            PickStatusConst status = PickStatusConst.getConst(toInt(row[3]));
            PriorityConst priorityConst = PriorityConst.getConstant(toInt(row[4]));
            list.add(new PickSearchTransformer(toInt(row[0]), (String) row[1], toInt(row[2]), type == null ? "" : type.getName(),
                    status == null ? "" : status.getName(), priorityConst == null ? "" : priorityConst.getName(), toDate(row[5]),
                    (String) row[6], (String) row[7], (String) row[8], (String) row[9], (String) row[10], (String) row[11],
                    (String) row[12], (String) row[13], (String) row[14], (String) row[15], (String) row[16], (String) row[17]));
        }
        return list;
    }

    /**
     * Adds "column = id" when the text is an id above 0 or the name of a constant with such an id;
     * other texts leave the condition out.
     */
    private static void idFilter(StringBuilder where, List<Object> params, String column, String value, FBConst[] constants) {
        if (isBlank(value)) {
            return;
        }
        Integer id = parseId(value);
        if (id == null) {
            for (FBConst constant : constants) {
                if (constant.getName().equalsIgnoreCase(value.trim())) {
                    id = constant.getId();
                }
            }
        }
        if (id != null && id > 0) {
            params.add(id);
            where.append(" AND ").append(column).append(" = ?").append(params.size());
        }
    }
}
