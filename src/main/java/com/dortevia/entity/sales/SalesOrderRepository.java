/*
 * Persists sales orders through the BaseRepository JPQL helpers and answers questions about them.
 * It covers lookups by number, status and tax rate, uniqueness checks, and counts that tell
 * callers whether a carrier, customer, payment term or currency is still in use. It also runs bulk
 * updates that rename salesmen, expire estimates and overwrite customer details. Two native query
 * builders grow the SQL text and a positional parameter list side by side: each condition adds its
 * value and then writes ?n with n equal to the new list size, so the order of additions fixes the
 * placeholder numbers. Result rows come back as Object arrays and are mapped by column position
 * into SOSearch or SoItemListTransformer values.
 */
package com.dortevia.entity.sales;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.sales.SOSearch;
import com.dortevia.fbdata.sales.SOSearchParams;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.sales.SoItemListTransformer;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Stores the sales orders (so). Order numbers are unique. Saving an order stamps its last-modified
 * date, which saves from clients are checked against.
 */
@Repository
public class SalesOrderRepository extends BaseRepository<SalesOrderFpo> {

    public SalesOrderRepository() {
        super(SalesOrderFpo.class);
    }

    @Override
    @Transactional
    public SalesOrderFpo save(SalesOrderFpo soFpo) {
        // The stamp is set before delegating, so both the persisted row and the returned entity
        // carry it.
        soFpo.setDateLastModified(new Date());
        return super.save(soFpo);
    }

    public SalesOrderFpo findByNum(String num) {
        // Ordering by id means that if more than one row carries the number, the lowest id is the
        // one returned.
        return findFirst("SELECT s FROM SalesOrderFpo s WHERE s.num = ?1 ORDER BY s.id", num);
    }

    /**
     * @return the orders in the status (ALL_OPEN and FOR_CALENDAR: in one of the statuses they
     *         stand for), by number
     */
    public List<SalesOrderFpo> findAllByStatus(SOStatusConst status) {
        // statusIds always yields a list, so the same IN clause serves single statuses and
        // composite ones such as ALL_OPEN, which expands to three ids.
        return find("SELECT s FROM SalesOrderFpo s WHERE s.statusId IN ?1 ORDER BY s.num, s.id", statusIds(status));
    }

    /**
     * @return the orders taxed at the rate
     */
    public List<SalesOrderFpo> findAllByTaxRateId(int taxRateId) {
        return find("SELECT s FROM SalesOrderFpo s WHERE s.taxRateId = ?1 ORDER BY s.id", taxRateId);
    }

    /**
     * @return true when no other order (one with another id) has the number
     */
    public boolean isSONumUnique(int soId, String num) {
        // Excluding soId keeps an order from clashing with its own stored number when it is saved
        // again.
        return count("SELECT COUNT(s) FROM SalesOrderFpo s WHERE s.num = ?1 AND s.id <> ?2", num, soId) == 0;
    }

    /**
     * @return true when no other order (one with another id) has the customer PO number; an empty
     *         number is always unique
     */
    public boolean isCustomerPONumUnique(int soId, String customerPo) {
        // Whitespace-only numbers count as empty because of the trim, but a non-blank number is
        // queried untrimmed.
        if (customerPo == null || customerPo.trim().isEmpty()) {
            return true;
        }
        return count("SELECT COUNT(s) FROM SalesOrderFpo s WHERE s.customerPO = ?1 AND s.id <> ?2", customerPo, soId) == 0;
    }

    /**
     * @return the number of orders shipping with the carrier
     */
    public int checkCarrierDeleteDependenciesOnSo(int carrierId) {
        // count returns a long, which is narrowed to int here.
        return (int) count("SELECT COUNT(s) FROM SalesOrderFpo s WHERE s.carrierId = ?1", carrierId);
    }

    /**
     * @return the number of orders shipping with the carrier service
     */
    public int checkCarrierServiceDeleteDependenciesOnSo(int carrierServiceId) {
        return (int) count("SELECT COUNT(s) FROM SalesOrderFpo s WHERE s.carrierServiceId = ?1", carrierServiceId);
    }

