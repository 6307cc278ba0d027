/*
 * Manages customers and their jobs, which are customers linked to a parent customer by a parent
 * id, together with each customer's account, addresses, account groups, memos and the in-memory
 * customer cache. Saving checks the name, number and job depth, creates an empty account row for a
 * new customer, then saves addresses, the customer row, group links and memos in that order, and
 * pushes a search entry into ServerCache. Deleting first refuses customers with inventory history,
 * then removes dependent rows only when the sales order dependency check returns zero, and
 * otherwise marks the transaction rollback-only. Static helpers build colon-joined full names such
 * as parent:job from the cached customer list, so displayed names depend on that cache and not on
 * the database.
 */
package com.peldatec.eve.modules.logic.customer;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ContactManager;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.pricing.LogicPricing;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.DateUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AccountFpo;
import com.dortevia.fbdata.accounts.AccountGroupFpo;
import com.dortevia.fbdata.accounts.AccountGroupRelationFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.sales.PricingRuleFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.sales.CustomerSearchTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Customer;
import com.dortevia.sdk.constants.CustomerInclTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.UtilRepository;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.DefaultListItem;
import com.jdc.components.ListItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Spring service whose public methods run in read-only or read-write transactions through
 * annotations; repository getters and getUserID come from ImplController.
 */
@Service
public class LogicCustomer extends ImplController {
    /**
     * Injected collaborators: memos, addresses, images, customer parts, pricing rules, accounting
     * change records, and Customer objects through contactManager, each used through a narrow set
     * of calls.
     */
    @Autowired
    private LogicMemo logicMemo;

    @Autowired
    private LogicAddress logicAddress;

    @Autowired
    private LogicImage logicImage;

    @Autowired
    private LogicCustomerPart logicCustomerPart;

    @Autowired
    private LogicPricing logicPricing;

    @Autowired
    private LogicAccounting logicAccounting;

    @Autowired
    private ContactManager contactManager;

    @Autowired
    private AccountingModule accountingModule;

    /**
     * Syncs group links for one account: the first list holds groups to link, the second groups to
     * unlink. Each entry costs one lookup by account and group id, so an existing link is not
     * duplicated and a missing one is not deleted. A group in both lists is linked and then
     * unlinked, ending unlinked. A null list is skipped.
     */
    protected void updateCustomerGroups(List<DefaultListItem> customerGroups,
                                        List<DefaultListItem> availableGroups,
                                        int accountId) {
        // add a relation for each assigned group that does not have one yet
        if (customerGroups != null) {
            for (DefaultListItem item : customerGroups) {
                AccountGroupRelationFpo existingFpo = getAccountGroupRelationRepository().findByAccountAndGroupId(accountId, item.getID());

                if (existingFpo == null) {
                    AccountGroupRelationFpo accountGroupRelationFpo = new AccountGroupRelationFpo();
                    accountGroupRelationFpo.setAccountId(accountId);
                    accountGroupRelationFpo.setGroupId(item.getID());
                    getAccountGroupRelationRepository().save(accountGroupRelationFpo);
                }
            }
        }

        // remove the relation for each unassigned group
        if (availableGroups != null) {
            for (DefaultListItem item : availableGroups) {
                AccountGroupRelationFpo deleteFpo = getAccountGroupRelationRepository().findByAccountAndGroupId(accountId, item.getID());
                if (deleteFpo != null) {
                    getAccountGroupRelationRepository().delete(deleteFpo);
                }
            }
        }
    }

    @FbReadOnlyTransactional
    public String getCustomerName(int id) {
        CustomerFpo customerFpo = getCustomerRepository().findById(id);
        return customerFpo.getName();
    }

