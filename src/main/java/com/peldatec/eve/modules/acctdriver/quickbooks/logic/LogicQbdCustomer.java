/*
 * Keeps local customers mirrored as QuickBooks customers by sending qbXML requests through the
 * connection manager and recording the list IDs that come back. init must run first, because it
 * supplies the connection, the shared cache from local customer ID to list ID, and the two
 * sales-tax code names used later. validate tries the cache first, then a query by name, and only
 * then converts the customer with getCustomerEntity and hands it to ensureCustomerExistsUpdate.
 * That method makes sure any parent exists, chooses an add or a modify request, fills it through
 * loadCustomerValues and createAddressData, and turns error status codes into FBException.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks.logic;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IEntityImpl;
import com.peldatec.common.data.accounting.QBCache;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.acctdriver.quickbooks.QBUtil;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.qb.NexusConnectionManager;
import com.dortevia.qbfc.jibx.AddressData;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.ShipAddress;
import com.dortevia.qbfc.jibx.SimpleListRef;
import com.dortevia.qbfc.jibx.TermsRef;
import com.dortevia.qbfc.jibx.bill.BillAddress;
import com.dortevia.qbfc.jibx.customer.CustomerAdd;
import com.dortevia.qbfc.jibx.customer.CustomerAddRq;
import com.dortevia.qbfc.jibx.customer.CustomerAddRs;
import com.dortevia.qbfc.jibx.customer.CustomerBase;
import com.dortevia.qbfc.jibx.customer.CustomerListQuery;
import com.dortevia.qbfc.jibx.customer.CustomerMod;
import com.dortevia.qbfc.jibx.customer.CustomerModRq;
import com.dortevia.qbfc.jibx.customer.CustomerModRs;
import com.dortevia.qbfc.jibx.customer.CustomerQueryRq;
import com.dortevia.qbfc.jibx.customer.CustomerQueryRs;
import com.dortevia.qbfc.jibx.customer.CustomerRet;
import com.dortevia.qbfc.util.UtilJibx;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.quickbooks.QbStatusConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.logging.AccountingLogger;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicQbdCustomer {
    /**
     * Supplies the customer and address repositories used to load a job's parent record and its
     * default address.
     */
    @Autowired
    private AccountingModule accountingModule;

    /**
     * Set only by init, and every query and add or modify request goes through it, so init has to
     * run before any other instance method.
     */
    private NexusConnectionManager nexus;
    /**
     * Shared map from local customer ID to remote list ID. validate reads it as a fast path, and
     * the private ensureCustomerExistsUpdate writes to it after a sync that yields an ID.
     */
    private QBCache qbCache;

    /**
     * Sales-tax code names used only in the US branch of loadCustomerValues: nonTaxableRef for
     * tax-exempt customers and taxableRef for all others.
     */
    private String nonTaxableRef; // for qb
    private String taxableRef;

    /**
     * Replaces all four references at once, so calling init again sends later syncs to the new
     * connection and cache.
     */
    public void init(NexusConnectionManager nexus, QBCache qbCache, String nonTaxableRef, String taxableRef) {
        this.nexus = nexus;
        this.qbCache = qbCache;
        this.nonTaxableRef = nonTaxableRef;
        this.taxableRef = taxableRef;
    }

    /**
     * Does no remote work when the customer ID is already cached. Otherwise it looks the customer
     * up by full name and, on a hit, only caches the list ID and changes nothing remotely. A
     * customer missing from both the cache and the remote list is created with modifyCustomer
     * false.
     */
    public void validate(CustomerFpo customerFpo, AddressFpo address) throws FBException {
        AccountingLogger.debug("Checking customer - " + customerFpo.getName());
        int customerId = customerFpo.getId();

        Map<Integer, String> cachedCustomerMap = qbCache.getCachedCustomerMap();

        if (cachedCustomerMap.containsKey(customerId)) {
            return; // we've got it.
        }

        // The full name used for the lookup comes from the cached customer list data keyed by ID,
        // not from customerFpo.
        CustomerSearchImpl customer = CacheListType.CUSTOMER.getFbData(customerId);

        String fullName = customer.getFullName();

        // see if it exists in qb
        CustomerRet customerRet = getCustomer(nexus, fullName);
        if (customerRet != null) {
            String accountingId = customerRet.getListCore().getListID();
            // Recording the hit means the next validate for this customer returns at the cache
            // check with no remote query.
            cachedCustomerMap.put(customerId, accountingId);
            return; // got it already
        }

        // okay, update data in QB
        ensureCustomerExistsUpdate(customerFpo, address, false);
    }

    /**
     * Creates or updates one remote customer from the entity, making sure any parent exists first,
     * and writes the returned list ID and edit sequence back into the entity. With modifyCustomer
     * false, an existing match only has its IDs read. With tryTwice true, one retry is allowed
     * after a failure status that is not one of the three specially handled codes.
     */
    @FbNewTransactional
    public void ensureCustomerExistsUpdate(IEntity customerEntity, boolean tryTwice, boolean modifyCustomer)
            throws FBException {
        String fullName = customerEntity.getName();

        if (Util.isEmpty(fullName))
            throw new FBException("Fishbowl is trying to create a Customer in "
                    + PropertyUtil.getAccountingDisplayName()
                    + " using an empty string.");

        fullName = Util.trimAroundColon(fullName);
        // name starts as the full name and is cut to the last colon-separated segment in the colon
        // branch below, while fullName keeps the whole path for lookup and error text.
        String name = fullName;

        // fix colons in the name
        String parent = null;

        // Hierarchy comes either from an explicit parent ID (a job) or from a colon-separated
        // name. A job may not contain a colon, because its parent is taken from the ID instead.
        if (customerEntity.getParentID() != null && customerEntity.getParentID() > 0) {
            //Throw an exception if there are colons in the job name.
            if (customerEntity.getName().contains(":")) {
                throw new FBException("Customer job name cannot have a ':' in the name. ("
                        + customerEntity.getName() + ")");
            }
            // this is a job, find its parent and add it
            CustomerFpo parentFpo = accountingModule.getCustomerRepository()
                    .findById(customerEntity.getParentID());
            AddressFpo parentAddress = accountingModule.getAddressRepository().getDefaultForAccountId(
                    parentFpo.getAccountId());
            // Ensures the parent exists remotely (created if missing, never modified) so that its
            // list ID is in the cache. parent then holds that list ID, which loadCustomerValues
            // sends as a parent reference ID.
            ensureCustomerExistsUpdate(parentFpo, parentAddress, false);
            parent = qbCache.getCachedCustomerMap().get(parentFpo.getId());

        } else {
            // Example: "Acme:East:Dock" gives parent "Acme:East" and name "Dock". The parent call
            // splits the same way, so "Acme" is ensured before "Acme:East", which is ensured
            // before "Dock".
            int index = name.lastIndexOf(':');
            if (index != -1) { // colon found
                parent = name.substring(0, index);
                // need to make sure the parent exists
                IEntity entityParent = new IEntityImpl();
                entityParent.setName(parent);
                entityParent.setPaymentTerms(customerEntity.getPaymentTerms());
                entityParent.setAddress(customerEntity.getAddress());
                entityParent.setCity(customerEntity.getCity());
                entityParent.setStateID(customerEntity.getStateID());
                entityParent.setZip(customerEntity.getZip());
                entityParent.setCountryID(customerEntity.getCountryID());
                entityParent.setAddressType(AddressTypeConst.BILLING.getId());
                // Both flags are true, so an existing parent is overwritten with the child's
                // address and terms, and one retry is allowed.
                ensureCustomerExistsUpdate(entityParent, true, true);
                name = name.substring(index + 1);
            }
        }

        CustomerRet customerRet;

        try {
            // Check to see if the customer exists before trying to add the customer.
            Integer parentId = customerEntity.getParentID();
            // A null parent ID is passed on as -1 when building the lookup name.
            if (parentId == null) parentId = -1;
            // The lookup uses a full name built from the name and the parent ID, while the request
            // itself sends only the short name plus a parent reference.
            customerRet = getCustomer(nexus, LogicCustomer.getCustomerFullName(fullName, parentId));
            int statusCode;
            String statusMessage;
            QBXML request;
            CustomerBase customerBase;

            // Add the customer if it doesn't exist yet, otherwise modify it.
            if (customerRet == null) {
                CustomerAddRq customerAddRq = new CustomerAddRq();
                request = new QBXML(customerAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
                customerBase = new CustomerAdd();
                setCustomerBaseCurrency(customerEntity, customerBase);
                customerAddRq.setCustomerAdd((CustomerAdd) customerBase);

            } else {
                // check if we should modify
                if (!modifyCustomer) {
                    //we have a customer, and we aren't supposed to modify, so just use the id
                    customerEntity.setAccountingNumber(customerRet.getListCore().getEditSequence());
                    // The accounting number field carries the remote edit sequence, both here and
                    // after a send.
                    customerEntity.setAccountingID(customerRet.getListCore().getListID());
                    return;
                }

                CustomerModRq customerModRq = new CustomerModRq();
                request = new QBXML(customerModRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
                CustomerMod customerMod = new CustomerMod();
                customerBase = customerMod;
                setCustomerBaseCurrency(customerEntity, customerBase);
                customerModRq.setCustomerMod(customerMod);
                // A modify request must carry the list ID and edit sequence read by the query just
                // made, which identify the record and the version being changed.
                customerMod.setListID(customerRet.getListCore().getListID());
                customerMod.setEditSequence(customerRet.getListCore().getEditSequence());
            }

            // Filled after the add-or-modify choice because both request types share CustomerBase;
            // the currency was already set on the same object.
            loadCustomerValues(customerEntity, name, parent, customerBase);

            QBXML response = nexus.send(request);
            CustomerRet ret;

            // customerRet still shows which request was sent, so the matching response type is
            // read from the reply.
            if (customerRet == null) {
                CustomerAddRs customerAddRs = response.getResponse(CustomerAddRs.class);
                ret = customerAddRs.getCustomerRet();
                statusCode = customerAddRs.getStatusCode();
                statusMessage = customerAddRs.getStatusMessage();
            } else {
                CustomerModRs customerModRs = response.getResponse(CustomerModRs.class);
                ret = customerModRs.getCustomerRet();
                statusCode = customerModRs.getStatusCode();
                statusMessage = customerModRs.getStatusMessage();
            }

            //Set the edit sequence and id into the data set.
            if (ret != null) {
                customerEntity.setAccountingNumber(ret.getListCore().getEditSequence());
                customerEntity.setAccountingID(ret.getListCore().getListID());
            }

            // These three codes produce specific messages and are never retried. The currency
            // message applies only to a modify whose status text contains the quoted phrase.
            if (statusCode == QbStatusConst.DUPLICATE_NAME.getId()) {
                throw new FBException(customerEntity.getName()
                        + " already exists in one of these QuickBooks lists.\n"
                        + "Sales Rep, Customer, Job, Vendor, Employee.");
            } else if (statusCode == QbStatusConst.UNABLE_TO_MERGE.getId()) {
                throw new FBException("QuickBooks cannot merge customer. (" + customerEntity.getName() + ")");
            } else if (customerRet != null && statusCode == QbStatusConst.INVALID_REFERENCE.getId()
                    && statusMessage.contains("currency can not be modified")) {
                statusMessage = "\nThe customer '"
                        + customerEntity.getName()
                        + "' has transactions posted to it in QuickBooks. The currency '"
                        + customerEntity.getCurrency().getName()
                        + "' can not be modified. Please update the "
                        + "currency and currency rate on the Fishbowl customer and its transactions to match "
                        + "QuickBooks.\n";

                throw new FBException(statusMessage);
            }

            // For any other failure status with tryTwice set, the IDs are cleared and the whole
            // method reruns once with tryTwice false, so a second failure throws the raw status
            // message. The rerun repeats the lookup, so it may switch between add and modify.
            if (!QbStatusConst.isSuccess(statusCode)) {
                // retry once before giving up
                if (tryTwice) {
                    customerEntity.setAccountingID(null);
                    customerEntity.setAccountingNumber(null);
                    ensureCustomerExistsUpdate(customerEntity, false, modifyCustomer);
                } else {
                    throw new FBException(statusMessage);
                }
            }
        } catch (FBException e) {
            // Every FBException raised in the try, including those from the parent and retry
            // recursions, is rethrown with the full name appended, so nested failures gain one
            // such line per level.
            throw new FBException(e.getMessage() + "\nCustomer name = "
                    + fullName, e);
        }
    }

    /**
     * Queries by exact full name and returns the first record when the status is a success, or
     * null otherwise, which is how callers detect a missing customer. The number of records
     * returned is not checked.
     */
    public static CustomerRet getCustomer(NexusConnectionManager nexus, String customerName) {

        CustomerQueryRq customerQueryRq = new CustomerQueryRq();
        QBXML request = new QBXML(customerQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        CustomerListQuery customerListQuery = new CustomerListQuery();
        customerQueryRq.setCustomerListQuery(customerListQuery);
        customerListQuery.addFullName(customerName);
        QBXML response = nexus.send(request);
        CustomerQueryRs customerQueryRs = response.getResponse(CustomerQueryRs.class);
        if (QbStatusConst.isSuccess(customerQueryRs.getStatusCode())) {
            return customerQueryRs.getCustomerRet(0);
        } else {
            return null;
        }
    }

    // passed a fishbowl customer and address and turn it into cross-platform accounting entity
    public static IEntity getCustomerEntity(CustomerFpo customerFpo, AddressFpo address,
            QBCache qbCache) {
        // Builds the entity from the local customer and one address. A missing state or country
        // becomes ID 0, the parent ID is set only when positive, and the cached list ID is
        // attached, or null if the customer is not cached.
        IEntity customerEntity = new IEntityImpl();

        customerEntity.setName(Util.trimAroundColon(customerFpo.getName()));
        customerEntity.setAddress(address.getStreet());

        customerEntity.setCity(address.getCity());

        int stateId = 0;
        if (address.getState() != null) {
            stateId = address.getState().getId();
        }

        customerEntity.setStateID(stateId);

        customerEntity.setZip(address.getZip());

        int countryId = 0;
        if (address.getCountry() != null) {
            countryId = address.getCountry().getId();
        }

        customerEntity.setCountryID(countryId);

        // handle customer parent
        if (customerFpo.getParentId() > 0) {
            customerEntity.setParentID(customerFpo.getParentId());
        }

        // Any type other than shipping, including null, is sent as billing.
        if (address.getType() == AddressTypeConst.SHIPPING) {
            customerEntity.setAddressType(AddressTypeConst.SHIPPING.getId());
        } else {
            customerEntity.setAddressType(AddressTypeConst.BILLING.getId());
        }

        String accountingId = qbCache.getCachedCustomerMap().get(customerFpo.getId());

        customerEntity.setAccountingID(accountingId);
        // The edit sequence starts empty, and ensureCustomerExistsUpdate fills it from the
        // response.
        customerEntity.setAccountingNumber(""); // blank to start
        Money creditLimit = customerFpo.getCreditLimit();
        // A missing or zero limit leaves the entity's limit unset. Otherwise the rounded value is
        // written as plain text, e.g. $2,500.00 loses its symbol and comma.
        if (creditLimit != null && !creditLimit.isZero()) {
            customerEntity.setCreditLimit(creditLimit.round().toStringNoSymbolNoGrouping());
        }
        PaymentTermsFpo paymentTerms =
                CacheListType.PAYMENT_TERM.getFbData(customerFpo.getDefaultPaymentTermsId());
        customerEntity.setPaymentTerms(paymentTerms.getName());
        SysUserFpo sysUser = CacheListType.USER.getFbData(customerFpo.getDefaultSalesmanId());
        // The sales rep is sent as the salesman's initials; if no salesman is found, the rep is
        // left unset.
        if (sysUser != null) {
            customerEntity.setSalesRepName(sysUser.getInitials());
        }
        customerEntity.setTaxRateId(customerFpo.getTaxRateId());
        // Tax-exempt data is carried only in the US; other regions rely on the tax rate's code in
        // loadCustomerValues.
        if (PropertyUtil.isUs()) {
            customerEntity.setTaxExemptNumber(customerFpo.getTaxExemptNumber());
            customerEntity.setTaxExempt(customerFpo.isTaxExempt());
        }

        int currencyId = customerFpo.getCurrencyId();

        // The same condition guards setCustomerBaseCurrency, so a currency is sent only when this
        // branch set one, which also needs a positive currency ID.
        if (!PropertyUtil.isAu() && UtilCurrency.isMultiCurrency() && currencyId > 0) {
            CurrencyFpo currency = CacheListType.CURRENCY.getFbData(currencyId);
            customerEntity.setCurrency(currency);
        }


        return customerEntity;
    }

    /**
     * Converts and syncs with tryTwice true, then caches the list ID whenever the entity holds
     * one. This includes an existing customer found while modifyCustomer is false.
     */
    private void ensureCustomerExistsUpdate(CustomerFpo customerFpo, AddressFpo address, boolean modifyCustomer)
            throws FBException {
        AccountingLogger.debug("Creating or updating customer - " + customerFpo.getName());
        // create entity
        IEntity entity = getCustomerEntity(customerFpo, address, qbCache);
        // create or update customer in qb
        ensureCustomerExistsUpdate(entity, true, modifyCustomer);
        if (entity.getAccountingID() != null) {
            qbCache.getCachedCustomerMap().put(customerFpo.getId(),
                    entity.getAccountingID());
        }
    }

    /**
     * Applied to both add and modify requests. Changing the currency of a customer with posted
     * transactions produces the invalid-reference status handled above.
     */
    private void setCustomerBaseCurrency(IEntity customerEntity, CustomerBase customerBase) {
        if (!PropertyUtil.isAu() && UtilCurrency.isMultiCurrency() && customerEntity.getCurrency() != null) {
            CurrencyFpo currency = customerEntity.getCurrency();
            customerBase.setCurrencyRef(new GenericListRef(currency.getName()));
        }
    }

    /**
     * parent is a list ID for a job and a colon-path name otherwise, which decides between the
     * reference-ID and reference-name setters.
     */
    private void loadCustomerValues(IEntity customerEntity, String customerName, String parent,
            CustomerBase customerBase) {
        // customerBase is abstract -- so customerAdd or customerMod
        customerBase.setName(customerName);
        // The company name is the short name, e.g. "Dock" rather than "Acme:East:Dock".
        customerBase.setCompanyName(customerName); //set the company name
        if (!Util.isEmpty(parent)) {
            if (customerEntity.getParentID() != null && customerEntity.getParentID() > 0) {
                customerBase.setParentRefID(parent);
            } else {
                customerBase.setParentRefName(parent);
            }
        }
        // is it a shipping or billing address
        if (customerEntity.getAddressType() != null
                && customerEntity.getAddressType() == AddressTypeConst.BILLING.getId()) {
            BillAddress billAddress = new BillAddress();
            customerBase.setBillAddress(billAddress);
            billAddress.setAddressData(createAddressData(customerEntity, customerName));
        } else {
            ShipAddress shipAddress = new ShipAddress();
            customerBase.setShipAddress(shipAddress);
            shipAddress.setAddressData(createAddressData(customerEntity, customerName));
        }
        if (!Util.isEmpty(customerEntity.getEmail())) {
            customerBase.setEmail(customerEntity.getEmail());
        }
        if (!Util.isEmpty(customerEntity.getAltPhone())) {
            customerBase.setAltPhone(customerEntity.getAltPhone());
        }
        if (!Util.isEmpty(customerEntity.getFax())) {
            customerBase.setFax(customerEntity.getFax());
        }
        // Mobile and alternate phone share the alt phone field, so when both are present the
        // mobile number is written last and kept.
        if (!Util.isEmpty(customerEntity.getMobile())) {
            customerBase.setAltPhone(customerEntity.getMobile());
        }
        if (!Util.isEmpty(customerEntity.getPhone())) {
            customerBase.setPhone(customerEntity.getPhone());
        }
        // Sent even when null, unlike the contact fields above.
        customerBase.setCreditLimit(customerEntity.getCreditLimit());

        if (!Util.isEmpty(customerEntity.getSalesRepName())) {
            customerBase.setSalesRepName(customerEntity.getSalesRepName());
        }
        if (customerEntity.getPaymentTerms() != null) {
            TermsRef terms = new TermsRef();
            SimpleListRef termsRef = new SimpleListRef();
            termsRef.setFullName(customerEntity.getPaymentTerms());
            terms.setSimpleListRef(termsRef);
            customerBase.setTermsRef(terms);
        }
        // Outside the US this is null, because getCustomerEntity sets the tax-exempt number only
        // for the US.
        customerBase.setResaleNumber(customerEntity.getTaxExemptNumber());

        // QBAU has no taxes
        if (!PropertyUtil.isAu()) {
            // Canada and International have different tax settings than the US
            if (PropertyUtil.isCaOrInternational()) {
                // For Canada and international setups, the tax code comes from the customer's tax
                // rate; a rate not found leaves the code unset.
                TaxRateSearch taxRate =
                        CacheListType.TAX.getFbData(customerEntity.getTaxRateId());
                if (taxRate != null)
                {
                    customerBase.setSalesTaxCodeRefName(taxRate.getTaxCode());
                }
            } else {
                // isTaxExempt returns a Boolean, and null counts as taxable.
                if (customerEntity.isTaxExempt() != null && customerEntity.isTaxExempt()) {
                    customerBase.setSalesTaxCodeRefName(nonTaxableRef);
                } else {
                    customerBase.setSalesTaxCodeRefName(taxableRef);
                }
                // set the default tax code
                if (customerEntity.getTaxRateId() > 0) {
                    // Only a positive tax rate ID adds the item sales tax reference, which is
                    // named after that rate.
                    TaxRateSearch taxRate =
                            CacheListType.TAX.getFbData(customerEntity.getTaxRateId());

                    customerBase.setItemSalesTaxRef(new GenericListRef(taxRate.getName()));
                }
            }
        }
    }

    private AddressData createAddressData(IEntity customerEntity, String customerName) {
        AddressData addressData = new AddressData();
        // The street is applied only when non-empty, and QBUtil also receives the customer's short
        // name.
        if (!Util.isEmpty(customerEntity.getAddress())) {
            QBUtil.setQBAddress(addressData, customerEntity.getAddress(), customerName);
        }
        if (customerEntity.getCity() != null) {
            addressData.setCity(customerEntity.getCity());
        }
        if (customerEntity.getZip() != null) {
            addressData.setPostalCode(customerEntity.getZip());
        }

        // State and country are always set from their IDs, including the 0 that getCustomerEntity
        // uses for a missing value.
        String state = QBUtil.getStateCode(customerEntity.getStateID());
        addressData.setState(state);

        // limit the country code to 31 characters
        String country = UtilJibx.limitString(QBUtil.getCountryCode(customerEntity.getCountryID()), 31);
        addressData.setCountry(country);
        return addressData;
    }
}
