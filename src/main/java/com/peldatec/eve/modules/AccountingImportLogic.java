/*
 * Pulls records from a connected accounting system into the local inventory database and
 * reconciles them with records that already exist. importAccountingItems is the entry point. It
 * checks that an integration is configured, connects, and syncs accounts. It then runs each
 * requested import in a fixed order: company data, payment terms and users, classes, currencies,
 * vendors, tax rates, customers, then items with their units, BOMs and kits, then sales orders,
 * invoices and purchase orders. Later steps can therefore find the vendors, customers, parts,
 * classes and tax rates saved by earlier ones. Data arrives in batches through the static importer
 * held by LogicAccounting, and most steps commit per record, so one bad record is rolled back and
 * reported without undoing the rest. Problems are gathered as text, and one combined message is
 * put on the response at the end; progress goes to the static ImportExportCounter.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.accounting.OneToManyWrapper;
import com.peldatec.common.data.accounting.SyncManager;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.acctdriver.CompanyInfo;
import com.peldatec.eve.modules.acctdriver.FBAccountingException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounting.LogicQbClass;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.eve.modules.logic.integration.LogicQuickBooks;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.eve.modules.logic.manufacturing.LogicBom;
import com.peldatec.eve.modules.logic.misc.LogicSettings;
import com.peldatec.eve.modules.logic.purchasing.LogicPurchaseOrder;
import com.peldatec.eve.modules.logic.sales.LogicDiscount;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.eve.modules.logic.setup.LogicCurrency;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicUser;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.security.Password;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.accounts.AccountFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.custom.CustomDecimalFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.custom.CustomIntegerFpo;
import com.dortevia.fbdata.custom.CustomTimeStampFpo;
import com.dortevia.fbdata.custom.CustomVarCharFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.part.PartReorderFpo;
import com.dortevia.fbdata.product.KitItemFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.CarrierSearchImpl;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.setup.UserGroupFpo;
import com.dortevia.fbdata.setup.UserGroupRelationFpo;
import com.dortevia.fbdata.setup.UserToLgFpo;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.shipping.FobPointFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.UOMImpl;
import com.dortevia.fbo.impl.part.PartImpl;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.impl.wo.BOMItemImpl;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.qbfc.jibx.AddressData;
import com.dortevia.qbfc.jibx.OrderLineRet;
import com.dortevia.qbfc.jibx.PurchaseOrderLineGroupRet;
import com.dortevia.qbfc.jibx.PurchaseOrderLineRet;
import com.dortevia.qbfc.jibx.PurchaseOrderRet;
import com.dortevia.qbfc.jibx.SalesOrderLineGroupRet;
import com.dortevia.qbfc.jibx.SalesOrderLineRet;
import com.dortevia.qbfc.jibx.SalesOrderRet;
import com.dortevia.qbfc.jibx.ShipAddress;
import com.dortevia.qbfc.jibx.inventory.BaseUnit;
import com.dortevia.qbfc.jibx.inventory.RelatedUnit;
import com.dortevia.qbfc.jibx.inventory.UnitOfMeasureSetRet;
import com.dortevia.qbfc.jibx.invoice.InvoiceLineGroupRet;
import com.dortevia.qbfc.jibx.invoice.InvoiceLineRet;
import com.dortevia.qbfc.jibx.invoice.InvoiceRet;
import com.dortevia.qbfc.jibx.txn.TxnFieldsCore;
import com.dortevia.qbfc.jibx.txn.TxnLineCore;
import com.dortevia.qbfc.jibx.txn.TxnLineGroupCoreRet;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.AccountingImportTypes;
import com.dortevia.sdk.constants.AccountingTypeConst;
import com.dortevia.sdk.constants.CountryConst;
import com.dortevia.sdk.constants.ItemAdjustTypeConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.accounts.VendorStatusConst;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.dortevia.sdk.constants.setup.CurrencySymbolConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jakarta.persistence.PersistenceException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.exception.DataException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring service whose repository getters, getAccountingModule and getTransactionRepository are
 * inherited rather than declared here. The injected Logic* collaborators do the order, part, BOM,
 * location and currency work. Connection state such as qbDriver, qbImport and the
 * currentlyImporting flag lives in static fields of LogicAccounting, which every import step
 * reads.
 */
@Service
public class AccountingImportLogic extends ImplController implements AccountingConst {

    private static final Logger LOGGER = FBLogger.getLogger(AccountingImportLogic.class);

    /**
     * Used by saveCurrencies to persist new or re-rated currencies. Unlike the other collaborators
     * it has a public setter, so it can be replaced after injection.
     */
    @Autowired
    private LogicCurrency logicCurrency;
    @Autowired
    private LogicUser logicUser;
    @Autowired
    private LogicSalesOrder logicSalesOrder;
    /**
     * Records an average cost for parts that are saved without any on-hand quantity being
     * imported; see the end of saveItems.
     */
    @Autowired
    private CostManager costManager;

    /**
     * Turns the location id passed down from importAccountingItems into the location set on new
     * inventory tags.
     */
    @Autowired
    private ObjectManager objectManager;
    @Autowired
    private LogicAccounting logicAccounting;
    @Autowired
    private LogicPurchaseOrder logicPurchaseOrder;
    @Autowired
    private LogicLocationGroup logicLocationGroup;
    /**
     * Resolves parent class ids by name and saves classes for saveClasses.
     */
    @Autowired
    private LogicQbClass logicQbClass;
    @Autowired
    private LogicPart logicPart;
    /**
     * Adds the on-hand inventory tags created when item quantities are imported.
     */
    @Autowired
    private LogicInventory logicInventory;
    /**
     * Saves the BOMs that importInventoryAssemblies builds after the assembly parts exist.
     */
    @Autowired
    private LogicBom logicBom;

    private LogicCurrency getLogicCurrency() {
        return logicCurrency;
    }

    public void setLogicCurrency(LogicCurrency logicCurrency) {
        this.logicCurrency = logicCurrency;
    }

    private LogicUser getLogicUser() {
        return logicUser;
    }

    private CostManager getCostManager() {
        return (costManager);
    }
    private ObjectManager getObjectManager() { return (objectManager); }

