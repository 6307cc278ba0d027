/*
 * Saves and queries shipments. It covers lookups by order, number, status and carton line,
 * dependency counts for carriers and services, the order lines a shipment fulfils when it ships,
 * the ship-now lists, a paged multi-field search, and a purge of customer ship-to data. The
 * helpers orderColumn and statusIds turn an order type into the shipment field that holds that
 * order's id and expand ALL_OPEN into entered and packed; most queries are built from them. The
 * ship-now and search queries are native SQL whose numbered parameters are appended to a list as
 * conditions are added, so each placeholder's number is the list size right after its value is
 * added.
 */
package com.dortevia.entity.shipping;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.ship.ShipNowOrderTransformer;
import com.dortevia.fbdata.transformers.ship.ShipSearchTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.to.TOItemStatusConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import static com.dortevia.entity.part.ItemSearchSql.addCustomFieldConditions;
import static com.dortevia.entity.part.ItemSearchSql.dateRange;
import static com.dortevia.entity.part.ItemSearchSql.isBlank;
import static com.dortevia.entity.part.ItemSearchSql.like;
import static com.dortevia.entity.part.ItemSearchSql.likePattern;
import static com.dortevia.entity.part.ItemSearchSql.page;
import static com.dortevia.entity.part.ItemSearchSql.parseId;
import static com.dortevia.entity.part.ItemSearchSql.toDate;
import static com.dortevia.entity.part.ItemSearchSql.toInt;
import static com.dortevia.entity.part.ItemSearchSql.toLong;

/**
 * Stores the shipments (ship). A shipment ships one order: a sales order (soId), a purchase order
 * return (poId) or a transfer order (xoId), told apart by its order type. Saving a shipment stamps
 * its last-modified date, which saves from clients are checked against.
 */
@Repository
public class ShipRepository extends BaseRepository<ShipFpo> {

    public ShipRepository() {
        super(ShipFpo.class);
    }

    @Override
    @Transactional
    public ShipFpo save(ShipFpo shipFpo) {
        // The stamp is set on the passed entity before delegating, so the stored row carries the
        // date that later saves are compared with.
        shipFpo.setDateLastModified(new Date());
        return super.save(shipFpo);
    }

    /**
     * @return the number of shipments sent with the carrier service
     */
    public int checkCarrierServiceDeleteDependenciesOnShip(int carrierServiceId) {
        // COUNT yields a long, narrowed to int; a non-zero result means the service is still
        // referenced.
        return (int) count("SELECT COUNT(s) FROM ShipFpo s WHERE s.carrierServiceId = ?1", carrierServiceId);
    }

    /**
     * @return true when a shipment was sent with the carrier
     */
    public boolean checkCarriersDeleteDependenciesOnShip(int carrierId) {
        return count("SELECT COUNT(s) FROM ShipFpo s WHERE s.carrierId = ?1", carrierId) > 0;
    }

    /**
     * @return true when the order has a shipment in one of the statuses
     */
    public boolean existsByOrderIdAndTypeAndStatus(int orderId, OrderTypeConst orderType, ShipStatusConst... statuses) {
        // orderColumn picks soId, poId or xoId to match orderId, and statusIds expands ALL_OPEN.
        // Comparing both the type and that field keeps an id of one order type from matching
        // another type's order.
        return count("SELECT COUNT(s) FROM ShipFpo s WHERE s.orderTypeId = ?1 AND s." + orderColumn(orderType) + " = ?2"
                + " AND s.statusId IN ?3", orderType.getId(), orderId, statusIds(statuses)) > 0;
    }

    /**
     * @return the shipments in the status (ALL_OPEN: those not shipped yet), by number
     */
    public List<ShipFpo> findAllByStatusId(ShipStatusConst status) {
        // statusIds lets a single ALL_OPEN stand for entered and packed, which is why IN is used
        // even for one status.
        return find("SELECT s FROM ShipFpo s WHERE s.statusId IN ?1 ORDER BY s.num, s.id", statusIds(status));
    }

    /**
     * @return the shipment of the shipping carton line, or null
     */
    public ShipFpo findByItemId(int shipItemId) {
        // The join reaches the shipment through the line's shipId; one line has one shipId, so no
        // ordering is needed.
        return findFirst("SELECT s FROM ShipFpo s, ShipItemFpo i WHERE i.id = ?1 AND s.id = i.shipId", shipItemId);
    }