    /*  Returns true when the customer name is not used by another customer (nor by a vendor, unless shared names are allowed). */
    @FbReadOnlyTransactional
    public boolean customerExists(String customerName, int customerId, int parentId) {
        // Both lookups use the colon-trimmed name, matching the colon trimming that saveCustomer
        // applies before storing.
        customerName = Util.trimAroundColon(customerName);
        boolean unique = getCustomerRepository().isNameUnique(customerId, customerName, parentId);
        boolean notVendor = true;
        // Vendor names take part only when the property allowing shared vendor and customer names
        // is off.
        if (!SystemPropertyConst.VENDOR_VENDOR_AND_CUSTOMER_NOT_UNIQUE.getBoolean()) {
            notVendor = getVendorRepository().isNameUnique(0, customerName);
        }
        return unique && notVendor;
    }

    @FbReadOnlyTransactional
    public boolean customerNumberExists(String customerNumber, int customerId) {
        // Returns the repository's uniqueness answer, so true means the number is free for this
        // customer id; any exception is logged and reported as false.
        try {
            return getCustomerRepository().isNumberUnique(customerId, customerNumber);
        } catch (Exception e) {
            FBLogger.error(e.getMessage(), e);
            return false;
        }
    }

    @FbReadOnlyTransactional
    public boolean customerJobDepth(int parentId) {
        // Allows at most five levels: a parent at depth 4 gives a child depth 5 (true), and a
        // parent at depth 5 gives 6 (false). An unknown parent makes getJobDepth return -1, which
        // also yields true.
        int jobDepth = getJobDepth(parentId);
        return !(jobDepth > 5);
    }

    // Get the customers job depth of its ancestors

    private int getJobDepth(int parentId) {
        // Computes the depth a new child of parentId would get: an id below 1 means top level,
        // depth 1; otherwise one more than the stored parent's depth, so parent depth 2 gives 3.
        // It returns -1 when the parent id is not found.
        if (parentId < 1)
            return 1;
        CustomerFpo customerFpo = getCustomerRepository().findById(parentId);
        if (customerFpo != null)
            return customerFpo.getJobDepth() + 1;
        return -1;
    }

    @FbReadOnlyTransactional
    public SearchResults<CustomerSearchImpl> getCustomerList(String
                                                                     customerName,
                                                             String street,
                                                             String number,
                                                             String city,
                                                             Integer stateId,
                                                             Integer countryId,
                                                             String zip,
                                                             String
                                                                     addressName,
                                                             String
                                                                     addressData,
                                                             Integer groupId,
                                                             int salesmanId,
                                                             boolean showActive,
                                                             boolean showInactive,
                                                             List<CustomField>
                                                                     customFields,
                                                             int recordCount,
                                                             int startRecord,
                                                             boolean
                                                                     showRelated,
                                                             boolean
                                                                     hideMultiCurrencyCustomers) {
        // A set collects the rows, so a job added by the related pass that equals a row already
        // found appears once. The returned list follows the set's iteration order, not the search
        // order.
        HashSet<CustomerSearchImpl> customerSearchSet = new HashSet<>();
        // The last search argument is true exactly when the user lacks the see-all right, and it
        // is passed with the current user id.
        boolean canSeeAllCustomers =
                getUserAccessRepository().userHasAccess(getUserID(), AccessRights.CUSTOMER_SEE_ALL.getAccessRight());

        SearchResultsTransformer<CustomerSearchTransformer> searchResults =
                getCustomerRepository().getCustomerListSearch(customerName, street, number, city, stateId, countryId, zip, addressName, addressData, groupId, salesmanId, showActive, showInactive, customFields, hideMultiCurrencyCustomers, startRecord, recordCount, getUserID(), !canSeeAllCustomers);
        for (CustomerSearchTransformer customer : searchResults.getResultList()) {
            CustomerSearchImpl customerSearch = new CustomerSearchImpl();
            customerSearch.setId(customer.getCustomerId());
            customerSearch.setName(customer.getCustomerName());
            customerSearch.setNumber(customer.getNumber());
            customerSearch.setJobDepth(customer.getJobDepth());
            customerSearch.setParentID(customer.getParentId());
            customerSearch.setActive(customer.isActiveFlag());
            // The parent name is the parent's full colon path from the customer cache, and is
            // empty for top-level rows.
            customerSearch.setParentName(getCustomerParentName(customerSearch.getParentID()));
            customerSearchSet.add(customerSearch);
        }

        // Add the jobs of the found customers if requested
        if (showRelated) {
            // Jobs are gathered in a separate list first, because adding to customerSearchSet
            // while iterating over it would throw ConcurrentModificationException. Only direct
            // jobs of the found rows are added, one level down, and they are fetched by parent id
            // without the search filters.
            List<CustomerFpo> jobs = new ArrayList<>();
            for (CustomerSearchImpl customer : customerSearchSet) {
                jobs.addAll(getCustomerRepository().findAllByParentId(customer.getId()));
            }
            for (CustomerFpo job : jobs) {
                customerSearchSet.add(getCustomerSearch(job));
            }
        }

        // The count is the search total, so it does not include jobs added by the related pass.
        return new SearchResults<>(searchResults.getCount(), new ArrayList<>(customerSearchSet));
    }

