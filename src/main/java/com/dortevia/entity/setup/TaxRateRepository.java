/*
 * Looks up tax rates by name, by code, or by code with the best match for an order type, counts
 * rates per vendor, checks names for uniqueness and serves two lists: a paged JPQL search and a
 * native query of active rates with vendor names. findUnpostedTaxes collects the rates used by
 * orders that wait to be exported as invoices. In the paged search one WHERE text drives both the
 * page query and the count query.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.accounting.TaxRateTransformer;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.peldatec.util.Money;

import jakarta.persistence.TypedQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

import static com.dortevia.entity.part.ItemSearchSql.toBoolean;

/**
 * Stores the tax rates (taxrate). Active filters take 1 for active only, 2 for inactive only and
 * any other value for all.
 */
@Repository
public class TaxRateRepository extends BaseRepository<TaxRateFpo> {

    public TaxRateRepository() {
        super(TaxRateFpo.class);
    }

    public TaxRateFpo findByName(String name) {
        return findFirst("SELECT t FROM TaxRateFpo t WHERE t.name = ?1 ORDER BY t.id", name);
    }

    public TaxRateFpo findByCode(String code) {
        return findFirst("SELECT t FROM TaxRateFpo t WHERE t.code = ?1 ORDER BY t.id", code);
    }

    /**
     * @return the rate with the code, preferring one limited to the order type, then one for any
     *         order type, then any other; null when no rate has the code
     */
    public TaxRateFpo findByCodeAndType(String code, OrderTypeConst orderType) {
        // Example: for code "GST" with one rate limited to this order type, one to type 0 and one
        // to another type, the CASE ranks them 0, 1 and 2, so the first is returned; ties go to
        // the lowest id. orderType must not be null.
        return findFirst("SELECT t FROM TaxRateFpo t WHERE t.code = ?1"
                + " ORDER BY CASE WHEN t.orderTypeId = ?2 THEN 0 WHEN t.orderTypeId = 0 THEN 1 ELSE 2 END, t.id",
                code, orderType.getId());
    }

    /**
     * @return the rates marked as default
     */
    public List<TaxRateFpo> findDefaultTaxRates() {
        return find("SELECT t FROM TaxRateFpo t WHERE t.defaultFlag = true ORDER BY t.id");
    }

    /**
     * @return the number of rates paid to the vendor
     */
    public int findAllByVendorId(int vendorId) {
        return (int) count("SELECT COUNT(t) FROM TaxRateFpo t WHERE t.vendorId = ?1", vendorId);
    }

    /**
     * @return whether no other rate has the name
     */
    public boolean isNameUnique(int taxRateId, String name) {
        return count("SELECT COUNT(t) FROM TaxRateFpo t WHERE t.name = ?1 AND t.id <> ?2", name, taxRateId) == 0;
    }

    /**
     * Searches the rates whose name contains the text (all for a null or empty text), of the type
     * when typeId is above 0, by name. The page starts at start and holds up to count rows (all when
     * count is 0 or less); the count of the result is the number of all matches.
     */
    public SearchResultsTransformer<TaxRateFpo> findTaxRateList(String name, int activeFlagFilter, int typeId, int start, int count) {
        // A type of 0 or less matches every type.
        StringBuilder where = new StringBuilder(" FROM TaxRateFpo t WHERE t.name LIKE ?1 AND (?2 <= 0 OR t.typeId = ?2)");
        if (activeFlagFilter == 1) {
            where.append(" AND t.activeFlag = true");
        } else if (activeFlagFilter == 2) {
            where.append(" AND t.activeFlag = false");
        }
        // A null name becomes "%%", matching every non-null name; a % or _ in the text works as a
        // wildcard.
        String pattern = "%" + (name == null ? "" : name) + "%";
        TypedQuery<TaxRateFpo> query = getEntityManager()
                .createQuery("SELECT t" + where + " ORDER BY t.name", TaxRateFpo.class)
                .setParameter(1, pattern).setParameter(2, typeId);
        if (count > 0) {
            // Example: start 0 and count 25 return the first 25 matches by name; a negative start
            // is read as 0.
            query.setFirstResult(Math.max(start, 0)).setMaxResults(count);
        }
        // The count takes the same two values in the same order, so ?1 and ?2 mean the same in
        // both queries.
        long total = count("SELECT COUNT(t)" + where, pattern, typeId);
        return new SearchResultsTransformer<>((int) total, query.getResultList());
    }

    /**
     * The active rates of the type (of all types when the type is 0 or less) with the name of the
     * vendor each is paid to, by name.
     */
    public List<TaxRateTransformer> findTaxRateTypeList(boolean addVendorList, int taxRateType) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT t.id, t.name, t.description, t.rate, t.unitCost, t.defaultFlag, t.vendorId, v.name"
                + " FROM taxrate t LEFT JOIN vendor v ON v.id = t.vendorId WHERE t.activeFlag = 1");
        // Only a type above 0 adds the condition, so its placeholder is always ?1 and params holds
        // one value or none.
        if (taxRateType > 0) {
            params.add(taxRateType);
            sql.append(" AND t.typeId = ?1");
        }
        sql.append(" ORDER BY t.name");
        // Each row holds the selected columns in order: id, name, description, rate, unit cost,
        // default flag, vendor id, and the vendor name at index 7.
        List<Object[]> rows = findNative(sql.toString(), params.toArray());
        List<TaxRateTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // A null unit cost becomes Money.ZERO; otherwise the value passes through its text
            // into a BigDecimal, so whatever numeric type the driver returns converts without
            // going through double.
            Money unitCost = row[4] == null ? Money.ZERO : new Money(new BigDecimal(row[4].toString()));
            // The LEFT JOIN leaves the vendor name null for a rate whose vendor row is not found;
            // the name is passed on only when addVendorList is set.
            list.add(new TaxRateTransformer(((Number) row[0]).intValue(), (String) row[1], (String) row[2],
                    ((Number) row[3]).doubleValue(), unitCost, toBoolean(row[5]), ((Number) row[6]).intValue(),
                    addVendorList ? (String) row[7] : null));
        }
        return list;
    }

    /**
     * @return the ids of the rates on sales orders, and on their items, that are posted and wait to
     *         be exported as invoices
     */
    public Set<Integer> findUnpostedTaxes() {
        int forInvoice = PostOrderStatusConst.FOR_INVOICE.getId();
        // ?1 is used in both halves of the UNION: the first takes the rate on the order itself,
        // the second the rates on its items.
        List<Number> ids = findNative("SELECT s.taxRateId FROM postso p JOIN so s ON s.id = p.soId WHERE p.statusId = ?1"
                + " UNION SELECT i.taxId FROM postso p JOIN so s ON s.id = p.soId JOIN soitem i ON i.soId = s.id"
                + " WHERE p.statusId = ?1", forInvoice);
        Set<Integer> taxRateIds = new HashSet<>();
        for (Number id : ids) {
            // Nulls and ids of 0 or less, such as orders or items with no rate, are dropped, so
            // only positive ids remain.
            if (id != null && id.intValue() > 0) {
                taxRateIds.add(id.intValue());
            }
        }
        return taxRateIds;
    }
}