    public ShipFpo findByNum(String num) {
        return findFirst("SELECT s FROM ShipFpo s WHERE s.num = ?1 ORDER BY s.id", num);
    }

    /**
     * @return the shipments of the order, by id
     */
    public List<ShipFpo> findByOrderId(int orderId, int orderTypeId) {
        // Converts the numeric type to its constant and delegates.
        return findByOrderIdAndOrderTypeId(orderId, OrderTypeConst.getConstant(orderTypeId));
    }

    /**
     * @return the shipments of the order, by id
     */
    public List<ShipFpo> findByOrderIdAndOrderTypeId(int orderId, OrderTypeConst orderType) {
        return find("SELECT s FROM ShipFpo s WHERE s.orderTypeId = ?1 AND s." + orderColumn(orderType) + " = ?2 ORDER BY s.id",
                orderType.getId(), orderId);
    }

    /**
     * @return the shipments of the order in the status (ALL_OPEN: those not shipped yet), by id
     */
    public List<ShipFpo> findByOrderIdAndTypeAndStatus(int orderId, int orderTypeId, ShipStatusConst status) {
        OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
        // orderTypeId is bound as given, while the constant only chooses the order field.
        return find("SELECT s FROM ShipFpo s WHERE s.orderTypeId = ?1 AND s." + orderColumn(orderType) + " = ?2 AND s.statusId IN ?3"
                + " ORDER BY s.id", orderTypeId, orderId, statusIds(status));
    }

    /**
     * @return the shipments of the order in the status that leave from the location group and
     *         whose goods belong to the sending side (ownerIsFrom) or not, by id
     */
    public List<ShipFpo> findByOrderIdAndTypeAndStatusAndLocGrpId(int orderId, int orderTypeId, ShipStatusConst status,
            int locationGroupId, boolean ownerIsFrom) {
        OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
        // Adds the location group and owner side to the filters of findByOrderIdAndTypeAndStatus.
        return find("SELECT s FROM ShipFpo s WHERE s.orderTypeId = ?1 AND s." + orderColumn(orderType) + " = ?2 AND s.statusId IN ?3"
                        + " AND s.locationGroupId = ?4 AND s.ownerIsFrom = ?5 ORDER BY s.id",
                orderTypeId, orderId, statusIds(status), locationGroupId, ownerIsFrom);
    }

    /**
     * The shipment of the order with the number that is ready to ship: a packed shipment, or also
     * an entered one when allowEntered is set.
     *
     * @return the id of the shipment, or 0 when there is none
     */
    public int findByOrderNum(int orderTypeId, String orderNum, boolean allowEntered) {
        OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
        String orderEntity;
        // The order entity is chosen by type so the shipment can be joined to its order and
        // matched on the order number. Other types return 0 without a query.
        switch (orderType) {
            case SO:
                orderEntity = "SalesOrderFpo";
                break;
            case PO:
                orderEntity = "PurchaseOrderFpo";
                break;
            case TO:
                orderEntity = "XoFpo";
                break;
            default:
                return 0;
        }
        // With allowEntered false, only packed shipments qualify; with it true, both packed and
        // entered ones do.
        List<Integer> statuses = allowEntered
                ? Arrays.asList(ShipStatusConst.PACKED.getId(), ShipStatusConst.ENTERED.getId())
                : List.of(ShipStatusConst.PACKED.getId());
        // If several shipments of the order match, the highest status id comes first and then the
        // lowest shipment id, and only that first id is returned.
        List<Integer> ids = findValues("SELECT s.id FROM ShipFpo s, " + orderEntity + " o WHERE s.orderTypeId = ?1 AND o.id = s."
                + orderColumn(orderType) + " AND o.num = ?2 AND s.statusId IN ?3 ORDER BY s.statusId DESC, s.id", Integer.class,
                orderTypeId, orderNum, statuses);
        return ids.isEmpty() ? 0 : ids.get(0);
    }