    private CustomerSearchImpl getCustomerSearch(CustomerFpo job) {
        return new CustomerSearchImpl(job, getCustomerParentName(job.getParentId()));
    }

    @FbReadOnlyTransactional
    public Map<String, Object> getCustomerDetails(Integer customerId, String name) throws FBException {
        CustomerFpo customer;
        // The id wins when both are given; the name is used only when the id is null, and with
        // neither an exception is thrown.
        if (customerId != null) {
            customer = getCustomerRepository().findById(customerId);
            if (customer == null) {
                throw new FBException("Customer Reference not found.  customerID =" +
                        " " + customerId);
            }
        } else if (name != null) {
            customer = getCustomerRepository().findByName(name);
            if (customer == null) {
                throw new FBException("Customer Reference not found.  name = " + name);
            }
            customerId = customer.getId();
        } else {
            throw new FBException("Customer Reference not found");
        }

        Map<String, Object> returnValues = new HashMap<>();
        returnValues.put("customer", customer);
        // Keys mix KeyConst strings with literal keys such as "customer" and "account groups";
        // callers must read them by these exact strings.
        returnValues.put(KeyConst.MEMO_LIST.getString(), logicMemo.getMemoList(RecordTypeConst.CUSTOMER, customerId));
        returnValues.put(KeyConst.ADDRESS.getString(), getAddressRepository().findAllByAccountId(customer.getAccountId()));
        List<AccountGroupFpo> accountGroupList = getAccountGroupRepository().getAccountGroupsByAccountId(customer.getAccountId());
        ArrayList<DefaultListItem> accountGroupListItemList = new ArrayList<>();
        for (AccountGroupFpo accountGroupFpo : accountGroupList) {
            accountGroupListItemList.add(new DefaultListItem(accountGroupFpo.getId(), accountGroupFpo.getName()));
        }
        returnValues.put("account groups", accountGroupListItemList);
        returnValues.put("customerParent", getCustomerParentName(customer.getParentId()));
        returnValues.put(KeyConst.HAS_ORDERS.getString(), getCustomerRepository().hasOrders(customerId));
        return returnValues;
    }

    @FbReadOnlyTransactional
    public List<AddressFpo> getCustomerAddressesObjects(int customerId) {
        CustomerFpo customer = getCustomerRepository().findById(customerId);
        return getAddressRepository().findAllByAccountId(customer.getAccountId());
    }

    @FbReadOnlyTransactional
    public boolean hasCustomerJobs(int customerId) {
        return getCustomerRepository().hasCustomerJobs(customerId);
    }

    @FbReadOnlyTransactional
    public Customer getCustomerObject(Integer customerId, String customerName) throws FbiException {
        Customer customer;
        // A non-null id takes precedence; otherwise the lookup is by name.
        if (customerId != null) {
            customer = contactManager.getCustomerById(customerId);
        } else {
            customer = contactManager.getCustomerByName(customerName);
        }
        return customer;
    }