    /**
     * @return the number of orders of the customer
     */
    public int checkSoDeleteDependenciesOnCustomer(int customerId) {
        return (int) count("SELECT COUNT(s) FROM SalesOrderFpo s WHERE s.customerId = ?1", customerId);
    }

    /**
     * @return the number of orders on the payment terms
     */
    public int checkSoDeleteDependenciesOnPaymentTerms(int paymentTermsId) {
        return (int) count("SELECT COUNT(s) FROM SalesOrderFpo s WHERE s.paymentTermsId = ?1", paymentTermsId);
    }

    /**
     * @return the number of orders in the currency
     */
    public long countOrdersWithCurrency(int currencyId) {
        return count("SELECT COUNT(s) FROM SalesOrderFpo s WHERE s.currencyId = ?1", currencyId);
    }

    /**
     * @return true when the user is the salesman of an order
     */
    public boolean existsBySalesman(int userId) {
        return count("SELECT COUNT(s) FROM SalesOrderFpo s WHERE s.salesmanId = ?1", userId) > 0;
    }

    /**
     * @return true when the user created an order
     */
    public boolean existsByCreatedBy(int userId) {
        return count("SELECT COUNT(s) FROM SalesOrderFpo s WHERE s.createdByUserId = ?1", userId) > 0;
    }

    /**
     * @return true when an order was last saved by the user with the name
     */
    public boolean existsByUsername(String userName) {
        return count("SELECT COUNT(s) FROM SalesOrderFpo s WHERE s.username = ?1", userName) > 0;
    }

    /**
     * Renames the salesman on all orders, when the user's name changes.
     */
    @Transactional
    public void updateSalesmanName(String oldName, String newName) {
        // Matches on the stored salesman text, not on salesmanId, so only orders whose text equals
        // oldName exactly are renamed.
        execute("UPDATE SalesOrderFpo s SET s.salesman = ?1 WHERE s.salesman = ?2", newName, oldName);
    }

    /**
     * Expires the estimates whose expiry date has passed.
     */
    @Transactional
    public void expireSalesOrders() {
        // One Date serves as both the new modification stamp and the cutoff, because ?2 appears
        // twice in the update.
        Date now = new Date();
        // Only estimates with an expiry date strictly before now change status; orders with no
        // expiry date never expire here.
        execute("UPDATE SalesOrderFpo s SET s.statusId = ?1, s.dateLastModified = ?2 WHERE s.statusId = ?3 AND s.dateExpired IS NOT NULL"
                + " AND s.dateExpired < ?2", SOStatusConst.EXPIRED.getId(), now, SOStatusConst.ESTIMATE.getId());
    }

    /**
     * Replaces the names, addresses and contact details of the customers' fulfilled orders that
     * were completed before the date with the replacement text.
     */
    @Transactional
    public void purgeData(List<Integer> customerIds, Date purgeDate, String replacementValue) {
        // Returning early avoids running an IN condition with no values.
        if (customerIds == null || customerIds.isEmpty()) {
            return;
        }
        // Every personal field is bound to the same ?1. Rows with a null dateCompleted never
        // satisfy the comparison, so they are left as they are.
        execute("UPDATE SalesOrderFpo s SET s.billToName = ?1, s.billToAddress = ?1, s.billToCity = ?1, s.billToZip = ?1,"
                        + " s.shipToName = ?1, s.shipToAddress = ?1, s.shipToCity = ?1, s.shipToZip = ?1, s.customerContact = ?1,"
                        + " s.email = ?1, s.phone = ?1, s.dateLastModified = ?2 WHERE s.customerId IN ?3 AND s.statusId = ?4"
                        + " AND s.dateCompleted < ?5",
                replacementValue, new Date(), customerIds, SOStatusConst.FULFILLED.getId(), purgeDate);
    }