    /**
     * Runs the whole import. imports maps each requested type to an integer: a number of days for
     * SalesOrders, Invoices and PurchaseOrders, and a location id for InventoryQuantities; for
     * every other type only the presence of the key matters. A missing integration or a failed
     * connection throws before anything is imported. Failures inside a requested step are caught,
     * collected and reported on response after all steps ran. The annotation asks for rollback on
     * any escaping exception, while most steps also call commit on the transaction repository
     * themselves after each record.
     */
    @Transactional(rollbackFor = Exception.class)
    public void importAccountingItems(AccountingModule accountingModule, Map<AccountingImportTypes, Integer> imports, EVEvent response) throws FbiException {

        // Fails fast with ACCOUNTING_NOT_DEFINED; the helper has already put a user-facing
        // explanation on response.
        if (!isAccountingSystemDefined(accountingModule, response)) {
            throw new FbiException(FbiMessage.ACCOUNTING_NOT_DEFINED);
        }
        // Resets the shared static error buffer. When a step fails with
        // ACCOUNTING_CONNECTION_FAILED or ACCOUNTING_CONNECTION_NULL_RESULT, the catch blocks
        // below append this buffer instead of the exception's own message.
        AccountingModule.errorMessage = new StringBuilder();
        StringBuilder errMsgs = new StringBuilder();
        try {
            // A failed multi-currency feature check is rethrown as ACCOUNTING_CONNECTION_FAILED
            // carrying the check's message, before any connection is opened.
            LogicQuickBooks.doMultiCurrencyFeaturesMatch();
        } catch (FBException e) {
            throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_FAILED, e.getMessage());
        }
        if (!accountingModule.connectToQuickBooks()) {
            throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_FAILED);
        }
        // Resets the driver cache before a new run. The UOM map that importUoms fills and the item
        // imports read comes from this cache, so the reset has to happen before items are
        // imported.
        LogicAccounting.qbDriver.getQBCache().reset();
        SyncManager syncManager = new SyncManager(accountingModule, LogicAccounting.qbDriver);
        // Static flag that stays set for the whole import; the finally block clears it together
        // with the connection flag and the progress counters, however the try is left.
        LogicAccounting.currentlyImporting = true;
        try {
            // Connecting again inside the try means a failure here still passes through the
            // finally block and clears the importing flag.
            if (!accountingModule.connectToQuickBooks()) {
                throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_FAILED);
            }
            // Accounts are synced on every run; only the presence of the Accounts key is passed to
            // syncAccounts. A failed sync aborts the whole import, unlike the per-type failures
            // below, which are only collected.
            boolean importAccounts = imports.containsKey(AccountingImportTypes.Accounts);
            if (!syncManager.syncAccounts(importAccounts)) {
                throw new FbiException(FbiMessage.ACCOUNTING_SYNC_ERROR, syncManager.getErrorMessage());
            }
            // Reloads the module's account list after the sync, before the steps that follow.
            accountingModule.listAccountBigRefresh();
            ImportExportCounter.setDone(ImportExportCounter.ImportType.ACCOUNTS);
            // Company information, payment terms and users each have their own try, so one failing
            // does not stop the others. The same catch pattern repeats for every later step.
            if (imports.containsKey(AccountingImportTypes.CompanyInformation)) {
                try {
                    // Ship methods share this try with the company record, so they are imported
                    // only if importCompany did not throw.
                    importCompany(accountingModule);
                    importShipMethods();
                } catch (FbiException se) {
                    // Connection errors carry their detail in the static buffer; any other
                    // FbiException, such as the GENERAL ones the save helpers build from their
                    // per-record failures, contributes its own message.
                    switch (se.getFbiMessage()) {
                        case ACCOUNTING_CONNECTION_FAILED:
                        case ACCOUNTING_CONNECTION_NULL_RESULT: {
                            errMsgs.append("\n").append(AccountingModule.errorMessage);
                            break;
                        }
                        default: {
                            errMsgs.append("\n").append(se.getMessage());
                        }
                    }
                }
                try {
                    importPaymentTerms();
                } catch (FbiException se) {
                    switch (se.getFbiMessage()) {
                        case ACCOUNTING_CONNECTION_FAILED:
                        case ACCOUNTING_CONNECTION_NULL_RESULT: {
                            errMsgs.append("\n").append(AccountingModule.errorMessage);
                            break;
                        }
                        default: {
                            errMsgs.append("\n").append(se.getMessage());
                        }
                    }
                }
                try {
                    importUsers(accountingModule);
                } catch (FbiException se) {
                    switch (se.getFbiMessage()) {
                        case ACCOUNTING_CONNECTION_FAILED:
                        case ACCOUNTING_CONNECTION_NULL_RESULT: {
                            errMsgs.append("\n").append(AccountingModule.errorMessage);
                            break;
                        }
                        default: {
                            errMsgs.append("\n").append(se.getMessage());
                        }
                    }
                }
            }
            // Each stage is marked done whether or not it was requested, so the counter passes
            // through every stage in the same order.
            ImportExportCounter.setDone(ImportExportCounter.ImportType.COMPANY);
            if (imports.containsKey(AccountingImportTypes.Classes)) {
                try {
                    importClasses();
                } catch (FbiException se) {
                    switch (se.getFbiMessage()) {
                        case ACCOUNTING_CONNECTION_FAILED:
                        case ACCOUNTING_CONNECTION_NULL_RESULT: {
                            errMsgs.append("\n").append(AccountingModule.errorMessage);
                            break;
                        }
                        default: {
                            errMsgs.append("\n").append(se.getMessage());
                        }
                    }
                }
            }
            ImportExportCounter.setDone(ImportExportCounter.ImportType.CLASSES);
            // true lets existing currencies take new rates. The vendor and customer steps call the
            // same import with false, so only new currencies are added there.
            if (imports.containsKey(AccountingImportTypes.Currencies)) {
                try {
                    importCurrencies(true);
                } catch (FbiException se) {
                    switch (se.getFbiMessage()) {
                        case ACCOUNTING_CONNECTION_FAILED:
                        case ACCOUNTING_CONNECTION_NULL_RESULT: {
                            errMsgs.append("\n").append(AccountingModule.errorMessage);
                            break;
                        }
                        default: {
                            errMsgs.append("\n").append(se.getMessage());
                        }
                    }
                } catch (FBAccountingException e) {
                    errMsgs.append("\n").append(e.getMessage());
                    handleException(errMsgs, e);
                }
            }
            ImportExportCounter.setDone(ImportExportCounter.ImportType.CURRENCIES);

            if (imports.containsKey(AccountingImportTypes.Vendors)) {
                try {
                    importVendors();
                } catch (FbiException se) {
                    switch (se.getFbiMessage()) {
                        case ACCOUNTING_CONNECTION_FAILED:
                        case ACCOUNTING_CONNECTION_NULL_RESULT: {
                            errMsgs.append("\n").append(AccountingModule.errorMessage);
                            break;
                        }
                        default: {
                            errMsgs.append("\n").append(se.getMessage());
                        }
                    }
                } catch (FBAccountingException e) {
                    errMsgs.append("\n").append(e.getMessage());
                    handleException(errMsgs, e);
                }
            }
            ImportExportCounter.setDone(ImportExportCounter.ImportType.VENDORS);
            // Tax rates are imported with items but ahead of customers and orders. The order
            // imports look rates up by name, and each rate links to a tax agency vendor, which the
            // vendor step has already saved.
            if (imports.containsKey(AccountingImportTypes.Items)) {
                try {
                    importSalesTaxRate();
                } catch (FbiException se) {
                    switch (se.getFbiMessage()) {
                        case ACCOUNTING_CONNECTION_FAILED:
                        case ACCOUNTING_CONNECTION_NULL_RESULT: {
                            errMsgs.append("\n").append(AccountingModule.errorMessage);
                            break;
                        }
                        default: {
                            errMsgs.append("\n").append(se.getMessage());
                        }
                    }
                }
            }
            // Jobs are imported only together with customers. An FBAccountingException here is
            // logged, the open transaction is rolled back, and its user message is reported
            // instead of the technical one.
            if (imports.containsKey(AccountingImportTypes.Customers)) {
                try {
                    importCustomers(imports.containsKey(AccountingImportTypes.Jobs));
                } catch (FbiException e) {
                    errMsgs.append("\n").append(e.getMessage());
                } catch (FBAccountingException e) {
                    LOGGER.log(Level.ERROR, e.getMessage(), e);
                    getTransactionRepository().rollback();
                    errMsgs.append("\n").append(e.getUserMessage());
                }
            }
            ImportExportCounter.setDone(ImportExportCounter.ImportType.CUSTOMERS);

            if (imports.containsKey(AccountingImportTypes.Items)) {
                try {
                    // The InventoryQuantities value is the location for on-hand quantities.
                    // Without it the id becomes -1, and the third argument is false, so no
                    // quantities are imported and the location is not used.
                    Integer locationId = imports.get(AccountingImportTypes.InventoryQuantities);
                    if (locationId == null) {
                        locationId = -1;
                    }
                    importItems(locationId, imports.containsKey(AccountingImportTypes.BillOfMaterials), imports.containsKey(AccountingImportTypes.InventoryQuantities));
                } catch (FbiException se) {
                    errMsgs.append("\n").append(se.getMessage());
                }
            }
            ImportExportCounter.setDone(ImportExportCounter.ImportType.BOM);
            ImportExportCounter.setDone(ImportExportCounter.ImportType.PARTS);
            // Refreshes the cache lists after items and before the order imports, which find
            // products, parts, tax rates and discounts through static lookups.
            logicAccounting.refreshCacheLists();

            if (imports.containsKey(AccountingImportTypes.SalesOrders)) {
                try {
                    importSalesOrders(imports.get(AccountingImportTypes.SalesOrders));
                } catch (FbiException e) {
                    errMsgs.append("\n").append(e.getMessage());
                }
            }
            ImportExportCounter.setDone(ImportExportCounter.ImportType.SALES_ORDERS);

            if (imports.containsKey(AccountingImportTypes.Invoices)) {
                importInvoices(imports.get(AccountingImportTypes.Invoices));
            }
            ImportExportCounter.setDone(ImportExportCounter.ImportType.INVOICES);

            if (imports.containsKey(AccountingImportTypes.PurchaseOrders)) {
                try {
                    importPurchaseOrders(imports.get(AccountingImportTypes.PurchaseOrders));
                } catch (FbiException e) {
                    LOGGER.error(e.getMessage(), e);
                    errMsgs.append("\n").append(e.getMessage());
                }
            }
            ImportExportCounter.setDone(ImportExportCounter.ImportType.PURCHASE_ORDERS);
        } finally {
            // Runs on success and on any exception, so a failed import never leaves the importing
            // flag or the counters stuck.
            LogicAccounting.currentlyImporting = false;
            LogicAccounting.accountingConnectionFlag = null;
            ImportExportCounter.setAllImportingDone();
        }
        // The combined message is set only if some step reported a problem; the trailing sentence
        // tells the user that the remaining records were still imported.
        if (!errMsgs.toString().isEmpty()) {
            accountingModule.setError(response, errMsgs.toString() + "\n\nFishbowl has tried to import everything that it can.");
        }
    }

    /**
     * Imports open purchase orders; days is handed to the importer to choose which orders to
     * fetch. All batches are read first, then each order is converted, saved and given a memo.
     * Per-order problems are appended to one buffer and thrown together as a GENERAL exception
     * after the loop, so the orders already saved stay saved.
     */
    private void importPurchaseOrders(int days) throws FbiException {
        StringBuilder errorMessage = new StringBuilder();
        List<PurchaseOrderRet> purchaseOrderRetList = new ArrayList<PurchaseOrderRet>();
        // initGetItems resets the importer's batch iteration, and hasMoreIter then drives the
        // paging. A null batch means the connection returned nothing, which aborts the step before
        // any order is saved.
        LogicAccounting.qbImport.initGetItems();
        while (LogicAccounting.qbImport.hasMoreIter()) {
            List<PurchaseOrderRet> purchaseOrderList = LogicAccounting.qbImport.getPurchaseOrders(days);
            if (purchaseOrderList == null) {
                throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
            }
            purchaseOrderRetList.addAll(purchaseOrderList);
        }
        for (PurchaseOrderRet purchaseOrderRet : purchaseOrderRetList) {
            // Orders that are fully received or closed by hand need no further work and are not
            // imported.
            if (purchaseOrderRet.isFullyReceived() || purchaseOrderRet.isManuallyClosed()) {
                continue;
            }
            String qbOrderNumber = purchaseOrderRet.getRefNumber();
            // A number already used locally makes isNumUnique return false, so an order imported
            // in an earlier run is skipped rather than duplicated, and re-running the import is
            // harmless.
            if (qbOrderNumber == null || !getPoRepository().isNumUnique(-1, qbOrderNumber)) {
                // Po with FishBowl already or no Purchase Order in QB
                continue;
            }

            if (purchaseOrderRet.getVendorRef() == null) {
                errorMessage.append("QuickBooks purchase order ")
                        .append(qbOrderNumber)
                        .append(" does not have a vendor.\n");
                continue;
            }

            String vendorName = purchaseOrderRet.getVendorRef().getFullName();
            // Vendors are matched by full name, so the vendor import must have run, in this or an
            // earlier run, for the order to be accepted.
            VendorFpo vendorFpo = getVendorRepository().findByName(vendorName);
            if (vendorFpo == null) {
                errorMessage.append("The vendor (")
                        .append(vendorName)
                        .append(") for QuickBooks purchase order ")
                        .append(qbOrderNumber)
                        .append(" is not in Fishbowl.\n");
                continue;
            }

            // The new PO is built in memory only; nothing is stored until updatePo near the end of
            // the loop.
            PO po = logicPurchaseOrder.createNewPO();
            po.setNumber(qbOrderNumber);
            logicPurchaseOrder.setVendor(po, vendorFpo.getId());

            // Class, FOB point, payment terms and currency are all matched by name; an unmatched
            // name just leaves that field unset instead of failing the order.
            if (purchaseOrderRet.getClassRef() != null) {
                String className = purchaseOrderRet.getClassRef().getFullName();
                QbClassFpo qbClassFpo = getQbClassRepository().findByName(className);
                if (qbClassFpo != null) {
                    po.setQbClassID(qbClassFpo.getId());
                }
            }

            // Checked after the vendor and class were set, but because the PO is not saved yet,
            // skipping here leaves nothing behind.
            if (purchaseOrderRet.getVendorAddress() == null) {
                errorMessage.append("QuickBooks purchase order ")
                        .append(qbOrderNumber)
                        .append(" does not have a vendor address.\n");
                continue;
            }

            AddressFpo vendorAddress = createAddress(vendorName, purchaseOrderRet.getVendorAddress());
            po.setVendorAddress(vendorAddress, vendorName);

            AddressData shipAddress = purchaseOrderRet.getShipAddress();
            // The ship-to side is labelled with the user name of the person running the import.
            SysUserFpo currentUser = CacheListType.USER.getFbData(getAccountingModule().getUserID());

            if (shipAddress == null) {
                // ship to = bill to
                po.setCustomerAddress(vendorAddress, currentUser.getUserName());
            } else {
                po.setCustomerAddress(createAddress(vendorName, shipAddress), currentUser.getUserName());
            }

            if (!Util.isEmpty(purchaseOrderRet.getFOB())) {
                FobPointFpo fobPointFpo = LogicSettings.getFobPoint(purchaseOrderRet.getFOB());
                if (fobPointFpo != null) {
                    po.getPoFpo().setFobPointId(fobPointFpo.getId());
                }
            }
            if (purchaseOrderRet.getTermsRef() != null) {
                PaymentTermsFpo paymentTermsFpo = PaymentTermsModule.getPaymentTerms(purchaseOrderRet.getTermsRef().getFullName());
                if (paymentTermsFpo != null) {
                    po.getPoFpo().setPaymentTermsId(paymentTermsFpo.getId());
                }
            }
            // A missing expected date, or one that does not parse, falls back to the current date.
            if (purchaseOrderRet.getExpectedDate() != null) {
                try {
                    po.getPoFpo().setDateFirstShip(Util.parse(purchaseOrderRet.getExpectedDate().getExpectedDate(), Calendar.DAY_OF_MONTH));
                } catch (ParseException ignore) {
                    po.getPoFpo().setDateFirstShip(new Date());
                }
            } else {
                po.getPoFpo().setDateFirstShip(new Date());
            }
            // Currency is applied only when AccountingModule.isAu() is false, multi-currency is
            // on, and the order currency matches a local currency by name. The exchange rate is
            // set here, before the lines are parsed, because parsePoItemRet multiplies each line
            // amount by it.
            if (!AccountingModule.isAu() && CurrencyModule.isMultiCurrency() && purchaseOrderRet.getCurrencyRef() != null) {
                String currencyName = purchaseOrderRet.getCurrencyRef().getFullName();
                CurrencyFpo currency = LogicCurrency.getCurrency(currencyName);
                if (currency != null) {
                    po.setCurrencyId(currency.getId());
                    po.setCurrencyRate(purchaseOrderRet.getExchangeRate());
                }
            }
            // An unknown or missing ship method falls back to carrier id 1.
            if (purchaseOrderRet.getShipMethodRef() != null) {
                String carrierName = purchaseOrderRet.getShipMethodRef().getFullName();
                CarrierSearch carrier = CarrierModule.getCarrier(carrierName);
                if (carrier != null) {
                    po.getPoFpo().setCarrierId(carrier.getId());
                } else {
                    po.getPoFpo().setCarrierId(1);
                }
            } else {
                po.getPoFpo().setCarrierId(1);
            }
            // The try wraps the whole line loop, so the first line that throws stops parsing that
            // order's remaining lines. Lines already added stay, and the order is still saved if
            // it has any.
            try {
                for (PurchaseOrderRet.Choice choice : purchaseOrderRet.getChoiceList()) {
                    PurchaseOrderLineRet purchaseOrderLineRet = choice.getPurchaseOrderLineRet();
                    if (purchaseOrderLineRet != null) {
                        parsePoItemRet(qbOrderNumber, po, purchaseOrderLineRet);
                    }

                    PurchaseOrderLineGroupRet purchaseOrderLineGroupRet = choice.getPurchaseOrderLineGroupRet();
                    if (purchaseOrderLineGroupRet != null) {
                        // A line group becomes a MISC_PURCHASE header line carrying the group
                        // name, description and quantity (1 if none is given). Its member lines
                        // follow as ordinary lines; no parent link is set between them.
                        TxnLineGroupCoreRet kitHeaderRet = purchaseOrderLineGroupRet.getTxnLineGroupCoreRet();
                        POItem kitHeaderItem = po.createPOItem();
                        kitHeaderItem.setType(POItemTypeConst.MISC_PURCHASE);
                        kitHeaderItem.getPoItemFPO().setPartNum(kitHeaderRet.getItemGroupRef().getFullName());
                        kitHeaderItem.getPoItemFPO().setVendorPartNum(kitHeaderRet.getItemGroupRef().getFullName());
                        kitHeaderItem.getPoItemFPO().setDescription(kitHeaderRet.getDesc());
                        Quantity itemQuantity = parseItemQuantity(kitHeaderRet.getQuantity());
                        kitHeaderItem.setQuantity(itemQuantity);
                        if (kitHeaderRet.getUnitOfMeasure() != null) {
                            UOM uom = UOMUtil.getUom(kitHeaderRet.getUnitOfMeasure(), false);
                            kitHeaderItem.setUOM(uom);
                        }

                        po.addItem(kitHeaderItem);
                        for (PurchaseOrderLineRet kitItemRet : purchaseOrderLineGroupRet.getPurchaseOrderLineRetList()) {
                            parsePoItemRet(qbOrderNumber, po, kitItemRet);
                        }
                    }
                }
            } catch (FbiException e) {
                errorMessage.append(e.getMessage());
                // print all messages to the user, but keep trying to import purchase orders
            }
            // An order whose lines were all dropped, for example subtotal lines or lines without
            // an item, is not saved.
            if (po.getPoItemCount() == 0) {
                continue;
            }
            try {
                // A failed save is reported with the order number and the loop moves on; the memo
                // and progress count are only added for saved orders.
                logicPurchaseOrder.updatePo(po, false);
            } catch (FBException e) {
                errorMessage.append("Unable to save purchase order ")
                        .append(qbOrderNumber)
                        .append(".\n")
                        .append(e.getMessage())
                        .append("\n");
                continue;
            }
            // The memo is written only after updatePo, so the new PO id is available.
            createOrderImportMemo(qbOrderNumber, po.getID(), "purchase order", RecordTypeConst.PO);

            ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.PURCHASE_ORDERS);
        }

        if (!Util.isEmpty(errorMessage)) {
            throw new FbiException(FbiMessage.GENERAL, errorMessage.toString());
        }
    }

    private Quantity parseItemQuantity(com.dortevia.qbfc.jibx.Quantity itemQty) {
        if (itemQty != null) {
            if (itemQty.getQuantity() != null) {
                return new Quantity(itemQty.getQuantity());
            }
        }
        return Quantity.ONE;
    }

    private void parsePoItemRet(String qbOrderNumber, PO po, PurchaseOrderLineRet purchaseOrderLineRet) throws FbiException {
        POItem poItem = po.createPOItem();

        // The UOM is looked up by the name on the line and only its id is kept.
        if (purchaseOrderLineRet.getUnitOfMeasure() != null) {
            UOM uom = UOMUtil.getUom(purchaseOrderLineRet.getUnitOfMeasure(), false);
            poItem.setUomId(uom.getUomId());
        }

        // Quantity is set before the item checks, but lines returned early below are never added
        // to the order.
        Quantity itemQuantity = parseItemQuantity(purchaseOrderLineRet.getQuantity());
        poItem.setQuantity(itemQuantity);

        // Lines without an item reference are dropped without any error.
        if (purchaseOrderLineRet.getItemRef() == null) {
            return;
        }

        // Only the last segment of the item's full name is used as the part number. Any name
        // containing SUBTOTAL, in any case, is dropped, since it is not a part.
        String partNum = parseItemName(purchaseOrderLineRet.getItemRef().getFullName());
        if (partNum.toUpperCase(Locale.US).contains("SUBTOTAL")) {
            return;
        }

        // A part that cannot be found throws GENERAL; the caller's catch then stops parsing the
        // rest of this order.
        PartSearchImpl part = LogicPart.getPart(partNum);
        if (part == null) {
            throw new FbiException(FbiMessage.GENERAL, "Unable to import QuickBooks purchase order " + qbOrderNumber + ". Item not found: " + partNum + "\n");
        }

        // Line tax is set only for international editions: the tax code is matched by name, and
        // tax id 1 is used when the code is missing or unknown.
        if (AccountingModule.isInternational()) {
            if (purchaseOrderLineRet.getSalesTaxCodeRef() != null) {
                String taxName = purchaseOrderLineRet.getSalesTaxCodeRef().getFullName();
                TaxRateSearch taxRate = LogicTaxRate.getTaxRateSearch(taxName);
                if (taxRate != null) {
                    poItem.setTaxRate(taxRate);
                } else {
                    poItem.setTaxRate(CacheListType.TAX.getFbData(1));
                }
            } else {
                poItem.setTaxRate(CacheListType.TAX.getFbData(1));
            }
        }
        // Both the part number and the vendor part number take the local part number.
        poItem.getPoItemFPO().setPartId(part.getId());
        poItem.getPoItemFPO().setPartNum(partNum);
        poItem.getPoItemFPO().setVendorPartNum(partNum);
        poItem.getPoItemFPO().setDescription(purchaseOrderLineRet.getDesc());

        // Unit cost is the line amount converted by the order's currency rate, divided by the
        // quantity. Example: amount 100.00 at rate 1.0 for 4 units gives a unit cost of 25.00; a
        // missing amount gives zero.
        Money totalPrice = Money.ZERO;
        if (purchaseOrderLineRet.getAmount() != null) {
            totalPrice = new Money(purchaseOrderLineRet.getAmount().getAmount());
            totalPrice = totalPrice.multiply(po.getCurrencyRate());
        }

        // A zero quantity is replaced by 1 and no unit cost is set, which avoids dividing by zero.
        if (poItem.getQuantity().isZero()) {
            poItem.setQuantity(Quantity.ONE);
        } else {
            poItem.getPoItemFPO().setUnitCost(totalPrice.divide(poItem.getQuantity().doubleValue()));
        }

        if (purchaseOrderLineRet.getClassRef() != null) {
            String className = purchaseOrderLineRet.getClassRef().getFullName();
            QbClassFpo qbClassFpo = getQbClassRepository().findByName(className);
            if (qbClassFpo != null) {
                poItem.getPoItemFPO().setQbClassId(qbClassFpo.getId());
            }
        }

        po.addItem(poItem);
    }

    /**
     * Imports unpaid invoices as local sales orders, using the same steps as importSalesOrders but
     * reading the fields directly from the invoice record. Invoices share the sales-order number
     * space, so an invoice whose number is already used by a local order is skipped. Per-invoice
     * problems are collected and thrown together after the loop.
     */
    private void importInvoices(int days) throws FbiException {
        StringBuilder errorMessage = new StringBuilder();
        List<InvoiceRet> invoiceRetList = new ArrayList<InvoiceRet>();
        LogicAccounting.qbImport.initGetItems();
        while (LogicAccounting.qbImport.hasMoreIter()) {
            List<InvoiceRet> invoiceList = LogicAccounting.qbImport.getInvoices(days);
            if (invoiceList == null) {
                throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
            }
            invoiceRetList.addAll(invoiceList);
        }
        for (InvoiceRet invoiceRet : invoiceRetList) {
            if (invoiceRet.isPaid()) {
                continue;
            }
            String qbOrderNumber = invoiceRet.getRefNumber();
            // isSONumUnique returning false means the number is taken locally, usually by an
            // earlier import, so the invoice is not imported again.
            if (qbOrderNumber == null || !getSoRepository().isSONumUnique(-1, qbOrderNumber)) {
                // SO with FishBowl already or no Sales Order in QB
                continue;
            }

            if (invoiceRet.getCustomerRef() == null) {
                errorMessage.append("QuickBooks invoice ")
                        .append(qbOrderNumber)
                        .append(" does not have a customer.\n");
                continue;
            }

            String customerName = invoiceRet.getCustomerRef().getFullName();
            CustomerFpo customerFpo = getCustomerRepository().findByName(customerName);
            if (customerFpo == null) {
                errorMessage.append("The customer (")
                        .append(customerName)
                        .append(") for QuickBooks invoice ")
                        .append(qbOrderNumber)
                        .append(" is not in Fishbowl.\n");
                continue;
            }
            SO so = new SO(getAccountingModule(), false);

            so.setPriority(PriorityConst.NORMAL);
            so.getSoFpo().setNum(qbOrderNumber);
            // setCustomerId receives the customer's saved addresses; bill-to and ship-to are then
            // set from the invoice itself.
            List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(customerFpo.getAccountId());
            so.setCustomerId(customerFpo, false, addressList);

            if (invoiceRet.getClassRef() != null) {
                String className = invoiceRet.getClassRef().getFullName();
                QbClassFpo qbClassFpo = getQbClassRepository().findByName(className);
                if (qbClassFpo != null) {
                    so.setQbClassId(qbClassFpo.getId());
                }
            }

            // The customer name is passed so a first address line that only repeats the customer
            // name is left out of the street.
            AddressFpo billToAddress = createAddress(customerName, invoiceRet.getBillAddress());
            so.setBillTo(billToAddress);
            AddressData shipAddress = invoiceRet.getShipAddress();
            if (shipAddress == null) {
                // ship to = bill to
                so.setShipTo(billToAddress);
            } else {
                so.setShipTo(createAddress(customerName, shipAddress));
            }

            // Customer PO, FOB point and payment terms are copied only when present and, for FOB
            // and terms, only when a local record with that name exists.
            if (!Util.isEmpty(invoiceRet.getPONumber())) {
                so.getSoFpo().setCustomerPO(invoiceRet.getPONumber());
            }

            if (!Util.isEmpty(invoiceRet.getFOB())) {
                FobPointFpo fobPointFpo = LogicSettings.getFobPoint(invoiceRet.getFOB());
                if (fobPointFpo != null) {
                    so.getSoFpo().setFobPointId(fobPointFpo.getId());
                }
            }
            if (invoiceRet.getTermsRef() != null) {
                PaymentTermsFpo paymentTermsFpo = PaymentTermsModule.getPaymentTerms(invoiceRet.getTermsRef().getFullName());
                if (paymentTermsFpo != null) {
                    so.getSoFpo().setPaymentTermsId(paymentTermsFpo.getId());
                }
            }
            // The sales rep is matched to a local user by name; with no rep or no match, user id 1
            // becomes the salesman.
            if (invoiceRet.getSalesRepRef() != null) {
                SysUserFpo sysUser = LogicUser.getSysUser(invoiceRet.getSalesRepRef().getFullName());
                if (sysUser != null) {
                    so.setSalesman(sysUser);
                } else {
                    so.setSalesman(CacheListType.USER.getFbData(1));
                }
            } else {
                so.setSalesman(CacheListType.USER.getFbData(1));
            }
            // A missing ship date, or one that does not parse, falls back to the current date.
            if (invoiceRet.getShipDate() != null) {
                try {
                    so.getSoFpo().setDateFirstShip(Util.parse(invoiceRet.getShipDate(), Calendar.DAY_OF_MONTH));
                } catch (ParseException ignore) {
                    so.getSoFpo().setDateFirstShip(new Date());
                }
            } else {
                so.getSoFpo().setDateFirstShip(new Date());
            }
            // Same currency rule as for purchase orders. Here the exchange rate arrives as a
            // string and is parsed to a double before it is stored.
            if (!AccountingModule.isAu() && CurrencyModule.isMultiCurrency() && invoiceRet.getCurrencyRef() != null) {
                String currencyName = invoiceRet.getCurrencyRef().getFullName();
                CurrencyFpo currency = LogicCurrency.getCurrency(currencyName);
                if (currency != null) {
                    so.getSoFpo().setCurrencyId(currency.getId());
                    so.getSoFpo().setCurrencyRate(Double.parseDouble(invoiceRet.getExchangeRate()));
                }
            }
            // An unknown or missing ship method falls back to carrier id 1.
            if (invoiceRet.getShipMethodRef() != null) {
                String carrierName = invoiceRet.getShipMethodRef().getFullName();
                CarrierSearch carrier = CarrierModule.getCarrier(carrierName);
                if (carrier != null) {
                    so.getSoFpo().setCarrierId(carrier.getId());
                } else {
                    so.getSoFpo().setCarrierId(1);
                }
            } else {
                so.getSoFpo().setCarrierId(1);
            }

            // The order-level tax rate is looked up by the invoice's sales tax name; no match
            // leaves the tax rate unset here.
            String salesTaxName = invoiceRet.getSalesTaxName();
            TaxRateSearch taxRate = LogicTaxRate.getTaxRateSearch(salesTaxName);
            if (taxRate != null) {
                so.setTaxRateId(taxRate.getId());
            }

            so.getSoFpo().setToBeEmailed(invoiceRet.isToBeEmailed());
            so.getSoFpo().setToBePrinted(invoiceRet.isToBePrinted());

            try {
                // Lines without a core record are skipped. Group lines create a kit header
                // followed by member lines linked to it.
                for (InvoiceRet.Choice choice : invoiceRet.getChoiceList()) {
                    InvoiceLineRet invoiceLineRet = choice.getInvoiceLineRet();
                    if (invoiceLineRet != null && invoiceLineRet.getTxnLineCore() != null) {
                        parseSoLineRet(qbOrderNumber, so, invoiceLineRet, "invoice");
                    }

                    InvoiceLineGroupRet invoiceLineGroupRet = choice.getInvoiceLineGroupRet();
                    if (invoiceLineGroupRet != null) {
                        TxnLineGroupCoreRet kitHeaderRet = invoiceLineGroupRet.getTxnLineGroupCoreRet();
                        SOItem kitHeaderItem = parseKitHeaderRet(qbOrderNumber, so, kitHeaderRet, "invoice");
                        // Each member line below is linked to the header through this id, which is
                        // read from the header just added to the order.
                        int kitHeaderId = kitHeaderItem.getBestID();

                        for (InvoiceLineRet kitItemRet : invoiceLineGroupRet.getInvoiceLineRetList()) {
                            SOItem kitItem = parseSoLineRet(qbOrderNumber, so, kitItemRet, "invoice");
                            kitItem.setKitParentLink(kitHeaderId);
                        }
                    }
                }
            } catch (FbiException e) {
                errorMessage.append(e.getMessage());
                // print all messages to the user, but keep trying to import invoices
            }
            // Unlike the sales-order path, a failing line does not drop the invoice; it is saved
            // with whatever lines were parsed before the failure.
            if (so.getSoItemCount() == 0) {
                continue;
            }

            // called for its side effect on the order totals
            so.getTotalPrice();
            // Runs after the totals call above, so calcTotalTax works from the recalculated line
            // totals; setMcTotalTax is called only after the tax total is set.
            so.getSoFpo().setTotalTax(so.calcTotalTax());
            so.setMcTotalTax();

            try {
                // saveSo returns the saved order, and the reassignment lets the memo below use the
                // stored id.
                so = logicSalesOrder.saveSo(so);
            } catch (FBException e) {
                errorMessage.append("Unable to save invoice ")
                        .append(qbOrderNumber)
                        .append(".\n")
                        .append(e.getMessage())
                        .append("\n");
                continue;
            }
            createOrderImportMemo(qbOrderNumber, so.getSoFpo().getId(), "invoice", RecordTypeConst.SO);

            ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.INVOICES);

        }
        if (!Util.isEmpty(errorMessage)) {
            throw new FbiException(FbiMessage.GENERAL, errorMessage.toString());
        }
    }

    /**
     * Attaches a memo to the saved order naming the source order type and number, for example
     * "Imported from QuickBooks sales order 1042", and commits straight away. Because of that
     * commit, each imported order is committed on its own. recordType picks the table and soId the
     * record; purchase orders pass their PO id here as well.
     */
    private void createOrderImportMemo(String qbOrderNumber, int soId, String orderType, RecordTypeConst recordType) {
        MemoFpo memoFpo = new MemoFpo();
        memoFpo.setDateCreated(Calendar.getInstance().getTime());
        memoFpo.setMemo("Imported from QuickBooks " + orderType + " " + qbOrderNumber);
        memoFpo.setUserName("QB Import");
        memoFpo.setTableId(recordType.getId());
        memoFpo.setRecordId(soId);
        getMemoRepository().save(memoFpo);
        getTransactionRepository().commit();
    }

    /**
     * Imports open sales orders from the accounting system; days is handed to the importer to
     * choose which orders to fetch. References here are nested (customer, class, currency and ship
     * method each wrap an inner list ref), and each level is null-checked before use. Problems are
     * collected per order and thrown together after the loop.
     */
    private void importSalesOrders(int days) throws FbiException {
        StringBuilder errorMessage = new StringBuilder();
        List<SalesOrderRet> salesOrderRetList = new ArrayList<SalesOrderRet>();
        LogicAccounting.qbImport.initGetItems();
        while (LogicAccounting.qbImport.hasMoreIter()) {
            List<SalesOrderRet> salesOrders = LogicAccounting.qbImport.getSalesOrders(days);
            if (salesOrders == null) {
                throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
            }
            salesOrderRetList.addAll(salesOrders);
        }
        for (SalesOrderRet salesOrderRet : salesOrderRetList) {
            if (salesOrderRet.isManuallyClosed() || salesOrderRet.isFullyInvoiced()) {
                // don't import SO if it's manually closed or if it has been invoiced.
                continue;
            }

            String qbOrderNumber = salesOrderRet.getRefNumber();
            // A null number or one already used locally skips the order, which keeps repeated
            // imports from creating duplicates.
            if (qbOrderNumber == null || !getSoRepository().isSONumUnique(-1, qbOrderNumber)) {
                continue;
            }
            // The customer name sits inside the customer list ref; a missing ref at either level
            // is reported and the order skipped.
            if (salesOrderRet.getCustomerRef() == null || salesOrderRet.getCustomerRef().getCustomerListRef() == null) {
                errorMessage.append("QuickBooks sales order ")
                        .append(qbOrderNumber)
                        .append(" does not have a customer.\n");
                continue;
            }
            String customerName = salesOrderRet.getCustomerRef().getCustomerListRef().getFullName();
            CustomerFpo customerFpo = getCustomerRepository().findByName(customerName);
            if (customerFpo == null) {
                errorMessage.append("The customer (")
                        .append(customerName)
                        .append(") for QuickBooks sales order ")
                        .append(qbOrderNumber)
                        .append(" is not in Fishbowl.\n");
                continue;
            }
            SO so = new SO(getAccountingModule(), false);

            so.setPriority(PriorityConst.NORMAL);
            so.getSoFpo().setNum(qbOrderNumber);
            List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(customerFpo.getAccountId());
            so.setCustomerId(customerFpo, false, addressList);

            // The class is optional and is matched by its full name only when the inner list ref
            // exists.
            if (salesOrderRet.getClassRef() != null && salesOrderRet.getClassRef().getListRef() != null) {
                String className = salesOrderRet.getClassRef().getListRef().getFullName();
                QbClassFpo qbClassFpo = getQbClassRepository().findByName(className);
                if (qbClassFpo != null) {
                    so.setQbClassId(qbClassFpo.getId());
                }
            }
            // A sales order without a bill-to address is reported and skipped.
            if (salesOrderRet.getBillAddress() == null) {
                errorMessage.append("QuickBooks sales order ")
                        .append(qbOrderNumber)
                        .append(" does not have a bill to address.\n");
                continue;
            }

            // The customer name is passed so a first address line that only repeats it is left out
            // of the street.
            AddressFpo billToAddress = createAddress(customerName, salesOrderRet.getBillAddress().getAddressData());
            so.setBillTo(billToAddress);
            ShipAddress shipAddress = salesOrderRet.getShipAddress();
            if (shipAddress == null) {
                // no ship to address, so ship to the bill to address
                so.setShipTo(billToAddress);
            } else {
                so.setShipTo(createAddress(customerName, shipAddress.getAddressData()));
            }

            // Customer PO, FOB point, terms and sales rep all live in the shared transaction
            // fields. When that block is missing, none of them is set, including the fallback
            // salesman.
            TxnFieldsCore txnFieldsCore = salesOrderRet.getTxnFieldsCore();
            if (txnFieldsCore != null) {
                if (!Util.isEmpty(txnFieldsCore.getPONumber())) {
                    so.getSoFpo().setCustomerPO(txnFieldsCore.getPONumber());
                }
                if (!Util.isEmpty(txnFieldsCore.getFOB())) {
                    FobPointFpo fobPointFpo = LogicSettings.getFobPoint(txnFieldsCore.getFOB());
                    if (fobPointFpo != null) {
                        so.getSoFpo().setFobPointId(fobPointFpo.getId());
                    }
                }
                if (txnFieldsCore.getTermsRef() != null) {
                    PaymentTermsFpo paymentTermsFpo = PaymentTermsModule.getPaymentTerms(txnFieldsCore.getTermsRef().getFullName());
                    if (paymentTermsFpo != null) {
                        so.getSoFpo().setPaymentTermsId(paymentTermsFpo.getId());
                    }
                }
                if (txnFieldsCore.getSalesRepRef() != null) {
                    SysUserFpo sysUser = LogicUser.getSysUser(txnFieldsCore.getSalesRepRef().getFullName());
                    if (sysUser != null) {
                        so.setSalesman(sysUser);
                    } else {
                        so.setSalesman(CacheListType.USER.getFbData(1));
                    }
                } else {
                    so.setSalesman(CacheListType.USER.getFbData(1));
                }
            }

            if (salesOrderRet.getShipDate() != null) {
                try {
                    so.getSoFpo().setDateFirstShip(Util.parse(salesOrderRet.getShipDate().getShipDate(), Calendar.DAY_OF_MONTH));
                } catch (ParseException ignore) {
                    so.getSoFpo().setDateFirstShip(new Date());
                }
            } else {
                so.getSoFpo().setDateFirstShip(new Date());
            }
            // Currency needs the same non-AU, multi-currency and known-currency conditions as the
            // other orders, plus the inner list ref.
            if (!AccountingModule.isAu() && CurrencyModule.isMultiCurrency() && salesOrderRet.getCurrencyRef() != null && salesOrderRet.getCurrencyRef().getGenericListRef() != null) {
                String currencyName = salesOrderRet.getCurrencyRef().getGenericListRef().getFullName();
                CurrencyFpo currency = LogicCurrency.getCurrency(currencyName);
                if (currency != null) {
                    so.getSoFpo().setCurrencyId(currency.getId());
                    so.getSoFpo().setCurrencyRate(salesOrderRet.getExchangeRate());
                }
            }
            // An unknown or missing ship method falls back to carrier id 1.
            if (salesOrderRet.getShipMethodRef() != null && salesOrderRet.getShipMethodRef().getShipMethodListRef() != null) {
                String carrierName = salesOrderRet.getShipMethodRef().getShipMethodListRef().getFullName();
                CarrierSearch carrier = CarrierModule.getCarrier(carrierName);
                if (carrier != null) {
                    so.getSoFpo().setCarrierId(carrier.getId());
                } else {
                    so.getSoFpo().setCarrierId(1);
                }
            } else {
                so.getSoFpo().setCarrierId(1);
            }

            String salesTaxName = salesOrderRet.getSalesTaxName();
            TaxRateSearch taxRate = LogicTaxRate.getTaxRateSearch(salesTaxName);
            if (taxRate != null) {
                so.setTaxRateId(taxRate.getId());
            }

            so.getSoFpo().setToBeEmailed(salesOrderRet.isToBeEmailed());
            so.getSoFpo().setToBePrinted(salesOrderRet.isToBePrinted());

            // Here a line that throws drops the whole order: the catch appends the message and
            // continues with the next order.
            try {
                for (SalesOrderRet.Choice choice : salesOrderRet.getChoiceList()) {
                    SalesOrderLineRet salesOrderLineRet = choice.getSalesOrderLineRet();
                    if (salesOrderLineRet != null && salesOrderLineRet.getTxnLineCore() != null) {
                        parseSoLineRet(qbOrderNumber, so, salesOrderLineRet, "sales order");
                    }
                    SalesOrderLineGroupRet salesOrderLineGroupRet = choice.getSalesOrderLineGroupRet();
                    if (salesOrderLineGroupRet != null) {
                        TxnLineGroupCoreRet kitHeaderRet = salesOrderLineGroupRet.getTxnLineGroupCoreRet();
                        SOItem kitHeaderItem = parseKitHeaderRet(qbOrderNumber, so, kitHeaderRet, "sales order");
                        int kitHeaderId = kitHeaderItem.getBestID();

                        for (SalesOrderLineRet kitItemRet : salesOrderLineGroupRet.getSalesOrderLineRetList()) {
                            SOItem kitItem = parseSoLineRet(qbOrderNumber, so, kitItemRet, "sales order");
                            kitItem.setKitParentLink(kitHeaderId);
                        }
                    }
                }
            } catch (FbiException e) {
                errorMessage.append(e.getMessage());
                // print all messages to the user, but keep trying to import sales orders
                continue;
            }
            // An order whose parsing produced no lines is not saved.
            if (so.getSoItemCount() == 0) {
                continue;
            }

            // called for its side effect on the order totals
            so.getTotalPrice();

            so.getSoFpo().setTotalTax(so.calcTotalTax());
            so.setMcTotalTax();

            try {
                so = logicSalesOrder.saveSo(so);
            } catch (FBException e) {
                errorMessage.append("Unable to save sales order ")
                        .append(qbOrderNumber)
                        .append(".\n")
                        .append(e.getMessage())
                        .append("\n");
                continue;
            }
            createOrderImportMemo(qbOrderNumber, so.getSoFpo().getId(), "sales order", RecordTypeConst.SO);

            ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.SALES_ORDERS);
        }

        if (!Util.isEmpty(errorMessage)) {
            throw new FbiException(FbiMessage.GENERAL, errorMessage.toString());
        }
    }

    /**
     * Turns a line group header into a KIT line on the order. The group's full name must match a
     * local product, which is how saveItemGroups stores kits; otherwise GENERAL is thrown naming
     * the order type and number. The UOM is looked up by name when given, quantity defaults to 1,
     * and the line is added to so before it is returned for linking.
     */
    private SOItem parseKitHeaderRet(String qbOrderNumber, SO so, TxnLineGroupCoreRet kitHeaderRet, String orderType) throws FbiException {
        SOItem kitHeaderItem = so.createSoItem();
        kitHeaderItem.setType(SOItemTypeConst.KIT);
        String qbItemNum = kitHeaderRet.getItemGroupRef().getFullName();
        ProductSearchImpl product = LogicProduct.getProduct(qbItemNum);
        if (product == null) {
            throw new FbiException(FbiMessage.GENERAL, "Unable to import QuickBooks " + orderType + " " + qbOrderNumber + ". Item not found: " + qbItemNum + "\n");
        }
        kitHeaderItem.getSalesOrderItemFpo().setProductId(product.getId());
        kitHeaderItem.getSalesOrderItemFpo().setProductNum(product.getProductNum());
        kitHeaderItem.getSalesOrderItemFpo().setDescription(kitHeaderRet.getDesc());
        if (kitHeaderRet.getUnitOfMeasure() != null) {
            UOM uom = UOMUtil.getUom(kitHeaderRet.getUnitOfMeasure(), false);
            kitHeaderItem.setUom(uom);
        }
        Quantity itemQuantity = parseItemQuantity(kitHeaderRet.getQuantity());
        kitHeaderItem.setQuantity(itemQuantity);
        so.addItem(kitHeaderItem);
        return kitHeaderItem;
    }

    /**
     * Builds one line from a sales-order or invoice line, since both share OrderLineRet, and adds
     * it to so. Quantity is set first because setSoItemType divides the amount by it. The item
     * name is cut to its last segment, and a null item reference yields a note line. If addItem
     * rejects the line, its message is rethrown with the order number appended.
     */
    private SOItem parseSoLineRet(String qbOrderNumber, SO so, OrderLineRet orderLineRet, String orderType) throws FbiException {
        SOItem soItem = so.createSoItem();
        TxnLineCore txnLineCore = orderLineRet.getTxnLineCore();
        Quantity itemQuantity = parseItemQuantity(txnLineCore.getQuantity());
        soItem.setQuantity(itemQuantity, false);

        String productNum = null;
        if (txnLineCore.getItemRef() != null) {
            productNum = parseItemName(txnLineCore.getItemRef().getGenericListRef().getFullName());
        }
        setSoItemType(qbOrderNumber, soItem, productNum, txnLineCore, orderType, so.getSoFpo().getCurrencyRate());

        // The line class is optional and matched by full name; an unknown class leaves the line
        // without one.
        if (txnLineCore.getClassRef() != null && txnLineCore.getClassRef().getListRef() != null) {
            String className = txnLineCore.getClassRef().getListRef().getFullName();
            QbClassFpo qbClassFpo = getQbClassRepository().findByName(className);
            if (qbClassFpo != null) {
                soItem.getSalesOrderItemFpo().setQbClassId(qbClassFpo.getId());
            }
        }
        try {
            so.addItem(soItem);
        } catch (FbiException e) {
            throw new FbiException(e.getFbiMessage(), e.getMessage() + " QuickBooks order " + qbOrderNumber + ".");
        }
        return soItem;
    }

    /**
     * Returns the part of a hierarchical name after its last colon; for example
     * "Hardware:Screws:M4" gives "M4". A name without a colon is returned unchanged. fullName must
     * not be null.
     */
    public static String parseItemName(String fullName) {
        if (!fullName.contains(":")) {
            return fullName;
        }
        return fullName.substring(fullName.lastIndexOf(':') + 1);
    }

    /**
     * Decides what kind of line an item name is by trying, in order, a product, a tax rate, a
     * discount, and then a name containing SUBTOTAL; the first match wins. No match throws GENERAL
     * naming the order type and number. An empty name makes a note line holding only the
     * description. The amount is converted by currencyRate once up front and reused by each
     * branch.
     */
    private void setSoItemType(String qbOrderNumber, SOItem soItem, String qbItemNum, TxnLineCore txnLineCore, String orderType, double currencyRate) throws FbiException {
        if (Util.isEmpty(qbItemNum)) {
            soItem.setType(SOItemTypeConst.NOTE);
            soItem.getSalesOrderItemFpo().setDescription(txnLineCore.getDesc());
            return;
        }
        Money totalPrice = Money.ZERO;
        if (txnLineCore.getAmount() != null) {
            totalPrice = new Money(txnLineCore.getAmount().getAmount());
            totalPrice = totalPrice.multiply(currencyRate);
        }
        ProductSearchImpl product = LogicProduct.getProduct(qbItemNum);
        // A product line gets item tax, product number, description and UOM. Its unit price is the
        // converted amount divided by the quantity; for example, 90.00 at rate 1.0 for 3 units
        // gives 30.00.
        if (product != null) {
            setItemTax(soItem, txnLineCore);
            soItem.setProductNum(qbItemNum);
            soItem.getSalesOrderItemFpo().setDescription(txnLineCore.getDesc());
            if (txnLineCore.getUnitOfMeasure() != null) {
                UOM uom = UOMUtil.getUom(txnLineCore.getUnitOfMeasure(), true);
                soItem.setUom(uom);
            }

            // A zero quantity becomes 1 and no unit price is set, which avoids dividing by zero.
            if (soItem.getQuantity().isZero()) {
                soItem.setQuantity(Quantity.ONE);
            } else {
                soItem.setUnitPrice(totalPrice.divide(soItem.getQuantity().doubleValue()));
            }
            return;
        }

        // A tax line keeps the line's percentage when one is given; otherwise the converted amount
        // becomes its unit price.
        TaxRateSearch taxRate = LogicTaxRate.getTaxRateSearch(qbItemNum);
        if (taxRate != null) {
            soItem.setTaxRate(taxRate.getId());
            soItem.getSalesOrderItemFpo().setDescription(txnLineCore.getDesc());
            if (txnLineCore.getChoice() != null && txnLineCore.getChoice().getRatePercent() != null) {
                Percent adjustPercentage = new Percent(txnLineCore.getChoice().getRatePercent().getRatePercent());
                soItem.getSalesOrderItemFpo().setAdjustPercentage(adjustPercentage);
            } else {
                soItem.getSalesOrderItemFpo().setUnitPrice(totalPrice);
            }
            return;
        }

        // Discounts are tried only after products and tax rates, so a name that matches both a tax
        // rate and a discount becomes a tax line.
        DiscountFpo discount = LogicDiscount.getDiscount(qbItemNum);
        if (discount != null) {
            soItem.setDiscount(discount.getId(), null);
            soItem.getSalesOrderItemFpo().setDescription(txnLineCore.getDesc());

            // A percentage discount is stored negated, so a 10% line becomes an adjustment of
            // -10%. An amount discount keeps the converted amount as both its unit price and its
            // total.
            if (txnLineCore.getChoice() != null && txnLineCore.getChoice().getRatePercent() != null) {
                // its a discount percent
                soItem.setType(SOItemTypeConst.DISCOUNT_PERCENTAGE);

                Percent adjustPercentage = new Percent(txnLineCore.getChoice().getRatePercent().getRatePercent());
                soItem.getSalesOrderItemFpo().setAdjustPercentage(adjustPercentage.negate());
            } else {
                // its a discount amount
                soItem.setType(SOItemTypeConst.DISCOUNT_AMOUNT);
                soItem.getSalesOrderItemFpo().setUnitPrice(totalPrice);
                soItem.getSalesOrderItemFpo().setTotalPrice(totalPrice);
            }
            // Tax is applied after the discount type is chosen.
            setItemTax(soItem, txnLineCore);
            return;
        }
        // Checked last, so an item whose name contains SUBTOTAL but matches a product, tax rate or
        // discount is imported as that instead.
        if (qbItemNum.toUpperCase(Locale.US).contains("SUBTOTAL")) {
            soItem.setSubtotalName(qbItemNum);
            return;
        }
        throw new FbiException(FbiMessage.GENERAL, "Unable to import QuickBooks " + orderType + " " + qbOrderNumber + ". Item not found: " + qbItemNum + "\n");
    }

    /**
     * US editions mark a line taxable only when its tax code name equals, ignoring case, the
     * driver's taxable code; a missing code means not taxable. Other editions match the code by
     * name as a tax rate and fall back to tax id 1.
     */
    private void setItemTax(SOItem soItem, TxnLineCore txnLineCore) {
        if (AccountingModule.isUs()) {
            String taxableName = LogicAccounting.qbDriver.getTaxableSalesTaxCodeRef();
            if (txnLineCore.getSalesTaxCodeRef() != null) {
                soItem.setTaxableFlag(taxableName.equalsIgnoreCase(txnLineCore.getSalesTaxCodeRef().getFullName()));
            } else {
                soItem.setTaxableFlag(false);
            }
        } else {
            if (txnLineCore.getSalesTaxCodeRef() != null) {
                String taxName = txnLineCore.getSalesTaxCodeRef().getFullName();
                TaxRateSearch taxRate = LogicTaxRate.getTaxRateSearch(taxName);
                if (taxRate != null) {
                    soItem.setItemTaxRate(taxRate);
                } else {
                    soItem.setItemTaxRate(CacheListType.TAX.getFbData(1));
                }
            } else {
                soItem.setItemTaxRate(CacheListType.TAX.getFbData(1));
            }
        }
    }

    private AddressFpo createAddress(String customerName, AddressData addressData) {
        AddressFpo address = new AddressFpo();

        String street = "";
        if (!Util.isEmpty(addressData.getAddr1()) && (!addressData.getAddr1().equals(customerName))) {
            street = addStreetLineBreak(street) + addressData.getAddr1();
        }
        if (!Util.isEmpty(addressData.getAddr2())) {
            street = addStreetLineBreak(street) + addressData.getAddr2();
        }
        if (!Util.isEmpty(addressData.getAddr3())) {
            street = addStreetLineBreak(street) + addressData.getAddr3();
        }
        if (!Util.isEmpty(addressData.getAddr4())) {
            street = addStreetLineBreak(street) + addressData.getAddr4();
        }
        if (!Util.isEmpty(addressData.getAddr5())) {
            street = addStreetLineBreak(street) + addressData.getAddr5();
        }
        address.setStreet(street);
        address.setCity(addressData.getCity());
        address.setZip(addressData.getPostalCode());

        // The country id starts as the US id and changes only when the country code matches a
        // local country; an unknown code leaves the address without a country.
        int countryId = CountryConst.US.getId();
        if (!Util.isEmpty(addressData.getCountry())) {
            CountryFpo country = getCountryRepository().findByCode(addressData.getCountry());
            if (country != null) {
                address.setCountry(country);
                countryId = country.getId();
            }
        }
        // States are looked up by code within the chosen country, so with a missing or unknown
        // country the state is matched among US states; no match leaves it unset.
        if (!Util.isEmpty(addressData.getState())) {
            StateFpo state = getStateRepository().findByCodeAndCountryId(addressData.getState(), countryId);
            if (state != null) {
                address.setState(state);
            }
        }
        return address;
    }

    /**
     * Adds a newline only between lines, never before the first one, so joining "a" and "b" gives
     * "a\nb".
     */
    private String addStreetLineBreak(String street) {
        if (!street.isEmpty()) {
            street += "\n";
        }
        return street;
    }

    /**
     * Logs the exception and rolls back the open transaction. It then appends the static module
     * buffer; the caller has already appended the exception's own message.
     */
    private void handleException(StringBuilder errMsgs, Exception e) {
        LOGGER.log(Level.ERROR, e.getMessage(), e);
        getTransactionRepository().rollback();
        errMsgs.append("\n").append(AccountingModule.errorMessage);
    }

    /**
     * Besides answering, puts a message on response explaining how to set up the integration,
     * which importAccountingItems relies on before throwing.
     */
    private boolean isAccountingSystemDefined(AccountingModule accountingModule, EVEvent response) {
        if (isAccountingSystemDefined()) {
            return true;
        }

        accountingModule.setError(response, "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
        return false;
    }


    /**
     * Counts as defined when the desktop driver exists or when either of the two other accounting
     * types reports itself integrated.
     */
    private boolean isAccountingSystemDefined() {
        return (LogicAccounting.qbDriver != null)
                || AccountingTypeConst.XERO.isIntegrated()
                || AccountingTypeConst.QBO.isIntegrated();
    }

    /**
     * Fills the company record and the address with id 1 and collects contact lines through the
     * importer. It saves the company info and records whether the accounting company tracks sales
     * tax and classes as JVM system properties, which other code reads by name. A false result
     * from the importer throws ACCOUNTING_CONNECTION_NULL_RESULT before anything is saved.
     */
    private void importCompany(AccountingModule accountingModule) throws FbiException {
        CompanyFpo company = getCompanyRepository().findById(1);
        AddressFpo address = getAddressRepository().findById(1);
        List<AddressInformationFpo> contacts = new ArrayList<AddressInformationFpo>();
        CompanyInfo companyInfo = new CompanyInfo(accountingModule);
        if (!LogicAccounting.qbImport.getCompanyInfo(company, address, companyInfo, contacts)) {
            // Clears the importing flag before throwing; the caller's finally block clears it
            // again in any case.
            LogicAccounting.currentlyImporting = false;
            throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
        }

        companyInfo.save();
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.COMPANY);
        // Stored as "true" or "false" strings under the property names of the two
        // SystemPropertyConst entries.
        System.setProperty(SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX.getName(), Boolean.toString(companyInfo.isTrackingSalesTax()));
        System.setProperty(SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getName(), Boolean.toString(companyInfo.isTrackingClasses()));

        company = getCompanyRepository().save(company);
        address = getAddressRepository().save(address);

        // A contact is added to account 1 at the saved company address only when
        // compareAgainstCompanyAddress finds no line with the same type, name and data, so
        // repeated imports do not duplicate contact lines.
        for (AddressInformationFpo addressInformation : contacts) {
            // check if information line already exists
            List<AddressInformationFpo> addressInformationList = getContactRepository()
                    .compareAgainstCompanyAddress(addressInformation.getTypeId(),
                            addressInformation.getName(),
                            addressInformation.getData());
            if (Util.isEmpty(addressInformationList)) {
                addressInformation.setAccountId(1);
                addressInformation.setAddressId(address.getId());
                getContactRepository().save(addressInformation);
            }
        }
        getTransactionRepository().commit();
    }

    private void importShipMethods() {
        try {
            LogicAccounting.qbImport.initGetItems();
            // Each pass saves one batch through saveShipMethods until the importer reports no more
            // items.
            while (LogicAccounting.qbImport.hasMoreItems()) {
                saveShipMethods();
            }
        } catch (Exception e) {
            // Failures are rolled back and logged here instead of being passed to the caller, so
            // they do not appear in the user's error report.
            getTransactionRepository().rollback();
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
    }

    /**
     * Saves each carrier whose name is not used yet and skips nameless ones. It commits once for
     * the batch and then adds only the newly saved carriers to the server cache list.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveShipMethods() throws FbiException {
        List<CarrierFpo> items = LogicAccounting.qbImport.getShipMethods();
        if (items == null) {
            throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
        }
        List<CarrierSearch> carrierBroadcast = new ArrayList<CarrierSearch>();
        for (CarrierFpo carrier : items) {
            if (carrier.getName() == null) {
                continue;
            }
            if (getCarrierRepository().isNameUnique(carrier.getName())) {
                carrier = getCarrierRepository().save(carrier);
                carrierBroadcast.add(new CarrierSearchImpl(carrier));
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.COMPANY);
            }
        }
        // The cache is updated after the commit, so it only lists carriers that were stored.
        getTransactionRepository().commit();
        ServerCache.addCacheList(CacheListType.CARRIER, carrierBroadcast);
    }

    private void importPaymentTerms() throws FbiException {
        List<PaymentTermsFpo> items = LogicAccounting.qbImport.getPaymentTerms();
        if (items == null) {
            throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
        }
        // An empty list returns without a commit; a null one means the connection failed and
        // throws.
        if (items.size() == 0) {
            return;
        }
        for (PaymentTermsFpo paymentTermsFpo : items) {
            // Terms are matched by name and only new names are saved. The progress counter is
            // incremented for every term read, including ones that already existed.
            if (getPaymentTermsRepository().findByName(paymentTermsFpo.getName()) == null) {
                getPaymentTermsRepository().save(paymentTermsFpo);
            }
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.COMPANY);
        }
        getTransactionRepository().commit();
    }

    /**
     * Resets the importer's iteration before reading the currencies; a null list is a connection
     * failure.
     */
    private void importCurrencies(boolean updateExisting) throws FbiException {
        LogicAccounting.qbImport.initGetItems();
        List<CurrencyFpo> currencies = LogicAccounting.qbImport.getParsedCurrencies();
        if (currencies == null) {
            throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
        }
        saveCurrencies(currencies, updateExisting);
    }

    /**
     * A new currency gets rate 1 if its incoming rate is zero and a symbol from its code, and is
     * saved unless its code is the home currency's. An existing one changes only when
     * updateExisting is true, the incoming rate is non-zero and differs, its code is not the home
     * code, and it is not excluded from updates. Each currency commits on its own; failures roll
     * back, are listed, and are thrown together as GENERAL.
     */
    protected void saveCurrencies(List<CurrencyFpo> currencyList, boolean updateExisting) throws FbiException {
        logicCurrency = getLogicCurrency();
        StringBuilder errorMessage = new StringBuilder();
        CurrencyFpo homeCurrency = getCurrencyRepository().getDefaultHomeCurrency();

        for (CurrencyFpo qbCurrency : currencyList) {
            CurrencyFpo fbCurrency = null;
            try {
                fbCurrency = getCurrencyRepository().findByName(qbCurrency.getName());
                // Rates are compared as Quantity values; for example 1.25 against a stored 1.25
                // counts as equal, so nothing is saved.
                Quantity qbRate = new Quantity(qbCurrency.getRate().doubleValue());

                if (fbCurrency == null) {
                    if (qbRate.isZero()) {
                        qbCurrency.setRate(1d);
                    }
                    CurrencySymbolConst symbolConst = LogicCurrency.getCurrencySymbolConstByCode(qbCurrency.getCode());
                    qbCurrency.setSymbol(symbolConst.getId());
                    // The home currency is never stored from the import, whatever rate it arrives
                    // with.
                    if (!qbCurrency.getCode().equals(homeCurrency.getCode())) {
                        logicCurrency.saveCurrency(qbCurrency);
                    }
                } else {
                    if (updateExisting && !qbRate.isZero() && (!qbRate.equals(new Quantity(fbCurrency.getRate().doubleValue())))) {
                        if (!qbCurrency.getCode().equals(homeCurrency.getCode())) {
                            // An excluded currency is skipped before the commit and the progress
                            // counter, so it is not counted.
                            if (fbCurrency.isExcludeFromUpdate()) {
                                continue;
                            }
                            fbCurrency.setRate(qbRate.doubleValue());
                            logicCurrency.saveCurrency(fbCurrency);
                        }
                    }
                }
                getTransactionRepository().commit();
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.CURRENCIES);
            } catch (ExceptionMainFree e) {
                getTransactionRepository().rollback();
                handleDataException(e);
                LOGGER.log(Level.ERROR, e.getMessage(), e);
                errorMessage.append("Unable to import currency: ");
                // fbCurrency is null when the failing currency did not exist locally, so such a
                // failure is listed without a name.
                if (fbCurrency != null) {
                    errorMessage.append(fbCurrency.getName());
                }
                errorMessage.append("\n");
            }
        }
        if (!Util.isEmpty(errorMessage)) {
            throw new FbiException(FbiMessage.GENERAL, errorMessage.toString());
        }
    }

    /**
     * Currencies are imported first without updating existing rates, unless
     * AccountingModule.isAu() is true. Vendors are then read and saved batch by batch, with a
     * commit after each batch.
     */
    private void importVendors() throws FbiException {
        if (!AccountingModule.isAu()) {
            importCurrencies(false);
        }
        LogicAccounting.qbImport.initGetItems();
        while (LogicAccounting.qbImport.hasMoreIter()) {
            List<OneToManyWrapper> vendors = LogicAccounting.qbImport.getVendors();
            if (vendors == null) {
                throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
            }
            saveVendors(vendors);
            getTransactionRepository().commit();
        }
        getTransactionRepository().commit();
    }


    /**
     * Creates or updates each vendor, then its associated addresses, memos, contacts and custom
     * fields. Vendors are matched by name. Each vendor commits on its own; a failure rolls back
     * only that vendor and is listed, and the list is thrown as GENERAL at the end. The method
     * returns true whenever it does not throw.
     */
    @SuppressWarnings("all")
    private boolean saveVendors(List<OneToManyWrapper> vendorList) throws FbiException {
        StringBuilder errorMessage = new StringBuilder();
        AddressFpo mainAddress = null;
        boolean newVendor = false;
        for (OneToManyWrapper qbVendor : vendorList) {
            VendorFpo vendorFpo = (VendorFpo) qbVendor.getObject();
            try {
                VendorFpo orgVendorFpo = getVendorRepository().findByName(vendorFpo.getName());
                // A new vendor gets a new account and defaults: carrier id 1, prepaid-billed ship
                // terms, and ENTERED status when no positive status came with it.
                if (orgVendorFpo == null) {
                    AccountFpo accountFpo = new AccountFpo();
                    accountFpo.setTypeId(10);
                    accountFpo = getAccountRepository().save(accountFpo);
                    vendorFpo.setDefaultCarrierId(1);
                    vendorFpo.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
                    if (vendorFpo.getStatusId() <= 0) {
                        vendorFpo.setStatusId(VendorStatusConst.ENTERED.getID());
                    }
                    vendorFpo.setAccountId(accountFpo.getId());
                    newVendor = true;
                } else {
                    // An existing vendor keeps its local data and only takes the accounting id and
                    // hash, the date entered and the payment terms from the import.
                    orgVendorFpo.setAccountingId(vendorFpo.getAccountingId());
                    orgVendorFpo.setAccountingHash(vendorFpo.getAccountingHash());
                    orgVendorFpo.setDateEntered(vendorFpo.getDateEntered());
                    orgVendorFpo.setDefaultPaymentTermsId(vendorFpo.getDefaultPaymentTermsId());
                    // A changed currency also resets the stored rate to 0.
                    if (orgVendorFpo.getCurrencyId() != vendorFpo.getCurrencyId()) {
                        orgVendorFpo.setCurrencyId(vendorFpo.getCurrencyId());
                        orgVendorFpo.setCurrencyRate(0D);
                    }
                    vendorFpo = orgVendorFpo;
                }
                vendorFpo = getVendorRepository().save(vendorFpo);

                // Associations are handled in list order, so a contact gets the main address id
                // only if a default main-office address was saved before it.
                for (Object object : qbVendor.getAssociations()) {
                    if (object instanceof AddressFpo) {
                        AddressFpo address = (AddressFpo) object;
                        AddressFpo orgAddress = null;
                        // For an existing vendor, the incoming address overwrites the stored
                        // default main-office address, which is renamed Main Office and kept on
                        // the vendor's account.
                        if (orgVendorFpo != null) {
                            orgAddress = getAddressRepository().findDefaultByTypeAndAccountId(vendorFpo.getAccountId(), AddressTypeConst.MAIN_OFFICE.getId());
                            if (orgAddress != null) {
                                orgAddress.setAccountId(vendorFpo.getAccountId());
                                orgAddress.setName("Main Office");
                                orgAddress.setStreet(address.getStreet());
                                orgAddress.setCity(address.getCity());
                                orgAddress.setState(address.getState());
                                orgAddress.setCountry(address.getCountry());
                                orgAddress.setZip(address.getZip());
                                address = orgAddress;
                            }
                        }
                        // Addresses of a new vendor, or of an existing one without a main-office
                        // address, are saved as new records on the vendor's account, with the
                        // vendor name as attention.
                        if ((orgVendorFpo == null) || (orgAddress == null)) {
                            address.setAccountId(vendorFpo.getAccountId());
                            address.setAttn(vendorFpo.getName());
                        }

                        if ((address.getTypeID() == AddressTypeConst.MAIN_OFFICE.getId()) && address.isDefaultFlag()) {
                            mainAddress = address;
                        }
                        getAddressRepository().save(address);
                    } else if (newVendor && object instanceof MemoFpo) {
                        // Saving a memo clears newVendor, so later memos are skipped until another
                        // vendor is created.
                        MemoFpo memoFpo = (MemoFpo) object;
                        memoFpo.setTableId(RecordTypeConst.VENDOR.getId());
                        memoFpo.setRecordId(vendorFpo.getId());
                        getMemoRepository().save(memoFpo);
                        newVendor = false;
                    } else if (object instanceof AddressInformationFpo) {
                        // For an existing vendor, a contact with the same type and name is updated
                        // in place; otherwise the contact is added to the vendor's account.
                        AddressInformationFpo addressInformation = (AddressInformationFpo) object;
                        AddressInformationFpo orgAddressInformation = null;
                        if (orgVendorFpo != null) {
                            orgAddressInformation = getContactRepository().findByAccountTypeName(vendorFpo.getAccountId(), addressInformation.getTypeId(), addressInformation.getName());
                            if (orgAddressInformation != null) {
                                orgAddressInformation.setData(addressInformation.getData());
                                addressInformation = orgAddressInformation;
                            }
                        }

                        if ((orgVendorFpo == null) || (orgAddressInformation == null)) {
                            addressInformation.setAccountId(vendorFpo.getAccountId());
                        }
                        if (mainAddress != null) {
                            addressInformation.setAddressId(mainAddress.getId());
                        }

                        getContactRepository().save(addressInformation);
                    } else if (object instanceof ArrayList) {
                        // Custom fields arrive as a list and are recognised by the type of the
                        // first element; an empty list is ignored.
                        ArrayList list = (ArrayList) object;
                        if (!list.isEmpty() && (list.get(0) instanceof CustomField)) {
                            ArrayList<CustomField> customFieldList = (ArrayList<CustomField>) object;
                            importCustomFields(customFieldList, RecordTypeConst.VENDOR.getId(), vendorFpo.getId());
                        }
                    }
                }
                getTransactionRepository().commit();
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.VENDORS);
            } catch (ExceptionMainFree e) {
                getTransactionRepository().rollback();
                handleDataException(e);
                LOGGER.log(Level.ERROR, e.getMessage(), e);
                errorMessage.append("Unable to import vendor: ");
                if (vendorFpo != null) {
                    errorMessage.append(vendorFpo.getName());
                }
                errorMessage.append("\n");
            }
        }
        if (!Util.isEmpty(errorMessage)) {
            throw new FbiException(FbiMessage.GENERAL, errorMessage.toString());
        }
        return true;
    }

    /**
     * Currencies are imported first without updating existing rates, except when
     * AccountingModule.isAu() is true. A null batch raises FBAccountingException, which
     * importAccountingItems catches separately and answers with a rollback.
     */
    private void importCustomers(boolean importJobs) throws FbiException {
        if (!AccountingModule.isAu()) {
            importCurrencies(false);
        }
        LogicAccounting.qbImport.initGetItems();

        while (LogicAccounting.qbImport.hasMoreIter()) {
            List<OneToManyWrapper> customers = LogicAccounting.qbImport.getCustomers(importJobs);
            if (customers == null) {
                throw new FBAccountingException("QuickBooks connections returned a null.", "Unable to read QuickBooks.", FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT.getId());
            }
            saveCustomers(customers);
            getTransactionRepository().commit();
        }
    }

    /**
     * Creates or updates each customer and job, then its sales rep, addresses, memos, contacts and
     * custom fields. Each customer commits on its own; a failure rolls back only that customer and
     * is listed, and the list is thrown as GENERAL at the end. Customers are matched by the full
     * name that LogicCustomer builds from the name and the parent id, so jobs are told apart by
     * their parent.
     */
    @SuppressWarnings("all")
    private void saveCustomers(List<OneToManyWrapper> customerList) throws FbiException {
        AddressFpo mainAddress = null;

        boolean newCustomer = false;
        CustomerFpo customer;
        StringBuilder errorMessage = new StringBuilder();
        CustomerFpo orgCustomer = null;
        for (OneToManyWrapper quickbooksCustomer : customerList) {
            customer = (CustomerFpo) quickbooksCustomer.getObject();
            // The importer passes a job's parent accounting id in the note field; it is read and
            // cleared before anything is saved.
            String parentAccountingId = customer.getNote();
            customer.setNote("");
            try {
                if (!Util.isEmpty(parentAccountingId)) {
                    //This is a job so need parentId
                    CustomerFpo parentFpo = getCustomerRepository().findByAccountingId(parentAccountingId);
                    // A job takes its parent's id and one more than the parent's depth; for
                    // example, the child of a depth-1 customer gets depth 2. If the parent is not
                    // found, only a warning is logged and the job is saved without a parent.
                    if (parentFpo != null && parentFpo.getId() > 0) {
                        customer.setParentId(parentFpo.getId());
                        customer.setJobDepth(parentFpo.getJobDepth() + 1);
                    } else {
                        LOGGER.log(Level.WARN, "Unable to assign job to parent customer. Job Name: " + customer.getName());
                    }
                } else {
                    // A top-level customer always gets depth 1.
                    customer.setJobDepth(1);
                }
                String customerFullName = LogicCustomer.getCustomerFullName(customer.getName(), customer.getParentId());
                orgCustomer = getCustomerRepository().findByName(customerFullName);

                // A new customer gets a new account, prepaid-billed ship terms, status 10, and the
                // account id as its number.
                if (orgCustomer == null) {
                    AccountFpo accountFpo = new AccountFpo();
                    accountFpo.setTypeId(10);
                    accountFpo = getAccountRepository().save(accountFpo);
                    customer.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
                    customer.setAccountId(accountFpo.getId());
                    // The customer number is the new account id as text; account 57 gives the
                    // number "57".
                    customer.setNumber(Integer.toString(accountFpo.getId()));
                    customer.setStatusId(10);
                    newCustomer = true;
                } else {
                    // An existing customer takes the name, hash, creation date, terms, tax-exempt
                    // flag, tax rate, parent and depth from the import.
                    orgCustomer.setName(customer.getName());
                    orgCustomer.setAccountingHash(customer.getAccountingHash());
                    orgCustomer.setDateCreated(customer.getDateCreated());
                    orgCustomer.setDefaultPaymentTermsId(customer.getDefaultPaymentTermsId());
                    orgCustomer.setTaxExempt(customer.isTaxExempt());
                    // A changed currency also resets the stored currency rate to zero.
                    if (orgCustomer.getCurrencyId() != customer.getCurrencyId()) {
                        orgCustomer.setCurrencyId(customer.getCurrencyId());
                        orgCustomer.setCurrencyRate(Quantity.ZERO);
                    }
                    // The exemption number is kept only while the customer is tax exempt and is
                    // emptied otherwise.
                    if (customer.isTaxExempt()) {
                        orgCustomer.setTaxExemptNumber(customer.getTaxExemptNumber());
                    } else {
                        orgCustomer.setTaxExemptNumber("");
                    }
                    orgCustomer.setTaxRateId(customer.getTaxRateId());
                    // A missing credit limit leaves the stored one untouched.
                    if (customer.getCreditLimit() != null) {
                        orgCustomer.setCreditLimit(customer.getCreditLimit());
                    }
                    orgCustomer.setParentId(customer.getParentId());
                    orgCustomer.setJobDepth(customer.getJobDepth());
                    customer = orgCustomer;
                }
                customer = getCustomerRepository().save(customer);

                for (Object o : quickbooksCustomer.getAssociations()) {
                    if (o instanceof SysUserFpo) {
                        SysUserFpo sysUserFpo = (SysUserFpo) o;
                        // A sales rep is matched by initials against local users, who were
                        // imported with the company data. With no match the default salesman is
                        // left as it is.
                        SysUserFpo userFpo = getSysUserRepository().findByInitials(sysUserFpo.getInitials());
                        if (userFpo != null) {
                            customer.setDefaultSalesmanId(userFpo.getId());
                            customer = getCustomerRepository().save(customer);
                        }
                        continue;
                    } else if (o instanceof AddressFpo) {
                        AddressFpo address = (AddressFpo) o;
                        AddressFpo orgAddress = null;
                        // For an existing customer, the default address of the same type is
                        // overwritten with the incoming data, with a leading line equal to the
                        // customer name removed.
                        if (orgCustomer != null) {
                            orgAddress = getAddressRepository().findDefaultByTypeAndAccountId(customer.getAccountId(), address.getTypeID());
                            if (orgAddress != null) {
                                orgAddress.setAccountId(customer.getAccountId());
                                orgAddress.setStreet(getAddressWithoutName(address.getStreet(), customer.getName()));
                                orgAddress.setCity(address.getCity());
                                orgAddress.setState(address.getState());
                                orgAddress.setCountry(address.getCountry());
                                orgAddress.setZip(address.getZip());
                                address = orgAddress;
                            }
                        }
                        // Other addresses are attached to the customer's account with the customer
                        // name as attention and the name line removed.
                        if ((orgCustomer == null) || (orgAddress == null)) {
                            address.setStreet(getAddressWithoutName(address.getStreet(), customer.getName()));
                            address.setAccountId(customer.getAccountId());
                            address.setAttn(customer.getName());
                            // An address with the same name already on the account keeps its id,
                            // so the save below updates that record instead of adding another.
                            if (orgAddress == null) {
                                AddressFpo existingAddress = getAddressRepository().findByAccountIdAndName(customer.getAccountId(), address.getName());
                                if (existingAddress != null) {
                                    address.setId(existingAddress.getId());
                                }
                            }
                        }

                        // A default main-office address is remembered so that contacts after it
                        // point at it.
                        if ((address.getTypeID() == AddressTypeConst.MAIN_OFFICE.getId()) && address.isDefaultFlag()) {
                            mainAddress = address;
                        }
                        getAddressRepository().save(address);
                        continue;
                    } else if (newCustomer && o instanceof MemoFpo) {
                        // Saving a memo clears newCustomer, so a customer's later memos are
                        // skipped until another customer is created.
                        MemoFpo memoFpo = (MemoFpo) o;
                        memoFpo.setTableId(RecordTypeConst.CUSTOMER.getId());
                        memoFpo.setRecordId(customer.getId());
                        getMemoRepository().save(memoFpo);
                        newCustomer = false;  // no need to add the memo again when importing again
                        continue;
                    } else if (o instanceof AddressInformationFpo) {
                        AddressInformationFpo addressInformation = (AddressInformationFpo) o;
                        AddressInformationFpo orgAddressInformation = null;
                        // For an existing customer, the default contact of the same type is
                        // updated first; failing that, a contact with the same type and name is
                        // updated.
                        if (orgCustomer != null) {
                            orgAddressInformation = getContactRepository().findDefaultByType(customer.getAccountId(), AddressInformationTypeConst.getConstant(addressInformation.getTypeId()));
                            if (orgAddressInformation != null) {
                                orgAddressInformation.setData(addressInformation.getData());
                                addressInformation = orgAddressInformation;
                            } else {
                                orgAddressInformation = getContactRepository().findByAccountTypeName(customer.getAccountId(), addressInformation.getTypeId(), addressInformation.getName());
                                if (orgAddressInformation != null) {
                                    orgAddressInformation.setData(addressInformation.getData());
                                    addressInformation = orgAddressInformation;
                                }
                            }
                        }

                        if ((orgCustomer == null) || (orgAddressInformation == null)) {
                            addressInformation.setAccountId(customer.getAccountId());
                        }
                        // Contacts point at the last default main-office address seen, which may
                        // come from an earlier customer if this one has none.
                        if (mainAddress != null) {
                            addressInformation.setAddressId(mainAddress.getId());
                        }

                        getContactRepository().save(addressInformation);
                    } else if (o instanceof ArrayList) {
                        ArrayList list = (ArrayList) o;
                        // Custom fields arrive as a list and are recognised by the type of the
                        // first element; an empty list is ignored.
                        if (!list.isEmpty() && (list.get(0) instanceof CustomField)) {
                            List<CustomField> customFieldList = (ArrayList<CustomField>) o;
                            if (customFieldList != null) {
                                importCustomFields(customFieldList, RecordTypeConst.CUSTOMER.getId(), customer.getId());
                            }
                        }
                    }
                }
                getTransactionRepository().commit();
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.CUSTOMERS);
            } catch (ExceptionMainFree e) {
                getTransactionRepository().rollback();
                handleDataException(e);
                LOGGER.log(Level.WARN, "Problem importing customer: " + e.getMessage(), e);
                errorMessage.append("Unable to import customer: ");
                if (customer != null) {
                    errorMessage.append(customer.getName()).append(" ");
                    LOGGER.log(Level.WARN, "customer name = " + customer.getName(), e);
                }
                errorMessage.append("\n");

            }
        }
        if (!Util.isEmpty(errorMessage)) {
            throw new FbiException(FbiMessage.GENERAL, errorMessage.toString());
        }
    }

    /**
     * Drops the first line when it equals name exactly; for example "Corner Store\n5 Oak Rd\nUnit
     * 2" with the name "Corner Store" gives "5 Oak Rd\nUnit 2". If the name is the only line, the
     * result is an empty string. Any other address is returned unchanged. address and name must
     * not be null.
     */
    public static String getAddressWithoutName(String address, String name) {
        String[] lines = address.split("\\n");
        if (name.equals(lines[0])) {
            StringBuilder addressNoName = new StringBuilder();
            for (int i = 1; i < lines.length; i++) {
                // Puts a newline between the kept lines but not before the first one.
                if (i != 1) {
                    addressNoName.append("\n");
                }
                addressNoName.append(lines[i]);
            }
            return addressNoName.toString();
        }
        return address;
    }

    /**
     * Reads and saves users batch by batch, committing after each, until the importer reports no
     * more items.
     */
    private void importUsers(AccountingModule accountingModule) throws FbiException {
        LogicAccounting.qbImport.initGetItems();
        while (LogicAccounting.qbImport.hasMoreItems()) {
            List<OneToManyWrapper> users = LogicAccounting.qbImport.getUsers();
            if (users == null) {
                throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
            }
            saveUsers(users, accountingModule);
            getTransactionRepository().commit();
        }
        getTransactionRepository().commit();
    }

    /**
     * Adds only users whose user names are new; existing ones are skipped silently. Each new user
     * gets a password encoded from a random UUID, a report tree, the importing user's default
     * location group as default, membership in the Sales Rep group, and a memo. Each user commits
     * on its own, failures roll back and are listed, and the list is thrown as GENERAL at the end.
     */
    @SuppressWarnings("all")
    private void saveUsers(List<OneToManyWrapper> userList, AccountingModule accountingModule) throws FbiException {
        StringBuilder errorMessage = new StringBuilder();
        for (OneToManyWrapper oneToManyWrapper : userList) {
            SysUserFpo sysUserFpo = null;
            try {
                sysUserFpo = (SysUserFpo) oneToManyWrapper.getObject();
                SysUserFpo existingUserFpo = getSysUserRepository().findByUsername(sysUserFpo.getUserName());
                if (existingUserFpo != null) {
                    continue;
                }
                byte[] newPassword = null;
                try {
                    newPassword = Password.encode(UUID.randomUUID().toString());
                } catch (Exception e) {
                    LOGGER.log(Level.ERROR, "Unable to set password:" + e.getMessage(), e);
                }

                sysUserFpo.setUserPwd(new String(newPassword));
                sysUserFpo = getSysUserRepository().save(sysUserFpo);

                getLogicUser().createReportTreeForUser(sysUserFpo);

                // The default location group comes from the user running the import, not from the
                // imported user.
                int locationGroupId = logicLocationGroup.getDefaultLocationGroupId(accountingModule.getUserID());
                UserToLgFpo userToLgFpo = new UserToLgFpo();
                userToLgFpo.setUserId(sysUserFpo.getId());
                userToLgFpo.setLocationGroupId(locationGroupId);
                userToLgFpo.setDefaultFlag(true);
                getUserToLgRepository().save(userToLgFpo);

                // The Sales Rep group is created the first time it is missing; later users in the
                // same run find it by name and reuse it.
                UserGroupFpo salesRepGroup = getUserGroupRepository().findByName("Sales Rep");
                if (salesRepGroup == null) {
                    salesRepGroup = new UserGroupFpo();
                    salesRepGroup.setName("Sales Rep");
                    salesRepGroup = getUserGroupRepository().save(salesRepGroup);
                }

                UserGroupRelationFpo repLink = new UserGroupRelationFpo();
                repLink.setGroupId(salesRepGroup.getId());
                repLink.setUserId(sysUserFpo.getId());
                getUserGroupRelationRepository().save(repLink);

                // The memo records where the user came from and is written under the name "QB
                // Import".
                MemoFpo memoFpo = new MemoFpo();
                memoFpo.setDateCreated(Calendar.getInstance().getTime());

                memoFpo.setMemo("User imported as Sales Rep from QuickBooks");
                memoFpo.setUserName("QB Import");
                memoFpo.setTableId(RecordTypeConst.SYS_USER.getId());
                memoFpo.setRecordId(sysUserFpo.getId());

                getMemoRepository().save(memoFpo);

                ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.COMPANY);
                getTransactionRepository().commit();
            } catch (ExceptionMainFree e) {
                getTransactionRepository().rollback();
                LOGGER.log(Level.ERROR, e.getMessage(), e);
                errorMessage.append("Unable to import user: ");
                if (sysUserFpo != null) {
                    errorMessage.append(sysUserFpo.getUserName());
                }
                errorMessage.append("\n");
            }
        }
        if (!Util.isEmpty(errorMessage)) {
            throw new FbiException(FbiMessage.GENERAL, errorMessage.toString());
        }
    }

    /**
     * Reads and saves classes batch by batch, committing after each, until the importer reports no
     * more items.
     */
    private void importClasses() throws FbiException {
        LogicAccounting.qbImport.initGetItems();
        while (LogicAccounting.qbImport.hasMoreItems()) {
            List<OneToManyWrapper> classes = LogicAccounting.qbImport.getClasses();
            if (classes == null) {
                throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
            }
            saveClasses(classes);
            getTransactionRepository().commit();
        }
        getTransactionRepository().commit();
    }

    /**
     * Classes arrive with their ancestor names as string associations. Parents are looked up first
     * in parentLookupMap, which holds classes saved earlier in this batch keyed by full name, and
     * otherwise through logicQbClass. An existing class with the same name and parent only takes
     * the new accounting id and hash. Each class commits on its own; failures roll back and are
     * thrown together as GENERAL.
     */
    @SuppressWarnings("all")
    private void saveClasses(List<OneToManyWrapper> qbClassList) throws FbiException {
        StringBuilder errorMessage = new StringBuilder();

        Map<String, QbClassFpo> parentLookupMap = new HashMap<String, QbClassFpo>();
        String fullName;

        for (OneToManyWrapper oneToManyWrapper : qbClassList) {

            QbClassFpo qbClassFpo = (QbClassFpo) oneToManyWrapper.getObject();
            if (qbClassFpo == null) {
                continue;
            }
            // Without associations, the full name is the class name itself and no parent is set.
            fullName = qbClassFpo.getName();
            // Each association overwrites the full name and the parent id, so the last one decides
            // both. For a parent "Region" and the class "West", the full name becomes
            // "Region:West".
            for (Object association : oneToManyWrapper.getAssociations()) {
                String parentName = (String) association;
                fullName = parentName + ":" + qbClassFpo.getName();
                int parentId;
                // Parents saved earlier in this batch are taken from the map, which only helps
                // when a parent comes before its children in the list.
                if (parentLookupMap.containsKey(parentName)) {
                    parentId = parentLookupMap.get(parentName).getId();
                } else {
                    parentId = logicQbClass.getQbClassId(parentName, false);
                }
                qbClassFpo.setParentId(parentId);
            }
            try {
                QbClassFpo existingClass = getQbClassRepository().findByNameAndParentId(qbClassFpo.getName(), qbClassFpo.getParentId());
                if (existingClass != null) {
                    existingClass.setAccountingId(qbClassFpo.getAccountingId());
                    existingClass.setAccountingHash(qbClassFpo.getAccountingHash());
                    qbClassFpo = existingClass;
                }
                logicQbClass.saveQbClass(qbClassFpo);
                // The saved class is stored under its full name so that later children in the
                // batch can find it without a lookup.
                parentLookupMap.put(fullName, qbClassFpo);
                getTransactionRepository().commit();
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.CLASSES);
            } catch (FBException | ExceptionMainFree e) {
                // Both failure types roll back only this class. Data exceptions also get their SQL
                // logged before the class name is added to the report.
                getTransactionRepository().rollback();
                if (e instanceof ExceptionMainFree) {
                    handleDataException((ExceptionMainFree) e);
                }
                LOGGER.log(Level.WARN, "Problem importing class:", e);
                LOGGER.log(Level.WARN, "Class name = " + qbClassFpo.getName(), e);
                errorMessage.append("Problem importing class: ").append(qbClassFpo.getName()).append("\n");

            }
        }
        if (!Util.isEmpty(errorMessage)) {
            throw new FbiException(FbiMessage.GENERAL, errorMessage.toString());
        }
    }


    /**
     * For each field, makes sure a definition with that name exists on the table, then stores the
     * value for recordId according to its type. An existing value row is updated and a missing one
     * is created. This method does not commit; its callers commit after it returns.
     */
    @SuppressWarnings("all")
    public void importCustomFields(List<CustomField> customFieldList, int tableId, int recordId) {
        for (CustomField customField : customFieldList) {
            CustomFieldFpo customFieldFpo = getCustomFieldRepository().findByNameTableId(customField.getName(), tableId);
            if (customFieldFpo == null) {
                customFieldFpo = new CustomFieldFpo();
                customFieldFpo.setActiveFlag(true);
                customFieldFpo.setCustomFieldTypeId(customField.getTypeID());
                customFieldFpo.setDescription("Imported From QuickBooks");
                customFieldFpo.setName(customField.getName());
                customFieldFpo.setRequired(false);
                // A new field goes to the end of the sort order; with 3 fields already on the
                // table it gets sort order 4.
                customFieldFpo.setSortOrder(getCustomFieldRepository().findByTableId(tableId).size() + 1);
                customFieldFpo.setTableId(tableId);

                customFieldFpo = getCustomFieldRepository().save(customFieldFpo);
            }
            switch (customField.getType()) {
                case CHECKBOX: {
                    // A checkbox is stored as a row only when its text is "true" (any case) or
                    // "1"; an unchecked box adds nothing and leaves any existing row in place.
                    if (("true".equalsIgnoreCase(customField.getInfo())) || ("1".equals(customField.getInfo()))) {
                        CustomIntegerFpo customIntegerFpo = getCustomIntegerRepository().findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
                        if (customIntegerFpo == null) {
                            customIntegerFpo = new CustomIntegerFpo();
                            customIntegerFpo.setCustomFieldId(customFieldFpo.getId());
                            customIntegerFpo.setRecordId(recordId);
                            getCustomIntegerRepository().save(customIntegerFpo);
                        }
                    }
                    break;
                }
                case COUNT: {
                    CustomIntegerFpo customIntegerFpo = getCustomIntegerRepository().findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
                    if (customIntegerFpo == null) {
                        customIntegerFpo = new CustomIntegerFpo();
                        customIntegerFpo.setCustomFieldId(customFieldFpo.getId());
                        customIntegerFpo.setRecordId(recordId);
                    }
                    // Text that is not an integer is logged, and the row is still saved without a
                    // new value.
                    try {
                        customIntegerFpo.setInfo(Integer.parseInt(customField.getInfo()));
                    } catch (NumberFormatException e) {
                        LOGGER.log(Level.ERROR, e.getMessage(), e);
                    }
                    getCustomIntegerRepository().save(customIntegerFpo);
                    break;
                }
                case DATE: {
                    CustomTimeStampFpo customTimeStampFpo = getCustomTimeStampRepository().findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
                    if (customTimeStampFpo == null) {
                        customTimeStampFpo = new CustomTimeStampFpo();
                        customTimeStampFpo.setCustomFieldId(customFieldFpo.getId());
                        customTimeStampFpo.setRecordId(recordId);
                    }
                    Date customDate = new Date();
                    customTimeStampFpo.setInfo(customDate);
                    getCustomTimeStampRepository().save(customTimeStampFpo);
                    break;
                }
                // LIST values are not stored.
                case LIST: {
                    break;
                }
                case MONEY: {
                    CustomDecimalFpo customMoneyFpo = getCustomDecimalRepository().findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
                    if (customMoneyFpo == null) {
                        customMoneyFpo = new CustomDecimalFpo();
                        customMoneyFpo.setCustomFieldId(customFieldFpo.getId());
                        customMoneyFpo.setRecordId(recordId);
                    }
                    // Money and quantity values are parsed from text into decimals; a parse
                    // failure is logged and the row is still saved.
                    try {
                        customMoneyFpo.setInfo(new Money(customField.getInfo()).bigDecimalValue());
                    } catch (NumberFormatException e) {
                        LOGGER.log(Level.ERROR, "Unable to set Custom Field.", e);
                    }
                    getCustomDecimalRepository().save(customMoneyFpo);
                    break;
                }
                case QUANTITY: {
                    CustomDecimalFpo customQuantityFpo = getCustomDecimalRepository().findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
                    if (customQuantityFpo == null) {
                        customQuantityFpo = new CustomDecimalFpo();
                        customQuantityFpo.setCustomFieldId(customFieldFpo.getId());
                        customQuantityFpo.setRecordId(recordId);
                    }
                    try {
                        customQuantityFpo.setInfo(new Quantity(customField.getInfo()).bigDecimalValue());
                    } catch (NumberFormatException e) {
                        LOGGER.log(Level.ERROR, "Unable to set Custom Field.", e);
                    }
                    getCustomDecimalRepository().save(customQuantityFpo);
                    break;
                }
                default: {
                    // Every type not handled above is stored as plain text.
                    CustomVarCharFpo customVarCharFpo = getCustomVarCharRepository().findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
                    if (customVarCharFpo == null) {
                        customVarCharFpo = new CustomVarCharFpo();
                        customVarCharFpo.setCustomFieldId(customFieldFpo.getId());
                        customVarCharFpo.setRecordId(recordId);
                    }
                    customVarCharFpo.setInfo(customField.getInfo());
                    getCustomVarCharRepository().save(customVarCharFpo);
                    break;
                }
            }
        }

    }

    /**
     * Adds tax rates whose names are new. The first association, if there is one, is the tax
     * agency's vendor name; it is linked only when that vendor already exists locally, otherwise a
     * warning is logged and the rate is saved without a vendor. All new rates are committed
     * together at the end.
     */
    @Transactional(rollbackFor = Exception.class)
    public void importSalesTaxRate() throws FbiException {
        List<OneToManyWrapper> items = LogicAccounting.qbImport.getSalesTaxRates();
        if (items == null) {
            throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
        }
        if (items.isEmpty()) {
            return;
        }
        for (OneToManyWrapper oneToMany : items) {
            TaxRateFpo taxRateFpo = (TaxRateFpo) oneToMany.getObject();
            if (getTaxRateRepository().findByName(taxRateFpo.getName()) != null) {
                continue;
            }
            Iterator collectionIterator = oneToMany.getAssociations().iterator();
            if (collectionIterator.hasNext()) {
                String taxAgencyName = (String) collectionIterator.next();
                VendorFpo vendorFpo = getVendorRepository().findByName(taxAgencyName);
                if (vendorFpo == null) {
                    LOGGER.log(Level.WARN, "The Tax Agency vendor name (" + taxAgencyName + ") was not found.  Make sure we have imported the vendor first.");
                } else {
                    taxRateFpo.setVendorId(vendorFpo.getId());
                }
            }
            taxRateFpo = getTaxRateRepository().save(taxRateFpo);
            // Each new rate is added to the server cache right after it is saved, so the order
            // imports can find it by name. Progress is counted under PARTS.
            ServerCache.addCacheObject(CacheListType.TAX, LogicTaxRate.getTaxRateSearch(taxRateFpo));
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.PARTS);
        }
        getTransactionRepository().commit();
    }

    /**
     * UOMs come first because the item imports read the cached UOM map that importUoms fills.
     * Plain parts come before assemblies because BOM lines are resolved to parts by number.
     * Discounts come before groups, and groups come last, because kit lines are resolved to
     * products, tax rates and discounts by name. Only inventory items and assemblies can import
     * quantities.
     */
    private void importItems(int locationID, boolean importBOMs, boolean importInventory) throws FbiException {
        importUoms();
        importInventoryItems(locationID, importInventory);
        importNonInventoryItems();
        importServiceItems(locationID);
        importOtherChargeItems();
        importDiscountItems();
        if (importBOMs) {
            importInventoryAssemblies(locationID, importInventory);
        }
        importInventoryGroups();
    }

    /**
     * Adds discounts whose names are unique and commits after each batch. Failures are rolled back
     * and logged here instead of being passed to the caller, so they do not appear in the error
     * report.
     */
    private void importDiscountItems() {
        try {
            LogicAccounting.qbImport.initGetItems();
            while (LogicAccounting.qbImport.hasMoreIter()) {
                List<DiscountFpo> items = LogicAccounting.qbImport.getDiscountItems();
                if (items == null) {
                    throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
                }
                for (DiscountFpo discountFpo : items) {
                    if (getDiscountRepository().isNameUnique(discountFpo.getId(), discountFpo.getName())) {
                        getDiscountRepository().save(discountFpo);
                        ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.PARTS);
                    }
                }
                getTransactionRepository().commit();
            }
        } catch (Exception | ExceptionMainFree e) {
            getTransactionRepository().rollback();
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
    }

    /**
     * Other-charge items are saved with location 0, no BOM collection and no quantities.
     */
    private void importOtherChargeItems() throws FbiException {
        LogicAccounting.qbImport.initGetItems();
        while (LogicAccounting.qbImport.hasMoreIter()) {
            List<OneToManyWrapper> items = LogicAccounting.qbImport.getOtherChargeItems();
            if (items == null) {
                throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
            }
            saveItems(items, 0, null, false);
        }
    }

    /**
     * The location is passed on, but since quantities are not imported, saveItems does not use it.
     */
    private void importServiceItems(int locationID) throws FbiException {
        LogicAccounting.qbImport.initGetItems();
        while (LogicAccounting.qbImport.hasMoreIter()) {
            List<OneToManyWrapper> items = LogicAccounting.qbImport.getServiceItems(LogicAccounting.qbDriver.getQBCache().getCachedUomMap());
            if (items == null) {
                throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
            }
            saveItems(items, locationID, null, false);
        }
    }

    /**
     * Non-inventory items get the cached UOM map and are saved with location 0, no BOM collection
     * and no quantities.
     */
    private void importNonInventoryItems() throws FbiException {
        LogicAccounting.qbImport.initGetItems();
        while (LogicAccounting.qbImport.hasMoreIter()) {
            List<OneToManyWrapper> items = LogicAccounting.qbImport.getNonInventory(LogicAccounting.qbDriver.getQBCache().getCachedUomMap());
            if (items == null) {
                throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
            }
            saveItems(items, 0, null, false);
        }
    }

    /**
     * Skipped when AccountingModule.isAu() is true, and a failure reading the unit sets only logs
     * a warning. First, a local UOM is found or created for each set's base unit, committed, and
     * stored in the driver's UOM map under the set's list id for the item imports. Any failure
     * there is thrown after the cache update and before any conversion is touched. Second,
     * conversions are added between each base unit and its related units.
     */
    private void importUoms() throws FbiException {
        if (AccountingModule.isAu()) {
            return;
        }
        List<UnitOfMeasureSetRet> qbUomList;
        try {
            qbUomList = LogicAccounting.qbImport.importUoms();
        } catch (ExceptionMainFree e) {
            LOGGER.log(Level.WARN, e.getMessage());
            return;
        }


        StringBuilder errorMessage = new StringBuilder();
        Map<String, UomFpo> fbUomMap = new HashMap<String, UomFpo>();
        for (UnitOfMeasureSetRet qbUom : qbUomList) {
            try {
                UomFpo uomFpo = createUom(qbUom);
                // Keyed by name, so a unit reached through several sets is sent to the cache only
                // once.
                fbUomMap.put(uomFpo.getName(), uomFpo);
                LogicAccounting.qbDriver.getQBCache().getCachedUomMap().put(qbUom.getListCore().getListID(), uomFpo);
                getTransactionRepository().commit();
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.PARTS);
            } catch (FBException e) {
                getTransactionRepository().rollback();
                LOGGER.log(Level.ERROR, e.getMessage(), e);
                errorMessage.append("Error importing UOM ").append(qbUom.getBaseUnit().getName()).append(": ").append(e.getMessage()).append("\n");
            }
        }
        // The cache is updated before the error check, so units saved before a failure are still
        // visible.
        ServerCache.addCacheList(CacheListType.UOM, new ArrayList<UomFpo>(fbUomMap.values()));

        if (!Util.isEmpty(errorMessage)) {
            throw new FbiException(FbiMessage.GENERAL, errorMessage.toString());
        }

        for (UnitOfMeasureSetRet qbUom : qbUomList) {
            if (Util.isEmpty(qbUom.getRelatedUnit())) {
                continue;
            }
            // The base unit is looked up again by name; it was saved in the first loop.
            UomFpo fromUomFpo = getUomRepository().findByName(qbUom.getBaseUnit().getName());
            for (RelatedUnit relatedUnit : qbUom.getRelatedUnit()) {
                UomFpo toUomFpo = getUomRepository().findByName(relatedUnit.getName());
                if (toUomFpo != null) {
                    // make sure the "From" UOM has not been assigned to the "To" UOM already
                    if (UOMUtil.convertQty(Quantity.ONE, fromUomFpo.getId(), toUomFpo.getId()) == null) {
                        // Two rows are saved per related unit, one in each direction, and both are
                        // committed before they are cached.
                        UomConversionFpo toUomConversion = createUomConversion(fromUomFpo, toUomFpo, relatedUnit.getConversionRatio(), false);
                        toUomConversion = getUomConversionRepository().save(toUomConversion);

                        // The reverse row uses the same ratio as a multiplier instead of a factor;
                        // see createUomConversion.
                        UomConversionFpo fromUomConversion = createUomConversion(toUomFpo, fromUomFpo, relatedUnit.getConversionRatio(), true);
                        fromUomConversion = getUomConversionRepository().save(fromUomConversion);

                        getTransactionRepository().commit();

                        ServerCache.addCacheObject(CacheListType.UOM_CONVERSION, toUomConversion);
                        ServerCache.addCacheObject(CacheListType.UOM_CONVERSION, fromUomConversion);
                    }
                }
            }
        }

    }

    /**
     * multiply chooses where the ratio goes. Example: base Each, related Box, ratio 12.0. The call
     * with false (from Each to Box) stores multiply 1 and factor 12.0. The call with true (from
     * Box to Each) stores multiply 12.0 and factor 1. Both describe the link as "1 Box = 12.0
     * Each".
     */
    private UomConversionFpo createUomConversion(UomFpo fromUomFpo, UomFpo toUomFpo, double conversionRatio, boolean multiply) {
        UomConversionFpo uomConversion = new UomConversionFpo();
        uomConversion.setToUomId(toUomFpo.getId());
        uomConversion.setFromUomId(fromUomFpo.getId());
        if (multiply) {
            uomConversion.setMultiply(conversionRatio);
            uomConversion.setFactor(Quantity.ONE.doubleValue());
            uomConversion.setDescription("1 " + fromUomFpo.getName() + " = " + conversionRatio + " " + toUomFpo.getName());
        } else {
            uomConversion.setMultiply(Quantity.ONE.doubleValue());
            uomConversion.setFactor(conversionRatio);
            uomConversion.setDescription("1 " + toUomFpo.getName() + " = " + conversionRatio + " " + fromUomFpo.getName());
        }
        return uomConversion;
    }

    /**
     * Returns the local UOM whose name equals the base unit's name. Otherwise it throws
     * FBException when the abbreviation is already used as another unit's code; if not, it saves a
     * new non-integral, editable COUNT unit named after the base unit, with the set's name as its
     * description.
     */
    private UomFpo createUom(UnitOfMeasureSetRet qbUom) throws FBException {
        BaseUnit baseUnit = qbUom.getBaseUnit();
        UomFpo uomFpo = getUomRepository().findByName(baseUnit.getName());
        if (uomFpo != null) {
            return uomFpo;
        }
        // A name match returned above, so reaching this point means the code belongs to a
        // differently named unit, which would clash.
        uomFpo = getUomRepository().findByCode(baseUnit.getAbbreviation());
        if (uomFpo != null) {
            throw new FBException("Abbreviation is already in use: " + baseUnit.getAbbreviation());
        }
        uomFpo = new UomFpo();
        uomFpo.setName(baseUnit.getName());
        uomFpo.setDescription(qbUom.getName());
        uomFpo.setIntegral(false);
        uomFpo.setCode(baseUnit.getAbbreviation());
        uomFpo.setUomType(UOMTypeConst.COUNT.getId());
        uomFpo.setReadOnly(false);
        uomFpo.setActiveFlag(qbUom.isActive());
        return getUomRepository().save(uomFpo);
    }


    private void importInventoryItems(int locationID, boolean importInventoryQuantities) throws FbiException {
        LogicAccounting.qbImport.initGetItems();
        while (LogicAccounting.qbImport.hasMoreIter()) {
            List<OneToManyWrapper> items = LogicAccounting.qbImport.getInventory(importInventoryQuantities, LogicAccounting.qbDriver.getQBCache().getCachedUomMap());
            // A null batch here ends the step quietly, unlike the other item steps, which throw.
            if (items == null) {
                return;
            }
            saveItems(items, locationID, null, importInventoryQuantities);
        }
    }

    private void importInventoryGroups() throws FbiException {
        LogicAccounting.qbImport.initGetItems();
        while (LogicAccounting.qbImport.hasMoreIter()) {
            List<OneToManyWrapper> items = LogicAccounting.qbImport.getInventoryGroups();
            if (items == null) {
                throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
            }
            // Each batch of groups is committed after saveItemGroups, which does not commit on its
            // own.
            saveItemGroups(items);
            getTransactionRepository().commit();
        }
    }

    /**
     * Assembly parts are saved first through saveItems, which fills assemblies with each new
     * part's BOM lines keyed by part id. Assemblies that already existed are skipped there and get
     * no BOM. A BOM is then built per collected part: a finished-good line for the part itself
     * with quantity 1, followed by the raw lines whose descriptions name existing part numbers.
     * Each BOM commits on its own; failures are thrown together as BOM_GENERAL_ERROR.
     */
    private void importInventoryAssemblies(int locationID, boolean importInventoryQuantities) throws FbiException {
        LogicAccounting.qbImport.initGetItems();
        Map<Integer, List<BOMItem>> assemblies = new HashMap<Integer, List<BOMItem>>();
        while (LogicAccounting.qbImport.hasMoreIter()) {
            List<OneToManyWrapper> items = LogicAccounting.qbImport.getInventoryAssemblies(LogicAccounting.qbDriver.getQBCache().getCachedUomMap());
            if (items == null) {
                throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
            }
            saveItems(items, locationID, assemblies, importInventoryQuantities);
            getTransactionRepository().commit();
        }
        StringBuilder errorMessage = new StringBuilder();

        for (Integer partID : assemblies.keySet()) {
            // A part missing from the cache list is loaded from the repository and wrapped with
            // its UOM code.
            PartSearchImpl fgPartSearch = CacheListType.PART.getFbData(partID.intValue());
            if (fgPartSearch == null) {
                PartFpo fgPart = getPartRepository().findById(partID);
                fgPartSearch = new PartSearchImpl(fgPart, UOMUtil.getUom(fgPart.getUomId(), false).getCode());
            }
            List<BOMItem> bomItemsRGs = assemblies.get(partID);
            List<BOMItem> bomItems = new ArrayList<BOMItem>();
            BOMItem bomItemFG = new BOMItemImpl();
            bomItemFG.setPart(new PartImpl());
            bomItemFG.getPart().setUOM(new UOMImpl());
            bomItemFG.getPart().getUOM().setUomId(fgPartSearch.getUOMId());
            bomItemFG.getPart().setID(partID);
            bomItemFG.setDescription(LogicBom.getBomItemDefaultDescription(fgPartSearch.getNumber(), BOMItemTypeConst.FINISHED_GOOD));
            bomItemFG.setQty(Quantity.ONE);
            // Sorts the finished good after the incoming lines; with 3 incoming lines it gets sort
            // id 4 in both orders.
            bomItemFG.setSortIDConfig(bomItemsRGs.size() + 1);
            bomItemFG.setSortIDInstruct(bomItemsRGs.size() + 1);
            bomItemFG.setType(BOMItemTypeConst.FINISHED_GOOD);
            bomItemFG.setUOM(new UOMImpl());
            bomItemFG.getUOM().setUomId(-174);
            bomItems.add(bomItemFG);

            for (BOMItem bomItem : bomItemsRGs) {
                // The incoming description is treated as the component's part number. Once the
                // part is found, the line gets its id and UOM, and the description is replaced by
                // the default raw-good text. Lines naming unknown parts are left out of the BOM.
                PartFpo subPart = getPartRepository().findByNum(bomItem.getDescription());
                if (subPart != null) {
                    bomItem.getPart().setID(subPart.getId());
                    bomItem.getPart().getUOM().setUomId(subPart.getUomId());
                    bomItem.setDescription(LogicBom.getBomItemDefaultDescription(subPart.getNum(), BOMItemTypeConst.RAW_GOOD));
                    bomItems.add(bomItem);
                }
            }
            BOM bom = LogicBom.createNewBom();
            bom.setNum(fgPartSearch.getNumber());
            // The BOM number is the finished part's number, and its description falls back to the
            // default finished-good text when the part has none.
            String bomDescription = fgPartSearch.getDescription();
            if (bomDescription != null) {
                bom.setDescription(bomDescription);
            } else {
                bom.setDescription(LogicBom.getBomItemDefaultDescription(fgPartSearch.getNumber(), BOMItemTypeConst.FINISHED_GOOD));
            }
            bom.setNote("Imported from QuickBooks");
            bom.setItems(bomItems);
            bom.setTypeID(0);
            // A failed save rolls back only this BOM and is reported by number.
            try {
                logicBom.saveBom(bom, false);
                getTransactionRepository().commit();
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.BOM);
            } catch (FbiException e) {
                getTransactionRepository().rollback();
                errorMessage.append("Unable to save BOM: ").append(bom.getNum()).append("\n");
                LOGGER.log(Level.ERROR, e.getMessage(), e);
            }
        }
        if (!Util.isEmpty(errorMessage)) {
            throw new FbiException(FbiMessage.BOM_GENERAL_ERROR, errorMessage.toString());
        }
    }

    /**
     * Saves each part whose number is new, together with its associated product, reorder settings,
     * vendor part, BOM lines and custom fields; an existing number skips the part and all its
     * associations. List associations are told apart by their first element, and the vendor name
     * by a "VP|" prefix. Each part commits on its own, failures roll back and are thrown together
     * as GENERAL, and true is returned whenever it does not throw.
     */
    @SuppressWarnings("all")
    private boolean saveItems(Collection<OneToManyWrapper> items, int locationID, Map<Integer, List<BOMItem>> assemblies, boolean importQuantity) throws FbiException {
        StringBuilder errorMessage = new StringBuilder();
        PartFpo partFpo = null;
        for (OneToManyWrapper item : items) {
            try {
                partFpo = (PartFpo) item.getObject();
                PartFpo existingPart = getPartRepository().findByNum(partFpo.getNum());
                if (existingPart != null) {
                    continue;
                }
                ProductFpo product = null;
                PartReorderFpo reorderFPO = null;
                VendorPartFpo vendorPartFpo = null;
                String vendorName = null;
                ArrayList<BOMItem> bomItems = null;
                ArrayList<CustomField> customFields = null;
                for (Object ob : item.getAssociations()) {
                    if (ob instanceof ProductFpo) {
                        product = (ProductFpo) ob;
                    } else if (ob instanceof PartReorderFpo) {
                        reorderFPO = (PartReorderFpo) ob;
                    } else if (ob instanceof VendorPartFpo) {
                        vendorPartFpo = (VendorPartFpo) ob;
                    } else if (ob instanceof ArrayList) {
                        ArrayList associationList = (ArrayList) ob;
                        if (associationList.size() > 0) {
                            if (associationList.get(0) instanceof BOMItem) {
                                bomItems = (ArrayList<BOMItem>) ob;
                            } else if (associationList.get(0) instanceof CustomField) {
                                customFields = (ArrayList<CustomField>) ob;
                            }
                        }
                    } else if (ob instanceof String && ob.toString().startsWith("VP|")) {
                        vendorName = ob.toString();
                    }
                }

                // The importer carries the on-hand quantity in the cycle count tolerance field; it
                // is read here and then reset to 0, so the quantity is never stored as a
                // tolerance.
                Quantity quantityOnHand = partFpo.getCycleCountTol();
                partFpo.setCycleCountTol(new Quantity(0L));
                partFpo = getPartRepository().save(partFpo);

                PartSearchImpl partSearch = logicPart.getPartSearch(partFpo);
                // The part is cached right after it is saved, before its associations.
                ServerCache.addCacheObject(CacheListType.PART, partSearch);

				if (product != null) {
					product.setPartId(partFpo.getId());
					getProductRepository().save(product);
				}
				if (reorderFPO != null) {
					reorderFPO.setPartId(partFpo.getId());
					getPartReorderRepository().save(reorderFPO);
				}
                // A vendor part is saved only when both it and the vendor name came with the item
                // and the vendor exists locally; it uses the part's UOM.
                if (vendorPartFpo != null && vendorName != null) {

                    String vendorNameReal = vendorName.substring(3);  // first 3 chars are "VP|"
                    VendorFpo vendorFpo = getVendorRepository().findByName(vendorNameReal);
                    if (vendorFpo != null) {  // will not try to import if no vendor
                        vendorPartFpo.setPartId(partFpo.getId());
                        vendorPartFpo.setVendorId(vendorFpo.getId());
                        vendorPartFpo.setUomId(partFpo.getUomId());
						getVendorPartRepository().save(vendorPartFpo);
					}
				}
				// BOM lines are collected only when a map is passed, which happens only in the
				// assembly import.
				if (bomItems != null && assemblies != null) {
					assemblies.put(partFpo.getId(), bomItems);
				}
				if (customFields != null) {
					importCustomFields(customFields, RecordTypeConst.PART.getId(), partFpo.getId());
				}

                // With quantities requested and a positive quantity, a tag is added at the chosen
                // location with a total cost of standard cost times quantity; for example, 5 units
                // at 2.50 give 12.50. The UOM conversion arguments are both 1 and no serials are
                // given. A failure here is only logged, so the part stays saved without stock.
                if (importQuantity && quantityOnHand.greaterThan(0)) {
                    Tag tag = new TagImpl();
                    tag.setPartID(partFpo.getId());
                    tag.setLocation(getObjectManager().getLocation(locationID));
                    try {
                        ArrayList<SerialBox> serialList = null;
                        int cvtFromUOM = 1;
                        int cvtToUOM = 1;
                        String note = null;
                        Date actionDate = new Date();
                        Money totalCost = partFpo.getStdCost().multiply(quantityOnHand);
                        logicInventory.addInventoryTag(tag, quantityOnHand, totalCost, serialList, cvtFromUOM, cvtToUOM, note, actionDate, -1, -1);
                    } catch (Exception e) {
                        LOGGER.log(Level.ERROR, "Trying to update Quantity on Hand failed for the following part: " + partFpo.getNum(), e);
                    }

                } else if (!importQuantity || quantityOnHand.equals(Quantity.ZERO)) {
                    // When quantities are not imported, or the quantity is exactly zero, a
                    // non-zero standard cost is recorded as an empty average cost. A negative
                    // quantity with quantities requested matches neither branch.
                    Money avgCost = partFpo.getStdCost();
                    if ((avgCost != null) && (!avgCost.equals(Money.ZERO))) {
                        getCostManager().addEmptyAverageCost(partFpo.getId(), avgCost);
                    }
                }
                getTransactionRepository().commit();
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.PARTS);
            } catch (ExceptionMainFree e) {
                getTransactionRepository().rollback();
                handleDataException(e);
                LOGGER.log(Level.ERROR, e.getMessage(), e);
                errorMessage.append("Unable to import item: ");
                if (partFpo != null) {
                    errorMessage.append(partFpo.getNum());
                }
                errorMessage.append("\n");
            }
        }
        if (!Util.isEmpty(errorMessage)) {
            throw new FbiException(FbiMessage.GENERAL, errorMessage.toString());
        }
        return true;
    }

    /**
     * Works in two passes. First each new group is saved as a product, and its kit lines are held
     * by the new product id. Then each held line is resolved by the name in its description and
     * saved. An existing product number skips the group. If any group fails, the error is thrown
     * before the second pass, so no kit lines from that batch are saved. This method never
     * commits; importInventoryGroups commits after each batch.
     */
    @SuppressWarnings("all")
    private boolean saveItemGroups(List<OneToManyWrapper> items) throws FbiException {
        StringBuilder errorMessage = new StringBuilder();
        ProductFpo kitProductFpo = null;
        Map<Integer, List<KitItemFpo>> kitItemMap = new HashMap<Integer, List<KitItemFpo>>();
        for (OneToManyWrapper oneToMany : items) {
            try {
                kitProductFpo = (ProductFpo) oneToMany.getObject();
                ProductFpo existingProduct = getProductRepository().findByNumber(kitProductFpo.getNum());
                if (existingProduct != null) {
                    continue;
                }

                List<KitItemFpo> kitItems = null;
                ArrayList<CustomField> customFields = null;
                // Only list associations are used: kit lines or custom fields, told apart by their
                // first element.
                for (Object associations : oneToMany.getAssociations()) {
                    if (associations instanceof ArrayList) {
                        ArrayList associationList = (ArrayList) associations;
                        if (associationList.size() > 0) {
                            if (associationList.get(0) instanceof KitItemFpo) {
                                kitItems = (ArrayList) associations;
                            } else if (associationList.get(0) instanceof CustomField) {
                                customFields = (ArrayList<CustomField>) associations;
                            }
                        }
                    }
                }
                // The product is saved before its custom fields so they can be attached under the
                // new id.
                kitProductFpo = getProductRepository().save(kitProductFpo);
                if (kitItems != null) {
                    kitItemMap.put(kitProductFpo.getId(), kitItems);
                }

                if (customFields != null) {
                    importCustomFields(customFields, RecordTypeConst.PART.getId(), kitProductFpo.getId());
                }
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.PARTS);
            } catch (ExceptionMainFree e) {
                handleDataException(e);
                LOGGER.log(Level.ERROR, e.getMessage(), e);
                errorMessage.append("Unable to import item group: ");
                if (kitProductFpo != null) {
                    errorMessage.append(kitProductFpo.getNum());
                }
                errorMessage.append("\n");
            }
        }
        if (!Util.isEmpty(errorMessage)) {
            throw new FbiException(FbiMessage.GENERAL, errorMessage.toString());
        }

        // handle kit items now that all products exist

        for (Integer productId : kitItemMap.keySet()) {
            for (KitItemFpo kitItemFpo : kitItemMap.get(productId)) {
                // Which id is positive only tells the kind of line. The value is then replaced by
                // the id found by name, and a line whose name matches nothing is skipped.
                if (kitItemFpo.getProductId() > 0) {
                    ProductFpo product = getProductRepository().findByNumber(kitItemFpo.getDescription());
                    if (product != null) {
                        // The description becomes number and description joined by " - ", for
                        // example "M4 - Steel screw".
                        kitItemFpo.setDescription(product.getNum() + " - " + product.getDescription());
                        kitItemFpo.setProductId(product.getId());
                        kitItemFpo.setUomId(product.getUomId());
                        kitItemFpo.setKitProductId(productId);
                        getKitItemRepository().save(kitItemFpo);
                    }
                } else if (kitItemFpo.getTaxRateId() > 0) {
                    // A tax line is matched by rate name and typed as TAX.
                    TaxRateFpo taxRate = getTaxRateRepository().findByName(kitItemFpo.getDescription());
                    if (taxRate != null) {
                        kitItemFpo.setDescription(taxRate.getName() + " - " + taxRate.getDescription());
                        kitItemFpo.setTaxRateId(taxRate.getId());
                        kitItemFpo.setKitProductId(productId);
                        kitItemFpo.setSoItemTypeId(SOItemTypeConst.TAX.getId());
                        getKitItemRepository().save(kitItemFpo);
                    }
                } else if (kitItemFpo.getDiscountId() > 0) {
                    // A discount line is matched by name; a percentage discount becomes a
                    // percentage line and any other type an amount line.
                    DiscountFpo discount = getDiscountRepository().findByName(kitItemFpo.getDescription());
                    if (discount != null) {
                        kitItemFpo.setDescription(discount.getName() + " - " + discount.getDescription());
                        kitItemFpo.setDiscountId(discount.getId());
                        kitItemFpo.setKitProductId(productId);
                        if (discount.getTypeId() == ItemAdjustTypeConst.PERCENTAGE.getId()) {
                            kitItemFpo.setSoItemTypeId(SOItemTypeConst.DISCOUNT_PERCENTAGE.getId());
                        } else {
                            kitItemFpo.setSoItemTypeId(SOItemTypeConst.DISCOUNT_AMOUNT.getId());
                        }
                        getKitItemRepository().save(kitItemFpo);
                    }
                } else {
                    // A line with no positive product, tax rate or discount id is only logged.
                    LOGGER.log(Level.WARN, "Unknown Kit Item Type... (" + kitItemFpo.getDescription() + ")");
                }
            }
        }
        return true;
    }

    /**
     * Logs the SQL of a Hibernate DataException found two causes deep under a
     * PersistenceException; any other shape is ignored. It only logs and never rethrows.
     */
    private void handleDataException(ExceptionMainFree e) {
        if (e.getCause() instanceof PersistenceException) {
            if (e.getCause().getCause() != null) {
                if (e.getCause().getCause() instanceof DataException) {
                    DataException de = (DataException) e.getCause().getCause();
                    LOGGER.log(Level.INFO, "SQL Error: " + de.getSQL());
                }
            }
        }
    }
}
