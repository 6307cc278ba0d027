/*
 * Finds, searches and saves pricing rules, and gathers the product cost and price data that the
 * rules are worked out from. Rule lookups use JPQL through the BaseRepository helpers. The search
 * and pricing info queries build their WHERE clause piece by piece. Each value is added to a
 * params list, and its placeholder is numbered with the list's size right after the add, so
 * placeholder n always binds params element n-1. The private helpers productWhere, flagFilter,
 * inclFilter and idList supply those pieces, and findPricingInfo shares productWhere with
 * getPricingRuleInfoCount so that the count matches the listed products.
 */
package com.dortevia.entity.sales;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.sales.PricingRuleFlo;
import com.dortevia.fbdata.sales.PricingRuleFloImpl;
import com.dortevia.fbdata.sales.PricingRuleFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.sales.PricingRuleInfoTransformer;
import com.dortevia.sdk.constants.CustomerInclTypeConst;
import com.dortevia.sdk.constants.ProductInclTypeConst;
import com.peldatec.util.Money;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import static com.dortevia.entity.part.ItemSearchSql.likePattern;
import static com.dortevia.entity.part.ItemSearchSql.toInt;

/**
 * Stores the pricing rules (pricingrule). A rule includes products (all, one product or a
 * product tree node) and customers (all, one customer or a customer group) by type and id.
 * Saving a rule stamps its last-modified date.
 */
@Repository
public class PricingRuleRepository extends BaseRepository<PricingRuleFpo> {

    /**
     * Passes the entity class to BaseRepository for its generic helpers.
     */
    public PricingRuleRepository() {
        super(PricingRuleFpo.class);
    }

    @Override
    @Transactional
    public PricingRuleFpo save(PricingRuleFpo pricingRuleFpo) {
        // Stamps the time before delegating, so any date a caller set is overwritten on every
        // save.
        pricingRuleFpo.setDateLastModified(new Date());
        return super.save(pricingRuleFpo);
    }

    public PricingRuleFpo findByName(String name) {
        // When several rules share the name, the ORDER BY makes the lowest id win.
        return findFirst("SELECT r FROM PricingRuleFpo r WHERE r.name = ?1 ORDER BY r.id", name);
    }

    /**
     * @return true when no other rule (one with another id) has the name
     */
    public boolean isNameUnique(int pricingRuleId, String name) {
        // Leaving out the rule's own id lets a rule be saved again under its unchanged name.
        return count("SELECT COUNT(r) FROM PricingRuleFpo r WHERE r.name = ?1 AND r.id <> ?2", name, pricingRuleId) == 0;
    }

    /**
     * @return the rules that include customers of the type with the id (a customer or a group)
     */
    public List<PricingRuleFpo> findAllByCustomerInclTypeId(CustomerInclTypeConst inclType, int inclId) {
        return find("SELECT r FROM PricingRuleFpo r WHERE r.customerInclTypeId = ?1 AND r.customerInclId = ?2 ORDER BY r.id",
                inclType.getId(), inclId);
    }

    /**
     * @return the rules that include products of the type with the id (a product or a tree node)
     */
    public List<PricingRuleFpo> findAllByProductInclTypeId(ProductInclTypeConst inclType, int inclId) {
        return find("SELECT r FROM PricingRuleFpo r WHERE r.productInclTypeId = ?1 AND r.productInclId = ?2 ORDER BY r.id",
                inclType.getId(), inclId);
    }