    /**
     * @return the shipping lines of the shipment's sales order that are not fulfilled yet; they are
     *         fulfilled when the shipment ships
     */
    public List<SalesOrderItemFpo> findManufactureSalesOrderItemsToFulfill(int shipId) {
        // The shipment is tied to its sales order through soId, and the order type check keeps a
        // shipment of another type from matching. Lines whose status is in closedSoItemStatusIds
        // are left out.
        return findValues("SELECT i FROM SalesOrderItemFpo i, ShipFpo s WHERE s.id = ?1 AND s.orderTypeId = ?2 AND i.soId = s.soId"
                        + " AND i.typeId = ?3 AND i.statusId NOT IN ?4 ORDER BY i.soLineItem, i.id", SalesOrderItemFpo.class,
                shipId, OrderTypeConst.SO.getId(), SOItemTypeConst.SHIPPING.getId(), closedSoItemStatusIds());
    }

    /**
     * @return the lines of the shipment's sales order that are not fulfilled yet and that are
     *         fulfilled when the shipment ships because nothing is picked for them: miscellaneous
     *         sale lines and sale lines of service parts
     */
    public List<SalesOrderItemFpo> findServiceItemsToFulfill(int shipId) {
        // Miscellaneous sale lines match by type alone; sale lines match only when their product's
        // part has one of the service part types.
        return findValues("SELECT i FROM SalesOrderItemFpo i, ShipFpo s WHERE s.id = ?1 AND s.orderTypeId = ?2 AND i.soId = s.soId"
                        + " AND i.statusId NOT IN ?3 AND (i.typeId = ?4 OR (i.typeId = ?5 AND i.productId IN (SELECT p.id FROM ProductFpo p,"
                        + " PartFpo t WHERE t.id = p.partId AND t.typeId IN ?6))) ORDER BY i.soLineItem, i.id", SalesOrderItemFpo.class,
                shipId, OrderTypeConst.SO.getId(), closedSoItemStatusIds(), SOItemTypeConst.MISC_SALE.getId(), SOItemTypeConst.SALE.getId(),
                servicePartTypeIds());
    }

    /**
     * @return the lines of the shipment's transfer order for service parts that are not shipped
     *         yet; nothing is picked for them, so they ship with the shipment
     */
    public List<XoItemFpo> findMiscXoItemsToShip(int shipId) {
        // Transfer order lines that are shipped, fulfilled, closed short or voided are excluded;
        // the rest qualify when their part's type is a service part type.
        return findValues("SELECT i FROM XoItemFpo i, ShipFpo s WHERE s.id = ?1 AND s.orderTypeId = ?2 AND i.xoId = s.xoId"
                        + " AND i.statusId NOT IN ?3 AND i.partId IN (SELECT t.id FROM PartFpo t WHERE t.typeId IN ?4) ORDER BY i.lineItem, i.id",
                XoItemFpo.class, shipId, OrderTypeConst.TO.getId(),
                Arrays.asList(TOItemStatusConst.SHIPPED.getId(), TOItemStatusConst.FULFILLED.getId(), TOItemStatusConst.CLOSED_SHORT.getId(),
                        TOItemStatusConst.VOID.getId()),
                servicePartTypeIds());
    }

    /**
     * The sales order shipments of the location groups that have not shipped yet, with the carrier
     * among the carriers (all carriers when none are given).
     */
    public List<ShipNowOrderTransformer> getShipNowSoList(List<Integer> carrierIds, Integer[] locationGroupIds) {
        // The SO list adds the order's email and customer, plus a count of its miscellaneous sale
        // or credit lines and its sale lines of service parts, bound as ?4 to ?6. The last
        // argument tells getShipNowList to add those three parameters.
        return getShipNowList(OrderTypeConst.SO, "JOIN so o ON o.id = s.soId",
                "o.num, o.email, o.customerId, (SELECT COUNT(*) FROM soitem i LEFT JOIN product p ON p.id = i.productId"
                        + " LEFT JOIN part t ON t.id = p.partId WHERE i.soId = o.id AND (i.typeId IN (?4) OR (i.typeId = ?5 AND t.typeId IN (?6))))",
                carrierIds, locationGroupIds, true);
    }

    /**
     * The purchase order return shipments of the location groups that have not shipped yet, with
     * the carrier among the carriers (all carriers when none are given).
     */
    public List<ShipNowOrderTransformer> getShipNowPoList(List<Integer> carrierIds, Integer[] locationGroupIds) {
        // Purchase orders have no customer or line count here, so constant zeros fill those
        // columns and keep the row layout the same.
        return getShipNowList(OrderTypeConst.PO, "JOIN po o ON o.id = s.poId", "o.num, o.email, 0, 0", carrierIds, locationGroupIds, false);
    }

