/*
 * Answers vendor lookups, uniqueness checks and dependency counts, lists the vendors waiting to be
 * sent to accounting from posting rows, and runs the paged vendor search. Simple checks use JPQL
 * counts on the entities. The search builds native SQL text with the ItemSearchSql helpers, which
 * append conditions and their positional parameters to one shared list, so condition text and
 * params must be added together and in order. The same FROM clause serves both the page query and
 * the total count.
 */
package com.dortevia.entity.vendor;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.vendor.VendorSearchTransformer;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.peldatec.util.Money;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

import static com.dortevia.entity.part.ItemSearchSql.addCustomFieldConditions;
import static com.dortevia.entity.part.ItemSearchSql.addLike;
import static com.dortevia.entity.part.ItemSearchSql.page;
import static com.dortevia.entity.part.ItemSearchSql.toBoolean;
import static com.dortevia.entity.part.ItemSearchSql.toInt;

/**
 * Stores the vendors (vendor). Vendor names compare without regard to case.
 */
@Repository
public class VendorRepository extends BaseRepository<VendorFpo> {

    /** The type of the postings that carry a changed vendor to the accounting system. */
    private static final int TYPE_VENDOR_CHANGE = 60;

    public VendorRepository() {
        super(VendorFpo.class);
    }

    public VendorFpo findByName(String name) {
        // When names repeat, only the lowest-id vendor is returned; null when none matches.
        return findFirst("SELECT v FROM VendorFpo v WHERE v.name = ?1 ORDER BY v.id", name);
    }

    /**
     * @return true when no other vendor has the name
     */
    public boolean isNameUnique(int vendorId, String name) {
        // Passing the vendor's own id lets it keep its current name.
        return count("SELECT COUNT(v) FROM VendorFpo v WHERE v.name = ?1 AND v.id <> ?2", name, vendorId) == 0;
    }

    /**
     * @return true when a purchase order is with the vendor
     */
    public boolean hasOrders(int vendorId) {
        // Any purchase order counts, whatever its status.
        return count("SELECT COUNT(p) FROM PurchaseOrderFpo p WHERE p.vendorId = ?1", vendorId) > 0;
    }

    /**
     * @return the number of vendors whose default carrier is the carrier
     */
    public int checkCarrierDependencies(int carrierId) {
        return (int) count("SELECT COUNT(v) FROM VendorFpo v WHERE v.defaultCarrierId = ?1", carrierId);
    }

    /**
     * @return the number of vendors whose default payment terms are the terms
     */
    public int checkPaymentTermsDependencies(int paymentTermsId) {
        return (int) count("SELECT COUNT(v) FROM VendorFpo v WHERE v.defaultPaymentTermsId = ?1", paymentTermsId);
    }

    /**
     * @return the number of vendors that trade in the currency
     */
    public int countVendorWithCurrency(int currencyId) {
        return (int) count("SELECT COUNT(v) FROM VendorFpo v WHERE v.currencyId = ?1", currencyId);
    }

    /**
     * @return the ids of the vendors whose change waits to be sent to the accounting system
     */
    public List<Integer> getVendorChangedList() {
        // The refId of a vendor-change posting holds the vendor id. Only postings still in the
        // ENTERED status are returned, oldest posting first, and a vendor with two such postings
        // appears twice.
        return findValues("SELECT p.refId FROM PostFpo p WHERE p.typeId = ?1 AND p.statusId = ?2 ORDER BY p.id", Integer.class,
                TYPE_VENDOR_CHANGE, PostStatusConst.ENTERED.getId());
    }