    /**
     * @return the active rules that apply to the product (directly, through one of the product
     *         tree nodes it is under, or to all products) for the customer (directly, through one
     *         of the customer's groups, or to all customers), by id
     */
    public List<PricingRuleFpo> findAllApplicable(int customerId, Integer[] customerGroupIds, int productId, Integer[] productTreeNodeIds) {
        // Empty or null id arrays become a list holding 0, so the IN lists in the query always
        // have an element; with no groups, only rules whose customerInclId is 0 can match that
        // branch.
        List<Integer> groups = idList(customerGroupIds);
        List<Integer> nodes = idList(productTreeNodeIds);
        // A rule is returned only when it is active and both the customer condition (?1 to ?5) and
        // the product condition (?6 to ?10) hold; each condition accepts the ALL type, a direct id
        // match or membership in the given groups or nodes.
        return find("SELECT r FROM PricingRuleFpo r WHERE r.active = true"
                        + " AND (r.customerInclTypeId = ?1 OR (r.customerInclTypeId = ?2 AND r.customerInclId = ?3)"
                        + " OR (r.customerInclTypeId = ?4 AND r.customerInclId IN ?5))"
                        + " AND (r.productInclTypeId = ?6 OR (r.productInclTypeId = ?7 AND r.productInclId = ?8)"
                        + " OR (r.productInclTypeId = ?9 AND r.productInclId IN ?10)) ORDER BY r.id",
                CustomerInclTypeConst.ALL.getId(), CustomerInclTypeConst.CUSTOMER.getId(), customerId,
                CustomerInclTypeConst.CUSTOMER_GROUP.getId(), groups, ProductInclTypeConst.ALL.getId(), ProductInclTypeConst.PRODUCT.getId(),
                productId, ProductInclTypeConst.PRODUCT_TREE.getId(), nodes);
    }

    /**
     * Searches the rules. Name and description match any part ("*" stands for any text); active
     * keeps the active rules only. Each of rounding, dates, quantities, asAdded (applied when added
     * to an order) and tier2 keeps the rules that have it when 1 and those that do not when 2; any
     * other value leaves it out. A product, product tree node, customer, customer group or price
     * adjustment type above 0 keeps the rules that include it. The page starts at start and holds
     * up to count rows (all when count is 0 or less), by name.
     */
    public SearchResultsTransformer<PricingRuleFlo> findSearchList(String name, String description, boolean active, int rounding, int dates,
            int quantities, int asAdded, int tier2, int productId, int productTreeId, int paTypeId, int customerId, int customerGroupId,
            int start, int count) {
        List<Object> params = new ArrayList<>();
        // Starting with an always-true condition lets every optional filter below begin with AND.
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        if (name != null && !name.trim().isEmpty()) {
            // Adding before appending makes params.size() the number of this placeholder; when
            // name and description are both given they become ?1 and ?2.
            params.add(likePattern(name));
            where.append(" AND r.name LIKE ?").append(params.size());
        }
        if (description != null && !description.trim().isEmpty()) {
            params.add(likePattern(description));
            where.append(" AND r.description LIKE ?").append(params.size());
        }
        if (active) {
            where.append(" AND r.active = true");
        }
        // Flag filters add no parameters, so they do not shift the numbering of later
        // placeholders.
        flagFilter(where, "r.rndApplies", rounding);
        flagFilter(where, "r.dateApplies", dates);
        flagFilter(where, "r.qtyApplies", quantities);
        flagFilter(where, "r.autoApply", asAdded);
        flagFilter(where, "r.tier2", tier2);
        // Each call adds two parameters when its id is above 0. Giving both a product and a
        // product tree node puts two type conditions on r.productInclTypeId, so only rules that
        // satisfy both are kept; the customer pair works the same way.
        inclFilter(where, params, "r.productInclTypeId", "r.productInclId", ProductInclTypeConst.PRODUCT.getId(), productId);
        inclFilter(where, params, "r.productInclTypeId", "r.productInclId", ProductInclTypeConst.PRODUCT_TREE.getId(), productTreeId);
        inclFilter(where, params, "r.customerInclTypeId", "r.customerInclId", CustomerInclTypeConst.CUSTOMER.getId(), customerId);
        inclFilter(where, params, "r.customerInclTypeId", "r.customerInclId", CustomerInclTypeConst.CUSTOMER_GROUP.getId(), customerGroupId);
        if (paTypeId > 0) {
            params.add(paTypeId);
            where.append(" AND r.paTypeId = ?").append(params.size());
        }

        // The page query and the count query share the WHERE text, so the total counts every match
        // and not just the rows on this page.
        TypedQuery<Object[]> query = getEntityManager().createQuery("SELECT r.id, r.name, r.description FROM PricingRuleFpo r" + where
                + " ORDER BY r.name, r.id", Object[].class);
        TypedQuery<Long> total = getEntityManager().createQuery("SELECT COUNT(r) FROM PricingRuleFpo r" + where, Long.class);
        // Binds the same values to both queries; placeholder i + 1 holds params element i.
        for (int i = 0; i < params.size(); i++) {
            query.setParameter(i + 1, params.get(i));
            total.setParameter(i + 1, params.get(i));
        }
        // Paging is skipped when count is 0 or less, which returns every match; a negative start
        // is clamped to 0.
        if (count > 0) {
            query.setFirstResult(Math.max(start, 0)).setMaxResults(count);
        }
        List<PricingRuleFlo> list = new ArrayList<>();
        for (Object[] row : query.getResultList()) {
            // Row columns follow the SELECT order: id, name, description.
            list.add(new PricingRuleFloImpl((Integer) row[0], (String) row[1], (String) row[2]));
        }
        return new SearchResultsTransformer<>(total.getSingleResult().intValue(), list);
    }

