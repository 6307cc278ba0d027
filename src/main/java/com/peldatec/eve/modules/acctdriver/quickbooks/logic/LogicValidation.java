/*
 * Walks the local accounting reference data and passes each record to a helper bound to the
 * QuickBooks connection manager and cache taken from the driver. The data covers accounts,
 * currencies, vendors, tax rates or codes, classes, payment terms, payment methods, carriers,
 * sales reps, three placeholder items and customers. validate() runs these steps in a fixed order,
 * and an FBException from any step stops the steps after it. Each step reports progress under the
 * DATA_VALIDATION counter: it adds an expected count before its work and increments once per
 * element handled. setQbDriver must be called before validate, because every step reads qbDriver
 * and nexus.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks.logic;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IEntityImpl;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.acctdriver.quickbooks.QuickBooksDriver;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.qb.NexusConnectionManager;
import com.dortevia.qbfc.jibx.ListDelTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.logging.AccountingLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Under Spring's default singleton scope, the driver-bound fields set by setQbDriver are held on
 * one shared bean, so every caller of validate uses the driver most recently set.
 */
@Service
public class LogicValidation extends ImplController {

    /**
     * Injected, but it is re-initialised with the current connection, cache and sales tax code
     * refs at the start of each validateCustomer run.
     */
    @Autowired
    private LogicQbdCustomer logicQbdCustomer;

    /**
     * Re-initialised with the connection, cache and accounting module at the start of each
     * validateVendor run.
     */
    @Autowired
    private LogicQbdVendor logicQbdVendor;

    /**
     * Stays null until setQbDriver is called; every validation step dereferences it.
     */
    private QuickBooksDriver qbDriver;

    /**
     * Captured once from the driver in setQbDriver and passed to each helper constructed during
     * validation.
     */
    private NexusConnectionManager nexus;

    /**
     * The connection manager is read here rather than per step, so a later change to the driver's
     * manager is not seen until this method is called again.
     */
    public void setQbDriver(QuickBooksDriver qbDriver) {
        this.qbDriver = qbDriver;
        nexus = qbDriver.getConnectionManager();
    }

    @FbNewTransactional
    public void validate() throws FBException {
        validateAccounts();
        validateCurrency();
        validateVendor();
        validateTax();
        validateQbClass();
        validatePaymentTerms();
        validatePaymentMethods();
        validateCarriers();
        validateSalesman();
        validateItems();
        validateCustomer();
    }

    /**
     * The helper is initialised first because both the placeholder path and the per-customer path
     * call into it.
     */
    private void validateCustomer() throws FBException {
        logicQbdCustomer.init(nexus, qbDriver.getQBCache(), qbDriver.getNonTaxableSalesTaxCodeRef(), qbDriver.getTaxableSalesTaxCodeRef());

        // One IEntity is reused for both placeholders; only the name is overwritten, so a tax rate
        // id set by the currency branch carries into the FB_Customer call.
        IEntity ie = new IEntityImpl();

        // Only in multi-currency mode outside Australia; the extra placeholder always gets tax
        // rate id 1.
        if (UtilCurrency.isMultiCurrency() && !PropertyUtil.isAu()) {
            ie.setName("FB_Customer_Currency");
            ie.setTaxRateId(1);
            ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, 1);
            logicQbdCustomer.ensureCustomerExistsUpdate(ie, true, true);
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
        }

