/*
 * Creates and looks up customers, and gives the counts that tell whether a carrier, payment terms,
 * currency, salesman or tax rate is still in use. It lists the customers whose postings wait for
 * the accounting system, using the fixed posting types below. getCustomerListSearch builds one
 * native FROM/WHERE fragment with numbered parameters, runs it once with ORDER BY and paging for
 * the rows and once unpaged for the total.
 */
package com.dortevia.entity.customer;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.sales.CustomerSearchTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.dortevia.sdk.constants.PostStatusConst;

import java.util.ArrayList;
import java.util.Date;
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
 * Stores the customers (customer). Customer names compare without regard to case.
 */
@Repository
public class CustomerRepository extends BaseRepository<CustomerFpo> {

    /** The type of the postings that carry a changed customer to the accounting system. */
    private static final int TYPE_CUSTOMER_CHANGE = 70;

    /** The type of the postings of payment transactions. */
    private static final int TYPE_PAYMENT = 40;

    public CustomerRepository() {
        super(CustomerFpo.class);
    }

    /**
     * @return a new, not yet stored, active top level customer with the name and the default
     *         values
     */
    public CustomerFpo createNewFPO(String name) {
        CustomerFpo customerFpo = new CustomerFpo();
        customerFpo.setDefaultValues();
        customerFpo.setName(name);
        // The creation date is the moment the object is built, not the moment it is later stored.
        customerFpo.setDateCreated(new Date());
        return customerFpo;
    }

    public CustomerFpo findByName(String name) {
        // Among several matches, the lowest id is returned.
        return findFirst("SELECT c FROM CustomerFpo c WHERE c.name = ?1 ORDER BY c.id", name);
    }

    public CustomerFpo findByNumber(String number) {
        return findFirst("SELECT c FROM CustomerFpo c WHERE c.number = ?1 ORDER BY c.id", number);
    }

    public CustomerFpo findByAccountId(int accountId) {
        return findFirst("SELECT c FROM CustomerFpo c WHERE c.accountId = ?1 ORDER BY c.id", accountId);
    }

    public CustomerFpo findByAccountingId(String accountingId) {
        return findFirst("SELECT c FROM CustomerFpo c WHERE c.accountingId = ?1 ORDER BY c.id", accountingId);
    }

    /**
     * @return the jobs right under the customer
     */
    public List<CustomerFpo> findAllByParentId(int parentId) {
        // Jobs come sorted by name, with the id breaking ties.
        return find("SELECT c FROM CustomerFpo c WHERE c.parentId = ?1 ORDER BY c.name, c.id", parentId);
    }

    /**
     * @return all customers, parents before their jobs
     */
    public List<CustomerFpo> getAllOrderByJobDepth() {
        return find("SELECT c FROM CustomerFpo c ORDER BY c.jobDepth, c.name, c.id");
    }

    /**
     * @return the ids of the customers whose accounts are in the customer group
     */
    public List<Integer> findCustomerIdsByCustomerGroupId(int groupId) {
        // The subquery picks the accounts of the group; only customers whose accountId is among
        // them are returned.
        return findValues("SELECT c.id FROM CustomerFpo c WHERE c.accountId IN"
                + " (SELECT r.accountId FROM AccountGroupRelationFpo r WHERE r.groupId = ?1) ORDER BY c.id", Integer.class, groupId);
    }

    /**
     * @return true when no other customer under the same parent has the name
     */
    public boolean isNameUnique(int customerId, String name, int parentId) {
        // A job clashes only with other jobs of the same parent, e.g. "Phase 1" under customer 5.
        // A top-level customer is compared only with customers whose parentId is NULL.
        if (parentId > 0) {
            return count("SELECT COUNT(c) FROM CustomerFpo c WHERE c.name = ?1 AND c.id <> ?2 AND c.parentId = ?3",
                    name, customerId, parentId) == 0;
        }
        return count("SELECT COUNT(c) FROM CustomerFpo c WHERE c.name = ?1 AND c.id <> ?2 AND c.parentId IS NULL",
                name, customerId) == 0;
    }

    /**
     * @return true when no other customer has the number
     */
    public boolean isNumberUnique(int customerId, String number) {
        return count("SELECT COUNT(c) FROM CustomerFpo c WHERE c.number = ?1 AND c.id <> ?2", number, customerId) == 0;
    }