    /**
     * The prices and costs that the rules are worked out from, for one product (PRODUCT), the
     * active products of a list (PRODUCT_TREE) or all active products (ALL), by product number:
     * the product's price and unit, its part's unit and standard cost, the part's current average
     * cost, the last cost paid to any vendor of the part and to its default vendor (each with its
     * vendor part's unit) and the customer's last price of the product. A start and count page the
     * products when count is above 0.
     */
    public List<PricingRuleInfoTransformer> findPricingInfo(ProductInclTypeConst inclType, Integer productId, Collection<Integer> productIds,
            Integer start, Integer count, int customerId) {
        List<Object> params = new ArrayList<>();
        // The customer id is always parameter 1, because the customerparts subquery below names ?1
        // directly; productWhere then numbers its own placeholders from 2.
        params.add(customerId);
        StringBuilder where = new StringBuilder();
        // A PRODUCT inclusion without an id, or a PRODUCT_TREE inclusion without ids, gives an
        // empty list without running a query.
        if (!productWhere(where, params, inclType, productId, productIds)) {
            return new ArrayList<>();
        }
        // Native SQL over the tables. Each LEFT JOIN picks a row per product through a subquery:
        // the highest-id partcost row of the part, the vendor part with the latest lastDate
        // (highest id on ties), the lowest-id default vendor part, and the highest-id
        // customerparts row of the product for the customer. A missing row leaves its columns
        // null.
        StringBuilder sql = new StringBuilder("SELECT p.id, p.num, p.description, p.price, p.uomId, t.uomId, t.stdCost, pc.avgCost,")
                .append(" lv.lastCost, lv.uomId, dv.lastCost, dv.uomId, cp.lastPrice FROM product p LEFT JOIN part t ON t.id = p.partId")
                .append(" LEFT JOIN partcost pc ON pc.id = (SELECT MAX(x.id) FROM partcost x WHERE x.partId = p.partId)")
                .append(" LEFT JOIN vendorparts lv ON lv.id = (SELECT y.id FROM vendorparts y WHERE y.partId = p.partId")
                .append(" ORDER BY y.lastDate DESC, y.id DESC LIMIT 1)")
                .append(" LEFT JOIN vendorparts dv ON dv.id = (SELECT z.id FROM vendorparts z WHERE z.partId = p.partId AND z.defaultFlag = 1")
                .append(" ORDER BY z.id LIMIT 1)")
                .append(" LEFT JOIN customerparts cp ON cp.id = (SELECT MAX(w.id) FROM customerparts w WHERE w.productId = p.id")
                .append(" AND w.customerId = ?1)")
                .append(where).append(" ORDER BY p.num, p.id");
        // LIMIT and OFFSET take the next numbers after the WHERE parameters; for a single product
        // with count 50 and start 100, the params are the customer as ?1, the product as ?2, 50 as
        // ?3 and 100 as ?4.
        if (count != null && count > 0) {
            params.add(count);
            sql.append(" LIMIT ?").append(params.size());
            // A null start means the first row; a negative one is clamped to 0.
            params.add(start == null ? 0 : Math.max(start, 0));
            sql.append(" OFFSET ?").append(params.size());
        }
        List<Object[]> rows = findNative(sql.toString(), params.toArray());
        List<PricingRuleInfoTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // toMoney turns null cost and price columns into zero, so products with no cost or
            // vendor data still get a row.
            list.add(new PricingRuleInfoTransformer(toInt(row[0]), (String) row[1], (String) row[2], toMoney(row[3]), toInt(row[4]),
                    toInt(row[5]), toMoney(row[6]), toMoney(row[7]), toMoney(row[8]), toInt(row[9]), toMoney(row[10]), toInt(row[11]),
                    toMoney(row[12])));
        }
        return list;
    }

    /**
     * @return the number of products that findPricingInfo lists for the same inclusion, without
     *         paging
     */
    public int getPricingRuleInfoCount(ProductInclTypeConst inclType, Integer productId, Collection<Integer> productIds) {
        // No customer parameter is needed here, so the product placeholder is ?1; productWhere
        // numbers from the list size, which keeps both callers right.
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        if (!productWhere(where, params, inclType, productId, productIds)) {
            return 0;
        }
        Query query = getEntityManager().createNativeQuery("SELECT COUNT(*) FROM product p" + where);
        for (int i = 0; i < params.size(); i++) {
            query.setParameter(i + 1, params.get(i));
        }
        // The native COUNT result is read through Number, since its Java type depends on the
        // database driver.
        return ((Number) query.getSingleResult()).intValue();
    }

    /**
     * Adds the products of the inclusion to the WHERE clause.
     *
     * @return false when the inclusion holds no products
     */
    private static boolean productWhere(StringBuilder where, List<Object> params, ProductInclTypeConst inclType, Integer productId,
            Collection<Integer> productIds) {
        // Only PRODUCT skips the activeFlag check, so a single inactive product is still listed.
        // PRODUCT_TREE and ALL keep active products only, and any other type, including null,
        // falls into the all-active-products branch.
        if (inclType == ProductInclTypeConst.PRODUCT) {
            if (productId == null) {
                return false;
            }
            params.add(productId);
            where.append(" WHERE p.id = ?").append(params.size());
        } else if (inclType == ProductInclTypeConst.PRODUCT_TREE) {
            if (productIds == null || productIds.isEmpty()) {
                return false;
            }
            // The ids are copied into a new list and bound as one parameter inside the IN
            // parentheses.
            params.add(new ArrayList<>(productIds));
            where.append(" WHERE p.activeFlag = 1 AND p.id IN (?").append(params.size()).append(')');
        } else {
            where.append(" WHERE p.activeFlag = 1");
        }
        return true;
    }

    /**
     * Keeps the rows whose flag is set (1) or not set (2); any other value leaves the flag out.
     */
    private static void flagFilter(StringBuilder where, String field, int filter) {
        if (filter == 1) {
            where.append(" AND ").append(field).append(" = true");
        } else if (filter == 2) {
            where.append(" AND ").append(field).append(" = false");
        }
    }

    /**
     * Adds a type condition and an id condition only when the id is above 0, as two parameters
     * numbered in turn; with three earlier parameters they become ?4 and ?5.
     */
    private static void inclFilter(StringBuilder where, List<Object> params, String typeField, String idField, int typeId, int id) {
        if (id > 0) {
            params.add(typeId);
            where.append(" AND ").append(typeField).append(" = ?").append(params.size());
            params.add(id);
            where.append(" AND ").append(idField).append(" = ?").append(params.size());
        }
    }

    /**
     * The ids, or a list holding only 0 when there are none, so that an IN list is never empty.
     */
    private static List<Integer> idList(Integer[] ids) {
        return ids == null || ids.length == 0 ? List.of(0) : Arrays.asList(ids);
    }

    private static Money toMoney(Object value) {
        // A null column, such as one from a product with no partcost row, becomes Money.ZERO
        // rather than null.
        if (value == null) {
            return Money.ZERO;
        }
        // A BigDecimal is used as it is; any other value goes through its string form, so a Double
        // 12.5 becomes BigDecimal 12.5.
        return new Money(value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString()));
    }
}
