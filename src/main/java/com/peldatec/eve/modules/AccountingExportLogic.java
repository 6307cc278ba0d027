package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.IOrderItem;
import com.peldatec.common.data.accounting.JournalEntry;
import com.peldatec.common.data.accounting.JournalLine;
import com.peldatec.common.data.accounting.Order;
import com.peldatec.common.data.accounting.OrderItem;
import com.peldatec.common.data.accounting.Payment;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.acctdriver.quickbooks.logic.LogicQbdCustomer;
import com.peldatec.eve.modules.acctdriver.quickbooks.logic.LogicQbdVendor;
import com.peldatec.eve.modules.acctdriver.quickbooks.logic.LogicValidation;
import com.peldatec.eve.modules.logic.DataManager;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.SyncManager;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounting.LogicPayment;
import com.peldatec.eve.modules.logic.accounting.LogicQbClass;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.eve.modules.logic.integration.LogicQuickBooks;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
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
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderItemFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.AssocPriceTypeFpo;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.shipping.ShipCartonFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.Vendor;
import com.dortevia.qbfc.jibx.account.AccountRet;
import com.dortevia.qbfc.jibx.account.AccountTypeConst;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.AcctTransConst;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.quickbooks.QbOrderNumTypeConst;
import com.dortevia.sdk.constants.quickbooks.QbOtherValueConst;
import com.dortevia.sdk.constants.quickbooks.QbStatusConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountingExportLogic extends ImplController implements AccountingConst {

    /**
     * Maximum length soToOrder trims the FOB point name to before putting it on an order; longer
     * names are cut, shorter ones pass unchanged.
     */
    public static final int FOB_POINT_NAME_LENGTH = 13;
    /**
     * Character limit handed to the tracking formatter when tracking numbers are appended to sales
     * line descriptions; the finished description is separately cut once it passes 4095
     * characters.
     */
    private static final int MAX_QUICKBOOKS_LENGTH = 4095;
    /**
     * These three flags are the accountType argument of getDefaultAccount: true takes the part's
     * inventory account id with a default chosen by part type, false takes the COGS account.
     * DA_INVENTORY and DA_EXPENSE are both true, so they pick the same branch, and !DA_INVENTORY
     * behaves exactly like DA_COGS.
     */
    private static final boolean DA_INVENTORY = true;
    private static final boolean DA_EXPENSE = true;
    private static final boolean DA_COGS = false;

    /**
     * Maps a class id to its full class name for sales order lines. exportAll replaces it with an
     * empty map at the start of every run and getInvoicesSalesReceiptsOrRefunds fills it lazily,
     * so each class id is resolved through logicQbClass at most once per run. Every method that
     * reads it is reached only through exportAll, where it has already been created.
     */
    private Map<Integer, String> cachedHashMapOfFullClassName;

    @Autowired
    private LogicPayment logicPayment;
    @Autowired
    private LogicValidation logicValidation;
    @Autowired
    private LogicQbClass logicQbClass;
    @Autowired
    private LogicAccounting logicAccounting;
    @Autowired
    private LogicQbdCustomer logicQbdCustomer;
    @Autowired
    private LogicQbdVendor logicQbdVendor;
    @Autowired
    private DataManager dataManager;
    @Autowired
    private ObjectManager objectManager;
    @Autowired
    private SyncManager syncManager;

    // Self-Autowire
    @Autowired
    private AccountingExportLogic self;


    public void setSelf(AccountingExportLogic self) {
        this.self = self;
    }

    /**
     * Replaces the instance used for connecting and module lookups. The static qbDriver, qbExport
     * and alreadyExporting on LogicAccounting are not touched by this setter.
     */
    public void setLogicAccounting(LogicAccounting logicAccounting) {
        this.logicAccounting = logicAccounting;
    }

    /**
     * Runs the whole export and returns every stage's messages joined together; an empty string
     * means no stage reported a problem. It is synchronized on this bean and also guarded by the
     * static alreadyExporting semaphore shared with other export paths. It throws only when no
     * accounting system is defined, the currency check fails, another export holds the semaphore,
     * or the catch below rethrows a connection, null-result or sync failure.
     */
    public synchronized String exportAll() throws FbiException {

        // A fresh map per run, so class names cached by an earlier export are never reused.
        cachedHashMapOfFullClassName = new HashMap<>();

        // Did the user define what accounting system they will be exporting to?
        if (!LogicAccounting.isAccountingSystemDefined()) {
            // Raised before the semaphore is touched, so this failure needs no release.
            throw new FbiException(FbiMessage.ACCOUNTING_NOT_DEFINED);
        }

        // If QB, do multicurrency features in QB match with accounting feature in Fishbowl?
        try {
            // Any FBException from the currency comparison is rethrown as a connection failure
            // that carries the original message.
            LogicQuickBooks.doMultiCurrencyFeaturesMatch();
        } catch (FBException e) {
            throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_FAILED, e.getMessage());
        }

        // Are we currently exporting (Manual or Automatic)?
        if (!LogicAccounting.alreadyExporting.tryAcquire()) {
            // tryAcquire does not wait: if another export holds the permit, this call fails at
            // once with an export error instead of queueing behind it.
            throw new FbiException(FbiMessage.ACCOUNTING_EXPORT_ERROR);
        }

        // Collects the text returned by each stage. A stage returns null or an empty string when
        // it had nothing to report, and both are skipped through Util.isEmpty.
        StringBuilder errorMessages = new StringBuilder();

        // This try starts only after tryAcquire succeeded, so its finally releases exactly the
        // permit taken here. Throws that happen before it never release a permit they did not
        // acquire.
        try {
            // Opens the connection once for the run. Most stages call connect again themselves and
            // turn a failure there into their own message.
            logicAccounting.connectToQuickBooks();
            // The driver's beforeExport hook runs before the sync and before any record is sent.
            LogicAccounting.qbDriver.beforeExport();

            // Sync data between Fishbowl and the accounting system
            if (!syncAll()) {
                // On a failed sync every progress counter is closed before the throw, and the
                // catch below rethrows ACCOUNTING_SYNC_ERROR instead of turning it into text.
                ImportExportCounter.setAllExportingDone();
                throw new FbiException(FbiMessage.ACCOUNTING_SYNC_ERROR);
            }

            // Data validation
            logicValidation.setAccountingModule(getAccountingModule());
            // The validator is given the module and the live driver before validate runs. Its
            // result is not examined here, so validation stops the export only by throwing.
            logicValidation.setQbDriver(LogicAccounting.qbDriver);
            logicValidation.validate();
            ImportExportCounter.setDone(ImportExportCounter.ExportType.DATA_VALIDATION);

            //Vendors
            String errorMessage = exportVendors();
            // Vendor and then customer records are sent before any transaction stage in this
            // method. Their messages are appended, and the stage's counter is closed whether or
            // not errors occurred.
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }
            ImportExportCounter.setDone(ImportExportCounter.ExportType.VENDORS);

            // Customers
            errorMessage = exportCustomers();
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }
            ImportExportCounter.setDone(ImportExportCounter.ExportType.CUSTOMERS);

            // Post XO Journals and voided PO / XO postings
            List<PostXoFpo> postXoList = getPostXoRepository().findAllByStatusId(PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
            // Voided bills and voided item receipts are gathered into one list;
            // deleteVoidedPostPoItem reads each posting's status to decide which kind of
            // transaction to remove.
            List<PostPoFpo> postPoList = getPostPoRepository().findAllByStatusId(PostOrderStatusConst.FOR_VOID_BILL.getId());
            postPoList.addAll(getPostPoRepository().findAllByStatusId(PostOrderStatusConst.FOR_VOID_ITEM_RECEIPT.getId()));
            // All three lists are loaded before any work starts, so the combined MISCELLANEOUS
            // total is known up front and each of the three helpers advances the same counter.
            List<PostXoFpo> postXoVoidList = getPostXoRepository().findAllByStatusId(PostOrderStatusConst.FOR_VOID_JOURNAL_ENTRY.getId());
            // For example, 2 XO journal postings, 3 voided PO postings and 1 voided XO posting
            // give a possible count of 6.
            ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.MISCELLANEOUS, (postXoList.size() + postPoList.size() + postXoVoidList.size()));
            // XO journal entries are created first, then voided PO and XO transactions are
            // removed, all within the same progress stage.
            errorMessage = exportPostXoItems(postXoList);
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }
            errorMessage = deleteVoidedPostPoItems(postPoList);
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }
            errorMessage = deleteVoidedPostXoItems(postXoVoidList);
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }
            ImportExportCounter.setDone(ImportExportCounter.ExportType.MISCELLANEOUS);

            // Delete all reconciled item receipts
            boolean deletingReconciledItemReceiptsFailed = false;
            // When any reconciled item receipt could not be removed, the flag below makes
            // exportOrders skip building bills and vendor credits for the rest of this run.
            errorMessage = deleteReconciledItemReceipts();
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
                deletingReconciledItemReceiptsFailed = true;
            }
            ImportExportCounter.setDone(ImportExportCounter.ExportType.RECONCILED_INVENTORY_RECEIPTS);

            // Inventory Receipts
            errorMessage = exportItemReceipts();
            // Item receipts are exported after the reconciled ones have been removed above.
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }
            ImportExportCounter.setDone(ImportExportCounter.ExportType.INVENTORY_RECEIPTS);

            // Reconciled Ship Items
            errorMessage = exportReconciledShipItems();
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }
            ImportExportCounter.setDone(ImportExportCounter.ExportType.RECONCILED_SHIP_ITEMS);

            // All Orders (Sales and Credit Memos, Purchases and Vendor Credits)
            errorMessage = exportOrders(deletingReconciledItemReceiptsFailed);
            // exportOrders closes its own five counters in its finally, so nothing is marked done
            // here.
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }

            // Exporting Payments
            errorMessage = exportPayments();
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }
            ImportExportCounter.setDone(ImportExportCounter.ExportType.PAYMENTS);

            // Inventory Adjustments
            errorMessage = exportAdjustments();
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }
            ImportExportCounter.setDone(ImportExportCounter.ExportType.INVENTORY_ADJUSTMENTS);

            // Manufacturing Adjustments
            errorMessage = exportManufacturingAdjustments();
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }
            ImportExportCounter.setDone(ImportExportCounter.ExportType.MANUFACTURING_ADJUSTMENTS);

            // Shipping Costs
            errorMessage = exportShippingCosts();
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }
            ImportExportCounter.setDone(ImportExportCounter.ExportType.SHIPPING);

        } catch (Throwable e) {
            // Throwable is caught so a runtime failure in any stage still ends with the semaphore
            // released and the messages collected so far returned. The stages after the failing
            // one do not run.
            FBLogger.error(e.getMessage(), e);

            if (e instanceof FbiException) {
                FbiException thrown = (FbiException) e;
                // Connection failures, null connection results and sync errors are the only
                // FbiExceptions rethrown; every other problem becomes text in the returned
                // message.
                if (thrown.getFbiMessage() == FbiMessage.ACCOUNTING_CONNECTION_FAILED ||
                        thrown.getFbiMessage() == FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT ||
                        thrown.getFbiMessage() == FbiMessage.ACCOUNTING_SYNC_ERROR) {
                    throw thrown;
                }
            }
            // ExceptionMain carries its user text in getMsgErr; any other Throwable contributes
            // getMessage, which may be null.
            if (e instanceof ExceptionMain) {
                ExceptionMain thrown = (ExceptionMain) e;
                errorMessages.append(thrown.getMsgErr());
            } else
                errorMessages.append(e.getMessage());
        } finally {
            // Released on every path out of the try, including the rethrows above.
            LogicAccounting.alreadyExporting.release();
        }

        // Concatenation of every stage's text; the caller treats anything non-empty as the error
        // report.
        return errorMessages.toString();
    }

    /**
     * Exports the vendor postings selected by findAllForExport with code 60 still in ENTERED
     * status. A connection failure becomes the stage's whole message. The possible count is set
     * before the empty check, so an empty stage reports zero possible.
     */
    private String exportVendors() {

        try {
            logicAccounting.connectToQuickBooks();
        } catch (FBException e) {
            return e.getMessage();
        }

        // Each returned PostFpo's refId is used as the vendor id in updateVendor.
        List<PostFpo> itemList = getPostRepository().findAllForExport(OrderTypeConst.NONE, 60, PostStatusConst.ENTERED);
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.VENDORS, itemList.size());
        if (Util.isEmpty(itemList)) {
            return null;
        }

        StringBuilder errorMessages = new StringBuilder();

        // The vendor helper is initialised once with the driver's connection manager, cache and
        // module before the loop, and every exportVendor call below reuses that state.
        logicQbdVendor.init(LogicAccounting.qbDriver.getConnectionManager(), LogicAccounting.qbDriver.getQBCache(), getAccountingModule());

        for (PostFpo postFpo : itemList) {
            // Each vendor goes through self so its annotated method is applied per record.
            // Failures are joined with blank lines between them, and only successes advance the
            // counter.
            String errorMessage = self.exportVendor(postFpo);
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage).append("\n\n");
            } else {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.VENDORS);
            }
        }
        return errorMessages.toString();
    }

    /**
     * Sends one vendor and marks its posting POSTED. If the update fails, nothing is saved and the
     * posting stays ENTERED, so a later run selects it again.
     */
    @FbNewTransactional
    public String exportVendor(PostFpo postFpo) {
        // Update in accounting package
        String errorMessage = updateVendor(postFpo.getRefId());
        if (!Util.isEmpty(errorMessage)) {
            return errorMessage;
        }

        postFpo.setStatusId(PostStatusConst.POSTED.getId());
        postFpo.setDatePosted(new Date());
        // The posted total is copied from the posting's own amount; no value comes back from the
        // accounting system here.
        postFpo.setPostedTotalCost(postFpo.getAmount());
        getPostRepository().save(postFpo);
        return null;
    }

    /**
     * Looks the vendor up by id in the vendor cache rather than the repository, and passes only
     * its name to logicQbdVendor.updateVendor, which exportVendors initialised before the loop. It
     * returns null on success or the first error text.
     */
    private String updateVendor(int vendorId) {

        // Load vendor
        VendorSearch vendorSearch = CacheListType.VENDOR.getFbData(vendorId);
        if (vendorSearch == null) {
            return "Vendor " + vendorId + " does not exist.";
        }

        // Connect to Quick Books
        try {
            // Connection is re-checked for each vendor; a failure is logged and returned as this
            // vendor's error.
            logicAccounting.connectToQuickBooks();
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return e.getMessage();
        }
        String errorMessage = logicQbdVendor.updateVendor(vendorSearch.getName());
        if (!Util.isEmpty(errorMessage)) {
            return errorMessage;
        }

        return null;
    }

    /**
     * Exports the customer postings selected with code 70 in ENTERED status, in the same way as
     * exportVendors. Unlike vendors, the customer helper is initialised inside addModifyCustomer
     * for every address sent.
     */
    private String exportCustomers() {

        try {
            logicAccounting.connectToQuickBooks();
        } catch (FBException e) {
            return e.getMessage();
        }

        List<PostFpo> itemList = getPostRepository().findAllForExport(OrderTypeConst.NONE, 70, PostStatusConst.ENTERED);
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.CUSTOMERS, itemList.size());
        if (Util.isEmpty(itemList)) {
            return null;
        }

        StringBuilder errorMessages = new StringBuilder();

        for (PostFpo postFpo : itemList) {
            // Per-record call through self; only successes advance the CUSTOMERS counter.
            String errorMessage = self.exportCustomer(postFpo);
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage).append("\n\n");
            } else {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.CUSTOMERS);
            }
        }
        return errorMessages.toString();
    }

    /**
     * Sends one customer and marks its posting POSTED only when every address was accepted. On any
     * error the posting is left unsaved in ENTERED status.
     */
    @FbNewTransactional
    public String exportCustomer(PostFpo postFpo) {
        // Update in accounting package
        String errorMessage = updateCustomer(postFpo.getRefId());
        if (!Util.isEmpty(errorMessage)) {
            return errorMessage;
        }

        postFpo.setStatusId(PostStatusConst.POSTED.getId());
        postFpo.setDatePosted(new Date());
        postFpo.setPostedTotalCost(postFpo.getAmount());
        getPostRepository().save(postFpo);
        return null;
    }

    /**
     * Sends the customer once for each of two addresses. The first is the default found for the
     * BILLING and MAIN_OFFICE types; if it is missing, the call fails before anything is sent. The
     * second is the default shipping address, which is optional. A failure on the first send stops
     * the second.
     */
    private String updateCustomer(int customerId) {

        // Load customer
        CustomerFpo customerFpo = getCustomerRepository().findById(customerId);
        if (customerFpo == null) {
            return "Customer " + customerId + " does not exist.";
        }

        // Load customer main office, billing address
        AddressFpo billingAddress = UtilAddress.getDefaultAddressesByType(getAddressRepository().findAllByAccountId(customerFpo.getAccountId()), AddressTypeConst.BILLING, AddressTypeConst.MAIN_OFFICE);
        // Without this address nothing reaches the accounting system, and the message names the
        // customer.
        if (billingAddress == null) {
            return "Customer is missing a default Main Office address: " + customerFpo.getName();
        }
        String errorMessage = addModifyCustomer(customerFpo, billingAddress);
        if (!Util.isEmpty(errorMessage)) {
            return errorMessage;
        }

        // Shipping, Shipping address
        AddressFpo shippingAddress = UtilAddress.getDefaultAddressesByType(getAddressRepository().findAllByAccountId(customerFpo.getAccountId()), AddressTypeConst.SHIPPING, AddressTypeConst.SHIPPING);
        // The address list is queried again for the shipping lookup. With no default shipping
        // address, the billing send alone counts as success.
        if (shippingAddress != null) {
            errorMessage = addModifyCustomer(customerFpo, shippingAddress);
            if (!Util.isEmpty(errorMessage)) {
                return errorMessage;
            }
        }

        return null;
    }

    /**
     * Builds an IEntity from the customer and one address, adds the stored accounting id,
     * accounting hash, currency and contact details, and asks logicQbdCustomer to create or update
     * the customer. Any FBException is logged and returned as text, and null means success.
     */
    private String addModifyCustomer(CustomerFpo customerFpo, AddressFpo address) {

        // Connect to Quick Books
        try {
            logicAccounting.connectToQuickBooks();
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return e.getMessage();
        }
        // The stored id and hash are carried over from the local customer before sending.
        String accountingHash = customerFpo.getAccountingHash();
        String accountingId = customerFpo.getAccountingId();
        // The entity is built against the driver's current cache, which the connect call above has
        // just checked.
        IEntity entity = LogicQbdCustomer.getCustomerEntity(customerFpo, address, LogicAccounting.qbDriver.getQBCache());

        // The stored accounting hash is placed in the entity's accounting number field, next to
        // the accounting id.
        entity.setAccountingID(accountingId);
        entity.setAccountingNumber(accountingHash);

        // Specify Currency
        if (customerFpo.getCurrencyId() > 0) {
            // A currency id of zero or below leaves the entity's currency unset.
            CurrencyFpo customerCurrency = getCurrencyRepository().findById(customerFpo.getCurrencyId());
            entity.setCurrency(customerCurrency);
        }

        // Get Addresses
        getAddressInfo(entity, address.getId());

        // The helper is re-initialised for every address with the driver's connection manager,
        // cache, and non-taxable and taxable sales tax code refs, so it always works with the
        // current driver state.
        try {
            // Create or update the customer in QuickBooks
            logicQbdCustomer.init(LogicAccounting.qbDriver.getConnectionManager(), LogicAccounting.qbDriver.getQBCache(), LogicAccounting.qbDriver.getNonTaxableSalesTaxCodeRef(), LogicAccounting.qbDriver.getTaxableSalesTaxCodeRef());
            logicQbdCustomer.ensureCustomerExistsUpdate(entity, true, true);
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return e.getMessage();
        }

        return null;
    }

    /**
     * Copies the default contact entries of one address onto the entity by type. Entries are
     * applied in list order, so when two entries map to the same field the later one wins. MAIN
     * and WORK both set the phone, and types not listed in the switch are ignored.
     */
    protected void getAddressInfo(IEntity entity, int addressId) {
        // Only the entries flagged as default for this address are returned.
        List<AddressInformationFpo> contactList = getContactRepository().findAllByAddressIdAndDefault(addressId);
        for (AddressInformationFpo addressInformation : contactList) {
            String value = addressInformation.getData();
            switch (AddressInformationTypeConst.getConstant(addressInformation.getTypeId())) {
                // MAIN and WORK share the phone field, so with both present the one listed later
                // overwrites the other.
                case MAIN:
                case WORK:
                    entity.setPhone(value);
                    break;
                case FAX:
                    entity.setFax(value);
                    break;
                case MOBILE:
                    entity.setMobile(value);
                    break;
                case HOME:
                    entity.setHome(value);
                    break;
                case PAGER:
                    entity.setPager(value);
                    break;
                case EMAIL:
                    entity.setEmail(StringUtils.replacePattern(value, ">\\s*;\\s*<", "; "));
                    break;
                case WEB:
                    entity.setWeb(value);
                    break;
                case OTHER:
                    // OTHER entries go to the alternate phone field.
                    entity.setAltPhone(value);
                    break;
            }
        }
    }

    /**
     * Creates one journal entry for each XO posting in FOR_JOURNAL_ENTRY status. It makes no
     * connection of its own and relies on the one opened at the top of exportAll. Counting goes to
     * the shared MISCELLANEOUS stage.
     */
    private String exportPostXoItems(List<PostXoFpo> postXoList) {
        StringBuilder errorMessages = new StringBuilder();
        for (PostXoFpo postXoFpo : postXoList) {
            // Each posting goes through self; failures are joined with blank lines and successes
            // advance the counter.
            String errorMessage = self.exportPostXoItem(postXoFpo);
            if (Util.isEmpty(errorMessage)) {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MISCELLANEOUS);
            } else {
                errorMessages.append(errorMessage).append("\n\n");
            }
        }
        return errorMessages.toString();
    }

    /**
     * Builds one journal entry from an XO posting's items by summing signed amounts per account,
     * sends it, and writes the transaction ids back. If the send fails, nothing is saved and the
     * posting stays in FOR_JOURNAL_ENTRY status. Example with standard costing off: item A has
     * posted cost 0 and landed cost 100, so inventory gets +100. Item B is a shipping part with
     * posted cost 30 and landed equal to billed, so shipping accrual gets -30 and inventory gets a
     * further +30. The journal then has inventory +130 and accrual -30.
     */
    @FbNewTransactional
    public String exportPostXoItem(PostXoFpo postXoFpo) {
        Money amount;
        AsAccountFpo asAccountFpo;

        // group by accounts
        Map<AsAccountFpo, Money> accountMap = new HashMap<>();
        // Remembers which account each item's main amount went to, so its journal line id can be
        // found after the entry is created. The extra inventory amount added for
        // landed-equals-billed items is not recorded here.
        Map<PostXoItemFpo, AsAccountFpo> itemAccountMap = new HashMap<>();
        // Each item's receipt item and part are loaded by id and used without a null check.
        List<PostXoItemFpo> postXoItemFpoList = getPostXoItemRepository().findAllByPostXOId(postXoFpo.getId());
        for (PostXoItemFpo postXoItemFpo : postXoItemFpoList) {
            ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(postXoItemFpo.getRecordId());
            PartFpo partFpo = getPartRepository().findById(receiptItemFpo.getPartId());
            // A zero posted cost means nothing was posted for this item yet. The landed total cost
            // is then booked, to the part's variance account under standard costing and otherwise
            // to its inventory account.
            if (postXoItemFpo.getPostedTotalCost().isZero()) {
                amount = receiptItemFpo.getLandedTotalCost();
                if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) {
                    asAccountFpo = getAsAccount(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "PostXO");
                } else {
                    asAccountFpo = getDefaultAccount(partFpo, DA_INVENTORY, "PostXO");
                }
            } else {
                // An already-posted amount is reversed: the negated posted cost goes to the
                // shipping accrual account for shipping parts and to the inventory account for
                // other parts.
                amount = postXoItemFpo.getPostedTotalCost().negate();
                if (partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
                    asAccountFpo = getAsAccount(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), "Non-inventory Item");
                } else {
                    asAccountFpo = getDefaultAccount(partFpo, DA_INVENTORY, "PostXO");
                }
                // When landed and billed totals are equal, the posted cost is also added back to
                // the inventory account. For a non-shipping part this cancels the reversal above
                // on the same account, so that item nets to zero there.
                if (receiptItemFpo.getLandedTotalCost().equals(receiptItemFpo.getBilledTotalCost())) {
                    AsAccountFpo otherAccount = getDefaultAccount(partFpo, DA_INVENTORY, "PostXO");
                    accountMap.putIfAbsent(otherAccount, Money.ZERO);
                    Money runningAmount = accountMap.get(otherAccount);
                    accountMap.put(otherAccount, runningAmount.add(postXoItemFpo.getPostedTotalCost()));
                }
            }
            // Each item is listed once per posting, so putIfAbsent stores the account from the
            // branch chosen above.
            itemAccountMap.putIfAbsent(postXoItemFpo, asAccountFpo);
            accountMap.putIfAbsent(asAccountFpo, Money.ZERO);
            // Amounts are summed per account; AsAccountFpo equals and hashCode decide which items
            // share a line.
            Money runningAmount = accountMap.get(asAccountFpo);
            accountMap.put(asAccountFpo, runningAmount.add(amount));
        }

        // One journal line is made per account with a non-zero total, all dated with the posting's
        // post date.
        List<JournalLine> journalLineList = new ArrayList<>();
        // HashMap iteration order is unspecified, so line order in the journal entry does not
        // follow item order.
        for (Map.Entry<AsAccountFpo, Money> entry : accountMap.entrySet()) {
            amount = entry.getValue();
            // An account whose items cancel out gets no line, and items mapped to it later receive
            // no line id.
            if (amount.isZero()) {
                continue;
            }
            journalLineList.add(createJournalLine(postXoFpo.getPostDate(), amount, entry.getKey()));
        }

        // The whole list goes out as one journal entry; on failure the error is logged and
        // returned with nothing saved locally.
        String errorMessage = LogicAccounting.qbExport.createJournalEntry(journalLineList);
        if (!Util.isEmpty(errorMessage)) {
            FBLogger.error(errorMessage);
            return errorMessage;
        }

        // Write-back: the header takes its status, date, transaction id, edit sequence and
        // reference number from the first item whose account has a line. Each matched item then
        // stores that line's line id. If no item matches any line, the header is not updated.
        boolean firstTime = true;
        Date date = new Date();
        // Lines are matched to items by account equality, the same key used when grouping.
        for (PostXoItemFpo postXoItemFpo : postXoItemFpoList) {
            asAccountFpo = itemAccountMap.get(postXoItemFpo);
            JournalLine journalLine = null;
            for (JournalLine line : journalLineList) {
                if (line.getAccount().equals(asAccountFpo)) {
                    journalLine = line;
                    break;
                }
            }
            if (journalLine != null) {
                if (firstTime) {
                    firstTime = false;

                    // The header moves from FOR_JOURNAL_ENTRY to JOURNAL_ENTRY, so later runs do
                    // not select it again.
                    postXoFpo.setStatusId(PostOrderStatusConst.JOURNAL_ENTRY.getId());
                    postXoFpo.setDatePosted(date);
                    postXoFpo.setExtTxnId(journalLine.getTxnID());
                    postXoFpo.setExtTxnHash(journalLine.getEditSequence());
                    postXoFpo.setExtRefNumber(journalLine.getRefNumber());
                    // The instance returned by save replaces the local reference for any later use
                    // in this method.
                    postXoFpo = getPostXoRepository().save(postXoFpo);
                }

                postXoItemFpo.setExtTxnLineId(journalLine.getTxnLineID());
                getPostXoItemRepository().save(postXoItemFpo);
            }
        }

        return null;
    }

    /**
     * Removes the accounting transactions behind PO postings voided as bills or item receipts,
     * together with their local rows. Exceptions are caught per posting, so one failure does not
     * stop the rest. Exception text is appended without the blank-line separator used for returned
     * messages.
     */
    private String deleteVoidedPostPoItems(List<PostPoFpo> postPoList) {

        try {
            logicAccounting.connectToQuickBooks();
        } catch (FBException e) {
            return e.getMessage();
        }

        StringBuilder errorMessages = new StringBuilder();
        for (PostPoFpo postPoFpo : postPoList) {
            try {
                // Goes through self so the annotated method is applied to each posting separately.
                String errorMessage = self.deleteVoidedPostPoItem(postPoFpo);
                if (Util.isEmpty(errorMessage)) {
                    ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MISCELLANEOUS);
                } else {
                    errorMessages.append(errorMessage).append("\n\n");
                }
            } catch (Exception e) {
                // The exception is logged with its stack and only its message is kept for the
                // report.
                FBLogger.error(e.getMessage(), e);
                errorMessages.append(e.getMessage());
            }
        }
        return errorMessages.toString();
    }

    /**
     * Removes one voided PO posting from the accounting system and then deletes it and its items
     * locally. If it has items and another posting shares its transaction id, only line-level
     * deletion is requested on the shared transaction and the other posting receives the new edit
     * sequence. Otherwise the whole bill or item receipt is deleted. Any error returned here
     * leaves the local rows in place.
     */
    @FbNewTransactional
    public String deleteVoidedPostPoItem(PostPoFpo postPoFpo) {

        // Loaded before anything is deleted, because the items are removed one by one at the end.
        List<PostPoItemFpo> postPoItemFpoList = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());
        PostPoFpo anotherPostPoFpo = null;
        // Looks for another posting with the same external transaction id. A posting without a
        // transaction id never looks for one and goes down the whole-transaction path.
        if (!Util.isEmpty(postPoFpo.getExtTxnId())) {
            anotherPostPoFpo = getPostPoRepository().findByExtTxnIDNotThisOne(postPoFpo.getExtTxnId(), postPoFpo.getId());
        }

        // The transaction id is read before any change, since the posting itself is deleted at the
        // end.
        String txnId = postPoFpo.getExtTxnId();
        // The edit sequence is passed as a StringBuilder and read back afterwards, so whatever the
        // driver leaves in it becomes the other posting's stored hash.
        StringBuilder editSequence = new StringBuilder(postPoFpo.getExtTxnHash());
        // Line-level path: the line ids collected are those of items on other postings that share
        // this transaction, and no expense line ids are passed.
        if (postPoItemFpoList.size() > 0 && anotherPostPoFpo != null) {
            // Items belonging to other postings on the same transaction id.
            List<PostPoItemFpo> remainingPostPOItemFpoList = getPostPoItemRepository().findAllByTxnIdNotOnPostPoId(txnId, postPoFpo.getId());
            List<String> listOfExpenseIDs = new ArrayList<>();
            List<String> listOfItemLineIDs = new ArrayList<>();
            for (PostPoItemFpo postPOItemFpo : remainingPostPOItemFpoList) {
                listOfItemLineIDs.add(postPOItemFpo.getExtTxnLineId());
            }

            // delete all of the other lines individually
            if (postPoFpo.getStatusId() == PostOrderStatusConst.FOR_VOID_BILL.getId()) {
                // Bill lines are used for FOR_VOID_BILL; any other status here, meaning
                // FOR_VOID_ITEM_RECEIPT, uses item receipt lines.
                if (!LogicAccounting.qbExport.deleteBillLines(txnId, editSequence, listOfExpenseIDs, listOfItemLineIDs)) {
                    PurchaseOrderFpo poFpo = getPoRepository().findById(postPoFpo.getPoId());
                    // Driver error code 10 returns a message and keeps the local rows. Any other
                    // failure is logged at debug level and processing continues as if the lines
                    // were already gone.
                    if (LogicAccounting.qbDriver.getErrorCode() == 10) {
                        return "Could not delete Bill line items associated with a receipt for PO# " + poFpo.getNum() +
                                ".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n";
                    } else {
                        // Processing continues to the local delete after this debug message.
                        FBLogger.debug("Could not delete a Bill line items associated with a receipt for PO# " + poFpo.getNum() + ".  Assuming it's deleted.  txnID = " + txnId);
                    }
                }
            } else {
                if (!LogicAccounting.qbExport.deleteItemReceiptLines(txnId, editSequence, listOfExpenseIDs, listOfItemLineIDs)) {
                    PurchaseOrderFpo poFpo = getPoRepository().findById(postPoFpo.getPoId());
                    if (LogicAccounting.qbDriver.getErrorCode() == 10) {
                        return "Could not delete a Item Receipt line items associated with a receipt for PO# " + poFpo.getNum() +
                                ".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n";
                    } else {
                        FBLogger.debug("Could not delete a ItemReceipt line items associated with a receipt for PO# " + poFpo.getNum() + ".  Assuming it's deleted.  txnID = " + txnId);
                    }
                }
            }
            // The other posting is looked up again and given the edit sequence the driver left in
            // the builder.
            PostPoFpo otherPostPoFpo = getPostPoRepository().findByExtTxnIDNotThisOne(txnId, postPoFpo.getId());
            otherPostPoFpo.setExtTxnHash(editSequence.toString());
            getPostPoRepository().save(otherPostPoFpo);
        } else {

            // Whole-transaction path: a voided bill is deleted by transaction id, and a voided
            // item receipt goes through the shared deleteItemReceipt helper.
            if (postPoFpo.getStatusId() == PostOrderStatusConst.FOR_VOID_BILL.getId()) {
                if (!LogicAccounting.qbExport.deleteBill(txnId)) {
                    PurchaseOrderFpo poFpo = getPoRepository().findById(postPoFpo.getPoId());
                    if (LogicAccounting.qbDriver.getErrorCode() == 10) {
                        return "Could not delete a Bill associated with a receipt for PO# " + poFpo.getNum() +
                                ".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n";
                    } else {
                        FBLogger.debug("Could not delete a Bill associated with a receipt for PO# " + poFpo.getNum() + ".  Assuming it's deleted.  txnID = " + txnId);
                    }
                }
            } else {
                // deleteItemReceipt returns text only for error code 10 and for the closing-date
                // code; other failures count as already deleted.
                String errorMessage = deleteItemReceipt(txnId, postPoFpo);
                if (!Util.isEmpty(errorMessage)) {
                    return errorMessage;
                }
            }
        }
        // Local rows are removed only after the accounting side reported success or a failure that
        // is tolerated.
        for (PostPoItemFpo postPOItemFpo : postPoItemFpoList) {
            getPostPoItemRepository().delete(postPOItemFpo);
        }
        getPostPoRepository().delete(postPoFpo);
        return null;
    }

    /**
     * Removes the journal entries of XO postings in FOR_VOID_JOURNAL_ENTRY status, then their
     * local rows. Exceptions are caught per posting and their messages appended without a
     * separator.
     */
    private String deleteVoidedPostXoItems(List<PostXoFpo> postXoList) {

        try {
            logicAccounting.connectToQuickBooks();
        } catch (FBException e) {
            return e.getMessage();
        }

        StringBuilder errorMessages = new StringBuilder();
        for (PostXoFpo postXoFpo : postXoList) {
            try {
                // Goes through self so each posting is handled in its own annotated call.
                String errorMessage = self.deleteVoidedPostXoItem(postXoFpo);
                if (Util.isEmpty(errorMessage)) {
                    ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MISCELLANEOUS);
                } else {
                    errorMessages.append(errorMessage).append("\n\n");
                }
            } catch (Exception e) {
                FBLogger.error(e.getMessage(), e);
                errorMessages.append(e.getMessage());
            }
        }
        return errorMessages.toString();
    }

    /**
     * Deletes the journal entry recorded on one voided XO posting, then its items and the posting
     * itself.
     */
    @FbNewTransactional
    public String deleteVoidedPostXoItem(PostXoFpo postXoFpo) {
        String txnId = postXoFpo.getExtTxnId();
        // Deletion is by the stored transaction id only; no edit sequence is needed.
        if (!LogicAccounting.qbExport.deleteJournalEntry(txnId)) {
            XoFpo xoFpo = getXoRepository().findById(postXoFpo.getXOId());
            // Error code 10 returns a message and keeps the rows for a later run. Other failures
            // are logged at debug level and treated as already deleted.
            if (LogicAccounting.qbDriver.getErrorCode() == 10) {
                return "Could not delete the Journal Entry associated with a receipt for XO# " + xoFpo.getNum() +
                        ".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n";
            } else {
                FBLogger.debug("Could not delete the Journal Entry associated with a receipt for XO# " + xoFpo.getNum() + ".  Assuming it's deleted.  txnID = " + txnId);
            }
        }
        // Items are deleted in bulk by posting id before the header row.
        getPostXoItemRepository().deleteAllByPostXoId(postXoFpo.getId());
        getPostXoRepository().delete(postXoFpo);

        return null;
    }

    /**
     * Removes, or strips lines from, the item receipts of the postings returned by
     * findAllPreviouslyOnItemReceipts, and clears their transaction fields locally. Any returned
     * message makes exportAll report a failure and skip bills and vendor credits for the run.
     */
    private String deleteReconciledItemReceipts() {

        try {
            logicAccounting.connectToQuickBooks();
        } catch (FBException e) {
            return e.getMessage();
        }

        // The possible count is the number of postings found, even when some are later skipped
        // without change.
        List<PostPoFpo> postPoFpoList = getPostPoRepository().findAllPreviouslyOnItemReceipts();
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.RECONCILED_INVENTORY_RECEIPTS, postPoFpoList.size());
        StringBuilder errorMessages = new StringBuilder();
        // Each posting is read again by id before processing. An earlier record in this loop can
        // save a new hash on other postings that share its transaction, and the instances from the
        // list query would not show that.
        for (PostPoFpo tempPostPoFpo : postPoFpoList) {

            // reload the object
            PostPoFpo postPoFpo = getPostPoRepository().findById(tempPostPoFpo.getId());
            // The per-record call goes through self; both Exception and ExceptionMainFree are
            // caught, so a failure in one posting does not stop the loop.
            try {
                String errorMessage = self.deleteReconciledItemReceipt(postPoFpo);
                if (!Util.isEmpty(errorMessage)) {
                    errorMessages.append(errorMessage).append("\n\n");
                } else {
                    ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.RECONCILED_INVENTORY_RECEIPTS);
                }
            } catch (Exception | ExceptionMainFree e) {
                // The exception text is appended without a separator, unlike returned messages.
                FBLogger.error(e.getMessage(), e);
                errorMessages.append(e.getMessage());
            }
        }

        return errorMessages.toString();
    }

    /**
     * Detaches one posting from its item receipt and clears its transaction fields so it no longer
     * points at an external transaction. It returns null without changes when the posting has no
     * items, its first item has no receipt item, or it has no transaction id. Only the first
     * item's receipt is used to decide how to delete.
     */
    @FbNewTransactional
    public String deleteReconciledItemReceipt(PostPoFpo postPoFpo) {
        List<PostPoItemFpo> postPoItemFpoList = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());
        // An empty item list leaves the posting untouched and counts as success.
        if (Util.isEmpty(postPoItemFpoList)) {
            return null;
        }

        PostPoItemFpo postPoItemFpo1 = postPoItemFpoList.get(0);
        // A non-positive receipt item id on the first item also counts as success with no change.
        if (postPoItemFpo1.getReceiptItemId() <= 0) {
            return null;
        }

        // The receipt is reached through the first item's receipt item and is used only for its
        // status below.
        ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(postPoItemFpo1.getReceiptItemId());
        ReceiptFpo receiptFpo = getReceiptRepository().findById(receiptItemFpo.getReceiptId());
        String txnId = postPoFpo.getExtTxnId();
        // Without a transaction id there is nothing to remove on the accounting side.
        if (Util.isEmpty(txnId)) {
            return null;
        }

        // delete item receipt
        StringBuilder editSequence = new StringBuilder(postPoFpo.getExtTxnHash());
        // For a receipt with status id 40 the whole item receipt is deleted, whether or not other
        // postings share it.
        if (receiptFpo.getStatusId() == 40) {
            String errorMessage = deleteItemReceipt(txnId, postPoFpo);
            if (!Util.isEmpty(errorMessage)) {
                return errorMessage;
            }
        } else {
            // Otherwise the whole receipt is deleted only when no other posting shares its
            // transaction. With sharers, only line deletion is requested, passing the other
            // postings' line ids.
            List<PostPoItemFpo> remainingPostPoItemFpoList = getPostPoItemRepository().findAllByTxnIdNotOnPostPoId(txnId, postPoFpo.getId());
            // No other posting references this transaction, so it is removed as a whole.
            if (remainingPostPoItemFpoList.size() == 0) {
                String errorMessage = deleteItemReceipt(txnId, postPoFpo);
                if (!Util.isEmpty(errorMessage)) {
                    return errorMessage;
                }
            } else {
                List<String> listOfExpenseIDs = new ArrayList<>();
                List<String> listOfItemLineIDs = new ArrayList<>();
                for (PostPoItemFpo postPOItemFpo : remainingPostPoItemFpoList) {
                    listOfItemLineIDs.add(postPOItemFpo.getExtTxnLineId());
                }
                // The builder receives the driver's edit sequence, which is copied below to every
                // other posting on the transaction.
                if (!LogicAccounting.qbExport.deleteItemReceiptLines(txnId, editSequence, listOfExpenseIDs, listOfItemLineIDs)) {
                    // Any failure code other than 20 returns a message and leaves this posting
                    // unchanged. Code 20 is logged and processing continues.
                    if (LogicAccounting.qbDriver.getErrorCode() != 20) {
                        FBLogger.info("Could not delete the ItemReceipt line items.  txnID = " + txnId);
                        return "Could not delete the ItemReceipt line items.  txnID = " + txnId;
                    } else {
                        FBLogger.info("Could not delete the ItemReceipt line items.  txnID = " + txnId);
                        FBLogger.info("Assuming it is deleting and moving on.");
                    }
                }
                // Unlike the voided-posting path, every other posting sharing the transaction id
                // receives the new edit sequence, not just one.
                List<PostPoFpo> otherPostPoFpoList = getPostPoRepository().findAllByExtTxnIdNotThisOne(txnId, postPoFpo.getId());
                for (PostPoFpo otherPostPoFpo : otherPostPoFpoList) {
                    otherPostPoFpo.setExtTxnHash(editSequence.toString());
                    getPostPoRepository().save(otherPostPoFpo);
                }
            }
        }

        // Updates
        for (PostPoItemFpo postPOItemFpo : postPoItemFpoList) {
            // Transaction fields are blanked with empty strings rather than nulls.
            postPOItemFpo.setExtTxnLineId("");
            postPOItemFpo.setExtTxnHash("");
            postPOItemFpo.setExtTxnId("");
            getPostPoItemRepository().save(postPOItemFpo);
        }

        // The header loses its transaction id, hash, number, journal id, journal-posted flag and
        // posted date. Status is not changed here.
        postPoFpo.setExtTxnId("");
        postPoFpo.setExtTxnHash("");
        postPoFpo.setExtTxnNumber(0);
        postPoFpo.setJournalTxnId("");
        postPoFpo.setJournalPosted(false);
        postPoFpo.setDatePosted(null);
        getPostPoRepository().save(postPoFpo);

        return null;
    }

    /**
     * Deletes an item receipt by transaction id and returns a message only for error code 10 or
     * for the code from QbStatusConst.COULD_NOT_DELETE_CLOSING_DATE. Any other failure is logged
     * at debug level and null is returned, so callers go on to delete or clear their local rows.
     */
    private String deleteItemReceipt(String txnId, PostPoFpo postPoFpo) {
        if (!LogicAccounting.qbExport.deleteItemReceipt(txnId)) {
            PurchaseOrderFpo poFpo = getPoRepository().findById(postPoFpo.getPoId());
            // Both message branches look up the purchase order only to put its number in the text.
            if (LogicAccounting.qbDriver.getErrorCode() == 10) {
                return "Could not delete a Item Receipt associated with a receipt for PO# " + poFpo.getNum() +
                        ".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n";
            } else if (LogicAccounting.qbDriver.getErrorCode() == QbStatusConst.COULD_NOT_DELETE_CLOSING_DATE.getId()) {
                // The closing-date message carries only the PO number, without the lock
                // explanation.
                return "Could not delete a Item Receipt associated with a receipt for PO# " + poFpo.getNum() + "\n\n";
            } else {
                // Treated as already deleted; null is returned to the caller.
                FBLogger.debug("Could not delete a ItemReceipt associated with a receipt for PO# " + poFpo.getNum() + ".  Assuming it's deleted.  txnID = " + txnId);
            }
        }
        return null;
    }

    /**
     * Creates item receipts for postings in FOR_ITEM_RECEIPT status. It returns null when there
     * are none, and then the possible count is not set for this stage.
     */
    private String exportItemReceipts() {

        try {
            logicAccounting.connectToQuickBooks();
        } catch (FBException e) {
            return e.getMessage();
        }

        // These postings come after the reconciled receipt removal that exportAll runs just before
        // this stage.
        List<PostPoFpo> postPoFpoList = getPostPoRepository().findAllByStatusId(PostOrderStatusConst.FOR_ITEM_RECEIPT.getId());
        if (Util.isEmpty(postPoFpoList)) {
            return null;
        }

        StringBuilder errorMessages = new StringBuilder();
        // The possible count is set only when there is at least one posting.
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.INVENTORY_RECEIPTS, postPoFpoList.size());
        for (PostPoFpo postPoFpo : postPoFpoList) {
            // Each posting goes through self; successes advance the INVENTORY_RECEIPTS counter.
            String errorMessage = self.exportItemReceipt(postPoFpo);
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage).append("\n\n");
            } else {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.INVENTORY_RECEIPTS);
            }
        }

        return errorMessages.toString();
    }

    /**
     * Converts one PO posting into an Order, sends it as an item receipt, and stores the external
     * ids on the posting and its items with status ITEM_RECEIPT. When conversion fails it returns
     * null, which the caller counts as done; the conversion error was already added to the
     * module's error messages.
     */
    @FbNewTransactional
    public String exportItemReceipt(PostPoFpo postPoFpo) {
        // postPoToOrder returns null after any exception while building lines.
        Order order = postPoToOrder(postPoFpo);
        if (order == null) {
            return null;
        }

        List<IOrder> myOrders = new ArrayList<>();
        myOrders.add(order);
        // The driver takes a list; here it always holds just this one order.
        String errorMessage = LogicAccounting.qbDriver.createItemReceipts(myOrders);

        if (!Util.isEmpty(errorMessage)) {
            return errorMessage;
        }
        // clone the posting if it already has a transaction id
        if (!Util.isEmpty(postPoFpo.getExtTxnId())) {
            // A posting that already has a transaction id is replaced by postPoFpo.clone() before
            // the new values are set, so the loaded instance keeps its old transaction fields.
            postPoFpo = postPoFpo.clone();
        }
        // The external ids and numbers come from the order object after the driver returned.
        postPoFpo.setExtRefNumber(order.getRefNumber());
        postPoFpo.setExtTxnHash(order.getEditSequence());
        postPoFpo.setExtTxnId(order.getTxnID());
        postPoFpo.setExtTxnNumber(order.getTxnNumber());
        postPoFpo.setDatePosted(new Date());
        // ITEM_RECEIPT status and journalPosted true are set together with the new transaction
        // ids.
        postPoFpo.setStatusId(PostOrderStatusConst.ITEM_RECEIPT.getId());
        postPoFpo.setJournalPosted(true);
        getPostPoRepository().save(postPoFpo);

        // Each order item still holds the PostPoItemFpo it was built from, so the line ids can be
        // copied back one by one.
        for (IOrderItem orderItem : order.getItemList()) {
            PostPoItemFpo postPoItemFpo = orderItem.getPostPoItemFpo();
            postPoItemFpo.setExtTxnLineId(orderItem.getTxnLineID());
            postPoItemFpo.setExtRefNumber(orderItem.getRefNumber());
            postPoItemFpo.setExtTxnId(orderItem.getTxnID());
            postPoItemFpo.setExtTxnHash(orderItem.getEditSequence());
            getPostPoItemRepository().save(postPoItemFpo);
        }
        return null;
    }

    /**
     * Builds an Order from a PO posting: poToOrder supplies the header, then one OrderItem is made
     * per posted item, carrying quantity, costs, tax, class, customer, accounts and variances. Any
     * exception while building lines, including a UOM conversion failure, is logged, added to the
     * module's error text, and turns the result into null so the posting is skipped.
     */
    private Order postPoToOrder(PostPoFpo postPoFpo) {

        // Costing method in use
        CostingMethodConst costingMethodId = CostManager.getCostingMethod();
        OrderItem orderItem;

        // Setup a new PO for FB
        PurchaseOrderFpo poFpo = getPoRepository().findById(postPoFpo.getPoId());

        // The header is built from the PO before any posting-specific values are set.
        Order order = poToOrder(poFpo);
        order.setPostPoFPO(postPoFpo);

        // The posting's post date is used both as the order date and as its posted date.
        Date date = postPoFpo.getPostDate();
        order.setDate(date);
        order.setDatePosted(date);
        order.setRefNumber(postPoFpo.getExtRefNumber());
        // Everything from here to the end of the loop sits inside one try, so a failure on any
        // line discards the whole order.
        try {
            PurchaseOrderItemFpo poItemFpo;

            // Get PO Items
            List<PurchaseOrderItemFpo> poItems = getPoItemRepository().findAllByPOId(postPoFpo.getPoId());
            // Each posted item becomes one order line, in the order the repository returns them.
            List<PostPoItemFpo> postPoItemFpos = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());
            for (PostPoItemFpo postPOItemFpo : postPoItemFpos) {

                // Setup a new PO Item for FB
                orderItem = new OrderItem();
                // The line is added to the order before its fields are filled, so later early
                // exits still leave it in the order.
                order.add(orderItem);
                orderItem.setPostPoItemFpo(postPOItemFpo);

                // Tax rate id 1 is the starting value. Outside the US it is replaced by the
                // receipt item's tax, or, when there is no receipt item, by the PO item's tax.
                TaxRateFpo itemTaxRate = getTaxRateRepository().findById(1);
                ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(postPOItemFpo.getReceiptItemId());
                // In the US the tax rate loaded here is never used, because line tax is only set
                // under the same non-US test further down.
                if (!PropertyUtil.isUs()) {
                    if (receiptItemFpo != null && receiptItemFpo.getId() > 0) {
                        itemTaxRate = getTaxRateRepository().findById(receiptItemFpo.getTaxId());
                    } else {
                        PurchaseOrderItemFpo poItem = getPoItemRepository().findById(postPOItemFpo.getPoItemId());
                        if (poItem != null) {
                            itemTaxRate = getTaxRateRepository().findById(poItem.getTaxId());
                        }
                    }
                }
                // Load corresponding PO item
                if (postPOItemFpo.getPoItemId() == 0) {

                    poItemFpo = new PurchaseOrderItemFpo();

                    // This path requires a receipt item; its part supplies the number, UOM and
                    // description.
                    PartFpo partFpo = getPartRepository().findById(receiptItemFpo.getPartId());
                    poItemFpo.setPartId(partFpo.getId());
                    poItemFpo.setPartNum(partFpo.getNum());
                    poItemFpo.setUomId(partFpo.getUomId());
                    poItemFpo.setDescription(partFpo.getDescription());
                    poItemFpo.setQbClassId(1);
                    poItemFpo.setTypeId(POItemTypeConst.PURCHASE.getId());
                    poItemFpo.setQbClassId(poFpo.getQbClassId());

                    // Setup a new Vendor for FB
                    VendorFpo vendorFpo = getVendorRepository().findById(poFpo.getVendorId());
                    // The order's vendor address and vendor are set from the PO's vendor, the same
                    // values setOrderAddressToVendorDefault already set in poToOrder.
                    order.setVendorAddress(getAddressRepository().getDefaultForAccountId(vendorFpo.getAccountId()));
                    order.setVendorFPO(vendorFpo);
                } else {
                    // Matched by id among the PO's loaded items; the helper returns null when no
                    // item matches.
                    poItemFpo = findPoItemById(postPOItemFpo.getPoItemId(), poItems);
                }

                // Do we care about taxes?
                if (!PropertyUtil.isUs()) {
                    // Outside the US each line carries its own tax id and code.
                    orderItem.setTaxId(itemTaxRate.getId());
                    orderItem.setTaxCode(itemTaxRate.getCode());
                }

                // Get quantity and costs
                Quantity qty = postPOItemFpo.getQty();
                // Unit cost is derived from the posted total. For example, a total of 25.00 over
                // quantity 4 gives 6.25.
                Money totalCost = postPOItemFpo.getPostedTotalCost();
                orderItem.setQuantity(qty);
                // Money.divide with the posted quantity; the line's total price stays the exact
                // posted total.
                Money unitCost = totalCost.divide(qty);
                orderItem.setUnitAmount(unitCost);
                orderItem.setTotalPrice(totalCost);
                orderItem.setName(poItemFpo.getPartNum());

                // A PO item that names a customer attaches it to the line, built with the
                // customer's default address.
                if (poItemFpo.getCustomerId() > 0) {
                    CustomerFpo customer = getCustomerRepository().findById(poItemFpo.getCustomerId());
                    AddressFpo address = UtilAddress.getDefault(getAddressRepository().findAllByAccountId(customer.getAccountId()));
                    IEntity cust = LogicQbdCustomer.getCustomerEntity(customer, address, LogicAccounting.qbDriver.getQBCache());
                    orderItem.setCustomer(cust);
                }

                // Credit return and misc credit lines use the posted total cost as landed cost.
                // Other lines use the receipt item's landed total cost.
                if (poItemFpo.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId() ||
                        poItemFpo.getTypeId() == POItemTypeConst.MISC_CREDIT.getId()) {

                    // Credit return / misc credit lines use the posted total cost
                    orderItem.setLandedTotalCost(totalCost);

                } else {
                    // This order item was not a credit return / misc credit line
                    receiptItemFpo = getReceiptItemRepository().findById(postPOItemFpo.getReceiptItemId());
                    // A missing receipt item adds a message to the module's error text and skips
                    // the rest of this line's setup; the line stays in the order.
                    if (receiptItemFpo == null) {
                        AccountingModule.appendErrorMessage("Could not find Receipt Item : " + postPOItemFpo.getReceiptItemId() + " for PO ID : " + postPoFpo.getPoId());
                        continue;
                    } else {
                        orderItem.setLandedTotalCost(receiptItemFpo.getLandedTotalCost());
                    }
                }
                // When the PO item names an outsourced part, the line carries that part's number,
                // description and expense account, plus the receipt item's outsourced cost.
                PartFpo outsourcedPart = getPartRepository().findById(poItemFpo.getOutsourcedPartId());
                if (outsourcedPart != null) {
                    orderItem.setOutsourcedName(outsourcedPart.getNum());
                    orderItem.setOutsourcedDescription(outsourcedPart.getDescription());
                    orderItem.setOutsourcedAccount(getDefaultAccount(outsourcedPart, DA_EXPENSE, "Part"));
                    orderItem.setOutsourcedAmount(receiptItemFpo.getOutsourcedCost());
                }

                AsAccountFpo asAccountFpo;
                StringBuilder desc;
                // A part id of 0 marks a misc line. Its description always shows the UOM, and
                // getDefaultAccount with a null part and DA_EXPENSE resolves to the misc expense
                // default.
                if (poItemFpo.getPartId() == 0) {
                    // MISC Item
                    desc = new StringBuilder(poItemFpo.getPartNum());
                    desc.append(" - ").append(poItemFpo.getDescription());
                    desc.append("  (UOM = ").append(UOMUtil.getUomName(poItemFpo.getUomId())).append(")");
                    // With a null part, the true flag goes straight to ACCOUNT_MISC_EXPENSE_ID.
                    asAccountFpo = getDefaultAccount(null, DA_EXPENSE, "Part");
                    orderItem.setInventoryAssetAccount(asAccountFpo);
                    orderItem.setPartType(PartTypeConst.MISC);
                } else {
                    // Part
                    PartFpo partFpo = getPartRepository().findById(poItemFpo.getPartId());
                    desc = new StringBuilder(partFpo.getNum());
                    desc.append(" - ").append(poItemFpo.getDescription());

                    // Only show the UOM if it doesn't match the part's UOM
                    int poUomID = poItemFpo.getUomId();
                    int partUomID = partFpo.getUomId();
                    // For a real part the UOM is appended only when the PO line's UOM differs from
                    // the part's.
                    if (poUomID != partUomID) {
                        desc.append("  (UOM = ").append(UOMUtil.getUomName(poUomID)).append(")");
                    }
                    orderItem.setPartType(PartTypeConst.getConstant(partFpo.getTypeId()));

                    // Inventory parts normally book to their inventory asset account. On a
                    // drop-ship PO, !DA_INVENTORY is false, so the COGS account is used instead.
                    if (partFpo.getTypeId() == PartTypeConst.INVENTORY.getId()) {
                        if (poFpo.getTypeId() == POTypeConst.DROP_SHIP.getId()) {
                            // !DA_INVENTORY equals DA_COGS, which selects the part's COGS account
                            // with the ACCOUNT_COGS_ID default.
                            asAccountFpo = getDefaultAccount(partFpo, !DA_INVENTORY, "Part");
                        } else {
                            asAccountFpo = getDefaultAccount(partFpo, DA_INVENTORY, "Part");
                        }
                        orderItem.setInventoryAssetAccount(asAccountFpo);
                    } else {
                        // Non-inventory parts: DA_EXPENSE is true, which reads the part's
                        // inventory account id field and falls back to a default chosen by the
                        // part type.
                        asAccountFpo = getDefaultAccount(partFpo, DA_EXPENSE, "Part");
                        orderItem.setExpenseAccount(asAccountFpo);

                        // Shipping parts also get the shipping accrual account. When the receipt
                        // item was not billed to the vendor, the line becomes type 6 and its
                        // variance is the billed total cost on that accrual account.
                        if (partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
                            asAccountFpo = getAsAccount(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), "Non-inventory Item");
                            orderItem.setShippingAccrualAccount(asAccountFpo);
                            if (receiptItemFpo != null) {
                                // This check needs a receipt item; when it was not found the line
                                // keeps only the expense and accrual accounts.
                                if (!receiptItemFpo.isBillVendorFlag()) {
                                    orderItem.setOrderItemType(6); // Shipping Receipt
                                    orderItem.setTotalVariance(receiptItemFpo.getBilledTotalCost(), asAccountFpo);
                                }
                            }
                        }
                    }

                    // If CREDIT RETURN, set line item as Credit Return
                    if (poItemFpo.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId() ||
                            poItemFpo.getTypeId() == POItemTypeConst.MISC_CREDIT.getId()) {
                        // Type 4 marks credit returns, and misc credits are treated the same way.
                        // isForCreditReturn and the standard cost variance below both read this
                        // type.
                        orderItem.setOrderItemType(4);
                    }

                    // Standard-cost variance applies only to inventory parts on POs that are not
                    // drop-ship. The landed unit cost is compared with the standard cost stored on
                    // the posted item, and the difference is booked to the part's variance
                    // account.
                    if (costingMethodId == CostingMethodConst.CM_STANDARD &&
                            partFpo.getTypeId() == PartTypeConst.INVENTORY.getId() &&
                            poFpo.getTypeId() != POTypeConst.DROP_SHIP.getId()) {

                        // For example, landed 105 over quantity 10 gives a landed unit cost of
                        // 10.5.
                        Money landedUnitCost = orderItem.getLandedTotalCost().divide(qty);
                        if (orderItem.getOrderItemType() == 4) { // 4 == Credit Return
                            landedUnitCost = landedUnitCost.negate();
                        }

                        // Convert landedUnitCost to the part's UOM
                        if (poUomID != partUomID) {
                            // The unit cost is converted into the part's UOM before it is compared
                            // with standard cost. A null result means the two UOMs cannot be
                            // converted, and the throw below discards the whole order through the
                            // outer catch.
                            landedUnitCost = UOMUtil.convertMoney(landedUnitCost, poUomID, partUomID, true);
                            if (landedUnitCost == null) {
                                throw new FBException(FbiMessage.UOM_INCOMPATABLE.getMessage() + " PO #" + poFpo.getNum() + " Line #" + poItemFpo.getPoLineItem());
                            }
                        }

                        // The absolute value makes the comparison independent of the sign used for
                        // credit returns.
                        landedUnitCost = landedUnitCost.abs();

                        // CM_STANDARD Costing method
                        asAccountFpo = getAsAccount(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "Part");
                        // Ordinary lines compare against the stored standard cost, and equal
                        // values produce no variance.
                        if (poItemFpo.getTypeId() != POItemTypeConst.OUT_SOURCED.getId()) {
                            // Example: quantity 10, standard 10, landed 105 gives total standard
                            // 100 and variance 100 - 105 = -5. For a credit return with landed
                            // total -105, the variance is 100 + (-105) = -5.
                            if (!landedUnitCost.equals(postPOItemFpo.getStdCost())) {
                                // Compare the landedUnitCost and the part standard cost
                                // Convert qty to the part's UOM
                                Quantity q1 = qty;
                                if (poUomID != partUomID){
                                    q1 = UOMUtil.convertQty(q1, poUomID,partUomID, true);
                                }
                                // The quantity is converted into the part's UOM first, so standard
                                // cost and quantity are in the same unit.
                                Money totalStandardCost = postPOItemFpo.getStdCost().multiply(q1.doubleValue());
                                Money variance;
                                if (orderItem.getOrderItemType() == 4) {
                                    // Credit Return
                                    variance = totalStandardCost.add(orderItem.getLandedTotalCost());
                                } else {
                                    variance = totalStandardCost.subtract(orderItem.getLandedTotalCost());
                                }
                                orderItem.setTotalVariance(variance, asAccountFpo);
                            }
                        } else {
                            // Outsourced lines: the per-unit variance is the outsourced part's
                            // standard cost minus this part's standard cost, minus the landed unit
                            // cost. For example, (30 - 20) - 8 = 2 per unit, times quantity 5
                            // gives 10 on the outsourced part's variance account.
                            Money outsourcedVariance = outsourcedPart.getStdCost().subtract(partFpo.getStdCost());
                            Money varianceUnitCost = outsourcedVariance.subtract(landedUnitCost);
                            AsAccountFpo outsourcedVarianceAccount = getAsAccount(outsourcedPart.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "Part");
                            // The quantity multiplied here is the line's own quantity, without UOM
                            // conversion.
                            orderItem.setTotalVariance(varianceUnitCost.multiply(orderItem.getQuantity()), outsourcedVarianceAccount);
                        }
                    } else if (poItemFpo.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId() && partFpo.getTypeId() == PartTypeConst.INVENTORY.getId()) {
                        Money curTotalCostForQty;
                        // When standard costing does not apply, inventory credit returns compare
                        // the cost currently on record with the PO unit cost times the returned
                        // quantity. Any difference goes to the COGS account.
                        if (postPOItemFpo.getShipItemId() > 0) {
                            ShipItemFpo shipItem = getShipItemRepository().findById(postPOItemFpo.getShipItemId());
                            curTotalCostForQty = shipItem.getTotalCost();
                        } else {
                            curTotalCostForQty = totalCost;
                        }
                        // For example, unit cost 5 times quantity -10 gives 50 after abs; against
                        // a ship item total of 48 the variance is 48 - 50 = -2.
                        Money totalCostReturned = poItemFpo.getUnitCost().multiply(postPOItemFpo.getQty());
                        totalCostReturned = totalCostReturned.abs();

                        if (!totalCostReturned.equals(curTotalCostForQty)) {
                            // setup the COGS account variance
                            Money variance = curTotalCostForQty.subtract(totalCostReturned);
                            // The part's COGS account with the ACCOUNT_COGS_ID default, used both
                            // as the variance account and as the line's COGS account.
                            asAccountFpo = getAsAccount(partFpo.getCogsAccountId(), SystemPropertyConst.ACCOUNT_COGS_ID.getName(), "Part return");
                            orderItem.setTotalVariance(variance, asAccountFpo);
                            orderItem.setCogsAccount(asAccountFpo);
                        }
                    }
                }

                // Append PO's Note (if any?)
                boolean addPONotes = SystemPropertyConst.ACCOUNTING_EXPORT_ORDER_ITEM_NOTE.getBoolean();
                // The PO line note is appended only when the property is on and the note is
                // non-empty.
                if (addPONotes && poItemFpo.getNote() != null && !poItemFpo.getNote().isEmpty()) {
                    desc.append(" - Note: ").append(poItemFpo.getNote());
                }

                // Set the customer from the receipt item
                if (receiptItemFpo == null) {
                    // The receipt item is reloaded only when it is still null at this point.
                    receiptItemFpo = getReceiptItemRepository().findById(postPOItemFpo.getReceiptItemId());
                }
                // The receipt item's customer, or null when there is none, replaces whatever
                // customer the PO item set above.
                if (receiptItemFpo != null && receiptItemFpo.getCustomerId() > 0) {
                    CustomerFpo customer = getCustomerRepository().findById(receiptItemFpo.getCustomerId());
                    AddressFpo address = UtilAddress.getDefault(getAddressRepository().findAllByAccountId(customer.getAccountId()));
                    IEntity cust = LogicQbdCustomer.getCustomerEntity(customer, address, LogicAccounting.qbDriver.getQBCache());
                    orderItem.setCustomer(cust);
                } else {
                    // Without a receipt-item customer the line's customer is cleared.
                    orderItem.setCustomer(null);
                }
                orderItem.setDescription(desc.toString());
                orderItem.setQbClass(logicQbClass.getFullQbClassName(poItemFpo.getQbClassId()));
            }
        } catch (Exception e) {
            // Catches every exception from line building; the message goes to the log and to the
            // module's error text.
            FBLogger.error(e.getMessage(), e);
            AccountingModule.appendErrorMessage(e.getMessage());
            // A null return makes callers skip this posting. exportItemReceipt then counts it as
            // done, and getBillsOrVendorCredits leaves it out of both lists.
            order = null;
        }
        return order;
    }

    /**
     * Linear search of the PO's items by id; returns null when none matches.
     */
    private PurchaseOrderItemFpo findPoItemById(int poItemId, List<PurchaseOrderItemFpo> poItemList) {
        for (PurchaseOrderItemFpo poItemFpo : poItemList) {
            if (poItemFpo.getId() == poItemId) {
                return poItemFpo;
            }
        }
        return null;
    }

    /**
     * Builds the order header shared by every posting of a PO: memo, remit-to address, ship-to
     * address, vendor, payment terms, AR and AP accounts, class and tax tracking, an optional
     * vendor-currency AP account, and the currency rate. Lines are added by postPoToOrder.
     */
    protected Order poToOrder(PurchaseOrderFpo poFpo) {
        Order order = new Order();
        order.setId(poFpo.getId(), OrderTypeConst.PO.getId());

        StringBuilder description = new StringBuilder();
        // The memo always starts with the PO number; the PO note is added only when
        // ACCOUNTING_NOTES_IN_MEMO_FIELD is on.
        description.append("FB: PO# - ").append(poFpo.getNum());

        if (SystemPropertyConst.ACCOUNTING_NOTES_IN_MEMO_FIELD.getBoolean()) {
            if (!Util.isEmpty(poFpo.getNote())) {
                description.append("  ").append(poFpo.getNote());
            }
        }
        order.setMemo(description.toString());
        // Create the remit to address
        AddressFpo billToAddress = new AddressFpo();
        // The bill-to address is built from the PO's remit-to fields, with state and country
        // resolved through the caches.
        billToAddress.setName(poFpo.getRemitToName());
        billToAddress.setStreet(poFpo.getRemitAddress());
        billToAddress.setCity(poFpo.getRemitCity());
        billToAddress.setState(CacheListType.STATE.getFbData(poFpo.getRemitStateId()));
        billToAddress.setZip(poFpo.getRemitZip());
        billToAddress.setCountry(CacheListType.COUNTRY.getFbData(poFpo.getRemitCountryId()));
        order.setBillToAddress(billToAddress);

        // Create the ship to address
        order.setShipToAddress(LogicAddress.buildShippingAddress(poFpo));

        // Setup a default Vendor Address for FB
        setOrderAddressToVendorDefault(poFpo, order);

        // Setup the Payment Terms
        setOrderPaymentTerms(poFpo, order);

        // Setup Accounts Payable and Receivable
        setOrderAccountsPayableAndReceivable(order);

        // Setup QB Class and Tax Tracking
        setOrderClassAndTaxTracking(poFpo, order);

        // Setup Vendor Currency ID Account
        if (!PropertyUtil.isAu()) {
            // This must run after setOrderAccountsPayableAndReceivable, because it can replace the
            // default AP account with the vendor's currency account. It is skipped when
            // PropertyUtil.isAu is true.
            checkForVendorCurrencyAccount(poFpo, order);
        }

        // The rate stays 1 unless multicurrency is on, the PO has a currency and PropertyUtil.isAu
        // is false.
        double currencyRate = 1;
        if (!PropertyUtil.isAu()) {
            // A PO with currency id 0 keeps the rate of 1 even when multicurrency is on.
            if (UtilCurrency.isMultiCurrency() && poFpo.getCurrencyId() > 0) {
                currencyRate = poFpo.getCurrencyRate();
            }
        }
        order.setCurrencyRate(currencyRate);
        return order;
    }

    /**
     * Updates reconciled SO items locally: drop-ship items take their receipt's landed cost, and
     * other changed items have their journal line edited by the cost difference. The counter
     * advances for every item, whatever happens to it, and the method always returns null.
     * Exceptions are not caught here and end in exportAll's catch.
     */
    private String exportReconciledShipItems() {

        try {
            logicAccounting.connectToQuickBooks();
        } catch (FBException e) {
            return e.getMessage();
        }

        // SO items whose cost changed since they were posted.
        List<PostSoItemFpo> postSoItemFpoList = getPostSoItemRepository().findAllUpdatedSincePost(OrderTypeConst.SO.getId());
        // Drop-ship SO items that have since been reconciled against a receipt.
        List<PostSoItemFpo> dropShippedPostSoItemFpoList = getPostSoItemRepository().findAllReconciledDropShips();
        // The possible count covers both lists, and both loops below advance the same counter.
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.RECONCILED_SHIP_ITEMS, postSoItemFpoList.size() + dropShippedPostSoItemFpoList.size());
        // Drop-ship items are handled first; only their stored posted cost changes, and nothing is
        // sent out.
        for (PostSoItemFpo postSoItemFpo : dropShippedPostSoItemFpoList) {
            self.exportReconciledShipItem(postSoItemFpo);
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.RECONCILED_SHIP_ITEMS);
        }

        // Each changed item edits its existing journal line through self.
        for (PostSoItemFpo postSoItemFpo : postSoItemFpoList) {
            self.updatePostedSoItemJournalEntries(postSoItemFpo);
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.RECONCILED_SHIP_ITEMS);
        }

        // This stage never reports errors; journal edit failures are only logged as warnings
        // inside updatePostedSoItemJournalEntries.
        return null;
    }

    /**
     * Copies the receipt item's landed total cost onto the SO item's posted total cost and saves
     * it. The receipt item is loaded by id and used without a null check.
     */
    @FbNewTransactional
    public void exportReconciledShipItem(PostSoItemFpo postSoItemFpo) {
        ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(postSoItemFpo.getReceiptItemId());
        postSoItemFpo.setPostedTotalCost(receiptItemFpo.getLandedTotalCost());
        getPostSoItemRepository().save(postSoItemFpo);
    }

    /**
     * Builds every bill, vendor credit, invoice, sales receipt and credit memo, then sends them in
     * that order through the handlers. Bills and vendor credits are not built at all when
     * reconciled receipt removal failed earlier. The five progress counters are closed in the
     * finally even when a handler throws.
     */
    private String exportOrders(boolean deletingReconciledItemReceiptsFailed) {

        try {
            logicAccounting.connectToQuickBooks();
        } catch (FBException e) {
            return e.getMessage();
        }
        List<IOrder> bills = new ArrayList<>();
        List<IOrder> vendorCredits = new ArrayList<>();
        // Skipping here leaves FOR_BILL postings untouched for a later run.
        if (!deletingReconciledItemReceiptsFailed) {
            getBillsOrVendorCredits(bills, vendorCredits);
        }

        StringBuilder errorMessages = new StringBuilder();

        List<IOrder> invoiceList = new ArrayList<>();
        List<IOrder> salesReceiptList = new ArrayList<>();
        List<IOrder> creditMemoList = new ArrayList<>();

        //   CUSTOMER IDS AND ORDERS
        HashMap<Integer, ArrayList<Order>> customerOrders = new HashMap<>();
        // The sales side splits postings into invoices, individual sales receipts, credit memos
        // and per-customer POS batches. A returned message means the split stopped partway; orders
        // classified before that point are still exported.
        String errorMessage = getInvoicesSalesReceiptsOrRefunds(invoiceList, salesReceiptList, creditMemoList, customerOrders);

        if (!Util.isEmpty(errorMessage)) {
            errorMessages.append(errorMessage);
        }

        // Payments already exported for the invoices' sales orders are collected so the invoice
        // export can tie them to the invoice.
        List<PosTransactionFpo> payments = getExportedPaymentsToTieToInvoices(invoiceList);

        // Set the max counts for the exporting progress bars
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.BILLS, bills.size());
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.VENDOR_CREDITS, vendorCredits.size());
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.INVOICES, invoiceList.size());
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.REFUNDS, creditMemoList.size());
        // Each batched customer counts as one more sales receipt; the batch method advances the
        // counter once per sales tax group.
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.SALES_RECEIPTS, (salesReceiptList.size() + customerOrders.size()));

        // Vendor credits go before bills, and invoices before sales receipts and credit memos;
        // each handler catches FBException per order.
        try {
            errorMessage = handleVendorCredits(vendorCredits);
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }

            errorMessage = handleBills(bills);
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }

            errorMessage = handleInvoices(invoiceList, payments);
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }

            errorMessage = handleSalesReceipts(salesReceiptList, customerOrders);
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }

            errorMessage = handleCreditMemos(creditMemoList);
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage);
            }
        } finally {
            // The handlers already close their own counters; these calls close them again so none
            // stays open if a handler throws.
            ImportExportCounter.setDone(ImportExportCounter.ExportType.BILLS);
            ImportExportCounter.setDone(ImportExportCounter.ExportType.VENDOR_CREDITS);
            ImportExportCounter.setDone(ImportExportCounter.ExportType.INVOICES);
            ImportExportCounter.setDone(ImportExportCounter.ExportType.REFUNDS);
            ImportExportCounter.setDone(ImportExportCounter.ExportType.SALES_RECEIPTS);
        }

        return errorMessages.toString();
    }

    /**
     * Converts each FOR_BILL posting into an Order and sorts it into vendor credits or bills by
     * its total. Postings whose conversion fails are skipped.
     */
    private void getBillsOrVendorCredits(List<IOrder> billList, List<IOrder> vendorCreditList) {
        List<PostPoFpo> postPoFpoList = getPostPoRepository().findAllByStatusId(PostOrderStatusConst.FOR_BILL.getId());
        for (PostPoFpo postPoFpo : postPoFpoList) {
            // POs
            Order order = postPoToOrder(postPoFpo);
            // A null order means postPoToOrder already recorded the error.
            if (order == null) {
                continue;
            }
            boolean isForCredit = false;
            // A zero total is treated as a credit only when credit-return lines outnumber normal
            // lines. For example, a zero-total order with two type-4 lines and one type-0 line
            // becomes a vendor credit.
            if (order.getTotal().isZero()) {
                isForCredit = isForCreditReturn(order);
            }

            // Any negative total is a vendor credit; everything else becomes a bill.
            if (order.getTotal().isNegative() || isForCredit) {
                order.setTransactionID(AcctTransConst.ACCT_TRAN_VENDOR_CREDIT.getId());
                vendorCreditList.add(order);
            } else {
                order.setTransactionID(AcctTransConst.ACCT_TRAN_BILL.getId());
                billList.add(order);
            }
        }
    }

    /**
     * Converts each FOR_INVOICE SO posting into an Order, building one line per SO item with
     * merged quantities, costs and tracking, then classifies it as a credit memo, a POS batch
     * entry, a sales receipt or an invoice. An FbiException or ExceptionMainFree from any posting
     * stops the loop and is returned as text; orders already placed in the lists stay there.
     */
    private String getInvoicesSalesReceiptsOrRefunds(List<IOrder> invoiceList, List<IOrder> salesReceiptList, List<IOrder> refundList, HashMap<Integer, ArrayList<Order>> customerOrderMap) {
        // Tracking export defaults to on when the property is missing.
        boolean exportTrackingToQb = getSysPropertyRepository().getBooleanSysProperty(SystemPropertyConst.ACCOUNTING_EXPORT_TRACKING_TO_QB.getName(), true);
        // Get All Posted SOs (all outbound stuff)
        List<PostSoFpo> postSoFpoList = getPostSoRepository().findAllByStatusId(PostOrderStatusConst.FOR_INVOICE.getId());
        // With no postings the stage returns null and the lists stay empty.
        if (postSoFpoList.isEmpty()) {
            return null;
        }

        // One try covers every posting, so a missing associated price, discount or tax code on any
        // line stops all the postings after it.
        try {
            for (PostSoFpo postSoFpo : postSoFpoList) {

                Order order;
                // Several posted items can refer to the same SO item. The first builds the
                // OrderItem and the rest are folded into it, summing quantity, COGS, total price
                // and variance.
                Map<Integer, OrderItem> soItemIDToOrderItemMap = new HashMap<>();

                // SOs
                SalesOrderFpo soFpo = getSoRepository().findById(postSoFpo.getSoId());
                // The posting's external reference number, when set, becomes the initial reference
                // number.
                order = soToOrder(soFpo, postSoFpo.getExtRefNumber());
                order.setPostSoFPO(postSoFpo);

                Date date = postSoFpo.getPostDate();
                order.setDate(date);
                order.setDatePosted(date);

                // Keeps the last non-zero ship item id seen; that shipment later supplies the
                // address, carrier and possibly the reference number.
                int shipItemId = 0;
                List<SalesOrderItemFpo> soItemList = getSoItemRepository().findAllBySOId(postSoFpo.getSoId());
                List<PostSoItemFpo> postSoItemFpoList = getPostSoItemRepository().findAllByPostSoId(postSoFpo.getId());
                for (PostSoItemFpo postSoItemFpo : postSoItemFpoList) {
                    // Any posted item with a ship item marks the order as shipped.
                    if (postSoItemFpo.getShipItemId() > 0) {
                        shipItemId = postSoItemFpo.getShipItemId();
                    }

                    OrderItem orderItem = new OrderItem();
                    orderItem.setPostSoItemFpo(postSoItemFpo);
                    StringBuilder tracking = new StringBuilder();

                    // The SO item is found in the SO's loaded items and used without a null check.
                    SalesOrderItemFpo salesOrderItemFpo = LogicSalesOrder.findSoItemById(postSoItemFpo.getSoItemId(), soItemList);
                    Quantity qty = postSoItemFpo.getQty();
                    // The posted total cost of this posted item feeds COGS for inventory lines and
                    // variance for shipping lines.
                    Money totalCost = postSoItemFpo.getPostedTotalCost();
                    orderItem.setQuantity(qty);
                    // The type below sets the order item type codes read elsewhere: 2 amount
                    // discount, 3 percentage discount, 4 credit return or misc credit, 5 tax, 7
                    // drop ship, 1 subtotal. Other types keep the OrderItem default.
                    SOItemTypeConst soItemType = SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId());
                    // Set Order Item Type to Discount, Credit Return, Tax, Subtotal
                    if (soItemType == SOItemTypeConst.DISCOUNT_AMOUNT) {
                        // Both discount types also get their income and expense accounts from the
                        // discount record; a missing discount throws and stops the loop.
                        orderItem.setOrderItemType(2);
                        setDiscountAccounts(soFpo, salesOrderItemFpo, orderItem);
                    } else if (soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                        orderItem.setOrderItemType(3);
                        setDiscountAccounts(soFpo, salesOrderItemFpo, orderItem);
                    } else if (soItemType == SOItemTypeConst.CREDIT_RETURN || soItemType == SOItemTypeConst.MISC_CREDIT) {
                        orderItem.setOrderItemType(4);
                    } else if (soItemType == SOItemTypeConst.TAX) {
                        orderItem.setOrderItemType(5);
                    } else if (soItemType == SOItemTypeConst.DROP_SHIP) {
                        orderItem.setOrderItemType(7);
                    } else if (soItemType == SOItemTypeConst.SUBTOTAL) {
                        orderItem.setOrderItemType(1);
                    }

                    // UOM name and code are stored before the description is built, because the
                    // description and the other-value fields read them.
                    orderItem.setUOMName(UOMUtil.getUomName(salesOrderItemFpo.getUomId()));
                    orderItem.setUOMCode(UOMUtil.getUomCode(salesOrderItemFpo.getUomId()));

                    // Is there a product?

                    AsAccountFpo asAccountFpo;
                    StringBuilder description;
                    // A product id means a product line. Lines without a product are handled as
                    // misc in the else branch.
                    if (salesOrderItemFpo.getProductId() > 0) {

                        ProductFpo productFpo = getProductRepository().findById(salesOrderItemFpo.getProductId());
                        PartFpo partFpo = getPartRepository().findById(productFpo.getPartId());
                        // A product whose part cannot be found gets an empty PartFpo, so the part
                        // lookups below do not hit null.
                        if (partFpo == null) {
                            partFpo = new PartFpo();
                        }

                        // Create the description for the Invoice Item - Sales Order Desc + UOM + Tracking (keep to limit)
                        description = new StringBuilder();
                        // The product number prefix and the UOM note are each controlled by their
                        // own system property; the UOM is shown only when it differs from the
                        // product's.
                        if (SystemPropertyConst.ACCOUNTING_DESC_NUMBER.getBoolean()) {
                            description.append(productFpo.getNum()).append(" - ");
                        }
                        description.append(salesOrderItemFpo.getDescription());
                        if (SystemPropertyConst.ACCOUNTING_DESC_UOM.getBoolean() && salesOrderItemFpo.getUomId() != productFpo.getUomId()) {
                            description.append(" (UOM = ").append(orderItem.getUOMName()).append(")");
                        }

                        // Setup the income Account
                        if (partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
                            // Shipping parts fall back to the shipping income default and all
                            // other parts to sales retail, when the product has no usable income
                            // account.
                            asAccountFpo = getAsAccount(productFpo.getIncomeAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName(), "Product");
                        } else {
                            asAccountFpo = getAsAccount(productFpo.getIncomeAccountId(), SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Product");
                        }
                        orderItem.setIncomeAsAccount(asAccountFpo);

                        orderItem.setPartType(PartTypeConst.getConstant(partFpo.getTypeId()));

                        // Inventory lines book the posted cost as COGS, against the part's COGS
                        // and inventory asset accounts or their defaults.
                        if (orderItem.isInventory()) {
                            orderItem.setCostOfGoodsSold(totalCost);
                            asAccountFpo = getAsAccount(partFpo.getCogsAccountId(), SystemPropertyConst.ACCOUNT_COGS_ID.getName(), "Part");
                            orderItem.setCogsAccount(asAccountFpo);
                            asAccountFpo = getAsAccount(partFpo.getInventoryAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName(), "Part");
                            orderItem.setInventoryAssetAccount(asAccountFpo);

                            // Tracking is added only when the property is on and the cached part
                            // has tracking.
                            if (exportTrackingToQb) {
                                PartSearchImpl partSearch = CacheListType.PART.getFbData(partFpo.getId());
                                if (partSearch != null && partSearch.hasTracking()) {
                                    // Tracking is gathered only for the first posted item of each
                                    // SO item. It covers every posted item of that SO item, so a
                                    // merged line carries all of their tracking once.
                                    if (!soItemIDToOrderItemMap.containsKey(salesOrderItemFpo.getId())) {
                                        List<PostSoItemFpo> postSoItemOrderList = getPostSoItemRepository().findAllByPostSoIdAndSoItemId(postSoItemFpo.getPostSOId(), postSoItemFpo.getSoItemId());

                                        for (PostSoItemFpo postSoItem : postSoItemOrderList) {
                                            // Credit return and drop-ship lines take tracking from
                                            // the receipt item; all other lines take it from each
                                            // posted item's ship item.
                                            if (soItemType == SOItemTypeConst.CREDIT_RETURN || soItemType == SOItemTypeConst.DROP_SHIP) {
                                                tracking.append(objectManager.getTracking(RecordTypeConst.RECEIPT_ITEM, postSoItemFpo.getReceiptItemId()).trackingToStringWithSeparator(" ", MAX_QUICKBOOKS_LENGTH, false));
                                            } else {
                                                tracking.append(objectManager.getTracking(RecordTypeConst.SHIP_ITEM, postSoItem.getShipItemId()).trackingToStringWithSeparator(" ", MAX_QUICKBOOKS_LENGTH, false));
                                            }
                                            tracking.append(" ");
                                        }
                                    }
                                    // The tracking text, trimmed, is appended after two spaces.
                                    description.append("  ").append(tracking.toString().trim());
                                }
                            }
                        } else {
                            // non-inventory item
                            if (totalCost.isZero()) {
                                // don't add cost
                            } else {
                                // A non-inventory line with a non-zero cost gets COGS and expense
                                // accounts. A zero cost sets neither, so the line books no cost at
                                // all.
                                orderItem.setCostOfGoodsSold(totalCost);
                                // DA_COGS selects the part's COGS account; DA_EXPENSE selects its
                                // inventory account id field with a default chosen by part type.
                                asAccountFpo = getDefaultAccount(partFpo, DA_COGS, "Non-inventory Item");
                                orderItem.setCogsAccount(asAccountFpo);

                                asAccountFpo = getDefaultAccount(partFpo, DA_EXPENSE, "Non-inventory Item");
                                orderItem.setExpenseAccount(asAccountFpo);

                                // Shipping parts also put the full posted cost as variance on the
                                // shipping accrual account.
                                if (partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
                                    asAccountFpo = getAsAccount(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), "Non-inventory Item");
                                    orderItem.setShippingAccrualAccount(asAccountFpo);
                                    orderItem.setTotalVariance(totalCost, asAccountFpo);
                                }
                            }
                        }
                    } else {
                        // It's a MISC line

                        // For Discounts, we want to show the code (name) on the order
                        // For Notes, we want to show the description on the order
                        if (soItemType == SOItemTypeConst.DISCOUNT_AMOUNT) {
                            // Discount lines use the discount code, taken from the product number
                            // field, as their description.
                            description = new StringBuilder(salesOrderItemFpo.getProductNum());
                        } else if (soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                            description = new StringBuilder(salesOrderItemFpo.getProductNum());
                        } else if (soItemType == SOItemTypeConst.NOTE) {
                            description = new StringBuilder(salesOrderItemFpo.getDescription());
                        } else if (soItemType == SOItemTypeConst.SUBTOTAL) {
                            description = new StringBuilder(salesOrderItemFpo.getDescription());
                        } else {
                            // product number + description
                            if (salesOrderItemFpo.getProductNum().length() > 0) {
                                description = new StringBuilder(salesOrderItemFpo.getProductNum());
                                description.append(" - ").append(salesOrderItemFpo.getDescription());
                            } else {
                                description = new StringBuilder(salesOrderItemFpo.getDescription());
                            }
                            // Generic misc lines always carry the UOM name, whether or not it
                            // differs from anything.
                            description.append("  (UOM = ").append(UOMUtil.getUomName(salesOrderItemFpo.getUomId())).append(")");
                        }

                        // Every line without a product is typed MISC, including discount, tax,
                        // note and subtotal lines.
                        orderItem.setPartType(PartTypeConst.MISC);
                        // ASSOC_PRICE - from Associated Price
                        if (soItemType == SOItemTypeConst.ASSOC_PRICE) {
                            // The associated price type is matched by the SO line's description.
                            // When none matches, an FbiException naming the SO and description
                            // stops the loop.
                            AssocPriceTypeFpo assocPriceTypeFpo = getAssocPriceTypeRepository().findByName(salesOrderItemFpo.getDescription());
                            if (assocPriceTypeFpo == null) {
                                throw new FbiException(FbiMessage.GENERAL, "Unable to find Associated Price. Please check the SO #" + soFpo.getNum() + " Item Desc '" + salesOrderItemFpo.getDescription() + "' matches an Associated Price.");
                            }
                            asAccountFpo = getAsAccount(assocPriceTypeFpo.getAccountId(), SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Product");
                            orderItem.setIncomeAsAccount(asAccountFpo);
                        } else if (soItemType == SOItemTypeConst.TAX ||
                                soItemType == SOItemTypeConst.SUBTOTAL ||
                                soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE ||
                                soItemType == SOItemTypeConst.DISCOUNT_AMOUNT) {
                            // A subtotal, discount and tax items are not meant to have an account.
                        } else {
                            // An id of -1 skips any explicit account and goes straight to the
                            // ACCOUNT_SALES_RETAIL_ID default.
                            asAccountFpo = getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Miscellaneous Item");
                            orderItem.setIncomeAsAccount(asAccountFpo);
                        }
                        // A misc line with a non-zero SO item cost books it as COGS, with the misc
                        // expense default set as the line's inventory asset account.
                        if (!salesOrderItemFpo.getTotalCost().isZero()) {
                            orderItem.setCostOfGoodsSold(salesOrderItemFpo.getTotalCost());
                            asAccountFpo = getAsAccount(-1, SystemPropertyConst.ACCOUNT_COGS_ID.getName(), "Miscellaneous Item");
                            orderItem.setCogsAccount(asAccountFpo);
                            asAccountFpo = getAsAccount(-1, SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(), "Miscellaneous Item");
                            orderItem.setInventoryAssetAccount(asAccountFpo);
                        }
                    }

                    // Append Customer ID number (if it's different from the productNum which we already added)
                    if (salesOrderItemFpo.getCustomerPartNum().length() > 0 && !salesOrderItemFpo.getCustomerPartNum().equals(salesOrderItemFpo.getProductNum())) {
                        // The customer part number is added only when it is present and differs
                        // from the product number already shown.
                        description.append(" - (Customer Part # ").append(salesOrderItemFpo.getCustomerPartNum()).append(")");
                    }

                    // Append SO's line item Note (if any?)
                    boolean addSoNotes = SystemPropertyConst.ACCOUNTING_EXPORT_ORDER_ITEM_NOTE.getBoolean();
                    // Line notes are added when ACCOUNTING_EXPORT_ORDER_ITEM_NOTE is on and the
                    // note is not empty.
                    if (addSoNotes) {
                        if (!Util.isEmpty(salesOrderItemFpo.getNote())) {
                            description.append(" - Note: ").append(salesOrderItemFpo.getNote());
                        }
                    }

                    // Save description - make sure it isn't longer than 4095 characters
                    if (description.length() > 4095) {
                        // A description longer than 4095 characters is replaced by its first 4094
                        // characters.
                        description = new StringBuilder(description.substring(0, 4094));
                    }
                    // The line name is always the SO line's product number.
                    orderItem.setName(salesOrderItemFpo.getProductNum());
                    // Tax lines ignore the description built above and use product number, a dash
                    // and description instead.
                    if (soItemType != SOItemTypeConst.TAX) {
                        orderItem.setDescription(description.toString());
                    } else {
                        orderItem.setDescription(salesOrderItemFpo.getProductNum() + " - " + salesOrderItemFpo.getDescription());
                    }

                    // Each of the two other-value fields is filled according to its own system
                    // property; unmapped settings leave the field null.
                    QbOtherValueConst otherConst1 = QbOtherValueConst.getConst(SystemPropertyConst.ACCOUNTING_OTHER_1.getInt());
                    orderItem.setOther1(getOtherValue(otherConst1, orderItem, salesOrderItemFpo.getDescription()));
                    QbOtherValueConst otherConst2 = QbOtherValueConst.getConst(SystemPropertyConst.ACCOUNTING_OTHER_2.getInt());
                    orderItem.setOther2(getOtherValue(otherConst2, orderItem, salesOrderItemFpo.getDescription()));

                    // if it's a Sub Total, set the unit amount to zero
                    if (soItemType == SOItemTypeConst.SUBTOTAL) {
                        // Subtotal lines carry a zero unit amount. Every other line uses the SO
                        // unit price with its adjustment applied.
                        orderItem.setUnitAmount(Money.ZERO);
                    } else {
                        // LogicSalesOrder.getUnitPriceWithAdjustment works out the unit amount
                        // from the SO line.
                        Money unitAmount = LogicSalesOrder.getUnitPriceWithAdjustment(salesOrderItemFpo);
                        orderItem.setUnitAmount(unitAmount);
                    }

                    // Percentage discounts send the percentage both as the adjust percent and as
                    // the line's quantity.
                    if (soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                        orderItem.setAdjustPercent(salesOrderItemFpo.getAdjustPercentage());
                        // For example, a 10 percent discount line goes out with quantity 10.
                        orderItem.setQuantity(salesOrderItemFpo.getAdjustPercentage());
                    } else if (soItemType == SOItemTypeConst.TAX) {
                        // Tax lines get the same treatment only when their adjust percentage does
                        // not equal 0.
                        if (!salesOrderItemFpo.getAdjustPercentage().equals(0)) {
                            orderItem.setAdjustPercent(salesOrderItemFpo.getAdjustPercentage());
                            orderItem.setQuantity(salesOrderItemFpo.getAdjustPercentage());
                        }
                    }

                    // Save Taxable options
                    if (!PropertyUtil.isUs()) {
                        // Outside the US each line needs a tax rate. A missing rate throws
                        // ExceptionMainFree naming the SO and line, which stops the loop; in the
                        // US only the taxable flag is sent.
                        TaxRateFpo taxRateFpo = getTaxRateRepository().findById(salesOrderItemFpo.getTaxId());
                        // This exception is caught at the end of the method and returned as the
                        // stage's message.
                        if (taxRateFpo == null) {
                            throw new ExceptionMainFree(CodeObjectConst.TAX_CODE, CodeErrorConst.FREE_MESSAGE,
                                    new Object[]{"SO " + order.getNum()
                                            + " - unable to find tax code for line item " + salesOrderItemFpo.getSoLineItem() + "."});
                        }
                        orderItem.setTaxId(salesOrderItemFpo.getTaxId());
                        orderItem.setTaxCode(taxRateFpo.getCode());
                    } else {
                        // US lines carry just the SO line's taxable flag.
                        orderItem.setTaxable(salesOrderItemFpo.isTaxableFlag());
                    }

                    String qbClass;
                    // The class name is looked up once per class id per export run through
                    // cachedHashMapOfFullClassName.
                    Integer key = salesOrderItemFpo.getQbClassId();
                    // containsKey is used instead of a null check, so a null class name stays
                    // cached as well.
                    if (cachedHashMapOfFullClassName.containsKey(key)) {
                        qbClass = cachedHashMapOfFullClassName.get(key);
                    } else {
                        qbClass = logicQbClass.getFullQbClassName(salesOrderItemFpo.getQbClassId());
                        cachedHashMapOfFullClassName.put(key, qbClass);
                    }
                    // If it's a subtotal, don't set quickbooks class.
                    if (soItemType != SOItemTypeConst.SUBTOTAL) {
                        orderItem.setQbClass(qbClass);
                    }
                    // A repeated SO item merges into the first OrderItem instead of becoming a new
                    // line. The variance keeps the first line's cost variance account.
                    if (soItemIDToOrderItemMap.containsKey(salesOrderItemFpo.getId())) {
                        OrderItem orgOrderItem = soItemIDToOrderItemMap.get(salesOrderItemFpo.getId());
                        // Example: two shipments of the same SO item with quantities 3 and 2 and
                        // COGS 30 and 20 leave one line with quantity 5 and COGS 50.
                        orgOrderItem.setCostOfGoodsSold(orgOrderItem.getCostOfGoodsSold().add(orderItem.getCostOfGoodsSold()));
                        orgOrderItem.setQuantity(orgOrderItem.getQuantity().add(orderItem.getQuantity()));
                        orgOrderItem.setTotalPrice(orgOrderItem.getTotalPrice().add(orderItem.getTotalPrice()));
                        orgOrderItem.setTotalVariance(orgOrderItem.getTotalVariance().add(orderItem.getTotalVariance()), orgOrderItem.getCostVarianceAccount());
                    } else {
                        // The first posted item of each SO item is added to the order and
                        // remembered for merging.
                        order.add(orderItem);
                        soItemIDToOrderItemMap.put(salesOrderItemFpo.getId(), orderItem);
                    }
                }

                // Use the shipment's address, number and carrier when the order was shipped
                if (shipItemId > 0) {
                    // The last ship item seen decides the ship-to address and carrier, replacing
                    // the SO's own values.
                    ShipItemFpo shipItemFpo = getShipItemRepository().findById(shipItemId);
                    ShipFpo shipFpo = getShipRepository().findById(shipItemFpo.getShipId());
                    order.setShipToAddress(LogicAddress.buildShippingAddress(shipFpo));
                    // When the property selects the ship number, it becomes the reference number;
                    // otherwise the reference set in soToOrder is kept.
                    if (QbOrderNumTypeConst.FB_SHIP_NUM.getId() == SystemPropertyConst.ACCOUNTING_EXPORT_FB_ORDER_NUM.getInt()) {
                        String shipNum = shipFpo.getNum();
                        // A leading S is dropped, so ship number S1042 is sent as 1042.
                        if (shipNum.startsWith("S")) {
                            shipNum = shipNum.substring(1);
                        }
                        order.setRefNumber(shipNum);
                    }
                    // The carrier name comes from the carrier cache, or an empty string when it is
                    // not found.
                    order.setCarrier(findCarrierName(shipFpo.getCarrierId()));
                } else {
                    // An unshipped order uses the SO number, with the posting id appended when the
                    // property is on. For example, SO 1001 with posting 57 becomes 1001-57.
                    String refNum = soFpo.getNum();
                    // The suffix makes every posting of the same SO carry a different reference
                    // number.
                    if (SystemPropertyConst.ACCOUNTING_APPEND_UNIQUE_ID_TO_SO.getBoolean()) {
                        refNum = refNum + "-" + postSoFpo.getId();
                    }
                    order.setRefNumber(refNum);
                }

                // Classification: a negative total, or a zero total with more credit-return lines
                // than normal lines, makes a credit memo. Otherwise isSalesReceipt decides between
                // a sales receipt and an invoice.
                boolean isForCredit = false;
                Money orderTotal = order.getTotal();
                if (orderTotal.isZero()) {
                    isForCredit = isForCreditReturn(order);
                }

                if (orderTotal.isNegative() || isForCredit) {
                    // Credit memos are sent last by exportOrders.
                    order.setTransactionID(AcctTransConst.ACCT_TRAN_CREDIT_MEMO.getId());
                    refundList.add(order);
                } else {
                    // check to see if the order is a sales receipt
                    if (isSalesReceipt(order, soFpo)) {
                        // isSalesReceipt has already attached a payment to the order. POS orders
                        // are grouped per customer for batching when ACCOUNTING_BATCH_POS_RECEIPTS
                        // is on.
                        if (soFpo.getTypeId() == SOTypeConst.POINT_OF_SALE.getId() && SystemPropertyConst.ACCOUNTING_BATCH_POS_RECEIPTS.getBoolean()) {
                            order.setTransactionID(AcctTransConst.ACCT_TRAN_SALES_RECEIPT.getId());
                            // The customer id keys the batch map, so every POS order of one
                            // customer goes into the same batch call.
                            int customerId = order.getCustomerFPO().getId();
                            customerOrderMap.putIfAbsent(customerId, new ArrayList<>());
                            customerOrderMap.get(customerId).add(order);
                        } else {
                            order.setTransactionID(AcctTransConst.ACCT_TRAN_SALES_RECEIPT.getId());
                            salesReceiptList.add(order);
                        }
                    } else {
                        // Everything else, including orders that are paid but not yet fulfilled,
                        // goes out as an invoice.
                        order.setTransactionID(AcctTransConst.ACCT_TRAN_INVOICE.getId());
                        invoiceList.add(order);
                    }
                }
            }
        } catch (FbiException | ExceptionMainFree e) {
            // Only these two exception types are caught; anything else propagates to exportAll.
            FBLogger.error(e.getMessage(), e);
            // Returned with a blank-line separator to match the other stages.
            return e.getMessage() + "\n\n";
        }
        return null;
    }

    /**
     * Builds the order header for a sales order: reference number, memo, bill-to and ship-to
     * addresses, currency, carrier, FOB point, payment terms, customer PO, AR and AP accounts,
     * sales tax settings, class, customer and sales rep. Lines are added by the caller.
     */
    private Order soToOrder(SalesOrderFpo soFpo, String refNumber) {
        Order order = new Order();
        order.setId(soFpo.getId(), OrderTypeConst.SO.getId());

        // A non-empty posting reference number wins over the SO number. The caller may later
        // replace it with the ship number or a suffixed SO number.
        if (!Util.isEmpty(refNumber)) {
            order.setRefNumber(refNumber);
        } else {
            order.setRefNumber(soFpo.getNum());
        }
        StringBuilder description = new StringBuilder();
        // The SO number prefix and the SO note each appear in the memo only when their system
        // property is on.
        if (SystemPropertyConst.ACCOUNTING_INCLUDE_FISHBOWL_NUMBERS.getBoolean()){
            description.append("FB: SO# - ").append(soFpo.getNum()).append("  ");
        }
        if (SystemPropertyConst.ACCOUNTING_NOTES_IN_MEMO_FIELD.getBoolean()) {
            if (!Util.isEmpty(soFpo.getNote()))
                description.append(soFpo.getNote());
        }
        order.setMemo(description.toString());
        order.setNum(soFpo.getNum());
        // Create the bill to address
        AddressFpo billToAddress = new AddressFpo();
        // The bill-to address is rebuilt from the SO's bill-to fields, with state and country
        // taken from the caches.
        billToAddress.setName(soFpo.getBillToName());
        billToAddress.setStreet(soFpo.getBillToAddress());
        billToAddress.setCity(soFpo.getBillToCity());
        billToAddress.setState(CacheListType.STATE.getFbData(soFpo.getBillToStateId()));
        billToAddress.setZip(soFpo.getBillToZip());
        billToAddress.setCountry(CacheListType.COUNTRY.getFbData(soFpo.getBillToCountryId()));
        order.setBillToAddress(billToAddress);

        // Create the ship to address
        order.setShipToAddress(LogicAddress.buildShippingAddress(soFpo));

        // Setup Multi Currency
        if (UtilCurrency.isMultiCurrency() && !PropertyUtil.isAu()) {
            // Currency rate and id are set only with multicurrency on and PropertyUtil.isAu false.
            order.setCurrencyRate(soFpo.getCurrencyRate());
            order.setCurrencyId(soFpo.getCurrencyId());
        }

        // Carrier, FOB Point, and Payment Terms
        order.setCarrier(findCarrierName(soFpo.getCarrierId()));
        // The FOB point name is cut to FOB_POINT_NAME_LENGTH characters.
        order.setFOBPoint(Util.trimString(CacheListType.FOB_POINT.getFbData(soFpo.getFobPointId()).getName(), FOB_POINT_NAME_LENGTH));

        int paymentTermsId = soFpo.getPaymentTermsId();
        String paymentTermsName = getPaymentTermsName(paymentTermsId);

        // Assign Payment Terms Attributes
        order.setPaymentTerms(paymentTermsName, getPaymentTermsRepository().findById(paymentTermsId));


        order.setCustomerPONumber(soFpo.getCustomerPO());

        // AR and AP accounts come from the system properties, not from the customer.
        AsAccountFpo asAccountFpo = getAsAccountRepository().findById(SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getInt());
        order.setAccountsReceivable(asAccountFpo);

        int accountsPayableId = SystemPropertyConst.ACCOUNT_PAYABLE_ID.getInt();
        order.setAccountsPayable(getAsAccountRepository().findById(accountsPayableId));

        // Tracking-sales-tax comes from LogicAccounting's static setting; the tax rate percentage
        // comes from the SO.
        order.setTrackingSalesTax(LogicAccounting.trackingSalesTax);
        order.setSalesTaxRate(soFpo.getTaxRate());

        // The SO's tax rate id decides the sales tax reference and agency below.
        int soTaxRateId = soFpo.getTaxRateId();
        // If SO doesn't specify a taxrateId, then assign tax rate 1
        if (!PropertyUtil.isAu()) {
            // When PropertyUtil.isAu is false, an SO without a tax rate is given tax rate 1, both
            // on this SO object and in the local variable.
            if (soTaxRateId <= 0) {
                soFpo.setTaxRateId(1);
                soTaxRateId = 1;
            }
        }

        // Under the AU setting a tax rate id of 0 leaves the sales tax reference and agency unset.
        if (soTaxRateId != 0) {
            TaxRateFpo taxRateFpo = getTaxRateRepository().findById(soTaxRateId);
            order.setSalesTaxRef(taxRateFpo.getName());
            int vendorId = taxRateFpo.getVendorId();

            // A tax rate without a vendor leaves an empty VendorFpo, whose name becomes the tax
            // agency.
            VendorFpo vendorFpo = new VendorFpo();
            if (vendorId > 0) {
                vendorFpo = getVendorRepository().findById(vendorId);
            }
            // The agency is the tax rate vendor's name.
            order.setSalesTaxAgency(vendorFpo.getName());
        }

        order.setQbClass(logicQbClass.getFullQbClassName(soFpo.getQbClassId()));

        // The customer is loaded once and used for the tax reference, the default address and the
        // order.
        CustomerFpo customerFpo = getCustomerRepository().findById(soFpo.getCustomerId());
        // Under the AU setting the customer tax reference is the SO tax rate's code. Otherwise it
        // is the non-taxable or taxable code ref, chosen by the customer's tax-exempt flag.
        if (PropertyUtil.isAu()) {
            int taxRateId = soFpo.getTaxRateId();
            if (taxRateId != 0) {
                TaxRateFpo taxRate = getTaxRateRepository().findById(taxRateId);
                order.setCustomerSalesTaxRef(taxRate.getCode());
            } else {
                order.setCustomerSalesTaxRef(null);
            }
        } else {
            // Tax-exempt customers get the non-taxable code ref; all others get the taxable one.
            if (customerFpo.isTaxExempt()) {
                order.setCustomerSalesTaxRef(LogicAccounting.nonTaxableSalesTaxCodeRef);
            } else {
                order.setCustomerSalesTaxRef(LogicAccounting.taxableSalesTaxCodeRef);
            }
        }

        // Setup a default Address for FB
        order.setCustomerAddress(getAddressRepository().getDefaultForAccountId(customerFpo.getAccountId()));
        order.setCustomerFPO(customerFpo);

        // The salesman name is always sent. The user record adds initials only when a user with
        // that username exists.
        if (!Util.isEmpty(soFpo.getSalesman())) {
            order.setSalesRep(soFpo.getSalesman());
            // Looked up by username; a missing user leaves the initials and user unset.
            SysUserFpo sysUserFpo = getSysUserRepository().findByUsername(soFpo.getSalesman());
            if (sysUserFpo != null) {
                order.setSalesRepSysUser(sysUserFpo);
                order.setSalesRepInitials(sysUserFpo.getInitials());
            }
        }
        return order;
    }

    /**
     * Collects the POS transactions of each invoice's sales order whose payment posting already
     * carries a posted date. The list covers all invoices and is passed whole to every invoice
     * export.
     */
    private List<PosTransactionFpo> getExportedPaymentsToTieToInvoices(List<IOrder> invoices) {
        List<PosTransactionFpo> paymentsReturn = new ArrayList<>();
        for (IOrder invoice : invoices) {
            // The order id is the SO id, because soToOrder set it with setId(soFpo.getId(), SO).
            int soID = invoice.getId();
            List<PosTransactionFpo> payments = getPOSTransactionRepository().findAllBySOId(soID);
            if (payments != null) {
                for (PosTransactionFpo payment : payments) {
                    if (hasBeenExported(payment)) {
                        paymentsReturn.add(payment);
                    }
                }
            }
        }
        return paymentsReturn;
    }

    /**
     * Reports whether a payment's posting carries a posted date. The postings are found with code
     * 40 and the payment id. With several postings the last one decides, and with none the result
     * is false.
     */
    private boolean hasBeenExported(PosTransactionFpo payment) {
        boolean retValue = false;
        // Duplicates are only logged at debug level; they do not change the result.
        List<PostFpo> posting = getPostRepository().findAllByTypeIdAndRefId(40, payment.getId());
        if (posting.size() > 1) FBLogger.debug("Why are we getting a payment into the PostTable twice?");
        // Each pass overwrites the result, so only the last posting counts.
        for (PostFpo myPost : posting) {
            retValue = (myPost.getDatePosted() != null);
        }
        return retValue;
    }

    /**
     * Sends each vendor credit through self. Returned text and FBException messages are joined
     * with blank lines, and only successes advance the VENDOR_CREDITS counter.
     */
    private String handleVendorCredits(Collection<IOrder> orders) {
        StringBuilder errorMessages = new StringBuilder();
        for (IOrder order : orders) {
            try {
                // Per-order call through self so each credit gets its own annotated call.
                String errorMessage = self.exportVendorCredit(order);

                if (Util.isEmpty(errorMessage)) {
                    ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.VENDOR_CREDITS);
                } else {
                    errorMessages.append(errorMessage).append("\n\n");
                }
            } catch (FBException e) {
                // The exception is logged with its stack; only the message is reported.
                FBLogger.error(e.getMessage(), e);
                errorMessages.append(e.getMessage()).append("\n\n");
            }
        }
        // The counter is closed here and again in exportOrders' finally.
        ImportExportCounter.setDone(ImportExportCounter.ExportType.VENDOR_CREDITS);
        return errorMessages.toString();
    }

    /**
     * Creates a vendor credit from one order and writes the external ids back through
     * updateOrderRecord when the driver succeeded.
     */
    @FbNewTransactional
    public String exportVendorCredit(IOrder order) throws FBException {
        String errorMessage = LogicAccounting.qbDriver.createVendorCredit(order);
        if (!Util.isEmpty(errorMessage)) {
            return errorMessage;
        }

        // updateOrderRecord writes nothing unless the driver marked the order posted.
        updateOrderRecord((Order) order);
        return null;
    }

    /**
     * Same flow as handleVendorCredits, for bills, using the BILLS counter.
     */
    private String handleBills(Collection<IOrder> orders) {
        StringBuilder errorMessages = new StringBuilder();
        for (IOrder order : orders) {
            try {
                String errorMessage = self.exportBill(order);

                if (Util.isEmpty(errorMessage)) {
                    ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.BILLS);
                } else {
                    errorMessages.append(errorMessage).append("\n\n");
                }
            } catch (FBException e) {
                FBLogger.error(e.getMessage(), e);
                errorMessages.append(e.getMessage()).append("\n\n");
            }
        }
        ImportExportCounter.setDone(ImportExportCounter.ExportType.BILLS);
        return errorMessages.toString();
    }

    @FbNewTransactional
    public String exportBill(IOrder order) throws FBException {
        String errorMessage = LogicAccounting.qbDriver.createBill(order);
        if (!Util.isEmpty(errorMessage)) {
            return errorMessage;
        }

        updateOrderRecord((Order) order);
        return null;
    }

    /**
     * Sends each invoice through self with every exported payment and its posting. Messages are
     * appended without separators here, unlike bills and vendor credits.
     */
    private String handleInvoices(Collection<IOrder> invoices, List<PosTransactionFpo> payments) {
        StringBuilder errorMessages = new StringBuilder();
        // Only payments with exactly one posting are included in this map.
        Map<Integer, PostFpo> postPaymentMap = getPostPaymentMap(payments);
        for (IOrder invoice : invoices) {
            try {
                // Per-invoice call through self; the same payments list and map go to every
                // invoice.
                String errorMessage = self.exportInvoice(payments, postPaymentMap, invoice);

                if (Util.isEmpty(errorMessage)) {
                    ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.INVOICES);
                } else {
                    errorMessages.append(errorMessage);
                }
            } catch (FBException e) {
                FBLogger.error(e.getMessage(), e);
                errorMessages.append(e.getMessage());
            }
        }
        ImportExportCounter.setDone(ImportExportCounter.ExportType.INVOICES);
        return errorMessages.toString();
    }

    /**
     * Creates one invoice with the payments and posting map, so the driver can link exported
     * payments, then writes the ids back.
     */
    @FbNewTransactional
    public String exportInvoice(List<PosTransactionFpo> payments, Map<Integer, PostFpo> postPaymentMap, IOrder invoice) throws FBException {

        // The complete payment list for all invoices is passed, not only this invoice's payments.
        String errorMessage = LogicAccounting.qbExport.createInvoice(invoice, payments, postPaymentMap);
        if (!Util.isEmpty(errorMessage)) {
            return errorMessage;
        }

        updateOrderRecord((Order) invoice);
        return null;
    }

    /**
     * Sends the individual sales receipts first, then one batch call per POS customer. Only the
     * individual receipts advance the counter here; each batch call advances it once per sales tax
     * group.
     */
    private String handleSalesReceipts(Collection<IOrder> orders, HashMap<Integer, ArrayList<Order>> customerOrders) {
        StringBuilder errorMessages = new StringBuilder();
        for (IOrder order : orders) {

            try {
                String errorMessage = self.exportSalesReceipt(order);

                if (Util.isEmpty(errorMessage)) {
                    ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.SALES_RECEIPTS);
                } else {
                    errorMessages.append(errorMessage);
                }
            } catch (FBException e) {
                FBLogger.error(e.getMessage(), e);
                errorMessages.append(e.getMessage()).append("\n\n");
            }
        }

        // Each value holds every batched POS order of one customer.
        for (ArrayList<Order> custOrders : customerOrders.values()) {
            try {
                // A failed batch adds its message and the loop moves on to the next customer.
                String errorMessage = self.exportSalesReceiptBatch(custOrders);
                if (!Util.isEmpty(errorMessage)) {
                    errorMessages.append(errorMessage);
                }
            } catch (FBException e) {
                FBLogger.error(e.getMessage(), e);
                errorMessages.append(e.getMessage()).append("\n\n");
            }
        }

        ImportExportCounter.setDone(ImportExportCounter.ExportType.SALES_RECEIPTS);
        return errorMessages.toString();
    }

    /**
     * Sends a customer's batched POS orders as one sales receipt per sales tax reference. The
     * first order of each group carries the batch. Its header fields are blanked, and every
     * order's lines are framed by a 'Begin' note line, an 'End' subtotal line and a blank line
     * with quantity -1. The memo shows the earliest and latest order dates with the order count,
     * and the batch date is the latest date. A failed group returns at once, leaving earlier
     * groups exported and later ones unsent.
     */
    @FbNewTransactional
    public String exportSalesReceiptBatch(ArrayList<Order> custOrders) throws FBException {

        // Orders are grouped by sales tax reference, so orders with different tax settings never
        // share a receipt. A null reference forms its own group.
        HashMap<String, ArrayList<Order>> ordersGroupedBySalesTax = new HashMap<>();
        for (Order order : custOrders) {
            String salesTaxRef = order.getSalesTaxRef();
            // HashMap accepts a null key, so orders without a reference still group together.
            ordersGroupedBySalesTax.putIfAbsent(salesTaxRef, new ArrayList<>());
            ordersGroupedBySalesTax.get(salesTaxRef).add(order);
        }

        // Each group becomes a separate sales receipt.
        for (List<Order> batchOrders : ordersGroupedBySalesTax.values()) {

            Date minDate = null;
            Date maxDate = null;
            // Holds the second and later orders of the group; the first is written back as
            // batchOrder itself.
            List<Order> toMarkPosted = new ArrayList<>();
            Order batchOrder = null;
            for (Order order : batchOrders) {
                // The first order of the group becomes the batch container.
                if (batchOrder == null) {
                    batchOrder = order;

                    // Add a note item
                    batchOrder.getItemList().add(0, new OrderItem("Begin FB: SO# - " + order.getRefNumber() + ".", Quantity.ZERO, Money.ZERO, false, -1, Money.ZERO, null, null));

                    // Carrier, class, FOB point, sales rep, reference number and bill-to address
                    // are blanked, because they belong to a single sale rather than to the batch.
                    batchOrder.setCarrier("");
                    batchOrder.setQbClass(null);
                    batchOrder.setFOBPoint("");
                    batchOrder.setSalesRepInitials("");
                    batchOrder.setSalesRep("");
                    batchOrder.setSalesRepSysUser(null);
                    batchOrder.setRefNumber("");
                    batchOrder.setBillToAddress(new AddressFpo());

                    // Date range tracking starts from the first order.
                    minDate = order.getDate();
                    maxDate = order.getDate();
                } else {
                    // Add a note item
                    batchOrder.add(new OrderItem("Begin FB: SO# - " + order.getRefNumber() + ".", Quantity.ZERO, Money.ZERO, false, -1, Money.ZERO, null, null));
                    // The later order's lines are appended to the batch after its 'Begin' note
                    // line.
                    for (IOrderItem item : order.getItemList()) {
                        batchOrder.add(item);
                    }
                    // Only one bound can move per order. Because the range starts from the first
                    // order's date, a date cannot be both earlier than the minimum and later than
                    // the maximum.
                    if ((order.getDate().before(minDate))) {
                        minDate = order.getDate();
                    } else if (order.getDate().after(maxDate)) {
                        maxDate = order.getDate();
                    }
                    // These orders are never sent themselves and are marked posted after the batch
                    // succeeds.
                    toMarkPosted.add(order);
                }
                // Add a sub total item
                OrderItem subTotal = new OrderItem("End " + order.getMemo(), Quantity.ZERO, Money.ZERO, false, -1, Money.ZERO, null, null);
                // The 'End' line is typed 1, the subtotal code used elsewhere in this class.
                subTotal.setOrderItemType(1);
                batchOrder.add(subTotal);

                // Add a blank line (this line will be skipped)
                OrderItem blankItem = new OrderItem("Skip me I'm blank", new Quantity(-1L), Money.ZERO, false, -1, Money.ZERO, null, null);
                batchOrder.add(blankItem);
            }

            // The memo uses the short date format of the default locale.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

            // Both dates are set whenever the group has an order, so the memo always takes the
            // form 'Checkout batch: earliest - latest (count)'.
            if (minDate != null && maxDate != null) {
                // The count is the number of orders in this tax group.
                batchOrder.setMemo("Checkout batch: " + dateFormat.format(minDate) + " - " + dateFormat.format(maxDate) + " (" + batchOrders.size() + ")");
                batchOrder.setDate(maxDate);
            }

            // The true flag is used only for batch receipts; single receipts pass false.
            String errorMessage = LogicAccounting.qbExport.createSalesReceipt(batchOrder, true);

            // Returning here skips the remaining tax groups and leaves this group's orders
            // unposted locally.
            if (!Util.isEmpty(errorMessage)) {
                return errorMessage;
            }

            // Only the batch order went to the driver, so the other orders are marked posted here
            // and given the batch's reference number before their rows are written.
            for (Order order : toMarkPosted) {
                order.setPosted(true);
                // Every sales order in the batch ends up with the same external reference number.
                order.setRefNumber(batchOrder.getRefNumber());
                updateOrderRecord(order);
            }

            // The carrier order is written last; updateOrderRecord skips it if the driver did not
            // mark it posted.
            updateOrderRecord(batchOrder);

            // One increment per tax group sent.
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.SALES_RECEIPTS);
        }
        return null;
    }

    /**
     * Sends a single sales receipt with the batch flag false and writes the ids back when the
     * driver succeeded.
     */
    @FbNewTransactional
    public String exportSalesReceipt(IOrder order) throws FBException {
        // A payment attached by isSalesReceiptOrderCheck travels with the order, and
        // updateOrderRecord marks its posting posted.
        String errorMessage = LogicAccounting.qbExport.createSalesReceipt(order, false);
        if (!Util.isEmpty(errorMessage)) {
            return errorMessage;
        }
        updateOrderRecord((Order) order);
        return null;
    }

    /**
     * Sends credit memos through self. Returned text is appended without a separator; FBException
     * messages are appended with one and are not logged.
     */
    private String handleCreditMemos(Collection<IOrder> orders) {
        StringBuilder errorMessages = new StringBuilder();
        for (IOrder order : orders) {
            try {
                String errorMessage = self.exportCreditMemo(order);

                if (!Util.isEmpty(errorMessage)) {
                    errorMessages.append(errorMessage);
                } else {
                    ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.REFUNDS);
                }
            } catch (FBException e) {
                // The exception is reported but not logged.
                errorMessages.append(e.getMessage()).append("\n\n");
            }
        }
        ImportExportCounter.setDone(ImportExportCounter.ExportType.REFUNDS);
        return errorMessages.toString();
    }

    @FbNewTransactional
    public String exportCreditMemo(IOrder order) throws FBException {
        String errorMessage = LogicAccounting.qbExport.createCreditMemo(order);
        if (!Util.isEmpty(errorMessage)) {
            return errorMessage;
        }

        updateOrderRecord((Order) order);
        return null;
    }

    /**
     * Maps a payment id to its posting for payments that have exactly one posting with code 40.
     * Payments with none or several are left out.
     */
    private Map<Integer, PostFpo> getPostPaymentMap(List<PosTransactionFpo> paymentList) {
        Map<Integer, PostFpo> postPaymentMap = new HashMap<>();
        for (PosTransactionFpo payment : paymentList) {
            List<PostFpo> postings = getPostRepository().findAllByTypeIdAndRefId(40, payment.getId());
            // The exactly-one rule keeps duplicated postings out of the map.
            if (postings.size() == 1) {
                postPaymentMap.put(payment.getId(), postings.get(0));
            }
        }
        return postPaymentMap;
    }

    /**
     * Writes the driver's transaction id, edit sequence, reference number and line ids back onto
     * the order's posting, its items and any attached payment posting. It does nothing unless the
     * order is marked posted. PO postings always get BILL status, vendor credits included, and SO
     * postings always get INVOICE status, sales receipts and credit memos included.
     */
    private void updateOrderRecord(Order order) throws FBException {
        // The driver is expected to set the posted flag; batched orders have it set explicitly
        // before this call.
        if (!order.isPosted()) {
            return;
        }

        Date date = new Date();
        // An order carries either a PO posting or an SO posting; PO is checked first.
        if (order.getPostPoFPO() != null) {
            PostPoFpo postPoFpo = order.getPostPoFPO();
            postPoFpo.setDatePosted(date);
            postPoFpo.setExtTxnHash(order.getEditSequence());
            postPoFpo.setExtTxnId(order.getTxnID());
            postPoFpo.setExtTxnNumber(order.getTxnNumber());
            postPoFpo.setJournalPosted(true);
            // Vendor credits also end with BILL status.
            postPoFpo.setStatusId(PostOrderStatusConst.BILL.getId());
            getPostPoRepository().save(postPoFpo);

        } else if (order.getPostSoFPO() != null) {
            PostSoFpo postSoFpo = order.getPostSoFPO();
            postSoFpo.setDatePosted(date);
            postSoFpo.setExtRefNumber(order.getRefNumber());
            postSoFpo.setExtTxnHash(order.getEditSequence());
            postSoFpo.setExtTxnId(order.getTxnID());
            postSoFpo.setExtTxnNumber(order.getTxnNumber());
            postSoFpo.setJournalPosted(true);
            // Sales receipts and credit memos also end with INVOICE status.
            postSoFpo.setStatusId(PostOrderStatusConst.INVOICE.getId());
            getPostSoRepository().save(postSoFpo);
        }

        // Each line's ids are written to every posted item folded into it.
        for (IOrderItem orderItem : order.getItemList()) {
            if (orderItem.getPostSoItemFpo() != null) {
                PostSoItemFpo orgPostSoItemFpo = orderItem.getPostSoItemFpo();
                // Every posted item of the same posting and SO item shares the merged line's ids,
                // so merged shipments all point at the same external line.
                List<PostSoItemFpo> allPostSoItemList = getPostSoItemRepository().findAllByPostSoIdAndSoItemId(orgPostSoItemFpo.getPostSOId(), orgPostSoItemFpo.getSoItemId());

                for (PostSoItemFpo postSoItem : allPostSoItemList) {
                    postSoItem.setExtTxnLineId(orderItem.getTxnLineID());
                    postSoItem.setExtTxnId(orderItem.getTxnID());
                    postSoItem.setExtTxnHash(orderItem.getEditSequence());
                    postSoItem.setExtRefNumber(orderItem.getRefNumber());
                    getPostSoItemRepository().save(postSoItem);
                }
            } else if (orderItem.getPostPoItemFpo() != null) {
                PostPoItemFpo postPoItemFpo = orderItem.getPostPoItemFpo();
                postPoItemFpo.setExtTxnLineId(orderItem.getTxnLineID());
                postPoItemFpo.setExtRefNumber(orderItem.getRefNumber());
                postPoItemFpo.setExtTxnId(orderItem.getTxnID());
                postPoItemFpo.setExtTxnHash(orderItem.getEditSequence());
                getPostPoItemRepository().save(postPoItemFpo);
            }
        }

        // A payment attached by isSalesReceiptOrderCheck has its posting marked posted with the
        // order's reference number, transaction id and edit sequence.
        if (order.getPayment() != null) {
            PostFpo postFpo = ((Payment) order.getPayment()).getPostFpo();
            // A payment without a posting throws FBException, which the handlers report for that
            // order.
            if (postFpo == null) {
                throw new FBException("The payment does not have a post record associated with it.");
            }
            postFpo.setStatusId(PostStatusConst.POSTED.getId());
            postFpo.setDatePosted(date);
            postFpo.setPostedTotalCost(postFpo.getAmount());
            postFpo.setRefNumber(order.getRefNumber());
            postFpo.setTxnId(order.getTxnID());
            postFpo.setEditSequence(order.getEditSequence());
            getPostRepository().save(postFpo);
        }
    }

    /**
     * Sets a discount line's income and expense accounts from its discount record, with the
     * discount income and expense defaults as fallbacks. An amount discount is found by the line's
     * product number, which holds the discount code; a percentage discount is found by the line's
     * item adjust id. A missing discount throws FbiException naming the SO.
     */
    private void setDiscountAccounts(SalesOrderFpo soFpo, SalesOrderItemFpo orderItemFpo, OrderItem orderItem) throws FbiException {

        DiscountFpo discount = null;
        // Any other line type leaves discount null and reaches the throw below.
        if (orderItemFpo.getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
            // find the discount by name (the discount code)
            discount = getDiscountRepository().findByName(orderItemFpo.getProductNum());
        } else if (orderItemFpo.getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) {
            discount = getDiscountRepository().findById(orderItemFpo.getItemAdjustId());
        }
        // The message names the SO number and the discount code from the line.
        if (discount == null) {
            throw new FbiException(FbiMessage.GENERAL, "SO #" + soFpo.getNum() + " has a discount (" + orderItemFpo.getProductNum() + ") which does not exist.");
        }
        // An empty referencing-object name is passed, so any warning or error from getAsAccount
        // has no object name in it.
        AsAccountFpo incomeAccount = getAsAccount(discount.getIncomeAsAccountId(), SystemPropertyConst.ACCOUNT_DISCOUNT_INCOME_ID.getName(), "");
        orderItem.setIncomeAsAccount(incomeAccount);

        AsAccountFpo expenseAccount = getAsAccount(discount.getExpenseAsAccountId(), SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName(), "");
        orderItem.setExpenseAccount(expenseAccount);
    }

    /**
     * Returns true only when lines of type 4 outnumber lines of type 0 or 7. Other types, such as
     * tax, discount and subtotal, are ignored, and a tie returns false. For example, 2 returns and
     * 2 normal lines give false, and 3 returns and 2 normal lines give true.
     */
    private boolean isForCreditReturn(Order order) {

        int numOfReturns = 0;
        int numOfNormals = 0;
        // Counting only the two groups lets a zero-total order decide between credit and sale by
        // its line mix.
        for (IOrderItem orderItem : order.getItemList()) {
            if (orderItem.getOrderItemType() == 4) {
                numOfReturns++;
            } else if (orderItem.getOrderItemType() == 7 || // Drop Ship
                    orderItem.getOrderItemType() == 0) {
                numOfNormals++;
            }
        }
        // Strictly greater, so equal counts fall to the sale side.
        return (numOfReturns > numOfNormals);
    }


    /**
     * Decides whether a sales order is sent as a sales receipt rather than an invoice. That
     * requires the no-sales-receipt property to be off, exactly one ENTERED payment posting, a
     * rounded payment amount equal to both the SO total and the order object's total, and a
     * FULFILLED status. A match also attaches a Payment to the order.
     */
    protected boolean isSalesReceipt(Order order, SalesOrderFpo soFpo) {
        // With this property on, every non-credit order becomes an invoice.
        if (SystemPropertyConst.ACCOUNTING_NO_SALES_RECEIPT.getBoolean()) {
            return false;
        }

        // ENTERED payment postings for this SO; exactly one must exist.
        List<PostFpo> postItemList = getPostRepository().findAllPaymentsForSoId(soFpo.getId(), PostStatusConst.ENTERED);

        // If there are no items or are more than one item exported, then it can't be a sales receipt
        if (postItemList.size() != 1) {
            return false;
        }

        PostFpo postFpo = postItemList.get(0);
        // The posting's ref id is the POS transaction id.
        PosTransactionFpo posTransactionFpo = getPOSTransactionRepository().findById(postFpo.getRefId());

        SO so = loadSO(order.getId());

        Money orderTotal;
        // With multicurrency on, an SO currency set and PropertyUtil.isAu false, the SO total is
        // the currency total converted with the SO rate and rounded. For example, 100.00 at rate
        // 1.25 gives 125.00.
        if (UtilCurrency.isMultiCurrency() && so.getSoFpo().getCurrencyId() > 0 && !PropertyUtil.isAu()) {
            orderTotal = so.getTotalCurrencyPrice();
            // Rounding matches the rounding applied to the payment amount below.
            orderTotal = orderTotal.multiply(so.getSoFpo().getCurrencyRate()).round();
        } else {
            orderTotal = so.getTotalPrice();
        }

        // The payment amount is rounded before the exact comparison.
        Money paymentAmount = posTransactionFpo.getAmount().round();
        return isSalesReceiptOrderCheck(order, soFpo, postFpo, posTransactionFpo, orderTotal, paymentAmount);
    }

    /**
     * Compares the payment with both totals and requires FULFILLED status; on a match it builds a
     * Payment from the POS transaction, attaches it to the order and returns true. The order
     * object's total is its currency total under the same multicurrency test used in
     * isSalesReceipt.
     */
    protected boolean isSalesReceiptOrderCheck(Order order, SalesOrderFpo soFpo, PostFpo postFpo, PosTransactionFpo posTransactionFpo, Money orderTotal, Money paymentAmount) {
        Money orderObjectTotal;
        // The same condition as isSalesReceipt, in a different order, chooses the currency total.
        if (UtilCurrency.isMultiCurrency() && !PropertyUtil.isAu() && soFpo.getCurrencyId() > 0) {
            orderObjectTotal = order.getCurrencyTotal();
        } else {
            orderObjectTotal = order.getTotal();
        }
        // Both equalities must hold; a payment matching the SO total but not the order's line
        // total is not enough.
        if (paymentAmount.equals(orderTotal) && (paymentAmount.equals(orderObjectTotal))) {
            // Make sure the SO status is fulfilled
            if (soFpo.getStatusId() == SOStatusConst.FULFILLED.getId()) {
                // The payment records the order object's own total, not the SO total compared
                // above.
                Payment payment = createPaymentFromPos(posTransactionFpo, soFpo, order.getTotal(), postFpo);
                order.setPayment(payment);
                // Yes, it's a sales receipt
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value the other-value setting selects: the line name, the SO description, the
     * UOM name or the UOM code. Any setting not handled by the switch gives null.
     */
    private String getOtherValue(QbOtherValueConst otherConst, IOrderItem orderItem, String description) {
        switch (otherConst) {
            case NUMBER:
                return orderItem.getName();
            case DESCRIPTION:
                return description;
            case UOM_FULL_NAME:
                return orderItem.getUOMName();
            case UOM_ABBREVIATION:
                return orderItem.getUOMCode();
        }
        // Reached for any constant not handled above.
        return null;
    }

    /**
     * Sends the payment postings returned by findAllPaymentsForExport. Postings whose POS
     * transaction no longer exists are deleted first. When the fulfilled-only property is on,
     * payments on SOs below FULFILLED status are skipped and stay pending. Messages are appended
     * without separators.
     */
    protected String exportPayments() {
        try {
            logicAccounting.connectToQuickBooks();
        } catch (FBException e) {
            return e.getMessage();
        }

        // Loaded before the connection-independent work; an empty list returns null without
        // touching the counter.
        List<PostFpo> postItems = getPostRepository().findAllPaymentsForExport();
        if (postItems.isEmpty()) {
            return null;
        }

        List<Payment> paymentList = new ArrayList<>();
        for (PostFpo postFpo : postItems) {

            // get pos transaction
            PosTransactionFpo posTransactionFpo = getPOSTransactionRepository().findById(postFpo.getRefId());
            // A payment posting whose POS transaction is gone is deleted through self and skipped.
            if (posTransactionFpo == null) {
                self.deletePostFpo(postFpo);
                continue;
            }

            // get SO FPO
            SalesOrderFpo soFpo = getSoRepository().findById(postFpo.getOrderId());

            // Are we only exporting payments which are fulfilled? or we are exporting payments on Entered too?
            if (SystemPropertyConst.ACCOUNTING_SEND_PAYMENT_ON_FULFILLED.getBoolean()) {
                // The comparison uses status ids, so any status at or above FULFILLED qualifies.
                if (soFpo.getStatusId() >= SOStatusConst.FULFILLED.getId()) {
                    SO so = loadSO(postFpo.getOrderId());
                    so.setEveModule(getAccountingModule());
                    Money orderTotal = so.getTotalPrice();
                    Payment payment = createPaymentFromPos(posTransactionFpo, soFpo, orderTotal, postFpo);
                    paymentList.add(payment);
                }
            } else {
                // With the property off, every payment is sent, whatever the SO status.
                SO so = loadSO(postFpo.getOrderId());
                so.setEveModule(getAccountingModule());
                Money orderTotal = so.getTotalPrice();
                Payment payment = createPaymentFromPos(posTransactionFpo, soFpo, orderTotal, postFpo);
                paymentList.add(payment);
            }
        }
        // The count covers only the payments that will actually be sent.
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.PAYMENTS, paymentList.size());
        StringBuilder errorMessages = new StringBuilder();
        for (Payment payment : paymentList) {
            String errorMessage = self.exportPayment(payment);

            if (Util.isEmpty(errorMessage)) {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.PAYMENTS);
            } else {
                // Failures leave the posting ENTERED, because exportPayment saves only on success.
                errorMessages.append(errorMessage);
            }
        }
        return errorMessages.toString();
    }

    /**
     * Sends one payment and marks its posting POSTED with its own amount as the posted total. On
     * failure nothing is saved.
     */
    @FbNewTransactional
    public String exportPayment(Payment payment) {
        // The driver receives the Payment built by createPaymentFromPos, including the linked
        // invoice transaction id when there is one.
        String errorMessage = LogicAccounting.qbExport.createPayment(payment);
        if (!Util.isEmpty(errorMessage)) {
            return errorMessage;
        }

        // The posting was attached to the payment when it was built.
        PostFpo postFpo = payment.getPostFpo();
        postFpo.setStatusId(PostStatusConst.POSTED.getId());
        postFpo.setDatePosted(new Date());
        postFpo.setPostedTotalCost(postFpo.getAmount());
        getPostRepository().save(postFpo);
        return null;
    }


    /**
     * Builds a Payment from a POS transaction and its sales order: amount, exchange rate, order
     * total, date, customer and bill-to address, memo, payment method, check number, deposit
     * account, AR account, class, and the transaction id of the SO's posted invoice when one
     * exists.
     */
    protected Payment createPaymentFromPos(PosTransactionFpo posTransactionFpo, SalesOrderFpo soFpo, Money orderTotal, PostFpo postFpo) {

        Payment payment = new Payment();
        payment.setPostFpo(postFpo);
        // The exchange rate and amount come from the POS transaction, not from the SO.
        payment.setExchangeRate(posTransactionFpo.getCurrencyRate());

        // Get the amount
        payment.setAmount(posTransactionFpo.getAmount());
        // The order total comes from the caller and varies by caller: SO totals for
        // exportPayments, the order object's total for sales receipts.
        payment.setOrderTotal(orderTotal);

        payment.setDate(posTransactionFpo.getDateTime());

        // Customer and bill to address
        AddressFpo address = new AddressFpo();
        payment.setCustomerFpo(getCustomerRepository().findById(soFpo.getCustomerId()));
        address.setName(soFpo.getBillToName());
        address.setStreet(soFpo.getBillToAddress());
        address.setCity(soFpo.getBillToCity());
        address.setState(CacheListType.STATE.getFbData(soFpo.getBillToStateId()));
        address.setZip(soFpo.getBillToZip());
        address.setCountry(CacheListType.COUNTRY.getFbData(soFpo.getBillToCountryId()));
        payment.setCustomerAddress(address);

        // The memo is the SO number followed by its note.
        String memo = "FB: SO# - " + soFpo.getNum() + " " + soFpo.getNote();
        payment.setMemo(memo);

        int paymentMethodId = posTransactionFpo.getPaymentMethodId();
        // Payment name, id and type all come from the resolved payment method; the method is used
        // without a null check.
        PaymentMethodFpo paymentMethodFpo = logicPayment.getPaymentMethod(paymentMethodId);
        payment.setPaymentMethod(paymentMethodFpo.getName());
        payment.setPaymentMethodID(paymentMethodId);
        payment.setPaymentType(PaymentTypeConst.getConstant(paymentMethodFpo.getTypeId()));

        // check for check number
        if (PaymentTypeConst.isCheck(paymentMethodFpo.getTypeId())) {
            // For check payments, text after the first ' - ' becomes the check number. For
            // example, info 'Chk - 5521' gives 5521, and info without that separator is used
            // whole.
            String checkNumber = posTransactionFpo.getInfo();
            // Only the second piece is kept; anything after a second ' - ' is dropped.
            String[] values = posTransactionFpo.getInfo().split(" - ");
            if (values.length > 1) {
                checkNumber = values[1];
            }
            payment.setCheckNumber(checkNumber);
        }

        int depositToId;
        // A deposit-to id of 0 falls back to the undeposited funds account from the system
        // properties.
        if (posTransactionFpo.getDepositToAccountId() == 0) {
            depositToId = SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getInt();
        } else {
            depositToId = posTransactionFpo.getDepositToAccountId();
        }
        payment.setDepositToAccount(getAsAccountRepository().findById(depositToId));

        int accountReceivableId = SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getInt();
        payment.setAccountsReceivable(getAsAccountRepository().findById(accountReceivableId));

        payment.setQbClass(logicQbClass.getFullQbClassName(soFpo.getQbClassId()));

        // Links the payment to the SO's posted invoice transaction when such a posting exists;
        // otherwise the external transaction id stays unset.
        PostSoFpo postSoFpo = getPostSoRepository().findPostedBySoId(soFpo.getId());
        if (postSoFpo != null) {
            payment.setExtTxnID(postSoFpo.getExtTxnId());
        }

        return payment;
    }

    /**
     * Loads the SO through LogicSalesOrder with this class's accounting module.
     */
    protected SO loadSO(int orderId) {
        return LogicSalesOrder.loadSO(orderId, getAccountingModule());
    }

    /**
     * Brings an SO item's posted cost up to its ship item's current total. When the item has a
     * journal transaction, the line is edited by the difference; for example, posted 40 and now 46
     * edits by +6. An edit failure is only logged, and the stored posted cost is updated either
     * way.
     */
    @FbNewTransactional
    public void updatePostedSoItemJournalEntries(PostSoItemFpo postSoItemFpo) {
        // Get the ship item to compare costs
        ShipItemFpo shipItem = getShipItemRepository().findById(postSoItemFpo.getShipItemId());
        // The ship item is loaded by id and used without a null check.
        Money totalCost = shipItem.getTotalCost();

        String txnId = postSoItemFpo.getExtTxnId();
        // Items never sent to a journal are only updated locally.
        if (!Util.isEmpty(txnId)) {
            String txnHash = postSoItemFpo.getExtTxnHash();
            String txnLineId = postSoItemFpo.getExtTxnLineId();
            // The difference is positive when the cost rose and negative when it fell.
            Money diff = totalCost.subtract(postSoItemFpo.getPostedTotalCost());
            String errorMessage = LogicAccounting.qbExport.editJournalEntry(txnId, txnHash, txnLineId, diff, true);
            // Failures are logged as warnings and never reach the caller.
            if (!Util.isEmpty(errorMessage)) {
                FBLogger.warn(errorMessage);
            }
        }

        // Saved whether or not the edit succeeded, so the next comparison starts from the new
        // cost.
        postSoItemFpo.setPostedTotalCost(totalCost);
        getPostSoItemRepository().save(postSoItemFpo);
    }

    /**
     * Sends inventory adjustment postings found with code 50 in ENTERED status, one at a time
     * through self. Failures are joined with blank lines.
     */
    private String exportAdjustments() {
        try {
            logicAccounting.connectToQuickBooks();
        } catch (FBException e) {
            return e.getMessage();
        }

        // These postings carry a part id in refId and an adjustment kind in refItemId.
        List<PostFpo> postItemList = getPostRepository().findAllForExport(50, PostStatusConst.ENTERED);
        if (Util.isEmpty(postItemList)) {
            return null;
        }

        // The default inventory asset account id is read once and passed to every per-record call.
        int defaultInventoryAssetAccountId = SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getInt();

        StringBuilder errorMessages = new StringBuilder();
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.INVENTORY_ADJUSTMENTS, postItemList.size());
        for (PostFpo postFpo : postItemList) {
            // The shared message builder is passed along, but per-record text comes back through
            // the return value.
            String errorMessage = self.exportAdjustment(defaultInventoryAssetAccountId, errorMessages, postFpo);
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage).append("\n\n");
            } else {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.INVENTORY_ADJUSTMENTS);
            }
        }

        return errorMessages.toString();
    }

    /**
     * Sends one inventory adjustment. A posting with an existing journal entry has its debit
     * edited by the difference and is marked posted. Otherwise a memo and adjustment account are
     * chosen by refItemId, and a new adjustment is created through the driver, with its ids copied
     * back through an OrderItem. Any returned message leaves the posting ENTERED.
     */
    @FbNewTransactional
    public String exportAdjustment(int defaultInventoryAssetAccountId, StringBuilder errorMessages, PostFpo postFpo) {
        PartFpo partFpo = getPartRepository().findById(postFpo.getRefId());
        // A missing part is reported with its id.
        if (partFpo == null) {
            return "Part id not found: " + postFpo.getRefId() + "\n";
        }

        // Only inventory parts are accepted; any other part type is reported and skipped.
        if (partFpo.getTypeId() != PartTypeConst.INVENTORY.getId()) {
            return "A non-inventory type part is trying to have the inventory asset account adjusted. PartID = " + partFpo.getId() + "\n";
        }

        // A non-empty transaction id means this adjustment was sent before; the journal entry is
        // re-read to edit it.
        if (postFpo.getTxnId().length() > 0) {
            // If the journal entry cannot be found, processing falls through and a new adjustment
            // is created.
            JournalEntry journalEntry = LogicAccounting.qbDriver.getJournalEntry(postFpo.getTxnId());
            if (journalEntry != null) {
                // The difference is this posting's amount minus the entry's current debit amount.
                // For example, amount 120 over debit 100 edits by +20.
                Money diff = postFpo.getAmount().subtract(journalEntry.getDebitLine().getAmount());
                // The stored edit sequence and line id identify the line to change.
                String errorMessage = LogicAccounting.qbExport.editJournalEntry(postFpo.getTxnId(), postFpo.getEditSequence(), postFpo.getTxnLineId(), diff, true);
                if (!Util.isEmpty(errorMessage)) {
                    FBLogger.error("Editing an existing journal entry failed.  This should never happen. \n\n" + errorMessage);
                }
                // Re-read after the edit so the new edit sequence and reference number are stored.
                journalEntry = LogicAccounting.qbDriver.getJournalEntry(postFpo.getTxnId());
                // The posting is marked posted even when the edit failed; that failure is only
                // logged.
                postFpo.setStatusId(PostStatusConst.POSTED.getId());
                postFpo.setDatePosted(new Date());
                postFpo.setPostedTotalCost(postFpo.getAmount());
                postFpo.setTxnId(journalEntry.getExtTxnID());
                postFpo.setEditSequence(journalEntry.getExtTxnHash());
                postFpo.setRefNumber(journalEntry.getExtRefNumber());
                getPostRepository().save(postFpo);
                return null;
            }
        }

        // The memo text and the adjustment account both depend on refItemId; the numeric cases are
        // named by the code's own comments.
        StringBuilder memo = new StringBuilder();
        int adjustAccountId;
        // An unknown refItemId returns an error without sending anything.
        switch (postFpo.getRefItemId()) {
            case 5:
                // Case 5 depends on the costing method: average costing uses the adjustment
                // account, standard costing uses the variance account, and any other method
                // returns an error.
                if (CostManager.getCostingMethod() == CostingMethodConst.CM_AVG) {
                    // COGS Adjustment for Average Cost
                    memo.append("FB: ").append("COGS adjustment for part # ");
                    adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
                } else if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) {
                    // Cost of Good Sold for Standard Cost
                    memo.append("FB: ").append("Standard Cost adjustment for part # ");
                    adjustAccountId = getAdjustmentAccountId(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName());
                } else {
                    // Invalid Costing Method
                    return "Invalid COGS change because of the accounting type (" + CostManager.getCostingMethod().getName() + ").\n";
                }
                break;
            // Standard cost adjustments always use the part's variance account, or the cost
            // variance default.
            case 6: // Standard Cost Adjustment
                memo.append("FB: ").append("Standard Cost adjustment for part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName());
                break;
            case 4: // WO Adjustment
                memo.append("FB: ").append("Inventory adjustment when mfg/repairing/disassembling part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
                break;
            case 3: // Cycle Count Adjustment
                memo.append("FB: ").append("Cycle count adjustment for part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
                break;
            case 2: // Inventory Scrap
                memo.append("FB: ").append("Scrapping inventory part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getScrapAccountId(), SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getName());
                break;
            case 1: // Initial Inventory Count
                memo.append("FB: ").append("Initial inventory count for part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
                break;
            default:
                return "An invalid adjustment type is being specified.\n";
        }

        // Memo example: 'FB: Cycle count adjustment for part # P100 - Widget - Qty (3) EA'.
        memo.append(partFpo.getNum()).append(" - ").append(partFpo.getDescription());
        // The quantity is written as an absolute value.
        StringBuilder qtyString = new StringBuilder(postFpo.getQuantity().abs().toString());
        // Negative quantities are shown in parentheses, so -3 becomes (3).
        if (postFpo.getQuantity().isNegative()) {
            qtyString.insert(0, "(").append(")");
        }
        // The UOM code comes from the part's UOM, not from the posting.
        memo.append(" - Qty ").append(qtyString).append(" ").append(UOMUtil.getUom(partFpo.getUomId(), true).getCode());

        // Account Ids and QB Class
        int inventoryAssetAccountId = partFpo.getInventoryAccountId();
        // A part without its own inventory account uses the default read once by
        // exportAdjustments.
        if (inventoryAssetAccountId == 0) {
            inventoryAssetAccountId = defaultInventoryAssetAccountId;
        }
        if (partFpo.getTypeId() != PartTypeConst.INVENTORY.getId() && postFpo.getRefItemId() == 4) {
            int swap = inventoryAssetAccountId;
            inventoryAssetAccountId = adjustAccountId;
            adjustAccountId = swap;
        }

        // A customer is attached only when the posting has a positive customer id.
        CustomerFpo customer = null;
        if (postFpo.getCustomerId() > 0) {
            customer = getCustomerRepository().findById(postFpo.getCustomerId());
        }
        // An empty OrderItem is passed to the driver, which fills it with the transaction id, edit
        // sequence, reference number and line id read below.
        IOrderItem orderItem = new OrderItem();
        String fullQbClassName = logicQbClass.getFullQbClassName(postFpo.getOrderId());
        // The adjustment is dated with the posting's creation date, not the export date.
        String errorMessage = LogicAccounting.qbDriver.adjustInventory(postFpo.getRefItemId(), postFpo.getAmount(), memo.toString(), postFpo.getDateCreated(),
                getAsAccountRepository().findById(inventoryAssetAccountId),
                getAsAccountRepository().findById(adjustAccountId),
                fullQbClassName,
                orderItem,
                customer);

        // On failure the posting is not saved and stays ENTERED.
        if (!Util.isEmpty(errorMessage)) {
            return errorMessage;
        }

        // A new transaction id and line id are stored, so a later change to this posting takes the
        // edit path above.
        postFpo.setStatusId(PostStatusConst.POSTED.getId());
        postFpo.setDatePosted(new Date());
        postFpo.setPostedTotalCost(postFpo.getAmount());
        postFpo.setTxnId(orderItem.getTxnID());
        postFpo.setEditSequence(orderItem.getEditSequence());
        postFpo.setRefNumber(orderItem.getRefNumber());
        postFpo.setTxnLineId(orderItem.getTxnLineID());
        getPostRepository().save(postFpo);

        return null;
    }

    /**
     * Returns the part's account id when it is positive. Otherwise Integer.getInteger reads the
     * JVM system property named by defaultAccount, giving -1 when it is absent or not an integer.
     */
    private int getAdjustmentAccountId(int partAccountId, String defaultAccount) {
        if (partAccountId <= 0) {
            // Integer.getInteger reads System properties, not the application's own property
            // store.
            return Integer.getInteger(defaultAccount, -1);
        }
        return partAccountId;
    }

    /**
     * Sends work order postings in FOR_JOURNAL_ENTRY status, one at a time through self. This
     * stage makes no connection call of its own and relies on the one made by earlier stages.
     */
    private String exportManufacturingAdjustments() {

        // An empty list returns null without setting a possible count.
        List<PostWoFpo> postWoList = getPostWoRepository().findAllByStatusId(PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
        if (Util.isEmpty(postWoList)) {
            return null;
        }

        StringBuilder errorMessages = new StringBuilder();
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.MANUFACTURING_ADJUSTMENTS, postWoList.size());
        for (PostWoFpo postWoFpo : postWoList) {
            // Per-posting call through self; successes advance the MANUFACTURING_ADJUSTMENTS
            // counter.
            String errorMessage = self.exportManufacturingAdjustment(postWoFpo);
            if (!Util.isEmpty(errorMessage)) {
                errorMessages.append(errorMessage).append("\n\n");
            } else {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MANUFACTURING_ADJUSTMENTS);
            }
        }

        return errorMessages.toString();
    }

    /**
     * Builds one balanced journal entry for a work order posting by summing signed amounts per
     * account. Raw goods and repairs are negative and finished goods positive; under standard
     * costing, variance amounts are added. Items that already have a transaction are edited
     * separately instead. A journal entry is created only when more than one account is involved,
     * but the posting is marked JOURNAL_ENTRY whether or not one was created.
     */
    @FbNewTransactional
    public String exportManufacturingAdjustment(PostWoFpo postWoFpo) {

        AsAccountFpo asAccountFpo;
        // Signed totals per account. With more than one key, these totals become the journal
        // lines.
        Map<AsAccountFpo, Money> transactionMap = new HashMap<>();
        List<JournalLine> journalLineList = new ArrayList<>();

        WorkOrderFpo woFpo = getWorkOrderRepository().findById(postWoFpo.getWoId());

        // All lines use the work order's class.
        String qbClassName = logicQbClass.getFullQbClassName(woFpo.getQbClassId());
        // Holds the inventory account name of the first finished good under standard costing; it
        // is the fallback for choosing the balancing line.
        String fgAccountName = null;
        List<PostWoItemFpo> postWoItemList = getPostWoItemRepository().findAllByPostWoId(postWoFpo.getId());

        for (PostWoItemFpo postWoItemFpo : postWoItemList) {

            // Each posted item is paired with its work order item, which supplies the part, cost,
            // standard cost and type.
            WorkOrderItemFpo woItemFpo = getWoItemRepository().findById(postWoItemFpo.getWoItemId());

            // Is this item a raw good/repair or finished good/remanufactured?
            boolean isRawGood = (woItemFpo.getTypeId() == BOMItemTypeConst.RAW_GOOD.getId() ||
                    woItemFpo.getTypeId() == BOMItemTypeConst.REPAIR.getId());

            // update the existing item if it already has a journal transaction
            if (!Util.isEmpty(postWoItemFpo.getExtTxnId())) {
                // Already-sent items are edited through self and add nothing to this posting's new
                // entry.
                self.updateExistingMoTransaction(postWoItemFpo, woItemFpo, isRawGood);
            } else {
                // Account
                PartFpo partFpo = getPartRepository().findById(woItemFpo.getPartId());
                // The work order item's actual cost.
                Money amount = woItemFpo.getCost();

                // setup the inventory account
                AsAccountFpo inventoryAccount = getDefaultAccount(partFpo, DA_INVENTORY, "PostWO");

                // Standard costing books standard cost to inventory and any difference from actual
                // cost to the part's variance account.
                if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) {

                    // The item's total standard cost, compared with the actual cost below.
                    Money itemTotalStdCost = woItemFpo.getStandardCost();

                    // Variances
                    if (amount.compareTo(itemTotalStdCost) != 0) {
                        // For example, actual 100 against standard 90 adds +10 to the variance
                        // account.
                        asAccountFpo = getAsAccount(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "PostWO");
                        // Actual minus standard: positive when actual cost was higher.
                        Money difference = amount.subtract(itemTotalStdCost);
                        Money accountTotal = transactionMap.get(asAccountFpo);
                        if (accountTotal == null) accountTotal = Money.ZERO;
                        transactionMap.put(asAccountFpo, accountTotal.add(difference));
                    }

                    // Inventory Account
                    if (isRawGood) {
                        // Raw goods leave inventory, so their standard cost is negated; for
                        // example, 90 becomes -90.
                        itemTotalStdCost = itemTotalStdCost.negate();
                    } else {
                        // Only the first finished good's account name is kept.
                        if (fgAccountName == null) {
                            fgAccountName = inventoryAccount.getName();
                        }
                    }

                    // Amounts for the same inventory account are summed across items.
                    Money accountTotal = transactionMap.get(inventoryAccount);
                    if (accountTotal == null) accountTotal = Money.ZERO;
                    // The signed standard amount is stored as the item's posted cost and later
                    // compared by updateExistingMoTransaction.
                    postWoItemFpo.setPostedTotalCost(itemTotalStdCost);
                    transactionMap.put(inventoryAccount, accountTotal.add(itemTotalStdCost));

                } else {

                    // Without standard costing, the actual cost is booked to inventory: negative
                    // for raw goods and repairs, positive otherwise.
                    if (isRawGood) {
                        amount = amount.negate();
                    }

                    Money accountTotal = transactionMap.get(inventoryAccount);
                    if (accountTotal == null) accountTotal = Money.ZERO;
                    // The stored posted cost is the signed actual cost.
                    postWoItemFpo.setPostedTotalCost(amount);
                    transactionMap.put(inventoryAccount, accountTotal.add(amount));
                }
            }
        }

        // Only create a journal entry when more than one account is involved
        if (transactionMap.size() > 1) {
            // Description
            ManufactureOrderItemFpo moItemFpo = getManufactureOrderItemRepository().findById(woFpo.getMoItemId());
            // The names come from the code: positive totals are summed in amountCredit and
            // negative totals in amountDebit.
            Money amountCredit = Money.ZERO;
            Money amountDebit = Money.ZERO;
            // The line that absorbs any imbalance: the first positive line in map iteration order,
            // or else a line whose account name matches the finished good's inventory account.
            JournalLine firstFinishedGoodAccount = null;
            // HashMap order decides which positive line comes first, so the absorbing line is not
            // fixed by item order.
            for (Map.Entry<AsAccountFpo, Money> entry : transactionMap.entrySet()) {

                // Amount
                JournalLine journalLineAmount = createJournalLine(postWoFpo.getPostDate(), entry.getValue(), entry.getKey());
                // Every line's memo is the WO number and the description of its manufacture order
                // item.
                journalLineAmount.setMemo("FB: WO#" + woFpo.getNum() + " - " + moItemFpo.getDescription());
                journalLineAmount.setQbClass(qbClassName);

                // A work order with a customer attaches that customer to every line.
                if (woFpo.getCustomerId() > 0) {
                    // Attach the work order's customer to the journal line
                    CustomerFpo customer = getCustomerRepository().findById(woFpo.getCustomerId());
                    AddressFpo address = UtilAddress.getDefault(getAddressRepository().findAllByAccountId(customer.getAccountId()));
                    IEntity customerEntity = LogicQbdCustomer.getCustomerEntity(customer, address, LogicAccounting.qbDriver.getQBCache());
                    journalLineAmount.setCustomer(customerEntity);
                }

                // Positive totals add to amountCredit, and the first positive line becomes the
                // absorbing line.
                if (journalLineAmount.getAmount().isPositive()) {
                    amountCredit = amountCredit.add(journalLineAmount.getAmount());
                    if (firstFinishedGoodAccount == null) {
                        firstFinishedGoodAccount = journalLineAmount;
                    }
                } else {
                    amountDebit = amountDebit.add(journalLineAmount.getAmount());
                }

                // If we do not have a finished good line yet, match by account name
                if ((firstFinishedGoodAccount == null)) {
                    // Name matching ignores case.
                    if (journalLineAmount.getAccount().getName().equalsIgnoreCase(fgAccountName)) {
                        firstFinishedGoodAccount = journalLineAmount;
                    }
                }
                journalLineList.add(journalLineAmount);
            }

            // The sum of all signed totals. For example, +100, +5 and -90 give 15.
            Money diff = amountCredit.add(amountDebit);
            // Any non-zero sum is removed from the absorbing line, so the entry balances. In the
            // example, that line is reduced by 15.
            if (!diff.isZero() && (firstFinishedGoodAccount != null)) {
                // With no absorbing line found, the imbalance is left as it is.
                firstFinishedGoodAccount.setAmount(firstFinishedGoodAccount.getAmount().add(diff.negate()));
            }

            // Create a QB Journal Entry
            String errorMessage = LogicAccounting.qbExport.createJournalEntry(journalLineList);
            // On failure the posting keeps FOR_JOURNAL_ENTRY status and nothing is saved.
            if (!Util.isEmpty(errorMessage)) {
                FBLogger.error(errorMessage);
                return errorMessage;
            }
        }
        // Set the header txn id
        postWoFpo.setStatusId(PostOrderStatusConst.JOURNAL_ENTRY.getId());
        // Reached both after a successful send and when no journal entry was needed; in both cases
        // the header moves to JOURNAL_ENTRY.
        postWoFpo.setDatePosted(Calendar.getInstance().getTime());
        // The list is never null here; it is empty when no journal entry was created.
        if ((journalLineList != null) && !journalLineList.isEmpty()) {

            // The header takes its ids from the first line.
            JournalLine journalLine = journalLineList.get(0);
            postWoFpo.setExtTxnId(journalLine.getTxnID());
            postWoFpo.setExtTxnHash(journalLine.getEditSequence());
            postWoFpo.setExtRefNumber(journalLine.getRefNumber());

            // Set each item's txn line id
            for (PostWoItemFpo postWoItemFpo : postWoItemList) {
                // Every item of the posting receives the first line's ids, including items handled
                // by updateExistingMoTransaction.
                postWoItemFpo.setExtTxnLineId(journalLine.getTxnLineID());
                postWoItemFpo.setExtRefNumber(journalLine.getRefNumber());
                postWoItemFpo.setExtTxnHash(journalLine.getEditSequence());
                postWoItemFpo.setExtTxnId(journalLine.getTxnID());
                getPostWoItemRepository().save(postWoItemFpo);
            }
        }
        // The header is saved on every path that reaches here.
        getPostWoRepository().save(postWoFpo);
        return null;
    }

    /**
     * An item whose cost did not change is skipped. Only raw goods lines are edited in QuickBooks,
     * by the negated change. The stored posted cost is updated for every changed item unless that
     * edit fails.
     */
    @FbNewTransactional
    public void updateExistingMoTransaction(PostWoItemFpo postWoItemFpo, WorkOrderItemFpo woItemFpo, boolean isRawGood) {
        // Raw goods are compared and stored as negative amounts, the same sign used when the item
        // was first posted.
        Money amount = woItemFpo.getCost();
        if (isRawGood) {
            amount = amount.negate();
        }

        // An unchanged amount skips both the edit and the save.
        if (postWoItemFpo.getPostedTotalCost().equals(amount)) {
            return;
        }

        if (isRawGood) {
            // Example for a raw good: posted -90, cost now 100, so amount is -100. The difference
            // is -100 - (-90) = -10, negated to +10 for the edit.
            Money diff = amount.subtract(postWoItemFpo.getPostedTotalCost());
            diff = diff.negate();
            String errorMessage = LogicAccounting.qbExport.editJournalEntry(postWoItemFpo.getExtTxnId(), postWoItemFpo.getExtTxnHash(), postWoItemFpo.getExtTxnLineId(), diff, true);
            // A failed edit is logged and the stored posted cost is kept as it was.
            if (!Util.isEmpty(errorMessage)) {
                FBLogger.error(errorMessage);
                return;
            }
        }

        // Finished goods reach this point without any journal edit and only update the stored
        // posted cost.
        postWoItemFpo.setPostedTotalCost(amount);
        getPostWoItemRepository().save(postWoItemFpo);
    }

    /**
     * Sends shipping cost postings found with code 20 in ENTERED status, each as a journal entry
     * that credits the shipping accrual account and debits the shipping expense account. Failures
     * are joined with blank lines.
     */
    private String exportShippingCosts() {

        try {
            logicAccounting.connectToQuickBooks();
        } catch (FBException e) {
            return e.getMessage();
        }

        // findAllForExportGroupBy is used instead of findAllForExport for this stage.
        List<PostFpo> postItemList = getPostRepository().findAllForExportGroupBy(20, PostStatusConst.ENTERED);
        if (Util.isEmpty(postItemList)) {
            return null;
        }

        // The possible count is set only when there is at least one posting.
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.SHIPPING, postItemList.size());
        // Both accounts are loaded once from the system properties and shared by every posting.
        int shippingExpenseAccountId = SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getInt();
        AsAccountFpo shippingExpenseAccount = getAsAccountRepository().findById(shippingExpenseAccountId);

        int shippingAccrualAccountId = SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getInt();
        AsAccountFpo shippingAccrualAccount = getAsAccountRepository().findById(shippingAccrualAccountId);

        StringBuilder errorMessages = new StringBuilder();
        for (PostFpo postFpo : postItemList) {

            // Per-posting call through self; successes advance the SHIPPING counter.
            String errorMessage = self.exportShippingCost(shippingExpenseAccount, shippingAccrualAccount, postFpo);
            if (Util.isEmpty(errorMessage)) {
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.SHIPPING);
            } else {
                errorMessages.append(errorMessage).append("\n\n");
            }
        }

        return errorMessages.toString();
    }

    /**
     * Sends one shipping cost as a journal entry and marks its posting POSTED with the returned
     * transaction id. A posting whose shipment no longer exists is deleted and counted as success.
     */
    @FbNewTransactional
    public String exportShippingCost(AsAccountFpo shippingExpenseAccount, AsAccountFpo shippingAccrualAccount, PostFpo postFpo) {

        // Load the shipping record
        ShipFpo shipFpo = getShipRepository().findById(postFpo.getRefId());
        // The posting's refId is the ship id.
        if (shipFpo == null) {
            // Deleted through self, and null is returned, so the caller counts the posting as
            // done.
            self.deletePostFpo(postFpo);
            return null;
        }

        // Load associated order
        String qbClass = null;
        String orderNum;
        // The memo names the order; SO and PO also supply a class, TO has no class, and any other
        // type is logged and named 'an unknown order type'.
        switch (OrderTypeConst.getConstant(postFpo.getOrderTypeId())) {
            case SO:
                SalesOrderFpo soFpo = getSoRepository().findById(postFpo.getOrderId());
                orderNum = "SO# - " + soFpo.getNum();
                qbClass = logicQbClass.getFullQbClassName(soFpo.getQbClassId());
                break;
            case PO:
                PurchaseOrderFpo poFpo = getPoRepository().findById(postFpo.getOrderId());
                orderNum = "PO# - " + poFpo.getNum();
                qbClass = logicQbClass.getFullQbClassName(poFpo.getQbClassId());
                break;
            // TO orders leave the class null.
            case TO:
                XoFpo toFpo = getXoRepository().findById(postFpo.getOrderId());
                orderNum = "TO# - " + toFpo.getNum();
                break;
            // Unknown order types still produce a journal entry, with a generic memo and no class.
            default:
                orderNum = "an unknown order type";
                FBLogger.warn("Invalid order type: " + postFpo.getOrderTypeId());
        }

        // Memo
        StringBuilder memo = new StringBuilder();
        memo.append("FB: ");
        memo.append("Shipping costs incurred for ");
        memo.append(orderNum).append(".");

        // Tracking Number(s)
        List<ShipCartonFpo> shipCartonList = getShipCartonRepository().findAllByShipId(postFpo.getRefId());
        // Each non-empty carton tracking number is added on its own line of the memo.
        for (ShipCartonFpo shipCartonFpo : shipCartonList) {
            // Cartons without a tracking number add nothing.
            if (!Util.isEmpty(shipCartonFpo.getTrackingNum())) {
                memo.append("\nTracking #");
                memo.append(shipCartonFpo.getTrackingNum());
            }
        }

        // One JournalEntry with a credit line and a debit line of equal amount, dated with the
        // shipment's ship date.
        JournalEntry journalEntry = new JournalEntry();
        journalEntry.setDate(shipFpo.getDateShipped());
        journalEntry.setMemo("Shipping Costs");
        // The posting's refItemId is the carrier id; an unknown carrier gives an empty name.
        String carrier = findCarrierName(postFpo.getRefItemId());
        // The carrier name is the entity on the credit line only.
        journalEntry.getCreditLine().setEntityRef(carrier);
        journalEntry.getCreditLine().setAccount(shippingAccrualAccount);
        journalEntry.getCreditLine().setMemo(memo.toString());
        journalEntry.getCreditLine().setQbClass(qbClass);
        // The debit line has no entity but shares the memo and class.
        journalEntry.getDebitLine().setAccount(shippingExpenseAccount);
        journalEntry.getDebitLine().setMemo(memo.toString());
        journalEntry.getDebitLine().setQbClass(qbClass);
        // The posting is attached to the entry before sending.
        journalEntry.addPostFPO(postFpo);
        // The posting's amount is set once for the entry; the two lines are not given separate
        // amounts here.
        journalEntry.setAmount(postFpo.getAmount());

        // Export to accounting package
        String errorMessage = LogicAccounting.qbExport.createJournalEntries(Collections.singletonList(journalEntry));
        // On failure the posting stays ENTERED and nothing is saved.
        if (!Util.isEmpty(errorMessage)) {
            return errorMessage;
        }

        // Only the transaction id is stored; no edit sequence or reference number is kept for
        // shipping entries.
        postFpo.setTxnId(journalEntry.getExtTxnID());
        postFpo.setStatusId(PostStatusConst.POSTED.getId());
        postFpo.setDatePosted(new Date());
        postFpo.setPostedTotalCost(postFpo.getAmount());
        getPostRepository().save(postFpo);
        return null;
    }

    /**
     * Deletes a posting. It is public and annotated so payment and shipping exports can call it
     * through self.
     */
    @FbNewTransactional
    public void deletePostFpo(PostFpo postFpo) {
        getPostRepository().delete(postFpo);
    }

    /**
     * Returns the cached carrier name, or an empty string when the id is not in the carrier cache,
     * such as for id 0.
     */
    private String findCarrierName(int id) {
        CarrierSearch rec = CacheListType.CARRIER.getFbData(id);
        if (rec != null) {
            return rec.getName();
        }
        // An empty string rather than null, so callers can use the result directly.
        return "";
    }

    /**
     * When multicurrency is on and the PO's vendor has a currency, finds the accounting account
     * named after that currency. It creates or refreshes the matching local AP account and makes
     * it the order's AP account. Without a match the default AP account set earlier stays.
     */
    protected void checkForVendorCurrencyAccount(PurchaseOrderFpo poFpo, Order order) {
        VendorFpo vendorFpo = getVendorRepository().findById(poFpo.getVendorId());
        // A vendor currency id of 0 keeps the default AP account.
        if (UtilCurrency.isMultiCurrency() && vendorFpo.getCurrencyId() > 0) {

            // The DataManager supplies the vendor object that carries the currency name.
            Vendor vendor = dataManager.getVendor(vendorFpo);
            // The account is looked up by the vendor's currency name.
            AccountRet account = LogicAccounting.qbDriver.getAccount(vendor.getCurrencyName(), true);

            // With no matching account the order keeps the default AP account.
            if (account != null) {
                // Local accounts are matched by the full name of the found account.
                AsAccountFpo accountsPayable = getAsAccountRepository().findByName(account.getFullName());
                // A missing local account is created as an accounts payable account with the found
                // account's name and number.
                if (accountsPayable == null) {
                    accountsPayable = new AsAccountFpo();
                    accountsPayable.setName(account.getFullName());
                    accountsPayable.setTypeId(AccountTypeConst.ACCOUNTS_PAYABLE.getID());
                    accountsPayable.setAccountNumber(account.getAccountNumber());
                }
                // The list id and edit sequence are refreshed from the found account every time,
                // and the row is saved.
                accountsPayable.setAccountingId(account.getListCore().getListID());
                accountsPayable.setAccountingHash(account.getListCore().getEditSequence());
                getAsAccountRepository().save(accountsPayable);

                // Replaces the AP account set by setOrderAccountsPayableAndReceivable.
                order.setAccountsPayable(accountsPayable);
            }
        }
    }

    /**
     * Sets tax tracking from LogicAccounting's static setting and the class from the PO's class
     * id.
     */
    protected void setOrderClassAndTaxTracking(PurchaseOrderFpo poFpo, Order order) {
        order.setTrackingSalesTax(LogicAccounting.trackingSalesTax);
        order.setQbClass(logicQbClass.getFullQbClassName(poFpo.getQbClassId()));
    }

    /**
     * Sets AR and AP from the system property account ids. checkForVendorCurrencyAccount may later
     * replace the AP account.
     */
    protected void setOrderAccountsPayableAndReceivable(Order order) {

        int accountsReceivableId = SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getInt();
        order.setAccountsReceivable(getAsAccountRepository().findById(accountsReceivableId));

        int accountsPayableId = SystemPropertyConst.ACCOUNT_PAYABLE_ID.getInt();
        order.setAccountsPayable(getAsAccountRepository().findById(accountsPayableId));
    }

    /**
     * Sets payment terms from the PO. A missing terms record gives an empty name, and the terms
     * object passed along is whatever the repository returns.
     */
    protected void setOrderPaymentTerms(PurchaseOrderFpo poFpo, Order order) {
        int paymentTermsId = poFpo.getPaymentTermsId();
        String paymentTermsStr = getPaymentTermsName(paymentTermsId);
        // Assign Payment Terms Attributes
        order.setPaymentTerms(paymentTermsStr, getPaymentTermsRepository().findById(paymentTermsId));
    }

    /**
     * Sets the vendor's default address and the vendor itself on the order, loading the vendor by
     * the PO's vendor id.
     */
    protected void setOrderAddressToVendorDefault(PurchaseOrderFpo poFpo, Order order) {
        VendorFpo vendorFpo = getVendorRepository().findById(poFpo.getVendorId());
        order.setVendorAddress(getAddressRepository().getDefaultForAccountId(vendorFpo.getAccountId()));
        order.setVendorFPO(vendorFpo);
    }

    /**
     * Returns the terms name, or an empty string when no terms record has that id.
     */
    private String getPaymentTermsName(int paymentTermsId) {
        PaymentTermsFpo paymentTermsFpo = getPaymentTermsRepository().findById(paymentTermsId);
        if (paymentTermsFpo != null) {
            return paymentTermsFpo.getName();
        }
        return "";
    }

    /**
     * Syncs accounts with the accounting system and reports the result. On failure the sync
     * manager's message is added to the module's error text; on success the module's account list
     * is refreshed.
     */
    private boolean syncAll() {
        // The false argument is passed through unchanged to syncAccounts.
        boolean retStatus = syncManager.syncAccounts(false);
        if (!retStatus) {
            AccountingModule.appendErrorMessage(syncManager.getErrorMessage());
        } else {
            // The refresh runs only after a successful sync.
            getAccountingModule().listAccountBigRefresh();
        }
        return retStatus;
    }

    /**
     * Makes a journal line with the given account, amount and date. Transaction ids are filled in
     * later, after the entry is sent.
     */
    private JournalLine createJournalLine(Date postedDate, Money amount, AsAccountFpo asAccountFpo) {
        JournalLine journalLine = new JournalLine();
        journalLine.setAccount(asAccountFpo);
        journalLine.setAmount(amount);
        journalLine.setDate(postedDate);
        return journalLine;
    }

    /**
     * Resolves an account from the driver's account cache. An explicit positive id is tried first;
     * if it is missing or inactive, the id read by Integer.getInteger from the JVM system property
     * named by propertyKey is used. When neither gives an account with an id of at least 1,
     * ExceptionMainFree asks the user to set the account in the configuration wizard.
     */
    private AsAccountFpo getAsAccount(int accountID, String propertyKey, String referencingObject) {
        AsAccountFpo asAccountFpo = null;
        // Ids of 0 or below skip the explicit lookup, which is why callers pass -1 to force the
        // default.
        if (accountID > 0) {
            asAccountFpo = LogicAccounting.qbDriver.getQBCache().getAccountMap().get(accountID);
            // An inactive account is dropped with a warning, and the default is used in its place.
            if (asAccountFpo != null && !asAccountFpo.isActiveFlag()) {
                asAccountFpo = null;
                FBLogger.warn("A " + referencingObject + " was trying to reference an account that is no longer active in QuickBooks.  Using the default account instead:  Key = " + propertyKey);
            }
        }

        // The default is looked up only when the explicit id gave nothing usable.
        if (asAccountFpo == null) {
            // Integer.getInteger returns -1 when the system property is absent or not an integer;
            // the map lookup with -1 then usually finds nothing.
            asAccountFpo = LogicAccounting.qbDriver.getQBCache().getAccountMap().get(Integer.getInteger(propertyKey, -1));
        }
        // Both a missing account and one with an id below 1 are rejected.
        if (asAccountFpo == null || asAccountFpo.getId() < 1) {
            throw new ExceptionMainFree("Unable to find default account for: " + propertyKey + " for a " + referencingObject +
                    ".  Please go through the Accounting Configuration Wizard and specify an account.");
        }
        return asAccountFpo;
    }

    /**
     * Chooses a part's account id and default key, then resolves them with getAsAccount. A null
     * part resolves straight to the misc expense default when accountType is true and to the sales
     * retail default when it is false. For a real part, false selects the COGS account; true
     * selects the part's inventory account id field with a default key chosen by part type.
     */
    private AsAccountFpo getDefaultAccount(PartFpo partFpo, boolean accountType, String referencingObject) {

        int partDefAccountId;
        String defaultAccountId;

        // Get default account id
        if (partFpo == null) {
            // With no part there is no explicit id, so -1 forces the default.
            if (accountType) {
                return getAsAccount(-1, SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(), referencingObject);
            }
            // The false flag with a null part resolves to the sales retail default, not COGS.
            return getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), referencingObject);
        }

        // DA_COGS is false (cost of good sold)
        if (!accountType) {
            // COGS uses the part's COGS account id, with ACCOUNT_COGS_ID as the default.
            partDefAccountId = partFpo.getCogsAccountId();
            defaultAccountId = SystemPropertyConst.ACCOUNT_COGS_ID.getName();
        }
        // DA_EXPENSE is true (expense)
        else {
            // Every part type reads the same inventory account id field; only the default key
            // changes with the type.
            partDefAccountId = partFpo.getInventoryAccountId();
            // Each handled part type maps to its own default property, such as non-inventory,
            // service, overhead, capital, labor, internal use or shipping expense.
            switch (PartTypeConst.getConstant(partFpo.getTypeId())) {
                case INVENTORY:
                    defaultAccountId = SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName();
                    break;
                case NON_INVENTORY:
                    defaultAccountId = SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getName();
                    break;
                case SERVICE:
                    defaultAccountId = SystemPropertyConst.ACCOUNT_SERVICE_ID.getName();
                    break;
                case OVERHEAD:
                    defaultAccountId = SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getName();
                    break;
                case CAPITAL:
                    defaultAccountId = SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getName();
                    break;
                case MISC:
                    defaultAccountId = SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName();
                    break;
                case LABOR:
                    defaultAccountId = SystemPropertyConst.ACCOUNT_LABOR_ID.getName();
                    break;
                case INTERNAL_USE:
                    defaultAccountId = SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getName();
                    break;
                case SHIPPING:
                    defaultAccountId = SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getName();
                    break;
                default:
                    // An unhandled part type returns null instead of throwing, so callers receive
                    // a null account.
                    FBLogger.error("Asking for a partType which is not handled: " + partFpo.getTypeId());
                    return null;
            }
        }
        // The part's own id is tried first, and the type-based default is used only when it is
        // missing or inactive.
        return getAsAccount(partDefAccountId, defaultAccountId, referencingObject);
    }
}
