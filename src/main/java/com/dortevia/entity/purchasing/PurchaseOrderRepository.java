/*
 * Queries purchase orders by number, status, vendor and other references. It also holds the status
 * lists that define open and finished orders and lines, which PurchaseOrderItemRepository uses as
 * well. Simple lookups and counts use JPQL through BaseRepository. The paged search builds a
 * native SQL WHERE clause with the SearchSql helpers, runs it once for the total and once for the
 * page, and maps the raw rows into PoSearchTransformer by hand. In the open-order and calendar
 * queries, a null or empty location group array returns nothing instead of every group.
 */
package com.dortevia.entity.purchasing;

import com.dortevia.entity.BaseRepository;
import com.dortevia.entity.manufacturing.SearchSql;
import com.dortevia.entity.part.ItemSearchSql;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.purchasing.OpenPoTransformer;
import com.dortevia.fbdata.transformers.purchasing.PoSearchTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.POTypeConst;

import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores purchase orders (table po).
 */
@Repository
public class PurchaseOrderRepository extends BaseRepository<PurchaseOrderFpo> {

    public PurchaseOrderRepository() {
        super(PurchaseOrderFpo.class);
    }

    /**
     * @return the statuses of orders that have gone to the vendor and are not yet finished
     */
    static List<Integer> openStatusIds() {
        // Package-private so that the item repository shares the same list. Each call builds a new
        // fixed-size list.
        return Arrays.asList(POStatusConst.ISSUED.getId(), POStatusConst.PICKING.getId(), POStatusConst.PARTIAL.getId(),
                POStatusConst.PICKED.getId(), POStatusConst.SHIPPED.getId());
    }

    /**
     * @return the statuses of orders and lines that are done with: fulfilled, closed short, void
     *         or historical
     */
    static List<Integer> finishedStatusIds() {
        // These statuses are used with NOT IN, so any order status not listed here counts as
        // unfinished.
        return Arrays.asList(POStatusConst.FULFILLED.getId(), POStatusConst.CLOSED_SHORT.getId(), POStatusConst.VOID.getId(),
                POStatusConst.HISTORICAL.getId());
    }

    /**
     * Holds the same four states for lines, taken from the item status constants. Lines have their
     * own status constants, so this list is kept apart from the order list.
     */
    static List<Integer> finishedItemStatusIds() {
        return Arrays.asList(POItemStatusConst.FULFILLED.getId(), POItemStatusConst.CLOSED_SHORT.getId(), POItemStatusConst.VOID.getId(),
                POItemStatusConst.HISTORICAL.getId());
    }

    public PurchaseOrderFpo findByNum(String num) {
        // There is no ORDER BY, so if two orders share a number, the database decides which one
        // comes back.
        return findFirst("SELECT o FROM PurchaseOrderFpo o WHERE o.num = ?1", num);
    }

    /**
     * @return true when no order other than the one with this id has the number
     */
    public boolean isNumUnique(int id, String num) {
        // Leaving out the order's own id lets an edit keep its unchanged number. For an order not
        // yet stored, pass an id that no row has.
        return count("SELECT COUNT(o) FROM PurchaseOrderFpo o WHERE o.num = ?1 AND o.id <> ?2", num, id) == 0;
    }

    public boolean isPONumUnique(int id, String num) {
        // Another name for isNumUnique, with the same arguments and result.
        return isNumUnique(id, num);
    }

    public List<PurchaseOrderFpo> findAllByStatusAndLocationGroup(int statusId, int locationGroupId) {
        return find("SELECT o FROM PurchaseOrderFpo o WHERE o.statusId = ?1 AND o.locationGroupId = ?2 ORDER BY o.num", statusId, locationGroupId);
    }

    public List<PurchaseOrderFpo> findAllByTaxRateId(int taxRateId) {
        return find("SELECT o FROM PurchaseOrderFpo o WHERE o.taxRateId = ?1 ORDER BY o.id", taxRateId);
    }

    public int checkCarrierDependencies(int carrierId) {
        return (int) count("SELECT COUNT(o) FROM PurchaseOrderFpo o WHERE o.carrierId = ?1", carrierId);
    }

    public int checkPaymentTermsDependencies(int paymentTermsId) {
        return (int) count("SELECT COUNT(o) FROM PurchaseOrderFpo o WHERE o.paymentTermsId = ?1", paymentTermsId);
    }

    public int checkVendorDependencies(int vendorId) {
        return (int) count("SELECT COUNT(o) FROM PurchaseOrderFpo o WHERE o.vendorId = ?1", vendorId);
    }

    public int countPoWithCurrency(int currencyId) {
        return (int) count("SELECT COUNT(o) FROM PurchaseOrderFpo o WHERE o.currencyId = ?1", currencyId);
    }

