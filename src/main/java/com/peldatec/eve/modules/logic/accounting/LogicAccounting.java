package com.peldatec.eve.modules.logic.accounting;

import com.peldatec.common.CacheListType;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.IOrderItem;
import com.peldatec.common.data.accounting.Order;
import com.peldatec.common.data.accounting.OrderItem;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.AccountingExportLogic;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.PluginModule;
import com.peldatec.eve.modules.acctdriver.quickbooks.QBExport;
import com.peldatec.eve.modules.acctdriver.quickbooks.QBImport;
import com.peldatec.eve.modules.acctdriver.quickbooks.QBUtil;
import com.peldatec.eve.modules.acctdriver.quickbooks.QuickBooksDriver;
import com.peldatec.eve.modules.logic.AccountingConnectionFlag;
import com.peldatec.eve.modules.logic.DataManager;
import com.peldatec.eve.modules.logic.SyncManager;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.LogicCompany;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.eve.modules.logic.integration.LogicAvalara;
import com.peldatec.eve.modules.logic.integration.LogicXero;
import com.peldatec.eve.modules.logic.integration.qbo.LogicQbo;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.accounting.AccountFBData;
import com.dortevia.fbdata.accounting.AccountFBDataImpl;
import com.dortevia.fbdata.accounting.AsAccountFpo;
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
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.inventory.InventoryLogFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderItemFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.SysPropertyFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.shipping.ShipCartonFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.Customer;
import com.dortevia.qbfc.jibx.account.AccountRet;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.ASAccountTypeConst;
import com.dortevia.sdk.constants.AccountingTypeConst;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import net.avalara.avatax.rest.client.enums.DocumentType;
import net.avalara.avatax.rest.client.models.AddressLocationInfo;
import net.avalara.avatax.rest.client.models.CreateTransactionModel;
import net.avalara.avatax.rest.client.models.LineItemModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicAccounting extends ImplController {

    public LogicAccounting() {
        defaultAccountsAndTypes.put("Accounts Payable", SystemPropertyConst.ACCOUNT_PAYABLE_ID.getName());
        defaultAccountsAndTypes.put("Accounts Receivable", SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getName());
        defaultAccountsAndTypes.put("Undeposited Funds", SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getName());
        defaultAccountsAndTypes.put("Capital Equipment", SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getName());
        defaultAccountsAndTypes.put("Internal Use", SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getName());
        defaultAccountsAndTypes.put("Non-Inventory", SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getName());
        defaultAccountsAndTypes.put("Service", SystemPropertyConst.ACCOUNT_SERVICE_ID.getName());
        defaultAccountsAndTypes.put("Labor", SystemPropertyConst.ACCOUNT_LABOR_ID.getName());
        defaultAccountsAndTypes.put("Overhead", SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getName());
        defaultAccountsAndTypes.put("Sales Retail", SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName());
        defaultAccountsAndTypes.put("Discount Income", SystemPropertyConst.ACCOUNT_DISCOUNT_INCOME_ID.getName());
        defaultAccountsAndTypes.put("Discount Expense", SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName());
        defaultAccountsAndTypes.put("Miscellaneous", SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName());
        defaultAccountsAndTypes.put("Shipping Income", SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName());
        defaultAccountsAndTypes.put("Shipping Expense", SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getName());
        defaultAccountsAndTypes.put("Shipping Accrual", SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName());
        defaultAccountsAndTypes.put("Inventory Asset", SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName());
        defaultAccountsAndTypes.put("Cost of Goods Sold", SystemPropertyConst.ACCOUNT_COGS_ID.getName());
        defaultAccountsAndTypes.put("Inventory Adjustment", SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
        defaultAccountsAndTypes.put("Scrapped Inventory", SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getName());
        defaultAccountsAndTypes.put("Cost Variance", SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName());
    }

    public static final Semaphore alreadyExporting = new Semaphore(1, true);
    public static QuickBooksDriver qbDriver;
    public static QBImport qbImport;
    public static QBExport qbExport;
    public static AccountingConnectionFlag accountingConnectionFlag;
    public static boolean currentlyImporting;
    public static String accountingSysType = AccountingTypeConst.NONE.toString();
    public static String accountingFilename = "";
    public static String taxableSalesTaxCodeRef = "Tax";
    public static String nonTaxableSalesTaxCodeRef = "Non";
    public static boolean trackingSalesTax;
    private static String orgAccountingSysType = "";
    private static String orgAccountingFilename = "";
    private Map<String, String> defaultAccountsAndTypes = new HashMap<>();

    @Autowired private DataManager dataManager;
    @Autowired private SyncManager syncManager;
    @Autowired private PluginModule pluginModule;
    @Autowired private LogicSysProperties logicSysProperties;
    @Autowired private LogicQbo logicQbo;
    @Autowired private LogicXero logicXero;
    @Autowired private LogicSalesOrder logicSalesOrder;
    @Autowired private LogicQbClass logicQbClass;
    @Autowired private LogicPayment logicPayment;
    @Autowired private LogicCompany logicCompany;
    @Autowired private AccountingExportLogic accountingExportLogic;
    @Autowired private LogicAccounting self;

    public static void setAccountingDriver(QuickBooksDriver accountingDriver) {
        qbDriver = accountingDriver;
    }

    public static void setQbExport(QBExport qbExport) {
        LogicAccounting.qbExport = qbExport;
    }

    @FbTransactional
    public EVEvent exportAll(Date dateFrom, Date dateTo, int newStatusId, EVEvent response, boolean fromSchedule) {
        try {
            try {
                ImportExportCounter.clearImportExportCounters(true);
                AccountingModule.errorMessage = new StringBuilder();
                if (AccountingTypeConst.NONE.isIntegrated()) {
                    throw new ExceptionMainFree(CodeObjectConst.ACCOUNTING, CodeErrorConst.FREE_MESSAGE,
                            new Object[]{"You need to integrate with an accounting package before you export."});
                }
                if (AccountingTypeConst.XERO.isIntegrated()) {
                    // Called through the injected self proxy so the FbNewTransactional annotation
                    // on resetPostStatus takes effect; a plain this call would bypass the proxy
                    // and run in the outer transaction.
                    if (!self.resetPostStatus(dateFrom, dateTo, newStatusId, response))
                        return response;
                    logicXero.exportAccountingItems();
                    ImportExportCounter.setAllExportingDone();
                    if (!Util.isEmpty(getAccountingModule().getErrorMessage())) {
                        response.add("FAIL", "FAIL");
                        getAccountingModule().setError(response);
                    }
                    return response;
                }
                if (AccountingTypeConst.QBO.isIntegrated()) {
                    if (!self.resetPostStatus(dateFrom, dateTo, newStatusId, response))
                        return response;
                    logicQbo.exportAccountingItems();
                    ImportExportCounter.setAllExportingDone();
                    if (!Util.isEmpty(getAccountingModule().getErrorMessage())) {
                        response.add("FAIL", "FAIL");
                        getAccountingModule().setError(response);
                    }
                    return response;
                }
                String acctFilename = System.getProperty(PropertyConst.ACCOUNTING_FILENAME.getName());
                if (acctFilename == null || qbDriver == null) {
                    throw new ExceptionMainFree(CodeObjectConst.QB_EXPORT, CodeErrorConst.QB_NOT_CONNECTED);
                }
                qbDriver.connectCompanyFilePath(acctFilename);
                // The company file is connected before the reset so a connection failure surfaces
                // before any post status is changed.
                if (self.resetPostStatus(dateFrom, dateTo, newStatusId, response)) {
                    String errorMessages = accountingExportLogic.exportAll();
                    if (!Util.isEmpty(errorMessages)) {
                        response.add("FAIL", "FAIL");
                        ErrorHandler.setError(response, errorMessages, getClass().getName());
                    }
                    return response;
                } else
                    return response;
            } catch (FbiException e) {
                FBLogger.error(e.getMessage(), e);
                response.add("FAIL", "FAIL");
                switch (e.getFbiMessage()) {
                    case ACCOUNTING_NOT_DEFINED:
                        if (!fromSchedule) {
                            getAccountingModule().setError(response,
                                    "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
                            AccountingModule.errorMessage = new StringBuilder();
                            return response;
                        } else {
                            ErrorHandler.setError(response,
                                    "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.",
                                    getClass().getName());
                            return response;
                        }
                    case ACCOUNTING_SYNC_ERROR:
                        if (!fromSchedule) {
                            getAccountingModule().setError(response, e.getMessage());
                            AccountingModule.errorMessage = new StringBuilder();
                            return response;
                        } else {
                            ErrorHandler.setError(response,
                                    "In order to export, you will need to reconfigure your default accounts in the Integration Wizard so they all point to valid accounts.",
                                    getClass().getName());
                            return response;
                        }
                    case ACCOUNTING_CONNECTION_FAILED:
                    case ACCOUNTING_CONNECTION_NULL_RESULT:
                        if (!fromSchedule) {
                            getAccountingModule().setError(response, e.getMessage());
                            AccountingModule.errorMessage = new StringBuilder();
                        } else {
                            ErrorHandler.setError(response, getAccountingModule().getErrorMessage(), getClass().getName());
                        }
                        ImportExportCounter.setAllExportingDone();
                        return response;
                    case ACCOUNTING_EXPORT_ERROR:
                        AccountingModule.errorMessage.append("There is already an Export in progress either by yourself or someone else.  Please wait until it is finished.");
                        AccountingModule.appendErrorMessage(getAccountingModule().getErrorMessage());
                        response.add("doneFlag", false);
                        if (!fromSchedule) {
                            getAccountingModule().setError(response);
                        }
                        return response;
                    default:
                        AccountingModule.appendErrorMessage(e.getMessage());
                        if (!fromSchedule) {
                            getAccountingModule().setError(response);
                            AccountingModule.errorMessage = new StringBuilder();
                        }
                        return response;
                }
            }
        } finally {
            // The connection flag is always cleared here, even on early returns and exceptions, so
            // the next user is not refused with a concurrent connection error.
            accountingConnectionFlag = null;
        }
    }

    @FbNewTransactional
    public boolean resetPostStatus(Date dateFrom, Date dateTo, int newStatusId, EVEvent response) {
        // The reset runs only when both dates and a non-zero status are given; otherwise nothing
        // is reset and the export proceeds with true.
        if (dateFrom != null && dateTo != null && newStatusId != 0) {
            try {
                resetPostStatus(dateFrom, dateTo);
            } catch (FbiException e) {
                switch (e.getFbiMessage()) {
                    case ACCOUNTING_NOT_DEFINED:
                        getAccountingModule().setError(response,
                                "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
                        return false;
                    case ACCOUNTING_CONNECTION_FAILED:
                    case ACCOUNTING_CONNECTION_NULL_RESULT:
                        // A refused export lock is thrown as ACCOUNTING_CONNECTION_FAILED by the
                        // private reset, so that case is reported to the user as an export already
                        // in progress.
                        AccountingModule.errorMessage.append("There is already an Export in progress either by yourself or someone else.  Please wait until it is finished.");
                        response.add("doneFlag", false);
                        getAccountingModule().setError(response);
                        return false;
                    default:
                        FBLogger.error(e.getMessage(), e);
                        getAccountingModule().setError(response, e.getMessage());
                        return false;
                }
            }
        }
        return true;
    }

    private void resetPostStatus(Date dateFrom, Date dateTo) throws FbiException {
        if (!isAccountingSystemDefined()) {
            throw new FbiException(FbiMessage.ACCOUNTING_NOT_DEFINED);
        }
        // The export lock is held only while the post tables are reset; a failed tryAcquire means
        // another export or reset holds it, reported as a connection failure so the caller shows
        // the "export in progress" message.
        if (!alreadyExporting.tryAcquire()) {
            throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_FAILED);
        }
        try {
            getPostRepository().resetPostStatusSinceDate(dateFrom, dateTo);
            getPostSoRepository().resetPostStatusSinceDate(dateFrom, dateTo);
            getPostPoRepository().resetPostStatusSinceDate(dateFrom, dateTo);
            getPostPoItemRepository().resetPostStatusSinceDate(dateFrom, dateTo);
            getPostXoRepository().resetPostStatusSinceDate(dateFrom, dateTo);
            getPostWoRepository().resetPostStatusSinceDate(dateFrom, dateTo);
            getPostWoItemRepository().resetPostStatusSinceDate(dateFrom, dateTo);
        } finally {
            // Released in finally so a failing repository reset can never leave the semaphore at
            // zero and block every later export and mark-as-posted.
            alreadyExporting.release();
        }
    }

    /**
     * This method returns the number of records in the Post tables that are still waiting to be posted.
     * In order to consider an export complete, this number must be 0.
     *
     * @return int - the number of records still to be posted.
     */
    @FbReadOnlyTransactional
    public int countToBePosted() {
        // Every post table's unposted rows are summed; an export counts as complete only when this
        // total is 0.
        int fullCount = getPostPoRepository().getCountToBePostedPo();
        fullCount += getPostSoRepository().getCountToBePostedSO();
        fullCount += getPostWoRepository().getCountToBePostedWO();
        fullCount +=  getPostXoRepository().getCountToBePostedTO();

        int postCount = getPostRepository().getCountToBePosted();
        fullCount += postCount;

        return fullCount;
    }

    @FbReadOnlyTransactional
    public List<AsAccountFpo> getAllAsAccount() {
        return getAsAccountRepository().findAll();
    }

    @FbReadOnlyTransactional
    public String getAccountingFileName(String name) {
        return getSysPropertyRepository().getSysProperties(name);
    }

    @FbReadOnlyTransactional
    public List<AccountFBData> getASAccountList() {
        List<AccountFBData> ret = new ArrayList<>();

        List<AsAccountFpo> asAccountFpoList = getAsAccountRepository().findAll();
        for(AsAccountFpo asAccountFPOFPO : asAccountFpoList) {
            if (asAccountFPOFPO.isActiveFlag()) {
                AccountFBData fbDataFromASAccountRecord = getAccountFBDataFromASAcctFPO(asAccountFPOFPO);
                ret.add(fbDataFromASAccountRecord);
            }
        }

        // Sorting with null uses the natural ordering of AccountFBData, so the elements must be
        // Comparable or sort throws ClassCastException.
        ret.sort(null);

        return ret;
    }

    @FbTransactional
    public void saveAsAccount(AsAccountFpo asAccountFpo) {
        getAsAccountRepository().save(asAccountFpo);
        // Only active accounts advance the import counter, though inactive ones are still saved
        // and cached.
        if (asAccountFpo.isActiveFlag()) {
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.ACCOUNTS);
        }
        AccountFBData accountFBData = getAccountFBDataFromASAcctFPO(asAccountFpo);
        ServerCache.addCacheObject(CacheListType.AS_ACCOUNT, accountFBData);
    }

    @FbTransactional
    public void setAccountingTemp(String accountSysType, String accountFilename, boolean useCurrentASFile) throws FBException {

        // save the parms in case you must revert if import goes bad. See resetAccounting() below
        orgAccountingSysType = accountingSysType;
        orgAccountingFilename = accountingFilename;

        // using values passed in, set the static variables to temp values as they may be reverted
        // if the subsequent connect operation fails
        accountingSysType = accountSysType;
        accountingFilename = accountFilename;

        // A desktop QuickBooks integration needs a company file name unless the currently open
        // file is used.
        if (AccountingTypeConst.QUICK_BOOKS.isIntegrated() && !useCurrentASFile && Util.isEmpty(accountingFilename)) {
            throw new FBException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
        }

        initializeQuickBooksDriver(useCurrentASFile);
        String errorMessage = qbDriver.nexusConnect();
        if (!Util.isEmpty(errorMessage))
            throw new FBException(errorMessage);

        // remove the previous setting for the date and time of the previous account sync so that syncAll() will
        // sync all accounts since they are different from the previous time a sync was run.
        getSysPropertyRepository().deleteByKey(SystemPropertyConst.ACCOUNTING_LAST_SYNC_TIME_ACCOUNTS);
        syncAll();
    }

    /**
     * Might this file have been configured before.
     *
     * @return In some cases we know that the file was not previously configured.
     * @throws FBException The file could not be opened properly.
     */
    public boolean configuredBefore() throws FBException {
        if (!isAccountingSystemDefined()) {
            throw new FBException(FbiMessage.ACCOUNTING_NOT_DEFINED);
        }
        if (!AccountingTypeConst.QUICK_BOOKS.isIntegrated()) {
            // there is no way to do this check for other packages so return true
            return true;
        } else {
            connectToQuickBooks();
            return qbDriver.configuredBefore();
        }
    }

    @FbTransactional
    // todo Does this work with karting services? I assume there is a way to increase the size of a shipment. Does that create a new record?
    // todo Add supports for karting services
    public void onOrderShippedEvent(int shipId) throws FBException {
        handleCartonShipping(shipId);
        handleAvalaraShipmentTaxes(shipId);
    }

    private void handleAvalaraShipmentTaxes(int shipId) throws FBException {
        LogicAvalara logicAvalara = new LogicAvalara(pluginModule);
        if (!logicAvalara.isConnected()) {
            // avalara is not enabled. Don't calculate taxes
            return;
        }

        PostSoFpo postSo = getPostSoRepository().findUnPostedByShipId(shipId);

        if (postSo == null) {
            // hmmm. BOMs? A customer without all their shipping information added? Doesn't seem reasonable for Avalara.
            // todo store a note on PostSO about the absence of shipping address when accounts are synced
            return;
        }

        handleAvalaraTaxes(logicAvalara, postSo, true);
    }

    /**
     * Builds an Avalara sales invoice from the unposted lines of one PostSO, adds the returned tax
     * as a fulfilled tax line on the sales order and recalculates the invoice. Orders whose tax
     * rate is not the Avalara order rate are left untouched.
     */
    private void handleAvalaraTaxes(LogicAvalara logicAvalara, PostSoFpo postSo, boolean skipCredits) throws FBException {
        SO so = LogicSalesOrder.loadSO(postSo.getSoId(), getEveModule());

        if (so.getSoFpo().getTaxRateId() != logicAvalara.getTaxOrderId()) {
            // the Avalara order is different. So don't calculate taxes.
            return;
        }

        // map the so items so we can get tax and quantity information later
        Map<Integer, SOItem> soItemMap = new HashMap<>();
        for (SOItem soItem : so.getSoItems()) {
            // Keyed by getBestID so the lookups below by PostSoItem.getSoItemId find the matching
            // line.
            soItemMap.put(soItem.getBestID(), soItem);
        }

        int locationGroupId = so.getSoFpo().getLocationGroupId();

        Map<Integer, List<AddressFpo>> addressMap = logicCompany.getLocationGroupAddressMap();

        if (!addressMap.containsKey(locationGroupId)) {
            // todo use the UI for location groups here
            throw new FBException("The location group of the order does not have an associated address. Please update the location group address before you process the shipment with Avalara.");
        }
        AddressFpo locationGroupAddress = UtilAddress.getDefaultAddressByTypeAndLGID(addressMap.get(locationGroupId), AddressTypeConst.MAIN_OFFICE, locationGroupId);

        if (locationGroupAddress == null) {
            // todo use the UI for location groups here
            throw new FBException("The location group of the order does not have an associated address. Please update the location group address before you process the shipment with Avalara.");
        }

        AddressLocationInfo fromAddress = LogicAvalara.buildAvalaraAddressLocationInfo(locationGroupAddress);

        String invoiceNumber = so.getSoFpo().getNum();
        int shipId = 0;
        int lineNumber = 1;
        Map<Integer, LineItemModel> soToAvalaraItemMap = new HashMap<>();
        List<LineItemModel> avalaraLineList = new ArrayList<>();
        List<PostSoItemFpo> postSoItemList = getPostSoItemRepository().findAllByPostSoIdGroupByItem(postSo.getId());
        // A parallel list holding only the quantities and prices being posted, used by the
        // discount helpers, so discounts are worked out against what ships now rather than the
        // whole order.
        List<SOItem> soItemList = getSoItemList(postSoItemList, soItemMap);
        Money orderDiscount = LogicAvalara.getOrderDiscount(soItemList);
        for (int i = 0; i < postSoItemList.size(); i++) {
            PostSoItemFpo postSoItem = postSoItemList.get(i);
            SOItem soItem = soItemMap.get(postSoItem.getSoItemId());

            // Non-taxable lines, amount discounts and (for shipments) credit returns are left out
            // of the tax request.
            if (soItem == null || !soItem.getSalesOrderItemFpo().isTaxableFlag()
                    || (skipCredits && soItem.getType() == SOItemTypeConst.CREDIT_RETURN)
                    || soItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT) {
                continue;
            }

            // The ship id is taken from the first line that has a ship item; later lines only
            // contribute a receipt reference number, which then becomes the invoice number.
            if (shipId == 0 && postSoItem.getShipItemId() > 0) {
                ShipItemFpo shipItem = getShipItemRepository().findById(postSoItem.getShipItemId());
                if (shipItem != null) {
                    shipId = shipItem.getShipId();
                }
            } else if (postSoItem.getReceiptItemId() > 0) {
                ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(postSoItem.getReceiptItemId());
                if (!Util.isEmpty(receiptItemFpo.getRefNo())) {
                    invoiceNumber = receiptItemFpo.getRefNo();
                }
            }

            // A percentage discount is folded into the preceding Avalara line when it is not
            // applied to a subtotal; at order level it is spread across the lines already mapped;
            // in a nested subtotal it falls through and is sent as its own line.
            if (soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE && !avalaraLineList.isEmpty()) {
                // Index i - 1 is used because the discount helpers look at the item before the
                // discount in soItemList, which lines up with postSoItemList only while no entry
                // was skipped for a missing SOItem.
                if (!LogicAvalara.isAppliedToSubtotal(soItemList, i - 1)) {
                    // this isn't at the order level discount.
                    // make a bit of an assumption here that the percentage discount got added to the immediately previous avalara item.
                    LineItemModel discountedLine = avalaraLineList.get(avalaraLineList.size() - 1);
                    // Adding the discount's total price lowers the line amount, e.g. a 100.00 line
                    // with a -10.00 discount becomes 90.00.
                    discountedLine.setAmount(discountedLine.getAmount().add(soItem.getTotalPrice().bigDecimalValue()));
                    continue;
                } else if (!LogicAvalara.isAppliedToNestedSubtotal(soItemList, i - 1)) {
                    // it was applied at the order level
                    LogicAvalara.distributePercentageDiscount(soToAvalaraItemMap, soItemList, i);
                    continue;
                }
            }

            String productCode = null;
            ProductFpo productFpo = getProductRepository().findById(soItem.getSalesOrderItemFpo().getProductId());
            if (productFpo != null) {
                JsonCustomField avalaraCustomField = productFpo.getCustomFieldByName("AvaTax Tax Code");
                if (avalaraCustomField != null) {
                    productCode = avalaraCustomField.getValue();
                }
            }

            // lineNumber is post-incremented so Avalara line numbers start at 1 and are contiguous
            // over the lines actually sent.
            LineItemModel lineItem = LogicAvalara.buildAvalaraLine(soItem.getSalesOrderItemFpo(), postSoItem.getQty(), postSoItem.getTotalPrice(), productCode, lineNumber++, orderDiscount.isNegative());
            avalaraLineList.add(lineItem);
            soToAvalaraItemMap.put(soItem.getBestID(), lineItem);
        }

        AddressLocationInfo shipToAddress;
        if (shipId > 0) {
            ShipFpo shipFpo = getShipRepository().findById(shipId);
            if (LogicAvalara.useOrderPrefix()) {
                invoiceNumber = shipFpo.getNum();
            } else {
                // substring(1) drops the first character of the shipment number when the order
                // prefix setting is off.
                invoiceNumber = shipFpo.getNum().substring(1);
            }
            shipToAddress = LogicAvalara.buildAvalaraAddressLocationInfo(LogicAddress.buildShippingAddress(shipFpo));
        } else {
            shipToAddress = LogicAvalara.buildAvalaraAddressLocationInfo(so.getShipTo());
        }

        CreateTransactionModel getTaxRequest = LogicAvalara.buildSalesOrderTaxRequest(fromAddress, shipToAddress, DocumentType.SalesInvoice, so, avalaraLineList, invoiceNumber, orderDiscount);

        // No taxable lines means no tax request is sent and no tax line is added.
        if (Util.isEmpty(getTaxRequest.getLines())) {
            // all done. There are no taxable lines.
            return;
        }

        Money totalTax;
        try {
            totalTax = logicAvalara.getTax(getTaxRequest);
            if (totalTax == null) {
                throw new FBException("Unable to retrieve tax from Avalara.");
            }
        } catch (FbiException e) {
            throw new FBException("Unable to retrieve tax from Avalara. " + e.getMessage(), e);
        }

        // The tax from Avalara becomes a new SO line with quantity one and unit price equal to the
        // total tax.
        SOItem soItem = so.createSoItem();

        try {
            so.addItem(soItem);
        } catch (FbiException e) {
            // figure out if addItem can throw an exception first then fix it
            throw new FBException(e);
        }

        soItem.setTaxRate(logicAvalara.getTaxLineId());
        soItem.setUnitPrice(totalTax);

        // Total cost is forced to zero so the tax line carries no cost of goods.
        soItem.getSalesOrderItemFpo().setTotalCost(Money.ZERO); // todo this is a hack to prevent pickList issues from destroying shipping, should fix this, but this is an actual good fit for total cost

        // todo should not have to do this here... is there a way to make this automated?
        soItem.getSalesOrderItemFpo().setQtyFulfilled(Quantity.ONE);
        soItem.setStatus(SOItemStatusConst.FULFILLED);
        Date dateLastFulfillment = new Date();
        soItem.getSalesOrderItemFpo().setDateLastFulfillment(dateLastFulfillment);
        soItem.setDateScheduledFulfillment(dateLastFulfillment);
        soItem.setSalesOrderItemFpo(getSoItemRepository().save(soItem.getSalesOrderItemFpo()));
        // fire the fulfillment of the tax line so that post SO objects can be created
        logicSalesOrder.fireSoItemFulfilled(soItem.getSalesOrderItemFpo().getId(), Quantity.ONE, soItem.getSalesOrderItemFpo().getTotalCost(), soItem.getSalesOrderItemFpo().getId(), dateLastFulfillment, 0, 0);

        // now that a new PostSOItem has been added, we need to recalculate the invoice
        try {
            calculateInvoice(postSo);
        } catch (FbiException e) {
            throw new FBException(e);
        }

        // save the SO so that if the tax changes, the totalprice is updated - does the order history need to be updated?
        so.getTotalPrice();
        getSoRepository().save(so.getSoFpo());
    }

    @FbTransactional
    // todo Add supports for karting services
    public void handleAvalaraReceiptTaxes(int receiptId, String refNum) throws FBException {
        LogicAvalara logicAvalara = new LogicAvalara(pluginModule);
        if (!logicAvalara.isConnected()) {
            // avalara is not enabled. Don't calculate taxes
            return;
        }

        PostSoFpo postSo = getPostSoRepository().findUnPostedByReceiptId(receiptId, refNum);

        if (postSo == null) {
            // hmmm. BOMs? A customer without all their shipping information added? Doesn't seem reasonable for Avalara.
            // todo store a note on PostSO about the absence of shipping address when accounts are synced
            return;
        }

        handleAvalaraTaxes(logicAvalara, postSo, false);
    }

    private List<SOItem> getSoItemList(List<PostSoItemFpo> postSoItemList, Map<Integer, SOItem> soItemMap) {
        List<SOItem> soItemList = new ArrayList<>();
        for (PostSoItemFpo postSoItemFpo : postSoItemList) {
            SOItem soItem = soItemMap.get(postSoItemFpo.getSoItemId());
            if (soItem == null) {
                continue;
            }
            SOItem tempSoItem = new SOItem();
            tempSoItem.getSalesOrderItemFpo().setId(postSoItemFpo.getSoItemId());
            tempSoItem.setType(soItem.getType());
            tempSoItem.setQuantity(postSoItemFpo.getQty());

            // this is a little hacky since SO and PostSO don't agree.
            // but all we need for percentage discounts is the unitPrice and id so set the unit price correctly
            if (postSoItemFpo.getQty().isZero()) {
                // people are doing weird things to SOItems to adjust the quantity sometimes.
                tempSoItem.setUnitPrice(Money.ZERO);
            } else {
                // Unit price is the posted total over posted quantity, e.g. 30.00 for 2 units
                // gives 15.00.
                tempSoItem.setUnitPrice(postSoItemFpo.getTotalPrice().divide(postSoItemFpo.getQty()));
                tempSoItem.getSalesOrderItemFpo().setTotalPrice(postSoItemFpo.getTotalPrice());
            }

            soItemList.add(tempSoItem);
        }
        return soItemList;
    }

    // todo does this take into account package type discounts?
    private void handleCartonShipping(int shipId) {
        // When shipping cost comes from the sales order, carton freight is not posted.
        if (SystemPropertyConst.SO_SHIPPING_COST.getBoolean()) {
            return;
        }
        List<ShipCartonFpo> shipCartonList = getShipCartonRepository().findAllByShipId(shipId);
        if (Util.isEmpty(shipCartonList)) {
            return;
        }

        Money shippingCosts = new Money(0L);
        for (ShipCartonFpo shipCarton : shipCartonList) {
            shippingCosts = shippingCosts.add(shipCarton.getFreightAmount());
        }

        // Shipments with no cartons or zero summed freight create no post record.
        if (shippingCosts.isZero()) {
            return;
        }

        ShipFpo shipFpo = getShipRepository().findById(shipId);

        int orderId = 0;
        // Order types other than SO, PO and TO leave the order id as 0.
        switch (OrderTypeConst.getConstant(shipFpo.getOrderTypeId())) {
            case SO:
                orderId = shipFpo.getSoId();
                break;
            case PO:
                orderId = shipFpo.getPoId();
                break;
            case TO:
                orderId = shipFpo.getXoId();
                break;
            default: break;
        }

        PostFpo postFpo = new PostFpo();
        postFpo.setStatusId(PostStatusConst.ENTERED.getId());
        postFpo.setDateCreated(new Date());
        // Post type 20 marks carton freight; refId holds the ship id and refItemId the carrier id.
        postFpo.setTypeId(20);
        postFpo.setOrderTypeId(shipFpo.getOrderTypeId());
        postFpo.setOrderId(orderId);
        postFpo.setRefId(shipId);
        postFpo.setRefItemId(shipFpo.getCarrierId());
        postFpo.setAmount(shippingCosts.round());
        getPostRepository().save(postFpo);
    }

    @FbTransactional
    public int onPaymentEvent(boolean recordDeleted, int id) {
        // Events fired while importing are ignored so imported data is not queued back for export.
        if (currentlyImporting) {
            return 0;
        }
        if (recordDeleted) {
            // todo deleting posted payments with invoices. Should void them as voiding invoices is:
            // todo not currently implemented. If that gets implemented, treat voiding payments the same.
            return 0;
        } else {
            // now update the post data for the POS transaction
            logicPayment.savePostFpoForPosTransaction(id);
        }

        return 1;
    }

    @FbTransactional
    public int onVendorDelete(int vendorID) {
        // Type 60 records are vendor change records (see createVendorChangeRecord); all of them
        // for this vendor are dropped.
        List<PostFpo> postList = getPostRepository().findAllByTypeIdAndRefId(60, vendorID);
        for (PostFpo postFpo : postList) {
            getPostRepository().delete(postFpo);
        }
        return 0;
    }

    @FbTransactional
    public int onCustomerDelete(int customerID) {
        // Type 70 records are customer change records (see createCustomerChangeRecord).
        List<PostFpo> postList = getPostRepository().findAllByTypeIdAndRefId(70, customerID);
        for (PostFpo postFpo : postList) {
            getPostRepository().delete(postFpo);
        }
        return 0;
    }

    /**
     * Called from the PartModule. This will determine if a specified part can be deleted.
     *
     * @param partID The part id to check before deleting.
     * @return This will return an int value.  If 0, then the item can be deleted by eve.  otherwise, it should not
     * be deleted
     */
    @FbReadOnlyTransactional
    public int onPrePartDelete(int partID) {
        // Without an accounting system nothing is queued, so the part can always be deleted.
        if (!isAccountingSystemDefined()) {
            return 0;
        }
        if (getPostRepository().isPartRefdInUnposted(partID)) {
            // the part is part of a Post object not yet exported. So we cannot delete it.
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Queues a finished work order for a journal entry, with one item per raw good, repair or
     * finished good line that was actually used or made; lines with zero quantity used are
     * skipped.
     */
    @FbTransactional
    public void onManufactureEvent(int woId) {
        WorkOrderFpo woFPO = getWorkOrderRepository().findById(woId);
        Date createdDate = Calendar.getInstance().getTime();
        PostWoFpo postWoFPO = new PostWoFpo();
        postWoFPO.setDefaultValues();
        postWoFPO.setDateCreated(createdDate);
        // The post date is the finish date, while dateCreated is now.
        postWoFPO.setPostDate(woFPO.getDateFinished());
        postWoFPO.setStatusId(PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
        postWoFPO.setWoId(woId);
        postWoFPO = getPostWoRepository().save(postWoFPO);
        for(WorkOrderItemFpo woItem : getWoItemRepository().findAllByWorkOrderId(woId)) {
            if(woItem.getTypeId() == BOMItemTypeConst.RAW_GOOD.getId()
                   ||  woItem.getTypeId() == BOMItemTypeConst.REPAIR.getId()
                   || woItem.getTypeId() == BOMItemTypeConst.FINISHED_GOOD.getId()
                   || woItem.getTypeId() == BOMItemTypeConst.REPAIR_FG.getId()) {
                // track the raw goods and finished goods as moving items
                if (woItem.getQtyUsed().greaterThan(0)) {
                    // the item was either used (for rawgoods) or made (for finishedgoods)
                    PostWoItemFpo postWoItemFpo = new PostWoItemFpo();
                    postWoItemFpo.setDateCreated(woFPO.getDateFinished());
                    postWoItemFpo.setPostWoId(postWoFPO.getId());
                    postWoItemFpo.setWoItemId(woItem.getId());
                    getPostWoItemRepository().save(postWoItemFpo);
                }
            }
        }
    }

    @FbTransactional
    public int onDeletePOItem(int poItemID) {
        for (PostPoItemFpo postPOItemFpo  : getPostPoItemRepository().findAllByPoItemId(poItemID)) {
            // Post items are kept but detached from the deleted PO item by setting its id to 0.
            postPOItemFpo.setPoItemId(0);
            getPostPoItemRepository().save(postPOItemFpo);
        }
        return 0;
    }

    /**
     * Mirrors a receipt item split onto post PO items: the existing post item takes the reduced
     * receipt values and a new one is created for the split-off quantity at the same unit cost.
     */
    @FbTransactional
    public void onReceiptItemSplit(ReceiptItemFpo receiptItemFpo, ReceiptItemFpo newReceiptItemFpo) {
        boolean createBillOnReconcile = SystemPropertyConst.ACCOUNTING_CREATE_BILL_ON_RECONCILE.getBoolean();
        // With bill-on-reconcile, reconciled items are already billed and are not split here.
        if (createBillOnReconcile) {
            if (receiptItemFpo.isReconciled()) {
                return;
            }
        }

        // special changes to PostPOItem records will need to be made in mirror to the changes made in ReceiptItem Records
        // at the same time.
        // First find the PostPOItem records so that they can be modified in mirror to the ReceiptItem modifications
        PostPoItemFpo postPoItemFpo = getPostPoItemRepository().findByReceiptItemId(receiptItemFpo.getId());

        if (postPoItemFpo != null) {
            // update the existing postPOItem to match (-) the changes made in the receiptItem
            postPoItemFpo.setPostedTotalCost(receiptItemFpo.getLandedTotalCost());
            postPoItemFpo.setMcPostedTotalCost(receiptItemFpo.getMcLandedTotalCost());
            postPoItemFpo.setQty(receiptItemFpo.getQty());
            // save the changes to the PostPOItem
            postPoItemFpo = getPostPoItemRepository().save(postPoItemFpo);

            // create a new PostPOItem to match (+) the new ReceiptItem
            PostPoItemFpo newPostPoItemFpo = new PostPoItemFpo();
            newPostPoItemFpo.setPoItemId(newReceiptItemFpo.getPoItemId());
            newPostPoItemFpo.setReceiptItemId(newReceiptItemFpo.getId());
            // Unit cost is taken from the original receipt item after its split, e.g. landed 60.00
            // over 3 units is 20.00, so a new item of 2 units posts 40.00. A zero quantity on the
            // original would break this division.
            Money unitCost = receiptItemFpo.getLandedTotalCost().divide(receiptItemFpo.getQty());
            Money newTotalCost = unitCost.multiply(newReceiptItemFpo.getQty());
            newPostPoItemFpo.setPostedTotalCost(newTotalCost);
            Money mcUnitCost = receiptItemFpo.getMcLandedTotalCost().divide(receiptItemFpo.getQty());
            Money newMcTotalCost = mcUnitCost.multiply(newReceiptItemFpo.getQty());
            newPostPoItemFpo.setMcPostedTotalCost(newMcTotalCost);
            newPostPoItemFpo.setQty(newReceiptItemFpo.getQty());
            newPostPoItemFpo.setPostPoId(postPoItemFpo.getPostPoId());
            // the import process needs to know the standard cost of the parts.
            newPostPoItemFpo.setStdCost(postPoItemFpo.getStdCost());
            if (createBillOnReconcile && postPoItemFpo.getExtTxnId() != null  &&  !postPoItemFpo.getExtTxnId().isEmpty()) {
                // if the Bill already exists, add the new postPOItem the the existing Bill
                newPostPoItemFpo.setPostPoId(postPoItemFpo.getPostPoId());
                newPostPoItemFpo.setExtTxnId(postPoItemFpo.getExtTxnId());
                getPostPoItemRepository().save(newPostPoItemFpo);
            } else {
                // add the new PostPOItem record to the matching PostPO

                Date postDate;
                // The post date falls back to the reconcile date when the new item has no received
                // date, though the dates read come from the original item.
                if (newReceiptItemFpo.getDateReceived() == null) {
                    postDate = receiptItemFpo.getDateReconciled();
                } else {
                    postDate = receiptItemFpo.getDateReceived();
                }

                PostPoFpo postPoFpo = getPostPoRepository().findById(postPoItemFpo.getPostPoId());

                addItem(newPostPoItemFpo, false, false, receiptItemFpo.isReconciled(), createBillOnReconcile, postPoFpo.getPoId(), postDate, receiptItemFpo.getRefNo());
            }

        }
    }

    @FbTransactional public void createVendorChangeRecord(int vendorId) {
        createChangeRecord(60, vendorId);
    }

    @FbTransactional public void createCustomerChangeRecord(int customerId) {
        // Customer change records are only made when customers are not mapped.
        if (!SystemPropertyConst.ACCOUNTING_MAP_CUSTOMERS.getBoolean()) {
            createChangeRecord(70, customerId);
        }
    }

    private void createChangeRecord(int changeType, int referenceId) {
        // Nothing is queued while importing or when no accounting system is integrated.
        if (currentlyImporting) {
            return;
        }
        if (AccountingTypeConst.NONE.isIntegrated()) {
            return;
        }
        PostFpo existingPostEntry = getPostRepository().findEnteredByTypeAndRef(changeType, referenceId);
        // Only one entered change record per customer or vendor is kept; the export reads the
        // current record anyway.
        if (existingPostEntry != null) {
            // this customer or vendor already has a change waiting to be exported so don't clog up the PostFpo table
            // with additional waiting changes. The export will just export the customer with the waiting export
            // as it will pull a fresh copy of the customer record.
            return;
        }
        PostFpo postFpo = new PostFpo();
        postFpo.setStatusId(PostStatusConst.ENTERED.getId());
        postFpo.setOrderTypeId(OrderTypeConst.NONE.getId());
        postFpo.setTypeId(changeType);
        postFpo.setRefId(referenceId);
        getPostRepository().save(postFpo);
    }

    /**
     * Connects to QuickBooks, syncs the accounts if no default accounts are set yet and loads the sales tax settings.
     *
     * @throws FBException The connection could not be made or the accounts could not be synced.
     */
    public synchronized void connectToQuickBooks() throws FBException {
        if (qbDriver == null) {
            throw new FBException("You are not currently integrated with QuickBooks.  Please go through the "
                    + "'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
        }
        String errorMessage = qbDriver.nexusConnect();
        if (!Util.isEmpty(errorMessage)) {
            throw new FBException(errorMessage);
        }

        // A missing inventory asset account setting is taken to mean accounts were never synced,
        // so they are synced and the account cache refreshed first.
        if (getSysPropertyRepository().getSysProperties(SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName()) == null) {
            if (!syncManager.syncAccounts(false)) {
                throw new FBException(syncManager.getErrorMessage());
            }
            getAccountingModule().listAccountBigRefresh();
        }

        // Tax code references and tracking are reloaded from system properties on every connect,
        // falling back to "Tax" and "Non".
        taxableSalesTaxCodeRef = SystemPropertyConst.ACCOUNTING_TAXABLE_SALES_TAX_CODE_REF.getString("Tax");
        nonTaxableSalesTaxCodeRef = SystemPropertyConst.ACCOUNTING_NONTAXABLE_SALES_TAX_CODE_REF.getString("Non");
        trackingSalesTax = SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX.getBoolean();
    }

    private void syncAll() throws FBException {

        if (!syncManager.syncAccounts(false)) {
            throw new FBException(syncManager.getErrorMessage());
        }
        getAccountingModule().listAccountBigRefresh();
    }

    /**
     * This will calculate the invoice, using the data from Post, SO, SOItem, and ShipItem.
     * <p>
     * A sales order can consist of multiple items, special items that add to a previous subtotal, special items that act
     * on shipping, and various inventory items, and finally tax items. A sales order item can be independent, the
     * sales order item can depend on one previous sales order subtotal item, or it can act upon one previous sales
     * order item.
     * <p>
     * For this method, all the sales order items that have been fulfilled since the time Post was update must be
     * separated out and padded out with the sales order items that the original items depend on to make up the list of
     * invoice items. For example:  If a shipment with (2 units, $15 each) from sales order subtotal 1 occurs and then
     * 20% discount is added from sales order subtotal 1, the finished Invoice should look like this: Subtotal 1 Item A
     * 2 x $15.00 $30.00 Discount 20% -$6.00
     *
     * @return The total price of the invoice.
     * @throws FbiException Thrown if the sales order items could not be converted.
     */
    @FbTransactional
    public Money calculateInvoice(PostSoFpo postSoFpo) throws FbiException {
        // A null PostSO gives an invoice total of zero and changes nothing.
        if (postSoFpo == null) {
            return Money.ZERO;
        }

        SalesOrderFpo soFpo = getSoRepository().findById(postSoFpo.getSoId());
        Order order = soToOrder(soFpo, postSoFpo.getExtRefNumber());
        order.setPostSoFPO(postSoFpo);
        Date date = postSoFpo.getPostDate();
        order.setDate(date);
        order.setDatePosted(date);

        List<SalesOrderItemFpo> soItemList = getSoItemRepository().findAllBySOId(postSoFpo.getSoId());

        Map<Integer, OrderItem> orderItemMap = new HashMap<>();

        // check to see if there are discounts or subtotals at the beginning that did not get processed yet
        // the call to calculateAnyOtherSpecials() will add them to the order if there are any.
        if (!Util.isEmpty(soItemList)) {
            SalesOrderItemFpo salesOrderItemFpo = soItemList.get(0);
            SOItemTypeConst firstSOItemType = SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId());
            if (firstSOItemType == SOItemTypeConst.SUBTOTAL ||
                    firstSOItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE
                    || firstSOItemType == SOItemTypeConst.DISCOUNT_AMOUNT
                    || (firstSOItemType == SOItemTypeConst.TAX && salesOrderItemFpo.getAdjustPercentage().greaterThan(0))) {
                calculateAnyOtherSpecials(order, salesOrderItemFpo.getSoLineItem(), soItemList, postSoFpo.getId(), orderItemMap);
            }
        }


        // -1 means no subtotal is pending; otherwise it holds the line number of a subtotal whose
        // items are still being collected.
        int currentDependentLineItem = -1;
        // Get all of the posted sales order items
        List<PostSoItemFpo> postSoItemList = getPostSoItemRepository().findAllByPostSoId(postSoFpo.getId());
        for (PostSoItemFpo postSoItemFpo : postSoItemList) {
            OrderItem orderItem = new OrderItem();
            orderItem.setPostSoItemFpo(postSoItemFpo);
            SalesOrderItemFpo soItemFpo = LogicSalesOrder.findSoItemById(postSoItemFpo.getSoItemId(), soItemList);
            if(soItemFpo == null) {
                // this soItem is missing, cannot get info on it for accounting export, so just throw an exception
                throw new ExceptionMainFree(CodeObjectConst.SALES_ORDER_ITEM, CodeErrorConst.NOT_FOUND);
            }
            orderItem.setSoItemId(soItemFpo.getId());
            Quantity qty = postSoItemFpo.getQty();
            orderItem.setQuantity(qty);
            Money totalCost = postSoItemFpo.getPostedTotalCost();

            // Once a posted item lies past the pending subtotal's line, that subtotal block is
            // emitted so it sits after the items it covers.
            if (currentDependentLineItem != -1  &&  currentDependentLineItem < soItemFpo.getSoLineItem()) {
                // there is a dependent item in the previous lines that needs processed.
                calculateAnyOtherSpecials(order, currentDependentLineItem, soItemList, postSoFpo.getId(), orderItemMap);
                currentDependentLineItem = -1;
            }
            // Order item type codes used here: 1 subtotal, 2 amount discount, 3 percentage
            // discount, 4 credit, 5 tax, 7 drop ship.
            if (soItemFpo.getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
                orderItem.setOrderItemType(2);
            } else if (soItemFpo.getTypeId() == SOItemTypeConst.CREDIT_RETURN.getId()
                    || soItemFpo.getTypeId() == SOItemTypeConst.MISC_CREDIT.getId()) {
                orderItem.setOrderItemType(4);
            } else if (soItemFpo.getTypeId() == SOItemTypeConst.TAX.getId()) {
                orderItem.setOrderItemType(5);
            } else if (soItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId()) {
                orderItem.setOrderItemType(7);
            }
            orderItem.setUOMName(UOMUtil.getUomName(soItemFpo.getUomId()));  // todo use the CacheLists
            orderItem.setUOMCode(UOMUtil.getUomCode(soItemFpo.getUomId()));  // todo use the CacheLists

            if(soItemFpo.getProductId() > 0) {
                ProductFpo productFpo = getProductRepository().findById(soItemFpo.getProductId());
                PartFpo partFpo = getPartRepository().findById(productFpo.getPartId());
                if(partFpo == null) {
                    partFpo = new PartFpo();
                }
                orderItem.setPartType(PartTypeConst.getConstant(partFpo.getTypeId()));
                // Inventory parts always carry cost of goods sold, even zero; other parts only
                // when the cost is non-zero.
                if (orderItem.isInventory()) {
                    orderItem.setCostOfGoodsSold(totalCost);
                }  else if (!totalCost.isZero()) {
                    orderItem.setCostOfGoodsSold(totalCost);
                }
            } else {
                orderItem.setPartType(PartTypeConst.MISC);
                if(!soItemFpo.getTotalCost().isZero()) {
                    orderItem.setCostOfGoodsSold(soItemFpo.getTotalCost());
                }
            }
            orderItem.setName(soItemFpo.getProductNum());
            Money unitAmount = LogicSalesOrder.getUnitPriceWithAdjustment(soItemFpo);
            orderItem.setUnitAmount(unitAmount);
            // Outside the US each line needs a tax code, and a missing tax rate fails the whole
            // invoice; in the US only the taxable flag is used.
            if (!PropertyUtil.isUs()) {
                TaxRateFpo taxRateFpo = getTaxRateRepository().findById(soItemFpo.getTaxId());
                if (taxRateFpo == null) {
                    throw new ExceptionMainFree(CodeObjectConst.TAX_CODE, CodeErrorConst.FREE_MESSAGE, new Object[]{"SO " + order.getNum() + " - unable to find tax code for line item " + soItemFpo.getSoLineItem() + "."});
                }
                orderItem.setTaxId(soItemFpo.getTaxId());
                orderItem.setTaxCode(taxRateFpo.getCode());
            } else {
                orderItem.setTaxable(soItemFpo.isTaxableFlag());
            }


            // if the item is an SO item that already exists add in this data
            if (orderItemMap.containsKey(soItemFpo.getId())) {
                OrderItem orgOrderItem = orderItemMap.get(soItemFpo.getId());
                orgOrderItem.setCostOfGoodsSold(orgOrderItem.getCostOfGoodsSold().add(orderItem.getCostOfGoodsSold()));
                if (!(orgOrderItem.getQuantity()  instanceof Percent))  {
                    orgOrderItem.setQuantity(orgOrderItem.getQuantity().add(orderItem.getQuantity()));
                }
                orgOrderItem.setTotalPrice(orgOrderItem.getTotalPrice().add(orderItem.getTotalPrice()));
                orgOrderItem.setTotalVariance(orgOrderItem.getTotalVariance().add(orderItem.getTotalVariance()), orgOrderItem.getCostVarianceAccount());
            } else { // new item

                order.add(orderItem);
                orderItemMap.put(soItemFpo.getId(), orderItem);

                SalesOrderItemFpo dependentSOItemFpo = logicSalesOrder.getDependentSoItemFpo(soItemFpo.getId(), soItemList);
                // Percentage discounts and percentage taxes that depend on this item are emitted
                // at once; a subtotal is held until the posted items move past it.
                if (dependentSOItemFpo != null) {
                    // some of these changes could affect the calculations at a different level so that must be processed now.
                    if (dependentSOItemFpo.getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
                            || (dependentSOItemFpo.getTypeId() == SOItemTypeConst.TAX.getId()
                            && dependentSOItemFpo.getAdjustPercentage().greaterThan(0))) {
                        calculateAnyOtherSpecials(order, dependentSOItemFpo.getSoLineItem(), soItemList, postSoFpo.getId(), orderItemMap);
                        currentDependentLineItem = -1;
                    } else if (dependentSOItemFpo.getTypeId() == SOItemTypeConst.SUBTOTAL.getId()) {
                        int newDependentLineItem = dependentSOItemFpo.getSoLineItem();
                        // A different subtotal arriving means the previous one is complete and is
                        // emitted first.
                        if (currentDependentLineItem != -1  &&  currentDependentLineItem != newDependentLineItem) {
                            // process the previous current line item - it has changed
                            calculateAnyOtherSpecials(order, currentDependentLineItem, soItemList, postSoFpo.getId(), orderItemMap);
                        }
                        currentDependentLineItem = newDependentLineItem;
                    }
                }
            }
        }
        // A subtotal still pending after the last posted item is emitted here.
        if (currentDependentLineItem != -1) {
            calculateAnyOtherSpecials(order, currentDependentLineItem, soItemList, postSoFpo.getId(), orderItemMap);
        }

        order.getTotal();

        // The order is rebuilt as an SO so the SO's own pricing and tax rules give the per-line
        // totals written back below.
        SO so = convertOrderToSalesOrder(order);

        postSoFpo.setTotalTax(so.getTotalTax());

        for (IOrderItem orderItem : order.getItemList() ) {
            PostSoItemFpo postSoItem;
            // Special items have no PostSoItem yet; an existing one is looked up by PostSO and SO
            // item, or created with quantity one.
            if (orderItem.getPostSoItemFpo() != null) { // is null if it is not in the PostSoItem table like for special items
                postSoItem = orderItem.getPostSoItemFpo();
            } else { // check if the postSoItem exists
                postSoItem = getPostSoItemRepository().findByPostSOAndSOItem(postSoFpo.getId(), orderItem.getSoItemId());

                if (postSoItem == null) {
                    postSoItem = new PostSoItemFpo();
                }
                postSoItem.setPostSOId(postSoFpo.getId());
                postSoItem.setSoItemId(orderItem.getSoItemId());
                postSoItem.setQty(Quantity.ONE);
                postSoItem.setPostedTotalCost(orderItem.getCostOfGoodsSold());
                if (orderItem.getAdjustPercent() != null)
                    postSoItem.setAdjustPercent(orderItem.getAdjustPercent().doubleValue());
            }
            SOItem soItem = so.getItemById(orderItem.getSoItemId());
            postSoItem.setTotalPrice(soItem.getTotalPrice());
            postSoItem.setTotalTax(soItem.getTaxAmount(PropertyUtil.isAu()));
            // The multi-currency price is converted from the unrounded home price and rounded
            // once.
            Money totalPriceMc = UtilCurrency.convertFromHomeCurrency(soItem.getTotalPriceNotRounded(), soFpo.getCurrencyRate());
            postSoItem.setTotalPriceMc(totalPriceMc.round());
            getPostSoItemRepository().save(postSoItem);
        }

        return so.getTotalPrice();
    }

    /**
     * This will take a Sales Order Fpo and turn it into an Order that can be calculated.
     *
     * @param soFpo The Sales Order to convert into an Order.
     * @param refNumber The reference number of the order, the sales order number is used if empty.
     * @return The Sales Order converted into an Invoice.
     */
    private Order soToOrder(SalesOrderFpo soFpo, String refNumber) {
        FBLogger.debug("Entering soToOrder()");
        Order order = new Order();
        order.setId(soFpo.getId(), OrderTypeConst.SO.getId());
        if (!Util.isEmpty(refNumber))
            order.setRefNumber(refNumber);
        else
            order.setRefNumber(soFpo.getNum());
        StringBuilder description = new StringBuilder();
        description.append("FB: SO# - ").append(soFpo.getNum());
        if (SystemPropertyConst.ACCOUNTING_NOTES_IN_MEMO_FIELD.getBoolean() && !Util.isEmpty(soFpo.getNote())) {
            description.append("  ").append(soFpo.getNote());
        }
        order.setMemo(description.toString());
        order.setNum(soFpo.getNum());

        AddressFpo billToAddress = new AddressFpo();
        billToAddress.setName(soFpo.getBillToName());
        billToAddress.setStreet(soFpo.getBillToAddress());
        billToAddress.setCity(soFpo.getBillToCity());
        billToAddress.setState( CacheListType.STATE.getFbData(soFpo.getBillToStateId()));
        billToAddress.setZip(soFpo.getBillToZip());
        billToAddress.setCountry(CacheListType.COUNTRY.getFbData(soFpo.getBillToCountryId()));
        order.setBillToAddress(billToAddress);

        order.setShipToAddress(LogicAddress.buildShippingAddress(soFpo));

        // multi currency, except for the AU version
        if (UtilCurrency.isMultiCurrency() && !PropertyUtil.isAu()) {
            order.setCurrencyRate(soFpo.getCurrencyRate());
            order.setCurrencyId(soFpo.getCurrencyId());
        }

        order.setCarrier(findCarrierName(soFpo.getCarrierId()));  // todo use the CacheLists

        // The FOB point name is trimmed to 13 characters.
        order.setFOBPoint(Util.trimString(CacheListType.FOB_POINT.getFbData(soFpo.getFobPointId()).getName(), 13));
        // Update the payment terms for the order.
        int paymentTermsId = soFpo.getPaymentTermsId();
        String paymentTermsName = getPaymentTermsName(paymentTermsId);
        order.setPaymentTerms(paymentTermsName, getPaymentTermsRepository().findById(paymentTermsId));
        order.setCustomerPONumber(soFpo.getCustomerPO());

        // set the ASAccount object that equals the QuickBooks account to use for Accounts Receivable.
        AsAccountFpo asAccountFpo = getAsAccountRepository().findById(SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getInt());
        order.setAccountsReceivable(asAccountFpo);

        // set the ASAccount object that equals the QuickBooks account to use for Accounts Payable.
        int accountsPayableId = SystemPropertyConst.ACCOUNT_PAYABLE_ID.getInt();
        order.setAccountsPayable(getAsAccountRepository().findById(accountsPayableId));
        order.setTrackingSalesTax(trackingSalesTax);
        order.setSalesTaxRate(soFpo.getTaxRate());
        int soTaxRateId = soFpo.getTaxRateId();
        // The tax rate id is forced to 1 on the fetched order and in soTaxRateId when it is not
        // positive, outside the AU version.
        if (!PropertyUtil.isAu() && soTaxRateId <= 0) {
            // todo this should be fixed
            soFpo.setTaxRateId(1);
            soTaxRateId = 1;
        }
        if(soTaxRateId != 0) {
            TaxRateFpo taxRateFpo = getTaxRateRepository().findById(soTaxRateId);
            order.setSalesTaxRef(taxRateFpo.getName());
            int vendorId = taxRateFpo.getVendorId();
            VendorFpo vendorFpo = new VendorFpo();
            // With no tax agency vendor an empty VendorFpo supplies the agency name.
            if(vendorId > 0) {
                vendorFpo = getVendorRepository().findById(vendorId);
            }
            order.setSalesTaxAgency(vendorFpo.getName());
        }
        order.setQbClass(logicQbClass.getFullQbClassName(soFpo.getQbClassId()));

        CustomerFpo customerFpo = getCustomerRepository().findById(soFpo.getCustomerId());

        // The AU version uses the order's tax code; elsewhere the customer's exemption picks the
        // non-taxable or taxable reference.
        if(PropertyUtil.isAu()) {
            int taxRateId = soFpo.getTaxRateId();
            if (taxRateId != 0) {
                TaxRateFpo taxRate = getTaxRateRepository().findById(taxRateId);
                order.setCustomerSalesTaxRef(taxRate.getCode());
            } else {
                order.setCustomerSalesTaxRef(null);
            }
        } else if (customerFpo.isTaxExempt()) {
            order.setCustomerSalesTaxRef(nonTaxableSalesTaxCodeRef);
        } else {
            order.setCustomerSalesTaxRef(taxableSalesTaxCodeRef);
        }
        order.setCustomerAddress(getAddressRepository().getDefaultForAccountId(customerFpo.getAccountId()));
        order.setCustomerFPO(customerFpo);
        if (!Util.isEmpty(soFpo.getSalesman())) {
            order.setSalesRep(soFpo.getSalesman());
            SysUserFpo sysUserFpo = getSysUserRepository().findByUsername(soFpo.getSalesman());
            if(sysUserFpo != null) {
                order.setSalesRepSysUser(sysUserFpo);
                order.setSalesRepInitials(sysUserFpo.getInitials());
            }
        }
        return order;
    }

    private String getPaymentTermsName(int paymentTermsID) {
        PaymentTermsFpo paymentTermsFpo = getPaymentTermsRepository().findById(paymentTermsID);
        String paymentTermsStr;
        if (paymentTermsFpo == null) {
            paymentTermsStr = "";
        } else {
            paymentTermsStr = paymentTermsFpo.getName();
        }
        return paymentTermsStr;
    }

    /**
     * This will find the starting point of special items and process all the special items in one block
     *
     * @param order               the order that the orderItem should be added to. This is normally a sales order item.
     * @param dependantSOLineItem The line number of the item to start from.
     * @param soItemList          The list of all line items.
     * @param postSoFpoId         The id of the post sales order being calculated.
     * @param orderItemMap        The order items already added, by sales order item id.
     */
    private void calculateAnyOtherSpecials(Order order, int dependantSOLineItem, List<SalesOrderItemFpo> soItemList, int postSoFpoId, Map<Integer, OrderItem> orderItemMap) {
        SalesOrderItemFpo salesOrderItemFpo = null;
        Iterator<SalesOrderItemFpo> iterator = soItemList.iterator();
        while (iterator.hasNext()) {
            salesOrderItemFpo = iterator.next();
            if (salesOrderItemFpo.getSoLineItem() == dependantSOLineItem) {
                break;
            }
        }
        // salesOrderItemFpo is only null for an empty list; when the line number is not found the
        // loop ends on the last item, which is then processed.
        if (salesOrderItemFpo == null) {
            FBLogger.error("Was not able to find dependantSOLineItem in the list of soItems.");
            return;
        }
        // check if the item has already been posted.
        PostSoItemFpo postSoItem = getPostSoItemRepository().findByPostSOAndSOItem(postSoFpoId, salesOrderItemFpo.getId());
        // A special already having a PostSoItem in this PostSO was handled in an earlier
        // calculation.
        if (postSoItem != null) {
            // there is already a posted item for this soItemID. So this has already been processed.
            return;
        }
        boolean special;
        SOItemTypeConst soItemType = SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId());
        do {
            if (!orderItemMap.containsKey(salesOrderItemFpo.getId())) {
                // Calculate the order item based on the current sales order item type.
                boolean addToOrder = true;
                OrderItem orderItem = new OrderItem();
                orderItem.setSoItemId(salesOrderItemFpo.getId());
                if (soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                    orderItem.setOrderItemType(3);
                    orderItem.setAdjustPercent(salesOrderItemFpo.getAdjustPercentage());
                    orderItem.setQuantity(salesOrderItemFpo.getAdjustPercentage());
                    orderItem.setDescription(salesOrderItemFpo.getProductNum());
                    setOrderItemTax(orderItem, salesOrderItemFpo);
                } else if (soItemType == SOItemTypeConst.DISCOUNT_AMOUNT) {
                    // An amount discount already posted in any PostSO is left out so it is not
                    // invoiced twice; same for fixed-amount tax below.
                    if (getPostSoItemRepository().existsBySoItemId(salesOrderItemFpo.getId())) {
                          addToOrder = false;
                    }
                    orderItem.setOrderItemType(2);
                    orderItem.setQuantity(Quantity.ONE);
                    orderItem.setCostOfGoodsSold(salesOrderItemFpo.getTotalPrice());
                    orderItem.setDescription(salesOrderItemFpo.getProductNum());
                    setOrderItemTax(orderItem, salesOrderItemFpo);
                } else if (soItemType == SOItemTypeConst.SUBTOTAL) {
                    orderItem.setOrderItemType(1);
                    orderItem.setDescription(salesOrderItemFpo.getDescription());
                } else if (soItemType == SOItemTypeConst.TAX) {
                    // A zero adjust percentage marks a fixed-amount tax line; otherwise the
                    // percentage becomes both the adjust percent and the quantity.
                    if (salesOrderItemFpo.getAdjustPercentage().equals(0)) {
                        if (getPostSoItemRepository().existsBySoItemId(salesOrderItemFpo.getId())) {
                            addToOrder = false;
                        }
                        orderItem.setOrderItemType(5);
                        orderItem.setQuantity(Quantity.ONE);
                        orderItem.setCostOfGoodsSold(salesOrderItemFpo.getTotalCost());
                        orderItem.setName(salesOrderItemFpo.getProductNum());
                        orderItem.setDescription(salesOrderItemFpo.getProductNum() + " - " + salesOrderItemFpo.getDescription());
                        orderItem.setTaxable(false);
                    } else {
                        orderItem.setOrderItemType(5);
                        orderItem.setAdjustPercent(salesOrderItemFpo.getAdjustPercentage());
                        orderItem.setQuantity(new Quantity(salesOrderItemFpo.getAdjustPercentage().toString()));
                        orderItem.setName(salesOrderItemFpo.getProductNum());
                        orderItem.setDescription(salesOrderItemFpo.getProductNum() + " - " + salesOrderItemFpo.getDescription());
                        orderItem.setTaxable(false);
                    }
                }
                if (addToOrder) {
                    order.add(orderItem);
                    orderItemMap.put(salesOrderItemFpo.getId(), orderItem);
                }
            }
            special = false;
            if (iterator.hasNext()) {
                salesOrderItemFpo = iterator.next();
                soItemType = SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId());
                if (soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE || soItemType == SOItemTypeConst.DISCOUNT_AMOUNT
                        || soItemType == SOItemTypeConst.SUBTOTAL
                        || soItemType == SOItemTypeConst.TAX) {
                    special = true;
                }
            }
        } while (special);
    }

    private void setOrderItemTax(OrderItem orderItem, SalesOrderItemFpo soItem) {
        if (!PropertyUtil.isUs()) {
            TaxRateFpo taxRate = getTaxRateRepository().findById(soItem.getTaxId());
            if (taxRate != null) {
                orderItem.setTaxId(soItem.getTaxId());
                orderItem.setTaxCode(taxRate.getCode());
            } else {
                // Without a tax rate the item falls back to tax id 1 and code "Non".
                orderItem.setTaxId(1);
                orderItem.setTaxCode("Non");
            }
        } else {
            orderItem.setTaxable(soItem.isTaxableFlag());
        }
    }

    private String findCarrierName(int id) {
        if(id <= 0) return "";
        CarrierSearch rec = CacheListType.CARRIER.getFbData(id);
        if( rec!=null){
            return rec.getName();
        }else{
            return "";
        }
    }

    /**
     * This will take an order and populate the item price for a new Sales Order.
     *
     * @param order The order to take the items from.
     * @return The Sales Order that was produced.
     * @throws FbiException If the items could not be added.
     */
    private SO convertOrderToSalesOrder(IOrder order) throws FbiException {
        SO so = new SO(getEveModule(), false);
        so.setSoFpo(getSoRepository().findById(order.getId()));
        so.setCustomerFpo(order.getCustomerFPO());

        for (IOrderItem item : order.getItemList()) {
            SalesOrderItemFpo soItemFpo = getSoItemRepository().findById(item.getSoItemId()).clone();
            soItemFpo.setId(item.getSoItemId());
            SOItem  soItem = new SOItem(soItemFpo);
            soItem.setEveModule(getEveModule());
            Quantity quantity = item.getQuantity();
            // Percentages and zero quantities become one so the rebuilt SO line keeps its price.
            if (quantity instanceof Percent || Quantity.ZERO.equals(quantity)) {
                quantity = Quantity.ONE;
            }
            soItem.setQuantity(quantity, false);

            // Kit lines are added with false and all other lines with true.
            if (soItemFpo.getTypeId() == SOItemTypeConst.KIT.getId()) {
                so.addItem(soItem, false);
            } else {
                so.addItem(soItem, true);
            }
        }

        return so;
    }

    /**
     * Returns the current customer balance of the given customer
     *
     * @param customerId customer ID
     * @return customer balance, or null when there is no customer with the id
     * @throws FBException if no accounting system is integrated
     */
    @FbReadOnlyTransactional
    public Customer getCustomerBalance(int customerId) throws FBException {

        if (AccountingTypeConst.NONE.isIntegrated()) {
            throw new FBException("You are not currently integrated with QuickBooks.  Please go through the "
                    + "'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
        }

        CustomerFpo customerFpo = getCustomerRepository().findById(customerId);
        if (customerFpo == null) {
            return null;
        }
        Customer customer = dataManager.getCustomer(customerFpo);
        if (AccountingTypeConst.QUICK_BOOKS.isIntegrated()) {
            // The QuickBooks balance lookup holds the single connection flag and clears it in
            // finally.
            checkAccountingConnection(CacheListType.USER.getFbData(getUserID()).getUserName());
            try {
                String acctFilename = System.getProperty(PropertyConst.ACCOUNTING_FILENAME.getName());
                if (Util.isEmpty(acctFilename)) {
                    throw new ExceptionMainFree(CodeObjectConst.QB_EXPORT, CodeErrorConst.QB_NOT_CONNECTED);
                }
                qbDriver.connectCompanyFilePath(acctFilename);
                customer = qbDriver.getCustomerBalance(customer);
            } finally {
                accountingConnectionFlag = null;
            }
        } else if (AccountingTypeConst.XERO.isIntegrated()) {
            customer.setBalance(logicXero.getContactBalance(customer.getName()));
        } else if (AccountingTypeConst.QBO.isIntegrated()) {
            customer.setBalance(logicQbo.getCustomerBalance(customer.getName()));
        }
        return customer;
    }

    /**
     * Marks all entries in all the post tables as posted.
     *
     * @param datePosted Date time when items were posted.
     * @return true if the export lock could be acquired
     */
    @FbTransactional
    public boolean markAllAsPosted(Date datePosted) {
        checkAccountingConnection(CacheListType.USER.getFbData(getUserID()).getUserName()); // make sure no one else is connected to the accounting system
        // Shares the single-permit semaphore with resetPostStatus, so marking as posted and
        // resetting post status never overlap; returns false without touching any table when the
        // lock is taken.
        boolean exportLock = alreadyExporting.tryAcquire();
        if (exportLock) {
            try {
                getPostRepository().markAsPosted(datePosted);
                getPostSoRepository().markAsPosted(datePosted);
                getPostPoRepository().markAsPosted(datePosted);
                getPostXoRepository().markAsPosted(datePosted);
                getPostWoRepository().markAsPosted(datePosted);

                // the processed sales order items and reconciled drop ship items also need to be marked
                // so that they will not be selected next time.
                for (PostSoItemFpo postSoItemFpo : getPostSoItemRepository().findAllUpdatedSincePost(OrderTypeConst.SO.getId())) {
                    postSoItemFpo.setDateLastModified(datePosted);
                    getPostSoItemRepository().save(postSoItemFpo);
                }

                for (PostSoItemFpo postSoItemFpo : getPostSoItemRepository().findAllReconciledDropShips()) {
                    postSoItemFpo.setDateLastModified(datePosted);
                    getPostSoItemRepository().save(postSoItemFpo);
                }
            } finally {
                // Both the connection flag and the semaphore are cleared in finally so a failed
                // update never leaves the accounting connection marked busy.
                accountingConnectionFlag = null;
                alreadyExporting.release();
            }
        }
        return exportLock;
    }

    @FbTransactional
    public int onAddInventory(EVEvent event) {
        return onAdjustInventory(event, 1);
    }

    @FbTransactional
    public int onScrapInventory(EVEvent event) {
        return onAdjustInventory(event, 2);
    }

    @FbTransactional
    public int onCycleCountAdj(EVEvent event) {
        return onAdjustInventory(event, 3);
    }

    @FbTransactional
    public int onPartCogsChange(EVEvent event) {
        return onAdjustInventory(event, 5);
    }

    /**
     * Reads the adjustment details from the event and records the inventory adjustment for posting.
     *
     * @param event             Event being fired by module
     * @param type              Type of adjustment taking place
     * @return -2 for a standard cost part cost change that is not posted, otherwise 0.
     */
    private int onAdjustInventory(EVEvent event, int type) {
        if (currentlyImporting) {
            return 0;
        }
        int partId = event.getInt("Part ID");
        Money amount = Money.ZERO;
        Money prevCogs = null;
        Money curCogs = null;
        Quantity quantity = (Quantity) event.get("Quantity");
        int customerId = event.getInt("CustomerID"); // this might be 0 - I don't think it even exists for a part cost change.
        int qbClassId = event.getInt("qbClassID"); // this might be -1 - I don't think it even exists for a part cost change.

        // Type 5 is a part cost change: quantity is the on-hand amount and the posted amount is
        // the cost difference computed later.
        if (type == 5) {
            quantity = (Quantity) event.get("QuantityOnHand");
            prevCogs = event.getMoney("previousCogsValue");
            curCogs = event.getMoney("currentCogsValue");

            // Under standard costing a cost change is not posted when the part is in reconciled
            // receipts; -2 tells the caller so.
            if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD
                    && !getReceiptItemRepository().isOnlyReconciledReceiptsForPart(partId).isEmpty()) {
                // do not post part cost changes if included in receipts posted
                return -2;
            }
        } else {
            amount = event.getMoney("totalCost");
        }

        InventoryLogFpo inventoryLogFpo = null;
        if (event.contains("inventoryLog")) {
            inventoryLogFpo = event.getRawObject("inventoryLog", InventoryLogFpo.class);
        }

        Date date = null;
        // todo look at refactoring this.
        if (event.contains("Cycle Date")) {
            date = event.getDate("Cycle Date");

        }

        onAdjustInventory(type, amount, prevCogs, curCogs, quantity, partId, qbClassId, inventoryLogFpo, date, customerId);

        return 0;
    }

    /**
     * Records an inventory adjustment for posting. For standard costing, received inventory also records the
     * difference between the standard cost and the amount.
     *
     * @param type The type of adjustment.
     * @param amount The amount of the adjustment - not used for part cost changes.
     * @param prevCOGS The previous standard cost amount.
     * @param curCOGS The new current standard cost of the amount.
     * @param quantity The quantity adjusted or the new on hand.
     * @param partId The part ID that was used for the adjustment.
     * @param qbClassID The QB class to used for the adjustment.
     * @param inventoryLogFpo The inventory log that caused this adjustment.
     * @param date The date of the adjustment.
     * @param customerID The customer ID that this adjustment affected.
     */
    public void onAdjustInventory(int type, Money amount, Money prevCOGS, Money curCOGS, Quantity quantity, int partId, int qbClassID, InventoryLogFpo inventoryLogFpo, Date date, int customerID) {
        if (type == 5) {
            // For type 5 the amount is current minus previous cost, e.g. 12.00 - 10.00 posts 2.00.
            amount = curCOGS.subtract(prevCOGS);
        }

        PostFpo postFpo = null;
        // Inventory logs of type 90 get no post record, but the log itself is still saved.
        if (inventoryLogFpo == null || inventoryLogFpo.getTypeId() != 90) {
            postFpo = new PostFpo();
            postFpo.setStatusId(PostStatusConst.ENTERED.getId());
            postFpo.setOrderTypeId(OrderTypeConst.NONE.getId());
            postFpo.setTypeId(50);
            postFpo.setRefId(partId);
            postFpo.setRefItemId(type);
            postFpo.setQuantity(quantity);
            postFpo.setAmount(amount);
            if (customerID > 0) {
                postFpo.setCustomerId(customerID);
            }
            if (date != null) {
                postFpo.setDateCreated(date);
            }
            // orderId carries the QB class id on type 50 records.
            postFpo.setOrderId(qbClassID);
            postFpo = getPostRepository().save(postFpo);
        }

        if (inventoryLogFpo != null) {
            if (postFpo != null) {
                inventoryLogFpo.setTableId(RecordTypeConst.POST.getId());
                inventoryLogFpo.setRecordId(postFpo.getId());
            }
            inventoryLogFpo.setEventDate(date);
            getInventoryLogRepository().save(inventoryLogFpo);
        }

        // Under standard costing, an added quantity also posts the standard cost minus the actual
        // amount as reference type 6, e.g. 5 units at a 10.00 standard bought for 45.00 posts
        // 5.00.
        if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD  &&  type == 1) {
            Money stdCost = Money.ZERO;
            PartSearchImpl part = CacheListType.PART.getFbData(partId);
            if (part != null) {
                stdCost = part.getStandardCost().multiply(quantity);
            }

            if (!stdCost.equals(amount)) {
                Money difference = stdCost.subtract(amount);
                postFpo = new PostFpo();
                postFpo.setTypeId(50);
                postFpo.setStatusId(PostStatusConst.ENTERED.getId());
                postFpo.setOrderTypeId(OrderTypeConst.NONE.getId());
                postFpo.setOrderId(qbClassID); // the QB class
                if (customerID > 0) {
                    postFpo.setCustomerId(customerID); // helps determine class
                }
                postFpo.setRefId(partId); // refID stores PartID for different 'types' of records
                postFpo.setQuantity(quantity); // quantity of adjustment
                postFpo.setAmount(difference); // (Can be negative.)
                postFpo.setRefItemId(6); // reftype Difference between Purchase Order amount and Standard Cost of Receipt
                if (date != null) {
                    postFpo.setDateCreated(date);
                }
                getPostRepository().save(postFpo);
            }
        }
    }

    @FbTransactional
    public void onSOItemFulfilled(EVEvent event) {

        int soItemId = event.getInt(KeyConst.SO_ITEM_ID);
        int shipId = event.getInt(KeyConst.SHIP_ID);
        int receiptId = event.getInt(KeyConst.RECEIPT_ID);
        int refItemId = event.getInt("refItemID");
        Quantity qtyFulfilled = event.getQuantity("qty");
        String refNo = event.getString("QBRefNo");

        Money totalCost = null;

        SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(soItemId);

        // Only credit returns and drop ships take their cost from the event; other types set it
        // later from the SO item or shipment.
        if (salesOrderItemFpo.getTypeId() == SOItemTypeConst.CREDIT_RETURN.getId()  ||  salesOrderItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId()) {
            totalCost = event.getMoney("cogs");
        }

        onSOItemFulfilled(soItemId, refItemId, qtyFulfilled, totalCost, salesOrderItemFpo, refNo, shipId, receiptId);
    }

    /**
     * Posts the fulfillment of a sales order item the way {@link #onSOItemFulfilled(EVEvent)} does
     * for a request: only credit returns and drop ships take the given cost.
     */
    @FbTransactional
    public void onSOItemFulfilled(int soItemId, Quantity qtyFulfilled, Money totalCost, int refItemId, String refNo, int shipId, int receiptId) {
        SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(soItemId);
        Money cost = null;
        if (salesOrderItemFpo.getTypeId() == SOItemTypeConst.CREDIT_RETURN.getId()  ||  salesOrderItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId()) {
            cost = totalCost;
        }
        onSOItemFulfilled(soItemId, refItemId, qtyFulfilled, cost, salesOrderItemFpo, refNo, shipId, receiptId);
    }

    private void onSOItemFulfilled(int soItemId, int refItemId, Quantity qtyFulfilled, Money totalCost, SalesOrderItemFpo soItemFpo, String refNo, int shipId, int receiptId) {
        // Negative fulfillments, i.e. unfulfillment, create no post entries.
        if (qtyFulfilled.isNegative()) {
            return;
        }

        int shipItemId = 0;
        int receiptItemId = 0;

        Date date;
        PostSoItemFpo postSoItemFpo;

        if (soItemFpo.getTypeId() == SOItemTypeConst.CREDIT_RETURN.getId()  ||  soItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId()) {
            receiptItemId = refItemId;
            ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(refItemId);
            // set the postDate to the date the ReceiptItem is 'received'
            date = receiptItemFpo.getDateReceived();
            postSoItemFpo = getPostSoItemRepository().findByReceiptItemIdAndSoItemId(refItemId, soItemId);
        } else if (soItemFpo.getTypeId() == SOItemTypeConst.SALE.getId()  &&  productHasShipItem(soItemFpo.getProductId())) {
            if (refItemId == 0) {
                // there is no shipment corresponding to this fulfillment
                totalCost = soItemFpo.getTotalCost();
                date = soItemFpo.getDateLastFulfillment();
                postSoItemFpo = null;
            } else {
                shipItemId = refItemId;
                ShipItemFpo shipItem = getShipItemRepository().findById(refItemId);
                if (shipItem == null) {
                    // So the shipItem is already gone?
                    totalCost = soItemFpo.getTotalCost().divide(soItemFpo.getQtyFulfilled()).multiply(qtyFulfilled);
                    date = soItemFpo.getDateLastFulfillment();
                    postSoItemFpo = null;
                } else {
                    totalCost = shipItem.getTotalCost();
                    postSoItemFpo = getPostSoItemRepository().findByShipItemIdAndSoItemId(shipItem.getId(), soItemId);
                    // set the postDate to the date the shipment was shipped.
                    ShipFpo shipFpo = getShipRepository().findById(shipItem.getShipId());
                    date = shipFpo.getDateShipped();
                }
            }
        } else {
            totalCost = soItemFpo.getTotalCost();
            date = soItemFpo.getDateLastFulfillment();
            postSoItemFpo = null;
        }

        // A missing fulfillment date posts as now.
        if (date == null) {
            date = new Date();
        }

        postSoItemFpo = doCommonStuff(postSoItemFpo, soItemFpo.getId(), shipItemId, receiptItemId, qtyFulfilled, totalCost.round());
        Date postDate = date;
        addItem(postSoItemFpo, soItemFpo, postDate, refNo, shipId, receiptId);
    }

    private void addItem(PostSoItemFpo postSoItemFpo, SalesOrderItemFpo soItemFpo, Date postDate, String refNo, int shipId, int receiptId) {
        // The PO item type constants are compared against the SO item type id here.
        boolean isCredit =  soItemFpo.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId()  ||  soItemFpo.getTypeId() == POItemTypeConst.MISC_CREDIT.getId();

        // Find out where the SalesOrderItem should be Posted so that it can either be added to an existing PostSO
        // or a new one be created.
        int newPostSOStatusId = getNewSoStatusId(isCredit, true, true, false);
        if (newPostSOStatusId == PostOrderStatusConst.DO_NOTHING.getId()) {
            // This Sales Order Item will not go to Accounting yet so just leave.
            return;
        }

        // If the sales order item has already been invoiced, there is nothing to be done.
        PostSoFpo existingPostSO = null;
        // A PostSoItem already on an invoiced PostSO is left alone.
        if (newPostSOStatusId == PostOrderStatusConst.FOR_INVOICE.getId()  &&  postSoItemFpo.getId() > 0) {
            existingPostSO = getPostSoRepository().findById(postSoItemFpo.getPostSOId());
            if (existingPostSO.getStatusId() == PostOrderStatusConst.INVOICE.getId()) {
                // This sales order item has already been invoiced and therefore there is nothing to be done.
                return;
            }
        }

        PostSoFpo newStatusPostSoFpo;
        int soId = soItemFpo.getSoId();
        // todo drop shipments are never associated with the shipment. Do they need to be?
        if (soItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId()  &&  SystemPropertyConst.ACCOUNTING_ADD_DROP_SHIP_TO_INVOICE.getBoolean()) {
            newStatusPostSoFpo = getPostSoRepository().findBySoId(soId, newPostSOStatusId, refNo);
        } else if (shipId > 0) {
            newStatusPostSoFpo = getPostSoRepository().findUnPostedByShipId(shipId);
            if (newStatusPostSoFpo == null) {
                // unable to find the postSo with the same shipment number.
                // look for an entered post entry
                LogicAvalara logicAvalara = new LogicAvalara(pluginModule);
                if (!logicAvalara.isConnected()) {
                    newStatusPostSoFpo = getPostSoRepository().findUnPostedWithReceipt(soId, refNo);
                }
                if (newStatusPostSoFpo == null) {
                    newStatusPostSoFpo = getPostSoRepository().findUnPostedNoShipment(soId);
                }
            }
        } else if (receiptId > 0) {
            newStatusPostSoFpo = getPostSoRepository().findUnPostedByReceiptId(receiptId, refNo);
            if (newStatusPostSoFpo == null) {
                LogicAvalara logicAvalara = new LogicAvalara(pluginModule);
                if (!logicAvalara.isConnected()) {
                    newStatusPostSoFpo = getPostSoRepository().findUnPostedWithShipment(soId);
                }
            }
        } else {
            newStatusPostSoFpo = getPostSoRepository().findBySoId(soId, newPostSOStatusId, refNo);
        }

        if (newStatusPostSoFpo == null) {
            newStatusPostSoFpo = new PostSoFpo();
            newStatusPostSoFpo.setStatusId(newPostSOStatusId);
            newStatusPostSoFpo.setSoId(soId);
            newStatusPostSoFpo.setPostDate(postDate);
            newStatusPostSoFpo.setExtRefNumber(refNo);
            newStatusPostSoFpo = getPostSoRepository().save(newStatusPostSoFpo);
        } else if (postDate.before(newStatusPostSoFpo.getPostDate())) {
            // the existing PostSO's date needs to be 'downgraded' to the oldest receipt or shipment date for this sales order
            newStatusPostSoFpo.setPostDate(postDate);
            newStatusPostSoFpo.setExtRefNumber(refNo);
            newStatusPostSoFpo = getPostSoRepository().save(newStatusPostSoFpo);
        }

        // A new PostSOItem is simply attached to the PostSO; an existing one is moved over from its previous PostSO.
        boolean includePostedInfo = true;
        if (postSoItemFpo.getId() <= 0) {
            postSoItemFpo.setPostSOId(newStatusPostSoFpo.getId());
            getPostSoItemRepository().save(postSoItemFpo);
        } else {
            /**
             *  If the existing PostSO has a different status, a new PostSOItem record is created for the new
             *  PostSO so that the original Post record data doesn't get mixed in with the new one or vice versa.
             */
            if (existingPostSO == null) {
                existingPostSO = getPostSoRepository().findById(postSoItemFpo.getPostSOId());
                // When the old PostSO has another status, a copy is moved and the original stays,
                // so posted data of the two documents is not mixed.
                if (existingPostSO.getStatusId() != newPostSOStatusId) {
                    PostSoItemFpo postSOItem = new PostSoItemFpo();
                    postSOItem.setSoItemId(postSoItemFpo.getSoItemId());
                    postSOItem.setReceiptItemId(postSoItemFpo.getReceiptItemId());
                    postSOItem.setShipItemId(postSoItemFpo.getShipItemId());
                    postSOItem.setQty(postSoItemFpo.getQty());
                    postSOItem.setPostedTotalCost(postSoItemFpo.getPostedTotalCost());
                    postSoItemFpo = postSOItem;
                    includePostedInfo = false;
                }
            }

            // Moving to a PostSO never posted before carries over the external transaction and
            // journal data so the export updates the same document.
            if (includePostedInfo  &&  newStatusPostSoFpo.getDatePosted() == null) {
                newStatusPostSoFpo.setDatePosted(existingPostSO.getDatePosted());
                newStatusPostSoFpo.setExtTxnId(existingPostSO.getExtTxnId());
                newStatusPostSoFpo.setExtTxnHash(existingPostSO.getExtTxnHash());
                newStatusPostSoFpo.setJournalTxnId(existingPostSO.getJournalTxnId());
                newStatusPostSoFpo.setJournalPosted(existingPostSO.isJournalPosted());
                newStatusPostSoFpo = getPostSoRepository().save(newStatusPostSoFpo);
            }

            postSoItemFpo.setPostSOId(newStatusPostSoFpo.getId());
            getPostSoItemRepository().save(postSoItemFpo);

            // if the previous postSO is now empty, delete it.
            List<PostSoItemFpo> postSoItemFpoList = getPostSoItemRepository().findAllByPostSoId(existingPostSO.getId());
            // A PostSO emptied by the move is deleted.
            if (Util.isEmpty(postSoItemFpoList)) {
                getPostSoRepository().delete(existingPostSO);
            }
        }
    }

    @FbTransactional
    public void onPOItemFulfilled(EVEvent event) {
        int poItemId = event.getInt("poItemID");
        int refItemId = event.getInt("refItemID");
        Quantity qtyFulfilled = event.getQuantity("qty");
        String refNo = event.getString("refNo");
        onPOItemFulfilled(poItemId, refItemId, qtyFulfilled, refNo);
    }

    /**
     * Queues a received or credited PO item onto a PostPO whose status depends on receipt,
     * reconcile and the bill-on-reconcile setting.
     */
    private void onPOItemFulfilled(int poItemID, int refItemID, Quantity qtyFulfilled, String refNo) {
        if (qtyFulfilled.isNegative()) {
            return;
        }

        PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(poItemID);
        boolean isCreditItem = poItemFpo.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId()  ||  poItemFpo.getTypeId() == POItemTypeConst.MISC_CREDIT.getId();
        Date date;

        if (isCreditItem) {
            date = poItemFpo.getDateLastFulfillment();
        } else {
            // a receipt item
            ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(refItemID);
            date = receiptItemFpo.getDateReceived();
        }

        // if the received date isn't set for the receipt, then use now().
        if (date == null) {
            date = new Date();
        }

        boolean reconciledFlag;
        Money totalCost;
        Money mcTotalCost;
        PostPoItemFpo postPoItemFpo;

        if (isCreditItem) {
            reconciledFlag = true;
            if (poItemFpo.getTypeId() == POItemTypeConst.MISC_CREDIT.getId()) {
                totalCost = poItemFpo.getTotalCost();
                mcTotalCost = poItemFpo.getMcTotalCost();
            } else {
                if (refItemID > 0) {
                    ShipItemFpo shipItem = getShipItemRepository().findById(refItemID);
                    if (shipItem != null) {
                        // Return cost is unit cost times quantity shipped, while the
                        // multi-currency cost is prorated from the item total over quantity to
                        // fulfill.
                        totalCost = poItemFpo.getUnitCost().multiply(shipItem.getQtyShipped());
                        mcTotalCost = poItemFpo.getMcTotalCost().divide(poItemFpo.getQtyToFulfill()).multiply(shipItem.getQtyShipped());
                        ShipFpo shipFpo = getShipRepository().findById(shipItem.getShipId());
                        date = shipFpo.getDateShipped();
                    } else {
                        FBLogger.debug("A ShipItemBaseRecord was expected but not found for refItemID = " + refItemID);
                        totalCost = poItemFpo.getTotalCost();
                        mcTotalCost = poItemFpo.getMcTotalCost();
                    }
                } else {
                    FBLogger.debug("refItemID should not have been zero.");
                    totalCost = poItemFpo.getTotalCost();
                    mcTotalCost = poItemFpo.getMcTotalCost();
                }
            }
            postPoItemFpo = null;
        } else {
            ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(refItemID);
            reconciledFlag = receiptItemFpo.isReconciled();

            totalCost = receiptItemFpo.getBilledTotalCost();
            mcTotalCost = receiptItemFpo.getMcBilledTotalCost();

            postPoItemFpo = getPostPoItemRepository().findByReceiptItemId(receiptItemFpo.getId());
        }

        boolean createBillOnReconcile = SystemPropertyConst.ACCOUNTING_CREATE_BILL_ON_RECONCILE.getBoolean();
        if (createBillOnReconcile) {
            // With bill-on-reconcile, reconciled receipts are handled by onReconciledItems
            // instead.
            if (reconciledFlag  &&  !isCreditItem) {
                return;
            }
        }

        postPoItemFpo = doCommonStuff(postPoItemFpo, poItemFpo.getId(), refItemID, qtyFulfilled, totalCost, mcTotalCost);
        PartSearchImpl part = CacheListType.PART.getFbData(poItemFpo.getPartId());
        if (part != null) {
            postPoItemFpo.setStdCost(part.getStandardCost());
        }
        Date postDate = date;

        if (!isCreditItem) {
            // when there is a receipt for the PO, use the billed date of the receipt item if it has one
            ReceiptFpo receiptFpo = getReceiptRepository().findByOrderId(poItemFpo.getPoId(), OrderTypeConst.PO.getId());
            if (receiptFpo != null) {
                // A receipt's billed date overrides the received date as the post date.
                postDate = getPostDate(postDate, getReceiptItemRepository().findById(refItemID));
            }
        }

        addItem(postPoItemFpo, isCreditItem, true, reconciledFlag, createBillOnReconcile, poItemFpo.getPoId(), postDate, refNo);
    }

    /**
     * This will add the posted po item or po item return to a PostPO item record.
     * This method will allow the system to stitch together all of the posts for a single purchase order
     * and then update them in a batch once they are reconciled. The parameters passed in assume that there is item
     * that must be posted.
     *
     * @param postPoItemFpo the item to post, currently this will be an empty PostPoItem object or one that has already been split from a partially received or partially reconciled item.
     * @param isMiscItem  True if this is a miscellaneous credit. The item must be accrued before the bill is received.
     * @param isReceived  True if the product from the PO has been received.
     * @param isReconciled True if the item from the PO has been reconciled.
     * @param createBillOnReconcile The 'accounting' configuration setting to show that the Bill will not be created until reconciled.
     * @param poID The po that the post should be added to.
     * @param postDate The date of the posted document.
     * @param refNo The reference number of the posted document.
     */
    private void addItem(PostPoItemFpo postPoItemFpo, boolean isMiscItem, boolean isReceived, boolean isReconciled, boolean createBillOnReconcile, int poID, Date postDate, String refNo) {
        int newPostPOStatusID = getNewPoStatusId(isMiscItem, isReceived, isReconciled, createBillOnReconcile);
        if (newPostPOStatusID == PostOrderStatusConst.DO_NOTHING.getId()) {
            // This Purchase Order will not go to Accounting yet so just leave.
            return;
        }
        PostPoFpo existingPostPO = null;
        boolean includePostedInfo = true;
        if (newPostPOStatusID == PostOrderStatusConst.FOR_BILL.getId()  &&  postPoItemFpo.getId() > 0) {
            existingPostPO = getPostPoRepository().findById(postPoItemFpo.getPostPoId());
            if (existingPostPO.getStatusId() == PostOrderStatusConst.BILL.getId()) {
                return;
            }
        }
        // PostPOs are matched by PO, status, reference number and date, so each bill or receipt
        // document gets its own PostPO.
        PostPoFpo newStatusPostPoFpo = getPostPoRepository().findByPoId(poID, newPostPOStatusID, refNo, postDate);
        if (newStatusPostPoFpo == null) {
            newStatusPostPoFpo = new PostPoFpo();
            newStatusPostPoFpo.setStatusId(newPostPOStatusID);
            newStatusPostPoFpo.setPoId(poID);
            newStatusPostPoFpo.setPostDate(postDate);
            newStatusPostPoFpo.setExtRefNumber(refNo);
            newStatusPostPoFpo = getPostPoRepository().save(newStatusPostPoFpo);
        } else if (postDate.before(newStatusPostPoFpo.getPostDate())) {
            newStatusPostPoFpo.setPostDate(postDate);
            newStatusPostPoFpo.setExtRefNumber(refNo);
            newStatusPostPoFpo = getPostPoRepository().save(newStatusPostPoFpo);
        }
        // Items not stored yet (id below 1) take this shortcut; stored items are looked up
        // against their PostPO id below.
        if (postPoItemFpo.getId() < 1) {
            // todo this appears to be a special case for partially received items. It probably doesn't need to be special
            postPoItemFpo.setPostPoId(newStatusPostPoFpo.getId());
            getPostPoItemRepository().save(postPoItemFpo);
            return;
        }
        if (existingPostPO == null) {
            existingPostPO = getPostPoRepository().findById(postPoItemFpo.getPostPoId());
            if (existingPostPO.getStatusId() != newPostPOStatusID) {
                /**
                 * If the existing postPO has a different status, a new postPOItem record is created with a copy of
                 * the item's information so that it can be added to the newStatusPostPoFpo.
                 */
                PostPoItemFpo postPoItemFpo1 = new PostPoItemFpo();
                postPoItemFpo1.setPoItemId(postPoItemFpo.getPoItemId());
                postPoItemFpo1.setShipItemId(postPoItemFpo.getShipItemId());
                postPoItemFpo1.setReceiptItemId(postPoItemFpo.getReceiptItemId());
                postPoItemFpo1.setQty(postPoItemFpo.getQty());
                postPoItemFpo1.setPostedTotalCost(postPoItemFpo.getPostedTotalCost());
                postPoItemFpo1.setMcPostedTotalCost(postPoItemFpo.getMcPostedTotalCost());
                postPoItemFpo = postPoItemFpo1;
                includePostedInfo = false;
            }
        }
        if (includePostedInfo  &&  newStatusPostPoFpo.getDatePosted() == null) {
            newStatusPostPoFpo.setExtTxnId(existingPostPO.getExtTxnId());
            newStatusPostPoFpo.setJournalTxnId(existingPostPO.getJournalTxnId());
            newStatusPostPoFpo.setJournalPosted(existingPostPO.isJournalPosted());
            newStatusPostPoFpo.setExtTxnHash(existingPostPO.getExtTxnHash());
            newStatusPostPoFpo = getPostPoRepository().save(newStatusPostPoFpo);
        }
        postPoItemFpo.setPostPoId(newStatusPostPoFpo.getId());
        getPostPoItemRepository().save(postPoItemFpo);

        // The PostPO the item left is deleted, or marked for void if it was an exported item
        // receipt.
        deleteEmptyPostPOs(existingPostPO);
    }

    /**
     * Because there are many different ways that receipt items and partial receipt items can change
     * I want to generalize the end of processing for appropriate changes to receipt items.
     *
     * @param existingPostPO This is the post PO that was being used for the current operation - could be unknown here.
     */
    private void deleteEmptyPostPOs(PostPoFpo existingPostPO) {
        if (existingPostPO == null)
            return;
        List<PostPoItemFpo> postPOItemFpos = getPostPoItemRepository().findAllByPostPoId(existingPostPO.getId());
        if (postPOItemFpos.isEmpty()) {
            if (existingPostPO.getStatusId() == PostOrderStatusConst.ITEM_RECEIPT.getId()) {
                // an item receipt that has no more items must be voided
                existingPostPO.setStatusId(PostOrderStatusConst.FOR_VOID_ITEM_RECEIPT.getId());
                getPostPoRepository().save(existingPostPO);
            } else {
                getPostPoRepository().delete(existingPostPO);
            }
        }
    }

    public Date getPostDate(Date postDate, ReceiptItemFpo receiptItemFpo) {
        if (receiptItemFpo != null) {
            if (receiptItemFpo.getDateBilled() != null) {
                postDate = receiptItemFpo.getDateBilled();
            }
        }
        return postDate;
    }

    /**
     * This will make sure that we create or pick up the correct post PO item and add any appropriate changes to it
     * before it is used.
     *
     * @param postPoItemFpo The current postPOItem record that exists or will exist to hold this data.
     * @param poItemId The ID of the item on the Purchase Order or Purchase Order Return.
     * @param recordId The ship item ID for credit returns, otherwise the receipt item ID.
     * @param qty The current quantity to be posted. For new records it will be added to the transaction, for existing records it must match the transaction.
     * @param totalCost The total cost to be added to the PostPOItemFPO.
     * @param mcTotalCost The total cost in the order currency.
     * @return The post PO item to use.
     */
    private PostPoItemFpo doCommonStuff(PostPoItemFpo postPoItemFpo, int poItemId, int recordId, Quantity qty, Money totalCost, Money mcTotalCost) {
        // A new item records the ship item id for credit returns and the receipt item id
        // otherwise.
        if (postPoItemFpo == null) {
            postPoItemFpo = new PostPoItemFpo();
            postPoItemFpo.setPoItemId(poItemId);
            PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(poItemId);
            if (poItemFpo != null  &&  poItemFpo.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId()) {
                postPoItemFpo.setShipItemId(recordId);
            } else {
                postPoItemFpo.setReceiptItemId(recordId);
            }
            postPoItemFpo.setQty(qty);
            postPoItemFpo.setPostedTotalCost(totalCost);
            postPoItemFpo.setReceivedTotalCost(totalCost);
            postPoItemFpo.setMcPostedTotalCost(mcTotalCost);
        } else if (!postPoItemFpo.getQty().equals(qty)) {
            /**
             * If the quantityies don't match, this means that a previous item has been split-up into two.
             * So find the ratio between the total quantity and the total cost and use that to create the total costs for
             * the remaining quantity.
             */
            Money unitCost = postPoItemFpo.getPostedTotalCost().divide(postPoItemFpo.getQty());
            Money mcUnitCost = postPoItemFpo.getMcPostedTotalCost().divide(postPoItemFpo.getQty());
            Quantity remainingQty = postPoItemFpo.getQty().subtract(qty);
            Money newTotalCost = unitCost.multiply(remainingQty);
            Money newMcTotalCost =  mcUnitCost.multiply(remainingQty);

            postPoItemFpo.setQty(remainingQty);
            postPoItemFpo.setPostedTotalCost(newTotalCost);
            postPoItemFpo.setMcPostedTotalCost(newMcTotalCost);
            postPoItemFpo = getPostPoItemRepository().save(postPoItemFpo);

            PostPoItemFpo newPostPoItemFpo = new PostPoItemFpo();
            newPostPoItemFpo.setPoItemId(poItemId);
            newPostPoItemFpo.setShipItemId(postPoItemFpo.getShipItemId());
            newPostPoItemFpo.setReceiptItemId(postPoItemFpo.getReceiptItemId());
            newPostPoItemFpo.setQty(qty);
            newPostPoItemFpo.setPostedTotalCost(totalCost);
            newPostPoItemFpo.setReceivedTotalCost(totalCost);
            newPostPoItemFpo.setMcPostedTotalCost(mcTotalCost);
            postPoItemFpo = newPostPoItemFpo;
        } else {
            postPoItemFpo.setPostedTotalCost(totalCost);
            postPoItemFpo.setMcPostedTotalCost(mcTotalCost);
        }
        return postPoItemFpo;
    }

    /**
     * Determines the post status a sales order item should get.
     *
     * @param isCredit True if the order item is a credit.
     * @param receivedFlag False if the order item has not yet been received to inventory.
     * @param reconciledFlag True if the order item has been reconciled.
     * @param createBillOnReconcile False if a separate item receipt must be posted before a bill for the same item.
     * @return The status that should be on the order item.
     */
    private int getNewSoStatusId(boolean isCredit, boolean receivedFlag, boolean reconciledFlag, boolean createBillOnReconcile) {
        // Credits, and reconciled items under bill-on-reconcile, always go to an invoice.
        if (isCredit  ||  (createBillOnReconcile  &&  reconciledFlag)) {
            return PostOrderStatusConst.FOR_INVOICE.getId();
        }

        if (receivedFlag  &&  reconciledFlag) {
            return PostOrderStatusConst.FOR_INVOICE.getId();
        }

        return PostOrderStatusConst.DO_NOTHING.getId();
    }

    /**
     * Determines the post status a purchase order item should get.
     *
     * @param isCredit True if the order item is a credit.
     * @param receivedFlag False if the order item has not yet been received to inventory.
     * @param reconciledFlag True if the order item has been reconciled.
     * @param createBillOnReconcile False if a separate item receipt must be posted before a bill for the same item.
     * @return The status that should be on the order item.
     */
    private int getNewPoStatusId(boolean isCredit, boolean receivedFlag, boolean reconciledFlag, boolean createBillOnReconcile) {
        // Credits go straight to a bill; otherwise reconciled gives a bill, received but not
        // reconciled an item receipt, and not received nothing.
        if (isCredit) {
            return PostOrderStatusConst.FOR_BILL.getId();
        } else {
            if (createBillOnReconcile) {
                if (reconciledFlag) {
                    return PostOrderStatusConst.FOR_BILL.getId();
                } else if (receivedFlag) {
                    return PostOrderStatusConst.FOR_ITEM_RECEIPT.getId();
                }
            }

            if (receivedFlag) {
                if (reconciledFlag) {
                    return PostOrderStatusConst.FOR_BILL.getId();
                } else {
                    return PostOrderStatusConst.FOR_ITEM_RECEIPT.getId();
                }
            }

            // This should only happen if the receipt item has not been received to inventory.
            return PostOrderStatusConst.DO_NOTHING.getId();
        }
    }

    /**
     * This will make sure that we create or pick up the correct post SO item and add any appropriate changes to it
     * before it is used.
     *
     * @param postSoItemFpo The current postSalesOrderItem record that exists or will exist to hold this data.
     * @param soItemID The ID of the item on the Sales Order or Sales Order Return.
     * @param shipItemID If this is for a ship item, then this will be populated, otherwise it will contain 0.
     * @param receiptItemID If this is for a receipt item, then this will be populated, otherwise it will contain 0.
     * @param qty The current quantity to be posted. For new records it will be added to the transaction, for existing records it must match the transaction.
     * @param totalCost The total cost to be added to the PostSOItemFPO.
     * @return The post SO item to use.
     */
    private PostSoItemFpo doCommonStuff(PostSoItemFpo postSoItemFpo, int soItemID, int shipItemID, int receiptItemID, Quantity qty, Money totalCost) {
        if (postSoItemFpo == null) {
            postSoItemFpo = new PostSoItemFpo();
            postSoItemFpo.setSoItemId(soItemID);
            postSoItemFpo.setShipItemId(shipItemID);
            postSoItemFpo.setReceiptItemId(receiptItemID);
            postSoItemFpo.setQty(qty);
            postSoItemFpo.setPostedTotalCost(totalCost);
        } else if (!postSoItemFpo.getQty().equals(qty)) {
            /**
             * If the quantities don't match, this means that a previous item has been split-up into two. So we need to
             * create a new PostSOItem record but keep the status of the old record.
             */
            assert(postSoItemFpo.getQty().greaterThanOrEqualTo(qty)) : "Didn't think I reconcile more than already received.";
            // The existing row keeps the remaining quantity and a new row is made for the quantity
            // now posted, e.g. 5 at 50.00 posting 2 leaves 3 at 30.00 and adds 2 with the given
            // cost.
            Money unitCost = postSoItemFpo.getPostedTotalCost().divide(postSoItemFpo.getQty());
            Quantity remainingQty = postSoItemFpo.getQty().subtract(qty);
            Money newTotalCost = unitCost.multiply(remainingQty);

            postSoItemFpo.setQty(remainingQty);
            postSoItemFpo.setPostedTotalCost(newTotalCost);
            getPostSoItemRepository().save(postSoItemFpo);

            postSoItemFpo = new PostSoItemFpo();
            postSoItemFpo.setSoItemId(soItemID);
            postSoItemFpo.setShipItemId(shipItemID);
            postSoItemFpo.setReceiptItemId(receiptItemID);
            postSoItemFpo.setQty(qty);
            postSoItemFpo.setPostedTotalCost(totalCost);
        } else {
            postSoItemFpo.setPostedTotalCost(totalCost);
        }
        return postSoItemFpo;
    }

    @FbTransactional
    public int onReconciledItems(EVEvent event) {
        List<ReceiptItemFpo> reconciledReceiptItemList  = event.getList("ReceiptItemDetails", ReceiptItemFpo.class);
        int poId = event.getInt("Purchase Order");
        return onReconciledItems(reconciledReceiptItemList, poId);
    }

    public int onReconciledItems(List<ReceiptItemFpo> reconciledReceiptItemFpos, int poID) {
        boolean createBillOnReconcile = SystemPropertyConst.ACCOUNTING_CREATE_BILL_ON_RECONCILE.getBoolean();
        for (ReceiptItemFpo receiptItemFpo : reconciledReceiptItemFpos) {

            boolean receivedFlag;
            Date postDate;
            // Items reconciled before receipt post on the reconcile date and are marked not
            // received.
            if (receiptItemFpo.getDateReceived() == null) {
                receivedFlag = false;
                postDate = receiptItemFpo.getDateReconciled();
            } else {
                postDate = receiptItemFpo.getDateReceived();
                receivedFlag = true;
            }

            postDate = getPostDate(postDate, receiptItemFpo);

            PostPoItemFpo postPoItemFpo = getPostPoItemRepository().findByReceiptItemId(receiptItemFpo.getId());
            postPoItemFpo = doCommonStuff(postPoItemFpo, receiptItemFpo.getPoItemId(), receiptItemFpo.getId(), receiptItemFpo.getQty(), receiptItemFpo.getBilledTotalCost(), receiptItemFpo.getMcBilledTotalCost());
            PartSearchImpl part = CacheListType.PART.getFbData(receiptItemFpo.getPartId());
            if (part != null) {
                postPoItemFpo.setStdCost(part.getStandardCost());
            }
            addItem(postPoItemFpo, false, receivedFlag, true, createBillOnReconcile, poID, postDate, receiptItemFpo.getRefNo());
        }
        return 0;
    }

    @FbTransactional
    public void onVoidPOReceipt(ReceiptFpo receiptFpo, List<ReceiptItemFpo> voidItemList) {

        // Already exported bills and item receipts holding voided items are flagged for void;
        // unexported ones lose the matching items and are deleted when empty.
        List<PostPoFpo> postPoFpoList = getPostPoRepository().findAllByPoId(receiptFpo.getPoId(), PostOrderStatusConst.BILL.getId());
        for (PostPoFpo postPoFpo : postPoFpoList) {
            List<PostPoItemFpo> postPoItemFpoList = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());
            boolean hasBilledItems = hasPostPoItems(postPoItemFpoList, voidItemList);
            if (hasBilledItems) {
                postPoFpo.setStatusId(PostOrderStatusConst.FOR_VOID_BILL.getId());
                getPostPoRepository().save(postPoFpo);
            }
        }
        postPoFpoList = getPostPoRepository().findAllByPoId(receiptFpo.getPoId(), PostOrderStatusConst.ITEM_RECEIPT.getId());
        for (PostPoFpo postPoFpo : postPoFpoList) {
            List<PostPoItemFpo> postPoItemFpoList = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());
            boolean hasReceivedItems = hasPostPoItems(postPoItemFpoList, voidItemList);
            if (hasReceivedItems) {
                postPoFpo.setStatusId(PostOrderStatusConst.FOR_VOID_ITEM_RECEIPT.getId());
                getPostPoRepository().save(postPoFpo);
            }
        }
        // the PO could be CREDIT or REGULAR here.
        postPoFpoList = getPostPoRepository().findAllByPoId(receiptFpo.getPoId(), PostOrderStatusConst.FOR_BILL.getId());
        for (PostPoFpo postPoFpo : postPoFpoList) {
            List<PostPoItemFpo> postPoItemFpoList = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());
            deleteMatchingPostPoItems(postPoItemFpoList, voidItemList);
            if (getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId()).isEmpty()) {
                getPostPoRepository().delete(postPoFpo);
            }
        }
        // the PO could be CREDIT or REGULAR here.
        postPoFpoList = getPostPoRepository().findAllByPoId(receiptFpo.getPoId(), PostOrderStatusConst.FOR_ITEM_RECEIPT.getId());
        for (PostPoFpo postPoFpo : postPoFpoList) {
            List<PostPoItemFpo> postPoItemFpoList = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());
            deleteMatchingPostPoItems(postPoItemFpoList, voidItemList);
            if (getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId()).isEmpty()) {
                getPostPoRepository().delete(postPoFpo);
            }
        }
    }

    /**
     * This will determine if there if any of the void items exist in the post PO items
     *
     * @param postPoItemList  the list of posted po items
     * @param receiptItemList the list of voided po item receipts
     * @return true if there is at least 1 matching item
     */
    private boolean hasPostPoItems(List<PostPoItemFpo> postPoItemList, List<ReceiptItemFpo> receiptItemList) {
        for (PostPoItemFpo postPoItemFpo : postPoItemList) {
            for (ReceiptItemFpo receiptItemFpo : receiptItemList) {
                if (postPoItemFpo.getReceiptItemId() == receiptItemFpo.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void deleteMatchingPostPoItems(List<PostPoItemFpo> postPoItemList, List<ReceiptItemFpo> receiptItemList) {
        for (PostPoItemFpo postPoItemFpo : postPoItemList) {
            for (ReceiptItemFpo receiptItemFpo : receiptItemList) {
                if (postPoItemFpo.getReceiptItemId() == receiptItemFpo.getId()) {
                    getPostPoItemRepository().delete(postPoItemFpo);
                    break;
                }
            }
        }
    }

    /**
     * This will handle the void on the xo side.
     *
     * @param receiptFpo   The receipt that caused the void.
     * @param voidItemList The list of voided receipt items.
     */
    @FbTransactional
    public void onVoidXoReceipt(ReceiptFpo receiptFpo, List<ReceiptItemFpo> voidItemList) {
        List<PostXoFpo> postXoFpoList = getPostXoRepository().findAllByXOId(receiptFpo.getXoId(), PostOrderStatusConst.JOURNAL_ENTRY.getId());
        for (PostXoFpo postedXoFpo : postXoFpoList) {
            List<PostXoItemFpo> postXoItemFpoList = getPostXoItemRepository().findAllByPostXOId(postedXoFpo.getId());
            boolean hasJournalEntryItems = hasPostXoItems(postXoItemFpoList, voidItemList);
            if (hasJournalEntryItems) {
                postedXoFpo.setStatusId(PostOrderStatusConst.FOR_VOID_JOURNAL_ENTRY.getId());
                getPostXoRepository().save(postedXoFpo);
            }
        }

        // todo need to have the XO marked as 'fully received'. Need to be able to add more to an existing XO when getting
        // todo a shipment
        PostXoFpo postXoFpo = getPostXoRepository().findByXOId(receiptFpo.getXoId(), PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
        if (postXoFpo != null) {
            List<PostXoItemFpo> postXoItemFpoList = getPostXoItemRepository().findAllByPostXOId(postXoFpo.getId());
            deleteMatchingPostXoItems(postXoItemFpoList, voidItemList);
            if (getPostXoItemRepository().findAllByPostXOId(postXoFpo.getId()).isEmpty()) {
                getPostXoRepository().delete(postXoFpo);
            }
        }
    }

    private void deleteMatchingPostXoItems(List<PostXoItemFpo> postXoItemList, List<ReceiptItemFpo> receiptItemList) {
        for (PostXoItemFpo postXoItemFpo : postXoItemList) {
            for (ReceiptItemFpo receiptItemFpo : receiptItemList) {
                if (postXoItemFpo.getRecordId() == receiptItemFpo.getId()) {
                    getPostXoItemRepository().delete(postXoItemFpo);
                    break;
                }
            }
        }
    }

    /**
     * This will determine if there if any of the void items exist in the post XO items
     *
     * @param postXoItemList  the list of posted xo items
     * @param receiptItemList the list of voided item receipts
     * @return true if there is at least 1 matching item
     */
    private boolean hasPostXoItems(List<PostXoItemFpo> postXoItemList, List<ReceiptItemFpo> receiptItemList) {
        for (PostXoItemFpo postXoItemFpo : postXoItemList) {
            for (ReceiptItemFpo receiptItemFpo : receiptItemList) {
                if (postXoItemFpo.getRecordId() == receiptItemFpo.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Retrieves the default account in SystemProperty table if given accountID already exists
     *
     * @param accountId accountID
     * @return default account
     */
    @FbReadOnlyTransactional
    public SysPropertyFpo findDefaultAccount(String accountId) {
        List<String> accountPropertyKeyList = getAccountPropertyKeys();
        for (String keyName : accountPropertyKeyList) {
            SysPropertyFpo sysPropertyFpo = getSysPropertyRepository().findByKeyAndValue(keyName, accountId);
            if (sysPropertyFpo != null) {
                return sysPropertyFpo;
            }
        }
        return null;
    }

    /**
     * This will return a list of all of the account keys that represent the ID's of accounts.
     * This will allow the system to find existing default accounts to make it easy to get their names at the same time.
     *
     * @return The list of account keys.
     */
    private List<String> getAccountPropertyKeys() {
        List<String> list = new ArrayList<>();
        list.add(SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_COGS_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_DISCOUNT_INCOME_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_LABOR_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_PAYABLE_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName());
        list.add(SystemPropertyConst.ACCOUNT_SERVICE_ID.getName());
        return list;
    }

    // todo use the CacheLists throughout this file when it is checked in.
    private boolean productHasShipItem(int productID) {
        ProductFpo productFpo = getProductRepository().findById(productID);
        PartSearchImpl partSearch = CacheListType.PART.getFbData(productFpo.getPartId());

        return partSearch.getTypeID() == PartTypeConst.INVENTORY.getId()
                || partSearch.getTypeID() == PartTypeConst.NON_INVENTORY.getId();
    }

    /**
     * This is a lighter weight connection test that simply makes sure that we can connect.
     *
     * @return true if the connection succeeded.
     * @throws FBException The connection could not be made.
     */
    public synchronized boolean testQbConnection() throws FBException {
        checkAccountingConnection(CacheListType.USER.getFbData(getUserID()).getUserName());
        try {
            if (qbDriver == null) {
                throw new FBException("You are not currently integrated with QuickBooks.  Please go through the "
                        + "'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
            }
            String errorMessage = qbDriver.nexusConnect();
            if (!Util.isEmpty(errorMessage)) {
                throw new FBException(errorMessage);
            }
            return true;
        } finally {
            accountingConnectionFlag = null;
        }
    }

    /**
     * This will determine if anyone is currently attempting to connect to QuickBooks while another user is connected.
     * Since the QuickBooks server does not currently allow for multiple connections, this will provide clearer error
     * messages to the user when they attempt to do something while the server is busy.
     *
     * @param username The name of the user to check against.
     */
    public synchronized void checkAccountingConnection(String username) {
        // Only one user may hold the accounting connection at a time; every caller that sets the
        // flag here must clear accountingConnectionFlag to null in a finally block or later
        // callers are refused.
        if (accountingConnectionFlag == null) {
            accountingConnectionFlag = new AccountingConnectionFlag(username);
        } else {
            CodeObjectConst accountingType = CodeObjectConst.QB_EXPORT;
            if (AccountingTypeConst.XERO.isIntegrated()) {
                accountingType = CodeObjectConst.XERO;
            } else if (AccountingTypeConst.QBO.isIntegrated()) {
                accountingType = CodeObjectConst.QBO;
            } else if (AccountingTypeConst.QUICK_BOOKS.isIntegrated() && PropertyUtil.isAu()) {
                accountingType = CodeObjectConst.RECKON;
            }
            // The error carries the user name and start time of the current holder so the message
            // can say who is connected.
            throw new ExceptionMainFree(accountingType, CodeErrorConst.QB_CONCURRENT_CONNECTION, new Object[]{accountingConnectionFlag.getUserName(), accountingConnectionFlag.getStartDate()});
        }
    }

    /**
     * This will disconnect Fishbowl from any accounting system it is currently integrated with. Future user data
     * exported will be queued until after integration with another accounting system
     * (or the same one at a later date.)
     */
    @FbTransactional
    public void disconnectAccounting() {
        getPosTransactionRepository().clearAccounts();
        getProductRepository().clearAccounts();
        getPartRepository().clearAccounts();
        getDiscountRepository().clearAccounts();
        getPaymentMethodRepository().clearAccounts();
        getAsAccountRepository().clearAccounts();
        getAccountingModule().listAccountBigRefresh();

        List<SysPropertyFpo> defaultAccountList = getSysPropertyRepository().getSysPropertiesList("Acct ID");
        for (SysPropertyFpo defaultAccount : defaultAccountList) {
            // All default account properties are set to -1 rather than deleted.
            logicSysProperties.setProperty(defaultAccount.getSysKey(), "-1"); // todo what do I do about these not being in the enum???
        }

        SysPropertyFpo accFilename = getSysPropertyRepository().findByKey("Acct Filename");
        if (accFilename != null)
            logicSysProperties.deleteSysProperty(accFilename.getId());

        SysPropertyFpo acctUseDefault = getSysPropertyRepository().findByKey("Acct Use Default Accounts");
        if (acctUseDefault != null)
            logicSysProperties.setProperty(acctUseDefault.getSysKey(), Boolean.FALSE.toString());

        SysPropertyFpo acctLastSync = getSysPropertyRepository().findByKey("Acct Last Sync Time Accounts");
        if (acctLastSync != null)
            logicSysProperties.deleteSysProperty(acctLastSync.getId());

        clearQboTokens();
    }

    private void clearQboTokens() {
        logicSysProperties.setProperty("QboCompanyId", "None"); // todo add the rest of these & move into an enum again
        logicSysProperties.setProperty("QboAccessToken", "None");
        logicSysProperties.setProperty("QboRefreshToken", "None");
    }

    @FbTransactional
    public void updateIntegratedCompanyName() throws FBException {
        String integratedCompanyName = "";
        switch (AccountingTypeConst.getConst(PropertyUtil.getAccountingType())) {
            case QBO:
                integratedCompanyName = logicQbo.getCompanyName();
                break;
            case XERO:
                integratedCompanyName = logicXero.getCompanyName();
                break;
            default:
                break;
        }
        if (!Util.isEmpty(integratedCompanyName)) {
            logicSysProperties.setProperty(SystemPropertyConst.ACCOUNTING_COMPANY.getName(), integratedCompanyName);
        }
    }

    @FbTransactional
    public void changeAccountingInfo(boolean createAccounts, Map<String, String> accountingInfo, boolean useOpenQuickBooksFile) throws FBException {
        // Ensure all information necessary for integration is provided if using a QBWC company file
        if (AccountingTypeConst.QUICK_BOOKS.isIntegrated() && !useOpenQuickBooksFile && Util.isEmpty(accountingFilename)) {
            throw new FBException("Accounting configuration is not valid.");
        }

        setSysProperties(SystemPropertyConst.ACCOUNTING_TYPE.getName(), accountingSysType);
        SysPropertyFpo orgAcctFilename = getSysPropertyRepository().findByKey(PropertyConst.ACCOUNTING_FILENAME.getName());
        // The file name property is only rewritten when it changed.
        if (orgAcctFilename == null || !accountingFilename.equals(orgAcctFilename.getSysValue())) {
            setSysProperties(PropertyConst.ACCOUNTING_FILENAME.getName(), accountingFilename);
        }
        // Now update the properties in the internal database
        List<Integer> asAccountIdList = getDefaultProperties();
        setSysProperties(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNTING_USE_DEFAULT_ACCOUNTS.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNTING_USE_DEFAULT_ACCOUNTS.getName()));

        if (!createAccounts) {
            mapDefaultAccounts(accountingInfo);

            List<Integer> newSettings = getDefaultAccountSettingsFromInfo(accountingInfo);
            List<Integer> deletedAccounts = new ArrayList<>();
            List<Integer> newAccounts = new ArrayList<>();

            // Accounts that stopped being defaults get the default note removed and new defaults
            // get it added in the accounting system.
            for (Integer old : asAccountIdList) {
                if (old > 0 && !newSettings.contains(old)) {
                    deletedAccounts.add(old);
                }
            }

            for (Integer newId : newSettings) {
                if (!asAccountIdList.contains(newId)) {
                    newAccounts.add(newId);
                }
            }

            // update the descriptions of the accounts that are no longer or newly default accounts
            connectToQuickBooks();
            for (Integer oldId : deletedAccounts) {
                AsAccountFpo asAccountFpo = getAsAccountRepository().findById(oldId);
                qbDriver.modifyAccount(asAccountFpo, "DO NOT MODIFY WITHOUT CHANGING FROM DEFAULT IN FISHBOWL INVENTORY.", false);
            }
            for (Integer newID : newAccounts) {
                AsAccountFpo asAccountFpo = getAsAccountRepository().findById(newID);
                qbDriver.modifyAccount(asAccountFpo, "DO NOT MODIFY WITHOUT CHANGING FROM DEFAULT IN FISHBOWL INVENTORY.", true);
            }
        }
        setSysProperties(SystemPropertyConst.ACCOUNTING_MAP_CUSTOMERS.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNTING_MAP_CUSTOMERS.getName()));
        loadData();

        if (!initializeQuickBooksDriver(useOpenQuickBooksFile)) {
            throw new FBException("The accounting module could not connect to accounting system.  The accounting system is not being updated.");
        }

        String errorMessage = qbDriver.nexusConnect();
        if (!Util.isEmpty(errorMessage)) {
            throw new FBException(errorMessage);
        }

        // When the open file is used, its name is stored and the use-current flag cleared so later
        // starts open the same file.
        if (useOpenQuickBooksFile) {
            accountingFilename = qbDriver.getCompanyFilename();
            setSysProperties(PropertyConst.ACCOUNTING_FILENAME.getName(), accountingFilename);
            setSysProperties(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName(), Boolean.FALSE.toString());
        }

        if (createAccounts) {
            createDefaultAccounts();
        }

        int inventoryAssetAccountID = SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getInt();
        int serviceAccountID = SystemPropertyConst.ACCOUNT_SERVICE_ID.getInt();
        int laborAccountID = SystemPropertyConst.ACCOUNT_LABOR_ID.getInt();
        int overheadAccountID = SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getInt();
        int nonInventoryAccountID = SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getInt();
        int internalUseAccountID = SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getInt();
        int capitalEquipmentAccountID = SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getInt();

        int salesRetailAccountID = SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getInt();
        int discountIncomeAccountID = SystemPropertyConst.ACCOUNT_DISCOUNT_INCOME_ID.getInt();
        int discountExpenseAccountID = SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getInt();
        int miscExpenseAccountID = SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getInt();

        int shippingIncomeAccountID = SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getInt();
        int shippingExpenseAccountID = SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getInt();

        // Now ensure that the required account are present
        AsAccountFpo[] asAccountFpos = new AsAccountFpo[]{getAsAccountRepository().findById(inventoryAssetAccountID),
                getAsAccountRepository().findById(serviceAccountID),
                getAsAccountRepository().findById(laborAccountID),
                getAsAccountRepository().findById(overheadAccountID),
                getAsAccountRepository().findById(nonInventoryAccountID),
                getAsAccountRepository().findById(internalUseAccountID),
                getAsAccountRepository().findById(capitalEquipmentAccountID),
                getAsAccountRepository().findById(salesRetailAccountID),
                getAsAccountRepository().findById(discountIncomeAccountID),
                getAsAccountRepository().findById(discountExpenseAccountID),
                getAsAccountRepository().findById(miscExpenseAccountID),
                getAsAccountRepository().findById(shippingIncomeAccountID),
                getAsAccountRepository().findById(shippingExpenseAccountID)};
        // Any default account missing after the change fails the whole update.
        for (AsAccountFpo asAccountFpo : asAccountFpos) {
            if (asAccountFpo == null) {
                throw new FBException("An expected account was empty or null.");
            }
        }
    }

    @FbReadOnlyTransactional
    public boolean loadData() {
        SysPropertyFpo accountingTypeProperty = getSysPropertyRepository().findByKey(SystemPropertyConst.ACCOUNTING_TYPE.getName());
        SysPropertyFpo filenameProperty = getSysPropertyRepository().findByKey(PropertyConst.ACCOUNTING_FILENAME.getName());
        SysPropertyFpo useCurrentASFileProperty = getSysPropertyRepository().findByKey(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName());
        boolean useCurrentASFile = useCurrentASFileProperty != null && Boolean.parseBoolean(useCurrentASFileProperty.getSysValue());

        if (accountingTypeProperty != null) {
            accountingSysType = accountingTypeProperty.getSysValue();
        } else {
            accountingSysType = AccountingTypeConst.NONE.toString();
        }
        // With the current file in use, the stored file name is ignored and the filename field is
        // left unchanged.
        if (!useCurrentASFile) {
            if (filenameProperty != null) {
                accountingFilename = filenameProperty.getSysValue();
            } else {
                accountingFilename = "";
            }
        }
        initializeQuickBooksDriver(useCurrentASFile);
        return useCurrentASFile;
    }

    public boolean initializeQuickBooksDriver(boolean useCurrentASFile) {
        // initialize the class variables qbDriver, qbImport, qbExport;
        if (AccountingTypeConst.QUICK_BOOKS != AccountingTypeConst.getConst(accountingSysType)) {
            LogicAccounting.qbDriver = null;
            return true;
        }
        QuickBooksDriver qbDriver = new QuickBooksDriver();
        if (!useCurrentASFile) {
            qbDriver.setCompanyFilename(accountingFilename);
        }
        LogicAccounting.qbDriver = qbDriver;
        LogicAccounting.qbImport = qbDriver.getImportDriver();
        LogicAccounting.qbExport = qbDriver.getExportDriver();
        return true;
    }

    private List<Integer> getDefaultAccountSettingsFromInfo(Map<String, String> accountingInfo) {
        List<Integer> ids = new ArrayList<>();
        for (String name : AccountingModule.AS_ACCOUNT_IDS) {
            // Every id named in AS_ACCOUNT_IDS must be present and numeric in the info map or
            // parseInt throws.
            ids.add(Integer.parseInt(accountingInfo.get(name)));
        }
        return ids;
    }

    private void createDefaultAccounts() throws FBException {
        for (Map.Entry<String, String> entry : defaultAccountsAndTypes.entrySet()) {
            String accountName = entry.getKey();
            String accountTypeKey = entry.getValue();
            AccountRet account = qbDriver.createAccount(accountName, "DO NOT MODIFY WITHOUT CHANGING FROM DEFAULT IN FISHBOWL INVENTORY. Account created by Fishbowl Inventory", accountTypeKey);

            AsAccountFpo asAccountFpo = getAsAccountRepository().findByName(accountName);
            if (asAccountFpo == null) {
                asAccountFpo = new AsAccountFpo();
                asAccountFpo.setName(accountName);
            }
            asAccountFpo.setActiveFlag(account.isActive());
            asAccountFpo.setDateCreated(QBUtil.qbDateTimeToDate(account.getListCore().getTimeCreated()));
            asAccountFpo.setTypeId(account.getAccountType().getID());
            asAccountFpo.setAccountingHash(account.getListCore().getEditSequence());
            asAccountFpo.setAccountingId(account.getListCore().getListID());
            asAccountFpo = getAsAccountRepository().save(asAccountFpo);

            logicSysProperties.setAccountingProperty(accountTypeKey, Integer.toString(asAccountFpo.getId()));
        }
    }

    private List<Integer> getDefaultProperties() {
        List<Integer> asAccounts = new ArrayList<>();
        for (String name : AccountingModule.AS_ACCOUNT_IDS) {
            // Integer.getInteger reads JVM system properties, not the database, giving -1 when
            // absent.
            asAccounts.add(Integer.getInteger(name, -1));
        }
        return asAccounts;
    }

    @FbTransactional
    public void mapDefaultAccounts(Map<String, String> accountingInfo) {
        setSysProperties(SystemPropertyConst.ACCOUNT_PAYABLE_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_PAYABLE_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_HOLDING_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_HOLDING_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_CUSTOMER_PREPAYMENT_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_CUSTOMER_PREPAYMENT_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_SERVICE_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_SERVICE_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_LABOR_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_LABOR_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_SALES_TAX_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_SALES_TAX_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_DISCOUNT_INCOME_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_DISCOUNT_INCOME_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_COGS_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_COGS_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName()));
        setSysProperties(SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName(), accountingInfo.get(SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName()));
    }

    private void setSysProperties(String key, String value) {
        // Empty values are skipped so a missing setting keeps its stored value.
        if (Util.isEmpty(value)) {
            return;
        }
        logicSysProperties.setAccountingProperty(key, value);
    }

    /**
     * This will reset the accounting settings back to whatever they were before the start of the connection if the
     * connection has failed.
     */
    public void resetAccounting() {
        accountingSysType = orgAccountingSysType;
        accountingFilename = orgAccountingFilename;
    }

    /**
     * This will reloading all of the items cache lists that are found on the integration wizard.
     * This list will need to be updated as new sections are added to the import for the quickbooks
     * integration and as other cache lists are optimized.
     */
    public void refreshCacheLists() {
        getDiscountModule().listDiscountBigRefresh();
        getTaxRateModule().listTaxRateBigRefresh();
        getTermsModule().listTermsBigRefresh();
        getQbClassModule().listQBClassBigRefresh();
        getUserModule().listUserBigRefresh();
        getAddressModule().listAddressBigRefresh();
        getPartModule().listPartsBigRefresh();
        getProductModule().listProductsBigRefresh();
        getCustomerModule().listCustomersBigRefresh();
        getVendorModule().listVendorsBigRefresh();
        getCurrencyModule().listCurrencyBigRefresh();
        getUomModule().listUomBigRefresh();
    }

    /**
     * To create an AccountFBData object from a AsAccountFpo
     * @param asAccountFpo Its the object used to fill in the AccountFBData object
     * @return  accountFBData
     */
    public static AccountFBData getAccountFBDataFromASAcctFPO(AsAccountFpo asAccountFpo){

        return new AccountFBDataImpl(  asAccountFpo.getName(), asAccountFpo.getId(),
                ASAccountTypeConst.getConstant(asAccountFpo.getTypeId()), asAccountFpo.isActiveFlag(),
                asAccountFpo.getAccountNumber(), asAccountFpo.getAccountingId() );
    }

    /**
     * To check if you have an integration set up or not.
     * @return true if QuickBooks, Xero or QBO is integrated
     */
    public static boolean isAccountingSystemDefined() {
        return qbDriver != null || AccountingTypeConst.XERO.isIntegrated() || AccountingTypeConst.QBO.isIntegrated();
    }
}
