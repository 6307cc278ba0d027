package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.AccountingImportLogic;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.PaymentTermsModule;
import com.peldatec.eve.modules.logic.SyncManager;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounting.LogicQbClass;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.eve.modules.logic.setup.LogicCurrency;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.AccountFBData;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.fbdata.accounting.PostFpo;
import com.dortevia.fbdata.accounting.PostPoFpo;
import com.dortevia.fbdata.accounting.PostPoItemFpo;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.accounting.PostSoItemFpo;
import com.dortevia.fbdata.accounting.PostWoFpo;
import com.dortevia.fbdata.accounting.PostWoItemFpo;
import com.dortevia.fbdata.accounting.PostXoFpo;
import com.dortevia.fbdata.accounting.PostXoItemFpo;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.accounts.AccountFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderItemFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchases.VendorSearchImpl;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.shipping.ShipCartonFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.integration.qbo.QboApiException;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.ASAccountTypeConst;
import com.dortevia.sdk.constants.AccountingImportTypes;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PaymentTermsTypeConst;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.data.Account;
import com.intuit.ipp.data.AccountSubTypeEnum;
import com.intuit.ipp.data.AccountTypeEnum;
import com.intuit.ipp.data.Bill;
import com.intuit.ipp.data.CompanyCurrency;
import com.intuit.ipp.data.CompanyInfo;
import com.intuit.ipp.data.CreditMemo;
import com.intuit.ipp.data.Customer;
import com.intuit.ipp.data.ExchangeRate;
import com.intuit.ipp.data.GlobalTaxCalculationEnum;
import com.intuit.ipp.data.IntuitEntity;
import com.intuit.ipp.data.Invoice;
import com.intuit.ipp.data.JournalEntry;
import com.intuit.ipp.data.JournalEntryLineDetail;
import com.intuit.ipp.data.Line;
import com.intuit.ipp.data.LineDetailTypeEnum;
import com.intuit.ipp.data.NameBase;
import com.intuit.ipp.data.Payment;
import com.intuit.ipp.data.PhysicalAddress;
import com.intuit.ipp.data.PostingTypeEnum;
import com.intuit.ipp.data.Preferences;
import com.intuit.ipp.data.PurchaseByVendor;
import com.intuit.ipp.data.ReferenceType;
import com.intuit.ipp.data.RefundReceipt;
import com.intuit.ipp.data.SalesItemLineDetail;
import com.intuit.ipp.data.SalesReceipt;
import com.intuit.ipp.data.SalesTransaction;
import com.intuit.ipp.data.TaxAgency;
import com.intuit.ipp.data.TaxCode;
import com.intuit.ipp.data.TaxRate;
import com.intuit.ipp.data.TaxRateDetail;
import com.intuit.ipp.data.TaxRateList;
import com.intuit.ipp.data.TelephoneNumber;
import com.intuit.ipp.data.Term;
import com.intuit.ipp.data.Vendor;
import com.intuit.ipp.data.VendorCredit;
import com.intuit.ipp.data.WebSiteAddress;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicQbo extends ImplController {

    private static final String DELIMITER = "::\u0000::";

    public static final int MAX_QUERY_ARGUMENTS = 999;
    public static final int MAX_QBO_PAYMENT_INFO = 21;

    @Autowired
    private QboConnectionDriver connectionDriver;
    @Autowired
    private QboClassBuilder qboClassBuilder;
    @Autowired
    private QboCustomerBuilder qboCustomerBuilder;
    @Autowired
    private QboCurrencyBuilder qboCurrencyBuilder;
    @Autowired
    private QboPaymentTermBuilder qboPaymentTermBuilder;
    @Autowired
    private QboPaymentMethodBuilder qboPaymentMethodBuilder;
    @Autowired
    private QboInvoiceBuilder qboInvoiceBuilder;
    @Autowired
    private QboProductItemBuilder qboProductItemBuilder;
    @Autowired
    private QboPartItemBuilder qboPartItemBuilder;
    @Autowired
    private QboTaxBuilder qboTaxBuilder;
    @Autowired
    private QboInternationalTaxBuilder qboInternationalTaxBuilder;
    @Autowired
    private QboVendorBuilder qboVendorBuilder;
    @Autowired
    private LogicAccounting logicAccounting;
    @Autowired
    private LogicAddress logicAddress;
    @Autowired
    private LogicSysProperties logicSysProperties;
    @Autowired
    private LogicCustomer logicCustomer;
    @Autowired
    private LogicQbClass logicQbClass;
    @Autowired
    private SyncManager syncManager;

    @Autowired
    private LogicQbo self;

    private QboObjectCache qboObjectCache;
    private boolean qboPartnerTaxEnabled;
    private boolean qboClassTrackingEnabled;

    private void clearObjectCache() {
        this.qboObjectCache = new QboObjectCache();
    }

    public String createRequestToken() {
        return connectionDriver.createRequestToken();
    }

    public void getAccessToken(String authCode, String companyId) {
        connectionDriver.getAccessToken(authCode, companyId);
    }

    @FbTransactional
    public void exportAccountingItems() {
        clearObjectCache();
        checkPreferences();
        validateData();
        exportCustomers();
        exportVendors();
        exportReconciledShipItems();
        exportSoInvoices();
        exportMiscellaneous();
        exportPoInvoices();
        exportPayments();
        exportAdjustments();
        exportManufacturingAdjustments();
        exportItemReceipts();
        exportShippingCosts();
    }

    private void exportCustomers() {

        List<PostFpo> customerList = getPostRepository().findAllForExport(
                OrderTypeConst.NONE, 70, PostStatusConst.ENTERED);

        if (Util.isEmpty(customerList)) {
            return;
        }

        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.CUSTOMERS, customerList.size());

        for (PostFpo postFpo : customerList) {
            try {
                self.exportCustomer(postFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.CUSTOMERS);
            } catch (ExceptionMainFree e) {
                FBLogger.error(e.getMessage(), e);
                throw e;
            } catch (QboApiException e) {
                CustomerSearchImpl customer = CacheListType.CUSTOMER.getFbData(postFpo.getRefId());
                String customerName = "Customer: " + LogicCustomer.getCustomerFullName(customer.getName(), customer.getParentID()) + " - ";
                FBLogger.error(customerName + e.getMessage(), e);
                AccountingModule.appendErrorMessage(customerName + e.getMessage());
            }
        }
        ImportExportCounter.setDone(ImportExportCounter.ExportType.CUSTOMERS);
    }

    private void exportVendors() {

        List<PostFpo> vendorList = getPostRepository().findAllForExport(
                OrderTypeConst.NONE, 60, PostStatusConst.ENTERED);

        if (Util.isEmpty(vendorList)) {
            return;
        }

        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.VENDORS, vendorList.size());

        for (PostFpo postFpo : vendorList) {
            try {
                self.exportVendor(postFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.VENDORS);
            } catch (ExceptionMainFree e) {
                FBLogger.error(e.getMessage(), e);
                throw e;
            } catch (QboApiException e) {
                VendorSearch vendorSearch = CacheListType.VENDOR.getFbData(postFpo.getRefId());
                String vendorName = "Vendor: " + vendorSearch.getName();
                FBLogger.error(vendorName + e.getMessage(), e);
                AccountingModule.appendErrorMessage(vendorName + e.getMessage());
            }
        }
        ImportExportCounter.setDone(ImportExportCounter.ExportType.VENDORS);
    }

    /**
     * Checks that the QBO company settings are compatible with Fishbowl before exporting.
     */
    private void checkPreferences() {
        try {
            List<Preferences> preferencesList = connectionDriver.get(new Preferences());
            if (Util.isEmpty(preferencesList)) {
                return;
            }
            Preferences preferences = preferencesList.get(0);

            checkCurrencySettings(preferences);

            Boolean partnerTaxEnabled = preferences.getTaxPrefs().isPartnerTaxEnabled();
            if (SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX.getBoolean() && PropertyUtil.isUs()
                    && partnerTaxEnabled != null) {
                // Only US is checked
                if (!partnerTaxEnabled) {
                    throw new ExceptionMainFree("Integration Error: Setup automated taxes in QuickBooks Online.");
                } else {
                    qboPartnerTaxEnabled = true;
                }
            }

            if (SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean()) {
                qboClassTrackingEnabled = preferences.getAccountingInfoPrefs().isClassTrackingPerTxnLine()
                        || preferences.getAccountingInfoPrefs().isClassTrackingPerTxn();
            }

            if (!SystemPropertyConst.QBO_USE_FISHBOWL_NUM.getBoolean() && preferences.getSalesFormsPrefs().isCustomTxnNumbers()) {
                throw new ExceptionMainFree("Integration Error: Custom transaction numbers is enabled in QuickBooks Online and sending the Fishbowl invoice number is disabled.");
            }

        } catch (QboApiException e) {
            FBLogger.error(e.getMessage(), e);
            throw new ExceptionMainFree(e.getMessage(), e);
        }
    }

    private void checkCurrencySettings(Preferences preferences) {
        if (UtilCurrency.isMultiCurrency() != preferences.getCurrencyPrefs().isMultiCurrencyEnabled()) {
            if (UtilCurrency.isMultiCurrency()) {
                throw new ExceptionMainFree("Integration Error: Fishbowl is using multiple currencies and QuickBooks Online is not.");
            } else {
                throw new ExceptionMainFree("Integration Error: QuickBooks Online is using multiple currencies and Fishbowl is not.");
            }
        } else if (UtilCurrency.isMultiCurrency()) {
            CurrencyFpo homeCurrency = UtilCurrency.getHomeCurrency();
            ReferenceType homeCurrencyRef = preferences.getCurrencyPrefs().getHomeCurrency();
            if (homeCurrencyRef == null || !homeCurrency.getCode().equals(homeCurrencyRef.getValue())) {
                throw new ExceptionMainFree("Integration Error: The home currency in Fishbowl and QuickBooks Online must match.");
            }
        }
    }

    private void exportReconciledShipItems() {
        try {
            List<PostSoItemFpo> postSoItemList = getPostSoItemRepository().findAllUpdatedSincePost(OrderTypeConst.SO.getId());
            List<PostSoItemFpo> dropShippedPostSoItemList = getPostSoItemRepository().findAllReconciledDropShips();
            ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.RECONCILED_SHIP_ITEMS,
                    postSoItemList.size() + dropShippedPostSoItemList.size());

            for (PostSoItemFpo postSoItem : dropShippedPostSoItemList) {
                self.exportReconciledShipItem(postSoItem);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.RECONCILED_SHIP_ITEMS);
            }

            for (PostSoItemFpo postSoItem : postSoItemList) {
                try {
                    ShipItemFpo shipItem = getShipItemRepository().findById(postSoItem.getShipItemId());
                    Money totalCost = shipItem.getTotalCost();
                    self.updatePostedSoItemJournalEntries(postSoItem, totalCost);
                    ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.RECONCILED_SHIP_ITEMS);
                } catch (QboApiException e) {
                    FBLogger.error(e.getMessage(), e);
                    getAccountingModule().appendErrorMessage(e.getMessage());
                }
            }
        } catch (ExceptionMainFree e) {
            FBLogger.error(e.getMessage(), e);
            throw e;
        }
    }

    @FbNewTransactional
    public void exportReconciledShipItem(PostSoItemFpo postSoItem) {
        ReceiptItemFpo receiptItem = getReceiptItemRepository().findById(postSoItem.getReceiptItemId());
        postSoItem.setPostedTotalCost(receiptItem.getLandedTotalCost());
        getPostSoItemRepository().save(postSoItem);
    }

    @FbNewTransactional
    public void updatePostedSoItemJournalEntries(PostSoItemFpo postSoItem, Money totalCost) throws QboApiException {
        SalesOrderItemFpo soItem = getSoItemRepository().findById(postSoItem.getSoItemId());
        ProductFpo product = getProductRepository().findById(soItem.getProductId());
        PartFpo part = null;
        // A product without a part falls back to the default accounts.
        if (product.getPartId() > 0) {
            part = getPartRepository().findById(product.getPartId());
        }

        AsAccountFpo cogsAccount = getDefaultAccount(part, true, "Part");
        AsAccountFpo inventoryAssetAccount = getDefaultAccount(part, false, "Part");
        Map<String, Money> journalMap = new HashMap<>();
        Money difference = totalCost.subtract(postSoItem.getPostedTotalCost());
        journalMap.put(cogsAccount.getAccountingId(), difference);
        journalMap.put(inventoryAssetAccount.getAccountingId(), difference.negate());
        SalesOrderFpo salesOrder = getSoRepository().findById(soItem.getSoId());
        sendJournalMapToQbo(new Date(), salesOrder.getNum(), journalMap, "Reconcile SO#");
        postSoItem.setPostedTotalCost(totalCost);
        getPostSoItemRepository().save(postSoItem);
    }

    @FbTransactional
    public void importAccountingItems(Map<AccountingImportTypes, Integer> imports) throws FBException, QboApiException {
        if (imports.containsKey(AccountingImportTypes.Accounts)) {
            importAccounts();
        }
        ImportExportCounter.setDone(ImportExportCounter.ImportType.ACCOUNTS);
        if (imports.containsKey(AccountingImportTypes.CompanyInformation)) {
            importCompany();
            importTaxRates();
            importQboPaymentTerms();
        }
        ImportExportCounter.setDone(ImportExportCounter.ImportType.COMPANY);
        if (imports.containsKey(AccountingImportTypes.Currencies)) {
            importCurrencies();
        }
        ImportExportCounter.setDone(ImportExportCounter.ImportType.CURRENCIES);
        if (imports.containsKey(AccountingImportTypes.Classes)) {
            importClasses();
        }
        ImportExportCounter.setDone(ImportExportCounter.ImportType.CLASSES);
        if (imports.containsKey(AccountingImportTypes.Vendors)) {
            importVendors();
        }
        ImportExportCounter.setDone(ImportExportCounter.ImportType.VENDORS);
        if (imports.containsKey(AccountingImportTypes.Customers)) {
            importCustomers(imports.containsKey(AccountingImportTypes.Jobs));
        }
        ImportExportCounter.setDone(ImportExportCounter.ImportType.CUSTOMERS);
    }

    private void validateData() {
        List<PostSoFpo> soInvoiceList = getPostSoRepository().findAllByUnpostedInvoices();
        List<PostPoFpo> poInvoiceList = getPostPoRepository().findAllByUnpostedBills();
        List<PostFpo> paymentList = getPostRepository().findAllPaymentsForExport();
        List<PostFpo> customerChangeList = getPostRepository().findAllForExport(
                OrderTypeConst.NONE, 70, PostStatusConst.ENTERED);
        List<PostFpo> vendorChangeList = getPostRepository().findAllForExport(
                OrderTypeConst.NONE, 60, PostStatusConst.ENTERED);

        try {
            validatePaymentTerms(soInvoiceList, poInvoiceList);

            if (UtilCurrency.isMultiCurrency()) {
                validateCurrencies();
            }

            validateCustomers(soInvoiceList, paymentList, poInvoiceList, customerChangeList);
            validateProducts(soInvoiceList);
            validateParts(poInvoiceList);

            validatePaymentMethods(paymentList);
            validateTaxCodes(soInvoiceList, poInvoiceList);
            validateVendors(poInvoiceList, vendorChangeList);

            if (qboClassTrackingEnabled) {
                validateClasses();
            }

        } catch (QboApiException e) {
            FBLogger.error(e.getMessage(), e);
            throw new ExceptionMainFree(
                    CodeObjectConst.ACCOUNTING, CodeErrorConst.FREE_MESSAGE, e, new Object[]{e.getMessage()});
        }
    }

    private void validatePaymentMethods(List<PostFpo> paymentList) throws QboApiException {
        Map<Integer, QboObjectCache.CacheObject> paymentMethodMap = qboPaymentMethodBuilder.validate(paymentList);
        qboObjectCache.addAllPaymentMethods(paymentMethodMap);
    }

    private void validateClasses() throws QboApiException {
        Map<Integer, QboObjectCache.CacheObject> classMap = qboClassBuilder.validate();
        qboObjectCache.addAllClasses(classMap);
    }

    private void validatePaymentTerms(List<PostSoFpo> soInvoiceList, List<PostPoFpo> poInvoiceList) throws QboApiException {
        Map<Integer, QboObjectCache.CacheObject> paymentTermMap = qboPaymentTermBuilder.validate(soInvoiceList, poInvoiceList);
        qboObjectCache.addAllPaymentTerms(paymentTermMap);
    }

    private void validateParts(List<PostPoFpo> poInvoiceList) throws QboApiException {
        Map<Integer, QboObjectCache.CacheObject> itemMap = qboPartItemBuilder.validate(poInvoiceList);
        qboObjectCache.addAllPartItems(itemMap);
    }

    private void validateVendors(List<PostPoFpo> poInvoiceList, List<PostFpo> vendorChangeList) throws QboApiException {
        Map<Integer, QboObjectCache.CacheObject> vendorMap = qboVendorBuilder.validate(poInvoiceList, vendorChangeList, qboObjectCache);
        qboObjectCache.addAllVendors(vendorMap);
    }

    private void validateTaxCodes(List<PostSoFpo> soInvoiceList, List<PostPoFpo> poInvoiceList) throws QboApiException {
        Map<Integer, QboObjectCache.CacheObject> taxCodeMap = new HashMap<>();
        if (!PropertyUtil.isUs()) {
            taxCodeMap = qboInternationalTaxBuilder.validate(soInvoiceList, poInvoiceList);
        } else if (!qboPartnerTaxEnabled) {
            taxCodeMap = qboTaxBuilder.validate(soInvoiceList);
        }
        qboObjectCache.addAllTaxCode(taxCodeMap);
    }

    private void validateProducts(List<PostSoFpo> soInvoiceList) throws QboApiException {
        Map<Integer, QboObjectCache.CacheObject> itemMap = qboProductItemBuilder.validate(soInvoiceList);
        qboObjectCache.addAllProductItems(itemMap);
    }

    private void validateCustomers(List<PostSoFpo> soInvoiceList, List<PostFpo> paymentList,
                                   List<PostPoFpo> poInvoiceList, List<PostFpo> customerChangeList)
            throws QboApiException {

        Map<Integer, QboObjectCache.CacheObject> customerMap = qboCustomerBuilder.validate(soInvoiceList, paymentList,
                poInvoiceList, customerChangeList, qboObjectCache);
        qboObjectCache.addAllCustomers(customerMap);
    }

    private void validateCurrencies() throws QboApiException {
        Map<Integer, QboObjectCache.CacheObject> currencyMap = qboCurrencyBuilder.validate();
        qboObjectCache.addAllCurrencies(currencyMap);
    }

    private void exportMiscellaneous() {
        List<PostPoFpo> voidItemReceiptList = getPostPoRepository().findAllByStatusId(PostOrderStatusConst.FOR_VOID_ITEM_RECEIPT.getId());
        List<PostPoFpo> voidPoInvoicesList = getPostPoRepository().findAllByStatusId(PostOrderStatusConst.FOR_VOID_BILL.getId());
        List<PostXoFpo> postXoList = getPostXoRepository().findAllByStatusId(PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
        List<PostXoFpo> postXoVoidList = getPostXoRepository().findAllByStatusId(PostOrderStatusConst.FOR_VOID_JOURNAL_ENTRY.getId());

        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.MISCELLANEOUS,
                voidItemReceiptList.size() + voidPoInvoicesList.size() + postXoList.size() + postXoVoidList.size());

        voidItemReceipts(voidItemReceiptList);
        voidPoInvoices(voidPoInvoicesList);
        exportTransferOrders(postXoList);
        voidPostXoItems(postXoVoidList);

        ImportExportCounter.setDone(ImportExportCounter.ExportType.MISCELLANEOUS);

    }

    private void voidPoInvoices(List<PostPoFpo> voidPoInvoicesList) {
        if (voidPoInvoicesList.isEmpty()) {
            return;
        }

        Date datePosted = new Date();
        for (PostPoFpo postPoFpo : voidPoInvoicesList) {
            try {
                self.voidPoInvoice(datePosted, postPoFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MISCELLANEOUS);
            } catch (QboApiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
    }

    @FbNewTransactional
    public void voidPoInvoice(Date datePosted, PostPoFpo postPoFpo) throws QboApiException {
        if (!Util.isEmpty(postPoFpo.getExtTxnId())) {
            Bill returnedBill = connectionDriver.get(new Bill(), postPoFpo.getExtTxnId());
            if (returnedBill != null) {
                connectionDriver.delete(returnedBill);
            }
        }

        if (!Util.isEmpty(postPoFpo.getJournalTxnId())) {
            JournalEntry returnedJournalEntry = connectionDriver.get(new JournalEntry(), postPoFpo.getJournalTxnId());
            if (returnedJournalEntry != null) {
                connectionDriver.delete(returnedJournalEntry);
            }
        }

        postPoFpo.setStatusId(PostOrderStatusConst.VOID_BILL.getId());
        postPoFpo.setDatePosted(datePosted);
        getPostPoRepository().save(postPoFpo);
    }

    private void voidItemReceipts(List<PostPoFpo> voidItemReceiptList) {
        if (voidItemReceiptList.isEmpty()) {
            return;
        }

        for (PostPoFpo postPoFpo : voidItemReceiptList) {
            try {
                self.voidItemReceipt(postPoFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MISCELLANEOUS);
            } catch (QboApiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
    }

    @FbNewTransactional
    public void voidItemReceipt(PostPoFpo postPoFpo) throws QboApiException {
        List<PostPoItemFpo> postPoItemList = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());
        if (!postPoItemList.isEmpty()) {
            JournalEntry returnedJournalEntry = connectionDriver.get(new JournalEntry(), postPoFpo.getExtTxnId());
            if (returnedJournalEntry != null) {
                connectionDriver.delete(returnedJournalEntry);
            }
        }
        for (PostPoItemFpo postPOItemFpo : postPoItemList) {
            getPostPoItemRepository().delete(postPOItemFpo);
        }
        getPostPoRepository().delete(postPoFpo);
    }

    public void reverseItemReceiptJournalEntries(PostPoFpo postPoFpo, List<PostPoItemFpo> postedReceiptItems,
                                                 String memo)
            throws QboApiException {

        AsAccountFpo holdingAccount = getDefaultHoldingAccount();

        // Negate the values to reverse the original entries.
        Map<String, Money> journalAdjustmentMap = buildItemReceiptJournalEntries(holdingAccount, postedReceiptItems,
                true);
        for (Map.Entry<String, Money> entry : journalAdjustmentMap.entrySet()) {
            entry.setValue(entry.getValue().negate());
        }

        PurchaseOrderFpo po = getPoRepository().findById(postPoFpo.getPoId());
        sendJournalMapToQbo(postPoFpo.getPostDate(), po.getNum(), journalAdjustmentMap, memo);
    }

    private void voidPostXoItems(List<PostXoFpo> postXoList) {
        if (Util.isEmpty(postXoList)) {
            return;
        }
        for (PostXoFpo postXo : postXoList) {
            try {
                self.voidPostXoItem(postXo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MISCELLANEOUS);
            } catch (QboApiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
    }

    @FbNewTransactional
    public void voidPostXoItem(PostXoFpo postXo) throws QboApiException {
        if (!Util.isEmpty(postXo.getExtTxnId())) {
            JournalEntry returnedJournalEntry = connectionDriver.get(new JournalEntry(), postXo.getExtTxnId());
            if (returnedJournalEntry != null) {
                connectionDriver.delete(returnedJournalEntry);
            }
        }
        getPostXoItemRepository().deleteAllByPostXoId(postXo.getId());
        getPostXoRepository().delete(postXo);
    }

    private void exportPayments() {
        List<PostFpo> postItems = getPostRepository().findAllPaymentsForExport();
        if (Util.isEmpty(postItems)) {
            ImportExportCounter.setDone(ImportExportCounter.ExportType.PAYMENTS);
            return;
        }

        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.PAYMENTS, postItems.size());

        for (PostFpo postFpo : postItems) {
            try {
                self.exportPayment(postFpo);
            } catch (QboApiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
        ImportExportCounter.setDone(ImportExportCounter.ExportType.PAYMENTS);
    }

    /**
     * Export the payment associated with a sale.
     */
    @FbNewTransactional
    public void exportPayment(PostFpo postFpo) throws QboApiException {
        PosTransactionFpo posTransactionFpo = getPOSTransactionRepository().findById(postFpo.getRefId());
        if (posTransactionFpo == null) {
            getPostRepository().delete(postFpo);
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.PAYMENTS);
            return;
        }
        SalesOrderFpo soFpo = getSoRepository().findById(postFpo.getOrderId());

        if (SystemPropertyConst.ACCOUNTING_SEND_PAYMENT_ON_FULFILLED.getBoolean()) {
            if (soFpo.getStatusId() < SOStatusConst.FULFILLED.getId()) {
                ImportExportCounter.decrementNumberPossible(ImportExportCounter.ExportType.PAYMENTS);
                return;
            }
        }

        PaymentMethodFpo paymentMethodFpo = getPaymentMethodRepository().findById(posTransactionFpo.getPaymentMethodId());

        StringBuilder note = new StringBuilder();
        note.append("FB: ").append("SO# ").append(soFpo.getNum());
        note.append(" - ").append(PaymentTypeConst.getConstant(paymentMethodFpo.getTypeId()).getName());

        ReferenceType customerRef = qboObjectCache.getCustomer(soFpo.getCustomerId());

        int depositToId = posTransactionFpo.getDepositToAccountId();
        if (posTransactionFpo.getDepositToAccountId() == 0)
            depositToId = SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getInt();

        ReferenceType depositToAccountRef = new ReferenceType();
        depositToAccountRef.setValue(getAsAccountRepository().findById(depositToId).getAccountingId());

        IntuitEntity returnedIntuitEntity;

        if (posTransactionFpo.getAmount().lessThan(Money.ZERO)) {

            RefundReceipt refundReceipt = new RefundReceipt();
            refundReceipt.setPrivateNote(note.toString());
            refundReceipt.setDocNumber(soFpo.getNum());
            refundReceipt.setPaymentMethodRef(qboObjectCache.getPaymentMethod(paymentMethodFpo.getId()));

            if (!PropertyUtil.isUs()) {
                refundReceipt.setGlobalTaxCalculation(GlobalTaxCalculationEnum.NOT_APPLICABLE);
            }

            if (UtilCurrency.isMultiCurrency()) {
                refundReceipt.setCurrencyRef(qboObjectCache.getCurrency(soFpo.getCurrencyId()));
                refundReceipt.setExchangeRate(BigDecimal.valueOf(soFpo.getCurrencyRate()));
            }

            Line lineItem = new Line();
            lineItem.setDescription("Refund");
            lineItem.setDetailType(LineDetailTypeEnum.SALES_ITEM_LINE_DETAIL);

            SalesItemLineDetail salesItemLineDetail = new SalesItemLineDetail();
            salesItemLineDetail.setQty(Quantity.ONE.bigDecimalValue());
            lineItem.setSalesItemLineDetail(salesItemLineDetail);

            BigDecimal amount = posTransactionFpo.getAmount().bigDecimalValue().abs();
            if (UtilCurrency.isMultiCurrency()) {
                BigDecimal currencyRate = BigDecimal.valueOf(posTransactionFpo.getCurrencyRate());
                amount = posTransactionFpo.getAmount().bigDecimalValue().divide(currencyRate, RoundingMode.HALF_UP).abs();
            }
            lineItem.setAmount(amount);
            salesItemLineDetail.setUnitPrice(amount);

            List<Line> lines = new ArrayList<>();
            lines.add(lineItem);
            refundReceipt.setLine(lines);

            refundReceipt.setCustomerRef(customerRef);
            refundReceipt.setDepositToAccountRef(depositToAccountRef);

            returnedIntuitEntity = connectionDriver.put(refundReceipt);

        } else {

            if (PaymentTypeConst.getConstant(paymentMethodFpo.getTypeId()) != PaymentTypeConst.CASH) {
                note.append(" - ").append(posTransactionFpo.getInfo());
            }

            Payment payment = new Payment();
            payment.setTxnDate(posTransactionFpo.getDateTime());
            payment.setPrivateNote(note.toString());
            payment.setPaymentRefNum(Util.trimString(posTransactionFpo.getInfo(), MAX_QBO_PAYMENT_INFO));
            payment.setCustomerRef(customerRef);
            payment.setDepositToAccountRef(depositToAccountRef);
            payment.setPaymentMethodRef(qboObjectCache.getPaymentMethod(paymentMethodFpo.getId()));

            if (UtilCurrency.isMultiCurrency()) {
                payment.setCurrencyRef(qboObjectCache.getCurrency(soFpo.getCurrencyId()));
                BigDecimal currencyRate = BigDecimal.valueOf(posTransactionFpo.getCurrencyRate());
                payment.setExchangeRate(currencyRate);
                payment.setTotalAmt(posTransactionFpo.getAmount().bigDecimalValue().divide(currencyRate, RoundingMode.HALF_UP));
            } else {
                payment.setTotalAmt(posTransactionFpo.getAmount().bigDecimalValue());
            }

            int receivableAccountId = SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getInt();

            ReferenceType arAccountRef = new ReferenceType();
            arAccountRef.setValue(getAsAccountRepository().findById(receivableAccountId).getAccountingId());
            payment.setARAccountRef(arAccountRef);

            QboUtil.sanitizePayment(payment);
            returnedIntuitEntity = connectionDriver.put(payment);

        }

        postFpo.setStatusId(PostStatusConst.POSTED.getId());
        postFpo.setDatePosted(new Date());
        postFpo.setPostedTotalCost(postFpo.getAmount());
        postFpo.setTxnId(returnedIntuitEntity.getId());
        getPostRepository().save(postFpo);
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.PAYMENTS);
    }

    private void exportPoInvoices() {
        List<PostPoFpo> postPoList = getPostPoRepository().findAllByUnpostedBills();

        if (Util.isEmpty(postPoList)) {
            return;
        }

        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.BILLS, postPoList.size());

        for (PostPoFpo postPoFpo : postPoList) {
            PurchaseOrderFpo poFpo = getPoRepository().findById(postPoFpo.getPoId());

            try {
                self.exportPoInvoice(postPoFpo, poFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.BILLS);
            } catch (ExceptionMainFree e) {
                FBLogger.error(e.getMessage(), e);
                throw e;
            } catch (FbiException | QboApiException e) {
                String errorMessage = e.getMessage();
                if (poFpo != null) {
                    errorMessage = "Error exporting bill. Purchase Order " + poFpo.getNum() + "\n" + errorMessage;
                }

                FBLogger.error(errorMessage, e);
                AccountingModule.appendErrorMessage(errorMessage);
            }
        }
        ImportExportCounter.setDone(ImportExportCounter.ExportType.BILLS);
    }

    @FbNewTransactional
    public void exportPoInvoice(PostPoFpo postPoFpo, PurchaseOrderFpo poFpo) throws FbiException, QboApiException {

        Money postPoTotalCost = getPostPoItemRepository().getPostPoTotalCost(postPoFpo.getId());
        Map<String, Money> journalMap = new HashMap<>();
        String transactionId = "";
        int postPoStatus = postPoFpo.getStatusId();
        PurchaseByVendor returnedOrder = null;

        if (postPoTotalCost.lessThan(Money.ZERO)) {
            // Export vendor credit
            VendorCredit vendorCredit = (VendorCredit) qboInvoiceBuilder.buildPurchaseTransaction(poFpo, postPoFpo, qboObjectCache, journalMap, true);
            if (postPoStatus == PostOrderStatusConst.FOR_BILL.getId() && !Util.isEmpty(vendorCredit.getLine())) {
                returnedOrder = (PurchaseByVendor) connectionDriver.put(vendorCredit);
                transactionId = returnedOrder.getId();
            }
        } else {
            // Export bill
            Bill bill = (Bill) qboInvoiceBuilder.buildPurchaseTransaction(poFpo, postPoFpo, qboObjectCache, journalMap, false);
            if (postPoStatus == PostOrderStatusConst.FOR_BILL.getId() && !Util.isEmpty(bill.getLine())) {
                returnedOrder = (PurchaseByVendor) connectionDriver.put(bill);
                transactionId = returnedOrder.getId();
            }
        }

        // Update post PO after bill or credit is created
        if (postPoStatus == PostOrderStatusConst.FOR_BILL.getId()) {
            postPoFpo = updatePostPo(postPoFpo, new Date(), transactionId);
        }

        if (!postPoFpo.isJournalPosted() || (postPoStatus == PostOrderStatusConst.FOR_BILL.getId() && !Util.isEmpty(journalMap))) {
            // Send journal entries
            PurchaseOrderFpo po = getPoRepository().findById(postPoFpo.getPoId());
            try {
                String journalTxnId = sendJournalMapToQbo(postPoFpo.getPostDate(), po.getNum(), journalMap, "Accounting adjustments for PO#");
                postPoFpo.setJournalPosted(true);
                postPoFpo.setJournalTxnId(journalTxnId);
                getPostPoRepository().save(postPoFpo);
            } catch (QboApiException e) {
                // If sending journal entries to QBO failed, rollback previously successful steps.
                rollbackPostPo(postPoFpo, returnedOrder);
                throw e;
            }
        }
    }

    private void rollbackPostPo(PostPoFpo postPoFpo, PurchaseByVendor returnedOrder) throws QboApiException {
        if (returnedOrder == null) {
            return;
        }

        connectionDriver.delete(returnedOrder);

        postPoFpo.setDatePosted(null);
        postPoFpo.setExtTxnId(null);
        postPoFpo.setStatusId(PostOrderStatusConst.FOR_BILL.getId());
        getPostPoRepository().save(postPoFpo);
    }

    private PostPoFpo updatePostPo(PostPoFpo postPoFpo, Date postDate, String extTxnId) {
        postPoFpo = getPostPoRepository().findById(postPoFpo.getId());
        postPoFpo.setDatePosted(postDate);
        postPoFpo.setExtTxnId(extTxnId);
        postPoFpo.setStatusId(PostOrderStatusConst.BILL.getId());
        postPoFpo = getPostPoRepository().save(postPoFpo);
        return postPoFpo;

    }

    private void exportSoInvoices() {

        List<PostSoFpo> soInvoiceList = getPostSoRepository().findAllByUnpostedInvoices();

        if (Util.isEmpty(soInvoiceList)) {
            return;
        }

        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.INVOICES, soInvoiceList.size());
        for (PostSoFpo postSoFpo : soInvoiceList) {
            Map<String, Money> journalMap = new HashMap<>();
            try {
                postSoFpo = self.exportSoInvoice(postSoFpo, journalMap);

                if (!postSoFpo.isJournalPosted()) {
                    self.exportSoJournalEntry(postSoFpo, journalMap);
                }
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.INVOICES);
            } catch (ExceptionMainFree e) {
                FBLogger.error(e.getMessage(), e);
                throw e;
            } catch (FbiException | QboApiException e) {
                String soNumber = "Sales Order: " + getSoRepository().findById(postSoFpo.getSoId()).getNum() + " - ";
                FBLogger.error(soNumber + e.getMessage(), e);
                AccountingModule.appendErrorMessage(soNumber + e.getMessage());
            }
        }

        ImportExportCounter.setDone(ImportExportCounter.ExportType.INVOICES);
    }

    @FbNewTransactional
    public void exportSoJournalEntry(PostSoFpo postSoFpo, Map<String, Money> journalMap) throws QboApiException {
        SalesOrderFpo so = getSoRepository().findById(postSoFpo.getSoId());
        String journalTxnId = sendJournalMapToQbo(postSoFpo.getPostDate(), so.getNum(), journalMap, "SO#");
        postSoFpo.setJournalTxnId(journalTxnId);
        postSoFpo.setJournalPosted(true);
        getPostSoRepository().save(postSoFpo);
    }

    @FbNewTransactional
    public void exportCustomer(PostFpo postFpo) throws QboApiException {
        Customer intuitCustomerEntity = (Customer) qboCustomerBuilder.buildObject(postFpo.getRefId());

        ReferenceType customerRef = qboObjectCache.getCustomer(postFpo.getRefId());
        intuitCustomerEntity.setId(customerRef.getValue());
        intuitCustomerEntity.setSyncToken(qboObjectCache.getCustomerSyncToken(postFpo.getRefId()));

        connectionDriver.put(intuitCustomerEntity);

        postFpo.setDatePosted(new Date());
        postFpo.setStatusId(PostStatusConst.POSTED.getId());
        getPostRepository().save(postFpo);
    }

    @FbNewTransactional
    public void exportVendor(PostFpo postFpo) throws QboApiException {
        Vendor intuitVendorEntity = (Vendor) qboVendorBuilder.buildObject(postFpo.getRefId());
        ReferenceType vendorRef = qboObjectCache.getVendor(postFpo.getRefId());
        intuitVendorEntity.setId(vendorRef.getValue());
        intuitVendorEntity.setSyncToken(qboObjectCache.getVendorSyncToken(postFpo.getRefId()));

        connectionDriver.put(intuitVendorEntity);

        postFpo.setDatePosted(new Date());
        postFpo.setStatusId(PostStatusConst.POSTED.getId());
        getPostRepository().save(postFpo);
    }

    /**
     * Sends the sales order as a credit memo, sales receipt or invoice and marks it as posted.
     */
    @FbNewTransactional
    public PostSoFpo exportSoInvoice(PostSoFpo postSoFpo, Map<String, Money> journalMap) throws FbiException, QboApiException {

        // Restore object to persistence state
        postSoFpo = getPostSoRepository().findById(postSoFpo.getId());

        Money postSoTotalPrice = logicAccounting.calculateInvoice(postSoFpo);

        if (postSoTotalPrice.lessThan(Money.ZERO)) {

            CreditMemo creditMemo = (CreditMemo) qboInvoiceBuilder.buildSalesTransaction(
                    postSoFpo, qboObjectCache, journalMap, true, postSoTotalPrice);

            CreditMemo returnedCreditMemo = connectionDriver.put(creditMemo);
            postSoFpo.setExtTxnId(returnedCreditMemo.getId());

        } else {

            SalesTransaction transaction = qboInvoiceBuilder.buildSalesTransaction(
                    postSoFpo, qboObjectCache, journalMap, false, postSoTotalPrice);

            if (transaction instanceof SalesReceipt) {
                SalesReceipt salesReceipt = (SalesReceipt) transaction;
                SalesReceipt returnedSalesReceipt = connectionDriver.put(salesReceipt);
                postSoFpo.setExtTxnId(returnedSalesReceipt.getId());
                markPaymentAsPosted(postSoFpo);
            } else {
                Invoice invoice = (Invoice) transaction;
                Invoice returnedInvoice = connectionDriver.put(invoice);
                postSoFpo.setExtTxnId(returnedInvoice.getId());
            }

        }

        postSoFpo.setDatePosted(new Date());
        postSoFpo.setStatusId(PostOrderStatusConst.INVOICE.getId());
        postSoFpo = getPostSoRepository().save(postSoFpo);

        return postSoFpo;
    }

    private void markPaymentAsPosted(PostSoFpo postSoFpo) {
        PostFpo postFpo = getPostRepository().findAllPaymentsForSoId(postSoFpo.getSoId(), PostStatusConst.ENTERED).get(0);
        postFpo.setStatusId(PostStatusConst.POSTED.getId());
        postFpo.setDatePosted(new Date());
        postFpo.setPostedTotalCost(postFpo.getAmount());
        getPostRepository().save(postFpo);
    }

    private void exportItemReceipts() {

        List<PostPoFpo> postPoFpoList = getPostPoRepository().findAllByStatusId(PostOrderStatusConst.FOR_ITEM_RECEIPT.getId());
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.INVENTORY_RECEIPTS, postPoFpoList.size());

        if (postPoFpoList.isEmpty()) {
            return;
        }

        AsAccountFpo holdingAccount = getDefaultHoldingAccount();

        for (PostPoFpo postPoFpo : postPoFpoList) {
            try {
                self.exportItemReceipt(holdingAccount, postPoFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.INVENTORY_RECEIPTS);
            } catch (ExceptionMainFree e) {
                FBLogger.error(e.getMessage(), e);
                throw e;
            } catch (QboApiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
        ImportExportCounter.setDone(ImportExportCounter.ExportType.INVENTORY_RECEIPTS);
    }

    @FbNewTransactional
    public void exportItemReceipt(AsAccountFpo holdingAccount, PostPoFpo postPoFpo) throws QboApiException {

        List<PostPoItemFpo> postPoItemList = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());

        Map<String, Money> journalAdjustmentMap = buildItemReceiptJournalEntries(
                holdingAccount, postPoItemList, false);

        PurchaseOrderFpo po = getPoRepository().findById(postPoFpo.getPoId());
        String journalTxnId = sendJournalMapToQbo(postPoFpo.getPostDate(), po.getNum(), journalAdjustmentMap, "Received PO#");
        postPoFpo.setExtTxnId(journalTxnId);
        postPoFpo.setDatePosted(new Date());
        postPoFpo.setStatusId(PostOrderStatusConst.ITEM_RECEIPT.getId());
        postPoFpo.setJournalPosted(true);
        getPostPoRepository().save(postPoFpo);
        for (PostPoItemFpo postPoItemFpo : postPoItemList) {
            postPoItemFpo.setExtTxnId(journalTxnId);
            getPostPoItemRepository().save(postPoItemFpo);
        }
    }

    /**
     * Builds the journal amounts moving received item costs between the holding account and the part accounts.
     */
    private Map<String, Money> buildItemReceiptJournalEntries(AsAccountFpo holdingAccount,
                                                              List<PostPoItemFpo> postPoItemList, boolean reverseItemReceipt) {

        Map<String, Money> journalAdjustmentMap = new HashMap<>();

        for (PostPoItemFpo postPoItemFpo : postPoItemList) {
            // Skip it if there is no cost to adjust.
            if (postPoItemFpo.getPostedTotalCost().isZero()) {
                continue;
            }

            PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(postPoItemFpo.getPoItemId());
            PartFpo partFpo = getPartRepository().findById(poItemFpo.getPartId());
            AsAccountFpo partAccount = getDefaultAccount(partFpo, false, "part");

            Money amount = reverseItemReceipt ? postPoItemFpo.getReceivedTotalCost() : postPoItemFpo.getPostedTotalCost();

            // These amounts need to be accumulated because the same account can be used multiple times.
            Money totalAsset = journalAdjustmentMap.get(partAccount.getAccountingId());

            if (totalAsset == null) {
                totalAsset = Money.ZERO;
            }

            journalAdjustmentMap.put(partAccount.getAccountingId(), totalAsset.add(amount));

            Money totalHolding = journalAdjustmentMap.get(holdingAccount.getAccountingId());

            if (totalHolding == null) {
                totalHolding = Money.ZERO;
            }

            journalAdjustmentMap.put(holdingAccount.getAccountingId(), totalHolding.subtract(amount));
        }

        return journalAdjustmentMap;
    }

    private AsAccountFpo getDefaultHoldingAccount() {
        AsAccountFpo holdingAccount = getAsAccountRepository().findById(
                SystemPropertyConst.ACCOUNT_HOLDING_ID.getInt());

        if (holdingAccount == null) {
            throw new ExceptionMainFree(CodeObjectConst.ACCOUNTING, CodeErrorConst.FREE_MESSAGE,
                    new Object[]{"Unable to find default holding account. Please go through the Accounting Configuration Wizard and specify an account."});
        }
        return holdingAccount;
    }

    public static void addAmountToAccount(Map<String, Money> journalMap, String accountNumber, Money additionalAmount, int qbClassId) {

        if (qbClassId > -1) {
            accountNumber += DELIMITER + qbClassId;
        }

        Money amount = journalMap.get(accountNumber);
        if (amount == null) {
            amount = Money.ZERO;
        }
        journalMap.put(accountNumber, amount.add(additionalAmount));
    }

    private void exportTransferOrders(List<PostXoFpo> postXoList) {

        if (Util.isEmpty(postXoList)) {
            return;
        }

        for (PostXoFpo postXo : postXoList) {
            try {
                self.exportTransferOrder(postXo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MISCELLANEOUS);
            } catch (QboApiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
    }

    @FbNewTransactional
    public void exportTransferOrder(PostXoFpo postXo) throws QboApiException {

        Map<String, Money> journalMap = new HashMap<>();
        Date postDate = new Date();
        List<PostXoItemFpo> postXoItemList = getPostXoItemRepository().findAllByPostXOId(postXo.getId());

        for (PostXoItemFpo postXoItem : postXoItemList) {

            ReceiptItemFpo receiptItem = getReceiptItemRepository().findById(postXoItem.getRecordId());
            PartFpo part = getPartRepository().findById(receiptItem.getPartId());
            Money amount;
            AsAccountFpo asAccount;

            if (postXoItem.getPostedTotalCost().isZero()) {

                // Post the landed costs if no costs were posted
                amount = receiptItem.getLandedTotalCost();

                if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) {
                    asAccount = getAsAccount(part.getVarianceAccountId(),
                            SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "PostXO");
                } else {
                    asAccount = getDefaultAccount(part, false, "PostXO");
                }

            } else {

                // Reverse the previously posted costs
                amount = postXoItem.getPostedTotalCost().negate();

                if (part.getTypeId() == PartTypeConst.SHIPPING.getId()) {
                    asAccount = getAsAccount(part.getAdjustmentAccountId(),
                            SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), "Non-inventory Item");
                } else {
                    asAccount = getDefaultAccount(part, false, "PostXO");
                }

                if (receiptItem.getLandedTotalCost().equals(receiptItem.getBilledTotalCost())) {
                    AsAccountFpo otherAccount = getDefaultAccount(part, false, "PostXO");
                    addAmountToAccount(journalMap, otherAccount.getAccountingId(), amount, -1);
                }
            }

            addAmountToAccount(journalMap, asAccount.getAccountingId(), amount, -1);
        }

        XoFpo xo = getXoRepository().findById(postXo.getXOId());
        String journalTxnId = sendJournalMapToQbo(postDate, xo.getNum(), journalMap, "Landed Costs for TO#");
        postXo.setStatusId(PostOrderStatusConst.JOURNAL_ENTRY.getId());
        postXo.setDatePosted(postDate);
        postXo.setExtTxnId(journalTxnId);
        getPostXoRepository().save(postXo);
        for (PostXoItemFpo postXoItem : postXoItemList) {
            postXoItem.setExtTxnLineId(journalTxnId);
            getPostXoItemRepository().save(postXoItem);
        }
    }

    private String sendJournalMapToQbo(Date date,
                                       String referenceNumber,
                                       Map<String, Money> journalAdjustmentMap,
                                       String memo) throws QboApiException {

        String journalTxnId = "";

        if (journalAdjustmentMap.isEmpty()) {
            return journalTxnId;
        }

        JournalEntry journalEntry = new JournalEntry();
        journalEntry.setTxnDate(date);

        memo = "FB: " + memo + referenceNumber;

        List<Line> journalLineList = new ArrayList<>();
        journalEntry.setLine(journalLineList);

        for (Map.Entry<String, Money> entry : journalAdjustmentMap.entrySet()) {
            Line journalLine = new Line();
            journalLine.setDetailType(LineDetailTypeEnum.JOURNAL_ENTRY_LINE_DETAIL);

            JournalEntryLineDetail lineDetail = new JournalEntryLineDetail();
            ReferenceType accountRef = new ReferenceType();

            String[] accountNumAndQbClassId = entry.getKey().split(DELIMITER);
            accountRef.setValue(accountNumAndQbClassId[0]);
            lineDetail.setAccountRef(accountRef);

            if (accountNumAndQbClassId.length > 1) {
                lineDetail.setClassRef(qboObjectCache.getClass(Integer.valueOf(Integer.parseInt(accountNumAndQbClassId[1]))));
            }

            journalLine.setJournalEntryLineDetail(lineDetail);

            Money amount = entry.getValue();
            if (amount.isPositive()) {
                lineDetail.setPostingType(PostingTypeEnum.DEBIT);
            } else {
                lineDetail.setPostingType(PostingTypeEnum.CREDIT);
            }

            journalLine.setDescription(memo);
            journalLine.setAmount(getQboMoney(amount.abs()));
            journalLineList.add(journalLine);
        }

        journalTxnId = postJournalEntry(journalEntry);
        return journalTxnId;
    }

    private void exportShippingCosts() {

        List<PostFpo> shippingCostList = getPostRepository().findAllForExportGroupBy(20, PostStatusConst.ENTERED);
        if (Util.isEmpty(shippingCostList)) {
            return;
        }

        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.SHIPPING, shippingCostList.size());
        int shippingExpenseAccountId = SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getInt();
        String shippingExpenseAccountNum = getAsAccountRepository().findById(shippingExpenseAccountId).getAccountingId();
        int shippingAccrualAccountId = SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getInt();
        String shippingAccrualAccountNum = getAsAccountRepository().findById(shippingAccrualAccountId).getAccountingId();

        for (PostFpo postFpo : shippingCostList) {
            try {
                self.exportShippingCost(shippingExpenseAccountNum, shippingAccrualAccountNum, postFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.SHIPPING);
            } catch (FbiException | QboApiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
        ImportExportCounter.setDone(ImportExportCounter.ExportType.SHIPPING);
    }

    /**
     * Posts the shipping costs of a shipment as a journal entry between the accrual and expense accounts.
     */
    @FbNewTransactional
    public void exportShippingCost(String shippingExpenseAccountNum, String shippingAccrualAccountNum,
                                   PostFpo postFpo) throws FbiException, QboApiException {

        ShipFpo shipFpo = getShipRepository().findById(postFpo.getRefId());

        // If necessary, purge dangling shipping rows.
        if (shipFpo == null) {
            getPostRepository().delete(postFpo);
            return;
        }

        String orderNum;
        OrderTypeConst orderType = OrderTypeConst.getConstant(postFpo.getOrderTypeId());

        switch (orderType) {
            case SO:
                SalesOrderFpo soFpo = getSoRepository().findById(postFpo.getOrderId());
                orderNum = "SO#" + soFpo.getNum();
                break;
            case PO:
                PurchaseOrderFpo poFpo = getPoRepository().findById(postFpo.getOrderId());
                orderNum = "PO#" + poFpo.getNum();
                break;
            case TO:
                XoFpo toFPO = getXoRepository().findById(postFpo.getOrderId());
                orderNum = "TO#" + toFPO.getNum();
                break;
            default:
                throw new FbiException(FbiMessage.INVALID_TYPE, "Invalid order type: " + postFpo.getOrderTypeId());
        }
        StringBuilder memo = new StringBuilder();
        memo.append("FB: ").append("Shipping costs incurred for ").append(orderNum);

        List<ShipCartonFpo> shipCartons = getShipCartonRepository().findAllByShipId(postFpo.getRefId());

        for (ShipCartonFpo shipCartonFpo : shipCartons) {
            if (!Util.isEmpty(shipCartonFpo.getTrackingNum())) {
                memo.append("\nTracking #");
                memo.append(shipCartonFpo.getTrackingNum());
            }
        }

        JournalEntry journalEntry = new JournalEntry();
        journalEntry.setTxnDate(shipFpo.getDateShipped());

        List<Line> journalLineList = new ArrayList<>();
        journalEntry.setLine(journalLineList);
        Money shippingCosts = postFpo.getAmount();

        // Shipping accrual credit
        Line credit = new Line();
        credit.setDetailType(LineDetailTypeEnum.JOURNAL_ENTRY_LINE_DETAIL);

        JournalEntryLineDetail creditLineDetail = new JournalEntryLineDetail();
        ReferenceType creditAccountRef = new ReferenceType();
        creditAccountRef.setValue(shippingAccrualAccountNum);
        creditLineDetail.setAccountRef(creditAccountRef);
        creditLineDetail.setPostingType(PostingTypeEnum.CREDIT);
        credit.setJournalEntryLineDetail(creditLineDetail);
        credit.setAmount(getQboMoney(shippingCosts));
        credit.setDescription(memo.toString());
        journalLineList.add(credit);

        // Shipping expense debit
        Line debit = new Line();
        debit.setDetailType(LineDetailTypeEnum.JOURNAL_ENTRY_LINE_DETAIL);

        JournalEntryLineDetail debitLineDetail = new JournalEntryLineDetail();
        ReferenceType debitAccountRef = new ReferenceType();
        debitAccountRef.setValue(shippingExpenseAccountNum);
        debitLineDetail.setAccountRef(debitAccountRef);
        debitLineDetail.setPostingType(PostingTypeEnum.DEBIT);
        debit.setJournalEntryLineDetail(debitLineDetail);
        debit.setAmount(getQboMoney(shippingCosts));
        debit.setDescription(memo.toString());
        journalLineList.add(debit);

        JournalEntry returnedJournal = connectionDriver.put(journalEntry);

        postFpo.setTxnId(returnedJournal.getId());
        postFpo.setStatusId(PostStatusConst.POSTED.getId());
        postFpo.setDatePosted(new Date());
        postFpo.setPostedTotalCost(postFpo.getAmount());
        getPostRepository().save(postFpo);
    }

    private void exportManufacturingAdjustments() {
        List<PostWoFpo> manufacturingList = getPostWoRepository().findAllByStatusId(PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
        if (Util.isEmpty(manufacturingList)) {
            return;
        }

        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.MANUFACTURING_ADJUSTMENTS, manufacturingList.size());

        for (PostWoFpo postWoFpo : manufacturingList) {

            try {
                self.exportManufacturingAdjustment(postWoFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MANUFACTURING_ADJUSTMENTS);
            } catch (QboApiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
        ImportExportCounter.setDone(ImportExportCounter.ExportType.MANUFACTURING_ADJUSTMENTS);
    }

    @FbNewTransactional
    public void exportManufacturingAdjustment(PostWoFpo postWoFpo) throws QboApiException {
        Map<AsAccountFpo, Money> transactions = new HashMap<>();
        boolean wasReconciled = false;
        Money itemTotalCost;

        WorkOrderFpo woFPO = getWorkOrderRepository().findById(postWoFpo.getWoId());
        List<PostWoItemFpo> postWOItemList = getPostWoItemRepository().findAllByPostWoId(postWoFpo.getId());

        for (PostWoItemFpo postWoItemFpo : postWOItemList) {
            WorkOrderItemFpo woItemFPO = getWoItemRepository().findById(postWoItemFpo.getWoItemId());

            Money amount = woItemFPO.getCost();
            boolean isRawGood = woItemFPO.getTypeId() == BOMItemTypeConst.RAW_GOOD.getId() ||
                    woItemFPO.getTypeId() == BOMItemTypeConst.REPAIR.getId();

            // If the item was exported already, only the difference from the posted cost is sent.
            if (!Util.isEmpty(postWoItemFpo.getExtTxnId())) {
                wasReconciled = true;
                if (!isRawGood) {
                    amount = amount.negate();
                }
                amount = amount.subtract(postWoItemFpo.getPostedTotalCost()).negate();
                if (isRawGood) {
                    amount = amount.negate();
                }
            }

            PartFpo partFpo = getPartRepository().findById(woItemFPO.getPartId());
            AsAccountFpo asAccountFpo = getDefaultAccount(partFpo, false, "PostWO");

            if ((CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD)
                    && Util.isEmpty(postWoItemFpo.getExtTxnId())) {
                // Use standard costs (avco and fifo use actual costs by default, set earlier)
                itemTotalCost = woItemFPO.getStandardCost();

                if (!amount.equals(itemTotalCost)) {

                    AsAccountFpo varianceAccount = getAsAccount(
                            partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "PostWO");

                    Money difference = amount.subtract(itemTotalCost).negate();
                    Money accountTotal = transactions.get(varianceAccount);

                    if (accountTotal == null) {
                        accountTotal = Money.ZERO;
                    }
                    transactions.put(varianceAccount, accountTotal.add(difference));
                }

                // Use standard costs
                amount = itemTotalCost;
            }

            if (!isRawGood) {
                amount = amount.negate();
            }

            Money accountTotal = transactions.get(asAccountFpo);

            if (accountTotal == null) {
                accountTotal = Money.ZERO;
            }

            postWoItemFpo.setPostedTotalCost(amount);
            transactions.put(asAccountFpo, accountTotal.add(amount));
        }

        String returnedJournalTxnId = "";
        Date postedDate = Calendar.getInstance().getTime();
        List<Line> journalLineList = new ArrayList<>();

        if (!Util.isEmpty(transactions)) {

            ManufactureOrderItemFpo moItemFPO = getManufactureOrderItemRepository().findById(woFPO.getMoItemId());
            QboUtil.sanitizeMoItem(moItemFPO);
            Money amountCredit = Money.ZERO;
            Money amountDebit = Money.ZERO;
            Line firstFGAccount = null;
            JournalEntry journal = new JournalEntry();
            journal.setTxnDate(postWoFpo.getPostDate());

            String reconcileNote;
            if (wasReconciled) {
                reconcileNote = " (Reconciled Adjustment)";
            } else {
                reconcileNote = "";
            }

            String memo = "FB: WO#" + woFPO.getNum() + " - " + moItemFPO.getDescription() + reconcileNote;
            journal.setLine(journalLineList);

            for (Map.Entry<AsAccountFpo, Money> entry : transactions.entrySet()) {
                AsAccountFpo asAccountFpo = entry.getKey();

                Line journalLine = new Line();
                journalLine.setDetailType(LineDetailTypeEnum.JOURNAL_ENTRY_LINE_DETAIL);

                JournalEntryLineDetail journalLineDetail = new JournalEntryLineDetail();
                ReferenceType accountRef = new ReferenceType();
                accountRef.setValue(asAccountFpo.getAccountingId());
                journalLineDetail.setAccountRef(accountRef);
                journalLineDetail.setClassRef(qboObjectCache.getClass(Integer.valueOf(woFPO.getQbClassId())));
                journalLine.setJournalEntryLineDetail(journalLineDetail);

                journalLine.setDescription(memo);

                Money money = entry.getValue();
                BigDecimal qboMoney = getQboMoney(money.abs());
                journalLine.setAmount(qboMoney);

                if (money.isPositive()) {
                    journalLineDetail.setPostingType(PostingTypeEnum.CREDIT);
                    amountCredit = amountCredit.add(new Money(qboMoney));
                    if (firstFGAccount == null && !amountCredit.isZero()) {
                        firstFGAccount = journalLine;
                    }
                } else {
                    journalLineDetail.setPostingType(PostingTypeEnum.DEBIT);
                    amountDebit = amountDebit.add(new Money(qboMoney).negate());
                }

                journalLineList.add(journalLine);
            }

            // This amount should reflect the round delta's from each rounding process.
            Money diff = amountCredit.add(amountDebit);

            if (!diff.isZero() && diff.lessThanOrEqualTo(new Money(0.1)) && firstFGAccount != null) {
                firstFGAccount.setAmount(firstFGAccount.getAmount().add(diff.negate().bigDecimalValue()));
            }

            returnedJournalTxnId = postJournalEntry(journal);
        }

        postWoFpo.setStatusId(PostOrderStatusConst.JOURNAL_ENTRY.getId());
        postWoFpo.setDatePosted(postedDate);
        if (!Util.isEmpty(journalLineList)) {
            postWoFpo.setExtTxnId(returnedJournalTxnId);

            for (PostWoItemFpo postWoItemFpo : postWOItemList) {
                postWoItemFpo.setExtTxnId(returnedJournalTxnId);
                getPostWoItemRepository().save(postWoItemFpo);
            }

        }
        getPostWoRepository().save(postWoFpo);
    }

    private String postJournalEntry(JournalEntry journal) throws QboApiException {
        if (Util.isEmpty(journal.getLine())) {
            return "";
        }

        // Remove debits/credits of $0
        Iterator<Line> iterator = journal.getLine().iterator();
        while (iterator.hasNext()) {
            Line manualJournalLine = iterator.next();
            Money amount = new Money(manualJournalLine.getAmount());
            if (amount.isZero()) {
                iterator.remove();
            }

        }

        // Don't send journals with no lines
        if (Util.isEmpty(journal.getLine())) {
            return "";
        }

        JournalEntry returnedJournal = connectionDriver.put(journal);
        return returnedJournal.getId();
    }

    private void exportAdjustments() {
        List<PostFpo> adjustmentList = getPostRepository().findAllForExport(50, PostStatusConst.ENTERED);
        if (Util.isEmpty(adjustmentList)) {
            return;
        }

        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.INVENTORY_ADJUSTMENTS, adjustmentList.size());

        for (PostFpo postFpo : adjustmentList) {
            try {
                self.exportAdjustment(postFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.INVENTORY_ADJUSTMENTS);
            } catch (FbiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
        ImportExportCounter.setDone(ImportExportCounter.ExportType.INVENTORY_ADJUSTMENTS);
    }

    @FbNewTransactional
    public void exportAdjustment(PostFpo postFpo) throws FbiException {
        PartFpo partFpo = getPartRepository().findById(postFpo.getRefId());

        if (partFpo == null) {
            throw new FbiException(FbiMessage.GENERAL, "Part id not found: " + postFpo.getRefId());
        } else if (partFpo.getTypeId() != PartTypeConst.INVENTORY.getId()) {
            throw new FbiException(FbiMessage.GENERAL,
                    "A non-inventory type part is trying to have the inventory asset account adjusted. PartID = "
                            + partFpo.getId());
        }
        QboUtil.sanitizePart(partFpo);

        StringBuilder memo = new StringBuilder();
        int adjustAccountId;
        switch (postFpo.getRefItemId()) {
            case 1:
                memo.append("FB: ").append("Initial inventory count for part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(),
                        SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
                break;
            case 2:
                memo.append("FB: ").append("Scrapping inventory part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getScrapAccountId(),
                        SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getName());
                break;
            case 3:
                memo.append("FB: ").append("Cycle count adjustment for part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(),
                        SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
                break;
            case 4:
                memo.append("FB: ").append("Inventory adjustment when mfg/repairing/disassembling part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(),
                        SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
                break;
            case 5:
                if (CostManager.getCostingMethod() == CostingMethodConst.CM_AVG) {
                    memo.append("FB: ").append("COGS adjustment for part # ");
                    adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(),
                            SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
                } else if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) {
                    memo.append("FB: ").append("Standard Cost adjustment for part # ");
                    adjustAccountId = getAdjustmentAccountId(partFpo.getVarianceAccountId(),
                            SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName());
                } else {
                    throw new FbiException(FbiMessage.GENERAL,
                            "Invalid COGS change because of the accounting type (" + CostManager.getCostingMethod().getName() + ").");
                }
                break;
            case 6:
                memo.append("FB: ").append("Standard Cost adjustment for part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getVarianceAccountId(),
                        SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName());
                break;
            default:
                throw new FbiException(FbiMessage.GENERAL, "An invalid adjustment type is being specified.");
        }
        memo.append(partFpo.getNum()).append(" - ").append(partFpo.getDescription());

        StringBuilder qtyString = new StringBuilder(postFpo.getQuantity().abs().toString());
        if (postFpo.getQuantity().isNegative()) {
            qtyString.insert(0, "(").append(")");
        }
        memo.append(" - Qty ").append(qtyString).append(" ").append(UOMUtil.getUom(partFpo.getUomId(), true).getCode());

        int inventoryAssetAccountId;
        inventoryAssetAccountId = partFpo.getInventoryAccountId();
        if (inventoryAssetAccountId == 0) {
            inventoryAssetAccountId = SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getInt();
        }

        // Swap the accounts for non-inventory parts adjusted by manufacturing
        if (partFpo.getTypeId() != PartTypeConst.INVENTORY.getId() && postFpo.getRefItemId() == 4) {
            int temp = inventoryAssetAccountId;
            inventoryAssetAccountId = adjustAccountId;
            adjustAccountId = temp;
        }

        Money postAmount = postFpo.getAmount();
        if (postFpo.getTxnId().length() > 0) {
            postAmount = postFpo.getPostedTotalCost().subtract(postFpo.getAmount()).negate();
        }
        String txnId = createAdjustmentJournalEntry(postFpo.getRefItemId(), postAmount,
                memo.toString(), postFpo.getDateCreated(), getAsAccountRepository().findById(inventoryAssetAccountId),
                getAsAccountRepository().findById(adjustAccountId), postFpo.getOrderId());

        postFpo.setStatusId(PostStatusConst.POSTED.getId());
        postFpo.setDatePosted(new Date());
        postFpo.setPostedTotalCost(postFpo.getAmount());
        postFpo.setTxnId(txnId);
        getPostRepository().save(postFpo);
    }

    private String createAdjustmentJournalEntry(int adjustType, Money amount,
                                                String memo, Date transactionDate, AsAccountFpo inventoryAssetAccount,
                                                AsAccountFpo inventoryAdjustmentAccount, int qbClassId) throws FbiException {
        if (!amount.isZero()
                && !inventoryAdjustmentAccount.getAccountingId().equals(inventoryAssetAccount.getAccountingId())) {

            JournalEntry journalEntry = new JournalEntry();
            journalEntry.setTxnDate(transactionDate);

            List<Line> lineList = new ArrayList<>();
            journalEntry.setLine(lineList);

            Line creditLine = new Line();
            creditLine.setDetailType(LineDetailTypeEnum.JOURNAL_ENTRY_LINE_DETAIL);
            JournalEntryLineDetail journalCreditLine = new JournalEntryLineDetail();
            journalCreditLine.setPostingType(PostingTypeEnum.CREDIT);
            creditLine.setJournalEntryLineDetail(journalCreditLine);
            creditLine.setDescription(memo);
            lineList.add(creditLine);

            Line debitLine = new Line();
            debitLine.setDetailType(LineDetailTypeEnum.JOURNAL_ENTRY_LINE_DETAIL);
            JournalEntryLineDetail journalDebitLine = new JournalEntryLineDetail();
            journalDebitLine.setPostingType(PostingTypeEnum.DEBIT);
            debitLine.setJournalEntryLineDetail(journalDebitLine);
            debitLine.setDescription(memo);
            lineList.add(debitLine);

            ReferenceType creditAccount = new ReferenceType();
            ReferenceType debitAccount = new ReferenceType();

            switch (adjustType) {
                case 1:
                    debitAccount.setValue(inventoryAssetAccount.getAccountingId());
                    creditAccount.setValue(inventoryAdjustmentAccount.getAccountingId());
                    break;
                case 2:
                    if (amount.isNegative()) {
                        debitAccount.setValue(inventoryAssetAccount.getAccountingId());
                        creditAccount.setValue(inventoryAdjustmentAccount.getAccountingId());
                    } else {
                        debitAccount.setValue(inventoryAdjustmentAccount.getAccountingId());
                        creditAccount.setValue(inventoryAssetAccount.getAccountingId());
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    if (amount.isNegative()) {
                        debitAccount.setValue(inventoryAdjustmentAccount.getAccountingId());
                        creditAccount.setValue(inventoryAssetAccount.getAccountingId());
                    } else {
                        debitAccount.setValue(inventoryAssetAccount.getAccountingId());
                        creditAccount.setValue(inventoryAdjustmentAccount.getAccountingId());
                    }
                    break;
                default:
                    throw new FbiException(FbiMessage.GENERAL, "Unknown adjustment type: " + adjustType);
            }
            journalCreditLine.setAccountRef(creditAccount);
            journalDebitLine.setAccountRef(debitAccount);
            journalCreditLine.setClassRef(qboObjectCache.getClass(Integer.valueOf(qbClassId)));
            journalDebitLine.setClassRef(qboObjectCache.getClass(Integer.valueOf(qbClassId)));

            // Credit and debit use the same rounded amount
            Money roundedAmount = amount.round().abs();
            creditLine.setAmount(getQboMoney(roundedAmount));
            debitLine.setAmount(getQboMoney(roundedAmount));

            JournalEntry returnedJournal;
            try {
                returnedJournal = connectionDriver.put(journalEntry);
            } catch (QboApiException e) {
                FBLogger.error(e.getMessage(), e);
                throw new FbiException(FbiMessage.GENERAL, e.getMessage(), e);
            }

            return returnedJournal.getId();
        }

        return null;
    }

    /**
     * Converts Money to an amount with two decimal places for QBO.
     */
    private static BigDecimal getQboMoney(Money money) {
        return money.bigDecimalValue().setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    private int getAdjustmentAccountId(int partAccountId, String defaultAccount) {
        if (partAccountId <= 0) {
            return Integer.getInteger(defaultAccount, -1);
        } else {
            return partAccountId;
        }
    }

    public AsAccountFpo getAsAccount(int accountId, String propertyKey, String referencingObject) {
        // Use the default if it doesn't exist or is inactive.
        AsAccountFpo asAccountFpo = getAsAccountRepository().findById(accountId);
        if (asAccountFpo == null || !(asAccountFpo.isActiveFlag())) {
            asAccountFpo = getAsAccountRepository().findById(Integer.getInteger(propertyKey, -1));
        }
        if (asAccountFpo == null) {
            throw new ExceptionMainFree(CodeObjectConst.ACCOUNTING, CodeErrorConst.FREE_MESSAGE,
                    new Object[]{"Unable to find default account for: " + propertyKey + " for a " + referencingObject + ".  Please go through the Accounting Configuration Wizard and specify an account."});
        }
        return asAccountFpo;
    }

    public AsAccountFpo getDefaultAccount(PartFpo partFpo, boolean isCOGS, String referencingObject) {
        if (partFpo == null) {
            AsAccountFpo asAccount;
            if (isCOGS) {
                asAccount = getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), referencingObject);
            } else {
                asAccount = getAsAccount(-1, SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(), referencingObject);
            }
            return asAccount;
        }

        // get account first from part, then fall back to system property
        int partDefaultAccountId;
        String defaultAccount;
        if (isCOGS) {
            partDefaultAccountId = partFpo.getCogsAccountId();
            defaultAccount = SystemPropertyConst.ACCOUNT_COGS_ID.getName();
        } else {
            partDefaultAccountId = partFpo.getInventoryAccountId();
            switch (PartTypeConst.getConstant(Integer.valueOf(partFpo.getTypeId()))) {
                case CAPITAL:
                    defaultAccount = SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getName();
                    break;
                case INTERNAL_USE:
                    defaultAccount = SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getName();
                    break;
                case INVENTORY:
                    defaultAccount = SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName();
                    break;
                case LABOR:
                    defaultAccount = SystemPropertyConst.ACCOUNT_LABOR_ID.getName();
                    break;
                case NON_INVENTORY:
                    defaultAccount = SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getName();
                    break;
                case OVERHEAD:
                    defaultAccount = SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getName();
                    break;
                case SERVICE:
                    defaultAccount = SystemPropertyConst.ACCOUNT_SERVICE_ID.getName();
                    break;
                case MISC:
                    defaultAccount = SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName();
                    break;
                case SHIPPING:
                    defaultAccount = SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getName();
                    break;
                default:
                    return null;
            }
        }
        return getAsAccount(partDefaultAccountId, defaultAccount, referencingObject);
    }

    /**
     * Imports the QBO accounts, matching existing Fishbowl accounts by name.
     */
    private void importAccounts() throws QboApiException {

        List<AsAccountFpo> fishbowlAccountList = getAsAccountRepository().findAll();
        Map<String, AsAccountFpo> fishbowlAccountMap = new HashMap<>();
        for (AsAccountFpo account : fishbowlAccountList) {
            fishbowlAccountMap.put(account.getName().toLowerCase(Locale.US), account);
        }

        QboImportBatch<Account> batch = new QboImportBatch<>(connectionDriver, Account.class);

        while (batch.hasMore()) {
            List<Account> qboAccountList = batch.getNextBatch();
            for (Account qboAccount : qboAccountList) {
                self.importAccount(fishbowlAccountMap, qboAccount);
            }
        }

        try {
            syncManager.resetAccountReferences();
        } catch (FBException e) {
            throw new QboApiException(e.getMessage(), e);
        }
    }

    @FbTransactional
    public void importAccount(Map<String, AsAccountFpo> fishbowlAccountMap, Account qboAccount) {
        AsAccountFpo fishbowlAccount = fishbowlAccountMap.get(qboAccount.getFullyQualifiedName().toLowerCase(Locale.US));

        if (!qboAccount.isActive()) {
            if (fishbowlAccount != null) {
                fishbowlAccount.setActiveFlag(Boolean.FALSE);
                logicAccounting.saveAsAccount(fishbowlAccount);
            }
        } else {
            if (fishbowlAccount == null) {
                fishbowlAccount = new AsAccountFpo();
            }
            fishbowlAccount.setName(qboAccount.getFullyQualifiedName());
            fishbowlAccount.setAccountingId(qboAccount.getId());

            ASAccountTypeConst accountType = ASAccountTypeConst.getQboType(qboAccount.getAccountType().name());
            if (accountType != null) {
                fishbowlAccount.setTypeId(accountType.getId());
            }

            fishbowlAccount.setActiveFlag(qboAccount.isActive());
            fishbowlAccount.setAccountNumber(qboAccount.getAcctNum());
            logicAccounting.saveAsAccount(fishbowlAccount);
        }
    }

    @FbTransactional
    public AsAccountFpo createAccount(AccountTypeEnum accountType, AccountSubTypeEnum accountSubType,
                              String name, String description)
            throws QboApiException {

        Account account = new Account();
        account.setAccountType(accountType);
        account.setAccountSubType(accountSubType.value());
        account.setName(name);
        account.setDescription(description);

        Account qboAccount = connectionDriver.put(account);

        AsAccountFpo fishbowlAccount = new AsAccountFpo();
        fishbowlAccount.setName(qboAccount.getName());
        fishbowlAccount.setAccountingId(qboAccount.getId());

        ASAccountTypeConst qboType = ASAccountTypeConst.getQboType(qboAccount.getAccountType().name());
        if (qboType != null) {
            fishbowlAccount.setTypeId(qboType.getId());
        }

        fishbowlAccount.setActiveFlag(Boolean.TRUE);
        fishbowlAccount.setAccountNumber(qboAccount.getAcctNum());
        fishbowlAccount = getAsAccountRepository().save(fishbowlAccount);

        AccountFBData accountFBData = LogicAccounting.getAccountFBDataFromASAcctFPO(fishbowlAccount);
        ServerCache.addCacheObject(CacheListType.AS_ACCOUNT, accountFBData);

        return fishbowlAccount;
    }

    public String getCompanyName() throws FBException {
        String companyId = System.getProperty("QboCompanyId");
        companyId = connectionDriver.getQboConnection().getEncryptor().decrypt(companyId);

        CompanyInfo companyInfo;
        try {
            companyInfo = connectionDriver.get(new CompanyInfo(), companyId);
        } catch (QboApiException e) {
            throw new FBException(e);
        }
        logicSysProperties.setProperty(SystemPropertyConst.QBO_COUNTRY.getName(), companyInfo.getCountry());
        return companyInfo.getCompanyName();
    }

    @FbNewTransactional
    public void importCompany() throws FBException {
        String companyId = System.getProperty("QboCompanyId");
        companyId = connectionDriver.getQboConnection().getEncryptor().decrypt(companyId);

        CompanyInfo companyInfo;
        try {
            companyInfo = connectionDriver.get(new CompanyInfo(), companyId);
        } catch (QboApiException e) {
            throw new FBException(e);
        }

        // Company name
        CompanyFpo company = getCompanyRepository().getDefaultCompany();
        if (!Util.isEmpty(companyInfo.getCompanyName())) {
            company.setName(companyInfo.getCompanyName());
        }

        PhysicalAddress qboCompanyAddress = companyInfo.getCompanyAddr();
        AddressFpo orgAddress;
        if (qboCompanyAddress != null) {
            orgAddress = getAddress(AddressTypeConst.MAIN_OFFICE, qboCompanyAddress, company.getName());
        } else {
            orgAddress = getAddress(AddressTypeConst.SHIPPING, companyInfo.getShipAddr(), company.getName());
        }

        AddressFpo fbAddress = getAddressRepository().findMainDefaultAddressByAccount(company.getId());
        fbAddress.setAttn(orgAddress.getAttn());
        fbAddress.setName(orgAddress.getName());
        fbAddress.setStreet(orgAddress.getStreet());
        fbAddress.setCity(orgAddress.getCity());
        fbAddress.setZip(orgAddress.getZip());
        fbAddress.setCountry(orgAddress.getCountry());
        fbAddress.setState(orgAddress.getState());
        fbAddress.setTypeID(AddressTypeConst.MAIN_OFFICE.getId());
        fbAddress.setDefaultFlag(true);
        getCompanyRepository().save(company);

        List<AddressInformationFpo> contactList = new ArrayList<>();

        if (companyInfo.getPrimaryPhone() != null
                && !Util.isEmpty(companyInfo.getPrimaryPhone().getFreeFormNumber())) {

            String phoneNumber = getPhoneNumber(companyInfo.getPrimaryPhone());
            contactList.add(createAddressInformation("Phone", AddressInformationTypeConst.MAIN, phoneNumber));
        }

        if (companyInfo.getEmail() != null && !Util.isEmpty(companyInfo.getEmail().getAddress())) {
            String email = companyInfo.getEmail().getAddress();
            contactList.add(createAddressInformation("Email", AddressInformationTypeConst.EMAIL, email));
        }

        if (companyInfo.getWebAddr() != null && !Util.isEmpty(companyInfo.getWebAddr().getURI())) {
            String web = companyInfo.getWebAddr().getURI();
            contactList.add(createAddressInformation("Website", AddressInformationTypeConst.WEB, web));
        }

        fbAddress.setAddressInformationList(contactList);
        logicAddress.saveAddress(fbAddress, company.getAccountId());

        ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.COMPANY);
    }

    /**
     * Check if a customer exists. If they don't, add them.
     */
    private void importCustomers(boolean importJobs) throws QboApiException {
        List<Customer> qboCustomerList = getBatchList(Customer.class);
        qboCustomerList.sort((Customer customer1, Customer customer2) -> {
            int level1 = customer1.getLevel() == null ? 0 : customer1.getLevel();
            int level2 = customer2.getLevel() == null ? 0 : customer2.getLevel();
            return Integer.compare(level1, level2);
        });

        Map<String, Integer> qboToFbCustomerIds = new HashMap<>();
        Map<String, PaymentTermsFpo> qboPaymentTermsMap = new HashMap<>();

        String homeCurrencyCode = null;
        if (UtilCurrency.isMultiCurrency()) {
            homeCurrencyCode = getCurrencyRepository().getDefaultHomeCurrency().getCode();
        }

        for (Customer qboCustomer : qboCustomerList) {
            if (!importJobs && qboCustomer.isJob()) {
                continue;
            }

            CustomerFpo fbCustomer = getCustomerRepository().findByName(qboCustomer.getFullyQualifiedName());

            if (fbCustomer != null) {
                qboToFbCustomerIds.put(qboCustomer.getId(), fbCustomer.getId());
                continue;
            }

            self.importCustomer(qboToFbCustomerIds, qboPaymentTermsMap, homeCurrencyCode, qboCustomer);
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.CUSTOMERS);
        }

        // rebuild the customer cache
        getCustomerModule().listCustomersBigRefresh();
    }

    @FbNewTransactional
    public void importCustomer(Map<String, Integer> qboToFbCustomerIds, Map<String, PaymentTermsFpo> qboPaymentTermsMap,
                               String homeCurrencyCode, Customer qboCustomer) {
        CustomerFpo fbCustomer = new CustomerFpo();
        fbCustomer.setName(qboCustomer.getDisplayName());
        fbCustomer.setDateCreated(new Date());

        if (UtilCurrency.isMultiCurrency() && homeCurrencyCode != null
                && !homeCurrencyCode.equalsIgnoreCase(qboCustomer.getCurrencyRef().getValue())) {
            String currencyCode = qboCustomer.getCurrencyRef().getValue();
            CurrencyFpo currency = LogicCurrency.getCurrencyByCode(currencyCode);
            if (currency != null) {
                fbCustomer.setCurrencyId(currency.getId());
            }
        }

        if (qboCustomer.isJob()) {
            String qbParentId = qboCustomer.getParentRef().getValue();
            Integer fbParentId = qboToFbCustomerIds.get(qbParentId);
            fbCustomer.setParentId(fbParentId);
            fbCustomer.setJobDepth(qboCustomer.getLevel() + 1);
        }

        if (qboCustomer.getSalesTermRef() != null) {

            PaymentTermsFpo paymentTermFpo = getPaymentTerm(qboPaymentTermsMap, qboCustomer.getSalesTermRef().getValue());
            if (paymentTermFpo != null) {
                fbCustomer.setDefaultPaymentTermsId(paymentTermFpo.getId());
            }
        }

        fbCustomer.setTaxExempt(!(Util.isEmpty(qboCustomer.getResaleNum())));
        fbCustomer.setTaxExemptNumber(qboCustomer.getResaleNum());

        fbCustomer.setTaxRateId(getTaxRateId(qboCustomer.getTaxRateRef()));

        WebSiteAddress web = qboCustomer.getWebAddr();
        if (web != null) {
            fbCustomer.setUrl(web.getURI());
        }

        AccountFpo accountFpo = new AccountFpo();
        accountFpo.setTypeId(10);
        accountFpo = getAccountRepository().save(accountFpo);
        fbCustomer.setAccountId(accountFpo.getId());

        logicCustomer.ensureNumberIsUnique(fbCustomer, accountFpo.getId());

        attemptAutoMethods(fbCustomer);

        SysUserFpo sysUser = CacheListType.USER.getFbData(fbCustomer.getSysUserId());
        if (sysUser != null) {
            fbCustomer.setLastChangedUser(sysUser.getDisplayName());
        }
        fbCustomer = getCustomerRepository().save(fbCustomer);

        qboToFbCustomerIds.put(qboCustomer.getId(), fbCustomer.getId());

        createMemo(RecordTypeConst.CUSTOMER, fbCustomer.getId(), qboCustomer.getNotes());

        AddressFpo mainAddress = getAddress(AddressTypeConst.MAIN_OFFICE, qboCustomer.getBillAddr(), fbCustomer.getName());
        mainAddress.setAddressInformationList(getAddressInformation(qboCustomer));
        logicAddress.saveAddress(mainAddress, accountFpo.getId());

        AddressFpo shipAddress = getAddress(AddressTypeConst.SHIPPING, qboCustomer.getShipAddr(), fbCustomer.getName());
        // The shipping address is optional
        if (shipAddress != null) {
            logicAddress.saveAddress(shipAddress, accountFpo.getId());
        }
    }

    private <T extends IEntity> List<T> getBatchList(Class<T> qboClass) throws QboApiException {
        List<T> qboList = new ArrayList<>();

        QboImportBatch<T> batch = new QboImportBatch<>(connectionDriver, qboClass);
        while (batch.hasMore()) {
            qboList.addAll(batch.getNextBatch());
        }

        return qboList;
    }

    private AddressFpo getAddress(AddressTypeConst addressType, PhysicalAddress qboAddress, String fbName) {

        if (qboAddress == null && addressType != AddressTypeConst.MAIN_OFFICE) {
            return null;
        }

        AddressFpo fbAddress = new AddressFpo();
        fbAddress.setTypeID(addressType.getId());
        fbAddress.setDefaultFlag(true);
        fbAddress.setName(addressType.getAddressName());
        fbAddress.setAttn(Util.trunc(fbName, 41));

        fbAddress.setStreet("NONE");

        if (qboAddress == null) {
            return fbAddress;
        }

        StringJoiner street = new StringJoiner("\n");
        for (String line : Arrays.asList(qboAddress.getLine1(), qboAddress.getLine2(), qboAddress.getLine3(), qboAddress
                .getLine4(), qboAddress.getLine5())) {
            if (line != null) {
                street.add(line);
            }
        }

        if (!Util.isEmpty(street)) {
            fbAddress.setStreet(AccountingImportLogic.getAddressWithoutName(street.toString(), fbName));
        }

        if (qboAddress.getCity() != null) {
            fbAddress.setCity(qboAddress.getCity());
        }

        int countryId = -1;

        if (qboAddress.getCountry() != null) {
            CountryFpo country = getCountryRepository().findByCodeOrName(qboAddress.getCountry());
            if (country != null) {
                countryId = country.getId();
                fbAddress.setCountry(country);
            }
        }

        if (qboAddress.getCountrySubDivisionCode() != null) {
            StateFpo state;
            if (countryId != -1) {
                state = getStateRepository().findByCodeOrName(qboAddress.getCountrySubDivisionCode(), countryId);
            } else {
                state = getStateRepository().findByCodeOrName(qboAddress.getCountrySubDivisionCode());
            }
            fbAddress.setState(state);
        }

        if (qboAddress.getPostalCode() != null) {
            fbAddress.setZip(qboAddress.getPostalCode());
        }

        return fbAddress;
    }

    private void createMemo(RecordTypeConst recordType, int recordId, String notes) {
        if (!Util.isEmpty(notes)) {
            MemoFpo memo = new MemoFpo();
            memo.setMemo(notes);
            memo.setDateCreated(new Date());
            memo.setUserName("QBO Import");
            memo.setTableId(recordType.getId());
            memo.setRecordId(recordId);
            getMemoRepository().save(memo);
        }
    }

    /**
     * Attempts to return the tax rate associated with a customer
     */
    private int getTaxRateId(ReferenceType qboCustomerSalesTaxCodeRef) {
        if (qboCustomerSalesTaxCodeRef == null) {
            return 0;
        }

        String taxRateName = qboCustomerSalesTaxCodeRef.getName();
        if (PropertyUtil.isUs()) {
            TaxRateSearch taxRate = LogicTaxRate.getTaxRateSearch(taxRateName);
            if (taxRate != null) {
                return taxRate.getId();
            }
        } else {
            TaxRateFpo taxRate = getTaxRateRepository().findByCode(taxRateName);
            if (taxRate != null) {
                return taxRate.getId();
            }
        }

        return 0;
    }

    private void importTaxRates() throws QboApiException {
        Map<String, Integer> taxAgencyMap = new HashMap<>();

        // Read in all the tax agency info
        List<TaxAgency> taxAgencyList = getBatchList(TaxAgency.class);
        self.saveTaxAgencies(taxAgencyMap, taxAgencyList);

        // Get the TaxRates from QuickBooks
        List<TaxRate> qboTaxRateList = getBatchList(TaxRate.class);
        List<TaxCode> taxCodeList = getBatchList(TaxCode.class);

        // Save the tax codes in Fishbowl
        for (TaxCode taxCode : taxCodeList) {
            if (self.saveTaxRate(taxAgencyMap, qboTaxRateList, taxCode)) {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.COMPANY);
            }
        }
    }

    @FbNewTransactional
    public boolean saveTaxRate(Map<String, Integer> taxAgencyMap, List<TaxRate> qboTaxRateList, TaxCode taxCode) {

        if (Util.isEmpty(taxCode.getDomain())) {
            return false;
        }

        // Existing Fishbowl tax rates with the same name are not overwritten
        TaxRateFpo fishbowlTaxRate = getTaxRateRepository().findByName(taxCode.getName());

        if (fishbowlTaxRate == null) {
            fishbowlTaxRate = new TaxRateFpo();
        }

        if (!taxCode.isActive() && fishbowlTaxRate.getId() > 0) {
            fishbowlTaxRate.setActiveFlag(Boolean.FALSE);
            getTaxRateRepository().save(fishbowlTaxRate);
            return false;
        } else if (fishbowlTaxRate.getId() > 0) {
            return false;
        }

        BigDecimal salesTaxRate = getTaxRate(taxAgencyMap, qboTaxRateList, fishbowlTaxRate, taxCode.getSalesTaxRateList());

        BigDecimal purchaseTaxRate = getTaxRate(taxAgencyMap, qboTaxRateList, fishbowlTaxRate, taxCode.getPurchaseTaxRateList());

        fishbowlTaxRate.setName(taxCode.getName());
        fishbowlTaxRate.setCode(taxCode.getName());
        fishbowlTaxRate.setTypeId(TaxRateTypeConst.PERCENTAGE.getId());

        boolean hasSalesTax = taxCode.getSalesTaxRateList() != null &&
                !Util.isEmpty(taxCode.getSalesTaxRateList().getTaxRateDetail());

        boolean hasPurchaseTax = taxCode.getPurchaseTaxRateList() != null &&
                !Util.isEmpty(taxCode.getPurchaseTaxRateList().getTaxRateDetail());

        if (hasSalesTax) {
            fishbowlTaxRate.setRate(salesTaxRate.divide(new BigDecimal(100), 6,
                    RoundingMode.HALF_UP).doubleValue());
        } else {
            fishbowlTaxRate.setRate(purchaseTaxRate.divide(new BigDecimal(100), 6,
                    RoundingMode.HALF_UP).doubleValue());
        }

        if (!PropertyUtil.isUs()) {
            if (hasSalesTax && hasPurchaseTax) {
                // If the tax rate is applied to both sales and purchases, assign it to both order types
                fishbowlTaxRate.setOrderTypeId(0);
            } else if (hasSalesTax) {
                fishbowlTaxRate.setOrderTypeId(OrderTypeConst.SO.getId());
            } else { // Purchase Tax
                fishbowlTaxRate.setOrderTypeId(OrderTypeConst.PO.getId());
            }
        }
        fishbowlTaxRate.setAccountingId(taxCode.getId());
        fishbowlTaxRate.setActiveFlag(taxCode.isActive());
        getTaxRateRepository().save(fishbowlTaxRate);
        return true;
    }

    @FbNewTransactional
    public void saveTaxAgencies(Map<String, Integer> taxAgencyMap, List<TaxAgency> taxAgencyList) {

        for (TaxAgency taxAgency : taxAgencyList) {
            VendorFpo vendor = getVendorRepository().findByName(taxAgency.getDisplayName());

            if (vendor == null) {
                vendor = new VendorFpo();
                vendor.setName(taxAgency.getDisplayName());

                AccountFpo accountFpo = new AccountFpo();
                accountFpo = getAccountRepository().save(accountFpo);
                vendor.setAccountId(accountFpo.getId());

                vendor = getVendorRepository().save(vendor);

                AddressFpo address = getAddress(AddressTypeConst.MAIN_OFFICE, taxAgency.getBillAddr(), vendor.getName());
                List<AddressInformationFpo> contactList = new ArrayList<>();

                if (taxAgency.getPrimaryPhone() != null && !Util.isEmpty(taxAgency.getPrimaryPhone().getFreeFormNumber())) {
                    String phoneNumber = getPhoneNumber(taxAgency.getPrimaryPhone());
                    contactList.add(createAddressInformation("Phone", AddressInformationTypeConst.MAIN, phoneNumber));
                }
                address.setAddressInformationList(contactList);
                logicAddress.saveAddress(address, accountFpo.getId());
            }

            taxAgencyMap.put(taxAgency.getId(), vendor.getId());
        }
    }

    private BigDecimal getTaxRate(Map<String, Integer> taxAgencyMap, List<TaxRate> qboTaxRateList,
                                  TaxRateFpo fishbowlTaxRate, TaxRateList taxRateList) {

        BigDecimal taxRateAmount = BigDecimal.ZERO;

        if (taxRateList == null) {
            return taxRateAmount;
        }

        List<TaxRateDetail> taxRateDetailList = taxRateList.getTaxRateDetail();

        for (TaxRateDetail taxRateDetail : taxRateDetailList) {

            for (TaxRate qboTaxRate : qboTaxRateList) {

                if (qboTaxRate.getId().equals(taxRateDetail.getTaxRateRef().getValue())) {
                    taxRateAmount = taxRateAmount.add(qboTaxRate.getRateValue());

                    if (fishbowlTaxRate.getVendorId() == 0) {
                        Integer agencyId = taxAgencyMap.get(qboTaxRate.getAgencyRef().getValue());

                        if (agencyId != null) {
                            fishbowlTaxRate.setVendorId(agencyId);
                        }
                    }
                    break; // The matching tax rate was found
                }
            }
        }
        return taxRateAmount;
    }

    private void importCurrencies() throws QboApiException {
        List<Preferences> preferencesList = connectionDriver.get(new Preferences());

        if (Util.isEmpty(preferencesList)) {
            return;
        }
        Preferences preferences = preferencesList.get(0);
        checkCurrencySettings(preferences);

        String now = Util.format(new Date(), 5);
        List<CompanyCurrency> qboCurrencyList = getBatchList(CompanyCurrency.class);

        for (CompanyCurrency qboCurrency : qboCurrencyList) {
            if (self.importCurrency(now, qboCurrency)) {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.CURRENCIES);
            }
        }
    }

    @FbNewTransactional
    public boolean importCurrency(String now, CompanyCurrency qboCurrency) throws QboApiException {

        CurrencyFpo fbCurrency = getCurrencyRepository().findByCode(qboCurrency.getCode());

        if (fbCurrency == null) {
            fbCurrency = new CurrencyFpo();
            fbCurrency.setName(qboCurrency.getName());
            fbCurrency.setCode(qboCurrency.getCode());
            fbCurrency.setSymbolConst(LogicCurrency.getCurrencySymbolConstByCode(qboCurrency.getCode()));
        } else {
            // Keep rates that are excluded from updates.
            if (fbCurrency.isExcludeFromUpdate()) {
                return false;
            }
        }
        String query = "SELECT * FROM exchangerate WHERE " +
                "sourcecurrencycode ='" + qboCurrency.getCode() + "' AND asofdate='" + now + "'";

        List<ExchangeRate> rateList = connectionDriver.getWhere(query, new ExchangeRate());

        if (!Util.isEmpty(rateList)) {
            ExchangeRate rate = rateList.get(0);
            fbCurrency.setRate(rate.getRate().doubleValue());
        }

        fbCurrency.setActiveFlag(true);
        attemptAutoMethods(fbCurrency);

        fbCurrency = getCurrencyRepository().save(fbCurrency);

        ServerCache.addCacheObject(CacheListType.CURRENCY, fbCurrency);
        return true;
    }

    private void importClasses() throws QboApiException, FBException {
        List<com.intuit.ipp.data.Class> qboClassList = getBatchList(com.intuit.ipp.data.Class.class);
        qboClassList.sort((com.intuit.ipp.data.Class class1, com.intuit.ipp.data.Class class2) -> {
            int count1 = Util.numOfChars(class1.getFullyQualifiedName(), ':');
            int count2 = Util.numOfChars(class2.getFullyQualifiedName(), ':');
            return Integer.compare(count1, count2);
        });
        Map<String, Integer> qboToFbClassMap = new HashMap<>();

        for (com.intuit.ipp.data.Class qboClass : qboClassList) {
            if ("NONE".equalsIgnoreCase(qboClass.getFullyQualifiedName())) {
                continue;
            }

            if (self.importClass(qboToFbClassMap, qboClass)) {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.CLASSES);
            }
        }
    }

    @FbNewTransactional
    public boolean importClass(Map<String, Integer> qboToFbClassMap, com.intuit.ipp.data.Class qboClass) throws FBException {
        QbClassFpo classFpo;

        if (qboClass.isSubClass()) {
            classFpo = getQbClassRepository().findByName(qboClass.getFullyQualifiedName());
        } else {
            classFpo = getQbClassRepository().findByNameAndParentId(qboClass.getFullyQualifiedName(), 1);
        }

        if (classFpo != null) {
            qboToFbClassMap.put(qboClass.getId(), classFpo.getId());
            return false;
        }

        classFpo = new QbClassFpo();
        classFpo.setName(qboClass.getName());
        classFpo.setAccountingId(qboClass.getId());

        if (qboClass.isSubClass()) {
            classFpo.setParentId(qboToFbClassMap.get(qboClass.getParentRef().getValue()));
        }

        classFpo = logicQbClass.saveQbClass(classFpo);
        qboToFbClassMap.put(qboClass.getId(), classFpo.getId());

        return true;
    }

    private void importQboPaymentTerms() throws QboApiException {
        List<Term> qboTermsList = getBatchList(Term.class);

        for (Term qboPaymentTerm : qboTermsList) {
            if (self.saveQboPaymentTerm(qboPaymentTerm)) {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.COMPANY);
            }
        }
    }

    @FbNewTransactional
    public boolean saveQboPaymentTerm(Term qboPaymentTerm) {
        PaymentTermsFpo paymentTermsFpo = getPaymentTermsRepository().findByName(qboPaymentTerm.getName());

        if (paymentTermsFpo != null) {
            return false;
        }

        paymentTermsFpo = new PaymentTermsFpo();
        paymentTermsFpo.setName(qboPaymentTerm.getName());

        if ("STANDARD".equalsIgnoreCase(qboPaymentTerm.getType())) {
            paymentTermsFpo.setTypeId(PaymentTermsTypeConst.NET.getId());
            paymentTermsFpo.setNetDays(qboPaymentTerm.getDueDays());

            if (qboPaymentTerm.getDiscountDays() != null) {
                paymentTermsFpo.setDiscountDays(qboPaymentTerm.getDiscountDays());
            }

            if (qboPaymentTerm.getDiscountPercent() != null) {
                paymentTermsFpo.setDiscount(qboPaymentTerm.getDiscountPercent().doubleValue() / 100.0);
            }
        } else {
            paymentTermsFpo.setTypeId(PaymentTermsTypeConst.MONTH.getId());
            paymentTermsFpo.setNetDays(qboPaymentTerm.getDayOfMonthDue().intValue());

            if (qboPaymentTerm.getDueNextMonthDays() != null) {
                paymentTermsFpo.setNextMonth(qboPaymentTerm.getDueNextMonthDays().intValue());
            }

            if (qboPaymentTerm.getDiscountDayOfMonth() != null) {
                paymentTermsFpo.setDiscountDays(qboPaymentTerm.getDiscountDayOfMonth().intValue());
            }

            if (qboPaymentTerm.getDiscountPercent() != null) {
                paymentTermsFpo.setDiscount(qboPaymentTerm.getDiscountPercent().doubleValue() / 100.0);
            }
        }

        paymentTermsFpo = getPaymentTermsRepository().save(paymentTermsFpo);
        ServerCache.addCacheObject(CacheListType.PAYMENT_TERM, paymentTermsFpo);

        return true;
    }

    private void importVendors() throws QboApiException {
        Map<String, PaymentTermsFpo> qboPaymentTermsMap = new HashMap<>();
        List<Vendor> qboVendorList = getBatchList(Vendor.class);

        String homeCurrencyCode = null;
        if (UtilCurrency.isMultiCurrency()) {
            homeCurrencyCode = getCurrencyRepository().getDefaultHomeCurrency().getCode();
        }

        for (Vendor qboVendor : qboVendorList) {
            if (!qboVendor.isActive()) {
                continue;
            }

            VendorFpo vendorFpo = getVendorRepository().findByName(qboVendor.getDisplayName());

            if (vendorFpo != null) {
                continue;
            }

            self.importVendor(qboPaymentTermsMap, homeCurrencyCode, qboVendor);
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.VENDORS);
        }
    }

    @FbNewTransactional
    public void importVendor(Map<String, PaymentTermsFpo> qboPaymentTermsMap, String homeCurrencyCode, Vendor qboVendor) {

        VendorFpo vendorFpo = new VendorFpo();
        vendorFpo.setName(qboVendor.getDisplayName());
        vendorFpo.setAccountNum(qboVendor.getAcctNum());

        if (UtilCurrency.isMultiCurrency() && homeCurrencyCode != null
                && !homeCurrencyCode.equalsIgnoreCase(qboVendor.getCurrencyRef().getValue())) {
            String currencyCode = qboVendor.getCurrencyRef().getValue();
            CurrencyFpo currency = LogicCurrency.getCurrencyByCode(currencyCode);
            if (currency != null) {
                vendorFpo.setCurrencyId(currency.getId());
            }
        }

        if (qboVendor.getTermRef() != null) {
            PaymentTermsFpo paymentTermsFpo = getPaymentTerm(qboPaymentTermsMap, qboVendor.getTermRef().getValue());
            if (paymentTermsFpo != null) {
                vendorFpo.setDefaultPaymentTermsId(paymentTermsFpo.getId());
            }
        }

        if (qboVendor.getWebAddr() != null) {
            vendorFpo.setUrl(qboVendor.getWebAddr().getURI());
        }

        AccountFpo accountFpo = new AccountFpo();
        accountFpo.setTypeId(10);
        accountFpo = getAccountRepository().save(accountFpo);
        vendorFpo.setAccountId(accountFpo.getId());

        attemptAutoMethods(vendorFpo);

        vendorFpo.setLastChangedUser(CacheListType.USER.getFbData(getEveModule().getUserID()).getUserName());
        vendorFpo = getVendorRepository().save(vendorFpo);

        ServerCache.addCacheObject(CacheListType.VENDOR, new VendorSearchImpl(vendorFpo));

        createMemo(RecordTypeConst.VENDOR, vendorFpo.getId(), qboVendor.getNotes());

        AddressFpo address = getAddress(AddressTypeConst.MAIN_OFFICE, qboVendor.getBillAddr(), qboVendor.getDisplayName());
        address.setAddressInformationList(getAddressInformation(qboVendor));
        logicAddress.saveAddress(address, accountFpo.getId());
    }

    private PaymentTermsFpo getPaymentTerm(Map<String, PaymentTermsFpo> paymentTermsMap, String qboTermId) {
        PaymentTermsFpo paymentTermsFpo = paymentTermsMap.get(qboTermId);
        if (paymentTermsFpo != null) {
            return paymentTermsFpo;
        }

        // Otherwise look it up in QBO directly
        try {
            Term qboTerm = connectionDriver.get(new Term(), qboTermId);
            if (qboTerm == null) {
                return null;
            }

            PaymentTermsFpo paymentTerms = PaymentTermsModule.getPaymentTerms(qboTerm.getName());
            paymentTermsMap.put(qboTermId, paymentTerms);
            return paymentTerms;

        } catch (QboApiException e) {
            FBLogger.error(e.getMessage(), e);
            return null;
        }
    }

    private List<AddressInformationFpo> getAddressInformation(NameBase qboNameBase) {

        List<AddressInformationFpo> addressInformationList = new ArrayList<>();
        String name = qboNameBase.getDisplayName();

        if (qboNameBase.getPrimaryEmailAddr() != null) {
            String email = qboNameBase.getPrimaryEmailAddr().getAddress();
            addressInformationList.add(createAddressInformation(name, AddressInformationTypeConst.EMAIL, email));
        }

        if (qboNameBase.getPrimaryPhone() != null) {
            String phoneNumber = getPhoneNumber(qboNameBase.getPrimaryPhone());
            addressInformationList.add(createAddressInformation(name, AddressInformationTypeConst.MAIN, phoneNumber));
        }

        if (qboNameBase.getMobile() != null) {
            String phoneNumber = getPhoneNumber(qboNameBase.getMobile());
            addressInformationList.add(createAddressInformation(name, AddressInformationTypeConst.MOBILE, phoneNumber));
        }

        if (qboNameBase.getFax() != null) {
            String phoneNumber = getPhoneNumber(qboNameBase.getFax());
            addressInformationList.add(createAddressInformation(name, AddressInformationTypeConst.FAX, phoneNumber));
        }

        if (qboNameBase.getAlternatePhone() != null) {
            String phoneNumber = getPhoneNumber(qboNameBase.getAlternatePhone());
            addressInformationList.add(createAddressInformation(name, AddressInformationTypeConst.OTHER, phoneNumber));
        }
        return addressInformationList;
    }

    private AddressInformationFpo createAddressInformation(String name, AddressInformationTypeConst type, String data) {
        AddressInformationFpo info = new AddressInformationFpo();
        info.setName(name);
        info.setType(type);
        info.setData(data);
        info.setDefaultFlag(true);

        return info;
    }

    public Money getCustomerBalance(String contactName) throws FBException {

        List<Customer> customerList;
        try {
            customerList = connectionDriver.getWhere("SELECT Balance FROM Customer WHERE CompanyName = '"
                    + formatForQuery(contactName) + "'", new Customer());
        } catch (QboApiException e) {
            throw new FBException(e);
        }

        if (Util.isEmpty(customerList)) {
            return Money.ZERO;
        }

        return new Money(customerList.get(0).getBalance().doubleValue());
    }

    private String getPhoneNumber(TelephoneNumber phone){
        if (phone == null) {
            return null;
        }
        // The country code should be a number if present. Just check
        // that it's not a letter until we understand what it could contain
        StringBuilder phoneNumber = new StringBuilder();

        if (!Util.isEmpty(phone.getCountryCode()) && phone.getCountryCode().matches("[0-9]+")) {
            phoneNumber.append("+").append(phone.getCountryCode()).append(" ");
        }

        if (!Util.isEmpty(phone.getFreeFormNumber())) {
            phoneNumber.append(phone.getFreeFormNumber());
        }

        return phoneNumber.toString();
    }

    public static String formatForQuery(String value) {
        return value.replace("'", "\\'");
    }
}