    /**
     * @return true when the user is the buyer of an order
     */
    public boolean existsByBuyer(int userId) {
        return count("SELECT COUNT(o) FROM PurchaseOrderFpo o WHERE o.buyerId = ?1", userId) > 0;
    }

    /**
     * @return the lines still to be received on open orders of the location groups, in order number
     *         and line order
     */
    public List<OpenPoTransformer> findOpenPurchaseOrders(Integer[] locationGroupIds) {
        // Returning early avoids binding an empty IN list and means that selecting no location
        // groups gives no rows.
        if (locationGroupIds == null || locationGroupIds.length == 0) {
            return List.of();
        }
        return findValues("SELECT new com.dortevia.fbdata.transformers.purchasing.OpenPoTransformer(o.num, i.id)"
                        + " FROM PurchaseOrderFpo o, PurchaseOrderItemFpo i WHERE i.poId = o.id AND o.statusId IN ?1"
                        + " AND i.statusId NOT IN ?2 AND o.locationGroupId IN ?3 ORDER BY o.num, i.poLineItem",
                OpenPoTransformer.class, openStatusIds(), finishedItemStatusIds(), Arrays.asList(locationGroupIds));
    }

    /**
     * @return the orders of the location groups that are not finished and are to ship between
     *         the dates, as calendar rows
     */
    public SearchResultsTransformer<PoSearchTransformer> getCalendarPoSearchList(Date dateFirstShipFrom, Date dateFirstShipTo, Integer[] locationGroupIds) {
        // Returns the same shape as a normal result, with a total of 0 and an empty mutable list.
        if (locationGroupIds == null || locationGroupIds.length == 0) {
            return new SearchResultsTransformer<>(0, new ArrayList<>());
        }
        // Both date bounds are inclusive. A null bound is bound as it is, and an SQL comparison
        // with null matches no rows.
        List<PoSearchTransformer> list = findValues("SELECT new com.dortevia.fbdata.transformers.purchasing.PoSearchTransformer("
                        + "o.id, o.num, o.statusId, o.vendorId, v.name, o.dateIssued, o.dateFirstShip)"
                        + " FROM PurchaseOrderFpo o LEFT JOIN VendorFpo v ON v.id = o.vendorId"
                        + " WHERE o.dateFirstShip >= ?1 AND o.dateFirstShip <= ?2 AND o.locationGroupId IN ?3 AND o.statusId NOT IN ?4"
                        + " ORDER BY o.dateFirstShip, o.num",
                PoSearchTransformer.class, dateFirstShipFrom, dateFirstShipTo, Arrays.asList(locationGroupIds), finishedStatusIds());
        // The calendar query is not paged, so the total is just the number of rows returned.
        return new SearchResultsTransformer<>(list.size(), list);
    }