    /**
     * @return true when the customer has jobs
     */
    public boolean hasCustomerJobs(int customerId) {
        return count("SELECT COUNT(c) FROM CustomerFpo c WHERE c.parentId = ?1", customerId) > 0;
    }

    /**
     * @return true when a sales order is for the customer
     */
    public boolean hasOrders(int customerId) {
        return count("SELECT COUNT(s) FROM SalesOrderFpo s WHERE s.customerId = ?1", customerId) > 0;
    }

    /**
     * @return the number of customers whose default carrier is the carrier
     */
    public int checkCarrierDependencies(int carrierId) {
        // The count is narrowed to int.
        return (int) count("SELECT COUNT(c) FROM CustomerFpo c WHERE c.defaultCarrierId = ?1", carrierId);
    }

    /**
     * @return the number of customers whose default payment terms are the terms
     */
    public int getCountCustomerPaymentTerms(int paymentTermsId) {
        return (int) count("SELECT COUNT(c) FROM CustomerFpo c WHERE c.defaultPaymentTermsId = ?1", paymentTermsId);
    }

    /**
     * @return the number of customers that trade in the currency
     */
    public int countCustomersWithCurrency(int currencyId) {
        return (int) count("SELECT COUNT(c) FROM CustomerFpo c WHERE c.currencyId = ?1", currencyId);
    }

    /**
     * @return true when the user is the default salesman of a customer
     */
    public boolean existsByDefaultSalesman(int userId) {
        return count("SELECT COUNT(c) FROM CustomerFpo c WHERE c.defaultSalesmanId = ?1", userId) > 0;
    }

    /**
     * @return true when the tax rate is a customer's default
     */
    public boolean existsByTaxRate(int taxRateId) {
        return count("SELECT COUNT(c) FROM CustomerFpo c WHERE c.taxRateId = ?1", taxRateId) > 0;
    }

    /**
     * @return the ids of the customers whose change waits to be sent to the accounting system
     */
    public List<Integer> getCustomerChangedList() {
        // One id per waiting posting, in posting order; a customer with several waiting postings
        // appears several times.
        return findValues("SELECT p.refId FROM PostFpo p WHERE p.typeId = ?1 AND p.statusId = ?2 ORDER BY p.id", Integer.class,
                TYPE_CUSTOMER_CHANGE, PostStatusConst.ENTERED.getId());
    }

    /**
     * @return the ids of the customers of the sales orders whose invoices or payments wait to be
     *         sent to the accounting system
     */
    public Set<Integer> findCustomersToValidate() {
        // The set drops customers found by both queries or through several orders, and keeps the
        // invoice-queue customers first.
        Set<Integer> ids = new LinkedHashSet<>();
        // Customers of the sales orders whose order posting has the FOR_INVOICE status.
        ids.addAll(findValues("SELECT s.customerId FROM SalesOrderFpo s WHERE s.id IN"
                + " (SELECT p.soId FROM PostSoFpo p WHERE p.statusId = ?1)", Integer.class, PostOrderStatusConst.FOR_INVOICE.getId()));
        // Customers of the sales orders that have a payment posting still in the ENTERED status.
        ids.addAll(findValues("SELECT s.customerId FROM SalesOrderFpo s WHERE s.id IN (SELECT p.orderId FROM PostFpo p"
                + " WHERE p.typeId = ?1 AND p.orderTypeId = ?2 AND p.statusId = ?3)", Integer.class,
                TYPE_PAYMENT, OrderTypeConst.SO.getId(), PostStatusConst.ENTERED.getId()));
        return ids;
    }