        // When customers are mapped to a single account, only the FB_Customer placeholder is
        // handled and individual customers are skipped entirely.
        if (SystemPropertyConst.ACCOUNTING_MAP_CUSTOMERS.getBoolean()) {
            ie.setName("FB_Customer");
            // In the US the placeholder's tax rate id is left unset here, unless the currency
            // branch above already set it to 1.
            if (!PropertyUtil.isUs()) {
                ie.setTaxRateId(1);
            }
            ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, 1);
            logicQbdCustomer.ensureCustomerExistsUpdate(ie, true, true);
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
        } else {

            // The whole set size is added up front, so every id, including skipped ones, must
            // increment the counter for progress to reach its total.
            Set<Integer> customerIdList = getCustomerRepository().findCustomersToValidate();
            ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, customerIdList.size());

            for (Integer customerId : customerIdList) {
                // Ids of zero or below are counted as done without a lookup, keeping done equal to
                // possible.
                if (customerId <= 0) {
                    ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
                    continue;
                }

                CustomerFpo customer = getCustomerRepository().findById(customerId);
                // The customer's default address for its account is passed along with the customer
                // record.
                AddressFpo address = getAddressRepository().getDefaultForAccountId(customer.getAccountId());

                logicQbdCustomer.validate(customer, address);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
            }
        }
    }

    /**
     * Declares no checked exception; every account returned by the repository is handed to a fresh
     * accounts helper built on the QB cache only.
     */
    private void validateAccounts() {
        LogicQbdAccounts logicQbdAccounts = new LogicQbdAccounts(qbDriver.getQBCache());
        List<AsAccountFpo> accountList = getAsAccountRepository().findAll();
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, accountList.size());

        for (AsAccountFpo account : accountList) {
            logicQbdAccounts.validate(account);
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
        }
    }

    /**
     * Handles exactly three fixed items, so the expected count is the constant 3 rather than a
     * list size.
     */
    private void validateItems() throws FBException {

        // The retail sales and discount expense accounts are looked up by ids held in system
        // properties.
        int salesRetailAccountID = SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getInt();
        AsAccountFpo salesRetailAccount = getAsAccountRepository().findById(salesRetailAccountID);

        int discountExpenseAccountID = SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getInt();
        AsAccountFpo discountExpenseAccount = getAsAccountRepository().findById(discountExpenseAccountID);

        LogicQbdItems logicQbdItems = new LogicQbdItems(nexus, qbDriver.getNonTaxableSalesTaxCodeRef());
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, 3);

        logicQbdItems.ensureItemExists("FB_Discount_Expense", discountExpenseAccount, ListDelTypeConst.ITEM_DISCOUNT);
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);

        // The subtotal item is given a null account, unlike the other two.
        logicQbdItems.ensureItemExists("FB_Subtotal", null, ListDelTypeConst.ITEM_SUBTOTAL);
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);

        logicQbdItems.ensureItemExists("FB_Item", salesRetailAccount, ListDelTypeConst.ITEM_OTHER_CHARGE);
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
    }

    private void validateSalesman() throws FBException {
        AccountingLogger.info("Validating Sales Reps");
        LogicQbdSalesman logicQbdSalesman = new LogicQbdSalesman(nexus, qbDriver.getQBCache());
        // Ids come from the repository, but each user record is read from the USER cache before
        // being handed to the helper.
        Set<Integer> userList = getSysUserRepository().findUsersToExport();
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, userList.size());

        for (Integer salesmanId : userList) {
            SysUserFpo salesman = CacheListType.USER.getFbData(salesmanId);
            logicQbdSalesman.ensureSalesmanExists(salesman);
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
        }
    }

    /**
     * Only the carrier's name is handed to the helper.
     */
    private void validateCarriers() throws FBException {
        AccountingLogger.info("Validating Ship Methods");
        LogicQbdCarrier logicQbdCarrier = new LogicQbdCarrier(nexus, qbDriver.getQBCache());
        List<CarrierFpo> carrierList = getCarrierRepository().findAll();
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, carrierList.size());

        for (CarrierFpo carrier : carrierList) {
            logicQbdCarrier.ensureCarrierExists(carrier.getName());
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
        }
    }

    private void validatePaymentMethods() throws FBException {
        AccountingLogger.info("Validating Payment Methods");
        LogicQbdPaymentMethod logicQbdPaymentMethod = new LogicQbdPaymentMethod(nexus, qbDriver.getQBCache());
        // Only each payment method's name is handed to the helper.
        List<PaymentMethodFpo> paymentMethodFpoList = getPaymentMethodRepository().findAll(true);
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, paymentMethodFpoList.size());

        for (PaymentMethodFpo paymentMethodFpo : paymentMethodFpoList) {
            logicQbdPaymentMethod.ensurePaymentMethodExists(paymentMethodFpo.getName());
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
        }
    }

    private void validatePaymentTerms() throws FBException {
        AccountingLogger.info("Validating Payment Terms");
        LogicQbdPaymentTerms logicQbdPaymentTerms = new LogicQbdPaymentTerms(nexus, qbDriver.getQBCache());
        List<PaymentTermsFpo> paymentTermsList = getPaymentTermsRepository().findAll();
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, paymentTermsList.size());

        for (PaymentTermsFpo paymentTermsFpo : paymentTermsList) {
            // The full terms record is handed over, not just its name.
            logicQbdPaymentTerms.ensurePaymentTermExists(paymentTermsFpo);
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
        }
    }

    private void validateCurrency() throws FBException {
        // Currencies are handled only in multi-currency mode outside Australia; otherwise no count
        // is added.
        if (PropertyUtil.isAu() || !UtilCurrency.isMultiCurrency()) {
            return;
        }
        AccountingLogger.info("Validating Currency");

        // Being a Set, the ids from all sources below are de-duplicated; for example, if the home
        // currency is 2 and a changed vendor also defaults to 2, currency 2 is handled once.
        Set<Integer> currencyIdList = getCurrencyRepository().getExportCurrencyList();

        currencyIdList.add(getCurrencyRepository().getDefaultHomeCurrency().getId());

        List<Integer> vendorChangedList = getVendorRepository().getVendorChangedList();

        for (Integer vendorId : vendorChangedList) {

            // A zero vendor id is skipped before any cache lookup.
            if (vendorId == 0) {
                continue;
            }

            VendorSearch vendor = CacheListType.VENDOR.getFbData(vendorId);

            // Only a positive default currency is collected.
            if (vendor.getCurrencyDefault() > 0) {
                currencyIdList.add(vendor.getCurrencyDefault());
            }

        }

        List<Integer> customerChangedList = getCustomerRepository().getCustomerChangedList();
        for (Integer customerId : customerChangedList) {

            if (customerId == 0) {
                continue;
            }

            CustomerSearchImpl customer = CacheListType.CUSTOMER.getFbData(customerId);

            // A customer missing from the cache is skipped rather than dereferenced.
            if (customer == null) {
                continue;
            }

            if (customer.getCurrencyId() > 0) {
                currencyIdList.add(customer.getCurrencyId());
            }
        }

        LogicQbdCurrency logicQbdCurrency = new LogicQbdCurrency(nexus, qbDriver.getQBCache());

        // The count is taken after all sources are merged, so it matches the loop below exactly.
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, currencyIdList.size());
        for (Integer currencyId : currencyIdList) {

            // A zero currency id still increments done, so the count stays balanced.
            if (currencyId == 0) {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
                continue;
            }

            CurrencyFpo currency = CacheListType.CURRENCY.getFbData(currencyId);
            logicQbdCurrency.ensureCurrencyExists(currency);
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
        }
    }

    private void validateVendor() throws FBException {
        AccountingLogger.info("Validating Vendor");
        // Vendors are handled before tax, and the tax step looks up the vendor linked to each tax
        // rate.
        logicQbdVendor.init(nexus, qbDriver.getQBCache(), getAccountingModule());

        Set<Integer> vendorIdList = getVendorRepository().getExportVendorList();

        // Vendors referenced by tax rates are merged into the export set, so a vendor that is both
        // exported and linked to a tax rate is counted and handled once.
        for (TaxRateSearch taxRateSearch : CacheListType.TAX.getList()) {
            if (taxRateSearch.getVendorId() > 0) {
                vendorIdList.add(taxRateSearch.getVendorId());
            }
        }

        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, vendorIdList.size());
        for (Integer vendorId : vendorIdList) {

            // A zero id is counted as done without a lookup.
            if (vendorId == 0) {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
                continue;
            }

            VendorSearch vendorSearch = CacheListType.VENDOR.getFbData(vendorId);
            logicQbdVendor.ensureVendorExists(vendorSearch.getName());
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
        }

        // Carriers are handed to the vendor helper by name and get their own count, added after
        // the vendor loop finishes.
        List<Integer> carrierIdList = getCarrierRepository().getExportCarrierList();
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, carrierIdList.size());

        for (Integer carrierId : carrierIdList) {
            CarrierSearch carrier = CacheListType.CARRIER.getFbData(carrierId);
            logicQbdVendor.ensureVendorExists(carrier.getName());
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
        }
    }

    private void validateQbClass() throws FBException {
        // The log line is written even when class tracking is off and the method returns straight
        // away.
        AccountingLogger.info("Validating QB Class");

        if (!SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean()) {
            return;
        }

        // Each class is passed by its full name.
        LogicQbdClass logicQbdClass = new LogicQbdClass(nexus, qbDriver.getQBCache());
        List<QBClassSearch> classList = CacheListType.QB_CLASS.getList();
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, classList.size());

        for (QBClassSearch qbClass : classList) {
            logicQbdClass.ensureClassExists(qbClass.getFullName());
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
        }
    }

    private void validateTax() throws FBException {
        AccountingLogger.info("Validating Tax");
        LogicQbdTax logicQbdTax = new LogicQbdTax(nexus, qbDriver.getQBCache());

        // Starts from unposted tax rates and adds the default tax rate of every changed or
        // to-validate customer.
        Set<Integer> taxRateIdList = getTaxRateRepository().findUnpostedTaxes();

        // This is a List, so a customer in both sources is visited twice; the Set of tax rate ids
        // absorbs the duplicate rate.
        List<Integer> customerIdList = new ArrayList<>();

        customerIdList.addAll(getCustomerRepository().getCustomerChangedList());
        customerIdList.addAll(getCustomerRepository().findCustomersToValidate());

        for (int customerId : customerIdList) {

            CustomerSearchImpl customer = CacheListType.CUSTOMER.getFbData(customerId);
            if (customer == null) {
                continue;
            }

            if (customer.getTaxRateId() > 0) {
                taxRateIdList.add(customer.getTaxRateId());
            }
        }

        // Australia is checked first: two zero-rate taxes are handled outside the counter, then
        // the loop continues with the collected ids.
        if (PropertyUtil.isAu()) {
            logicQbdTax.ensureSalesTaxExists("NoneP", 0.00, "Australian Taxation Office");
            logicQbdTax.ensureSalesTaxExists("NoneS", 0.00, "Australian Taxation Office");
        } else if (PropertyUtil.isCaOrInternational()) {
            validateCaTaxes(taxRateIdList);
            return;
        } else {
            // For all other regions, tax rate id 1 is always included.
            taxRateIdList.add(1);
        }

        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, taxRateIdList.size());
        for (int taxRateId : taxRateIdList) {

            // A zero id is counted as done without a cache lookup.
            if (taxRateId == 0) {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
                continue;
            }

            TaxRateSearch taxRate = CacheListType.TAX.getFbData(taxRateId);

            // Starts empty and keeps that value when the VENDOR cache has no entry for the rate's
            // vendor id.
            String vendorName = "";
            VendorSearch vendor = CacheListType.VENDOR.getFbData(taxRate.getVendorId());

            if (vendor != null) {
                vendorName = vendor.getName();
            }

            logicQbdTax.ensureSalesTaxExists(taxRate.getName(), taxRate.getRate(), vendorName);

            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
        }
    }

    /**
     * Maps rate ids to tax codes and only checks that each code exists through the helper. For
     * example, if rates 3 and 5 share code G and rate 7 has code X, the set is {G, X} and 2 is
     * added to the count. If X is missing, only G is counted as done, and the exception reads
     * "Unable to find tax code: X".
     */
    private void validateCaTaxes(Set<Integer> taxRateIdList) throws FBException {
        Set<String> taxCodeSet = new HashSet<String>();

        // A zero id is skipped and adds no tax code.
        for (int taxRateId : taxRateIdList) {

            if (taxRateId == 0) {
                continue;
            }

            TaxRateSearch tax = CacheListType.TAX.getFbData(taxRateId);
            taxCodeSet.add(tax.getTaxCode());
        }

        StringBuilder errorMessage = new StringBuilder();
        LogicQbdTax logicQbdTax = new LogicQbdTax(nexus, qbDriver.getQBCache());

        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, taxCodeSet.size());

        // Missing codes are not counted as done, so progress stays short of its total when the
        // exception is thrown.
        for (String taxCode : taxCodeSet) {

            if (logicQbdTax.checkTaxCodeExists(taxCode)) {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
                continue;
            }

            errorMessage.append("Unable to find tax code: ").append(taxCode).append("\n");
        }

        // All missing codes are reported together in one FBException once every code has been
        // checked, rather than failing on the first.
        if (!Util.isEmpty(errorMessage)) {
            throw new FBException(errorMessage);
        }
    }
}