    /**
     * @return the ids of the vendors to send to the accounting system: those of the purchase orders
     *         whose bills, item receipts or voids wait to be sent, and those whose change waits
     */
    public Set<Integer> getExportVendorList() {
        Set<Integer> ids = new LinkedHashSet<>();
        // The four PostOrderStatusConst ids that mark a purchase order posting as still waiting to
        // be sent.
        List<Integer> waiting = List.of(PostOrderStatusConst.FOR_BILL.getId(), PostOrderStatusConst.FOR_ITEM_RECEIPT.getId(),
                PostOrderStatusConst.FOR_VOID_BILL.getId(), PostOrderStatusConst.FOR_VOID_ITEM_RECEIPT.getId());
        // The list parameter expands inside IN to the four ids. The LinkedHashSet keeps one entry
        // for a vendor with several waiting orders and keeps the order in which vendors were first
        // seen.
        ids.addAll(findValues("SELECT o.vendorId FROM PurchaseOrderFpo o WHERE o.id IN (SELECT p.poId FROM PostPoFpo p"
                + " WHERE p.statusId IN ?1)", Integer.class, waiting));
        // Changed vendors come after the order vendors, and any already present are not added
        // again.
        ids.addAll(getVendorChangedList());
        return ids;
    }

    /**
     * Searches the vendors. Name and account number match any part of the field; city, state and
     * country match any address of the vendor. Empty values and ids of 0 or less leave a field
     * out. showActive gives the active vendors only, showInactive the inactive ones only, neither
     * all. The page starts at start and holds up to count rows (all when count is 0 or less), by
     * name.
     */
    public SearchResultsTransformer<VendorSearchTransformer> getVendorList(String vendorName, String accountNumber, String city,
            Integer stateId, Integer countryId, Boolean showActive, Boolean showInactive, List<CustomField> customFields, int count,
            int start) {
        // Every condition shares params, so each ?n placeholder number equals the list size right
        // after its value is added; the native SQL uses the same numbering.
        List<Object> params = new ArrayList<>();
        StringBuilder from = new StringBuilder(" FROM vendor v WHERE 1 = 1");
        addLike(from, params, "v.name", vendorName);
        addLike(from, params, "v.accountNum", accountNumber);
        // Address conditions are built separately so they can go inside one EXISTS subquery, which
        // requires a single address to meet city, state and country together. Their params still
        // join the shared list in text order.
        StringBuilder address = new StringBuilder();
        addLike(address, params, "a.city", city);
        if (stateId != null && stateId > 0) {
            params.add(stateId);
            address.append(" AND a.stateId = ?").append(params.size());
        }
        if (countryId != null && countryId > 0) {
            params.add(countryId);
            address.append(" AND a.countryId = ?").append(params.size());
        }
        // When no address filter is given the subquery is left out, so vendors without any address
        // still match.
        if (address.length() > 0) {
            from.append(" AND EXISTS (SELECT 1 FROM address a WHERE a.accountId = v.accountId").append(address).append(')');
        }
        // showActive wins when both flags are true, and activeFlag is compared as 1 or 0 in native
        // SQL.
        if (Boolean.TRUE.equals(showActive)) {
            from.append(" AND v.activeFlag = 1");
        } else if (Boolean.TRUE.equals(showInactive)) {
            from.append(" AND v.activeFlag = 0");
        }
        // Custom field conditions go after the others so their placeholder numbers continue from
        // the current size of params.
        addCustomFieldConditions(from, params, "v", customFields);

        // Paging adds its own parameters to a copy, so params stays valid for the count query,
        // which must not be paged.
        List<Object> pageParams = new ArrayList<>(params);
        String sql = "SELECT v.id, v.name, v.minOrderAmount, v.accountNum, v.activeFlag" + from + " ORDER BY v.name, v.id"
                + page(pageParams, start, count);
        List<Object[]> rows = findNative(sql, pageParams.toArray());
        List<VendorSearchTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Native numbers come back as driver-chosen types, so the minimum order amount goes
            // through its string form, and a null becomes zero.
            Money minOrderAmount = row[2] == null ? Money.ZERO : new Money(new BigDecimal(row[2].toString()));
            list.add(new VendorSearchTransformer(toInt(row[0]), (String) row[1], minOrderAmount, (String) row[3], toBoolean(row[4])));
        }
        // Counts every row matching the same filters, ignoring start and count, and reads the
        // single value from the first row.
        List<Number> total = findNative("SELECT COUNT(*)" + from, params.toArray());
        return new SearchResultsTransformer<>(total.get(0).intValue(), list);
    }
}