    @FbTransactional
    public Map<Object, Object> updateCustomer(List<AddressFpo> addressList,
                                              CustomerFpo customer,
                                              List<DefaultListItem> accountGroupListAdds,
                                              List<DefaultListItem> accountGroupListDeletes,
                                              MemoFpo[] memos,
                                              MemoFpo[] deletes) throws FBException {

        // All validation and persistence happen in saveCustomer; this method only rereads the
        // saved row by id and assembles a result map like the one from getCustomerDetails.
        CustomerFpo savedCustomer = saveCustomer(addressList, customer, accountGroupListAdds,
                accountGroupListDeletes, memos, deletes);

        CustomerFpo updatedCustomerFpo = getCustomerRepository().findById(savedCustomer.getId());

        HashMap<Object, Object> returnValues = new HashMap<>();
        returnValues.put("customer", updatedCustomerFpo);
        int customerId = updatedCustomerFpo.getId();
        // Here the memo and address lists are keyed by the KeyConst constants themselves, while
        // the orders flag uses the string form, so callers of this map must look each value up in
        // the same form.
        returnValues.put(KeyConst.MEMO_LIST, logicMemo.getMemoList(RecordTypeConst.CUSTOMER, customerId));
        returnValues.put(KeyConst.ADDRESS, getAddressRepository().findAllByAccountId(updatedCustomerFpo.getAccountId()));

        List<AccountGroupFpo> acg = getAccountGroupRepository().getAccountGroupsByAccountId(updatedCustomerFpo.getAccountId());
        ArrayList<DefaultListItem> ret = new ArrayList<>();
        for (AccountGroupFpo anAcg : acg) {
            ret.add(new DefaultListItem(anAcg.getId(), anAcg.getName()));
        }
        returnValues.put("account groups", ret);
        returnValues.put("customerParent", getCustomerParentName(updatedCustomerFpo.getParentId()));
        returnValues.put(KeyConst.HAS_ORDERS.getString(), getCustomerRepository().hasOrders(customerId));

        return returnValues;
    }

    @FbTransactional
    public CustomerFpo updateCustomer(CustomerFpo customer) throws FBException {
        // Applies the name, number and job depth rules of saveCustomer, without its staleness
        // check and without address, group and memo handling.
        if (customer.getName().length() == 0)
            throw new FBException("Name cannot be blank");

        // customerExists returns true when the name is free, so false here means a clash; the
        // message depends on whether vendor names took part in the check.
        if (!customerExists(customer.getName(), customer.getId(), customer.getParentId())) {
            if (!SystemPropertyConst.VENDOR_VENDOR_AND_CUSTOMER_NOT_UNIQUE.getBoolean())
                throw new FBException(
                        "Customer Names must be unique and not match any Vendor Names");
            else
                throw new FBException(
                        "Customer names must be unique");
        }

        // An entered number must not belong to a different customer; an empty number is filled in
        // below for new customers only.
        if (!Util.isEmpty(customer.getNumber())) {
            CustomerFpo existingCustomerFpo =
                    getCustomerRepository().findByNumber(customer.getNumber());
            if (existingCustomerFpo != null &&
                    (existingCustomerFpo.getId() != customer.getId()))
                throw new FBException("Customer Number must be unique.  " + existingCustomerFpo.getName() + " already uses " +
                        "Number: " + customer.getNumber());
        }

        if (customer.getParentId() > 0) {
            int jobDepth = getJobDepth(customer.getParentId());
            customer.setJobDepth(jobDepth);
        } else
            customer.setJobDepth(1);

        // A new customer (id 0 or below) first gets an empty account row, whose id becomes the
        // account id and the seed for a generated number.
        if (customer.getId() <= 0) {
            AccountFpo accountFpo = new AccountFpo();
            accountFpo = getAccountRepository().save(accountFpo);
            int accountId = accountFpo.getId();
            customer.setAccountId(accountId);
            ensureNumberIsUnique(customer, accountId);
        }

        // Update
        customer.setLastChangedUser(CacheListType.USER.getFbData(getUserID()).getUserName());

        // The save comes before the cache update and job deactivation, so both work with the
        // stored customer and its id.
        customer = getCustomerRepository().save(customer);
        ServerCache.addCacheObject(CacheListType.CUSTOMER, getCustomerSearchFromCustomer(customer));
        setSubCustomersInactiveIfNecessary(customer);

        logicAccounting.createCustomerChangeRecord(customer.getId());

        return customer;
    }