    /**
     * The sold lines of the product to the customer that may be returned: for each line of an
     * order of the customer that sold (or drop shipped) the product and fulfilled some of it, one
     * row for each shipment line it went out on in a shipped shipment, or one row without shipment
     * values when it went out on none. Given sales order item ids (soItemIds) or shipment line ids
     * (shipItemIds) keep only those lines.
     */
    public List<SoItemListTransformer> createSoItemInventoryList(int customerId, int productId, List<Integer> soItemIds,
            List<Integer> shipItemIds) {
        // The order of these additions fixes ?1 to ?5: customer, product, sold line types, the SO
        // order type and the shipped status. Optional filters below therefore start at ?6.
        List<Object> params = new ArrayList<>();
        params.add(customerId);
        params.add(productId);
        params.add(soldItemTypeIds());
        params.add(OrderTypeConst.SO.getId());
        params.add(ShipStatusConst.SHIPPED.getId());
        // The parenthesised join pairs shipment lines with shipped shipments only, then left-joins
        // that pair to the line. A line with no shipped shipment therefore still yields one row
        // whose si and h columns are null. The unit comes from the shipment line when present,
        // otherwise from the order line.
        StringBuilder sql = new StringBuilder("SELECT s.id, s.num, i.id, si.id, c.name, i.dateLastFulfillment, h.dateShipped, i.qtyFulfilled,")
                .append(" si.qtyShipped, COALESCE(si.uomId, i.uomId), u.code FROM soitem i JOIN so s ON s.id = i.soId")
                .append(" LEFT JOIN customer c ON c.id = s.customerId")
                .append(" LEFT JOIN (shipitem si JOIN ship h ON h.id = si.shipId AND h.statusId = ?5) ON si.orderTypeId = ?4")
                .append(" AND si.soItemId = i.id LEFT JOIN uom u ON u.id = COALESCE(si.uomId, i.uomId)")
                .append(" WHERE s.customerId = ?1 AND i.productId = ?2 AND i.typeId IN (?3) AND i.qtyFulfilled > 0");
        // A null list means no filter, while an empty list can match nothing, so an empty result
        // is returned without querying.
        if (soItemIds != null) {
            if (soItemIds.isEmpty()) {
                return new ArrayList<>();
            }
            params.add(soItemIds);
            // The placeholder is the list size after the add. With soItemIds alone it is ?6; when
            // shipItemIds is also given, that list becomes ?7.
            sql.append(" AND i.id IN (?").append(params.size()).append(')');
        }
        if (shipItemIds != null) {
            if (shipItemIds.isEmpty()) {
                return new ArrayList<>();
            }
            // Filtering on si.id also removes the rows without a shipment, because a null id never
            // satisfies IN.
            params.add(shipItemIds);
            sql.append(" AND si.id IN (?").append(params.size()).append(')');
        }
        sql.append(" ORDER BY s.num, i.soLineItem, si.id");
        // Ordering by line number and then shipment line keeps the several shipment rows of one
        // order line together.
        return toSoItemList(findNative(sql.toString(), params.toArray()));
    }

    /**
     * The sold lines of a product of which no stock is kept to the customer: each line of an order
     * of the customer that sold the product and fulfilled some of it, without shipment values.
     */
    public List<SoItemListTransformer> createSoItemNotInventoryList(int customerId, int productId) {
        // The NULL columns keep the same eleven-column layout as the inventory query, so
        // toSoItemList maps both. There is no shipment join here, so the unit is always the line's
        // own.
        return toSoItemList(findNative("SELECT s.id, s.num, i.id, NULL, c.name, i.dateLastFulfillment, NULL, i.qtyFulfilled, NULL, i.uomId,"
                + " u.code FROM soitem i JOIN so s ON s.id = i.soId LEFT JOIN customer c ON c.id = s.customerId"
                + " LEFT JOIN uom u ON u.id = i.uomId WHERE s.customerId = ?1 AND i.productId = ?2 AND i.typeId IN (?3)"
                + " AND i.qtyFulfilled > 0 ORDER BY s.num, i.soLineItem", customerId, productId, soldItemTypeIds()));
    }