    /**
     * The transfer order shipments of the location groups that have not shipped yet, with the
     * carrier among the carriers (all carriers when none are given).
     */
    public List<ShipNowOrderTransformer> getShipNowToList(List<Integer> carrierIds, Integer[] locationGroupIds) {
        // Transfer orders also lack an email, so an empty string takes its place.
        return getShipNowList(OrderTypeConst.TO, "JOIN xo o ON o.id = s.xoId", "o.num, '', 0, 0", carrierIds, locationGroupIds, false);
    }

    /**
     * Runs one native query for the open shipments of an order type. The caller supplies the join
     * to its order table and four order columns, which land at row positions 7 to 10 after the
     * seven shipment columns. Parameters ?1 to ?3 are always present, ?4 to ?6 exist only when
     * countsServiceItems is set, and the carrier list, when given, takes the next number.
     */
    private List<ShipNowOrderTransformer> getShipNowList(OrderTypeConst orderType, String orderJoin, String orderColumns,
            List<Integer> carrierIds, Integer[] locationGroupIds, boolean countsServiceItems) {
        // With no location groups nothing is visible, so an empty list is returned without
        // querying.
        if (locationGroupIds == null || locationGroupIds.length == 0) {
            return new ArrayList<>();
        }
        List<Object> params = new ArrayList<>();
        params.add(orderType.getId());
        // Open here means entered or packed, the same set that statusIds uses for ALL_OPEN.
        params.add(Arrays.asList(ShipStatusConst.ENTERED.getId(), ShipStatusConst.PACKED.getId()));
        params.add(Arrays.asList(locationGroupIds));
        if (countsServiceItems) {
            params.add(Arrays.asList(SOItemTypeConst.MISC_SALE.getId(), SOItemTypeConst.MISC_CREDIT.getId()));
            params.add(SOItemTypeConst.SALE.getId());
            params.add(servicePartTypeIds());
        }
        StringBuilder sql = new StringBuilder("SELECT s.id, s.num, s.statusId, s.shipToName, r.name, s.cartonCount, s.contact, ")
                .append(orderColumns).append(" FROM ship s ").append(orderJoin).append(" LEFT JOIN carrier r ON r.id = s.carrierId")
                .append(" WHERE s.orderTypeId = ?1 AND s.statusId IN (?2) AND s.locationGroupId IN (?3)");
        if (carrierIds != null && !carrierIds.isEmpty()) {
            params.add(carrierIds);
            // The placeholder number is the list size after the add, so it is ?4 for PO and TO and
            // ?7 for SO.
            sql.append(" AND s.carrierId IN (?").append(params.size()).append(')');
        }
        // o.num comes from the joined order table, so the list groups shipments by their order
        // number.
        sql.append(" ORDER BY o.num, s.num, s.id");

        List<Object[]> rows = findNative(sql.toString(), params.toArray());
        List<ShipNowOrderTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Positions 0 to 6 are the shipment id, number, status, ship-to name, carrier name,
            // carton count and contact; 7 to 10 are the caller's order columns. Numeric columns go
            // through toInt and toLong because the Java type a native query returns depends on the
            // database driver.
            list.add(new ShipNowOrderTransformer(orderType.getName(), (String) row[7], toInt(row[0]), (String) row[1], toInt(row[2]),
                    (String) row[3], (String) row[4], toInt(row[5]), (String) row[6], (String) row[8], toInt(row[9]), toLong(row[10])));
        }
        return list;
    }

    /**
     * Searches the shipments of the user's location groups. Texts match any part of their field
     * ("*" stands for any text); empty texts, null dates and ids of 0 or less leave a condition
     * out. The ship-to number is the customer PO of a sales order or the vendor's sales order
     * number of a purchase order. The location group and the carrier may be given by id or name.
     * The page starts at startRecord and holds up to recordCount rows (all when recordCount is 0
     * or less), by shipment number.
     */
    public SearchResultsTransformer<ShipSearchTransformer> getShipSearchList(int startRecord, int recordCount, String orderNum,
            String shipNum, int orderTypeId, String shipToOrderNum, ShipStatusConst shipStatus, String locationGroup, String carrier,
            int carrierServiceId, String customerName, String trackingNum, Date shipDate, Date shipDateEnd, Date scheduleShipDate,
            Date scheduleShipDateEnd, String productNum, String productDesc, String partNum, String partDescription,
            Date dateCreatedFrom, Date dateCreatedTo, Integer[] locationGroupIds, List<CustomField> customFields) {
        // Without location groups the user may see no shipments, so an empty result with total 0
        // is returned before any SQL is built.
        if (locationGroupIds == null || locationGroupIds.length == 0) {
            return new SearchResultsTransformer<>(0, new ArrayList<>());
        }
        List<Object> params = new ArrayList<>();
        // Each order table is left-joined only when the shipment's type matches, so at most one of
        // o, p and x is non-null per row. lf and lt join the transfer order's from and ship-to
        // groups and stay null for other types.
        StringBuilder from = new StringBuilder(" FROM ship s LEFT JOIN so o ON s.orderTypeId = ?1 AND o.id = s.soId")
                .append(" LEFT JOIN po p ON s.orderTypeId = ?2 AND p.id = s.poId LEFT JOIN xo x ON s.orderTypeId = ?3 AND x.id = s.xoId")
                .append(" LEFT JOIN carrier r ON r.id = s.carrierId LEFT JOIN carrierservice v ON v.id = s.carrierServiceId")
                .append(" LEFT JOIN locationgroup lf ON lf.id = x.fromLGId LEFT JOIN locationgroup lt ON lt.id = x.shipToLGId")
                .append(" WHERE s.locationGroupId IN (?4)");
        // These four values must be added in this order, because the FROM text above already names
        // them ?1 to ?4.
        params.add(OrderTypeConst.SO.getId());
        params.add(OrderTypeConst.PO.getId());
        params.add(OrderTypeConst.TO.getId());
        params.add(Arrays.asList(locationGroupIds));

        if (!isBlank(orderNum)) {
            params.add(likePattern(orderNum));
            int p = params.size();
            // One pattern serves all three order tables; since only the matching order is joined,
            // in effect it is tested against the shipment's own order number.
            from.append(" AND (o.num LIKE ?").append(p).append(" OR p.num LIKE ?").append(p).append(" OR x.num LIKE ?").append(p).append(')');
        }
        like(from, params, "s.num", shipNum);
        if (orderTypeId > 0) {
            params.add(orderTypeId);
            from.append(" AND s.orderTypeId = ?").append(params.size());
        }
        if (!isBlank(shipToOrderNum)) {
            params.add(likePattern(shipToOrderNum));
            int p = params.size();
            from.append(" AND (o.customerPO LIKE ?").append(p).append(" OR p.vendorSO LIKE ?").append(p).append(')');
        }
        if (shipStatus != null) {
            List<Integer> statuses = statusIds(shipStatus);
            if (!statuses.isEmpty()) {
                params.add(statuses);
                from.append(" AND s.statusId IN (?").append(params.size()).append(')');
            }
        }
        if (!isBlank(locationGroup)) {
            // parseId tells a number from a name. A number of 0 or less adds no condition, any
            // other number must equal the group id, and a non-number is matched against group
            // names.
            Integer id = parseId(locationGroup);
            if (id != null) {
                if (id > 0) {
                    params.add(id);
                    from.append(" AND s.locationGroupId = ?").append(params.size());
                }
            } else {
                // The trimmed name must equal a group's name exactly, unlike the carrier name
                // below, which is matched as a pattern.
                params.add(locationGroup.trim());
                from.append(" AND s.locationGroupId IN (SELECT g.id FROM locationgroup g WHERE g.name = ?").append(params.size()).append(')');
            }
        }
        if (!isBlank(carrier)) {
            Integer id = parseId(carrier);
            if (id != null) {
                if (id > 0) {
                    params.add(id);
                    from.append(" AND s.carrierId = ?").append(params.size());
                }
            } else {
                like(from, params, "r.name", carrier);
            }
        }
        if (carrierServiceId > 0) {
            params.add(carrierServiceId);
            from.append(" AND s.carrierServiceId = ?").append(params.size());
        }
        if (!isBlank(customerName)) {
            params.add(likePattern(customerName));
            int p = params.size();
            // The customer text is tried against the shipment's ship-to name, the sales order's
            // customer name and the purchase order's vendor name, all through one parameter.
            from.append(" AND (s.shipToName LIKE ?").append(p).append(" OR o.customerId IN (SELECT c.id FROM customer c WHERE c.name LIKE ?")
                    .append(p).append(") OR p.vendorId IN (SELECT d.id FROM vendor d WHERE d.name LIKE ?").append(p).append("))");
        }
        if (!isBlank(trackingNum)) {
            params.add(likePattern(trackingNum));
            // EXISTS keeps one row per shipment even when several of its cartons match the
            // tracking pattern.
            from.append(" AND EXISTS (SELECT 1 FROM shipcarton c WHERE c.shipId = s.id AND c.trackingNum LIKE ?").append(params.size())
                    .append(')');
        }
        dateRange(from, params, "s.dateShipped", shipDate, shipDateEnd);
        // Only one of the three orders is joined per row, so COALESCE yields that order's
        // scheduled date: the first ship date for sales and purchase orders, the scheduled date
        // for transfer orders.
        dateRange(from, params, "COALESCE(o.dateFirstShip, p.dateFirstShip, x.dateScheduled)", scheduleShipDate, scheduleShipDateEnd);
        dateRange(from, params, "s.dateCreated", dateCreatedFrom, dateCreatedTo);
        if (!isBlank(productNum) || !isBlank(productDesc)) {
            StringBuilder product = new StringBuilder();
            // The product conditions are built in their own buffer so they end up inside the
            // EXISTS subquery. Their parameters go into params before the sales order type id,
            // which works because placeholders are numbered.
            like(product, params, "d.num", productNum);
            like(product, params, "d.description", productDesc);
            params.add(OrderTypeConst.SO.getId());
            // Only sales order lines hold products in itemId, hence the order type test in the
            // subquery.
            from.append(" AND EXISTS (SELECT 1 FROM shipitem i JOIN product d ON d.id = i.itemId WHERE i.shipId = s.id AND i.orderTypeId = ?")
                    .append(params.size()).append(product).append(')');
        }
        if (!isBlank(partNum) || !isBlank(partDescription)) {
            StringBuilder part = new StringBuilder();
            like(part, params, "t.num", partNum);
            like(part, params, "t.description", partDescription);
            params.add(OrderTypeConst.SO.getId());
            int so = params.size();
            // For sales order lines the product's part is used, while for other lines itemId is
            // already the part. The CASE picks the join key, and the same sales order placeholder
            // appears twice.
            from.append(" AND EXISTS (SELECT 1 FROM shipitem i LEFT JOIN product d ON i.orderTypeId = ?").append(so)
                    .append(" AND d.id = i.itemId JOIN part t ON t.id = CASE WHEN i.orderTypeId = ?").append(so)
                    .append(" THEN d.partId ELSE i.itemId END WHERE i.shipId = s.id").append(part).append(')');
        }
        // Custom field conditions are applied to the shipment alias s.
        addCustomFieldConditions(from, params, "s", customFields);

        // page receives the copy, so anything it adds for paging stays out of params, which the
        // unpaged count query below still needs.
        List<Object> pageParams = new ArrayList<>(params);
        // The select list fixes the row positions read below: 0 to 6 come from the shipment,
        // carrier and service, 7 to 10 from the sales order, 11 to 14 from the purchase order, 15
        // to 18 from the transfer order, and 19 and 20 from its location groups.
        String sql = "SELECT s.id, s.num, s.orderTypeId, s.statusId, r.name, v.name, s.dateShipped, o.num, o.shipToName, o.customerPO,"
                + " o.dateFirstShip, p.num, p.remitToName, p.vendorSO, p.dateFirstShip, x.num, x.shipToName, x.dateScheduled,"
                + " x.ownerIsFrom, lf.name, lt.name" + from + " ORDER BY s.num, s.id" + page(pageParams, startRecord, recordCount);
        List<Object[]> rows = findNative(sql, pageParams.toArray());
        List<ShipSearchTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // The null checks below leave the type or status name null when getConstant yields no
            // constant.
            OrderTypeConst orderType = OrderTypeConst.getConstant(toInt(row[2]));
            ShipStatusConst status = ShipStatusConst.getConstant(toInt(row[3]));
            list.add(new ShipSearchTransformer(toInt(row[0]), (String) row[1], orderType == null ? null : orderType.getName(),
                    status == null ? null : status.getName(), (String) row[4], (String) row[5], toDate(row[6]), (String) row[7],
                    (String) row[8], (String) row[9], toDate(row[10]), (String) row[11], (String) row[12], (String) row[13], toDate(row[14]),
                    (String) row[15], (String) row[16], toDate(row[17]), toBoolean(row[18]), (String) row[19], (String) row[20]));
        }
        // The count reuses the same FROM and WHERE text with the unpaged parameters; COUNT(*)
        // always yields exactly one row.
        List<Number> total = findNative("SELECT COUNT(*)" + from, params.toArray());
        return new SearchResultsTransformer<>(total.get(0).intValue(), list);
    }

    /**
     * Replaces the ship-to name, address and contact of the customers' sales order shipments that
     * shipped before the date with the replacement text.
     */
    @Transactional
    public void purgeData(List<Integer> customerIds, Date purgeDate, String replacementValue) {
        // A null or empty customer list returns at once, before an update with an empty IN list
        // would run.
        if (customerIds == null || customerIds.isEmpty()) {
            return;
        }
        // A bulk JPQL update bypasses save, so the last-modified date is set in the statement
        // itself. ?1 fills every purged field with the same replacement text, and only shipped
        // sales order shipments with a ship date before purgeDate change.
        execute("UPDATE ShipFpo s SET s.shipToName = ?1, s.shipToAddress = ?1, s.shipToCity = ?1, s.shipToZip = ?1, s.contact = ?1,"
                        + " s.dateLastModified = ?2 WHERE s.orderTypeId = ?3 AND s.shipToId IN ?4 AND s.statusId = ?5 AND s.dateShipped < ?6",
                replacementValue, new Date(), OrderTypeConst.SO.getId(), customerIds, ShipStatusConst.SHIPPED.getId(), purgeDate);
    }

    /**
     * The field of a shipment that holds the id of its order of the type.
     */
    private static String orderColumn(OrderTypeConst orderType) {
        // SO and any other type fall through to soId.
        switch (orderType) {
            case PO:
                return "poId";
            case TO:
                return "xoId";
            case SO:
            default:
                return "soId";
        }
    }

    /**
     * The ids of the statuses; ALL_OPEN stands for the statuses of the shipments that have not
     * shipped yet.
     */
    private static List<Integer> statusIds(ShipStatusConst... statuses) {
        List<Integer> ids = new ArrayList<>();
        for (ShipStatusConst status : statuses) {
            // Null statuses are skipped, so a null argument adds no id.
            if (status == null) {
                continue;
            }
            // ALL_OPEN is replaced by entered and packed; for example, statusIds(ALL_OPEN,
            // SHIPPED) gives the ids of entered, packed and shipped.
            if (status == ShipStatusConst.ALL_OPEN) {
                ids.add(ShipStatusConst.ENTERED.getId());
                ids.add(ShipStatusConst.PACKED.getId());
            } else {
                ids.add(status.getId());
            }
        }
        return ids;
    }

    /**
     * The statuses of sales order lines that are done with: fulfilled, closed short, voided or
     * historical.
     */
    private static List<Integer> closedSoItemStatusIds() {
        // Used with NOT IN, so lines in any of these states are left out.
        return Arrays.asList(SOItemStatusConst.FULFILLED.getId(), SOItemStatusConst.CLOSED_SHORT.getId(), SOItemStatusConst.VOID.getId(),
                SOItemStatusConst.HISTORICAL.getId());
    }

    /**
     * The part types of which no stock is kept, so that nothing of them is picked or packed.
     */
    private static Collection<Integer> servicePartTypeIds() {
        return Arrays.asList(PartTypeConst.SERVICE.getId(), PartTypeConst.NON_INVENTORY.getId(), PartTypeConst.LABOR.getId(),
                PartTypeConst.OVERHEAD.getId(), PartTypeConst.MISC.getId());
    }

    private static boolean toBoolean(Object value) {
        // A native query may return a boolean column as a Boolean or as a number depending on the
        // driver. Numbers are true when non-zero, and null or any other type gives false.
        if (value instanceof Boolean bool) {
            return bool;
        }
        return value instanceof Number number && number.intValue() != 0;
    }
}