    @FbTransactional
    public void updateCustomerCurrency(int customerId, int currencyId, Double
            currencyRate) {
        CustomerFpo customerFpo =
                getCustomerRepository().findById(customerId);

        customerFpo.setCurrencyId(currencyId);
        // A null rate is stored as zero.
        if (currencyRate == null) {
            customerFpo.setCurrencyRate(Quantity.ZERO);
        } else {
            customerFpo.setCurrencyRate(new Quantity(currencyRate.doubleValue()));
        }
        customerFpo = getCustomerRepository().save(customerFpo);

        // The cache entry gets the parent's own name from the database, not the full colon path
        // used by getCustomerSearchFromCustomer; without a parent row the name stays empty.
        CustomerFpo parentFpo =
                getCustomerRepository().findById(customerFpo.getParentId());

        String parentName = "";
        if (parentFpo != null)
            parentName = parentFpo.getName();

        CustomerSearchImpl newData = new CustomerSearchImpl(customerFpo,
                parentName);
        ServerCache.addCacheObject(CacheListType.CUSTOMER, newData);
    }

    @FbReadOnlyTransactional
    public void checkJobDependencies(int customerId) throws FbiException {
        // Only direct jobs are checked, and any one of them blocks deletion with an exception.
        if (!Util.isEmpty(getCustomerRepository().findAllByParentId(customerId)))
            throw new FbiException("Cannot delete this customer. The customer has a job tied to it.");
    }