    /**
     * Searches the sales orders of the user's location groups (see SOSearchParams for the
     * conditions); limitToUser keeps the orders whose salesman is the user. The page starts at the
     * params' start and holds up to count rows (all when count is 0 or less), by number.
     */
    public SearchResultsTransformer<SOSearch> salesOrderSearch(SOSearchParams searchParams, int userId, Integer[] userLocationGroups) {
        // A user without location groups sees no orders, and a zero total is returned without
        // querying.
        if (userLocationGroups == null || userLocationGroups.length == 0) {
            return new SearchResultsTransformer<>(0, new ArrayList<>());
        }
        List<Object> params = new ArrayList<>();
        // The group list is always ?1, so every later condition is numbered from ?2 on.
        params.add(Arrays.asList(userLocationGroups));
        StringBuilder from = new StringBuilder(" FROM so s LEFT JOIN customer c ON c.id = s.customerId WHERE s.locationGroupId IN (?1)");

        like(from, params, "s.num", searchParams.getSoNum());
        String status = searchParams.getStatus();
        if (!isBlank(status)) {
            List<Integer> statuses = new ArrayList<>();
            // Brackets are stripped so both "[a,b]" and "a,b" forms work. Parts that do not parse
            // or name no known status are skipped, and each known status is expanded through
            // statusIds.
            for (String part : status.replace("[", "").replace("]", "").split(",")) {
                Integer id = parseId(part);
                SOStatusConst statusConst = id == null ? null : SOStatusConst.getConstant(id);
                if (statusConst != null) {
                    statuses.addAll(statusIds(statusConst));
                }
            }
            // When no part resolves to a status, no status condition is added and every status
            // matches.
            if (!statuses.isEmpty()) {
                params.add(statuses);
                from.append(" AND s.statusId IN (?").append(params.size()).append(')');
            }
        }
        like(from, params, "s.customerPO", searchParams.getCustomerPONum());
        like(from, params, "s.vendorPO", searchParams.getVendorPONum());
        like(from, params, "c.name", searchParams.getCustomerName());
        like(from, params, "c.number", searchParams.getAccountNumber());
        likeEither(from, params, "s.billToName", "s.billToAddress", searchParams.getBillTo());
        likeEither(from, params, "s.shipToName", "s.shipToAddress", searchParams.getShipTo());

        // Line conditions are collected apart from the order conditions but numbered in the shared
        // params list, so their placeholders stay in step. They are applied only if at least one
        // was added.
        StringBuilder item = new StringBuilder();
        like(item, params, "i.productNum", searchParams.getProductNum());
        like(item, params, "i.description", searchParams.getProductDesc());
        like(item, params, "i.customerPartNum", searchParams.getCustomerPartNum());
        if (!isBlank(searchParams.getProductDetails())) {
            params.add(likePattern(searchParams.getProductDetails()));
            item.append(" AND i.productId IN (SELECT p.id FROM product p WHERE p.details LIKE ?").append(params.size()).append(')');
        }
        addCustomFieldConditions(item, params, "i", searchParams.getItemCustomFields());
        if (item.length() > 0) {
            // EXISTS keeps a single row per order even when several of its lines match.
            from.append(" AND EXISTS (SELECT 1 FROM soitem i WHERE i.soId = s.id").append(item).append(')');
        }

        String salesman = searchParams.getSalesman();
        if (!isBlank(salesman)) {
            // Numeric text is taken as a user id, where 0 or less adds no filter; any other text
            // is matched against the salesman name.
            Integer id = parseId(salesman);
            if (id != null) {
                if (id > 0) {
                    params.add(id);
                    from.append(" AND s.salesmanId = ?").append(params.size());
                }
            } else {
                like(from, params, "s.salesman", salesman);
            }
        }
        if (searchParams.getCarrierId() > 0) {
            params.add(searchParams.getCarrierId());
            from.append(" AND s.carrierId = ?").append(params.size());
        }
        // Both money bounds are inclusive and compare against totalPrice.
        if (searchParams.getStartMoney() != null) {
            params.add(searchParams.getStartMoney().bigDecimalValue());
            from.append(" AND s.totalPrice >= ?").append(params.size());
        }
        if (searchParams.getEndMoney() != null) {
            params.add(searchParams.getEndMoney().bigDecimalValue());
            from.append(" AND s.totalPrice <= ?").append(params.size());
        }
        if (searchParams.getPaidStatus() != null) {
            // The COALESCE counts orders with no transactions as paid 0. For a total of 100,
            // payments of 40 make an order partial, 100 or more make it paid, and none make it
            // unpaid. A zero-total order with no payments is never PAID, because the sum must also
            // be above 0.
            String paid = "(SELECT COALESCE(SUM(t.amount), 0) FROM postransaction t WHERE t.soId = s.id)";
            // Switching on name() accepts both PARTIAL and PARTIALLY_PAID; any other constant adds
            // no condition.
            switch (searchParams.getPaidStatus().name()) {
                case "PAID":
                    from.append(" AND ").append(paid).append(" >= s.totalPrice AND ").append(paid).append(" > 0");
                    break;
                case "UNPAID":
                    from.append(" AND ").append(paid).append(" = 0");
                    break;
                case "PARTIAL":
                case "PARTIALLY_PAID":
                    from.append(" AND ").append(paid).append(" > 0 AND ").append(paid).append(" < s.totalPrice");
                    break;
                default:
                    break;
            }
        }
        // This narrows further within the user's groups, which were already required by ?1.
        addLocationGroups(from, params, searchParams.getLocGrp());
        if (!isBlank(searchParams.getType())) {
            Integer typeId = parseId(searchParams.getType());
            if (typeId != null && typeId > 0) {
                params.add(typeId);
                from.append(" AND s.typeId = ?").append(params.size());
            }
        }
        // This adds a second salesmanId condition, so combined with a different numeric salesman
        // filter it matches nothing.
        if (searchParams.isLimitToUser()) {
            params.add(userId);
            from.append(" AND s.salesmanId = ?").append(params.size());
        }
        dateRange(from, params, "s.dateIssued", searchParams.getDateIssuedFrom(), searchParams.getDateIssuedTo());
        dateRange(from, params, "s.dateCreated", searchParams.getDateCreatedFrom(), searchParams.getDateCreatedTo());
        dateRange(from, params, "s.dateLastModified", searchParams.getDateLastModifiedFrom(), searchParams.getDateLastModifiedTo());
        dateRange(from, params, "s.dateFirstShip", searchParams.getDateFirstShipFrom(), searchParams.getDateFirstShipTo());
        dateRange(from, params, "s.dateCompleted", searchParams.getDateCompletedFrom(), searchParams.getDateCompletedTo());
        // The flag is filtered only when exactly one of yes or no is set; both or neither leave it
        // out. The 1 or 0 is written into the text rather than bound.
        if (searchParams.isPrintYes() != searchParams.isPrintNo()) {
            from.append(" AND s.toBePrinted = ").append(searchParams.isPrintYes() ? 1 : 0);
        }
        if (searchParams.isEmailYes() != searchParams.isEmailNo()) {
            from.append(" AND s.toBeEmailed = ").append(searchParams.isEmailYes() ? 1 : 0);
        }
        addCustomFieldConditions(from, params, "s", searchParams.getCustomFields());

        // page adds its values to a copy, so params still fits the count query, which reuses the
        // same from clause without paging.
        List<Object> pageParams = new ArrayList<>(params);
        String sql = "SELECT s.id, s.num, s.statusId, s.typeId, s.customerId, c.name, s.customerPO, s.vendorPO, s.billToName, s.shipToName,"
                + " s.salesman, s.carrierId, s.locationGroupId, s.priorityId, s.totalPrice, s.dateCreated, s.dateIssued, s.dateFirstShip,"
                + " s.dateCompleted, s.dateCalStart, s.dateCalEnd, s.calCategoryId, s.note" + from + " ORDER BY s.num, s.id"
                + page(pageParams, searchParams.getStart(), searchParams.getCount());
        // The row indexes below must follow the SELECT list order. For example, row[14] is
        // totalPrice, and a null value there becomes zero money.
        List<Object[]> rows = findNative(sql, pageParams.toArray());
        List<SOSearch> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            list.add(new SOSearch(toInt(row[0]), (String) row[1], toInt(row[2]), toInt(row[3]), toInt(row[4]), (String) row[5],
                    (String) row[6], (String) row[7], (String) row[8], (String) row[9], (String) row[10], toInt(row[11]), toInt(row[12]),
                    toInt(row[13]), toMoney(row[14]), toDate(row[15]), toDate(row[16]), toDate(row[17]), toDate(row[18]), toDate(row[19]),
                    toDate(row[20]), toInt(row[21]), (String) row[22]));
        }
        // Counting over the unpaged from clause gives the total across all pages. The driver
        // returns the count as some Number type, so it is read through intValue.
        List<Number> total = findNative("SELECT COUNT(*)" + from, params.toArray());
        return new SearchResultsTransformer<>(total.get(0).intValue(), list);
    }

    private static List<SoItemListTransformer> toSoItemList(List<Object[]> rows) {
        List<SoItemListTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Column 3 is null for rows without a shipment line, so it is checked before
            // conversion. Column 8 likewise becomes Quantity.ZERO through toQuantity.
            Integer shipItemId = row[3] == null ? null : toInt(row[3]);
            list.add(new SoItemListTransformer(toInt(row[0]), (String) row[1], toInt(row[2]), shipItemId, (String) row[4], toDate(row[5]),
                    toDate(row[6]), toQuantity(row[7]), toQuantity(row[8]), toInt(row[9]), (String) row[10]));
        }
        return list;
    }

    /**
     * The ids of the statuses; ALL_OPEN stands for the orders that are not finished (estimates,
     * issued and in progress orders) and FOR_CALENDAR for the orders that are or were scheduled to
     * ship (issued, in progress and fulfilled orders).
     */
    private static List<Integer> statusIds(SOStatusConst status) {
        if (status == SOStatusConst.ALL_OPEN) {
            return Arrays.asList(SOStatusConst.ESTIMATE.getId(), SOStatusConst.ISSUED.getId(), SOStatusConst.IN_PROGRESS.getId());
        }
        if (status == SOStatusConst.FOR_CALENDAR) {
            return Arrays.asList(SOStatusConst.ISSUED.getId(), SOStatusConst.IN_PROGRESS.getId(), SOStatusConst.FULFILLED.getId());
        }
        // Every other status maps to its own single id.
        return List.of(status.getId());
    }

    /**
     * The line types that sell a product to the customer.
     */
    private static List<Integer> soldItemTypeIds() {
        return Arrays.asList(SOItemTypeConst.SALE.getId(), SOItemTypeConst.DROP_SHIP.getId());
    }

    /**
     * Keeps the orders of the location groups in the text: one id, a list of ids ("[1, 2]" or
     * "1,2") or a location group name. An empty text, or ids of 0 or less, leave it out.
     */
    private static void addLocationGroups(StringBuilder where, List<Object> params, String locationGroups) {
        if (isBlank(locationGroups)) {
            return;
        }
        // After brackets are stripped, blank parts such as the middle of "1,,2" are skipped. Ids
        // of 0 or less are dropped, so "[0]" adds no condition.
        String text = locationGroups.replace("[", "").replace("]", "").trim();
        List<Integer> ids = new ArrayList<>();
        boolean numbers = true;
        for (String part : text.split(",")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            Integer id = parseId(part);
            // A single non-numeric part makes the whole stripped text one group name, even if
            // other parts were numbers.
            if (id == null) {
                numbers = false;
                break;
            }
            if (id > 0) {
                ids.add(id);
            }
        }
        if (!numbers) {
            params.add(text);
            where.append(" AND s.locationGroupId IN (SELECT g.id FROM locationgroup g WHERE g.name = ?").append(params.size()).append(')');
        } else if (!ids.isEmpty()) {
            params.add(ids);
            where.append(" AND s.locationGroupId IN (?").append(params.size()).append(')');
        }
    }

    /**
     * The pattern is bound once and both LIKE conditions reuse its placeholder number.
     */
    private static void likeEither(StringBuilder where, List<Object> params, String column1, String column2, String value) {
        if (!isBlank(value)) {
            params.add(likePattern(value));
            int p = params.size();
            where.append(" AND (").append(column1).append(" LIKE ?").append(p).append(" OR ").append(column2).append(" LIKE ?").append(p)
                    .append(')');
        }
    }

    private static Money toMoney(Object value) {
        // A null column yields Money.ZERO rather than null.
        return value == null ? Money.ZERO : new Money(toDecimal(value));
    }

    private static Quantity toQuantity(Object value) {
        return value == null ? Quantity.ZERO : new Quantity(toDecimal(value));
    }

    private static BigDecimal toDecimal(Object value) {
        // Non-decimal numbers are converted through their string form; a null value here would
        // throw, which is why both callers check for null first.
        return value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString());
    }
}