    /**
     * Searches purchase orders of the given location groups page by page, newest number first.
     * Text filters match anywhere in the value. The status and type are POStatusConst and
     * POTypeConst ids or names (no match, or an id of 0 or less, leaves the filter out); the part
     * filters, used when byPartInfo is set, keep orders with a matching line. With limitToUser
     * only orders whose buyer is the given user are listed; a buyer id above 0 does the same for
     * that buyer.
     */
    public SearchResultsTransformer<PoSearchTransformer> getPOListSearchResults(int startRecord, int recordCount, String vendorSo, Date issuedTo,
                                                                             Date issuedFrom, Date completedTo, Date completedFrom, String vendorName,
                                                                             String partNum, String partDescription, String partDetails,
                                                                             boolean byPartInfo, String status, boolean limitToUser, String customerSo,
                                                                             int locationGroupId, String vendorPartNum, Integer[] locationGroupIds,
                                                                             int userId, List<CustomField> customFields, String poNum, String poType,
                                                                             int buyerId, String remitTo, String shipTo, String customerName) {
        // Starting with an always-true condition lets every filter begin with AND. Each inline
        // filter appends its text before it adds its value, so its placeholder is params.size() +
        // 1. The SearchSql helpers receive the same params list.
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        SearchSql.like(where, params, "po.num", poNum);
        SearchSql.like(where, params, "po.vendorSO", vendorSo);
        SearchSql.like(where, params, "po.customerSO", customerSo);
        SearchSql.like(where, params, "vendor.name", vendorName);
        SearchSql.like(where, params, "po.remitToName", remitTo);
        SearchSql.like(where, params, "po.shipToName", shipTo);
        // Customer names are on the lines, so this filter is an EXISTS over poitem. An order
        // matches when the customer name on any of its lines matches the pattern.
        if (!ItemSearchSql.isBlank(customerName)) {
            where.append(" AND EXISTS (SELECT 1 FROM poitem ci JOIN customer ON customer.id = ci.customerId WHERE ci.poId = po.id"
                    + " AND customer.name LIKE ?").append(params.size() + 1).append(")");
            params.add(ItemSearchSql.likePattern(customerName));
        }
        SearchSql.between(where, params, "po.dateIssued", issuedFrom, issuedTo);
        SearchSql.between(where, params, "po.dateCompleted", completedFrom, completedTo);
        // A blank status, an id of 0 or less, or a name that matches no constant leaves the filter
        // out. None of these cases adds a condition that matches no rows.
        POStatusConst statusConst = toStatus(status);
        if (statusConst != null) {
            where.append(" AND po.statusId = ?").append(params.size() + 1);
            params.add(statusConst.getId());
        }
        POTypeConst typeConst = toType(poType);
        if (typeConst != null) {
            where.append(" AND po.typeId = ?").append(params.size() + 1);
            params.add(typeConst.getId());
        }
        // limitToUser and buyerId each add their own buyerId condition. If both are given for
        // different users, the two conditions together match no order.
        if (limitToUser) {
            where.append(" AND po.buyerId = ?").append(params.size() + 1);
            params.add(userId);
        }
        if (buyerId > 0) {
            where.append(" AND po.buyerId = ?").append(params.size() + 1);
            params.add(buyerId);
        }
        if (locationGroupId > 0) {
            where.append(" AND po.locationGroupId = ?").append(params.size() + 1);
            params.add(locationGroupId);
        }
        SearchSql.in(where, params, "po.locationGroupId", Arrays.asList(locationGroupIds));
        // The part filters read poitem and part, so they all go into one EXISTS and must hold on
        // the same line. Their values are added to params before the clause text is joined to
        // where. No other value is added in between, so their placeholder numbers still follow on
        // from the order-level filters.
        if (byPartInfo) {
            StringBuilder itemWhere = new StringBuilder();
            SearchSql.like(itemWhere, params, "pi.partNum", partNum);
            SearchSql.like(itemWhere, params, "pi.description", partDescription);
            SearchSql.like(itemWhere, params, "part.details", partDetails);
            SearchSql.like(itemWhere, params, "pi.vendorPartNum", vendorPartNum);
            // If byPartInfo is set but no part filter is given, no EXISTS is added, so orders
            // without matching lines are not dropped.
            if (itemWhere.length() > 0) {
                where.append(" AND EXISTS (SELECT 1 FROM poitem pi LEFT JOIN part ON part.id = pi.partId WHERE pi.poId = po.id")
                        .append(itemWhere).append(")");
            }
        }
        SearchSql.customFieldFilters(where, params, "po", customFields);

        // The count query and the page query share this FROM and WHERE and the same params, so the
        // total covers every match and not just the current page.
        String from = " FROM po LEFT JOIN vendor ON vendor.id = po.vendorId" + where;
        int total = ((Number) SearchSql.bind(getEntityManager().createNativeQuery("SELECT COUNT(*)" + from), params).getSingleResult()).intValue();

        Query query = SearchSql.bind(getEntityManager().createNativeQuery("SELECT po.id, po.num, po.statusId, po.vendorId, vendor.name,"
                + " po.dateIssued, po.dateFirstShip" + from + " ORDER BY po.num DESC"), params);
        SearchSql.page(query, startRecord, recordCount);
        List<PoSearchTransformer> list = new ArrayList<>();
        for (Object row : query.getResultList()) {
            Object[] values = (Object[]) row;
            // Native rows come back as Object arrays in select order. The numeric columns go
            // through ItemSearchSql.toInt, and the name and date columns are cast directly.
            list.add(new PoSearchTransformer(ItemSearchSql.toInt(values[0]), (String) values[1], ItemSearchSql.toInt(values[2]), ItemSearchSql.toInt(values[3]),
                    (String) values[4], (Date) values[5], (Date) values[6]));
        }
        return new SearchResultsTransformer<>(total, list);
    }

    /**
     * A blank value gives null. A numeric string is treated as an id: 0 or less gives null, and
     * any other id goes to getConstant. Any other text is trimmed and compared with each
     * constant's name, ignoring case, and the first match is returned.
     */
    private static POStatusConst toStatus(String value) {
        if (ItemSearchSql.isBlank(value)) {
            return null;
        }
        if (SearchSql.isNumber(value)) {
            int id = SearchSql.toId(value);
            return id > 0 ? POStatusConst.getConstant(id) : null;
        }
        for (POStatusConst status : POStatusConst.values()) {
            if (status.getName().equalsIgnoreCase(value.trim())) {
                return status;
            }
        }
        return null;
    }

    /**
     * Applies the same rules as toStatus to POTypeConst.
     */
    private static POTypeConst toType(String value) {
        if (ItemSearchSql.isBlank(value)) {
            return null;
        }
        if (SearchSql.isNumber(value)) {
            int id = SearchSql.toId(value);
            return id > 0 ? POTypeConst.getConstant(id) : null;
        }
        for (POTypeConst type : POTypeConst.values()) {
            if (type.getName().equalsIgnoreCase(value.trim())) {
                return type;
            }
        }
        return null;
    }
}