    @FbTransactional
    public int deleteCustomer(int customerId) throws FbiException {
        // Inventory history is checked before anything is changed, so this refusal leaves nothing
        // half deleted.
        if (getPostRepository().existsByCustomerId(customerId)) {
            throw new FbiException("Cannot delete customer that has inventory history.");
        }

        CustomerFpo customer = getCustomerRepository().findById(customerId);

        int accountId = customer.getAccountId();

        logicMemo.deleteMemos(RecordTypeConst.CUSTOMER, customerId);
        getAccountGroupRelationRepository().deleteByAccountId(accountId);
        // The accounting delete hook runs inside this call whatever the dependency result is; a
        // refused delete rolls it back with the memos and group links above.
        int triggerResult = triggerPreCustomerDelete(customerId);
        // Zero from the sales order dependency check lets the delete proceed; any other value is
        // returned to the caller unchanged, and the transaction is rolled back.
        if (triggerResult == 0) {
            // Removal order: customer parts, the customer row, then for each address its contact
            // rows before the address, then group links and the account, the image, and pricing
            // rules; the cache entry goes last.
            logicCustomerPart.deleteCustomerPartByCustomerId(customerId);
            getCustomerRepository().delete(customer);
            List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(accountId);
            for (AddressFpo address : addressList) {
                List<AddressInformationFpo> addressInformationList = getContactRepository().findAllByAddressId(address.getId());
                for (AddressInformationFpo addressInformation : addressInformationList) {
                    getContactRepository().delete(addressInformation);
                }
                getAddressRepository().delete(address);
            }
            getAccountGroupRelationRepository().deleteByAccountId(accountId);
            getAccountRepository ().delete(accountId);
            logicImage.deleteImage(TableConst.CUSTOMER, customerId);
            triggerPostCustomerDelete(customerId);
            ServerCache.removeCacheObject(CacheListType.CUSTOMER, customerId);
        } else {
            // Rolls back without throwing, so the caller receives the nonzero result instead of an
            // exception.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        }

        return triggerResult;
    }

    @FbTransactional
    public void accountingGroupUpdate(AccountGroupFpo accountGroupFpo) {
        // A duplicate group name raises DB_DUPLICATE with the name as its argument, and nothing is
        // saved.
        if (!getAccountGroupRepository().isAccountGroupNameUnique(accountGroupFpo.getId(), accountGroupFpo.getName())) {
            throw new ExceptionMainFree(CodeObjectConst.CUSTOMER_GROUP, CodeErrorConst.DB_DUPLICATE, new Object[]{accountGroupFpo.getName()});
        }
        accountGroupFpo = getAccountGroupRepository().save(accountGroupFpo);
        // The object returned by save, not the one passed in, goes into the cache.
        ServerCache.addCacheObject(CacheListType.CUSTOMER_GROUP, accountGroupFpo);
    }

    @FbTransactional
    public void accountGroupDelete(int customerGroupId) {
        // Links are removed before the group itself, and pricing rules that target this group are
        // removed afterwards through LogicPricing.
        getAccountGroupRelationRepository().deleteByGroupId(customerGroupId);
        getAccountGroupRepository().delete(customerGroupId);
        List<PricingRuleFpo> pricingRuleList = getPricingRuleRepository().findAllByCustomerInclTypeId(CustomerInclTypeConst.CUSTOMER_GROUP, customerGroupId);
        logicPricing.deletePricingRules(pricingRuleList);
        ServerCache.removeCacheObject(CacheListType.CUSTOMER_GROUP, customerGroupId);
    }

    @FbTransactional
    public void setCustomerJobsStatus(int parentId, int statusId) {
        // Walks the job tree depth-first: each direct job gets the status and is saved and
        // recached, and its own jobs are handled by a recursive call.
        for (CustomerFpo customerFpo : getCustomerRepository().findAllByParentId(parentId)) {
            customerFpo.setStatusId(statusId);
            customerFpo = getCustomerRepository().save(customerFpo);
            ServerCache.addCacheObject(CacheListType.CUSTOMER, getCustomerSearchFromCustomer(customerFpo));
            if (hasCustomerJobs(customerFpo.getId())) {
                setCustomerJobsStatus(customerFpo.getId(), statusId);
            }
        }
    }

    @FbReadOnlyTransactional
    public CustomerFpo getCustomerFpo(String name) {
        return getCustomerRepository().findByName(name);
    }

    @FbReadOnlyTransactional
    public AddressFpo getDefaultCustomerAddress(Integer customerId) {
        // A null id and an unknown id both raise NOT_FOUND; the result is the account's default
        // main office address.
        if (customerId == null) {
            throw new ExceptionMainFree(CodeObjectConst.CUSTOMER, CodeErrorConst.NOT_FOUND, new Object[]{"Customer not found"});
        }

        CustomerFpo customer = getCustomerRepository().findById(customerId);
        if (customer == null) {
            throw new ExceptionMainFree(CodeObjectConst.CUSTOMER, CodeErrorConst.NOT_FOUND, new Object[]{"Customer not found.  customerId = " + customerId});
        }
        return getAddressRepository().findDefaultByTypeAndAccountId(customer.getAccountId(), AddressTypeConst.MAIN_OFFICE.getId());
    }

    @FbReadOnlyTransactional
    public ArrayList<String> getOrderedListCustomerNames() {
        ArrayList<String> names = new ArrayList<>();
        // Names keep the order of contactManager's list; nothing is sorted here.
        for (Customer customer : contactManager.getCustomerList()) {
            names.add(customer.getName());
        }
        return names;
    }

    // Performs the actual save of a customer together with its addresses, groups and memos.
    private CustomerFpo saveCustomer(List<AddressFpo> addressList,
                                     CustomerFpo customer,
                                     List<DefaultListItem> accountGroupListAdds,
                                     List<DefaultListItem> accountGroupListDeletes,
                                     MemoFpo[] memos,
                                     MemoFpo[] deletes) throws FBException {
        // check to see if the record is out of date
        if (customer.getId() > 0) {
            // Staleness check: the stored last-modified date must equal the date the caller
            // loaded, and a null stored date skips the check.
            Date curModifiedDate = getCustomerRepository().findById(customer.getId()).getDateLastModified();
            if (curModifiedDate != null && !DateUtil.isEqual(curModifiedDate, customer.getDateLastModified())) {
                throw new FBException("Record is out of Date, Please reload");
            }
        }
        // check to see if it is a valid operation
        if (customer.getName().length() == 0)
            throw new FBException("Name cannot be blank");

        if (!customerExists(customer.getName(), customer.getId(), customer.getParentId())) {
            if (!SystemPropertyConst.VENDOR_VENDOR_AND_CUSTOMER_NOT_UNIQUE.getBoolean())
                throw new FBException(
                        "Customer Names must be unique and not match any Vendor Names.");
            else
                throw new FBException(
                        "Customer names must be unique.");
        }


        if (!Util.isEmpty(customer.getNumber())) {
            CustomerFpo existingCustomerFpo =
                    getCustomerRepository().findByNumber(customer.getNumber());
            if (existingCustomerFpo != null &&
                    (existingCustomerFpo.getId() != customer.getId()))
                throw new FBException("Customer Number must be unique.  " + existingCustomerFpo.getName() + " already uses " +
                        "Number: " + customer.getNumber());
        }

        if (customer.getParentId() > 0) {
            int jobDepth = getJobDepth(customer.getParentId());
            customer.setJobDepth(jobDepth);
        } else
            customer.setJobDepth(1);

        // Carrier ids of zero or below are stored as 0.
        if (customer.getDefaultCarrierId() <= 0)
            customer.setDefaultCarrierId(0);

        // An existing customer keeps the account id from the incoming object; a new one gets a
        // fresh id below.
        int accountId = customer.getAccountId();

        // An id below 1 marks a new customer: an empty account row is created first so its id can
        // serve as the account id and as the seed for a generated number.
        if (customer.getId() <= 0) {
            AccountFpo accountFpo = new AccountFpo();
            accountFpo = getAccountRepository().save(accountFpo);
            accountId = accountFpo.getId();
            customer.setAccountId(accountId);
            ensureNumberIsUnique(customer, accountId);
        }

        // The stored name is trimmed around colons and at both ends, after the uniqueness check
        // ran on the colon-trimmed form.
        customer.setName(Util.trimAroundColon(customer.getName()).trim());

        List<AddressFpo> oldAddressList = getAddressRepository().findAllByAccountId(accountId);

        // Stored addresses missing from the incoming list are deleted, and every incoming address
        // is then saved under the account id before the customer row is written.
        List<AddressFpo> addressesToDelete = UtilRepository.getFBDataToDelete(oldAddressList, addressList);
        logicAddress.deleteAddress(addressesToDelete);
        for (AddressFpo address : addressList) {
            logicAddress.saveAddress(address, accountId);
        }

        // The date is captured before saving, so the change check below can tell whether the save
        // changed it.
        Date lastDate = customer.getDateLastModified();
        customer = getCustomerRepository().save(customer);
        ServerCache.addCacheObject(CacheListType.CUSTOMER, getCustomerSearchFromCustomer(customer));
        setSubCustomersInactiveIfNecessary(customer);

        // Group links use the account id; memos need the customer id, which for a new customer
        // exists only after the save.
        updateCustomerGroups(accountGroupListAdds, accountGroupListDeletes, accountId);

        logicMemo.updateMemos(memos, deletes, RecordTypeConst.CUSTOMER, customer.getId());

        // An accounting change record is written when the incoming address list is not equal to
        // the list stored before (List.equals over the records) or when the last-modified date
        // differs after the save.
        if (!(oldAddressList.equals(addressList)) || !(DateUtil.isEqual(lastDate, customer.getDateLastModified()))) {
            logicAccounting.createCustomerChangeRecord(customer.getId());
        }

        return customer;
    }

    @FbReadOnlyTransactional
    public void ensureNumberIsUnique(CustomerFpo customerFpo, int initNumber) {
        if (Util.isEmpty(customerFpo.getNumber())) {
            while (getCustomerRepository().findByNumber(String.valueOf(initNumber)) != null)
                initNumber++;
            customerFpo.setNumber(String.valueOf(initNumber));
        }
    }

    @FbReadOnlyTransactional
    public List<ListItem> getGroupList() {
        List<AccountGroupFpo> list = getAccountGroupRepository().findAll();
        // The repository list is sorted in place by name in String's natural, case-sensitive
        // order.
        list.sort(Comparator.comparing(AccountGroupFpo::getName));
        List<ListItem> ret = new ArrayList<>();
        for (AccountGroupFpo rec : list) {
            ret.add(new DefaultListItem(rec.getId(), rec.getName()));
        }
        return ret;
    }


    private void setSubCustomersInactiveIfNecessary(CustomerFpo customer) {
        // Only deactivation cascades, and only one level: direct jobs of an inactive customer are
        // set inactive, saved and recached on every save of that customer, while reactivating a
        // customer leaves its jobs unchanged.
        if (customer.isActiveFlag())
            return;

        List<CustomerFpo> jobs = getCustomerRepository().findAllByParentId(customer.getId());
        for (CustomerFpo jobRec : jobs) {
            jobRec.setActiveFlag(false);
            jobRec = getCustomerRepository().save(jobRec);
            ServerCache.addCacheObject(CacheListType.CUSTOMER, getCustomerSearchFromCustomer(jobRec));
        }
    }

    private int triggerPreCustomerDelete(int customerId) {
        // The dependency result is taken first and returned unchanged, and deleteCustomer decides
        // from it.
        int result = getSoRepository().checkSoDeleteDependenciesOnCustomer(customerId);

        logicAccounting.onCustomerDelete(customerId);

        return result;
    }

    /**
     * Removes pricing rules that target this single customer; deleteCustomer calls it only after
     * the customer rows are gone.
     */
    private void triggerPostCustomerDelete(int customerId) {
        // Delete pricing rules
        logicPricing.deletePricingRules(getPricingRuleRepository().findAllByCustomerInclTypeId(CustomerInclTypeConst.CUSTOMER, customerId));
    }

    /**
     * Builds the cache entry for a customer; the parent path comes from the cached list, so a
     * parent missing from the cache gives an empty parent name.
     */
    public static CustomerSearchImpl getCustomerSearchFromCustomer(CustomerFpo customer) {
        String parentName = "";
        if (customer.getParentId() > 0)
            parentName = getCustomerParentName(customer.getParentId(), "", CacheListType.CUSTOMER.getList());

        return new CustomerSearchImpl(customer, parentName);
    }

    /**
     * Builds the colon path by walking up through parents in the list and prefixing each ancestor.
     * For example, with 3 "Acme" (no parent) and 7 "Site" (parent 3), parentId 7 with child "Job1"
     * gives "Site:Job1", and recursing with 3 gives "Acme:Site:Job1". If any ancestor is missing
     * from the list the result is empty, child name included. Each level scans the list linearly.
     */
    private static String getCustomerParentName(int parentId, String childName, List<CustomerSearchImpl> customerList) {
        if (parentId < 1)
            return "";

        for (CustomerSearchImpl parentData : customerList) {
            if (parentData.getId() == parentId) {
                String parentName;
                if (childName.isEmpty())
                    parentName = parentData.getName();
                else
                    parentName = parentData.getName() + ":" + childName;


                if (parentData.getParentID() > 0)
                    parentName = getCustomerParentName(parentData.getParentID(), parentName, customerList);
                return parentName;
            }
        }

        return "";
    }

    public static String getCustomerFullName(String customerName, int parentId) {

        // A top-level name is returned unchanged; otherwise the result is the full path, such as
        // "Acme:Site:Job1", or empty when the parent chain is not fully cached.
        if (parentId < 1)
            return customerName;

        return getCustomerParentName(parentId, customerName, CacheListType.CUSTOMER.getList());
    }

    private static String getCustomerParentName(int parentId) {
        // With an empty child, the first level contributes only the parent's name, so parent 7 in
        // the example above yields "Acme:Site", the parent's own full name.
        return getCustomerFullName("", parentId);
    }

    public static CustomerSearchImpl getCustomer(String customerName) {
        // Reads only the in-memory cache and matches the entry's name ignoring case.
        return CacheListType.CUSTOMER.getByPropertyIgnoreCase(customerName, CustomerSearchImpl::getName);
    }
}