    /**
     * Searches the customers. Texts match any part of the field; the address fields, state and
     * country match any address of the customer, the address data any of its contact entries. Empty
     * values and ids of 0 or less leave a field out. Active and inactive customers are found only
     * as asked (neither gives none). A user limited to own customers sees those whose default
     * salesman the user is; hiding multi currency customers leaves out those that trade in another
     * than the home currency. The page starts at start and holds up to count rows (all when count
     * is 0 or less), by name.
     */
    public SearchResultsTransformer<CustomerSearchTransformer> getCustomerListSearch(String customerName, String street, String number,
            String city, Integer stateId, Integer countryId, String zip, String addressName, String addressData, Integer groupId,
            int salesmanId, boolean showActive, boolean showInactive, List<CustomField> customFields, boolean hideMultiCurrencyCustomers,
            int start, int count, int userId, boolean limitToUser) {
        // All fragments share this list, and each placeholder is numbered from its size, so the
        // order of the adds fixes the numbers.
        List<Object> params = new ArrayList<>();
        // "1 = 1" lets every later condition begin with AND.
        StringBuilder from = new StringBuilder(" FROM customer c WHERE 1 = 1");
        addLike(from, params, "c.name", customerName);
        addLike(from, params, "c.number", number);

        // Address conditions are gathered apart, so the EXISTS subquery is added only when at
        // least one address field was given. Their numbers still continue the shared list.
        StringBuilder address = new StringBuilder();
        addLike(address, params, "a.street", street);
        addLike(address, params, "a.city", city);
        addLike(address, params, "a.zip", zip);
        addLike(address, params, "a.name", addressName);
        if (stateId != null && stateId > 0) {
            params.add(stateId);
            address.append(" AND a.stateId = ?").append(params.size());
        }
        if (countryId != null && countryId > 0) {
            params.add(countryId);
            address.append(" AND a.countryId = ?").append(params.size());
        }
        // One address of the customer's account must meet every given address condition at once.
        if (address.length() > 0) {
            from.append(" AND EXISTS (SELECT 1 FROM address a WHERE a.accountId = c.accountId").append(address).append(')');
        }
        // Matches any part of the data of any contact entry on the customer's account.
        if (addressData != null && !addressData.isEmpty()) {
            params.add("%" + addressData + "%");
            from.append(" AND EXISTS (SELECT 1 FROM contact i WHERE i.accountId = c.accountId AND i.datus LIKE ?")
                    .append(params.size()).append(')');
        }
        if (groupId != null && groupId > 0) {
            params.add(groupId);
            from.append(" AND EXISTS (SELECT 1 FROM accountgrouprelation r WHERE r.accountId = c.accountId AND r.groupId = ?")
                    .append(params.size()).append(')');
        }
        // Both this filter and the user limit test defaultSalesmanId, so a salesman id that
        // differs from the limited user's id finds nothing.
        if (salesmanId > 0) {
            params.add(salesmanId);
            from.append(" AND c.defaultSalesmanId = ?").append(params.size());
        }
        if (limitToUser) {
            params.add(userId);
            from.append(" AND c.defaultSalesmanId = ?").append(params.size());
        }
        // Exactly one flag filters on activeFlag; both flags add no filter; neither flag adds 1 =
        // 0, which finds no rows.
        if (showActive != showInactive) {
            from.append(" AND c.activeFlag = ").append(showActive ? 1 : 0);
        } else if (!showActive) {
            from.append(" AND 1 = 0");
        }
        if (hideMultiCurrencyCustomers) {
            // A currency id of 0 or less counts as home currency and is kept.
            from.append(" AND (c.currencyId <= 0 OR c.currencyId IN (SELECT h.id FROM currency h WHERE h.homeCurrency = 1))");
        }
        // The custom field filters go into the same fragment and parameter list, against alias c.
        addCustomFieldConditions(from, params, "c", customFields);

        // page() gets a copy of the parameters, so whatever it adds stays out of params, which the
        // count query reuses.
        List<Object> pageParams = new ArrayList<>(params);
        String sql = "SELECT c.id, c.name, c.number, c.jobDepth, c.parentId, c.activeFlag" + from + " ORDER BY c.name, c.id"
                + page(pageParams, start, count);
        // Row columns follow the SELECT order: id, name, number, jobDepth, parentId, activeFlag.
        List<Object[]> rows = findNative(sql, pageParams.toArray());
        List<CustomerSearchTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // toInt and toBoolean turn the raw native column values into the transformer's types.
            list.add(new CustomerSearchTransformer(toInt(row[0]), (String) row[1], (String) row[2], toInt(row[3]), toInt(row[4]),
                    toBoolean(row[5])));
        }
        // The count runs over the same unpaged fragment and parameters. COUNT(*) always yields one
        // row, so get(0) is present.
        List<Number> total = findNative("SELECT COUNT(*)" + from, params.toArray());
        return new SearchResultsTransformer<>(total.get(0).intValue(), list);
    }
}
