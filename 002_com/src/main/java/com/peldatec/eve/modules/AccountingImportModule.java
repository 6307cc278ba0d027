/*
 * Imports records from the connected accounting system into the local database, one kind at a
 * time. The kinds are accounts, company details, ship methods, payment terms, users, classes,
 * currencies, vendors, sales tax rates, customers, items (units of measure, parts, assemblies and
 * groups), and open sales orders, invoices and purchase orders. importAccountingItems is the entry
 * point: it reads a map of requested import types and runs the steps in a fixed order, because
 * later steps look up by name records that earlier steps saved. Data arrives through the static
 * AccountingModule.qbImport and qbDriver objects, is turned into entity objects, saved through
 * inherited repositories, and committed per record or per batch. Most save loops roll back only
 * the failing record, gather its message, and throw one combined FbiException at the end, which
 * the entry point adds to a single error text on the response.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.data.accounting.OneToManyWrapper;
import com.peldatec.common.data.accounting.SyncManager;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.acctdriver.CompanyInfo;
import com.peldatec.eve.modules.acctdriver.FBAccountingException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.eve.modules.logic.setup.LogicCurrency;
import com.peldatec.eve.modules.logic.setup.LogicUser;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.security.Password;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.QBClassFPO;
import com.dortevia.fbdata.accounts.AccountFPO;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.fbdata.accounts.Company;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fbdata.custom.CustomDecimalFPO;
import com.dortevia.fbdata.custom.CustomFieldFPO;
import com.dortevia.fbdata.custom.CustomIntegerFPO;
import com.dortevia.fbdata.custom.CustomTimeStampFPO;
import com.dortevia.fbdata.custom.CustomVarCharFPO;
import com.dortevia.fbdata.customer.CustomerFPO;
import com.dortevia.fbdata.general.MemoFPO;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.misc.UOMConversionFPO;
import com.dortevia.fbdata.misc.UOMFPO;
import com.dortevia.fbdata.part.PartFPO;
import com.dortevia.fbdata.part.PartReorderFPO;
import com.dortevia.fbdata.product.KitItemFPO;
import com.dortevia.fbdata.product.ProductFPO;
import com.dortevia.fbdata.sales.DiscountFPO;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.CarrierSearchImpl;
import com.dortevia.fbdata.setup.Currency;
import com.dortevia.fbdata.setup.PaymentTermsFPO;
import com.dortevia.fbdata.setup.SysUserFPO;
import com.dortevia.fbdata.setup.TaxRateFPO;
import com.dortevia.fbdata.setup.UserGroupFPO;
import com.dortevia.fbdata.setup.UserGroupRelationFPO;
import com.dortevia.fbdata.setup.UserToLgFPO;
import com.dortevia.fbdata.shipping.Carrier;
import com.dortevia.fbdata.shipping.FOBPointFPO;
import com.dortevia.fbdata.vendor.VendorFPO;
import com.dortevia.fbdata.vendor.VendorPartFPO;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.UOMImpl;
import com.dortevia.fbo.impl.manufacturing.BOMType;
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
import com.dortevia.sdk.constants.setup.CurrencySourceTypeConst;
import com.dortevia.sdk.constants.setup.CurrencySymbolConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.persistence.PersistenceException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.exception.DataException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service. Repository and module accessors such as getTransactionRepository,
 * getPoRepository and getCarrierModule are not declared here and come from ImplController. Every
 * save in this class is made durable through getTransactionRepository().commit() or undone through
 * rollback().
 */
@Service
public class AccountingImportModule extends ImplController implements AccountingConst
{
  /**
   * One logger is shared by every import step. Failures that are skipped so the import can go on
   * are logged here rather than rethrown.
   */
  private static final Logger LOGGER = FBLogger.getLogger(AccountingImportModule.class);
  /**
   * One static SecureRandom is reused by generateInitialPassword for every imported user, rather
   * than a new generator being built per call.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Used for rate imports from the external source and for saving each currency. saveCurrencies
   * reads it back through getLogicCurrency.
   */
  @Autowired
  private LogicCurrency logicCurrency;
  /**
   * Used only by saveUsers, to save the default location group link of each new user and fire its
   * change notice.
   */
  @Autowired
  private LogicUser logicUser;
  /**
   * Used only by saveItems. It records an empty average cost for parts that are saved without a
   * starting quantity.
   */
  @Autowired
  private CostManager costManager;
  /**
   * Used only by saveItems, to resolve the location id on which imported quantities on hand are
   * tagged.
   */
  @Autowired
  private ObjectManager objectManager;

  private LogicCurrency getLogicCurrency()
  {
    return logicCurrency;
  }

  /**
   * Public setter, so callers can supply the currency logic outside autowiring. saveCurrencies
   * reads whatever value is held here through getLogicCurrency.
   */
  public void setLogicCurrency(LogicCurrency logicCurrency)
  {
    this.logicCurrency = logicCurrency;
  }

  private LogicUser getLogicUser()
  {
    return logicUser;
  }

  private CostManager getCostManager()
  {
    return costManager;
  }

  private ObjectManager getObjectManager()
  {
    return objectManager;
  }

  /**
   * Keys of imports are AccountingImportTypes names. For InventoryQuantities the value is the
   * location id that receives on-hand stock. For SalesOrders, Invoices and PurchaseOrders the
   * value is the days argument passed to the fetch calls. Account sync failure aborts the whole
   * run. Most other steps catch their own errors, so the remaining steps still run and the
   * messages are reported together at the end.
   */
  public void importAccountingItems(AccountingModule accountingModule, Map<String, Integer> imports, EVEvent response) throws FbiException
  {
    /* If we are not integrated to an accounting system, then we will just return an error. */
    if (!isAccountingSystemDefined(accountingModule, response)) {
      // The helper has already put a user-facing error on the response before this throw, so
      // nothing else has been touched yet.
      throw new FbiException(FbiMessage.ACCOUNTING_NOT_DEFINED);
    }

    // accountingModule.errorMessage is cleared so that the connection-failure text appended in the
    // catch blocks below comes from this run. errMsgs collects one line per failed step.
    accountingModule.errorMessage = new StringBuilder();
    StringBuilder errMsgs = new StringBuilder();

    AccountingModule.doMultiCurrencyFeaturesMatch();

    // The connection is opened before the driver cache is reset and before SyncManager is built,
    // since both work through the live driver.
    if (!accountingModule.connectToQuickBooks()) {
      throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_FAILED);
    }

    // The driver cache is reset so that the unit-of-measure map, which importUoms fills and the
    // item fetches read, starts empty for this run.
    AccountingModule.qbDriver.getQBCache().reset();
    SyncManager syncManager = new SyncManager(accountingModule, AccountingModule.qbDriver);

    // currentlyImporting stays true for the whole run. The finally block clears it and the
    // connection flag, and marks all counters done, even when a step throws.
    AccountingModule.currentlyImporting = true;
    try {
      /* Always connect --> never assume a connection */
      if (!accountingModule.connectToQuickBooks()) {
        throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_FAILED);
      }

      // Accounts are always synced. The Accounts key only decides what is passed to syncAccounts,
      // and a failed sync throws out of the method with the sync manager's message.
      boolean importAccounts = imports.containsKey(AccountingImportTypes.Accounts.toString());
      boolean importSuccess = syncManager.syncAccounts(importAccounts);
      if (!importSuccess) {
        throw new FbiException(FbiMessage.ACCOUNTING_SYNC_ERROR, syncManager.getErrorMessage());
      } else {
        // The account list is refreshed only after a successful sync, so later steps see the
        // synced accounts.
        accountingModule.listAccountBigRefresh();
      }
      // Each setDone call sits outside its own if, so a type counts as finished even when it was
      // not requested. This lets the progress display reach completion.
      ImportExportCounter.setDone(ImportExportCounter.ImportType.ACCOUNTS);

      // Company details and ship methods share one try block, so a failure in importCompany skips
      // importShipMethods. Payment terms and users have their own try blocks and still run.
      if (imports.containsKey(AccountingImportTypes.CompanyInformation.toString())) {
        try {
          importCompany(accountingModule);
          importShipMethods();
        } catch (FbiException se) {
          // Connection failures add the accounting module's own error text, because the exception
          // message alone may not describe the connection problem. Any other FbiException adds its
          // own message.
          switch (se.getFbiMessage()) {
            case ACCOUNTING_CONNECTION_FAILED:
            case ACCOUNTING_CONNECTION_NULL_RESULT:
              errMsgs.append("\n").append(AccountingModule.errorMessage);
              break;
            default:
              errMsgs.append("\n").append(se.getMessage());
              break;
          }
        }

        try {
          importPaymentTerms();
        } catch (FbiException se) {
          switch (se.getFbiMessage()) {
            case ACCOUNTING_CONNECTION_FAILED:
            case ACCOUNTING_CONNECTION_NULL_RESULT:
              errMsgs.append("\n").append(AccountingModule.errorMessage);
              break;
            default:
              errMsgs.append("\n").append(se.getMessage());
              break;
          }
        }

        try {
          importUsers(accountingModule);
        } catch (FbiException se) {
          switch (se.getFbiMessage()) {
            case ACCOUNTING_CONNECTION_FAILED:
            case ACCOUNTING_CONNECTION_NULL_RESULT:
              errMsgs.append("\n").append(AccountingModule.errorMessage);
              break;
            default:
              errMsgs.append("\n").append(se.getMessage());
              break;
          }
        }
      } // end Company Info Import
      // COMPANY is marked done whether or not company information was requested.
      ImportExportCounter.setDone(ImportExportCounter.ImportType.COMPANY);

      if (imports.containsKey(AccountingImportTypes.Classes.toString())) {
        try {
          importClasses();
        } catch (FbiException se) {
          switch (se.getFbiMessage()) {
            case ACCOUNTING_CONNECTION_FAILED:
            case ACCOUNTING_CONNECTION_NULL_RESULT:
              errMsgs.append("\n").append(AccountingModule.errorMessage);
              break;
            default:
              errMsgs.append("\n").append(se.getMessage());
              break;
          }
        }
      }
      ImportExportCounter.setDone(ImportExportCounter.ImportType.CLASSES);

      if (imports.containsKey(AccountingImportTypes.Currencies.toString())) {
        // When the configured currency source equals the name of CurrencySourceTypeConst.YAHOO,
        // rates come from LogicCurrency's external importer. Otherwise they are pulled from the
        // accounting system.
        if (CurrencySourceTypeConst.YAHOO.getName().equals(SystemPropertyConst.CURRENCY_SOURCE.getString()))
          getLogicCurrency().importCurrenciesFromYahooFinancial();
        else {
          try {
            // true lets importCurrencies overwrite the rates of existing currencies. The vendor
            // and customer steps call it with false and only add missing currencies.
            importCurrencies(true);
          } catch (FbiException se) {
            switch (se.getFbiMessage()) {
              case ACCOUNTING_CONNECTION_FAILED:
              case ACCOUNTING_CONNECTION_NULL_RESULT:
                errMsgs.append("\n").append(AccountingModule.errorMessage);
                break;
              default:
                errMsgs.append("\n").append(se.getMessage());
                break;
            }
          } catch (FBAccountingException e) {
            errMsgs.append("\n").append(e.getMessage());
            // handleException logs the error, rolls back the open transaction and appends the
            // module error text, so errMsgs gets both the exception message and that text.
            handleException(errMsgs, e);
          }
        }
      }
      ImportExportCounter.setDone(ImportExportCounter.ImportType.CURRENCIES);

      if (imports.containsKey(AccountingImportTypes.Vendors.toString())) {
        try {
          importVendors();
        } catch (FbiException se) {
          switch (se.getFbiMessage()) {
            case ACCOUNTING_CONNECTION_FAILED:
            case ACCOUNTING_CONNECTION_NULL_RESULT:
              errMsgs.append("\n").append(AccountingModule.errorMessage);
              break;
            default:
              errMsgs.append("\n").append(se.getMessage());
              break;
          }
        } catch (FBAccountingException e) {
          errMsgs.append("\n").append(e.getMessage());
          handleException(errMsgs, e);
        }
      }
      ImportExportCounter.setDone(ImportExportCounter.ImportType.VENDORS);

      if (imports.containsKey(AccountingImportTypes.Items.toString())) {
        try {
          // Sales tax rates are imported under the Items key and placed after vendors, because
          // importSalesTaxRate links each rate to its agency vendor by name. If vendors were not
          // imported yet, the rate is saved without a vendor.
          importSalesTaxRate();
        } catch (FbiException se) {
          switch (se.getFbiMessage()) {
            case ACCOUNTING_CONNECTION_FAILED:
            case ACCOUNTING_CONNECTION_NULL_RESULT:
              errMsgs.append("\n").append(AccountingModule.errorMessage);
              break;
            default:
              errMsgs.append("\n").append(se.getMessage());
              break;
          }
        }
      }

      if (imports.containsKey(AccountingImportTypes.Customers.toString())) {
        try {
          // The Jobs key decides whether job records are fetched with the customers.
          // importCustomers throws FBAccountingException on a null fetch, which is rolled back
          // here and reported with its user message.
          importCustomers(imports.containsKey(AccountingImportTypes.Jobs.toString()));
        } catch (FbiException e) {
          errMsgs.append("\n").append(e.getMessage());
        } catch (FBAccountingException e) {
          LOGGER.log(Level.ERROR, e.getMessage(), e);
          getTransactionRepository().rollback();
          errMsgs.append("\n").append(e.getUserMessage());
        }
      }
      ImportExportCounter.setDone(ImportExportCounter.ImportType.CUSTOMERS);

      if (imports.containsKey(AccountingImportTypes.Items.toString())) {
        try {
          // The InventoryQuantities value is the receiving location. -1 stands in when it is
          // absent, but the id only reaches the location lookup when quantities are imported, and
          // that needs the same key to be present.
          Integer locationId = imports.get(AccountingImportTypes.InventoryQuantities.toString());
          if (locationId == null)
            locationId = -1;
          importItems(locationId,
                  imports.containsKey(AccountingImportTypes.BillOfMaterials.toString()),
                  imports.containsKey(AccountingImportTypes.InventoryQuantities.toString()));
        } catch (FbiException se) {
          errMsgs.append("\n").append(se.getMessage());
        }
      }
      // BOM and PARTS are both marked done after the items step, whether or not BOMs were
      // requested.
      ImportExportCounter.setDone(ImportExportCounter.ImportType.BOM);
      ImportExportCounter.setDone(ImportExportCounter.ImportType.PARTS);

      // Cache refresh to pick up changes from imports.
      getAccountingModule().refreshCacheLists();

      if (imports.containsKey(AccountingImportTypes.SalesOrders.toString())) {
        try {
          // The SalesOrders value is passed as the days argument of the fetch. Order imports
          // resolve customers, parts, carriers and tax rates from the lists refreshed just above.
          importSalesOrders(imports.get(AccountingImportTypes.SalesOrders.toString()));
        } catch (FbiException e) {
          errMsgs.append("\n").append(e.getMessage());
        }
      }
      ImportExportCounter.setDone(ImportExportCounter.ImportType.SALES_ORDERS);

      if (imports.containsKey(AccountingImportTypes.Invoices.toString())) {
        // An FbiException from this step is not caught here. It propagates after the finally block
        // runs, skipping the purchase-order step and the errMsgs report below.
        importInvoices(imports.get(AccountingImportTypes.Invoices.toString()));
      }
      ImportExportCounter.setDone(ImportExportCounter.ImportType.INVOICES);

      if (imports.containsKey(AccountingImportTypes.PurchaseOrders.toString())) {
        importPurchaseOrders(imports.get(AccountingImportTypes.PurchaseOrders.toString()));
      }
      ImportExportCounter.setDone(ImportExportCounter.ImportType.PURCHASE_ORDERS);
    } finally {
      AccountingModule.currentlyImporting = false;
      AccountingModule.accountingConnectionFlag = null;
      ImportExportCounter.setAllImportingDone();
    }

    // The response error is set only when at least one step recorded a message. The fixed sentence
    // appended to it tells the user that the other steps were still attempted.
    if (!errMsgs.toString().isEmpty()) {
      accountingModule.setError(response, errMsgs.toString()
        + "\n\nFishbowl has tried to import everything that it can.");
    }
  }

  /**
   * All pages are fetched first, so a null page aborts before any order is saved. Each order is
   * then filtered: fully received or manually closed orders and duplicate numbers are skipped
   * silently, and orders without a known vendor are reported and skipped. Built orders are saved
   * with updatePO and tagged with an import memo. Messages are gathered and thrown as one GENERAL
   * FbiException after every order has been tried.
   */
  private void importPurchaseOrders(int days) throws FbiException
  {
    StringBuilder errorMessage = new StringBuilder();
    List<PurchaseOrderRet> purchaseOrderRetList = new ArrayList<>();
    // initGetItems resets the fetch iterator, so this loop starts from the first page instead of
    // wherever an earlier step's iteration stopped.
    AccountingModule.qbImport.initGetItems();
    while (AccountingModule.qbImport.hasMoreIter()) {   //get all
      List<PurchaseOrderRet> purchaseOrderList = AccountingModule.qbImport.getPurchaseOrders(days);
      if (purchaseOrderList == null) {
        throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
      }
      purchaseOrderRetList.addAll(purchaseOrderList);
    }

    for (PurchaseOrderRet purchaseOrderRet : purchaseOrderRetList) {
      if (purchaseOrderRet.isFullyReceived() || purchaseOrderRet.isManuallyClosed()) {
        continue; //received/closed orders will not AutoFlow into FB
      }
      String qbOrderNumber = purchaseOrderRet.getRefNumber();
      // A null number or one already used by a local purchase order skips the order. Since saved
      // orders keep their number, running the import again does not create a second copy.
      if (qbOrderNumber == null || !getPoRepository().isPONumUnique(-1, qbOrderNumber)) {
        // duplicate order, don't save
        continue;
      }
      if (purchaseOrderRet.getVendorRef() == null) {
        errorMessage.append("QuickBooks purchase order ").append(qbOrderNumber).append(" does not have a vendor.\n");
        continue;
      }

      String vendorName = purchaseOrderRet.getVendorRef().getFullName();
      // The vendor is matched by its full name from the accounting system. The vendor import step
      // saves vendors under that same name, so it must have run earlier for this lookup to
      // succeed.
      VendorFPO vendorFpo = getVendorRepository().findByName(vendorName);
      if (vendorFpo == null) {
        errorMessage.append("The vendor (").append(vendorName).append(") for QuickBooks purchase order ")
                .append(qbOrderNumber).append(" is not in Fishbowl.\n");
        continue;
      }

      PO po = new PO(null, getAccountingModule());
      po.setNumber(qbOrderNumber);
      po.setVendorIdOnServerPo(vendorFpo.getId());
      if (purchaseOrderRet.getClassRef() != null) {
        String className = purchaseOrderRet.getClassRef().getFullName();
        QBClassFPO qbClassFpo = getQbClassRepository().findByName(className);
        if (qbClassFpo != null)
          po.setQbClassID(qbClassFpo.getId());
      }

      // The vendor address is built from the order's vendor address data. When the order has no
      // ship address, the vendor address also serves as the ship-to, labelled with the importing
      // user's name.
      Address vendorAddress = createAddress(vendorName, purchaseOrderRet.getVendorAddress());
      po.setVendorAddress(vendorAddress, vendorName);
      AddressData shipAddress = purchaseOrderRet.getShipAddress();
      SysUserFPO currentUser = UserModule.getSysUser(getAccountingModule().getUserID());
      if (shipAddress == null)
        po.setCustomerAddress(vendorAddress, currentUser.getUserName());
      else {
        po.setCustomerAddress(createAddress(vendorName, shipAddress), currentUser.getUserName());
      }

      // FOB point and payment terms are matched by name. A name with no local match leaves that
      // field at the order's default, and the order is not rejected.
      if (!Util.isEmpty(purchaseOrderRet.getFOB())) {
        FOBPointFPO fobPointFpo = SetupModule.getFobPoint(purchaseOrderRet.getFOB());
        if (fobPointFpo != null)
          po.getPoFpo().setFobPointId(fobPointFpo.getId());
      }
      if (purchaseOrderRet.getTermsRef() != null) {
        PaymentTermsFPO paymentTermsFPO = TermsModule.getPaymentTerms(purchaseOrderRet.getTermsRef().getFullName());
        if (paymentTermsFPO != null)
          po.getPoFpo().setPaymentTermsId(paymentTermsFPO.getId());
      }
      // The expected date is parsed with Util.parse. A missing or unparsable date falls back to
      // today, so every imported order has a first-ship date.
      if (purchaseOrderRet.getExpectedDate() != null) {
        try {
          po.getPoFpo().setDateFirstShip(Util.parse(purchaseOrderRet.getExpectedDate().getExpectedDate(), 5));
        } catch (ParseException ignore) {
          po.getPoFpo().setDateFirstShip(new Date());
        }
      } else {
        po.getPoFpo().setDateFirstShip(new Date());
      }
      // Set currency if multi-currency is set.
      if (!AccountingModule.isAu() && CurrencyModule.isMultiCurrency() &&
              purchaseOrderRet.getCurrencyRef() != null) {
        String currencyName = purchaseOrderRet.getCurrencyRef().getFullName();
        Currency currency = CurrencyModule.getCurrency(currencyName);
        if (currency != null) {
          po.setCurrencyId(currency.getId());

          // We will import the overridden currency rate, so the total is correct
          po.setCurrencyRate(purchaseOrderRet.getExchangeRate());
        }
      }
      //Ship Via
      if (purchaseOrderRet.getShipMethodRef() != null) {
        // The carrier is matched by ship-method name. When there is no match or no reference, the
        // fixed carrier id 1 is used, so the order always has a carrier.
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

      // The catch is outside the line loop, so the first line that throws stops the remaining
      // lines of this order. Lines added before it stay, and the order is still saved if it holds
      // any lines.
      try {
        // Add Items
        for (PurchaseOrderRet.Choice choice : purchaseOrderRet.getChoiceList()) {
          PurchaseOrderLineRet purchaseOrderLineRet = choice.getPurchaseOrderLineRet();
          if (purchaseOrderLineRet != null) {
            parsePoItemRet(qbOrderNumber, po, purchaseOrderLineRet);
          }

          PurchaseOrderLineGroupRet purchaseOrderLineGroupRet = choice.getPurchaseOrderLineGroupRet();
          if (purchaseOrderLineGroupRet != null) {
            // Category Header item
            TxnLineGroupCoreRet kitHeaderRet = purchaseOrderLineGroupRet.getTxnLineGroupCoreRet();
            // A group line becomes a miscellaneous purchase line named after the group, with its
            // description, quantity and unit. Its component lines follow as ordinary lines through
            // parsePoItemRet.
            POItem kitHeaderItem = po.createPOItem();
            kitHeaderItem.setType(POItemTypeConst.MISC_PURCHASE);
            kitHeaderItem.getPoItemFPO().setPartNum(kitHeaderRet.getItemGroupRef().getFullName());
            kitHeaderItem.getPoItemFPO().setVendorPartNum(kitHeaderRet.getItemGroupRef().getFullName());
            kitHeaderItem.getPoItemFPO().setDescription(kitHeaderRet.getDesc());
            Quantity itemQuantity = parseItemQuantity(kitHeaderRet.getQuantity());
            kitHeaderItem.setQuantity(itemQuantity);
            if (kitHeaderRet.getUnitOfMeasure() != null) {
              UOM uom = UOMModule.getUom(kitHeaderRet.getUnitOfMeasure(), false);
              kitHeaderItem.setUOM(uom);
            }
            po.addItem(kitHeaderItem);

            // All of the components
            for (PurchaseOrderLineRet kitItemRet : purchaseOrderLineGroupRet.getPurchaseOrderLineRetList()) {
              parsePoItemRet(qbOrderNumber, po, kitItemRet);
            }
          }
        }
      } catch (FbiException e) {
        errorMessage.append(e.getMessage());
      }

      // An order with no lines is dropped without a message of its own. This happens when its
      // first line failed, or when every line was a subtotal or had no item reference.
      if (po.getPoItemCount() == 0) {
        continue; //something went wrong
      }

      try {
        // If the save fails, the order is reported and skipped, and the loop goes on with the next
        // order.
        getPoModule().updatePO(po, false, true);
      } catch (FBException e) {
        errorMessage.append("Unable to save purchase order ").append(qbOrderNumber).append(".\n")
                .append(e.getMessage()).append("\n");
        continue;
      }

      // The memo is written after the save because it needs the new purchase order id. It records
      // which source order number the record came from.
      createOrderImportMemo(qbOrderNumber, po.getID(), "purchase order", RecordTypeConst.PO);
      ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.PURCHASE_ORDERS);
    }

    if (!Util.isEmpty(errorMessage)) {
      throw new FbiException(FbiMessage.GENERAL, errorMessage.toString());
    }
  }

  /**
   * A missing Quantity element, or one with no value, counts as one, so a line like a group header
   * with no quantity is not imported as zero.
   */
  private Quantity parseItemQuantity(com.dortevia.qbfc.jibx.Quantity itemQty)
  {
    if (itemQty == null || itemQty.getQuantity() == null)
      return Quantity.quantityOne;
    return new Quantity(itemQty.getQuantity());
  }

  /**
   * Unit and quantity are set before the item reference is checked. A line with no item reference,
   * or a subtotal line, returns without being added, while an unknown part throws and stops the
   * calling order's line loop.
   */
  private void parsePoItemRet(String qbOrderNumber, PO po, PurchaseOrderLineRet purchaseOrderLineRet) throws FbiException
  {
    POItem poItem = po.createPOItem();
    if (purchaseOrderLineRet.getUnitOfMeasure() != null) {
      UOM uom = UOMModule.getUom(purchaseOrderLineRet.getUnitOfMeasure(), false);
      poItem.setUomId(uom.getUomId());
    }

    Quantity itemQuantity = parseItemQuantity(purchaseOrderLineRet.getQuantity());
    poItem.setQuantity(itemQuantity);

    if (purchaseOrderLineRet.getItemRef() == null)
      return;
    // Only the last segment of a colon-separated item name is used as the part number, so a
    // sub-item is found under its own name.
    String partNum = parseItemName(purchaseOrderLineRet.getItemRef().getFullName());
    // Skip subtotal
    if (partNum.toUpperCase(Locale.US).contains("SUBTOTAL"))
      return;

    PartSearchImpl part = PartModule.getPart(partNum);
    if (part == null)
      throw new FbiException(FbiMessage.GENERAL, "Unable to import QuickBooks purchase order " + qbOrderNumber
              + ". Item not found: " + partNum + "\n");
    // In the international edition each line carries a tax rate matched by the line's sales tax
    // code name. The rate with id 1 is used when the code is missing or unknown.
    if (AccountingModule.isInternational()) {
      if (purchaseOrderLineRet.getSalesTaxCodeRef() != null) {
        String taxName = purchaseOrderLineRet.getSalesTaxCodeRef().getFullName();
        TaxRateSearch taxRate = TaxRateModule.getTaxRate(taxName);
        if (taxRate != null)
          poItem.setTaxRate(taxRate);
        else
          poItem.setTaxRate(TaxRateModule.getTaxRate(1));
      } else {
        poItem.setTaxRate(TaxRateModule.getTaxRate(1));
      }
    }

    poItem.getPoItemFPO().setPartId(part.getId());
    poItem.getPoItemFPO().setPartNum(partNum);
    poItem.getPoItemFPO().setVendorPartNum(partNum);
    poItem.getPoItemFPO().setDescription(purchaseOrderLineRet.getDesc());

    // The line amount is converted with the order's currency rate and then spread over the
    // quantity. For example, amount 100, rate 1.25 and quantity 4 give a total of 125 and a unit
    // cost of 31.25.
    Money totalPrice = Money.moneyZero;
    if (purchaseOrderLineRet.getAmount() != null) {
      totalPrice = new Money(purchaseOrderLineRet.getAmount().getAmount());
      totalPrice = totalPrice.multiply(po.getCurrencyRate());
    }

    // A zero quantity is changed to one and the unit cost is left unset, which avoids dividing by
    // zero.
    if (poItem.getQuantity().isZero())
      poItem.setQuantity(Quantity.quantityOne);
    else
      poItem.getPoItemFPO().setUnitCost(totalPrice.divide(poItem.getQuantity().doubleValue()));

    // A class named on the line is matched by name. An unknown class name leaves the line without
    // a class.
    if (purchaseOrderLineRet.getClassRef() != null) {
      String className = purchaseOrderLineRet.getClassRef().getFullName();
      QBClassFPO qbClassFpo = getQbClassRepository().findByName(className);
      if (qbClassFpo != null)
        poItem.getPoItemFPO().setQbClassId(qbClassFpo.getId());
    }

    po.addItem(poItem);
  }

  /**
   * Works like the purchase-order import, but builds sales orders from unpaid invoices. It matches
   * the customer by name, fills bill-to, ship-to, terms, salesman, currency, carrier and tax, then
   * adds the lines including kit groups. Orders that hold at least one line are saved, and
   * messages are thrown together at the end.
   */
  private void importInvoices(int days) throws FbiException
  {
    StringBuilder errorMessage = new StringBuilder();
    List<InvoiceRet> invoiceRetList = new ArrayList<>();
    AccountingModule.qbImport.initGetItems();
    while (AccountingModule.qbImport.hasMoreIter()) {  //get all invoices
      List<InvoiceRet> invoiceList = AccountingModule.qbImport.getInvoices(days);
      if (invoiceList == null) {
        throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
      }
      invoiceRetList.addAll(invoiceList);
    }

    for (InvoiceRet invoiceRet : invoiceRetList) {
      if (invoiceRet.isPaid()) {
        continue; // paid orders will not AutoFlow into FB
      }
      String qbOrderNumber = invoiceRet.getRefNumber();
      // Invoices are checked against sales order numbers because they are saved as sales orders.
      // An invoice whose number equals an existing sales order number is therefore skipped.
      if (qbOrderNumber == null || !getSoRepository().isSONumUnique(-1, qbOrderNumber)) {
        // duplicate order, don't save
        continue;
      }
      if (invoiceRet.getCustomerRef() == null) {
        errorMessage.append("QuickBooks invoice ").append(qbOrderNumber).append(" does not have a customer.\n");
        continue;
      }

      String customerName = invoiceRet.getCustomerRef().getFullName();
      CustomerFPO customerFpo = getCustomerRepository().findByName(customerName);
      if (customerFpo == null) {
        errorMessage.append("The customer (").append(customerName).append(") for QuickBooks invoice ")
                .append(qbOrderNumber).append(" is not in Fishbowl.\n");
        continue;
      }

      SO so = new SO(getAccountingModule(), false);
      // we don't set any timezone info
      so.setPriority(PriorityConst.NORMAL);
      so.getSoFpo().setNum(qbOrderNumber);
      // The customer's existing addresses are loaded and passed to setCustomerID along with the
      // customer. The bill-to and ship-to set below then replace the addresses on this order.
      List<Address> addressList = getAddressRepository().findAllByAccountId(customerFpo.getAccountId());
      so.setCustomerID(customerFpo, false, addressList);
      if (invoiceRet.getClassRef() != null) {
        String className = invoiceRet.getClassRef().getFullName();
        QBClassFPO qbClassFpo = getQbClassRepository().findByName(className);
        if (qbClassFpo != null)
          so.setQbClassId(qbClassFpo.getId());
      }

      // The invoice bill address becomes the bill-to. When there is no ship address, the same
      // Address object is used as the ship-to.
      Address billToAddress = createAddress(customerName, invoiceRet.getBillAddress());
      so.setBillTo(billToAddress);
      AddressData shipAddress = invoiceRet.getShipAddress();
      if (shipAddress == null)
        so.setShipTo(billToAddress);
      else
        so.setShipTo(createAddress(customerName, shipAddress));
      if (!Util.isEmpty(invoiceRet.getPONumber())) {
        so.getSoFpo().setCustomerPO(invoiceRet.getPONumber());
      }
      if (!Util.isEmpty(invoiceRet.getFOB())) {
        FOBPointFPO fobPointFpo = SetupModule.getFobPoint(invoiceRet.getFOB());
        if (fobPointFpo != null)
          so.getSoFpo().setFobPointId(fobPointFpo.getId());
      }
      if (invoiceRet.getTermsRef() != null) {
        PaymentTermsFPO paymentTermsFPO = TermsModule.getPaymentTerms(invoiceRet.getTermsRef().getFullName());
        if (paymentTermsFPO != null)
          so.getSoFpo().setPaymentTermsId(paymentTermsFPO.getId());
      }
      // The sales rep is matched to a local user by name. When there is no match or no rep, the
      // user with id 1 becomes the salesman.
      if (invoiceRet.getSalesRepRef() != null) {
        SysUserFPO sysUser = UserModule.getSysUser(invoiceRet.getSalesRepRef().getFullName());
        if (sysUser != null)
          so.setSalesman(sysUser);
        else
          so.setSalesman(UserModule.getSysUser(1));
      } else {
        so.setSalesman(UserModule.getSysUser(1));
      }
      if (invoiceRet.getShipDate() != null) {
        try {
          so.getSoFpo().setDateFirstShip(Util.parse(invoiceRet.getShipDate(), 5));
        } catch (ParseException ignore) {
          so.getSoFpo().setDateFirstShip(new Date());
        }
      } else {
        so.getSoFpo().setDateFirstShip(new Date());
      }

      // Set currency if multi-currency is set.
      if (!AccountingModule.isAu() && CurrencyModule.isMultiCurrency() &&
              invoiceRet.getCurrencyRef() != null) {
        String currencyName = invoiceRet.getCurrencyRef().getFullName();
        Currency currency = CurrencyModule.getCurrency(currencyName);
        if (currency != null) {
          so.getSoFpo().setCurrencyId(currency.getId());

          // We will import the overridden currency rate, so the total is correct
          so.getSoFpo().setCurrencyRate(Double.parseDouble(invoiceRet.getExchangeRate()));
        }
      }
      // Auto Import Ship Via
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

      // Import Sales Tax
      String salesTaxName = invoiceRet.getSalesTaxName();
      // The order tax rate is looked up by the invoice's sales tax name. When there is no match,
      // the order keeps its default tax rate.
      TaxRateSearch taxRate = TaxRateModule.getTaxRate(salesTaxName);
      if (taxRate != null)
        so.setTaxRateId(taxRate.getId());

      so.getSoFpo().setToBeEmailed(invoiceRet.isToBeEmailed());
      so.getSoFpo().setToBePrinted(invoiceRet.isToBePrinted());

      // Add Items
      try {
        // A failing line stops the remaining lines, but the catch has no continue, so the invoice
        // is still saved with the lines added before the failure. The sales order import skips the
        // whole order instead.
        for (InvoiceRet.Choice choice : invoiceRet.getChoiceList()) {
          InvoiceLineRet invoiceLineRet = choice.getInvoiceLineRet();
          if (invoiceLineRet != null && invoiceLineRet.getTxnLineCore() != null) {
            parseSoLineRet(qbOrderNumber, so, invoiceLineRet, "invoice");
          }

          InvoiceLineGroupRet invoiceLineGroupRet = choice.getInvoiceLineGroupRet();
          if (invoiceLineGroupRet != null) {
            // Kit Header item
            TxnLineGroupCoreRet kitHeaderRet = invoiceLineGroupRet.getTxnLineGroupCoreRet();
            // The kit header is added to the order before its id is read. Each component is then
            // tied to it through setKitParentLink using that id.
            SOItem kitHeaderItem = parseKitHeaderRet(qbOrderNumber, so, kitHeaderRet, "invoice");

            int kitHeaderId = kitHeaderItem.getBestID();
            // All of the components
            for (InvoiceLineRet kitItemRet : invoiceLineGroupRet.getInvoiceLineRetList()) {
              SOItem kitItem = parseSoLineRet(qbOrderNumber, so, kitItemRet, "invoice");
              kitItem.setKitParentLink(kitHeaderId);
            }
          }
        }
      } catch (FbiException e) {
        errorMessage.append(e.getMessage());
      }
      if (so.getSoItemCount() == 0) {
        continue; //something went wrong with all of them
      }
      // Totals are worked out in this order before saving: price, then order tax from
      // calcTotalTax, then the multi-currency tax. The return value of getTotalPrice is not used.
      so.getTotalPrice();
      so.getSoFpo().setTotalTax(so.calcTotalTax());
      so.setMcTotalTax();

      try {
        // save returns the stored order, which replaces the local reference so that the memo below
        // gets its id.
        so = so.save(false, null, null, false);
      } catch (FBException e) {
        errorMessage.append("Unable to save invoice ").append(qbOrderNumber).append(".\n")
                .append(e.getMessage()).append("\n");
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
   * The memo goes into the shared memo table, keyed by the record type's table id and the record
   * id, and is committed at once, apart from the order save. The soId parameter also takes
   * purchase order ids.
   */
  private void createOrderImportMemo(String qbOrderNumber, int soId, String orderType, RecordTypeConst recordType)
  {
    MemoFPO memoFpo = new MemoFPO();
    memoFpo.setDateCreated(Calendar.getInstance().getTime());
    memoFpo.setMemo("Imported from QuickBooks " + orderType + " " + qbOrderNumber);
    memoFpo.setUserName("QB Import");
    memoFpo.setTableId(recordType.getId());
    memoFpo.setRecordId(soId);
    getMemoRepository().save(memoFpo);
    getTransactionRepository().commit();
  }

  /**
   * Works like the invoice import for open sales orders. Manually closed or fully invoiced orders
   * are skipped. The customer, class, currency and ship method are read through nested list
   * references. A bill address is required, and any line failure skips the whole order.
   */
  private void importSalesOrders(int days) throws FbiException
  {
    StringBuilder errorMessage = new StringBuilder();
    List<SalesOrderRet> salesOrderRetList = new ArrayList<>();
    AccountingModule.qbImport.initGetItems();
    while (AccountingModule.qbImport.hasMoreIter()) {  // get all sales orders
      List<SalesOrderRet> salesOrders = AccountingModule.qbImport.getSalesOrders(days);
      if (salesOrders == null) {
        throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
      }
      salesOrderRetList.addAll(salesOrders);
    }

    for (SalesOrderRet salesOrderRet : salesOrderRetList) {
      if (salesOrderRet.isManuallyClosed() || salesOrderRet.isFullyInvoiced()) {
        continue;  // closed/invoiced orders will not AutoFlow into FB
      }
      String qbOrderNumber = salesOrderRet.getRefNumber();
      if (qbOrderNumber == null || !getSoRepository().isSONumUnique(-1, qbOrderNumber)) {
        // duplicate order, don't save
        continue;
      }
      // Both the customer reference and its nested list reference must be present, because the
      // customer name is read from the nested reference.
      if (salesOrderRet.getCustomerRef() == null || salesOrderRet.getCustomerRef().getCustomerListRef() == null) {
        errorMessage.append("QuickBooks sales order ").append(qbOrderNumber).append(" does not have a customer.\n");
        continue;
      }

      String customerName = salesOrderRet.getCustomerRef().getCustomerListRef().getFullName();
      CustomerFPO customerFpo = getCustomerRepository().findByName(customerName);
      if (customerFpo == null) {
        errorMessage.append("The customer (").append(customerName).append(") for QuickBooks sales order ")
                .append(qbOrderNumber).append(" is not in Fishbowl.\n");
        continue;
      }

      SO so = new SO(getAccountingModule(), false);
      // we don't set any timezone info
      so.setPriority(PriorityConst.NORMAL);
      so.getSoFpo().setNum(qbOrderNumber);
      List<Address> addressList = getAddressRepository().findAllByAccountId(customerFpo.getAccountId());
      so.setCustomerID(customerFpo, false, addressList);
      if (salesOrderRet.getClassRef() != null && salesOrderRet.getClassRef().getListRef() != null) {
        String className = salesOrderRet.getClassRef().getListRef().getFullName();
        QBClassFPO qbClassFpo = getQbClassRepository().findByName(className);
        if (qbClassFpo != null)
          so.setQbClassId(qbClassFpo.getId());
      }

      // A sales order without a bill address is reported and skipped, because the bill-to address
      // is built from it and also serves as the fallback ship-to.
      if (salesOrderRet.getBillAddress() == null) {
        errorMessage.append("QuickBooks sales order ").append(qbOrderNumber)
                .append(" does not have a bill to address.\n");
        continue;
      }
      Address billToAddress = createAddress(customerName, salesOrderRet.getBillAddress().getAddressData());
      so.setBillTo(billToAddress);

      ShipAddress shipAddress = salesOrderRet.getShipAddress();
      if (shipAddress == null)
        so.setShipTo(billToAddress);
      else
        so.setShipTo(createAddress(customerName, shipAddress.getAddressData()));

      // Customer PO, FOB, terms and salesman all come from TxnFieldsCore. When it is absent, none
      // of them is set, including the fallback salesman.
      TxnFieldsCore txnFieldsCore = salesOrderRet.getTxnFieldsCore();
      if (txnFieldsCore != null) {
        if (!Util.isEmpty(txnFieldsCore.getPONumber())) {
          so.getSoFpo().setCustomerPO(txnFieldsCore.getPONumber());
        }
        if (!Util.isEmpty(txnFieldsCore.getFOB())) {
          FOBPointFPO fobPointFpo = SetupModule.getFobPoint(txnFieldsCore.getFOB());
          if (fobPointFpo != null)
            so.getSoFpo().setFobPointId(fobPointFpo.getId());
        }
        if (txnFieldsCore.getTermsRef() != null) {
          PaymentTermsFPO paymentTermsFPO = TermsModule.getPaymentTerms(txnFieldsCore.getTermsRef().getFullName());
          if (paymentTermsFPO != null)
            so.getSoFpo().setPaymentTermsId(paymentTermsFPO.getId());
        }
        if (txnFieldsCore.getSalesRepRef() != null) {
          SysUserFPO sysUser = UserModule.getSysUser(txnFieldsCore.getSalesRepRef().getFullName());
          if (sysUser != null)
            so.setSalesman(sysUser);
          else
            so.setSalesman(UserModule.getSysUser(1));
        } else {
          so.setSalesman(UserModule.getSysUser(1));
        }
      }
      if (salesOrderRet.getShipDate() != null) {
        try {
          // The ship date is read from a nested ShipDate element and parsed with Util.parse. A
          // missing or unparsable value falls back to today.
          so.getSoFpo().setDateFirstShip(Util.parse(salesOrderRet.getShipDate().getShipDate(), 5));
        } catch (ParseException ignore) {
          so.getSoFpo().setDateFirstShip(new Date());
        }
      } else {
        so.getSoFpo().setDateFirstShip(new Date());
      }

      // Set currency if multi-currency is set.
      if (!AccountingModule.isAu() && CurrencyModule.isMultiCurrency() && 
              salesOrderRet.getCurrencyRef() != null &&
              salesOrderRet.getCurrencyRef().getGenericListRef() != null) {
        String currencyName = salesOrderRet.getCurrencyRef().getGenericListRef().getFullName();
        Currency currency = CurrencyModule.getCurrency(currencyName);
        if (currency != null) {
          so.getSoFpo().setCurrencyId(currency.getId());
          // We will import the overridden currency rate, so the total is correct
          so.getSoFpo().setCurrencyRate(salesOrderRet.getExchangeRate());
        }
      }
      // Auto Import Ship Via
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

      // Import Sales Tax
      String salesTaxName = salesOrderRet.getSalesTaxName();
      TaxRateSearch taxRate = TaxRateModule.getTaxRate(salesTaxName);
      if (taxRate != null)
        so.setTaxRateId(taxRate.getId());
      so.getSoFpo().setToBeEmailed(salesOrderRet.isToBeEmailed());
      so.getSoFpo().setToBePrinted(salesOrderRet.isToBePrinted());

      // Add Items
      try {
        for (SalesOrderRet.Choice choice : salesOrderRet.getChoiceList()) {
          SalesOrderLineRet salesOrderLineRet = choice.getSalesOrderLineRet();
          if (salesOrderLineRet != null && salesOrderLineRet.getTxnLineCore() != null) {
            parseSoLineRet(qbOrderNumber, so, salesOrderLineRet, "sales order");
          }

          SalesOrderLineGroupRet salesOrderLineGroupRet = choice.getSalesOrderLineGroupRet();
          if (salesOrderLineGroupRet != null) {
            // Kit Header item
            TxnLineGroupCoreRet kitHeaderRet = salesOrderLineGroupRet.getTxnLineGroupCoreRet();
            SOItem kitHeaderItem = parseKitHeaderRet(qbOrderNumber, so, kitHeaderRet, "sales order");

            int kitHeaderId = kitHeaderItem.getBestID();
            // All of the components
            for (SalesOrderLineRet kitItemRet : salesOrderLineGroupRet.getSalesOrderLineRetList()) {
              SOItem kitItem = parseSoLineRet(qbOrderNumber, so, kitItemRet, "sales order");
              kitItem.setKitParentLink(kitHeaderId);
            }
          }
        }
      } catch (FbiException e) {
        errorMessage.append(e.getMessage());
        // Unlike invoices, any failing line skips this whole sales order, so no order is saved
        // with only part of its lines.
        continue;
      }
      if (so.getSoItemCount() == 0) {
        continue;
      }
      so.getTotalPrice();
      so.getSoFpo().setTotalTax(so.calcTotalTax());
      so.setMcTotalTax();

      try {
        so = so.save(false, null, null, false);
      } catch (FBException e) {
        errorMessage.append("Unable to save sales order ").append(qbOrderNumber).append(".\n")
                .append(e.getMessage()).append("\n");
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
   * The group header must match a local product by its full group name. If it does not, an
   * FbiException names the order and item and ends the order's line loop. The header is added to
   * the order before it is returned, so the caller can read its id for the components.
   */
  private SOItem parseKitHeaderRet(String qbOrderNumber, SO so, TxnLineGroupCoreRet kitHeaderRet, String orderType) throws FbiException
  {
    SOItem kitHeaderItem = so.createSOItem();
    kitHeaderItem.setType(SOItemTypeConst.KIT);

    String qbItemNum = kitHeaderRet.getItemGroupRef().getFullName();
    ProductSearchImpl product = ProductModule.getProduct(qbItemNum);
    if (product == null)           //fail with this one
      throw new FbiException(FbiMessage.GENERAL, "Unable to import QuickBooks " + orderType + " " + qbOrderNumber
              + ". Item not found: " + qbItemNum + "\n");

    kitHeaderItem.getSalesOrderItemFPO().setProductId(product.getId());
    kitHeaderItem.getSalesOrderItemFPO().setProductNum(product.getProductNum());
    kitHeaderItem.getSalesOrderItemFPO().setDescription(kitHeaderRet.getDesc());

    if (kitHeaderRet.getUnitOfMeasure() != null) {
      UOM uom = UOMModule.getUom(kitHeaderRet.getUnitOfMeasure(), false);
      kitHeaderItem.setUom(uom);
    }

    Quantity itemQuantity = parseItemQuantity(kitHeaderRet.getQuantity());
    kitHeaderItem.setQuantity(itemQuantity);
    so.addItem(kitHeaderItem);
    return kitHeaderItem;
  }

  /**
   * OrderLineRet covers both invoice and sales order lines. Quantity is set first, the item name
   * is stripped to its last segment, and a line with no item reference keeps a null name, which
   * setSoItemType turns into a note. If addItem fails, it is rethrown with the order number added
   * to its message.
   */
  private SOItem parseSoLineRet(String qbOrderNumber, SO so, OrderLineRet orderLineRet, String orderType) throws FbiException
  {
    SOItem soItem = so.createSOItem();
    TxnLineCore txnLineCore = orderLineRet.getTxnLineCore();
    Quantity itemQuantity = parseItemQuantity(txnLineCore.getQuantity());
    // The quantity is set before setSoItemType runs, because the type logic divides the line
    // amount by this quantity or replaces a zero with one.
    soItem.setQuantity(itemQuantity, false);
    String productNum = null;
    if (txnLineCore.getItemRef() != null) {
      productNum = parseItemName(txnLineCore.getItemRef().getGenericListRef().getFullName());
    }
    // The order's currency rate is passed on so that line prices are converted the same way as the
    // order currency set earlier.
    setSoItemType(qbOrderNumber, soItem, productNum, txnLineCore, orderType, so.getSoFpo().getCurrencyRate());

    // A class named on the line is matched by name. An unknown class name leaves the line without
    // a class.
    if (txnLineCore.getClassRef() != null && txnLineCore.getClassRef().getListRef() != null) {
      String className = txnLineCore.getClassRef().getListRef().getFullName();
      QBClassFPO qbClassFpo = getQbClassRepository().findByName(className);
      if (qbClassFpo != null)
        soItem.getSalesOrderItemFPO().setQbClassId(qbClassFpo.getId());
    }

    try {
      so.addItem(soItem);
    } catch (FbiException e) {
      throw new FbiException(e.getFbiMessage(), e.getMessage() + " QuickBooks order " + qbOrderNumber + ".");
    }
    return soItem;
  }

  /**
   * If this string contains another :, then trim off everything up to and including the last : and return the rest
   *
   * @param fullName  Name to be parsed.
   * @return parsedName if it contains a : else fullName.
   */
  public static String parseItemName(String fullName)
  {
    if (!fullName.contains(":"))
      return fullName;

    // Everything after the last colon is returned. For example, "Hardware:Fasteners:Bolt" gives
    // "Bolt", and a name that ends with a colon gives an empty string.
    return fullName.substring(fullName.lastIndexOf(':') + 1);
  }

  /**
   * Sorts the line into one kind, checked in this order: note, product, tax rate, discount,
   * subtotal. A name that matches none of them throws, which ends the caller's line loop. The
   * first match wins, so a name used for both a product and a tax rate is imported as a product.
   */
  private void setSoItemType(String qbOrderNumber, SOItem soItem, String qbItemNum, TxnLineCore txnLineCore,
                             String orderType, double currencyRate) throws FbiException
  {
    // A line with no item name becomes a note that carries only the description.
    if (Util.isEmpty(qbItemNum)) {
      soItem.setType(SOItemTypeConst.NOTE);
      soItem.getSalesOrderItemFPO().setDescription(txnLineCore.getDesc());
      return; //done
    }

    // The line amount is converted by the currency rate before any per-unit division. For example,
    // amount 50 at rate 2 gives 100, and for a product line with quantity 4 that makes a unit
    // price of 25.
    Money totalPrice = Money.moneyZero;
    if (txnLineCore.getAmount() != null) {
      totalPrice = new Money(txnLineCore.getAmount().getAmount());
      totalPrice = totalPrice.multiply(currencyRate);
    }

    // check if product, tax, discount, else fail
    ProductSearchImpl product = ProductModule.getProduct(qbItemNum);
    if (product != null) {
      if (txnLineCore.getUnitOfMeasure() != null) {
        UOM uom = UOMModule.getUom(txnLineCore.getUnitOfMeasure(), false);
        soItem.setUom(uom);
      }

      setItemTax(soItem, txnLineCore);

      soItem.setProductNum(qbItemNum);
      soItem.getSalesOrderItemFPO().setDescription(txnLineCore.getDesc());
      // A zero quantity is changed to one and no unit price is set, which avoids dividing by zero.
      if (soItem.getQuantity().isZero())
        soItem.setQuantity(Quantity.quantityOne);
      else
        soItem.setUnitPrice(totalPrice.divide(soItem.getQuantity().doubleValue()));
      return;  //done
    }

    TaxRateSearch taxRate = TaxRateModule.getTaxRate(qbItemNum);
    // A tax-rate line takes its percentage from the line's rate when there is one. Otherwise the
    // converted amount is used as a flat unit price.
    if (taxRate != null) {
      soItem.setTaxRate(taxRate.getId());
      soItem.getSalesOrderItemFPO().setDescription(txnLineCore.getDesc());
      if (txnLineCore.getChoice() != null && txnLineCore.getChoice().getRatePercent() != null) {
        Percent adjustPercentage = new Percent(txnLineCore.getChoice().getRatePercent().getRatePercent());
        soItem.getSalesOrderItemFPO().setAdjustPercentage(adjustPercentage);
      } else {
        soItem.getSalesOrderItemFPO().setUnitPrice(totalPrice);
      }
      return;
    }

    DiscountFPO discount = DiscountModule.getDiscount(qbItemNum);
    // A discount with a rate becomes a percentage discount. For example, a 10 percent rate is
    // stored as minus 10 percent. Without a rate it becomes an amount discount, with the converted
    // amount as both unit and total price. Its tax handling is then set like a product's.
    if (discount != null) {
      soItem.setDiscount(discount.getId(), null);
      soItem.getSalesOrderItemFPO().setDescription(txnLineCore.getDesc());
      if (txnLineCore.getChoice() != null && txnLineCore.getChoice().getRatePercent() != null) {
        soItem.setType(SOItemTypeConst.DISCOUNT_PERCENTAGE);
        Percent adjustPercentage = new Percent(txnLineCore.getChoice().getRatePercent().getRatePercent());
        // discount percentages are stored negated
        soItem.getSalesOrderItemFPO().setAdjustPercentage(adjustPercentage.negate());
      } else {
        soItem.setType(SOItemTypeConst.DISCOUNT_AMOUNT);
        soItem.getSalesOrderItemFPO().setUnitPrice(totalPrice);
        soItem.getSalesOrderItemFPO().setTotalPrice(totalPrice);
      }
      setItemTax(soItem, txnLineCore);
      return;
    }

    // Subtotal lines carry only their name, set through setSubtotalName.
    if (qbItemNum.toUpperCase(Locale.US).contains("SUBTOTAL")) {
      soItem.setSubtotalName(qbItemNum);
      return; //done
    }

    throw new FbiException(FbiMessage.GENERAL, "Unable to import QuickBooks " + orderType + " " + qbOrderNumber
            + ". Item not found: " + qbItemNum + "\n");
  }

  /**
   * In the US edition a line is taxable only when its sales tax code name equals the driver's
   * taxable code, ignoring case, and a missing code makes it non-taxable. In every other edition
   * the line gets the tax rate matched by code name, or the rate with id 1 when the code is
   * missing or unknown.
   */
  private void setItemTax(SOItem soItem, TxnLineCore txnLineCore)
  {
    if (AccountingModule.isUs()) {
      final String taxableName = AccountingModule.qbDriver.getTaxableSalesTaxCodeRef();
      if (txnLineCore.getSalesTaxCodeRef() != null)
        soItem.setTaxableFlag(taxableName.equalsIgnoreCase(txnLineCore.getSalesTaxCodeRef().getFullName()));
      else
        soItem.setTaxableFlag(false);
    } else {  // International, make dependent on SalesTaxCodeRef
      if (txnLineCore.getSalesTaxCodeRef() != null) {
        String taxName = txnLineCore.getSalesTaxCodeRef().getFullName();
        TaxRateSearch taxRate = TaxRateModule.getTaxRate(taxName);
        if (taxRate != null)
          soItem.setItemTaxRate(taxRate);
        else
          soItem.setItemTaxRate(TaxRateModule.getTaxRate(1));
      } else {
        soItem.setItemTaxRate(TaxRateModule.getTaxRate(1));
      }
    }
  }

  /**
   * The street is built from up to five address lines joined by newlines. The first line is
   * skipped when it only repeats the account name. For example, "Acme", "1 Main St" and "Suite 2"
   * for account "Acme" give "1 Main St\nSuite 2".
   */
  private Address createAddress(String customerName, AddressData addressData)
  {
    Address address = new Address();
    String street = "";
    if (!Util.isEmpty(addressData.getAddr1()) && !addressData.getAddr1().equals(customerName))
      street = addStreetLineBreak(street) + addressData.getAddr1();
    if (!Util.isEmpty(addressData.getAddr2()))
      street = addStreetLineBreak(street) + addressData.getAddr2();
    if (!Util.isEmpty(addressData.getAddr3()))
      street = addStreetLineBreak(street) + addressData.getAddr3();
    if (!Util.isEmpty(addressData.getAddr4()))
      street = addStreetLineBreak(street) + addressData.getAddr4();
    if (!Util.isEmpty(addressData.getAddr5()))
      street = addStreetLineBreak(street) + addressData.getAddr5();
    address.setStreet(street);
    address.setCity(addressData.getCity());
    address.setZip(addressData.getPostalCode());
    // The state is looked up under the US country id unless the country code matches a local
    // country. An unknown country code therefore leaves the country unset and still looks the
    // state up as a US state.
    int countryId = CountryConst.US.getId();
    if (!Util.isEmpty(addressData.getCountry())) {
      Country country = getCountryRepository().findByCode(addressData.getCountry());
      if (country != null) {
        address.setCountry(country);
        countryId = country.getId();
      }
    }
    if (!Util.isEmpty(addressData.getState())) {
      State state = getStateRepository().findByCodeAndCountryId(addressData.getState(), countryId);
      if (state != null)
        address.setState(state);
    }
    return address;
  }

  private String addStreetLineBreak(String street)
  {
    // A newline is added only between lines, so the street never starts with an empty line.
    if (!street.isEmpty())
      street = street + "\n";
    return street;
  }

  private void handleException(StringBuilder errMsgs, Exception e)
  {
    // Rolls back whatever the failed step left open in the transaction, then adds the accounting
    // module's error text rather than the exception message.
    LOGGER.log(Level.ERROR, e.getMessage(), e);
    getTransactionRepository().rollback();
    errMsgs.append("\n").append(AccountingModule.errorMessage);
  }

  /**
   * This method checks to make sure that there is an accounting system
   * defined.
   *
   * @param accountingModule the accounting module.
   * @return true if the accounting system is defined.
   */
  private boolean isAccountingSystemDefined(AccountingModule accountingModule, EVEvent response)
  {
    // When this returns false, a user-facing error has already been set on the response, and the
    // caller only has to throw.
    if (isAccountingSystemDefined())
      return true;

    accountingModule.setError(response,
            "You are not currently integrated with QuickBooks.  "
                    + "Please go through the 'Accounting Configuration Wizard' to "
                    + "integrate and then try Exporting/Importing again.");
    return false;
  }

  /**
   * We need to make sure that the qb driver is not null before importing
   * anything.  If it is null that means that an accounting system is not
   * defined and thus is null.
   */
  private boolean isAccountingSystemDefined()
  {
    return AccountingModule.qbDriver != null
            || AccountingModule.checkAccountingType(AccountingTypeConst.XERO)
            || AccountingModule.checkAccountingType(AccountingTypeConst.QBO);
  }

  /**
   * Performs all logic to import the relevant company info, company, contacts, etc.
   *
   * @throws FbiException              if there is a FB exception.
   */
  private void importCompany(AccountingModule accountingModule) throws FbiException
  {
    // The company and address rows with id 1 are loaded and handed to getCompanyInfo, which fills
    // them along with companyInfo and the contacts list. They are saved only after it reports
    // success.
    Company company = getCompanyRepository().findById(1);
    Address address = getAddressRepository().findById(1);
    List<AddressInformation> contacts = new ArrayList<>();

    CompanyInfo companyInfo = new CompanyInfo(accountingModule);
    if (!AccountingModule.qbImport.getCompanyInfo(company, address, companyInfo, contacts)) {
      // The importing flag is cleared here before throwing. The caller's finally block clears it
      // again.
      AccountingModule.currentlyImporting = false;
      throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
    }
    companyInfo.save();
    ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.COMPANY);

    // update the system properties
    System.setProperty(SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX.getName(),
            Boolean.toString(companyInfo.isTrackingSalesTax()));
    System.setProperty(SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getName(),
            Boolean.toString(companyInfo.isTrackingClasses()));

    company = getCompanyRepository().save(company);
    address = getAddressRepository().save(address);

    for (AddressInformation addressInformation : contacts) {
      //check if we already have same name, data combination
      List<AddressInformation> addressInformationList =
              getContactRepository().compareAgainstCompanyAddress(addressInformation.getTypeId(),
                      addressInformation.getName(), addressInformation.getData());

      //empty means we need to import
      if (Util.isEmpty(addressInformationList)) {
        // New contacts are attached to account 1 and to the saved company address.
        addressInformation.setAccountId(1);
        addressInformation.setAddressId(address.getId());
        // need to create one
        getContactRepository().save(addressInformation);
      }
    }

    // Company, address and new contacts are made durable by this one commit, so an earlier failure
    // leaves none of them saved.
    getTransactionRepository().commit();
  }

  /**
   * Every exception is caught and only logged after rolling back the open batch, so this method
   * never throws and the caller's error list never shows ship-method failures. Batches committed
   * before a failure stay saved.
   */
  private void importShipMethods()
  {
    try {
      AccountingModule.qbImport.initGetItems();
      while (AccountingModule.qbImport.hasMoreItems()) {
        List<Carrier> items = AccountingModule.qbImport.getShipMethods();
        if (items == null) {
          throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
        }
        List<CarrierSearch> carrierBroadcast = new ArrayList<>();
        for (Carrier carrier : items) {
          // A carrier is saved only when it has a name that no local carrier already uses. Only
          // the newly saved carriers are broadcast.
          if (carrier.getName() != null && getCarrierRepository().isNameUnique(carrier.getName())) {
            carrier = getCarrierRepository().save(carrier);
            carrierBroadcast.add(new CarrierSearchImpl(carrier));
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.COMPANY);
          }
        }
        // The batch is committed before listCarrierUpdate, so the carrier update is sent only for
        // rows already made durable.
        getTransactionRepository().commit();
        getCarrierModule().listCarrierUpdate(carrierBroadcast);
      }
    } catch (Exception e) {
      getTransactionRepository().rollback();
      LOGGER.log(Level.ERROR, e.getMessage(), e);
    }
  }

  /**
   * Fetched in one call. A null result signals a connection problem, and an empty list returns
   * without committing. Terms are matched by name and only new ones are saved, but the progress
   * counter goes up for every term received, saved or not.
   */
  private void importPaymentTerms() throws FbiException
  {
    List<PaymentTermsFPO> items = AccountingModule.qbImport.getPaymentTerms();
    if (items == null) {
      throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
    }

    if (items.size() == 0) {
      return;
    }

    for (PaymentTermsFPO paymentTermsFPO : items) {
      //Names must be unique
      if (getPaymentTermsRepository().findByName(paymentTermsFPO.getName()) == null) {
        getPaymentTermsRepository().save(paymentTermsFPO);
      }
      ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.COMPANY);
    }
    getTransactionRepository().commit();
  }

  /**
   * initGetItems resets the iterator before the single getParsedCurrencies call. A null result is
   * reported as a connection failure instead of an empty list.
   */
  private void importCurrencies(boolean updateExisting) throws FbiException
  {
    AccountingModule.qbImport.initGetItems();
    List<Currency> currencies = AccountingModule.qbImport.getParsedCurrencies();
    if (currencies == null) {
      throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
    }
    saveCurrencies(currencies, updateExisting);
  }

  /**
   * Each currency is matched by name. A new one is saved with a symbol found from its code, unless
   * it is the home currency. An existing one changes only its rate, and only when updateExisting
   * is true, the incoming rate is nonzero and differs, it is not the home currency, and it is not
   * excluded from updates. Each currency is committed on its own, so one failure does not undo the
   * others.
   */
  protected void saveCurrencies(List<Currency> currencyList, boolean updateExisting) throws FbiException
  {
    logicCurrency = getLogicCurrency();
    StringBuilder errorMessage = new StringBuilder();
    Currency homeCurrency = getCurrencyRepository().getDefaultHomeCurrency();
    for (Currency qbCurrency : currencyList) {
      Currency fbCurrency = null;
      try {
        fbCurrency = getCurrencyRepository().findByName(qbCurrency.getName());
        // Rates are compared as Quantity values. For example, a stored 1.10 and an incoming 1.25
        // with updateExisting true make the stored rate 1.25, while an incoming 0 changes nothing.
        Quantity qbRate = new Quantity(qbCurrency.getRate().doubleValue());
        if (fbCurrency == null) {
          // A new currency with a zero rate is saved with rate 1.0, so later amount conversions do
          // not turn everything into zero.
          if (qbRate.isZero())
            qbCurrency.setRate(1.0);
          CurrencySymbolConst symbolConst = LogicCurrency.getCurrencySymbolConstByCode(qbCurrency.getCode());
          qbCurrency.setSymbol(symbolConst.getId());

          // the home currency is not saved from QuickBooks
          if (!qbCurrency.getCode().equals(homeCurrency.getCode())) {
            logicCurrency.saveCurrency(qbCurrency);
          }
        } else if (updateExisting && !qbRate.isZero() && !qbRate.equals(new Quantity(fbCurrency.getRate().doubleValue()))
                && !qbCurrency.getCode().equals(homeCurrency.getCode())) {
          // An excluded currency skips the commit and the progress counter entirely through
          // continue.
          if (fbCurrency.isExcludeFromUpdate())
            continue;

          fbCurrency.setRate(qbRate.doubleValue());
          logicCurrency.saveCurrency(fbCurrency);
        }
        // The commit and counter run for every currency that reaches this point, including ones
        // where nothing changed.
        getTransactionRepository().commit();
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.CURRENCIES);
      }
      catch (ExceptionMainFree e) {
        getTransactionRepository().rollback();
        handleDataException(e);
        LOGGER.log(Level.ERROR, e.getMessage(), e);
        errorMessage.append("Unable to import currency: ");
        // For a currency that was new, fbCurrency is still null here, so its message line carries
        // no name.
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

  private void importVendors() throws FbiException
  {
    // Outside the AU edition, currencies are refreshed first without overwriting existing rates,
    // so currency references on the fetched vendors can resolve.
    if (!AccountingModule.isAu())
      importCurrencies(false);

    AccountingModule.qbImport.initGetItems();
    // Vendors come in pages. Each page is saved and then committed, and a null page stops the step
    // as a connection failure.
    while (AccountingModule.qbImport.hasMoreIter()) {
      List<OneToManyWrapper> vendors = AccountingModule.qbImport.getVendors();
      if (vendors == null) {
        throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
      }
      saveVendors(vendors);
      getTransactionRepository().commit();
    }
    getTransactionRepository().commit();
  }

  /**
   * Vendors are matched by name. A new vendor gets a new account and default carrier, shipping
   * terms and status. An existing one only takes the accounting id, hash, entry date, terms and
   * currency. Then each association is saved: addresses, the first memo of a new vendor, contacts
   * and custom fields. A failing vendor is rolled back and named in the combined FbiException. The
   * return value is always true; failures arrive only as the exception.
   */
  private boolean saveVendors(List<OneToManyWrapper> vendorList) throws FbiException
  {
    StringBuilder errorMessage = new StringBuilder();
    // mainAddress and newVendor are declared outside the loop, so they carry over from one vendor
    // to the next within this call.
    Address mainAddress = null;
    boolean newVendor = false;
    for (OneToManyWrapper qbVendor : vendorList) {
      VendorFPO vendorFpo = qbVendor.getObject();
      try {
        VendorFPO orgVendorFpo = getVendorRepository().findByName(vendorFpo.getName());
        if (orgVendorFpo == null) {
          //Only create new account, if this is a new vendor. If they have the same name in QB, they should be the same
          AccountFPO accountFpo = new AccountFPO();
          accountFpo.setTypeId(10);
          accountFpo = getAccountRepository().save(accountFpo);

          //If the vendor is new to Fishbowl, then fill in these defaults
          vendorFpo.setDefaultCarrierId(1);
          vendorFpo.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
          // A status from the accounting system is kept when it is positive. Otherwise the vendor
          // starts in the entered status.
          if (vendorFpo.getStatusId() <= 0)
            vendorFpo.setStatusId(VendorStatusConst.ENTERED.getID());
          vendorFpo.setAccountId(accountFpo.getId());
          newVendor = true; //Keep track if we need to save a memo
        } else {//If they have the same name in QB, we should at least import the addresses
          orgVendorFpo.setAccountingId(vendorFpo.getAccountingId());
          orgVendorFpo.setAccountingHash(vendorFpo.getAccountingHash());
          orgVendorFpo.setDateEntered(vendorFpo.getDateEntered());
          orgVendorFpo.setDefaultPaymentTermsId(vendorFpo.getDefaultPaymentTermsId());
          // The stored currency rate is cleared to 0 only when the vendor's currency changes. An
          // unchanged currency keeps its rate.
          if (orgVendorFpo.getCurrencyId() != vendorFpo.getCurrencyId()) {
            // reset currency rate
            orgVendorFpo.setCurrencyId(vendorFpo.getCurrencyId());
            orgVendorFpo.setCurrencyRate(0d);
          }
          vendorFpo = orgVendorFpo;
        }

        vendorFpo = getVendorRepository().save(vendorFpo);
        for (Object object : qbVendor.getAssociations()) {
          if (object instanceof Address) {
            Address address = (Address) object;

            Address orgAddress = null;
            // For an existing vendor, the account's default main office address is updated in
            // place from the incoming address and renamed, instead of a second address being
            // added.
            if (orgVendorFpo != null) {
              orgAddress = getAddressRepository().findDefaultByTypeAndAccountId(vendorFpo.getAccountId(),
                      AddressTypeConst.MAIN_OFFICE.getId());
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

            // A new vendor, or an existing one without a main office address, saves the incoming
            // address on the vendor's account with the vendor name as attention.
            if (orgVendorFpo == null || orgAddress == null) {
              address.setAccountId(vendorFpo.getAccountId());
              address.setAttn(vendorFpo.getName());
            }

            // A default main office address is remembered, so contacts that come after it in the
            // association list are linked to its id. Contacts that come before it get no address
            // link.
            if (address.getTypeID() == AddressTypeConst.MAIN_OFFICE.getId() && address.isDefaultFlag())
              mainAddress = address;

            getAddressRepository().save(address);
          } else if (newVendor && (object instanceof MemoFPO)) {
            MemoFPO memoFpo = (MemoFPO) object;
            memoFpo.setTableId(RecordTypeConst.VENDOR.getId());
            memoFpo.setRecordId(vendorFpo.getId());
            getMemoRepository().save(memoFpo);
            newVendor = false;
          } else if (object instanceof AddressInformation) {
            AddressInformation addressInformation = (AddressInformation) object;

            AddressInformation orgAddressInformation = null;
            // For an existing vendor, a contact with the same type and name on the account is
            // updated in place with the new data.
            if (orgVendorFpo != null) {
              orgAddressInformation = getContactRepository().findByAccountTypeName(vendorFpo.getAccountId(),
                      addressInformation.getTypeId(), addressInformation.getName());
              if (orgAddressInformation != null) {
                orgAddressInformation.setData(addressInformation.getData());
                addressInformation = orgAddressInformation;
              }
            }
            if (orgVendorFpo == null || orgAddressInformation == null) {
              addressInformation.setAccountId(vendorFpo.getAccountId());
            }
            if (mainAddress != null)//If the main address already exists from the import, use its ID
              addressInformation.setAddressId(mainAddress.getId());

            getContactRepository().save(addressInformation);
          } else if (object instanceof java.util.ArrayList) {
            ArrayList list = (java.util.ArrayList) object;

            if (!list.isEmpty()) {
              if (list.get(0) instanceof CustomField) {
                ArrayList<CustomField> customFieldList = (ArrayList<CustomField>) object;
                importCustomFields(customFieldList, RecordTypeConst.VENDOR.getId(), vendorFpo.getId());
              }
            }
          }
        }
        // Each vendor is committed on its own, and the counter rises only after a successful
        // commit.
        getTransactionRepository().commit();
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.VENDORS);
      }
      catch (ExceptionMainFree e) {
        getTransactionRepository().rollback();
        handleDataException(e);
        LOGGER.log(Level.ERROR, e.getMessage(), e);
        errorMessage.append("Unable to import vendor: ");
        /*
         * We don't want to fail the import because of one bad Vendor so we roll back the save and move on to
         * the next one
         */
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

  private void importCustomers(boolean importJobs) throws FbiException
  {
    // Outside the AU edition, currencies are refreshed first without overwriting existing rates,
    // so currency references on the fetched customers can resolve.
    if (!AccountingModule.isAu())
      importCurrencies(false);

    AccountingModule.qbImport.initGetItems();
    while (AccountingModule.qbImport.hasMoreIter()) {
      List<OneToManyWrapper> customers = AccountingModule.qbImport.getCustomers(importJobs);
      if (customers == null) { //something went wrong
        // A null page throws FBAccountingException here, unlike the other steps. The caller
        // catches it separately, rolls back and reports its user message.
        throw new FBAccountingException("QuickBooks connections returned a null.", "Unable to read QuickBooks.",
          FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT.getId());
      }
      saveCustomers(customers);
      getTransactionRepository().commit();
    }
  }

  /**
   * Customers and jobs are matched by their full name. A new one gets a new account and a number
   * equal to the account id. An existing one has its accounting and tax fields overwritten.
   * Associations are then saved the same way as for vendors, with a salesman taken from matching
   * initials. A failing customer is rolled back and named in the combined FbiException.
   */
  private void saveCustomers(List<OneToManyWrapper> customerList) throws FbiException
  {
    Address mainAddress = null;
    CustomerFPO orgCustomer;
    boolean newCustomer = false;
    StringBuilder errorMessage = new StringBuilder();
    for (OneToManyWrapper quickbooksCustomer : customerList) {
      CustomerFPO customer = quickbooksCustomer.getObject();
      // The parent's accounting id travels in the note field of the fetched customer. The note is
      // cleared at once so this value is never saved as a real note.
      String parentAccountingId = customer.getNote(); //Note holds the ParentRef.ListId
      customer.setNote("");
      try {
        if (!Util.isEmpty(parentAccountingId)) {
          CustomerFPO parentFpo = getCustomerRepository().findByAccountingId(parentAccountingId);
          // A job under a parent that is already saved gets one level more than the parent; for
          // example, a parent at depth 1 gives depth 2. When the parent is not found, only a
          // warning is logged and the depth is left as received.
          if (parentFpo != null && parentFpo.getId() > 0) {
            customer.setParentId(parentFpo.getId());
            customer.setJobDepth(parentFpo.getJobDepth() + 1);
          } else {
            LOGGER.log(Level.WARN, "Unable to assign job to parent customer. Job Name: "
                    + customer.getName());
          }
        } else
          customer.setJobDepth(1);

        // Matching uses the name that getCustomerFullName returns for the name and parent id, not
        // the short name alone.
        String customerFullName = getCustomerModule().getCustomerFullName(customer.getName(), customer.getParentId());

        orgCustomer = getCustomerRepository().findByName(customerFullName);
        if (orgCustomer == null) {
          AccountFPO accountFpo = new AccountFPO();
          accountFpo.setTypeId(10);
          accountFpo = getAccountRepository().save(accountFpo);

          customer.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
          customer.setAccountId(accountFpo.getId());
          // The customer number is the new account id written as text, so account 57 gives
          // customer number "57".
          customer.setNumber(Integer.toString(accountFpo.getId()));
          customer.setStatusId(10);
          newCustomer = true; //Keep track if we need to save a memo
        } else {
          // keep these fields up-to-date
          orgCustomer.setName(customer.getName());
          orgCustomer.setAccountingHash(customer.getAccountingHash());
          orgCustomer.setDateCreated(customer.getDateCreated());
          orgCustomer.setDefaultPaymentTermsId(customer.getDefaultPaymentTermsId());
          orgCustomer.setTaxExempt(customer.isTaxExempt());
          // only update currency if it actually changed so rate is preserved
          if (orgCustomer.getCurrencyId() != customer.getCurrencyId()) {
            orgCustomer.setCurrencyId(customer.getCurrencyId());
            orgCustomer.setCurrencyRate(Quantity.quantityZero);// reset currency rate
          }
          if (customer.isTaxExempt()) {
            orgCustomer.setTaxExemptNumber(customer.getTaxExemptNumber());
          } else {
            orgCustomer.setTaxExemptNumber("");
          }
          orgCustomer.setTaxRateId(customer.getTaxRateId());
          if (customer.getCreditLimit() != null) {
            orgCustomer.setCreditLimit(customer.getCreditLimit());
          }
          orgCustomer.setParentId(customer.getParentId());
          orgCustomer.setJobDepth(customer.getJobDepth());
          customer = orgCustomer;
        }
        customer = getCustomerRepository().save(customer);
        for (Object object : quickbooksCustomer.getAssociations()) {
          if (object instanceof SysUserFPO) {
            SysUserFPO sysUserFpo = (SysUserFPO) object;
            // The salesman is matched by initials. When no user has those initials, the default
            // salesman is left unchanged.
            SysUserFPO userFpo = getSysUserRepository().findByInitials(sysUserFpo.getInitials());
            if (userFpo != null) {
              customer.setDefaultSalesmanId(userFpo.getId());
              customer = getCustomerRepository().save(customer);
            }
          } else if (object instanceof Address) {
            Address address = (Address) object;
            Address orgAddress = null;
            // For an existing customer, the account's default address of the same type is updated
            // in place, with the customer name removed from the first street line.
            if (orgCustomer != null) {
              orgAddress = getAddressRepository().findDefaultByTypeAndAccountId(customer.getAccountId(),
                      address.getTypeID());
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
            if (orgCustomer == null || orgAddress == null) {
              address.setStreet(getAddressWithoutName(address.getStreet(), customer.getName()));
              address.setAccountId(customer.getAccountId());
              address.setAttn(customer.getName());
              // A new address whose name is already used on this account takes that row's id, so
              // the save updates the row instead of breaking the name uniqueness rule.
              if (orgAddress == null) {
                // need to check if Address uniqueness constraint would be violated
                Address existingAddress = getAddressRepository().findByAccountIdAndName(customer.getAccountId(),
                        address.getName());
                if (existingAddress != null) {
                  address.setId(existingAddress.getId());
                }
              }

            }
            // A default main office address is remembered, so contacts that come later in the list
            // are linked to it.
            if (address.getTypeID() == AddressTypeConst.MAIN_OFFICE.getId() && address.isDefaultFlag())
              mainAddress = address;

            getAddressRepository().save(address);
          } else if (newCustomer && (object instanceof MemoFPO)) {
            MemoFPO memoFpo = (MemoFPO) object;
            memoFpo.setTableId(RecordTypeConst.CUSTOMER.getId());
            memoFpo.setRecordId(customer.getId());
            getMemoRepository().save(memoFpo);
            newCustomer = false;
          } else if (object instanceof AddressInformation) {
            AddressInformation addressInformation = (AddressInformation) object;

            AddressInformation orgAddressInformation = null;
            if (orgCustomer != null) {
              // For an existing customer, the default contact of the same type is updated first.
              // Failing that, a contact with the same type and name is updated.
              orgAddressInformation = getContactRepository().findDefaultByType(customer.getAccountId(),
                      AddressInformationTypeConst.getConstant(addressInformation.getTypeId()));
              if (orgAddressInformation != null) {
                orgAddressInformation.setData(addressInformation.getData());
                addressInformation = orgAddressInformation;
              } else {
                orgAddressInformation = getContactRepository().findByAccountTypeName(customer.getAccountId(),
                        addressInformation.getTypeId(), addressInformation.getName());
                if (orgAddressInformation != null) {
                  orgAddressInformation.setData(addressInformation.getData());
                  addressInformation = orgAddressInformation;
                }
              }
            }
            if (orgCustomer == null || orgAddressInformation == null) {
              addressInformation.setAccountId(customer.getAccountId());
            }
            if (mainAddress != null) //If the main address already exists from the import, use its ID
              addressInformation.setAddressId(mainAddress.getId());

            getContactRepository().save(addressInformation);
          } else if (object instanceof ArrayList) {
            ArrayList list = (ArrayList) object;
            if (!list.isEmpty()) {
              if (list.get(0) instanceof CustomField) {
                List<CustomField> customFieldList = (ArrayList<CustomField>) object;
                if (customFieldList != null) {
                  importCustomFields(customFieldList, RecordTypeConst.CUSTOMER.getId(), customer.getId());
                }
              }
            }
          }
        }
        // Each customer is committed on its own, and the counter rises only after a successful
        // commit.
        getTransactionRepository().commit();
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.CUSTOMERS);
      }
      catch (ExceptionMainFree e) {
        getTransactionRepository().rollback();
        handleDataException(e);
        LOGGER.log(Level.WARN, "Problem importing customer: " + e.getMessage(), e);
        errorMessage.append("Unable to import customer: ");
        /*
         * We don't want to fail the import because of one bad Customer so we roll back the save and move on to
         * the next one
         */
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
   * Only the first line is compared, and it must equal the name exactly. For example, "Acme\n1
   * Main St\nSuite 2" with name "Acme" gives "1 Main St\nSuite 2", and an address that is only the
   * name gives an empty string.
   */
  protected String getAddressWithoutName(String address, String name)
  {
    // Sometimes the name is part of the address, we remove that while creating/saving the address
    String[] lines = address.split("\\n");
    if (name.equals(lines[0])) {
      StringBuilder addressNoName = new StringBuilder();
      for (int i = 1; i < lines.length; i++) {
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
   * Performs the logic to import the accounting users into the FB database.
   *
   * @throws FbiException if anything fails.
   */
  private void importUsers(AccountingModule accountingModule) throws FbiException
  {
    AccountingModule.qbImport.initGetItems();
    // Users come in pages while hasMoreItems is true. Each page is saved and then committed.
    while (AccountingModule.qbImport.hasMoreItems()) {
      List<OneToManyWrapper> users = AccountingModule.qbImport.getUsers();
      if (users == null) {
        throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
      }
      saveUsers(users, accountingModule);
      getTransactionRepository().commit();
    }
    getTransactionRepository().commit();
  }

  /**
   * Users whose name already exists locally are skipped. Each new user gets a random encoded
   * password, a report tree, the importing user's default location group, membership in the Sales
   * Rep group and an import memo. Each user is committed on its own, and a failing user is rolled
   * back and named in the combined FbiException.
   */
  private void saveUsers(List<OneToManyWrapper> userList, AccountingModule accountingModule) throws FbiException
  {
    StringBuilder errorMessage = new StringBuilder();
    for (OneToManyWrapper oneToManyWrapper : userList) {
      SysUserFPO sysUserFpo = null;
      try {
        sysUserFpo = oneToManyWrapper.getObject();
        // Check to see if we already have a user with this name.
        SysUserFPO existingUserFpo = getSysUserRepository().findByUsername(sysUserFpo.getUserName());
        if (existingUserFpo != null) {
          continue;
        }

        byte[] newPassword = null;
        try {
          // The password is generated and encoded here. An encoding failure is only logged.
          newPassword = Password.encode(generateInitialPassword());
        } catch (Exception e) {
          LOGGER.log(Level.ERROR, "Unable to set password:" + e.getMessage(), e);
        }
        // Save extracted user data in Fishbowl.
        sysUserFpo.setUserPwd(new String(newPassword));
        sysUserFpo = getSysUserRepository().save(sysUserFpo);

        // Build the reports tree automatically.
        getUserModule().createReportTreeForUser(sysUserFpo);

        // Add the default location group.
        int locationGroupId = getLocationGroupModule().getDefaultLGIDFromUserID(accountingModule.getUserID());
        UserToLgFPO userToLgFpo = new UserToLgFPO();
        userToLgFpo.setUserId(sysUserFpo.getId());
        userToLgFpo.setLocationGroupId(locationGroupId);
        userToLgFpo.setDefaultFlag(true);
        getLogicUser().saveAndFire(userToLgFpo);

        // Add this user to Sales Rep group.
        UserGroupFPO salesRepGroup = getUserGroupRepository().findByName("Sales Rep");
        if (salesRepGroup == null) {
          salesRepGroup = new UserGroupFPO();
          salesRepGroup.setName("Sales Rep");
          salesRepGroup = getUserGroupRepository().save(salesRepGroup);
        }
        UserGroupRelationFPO repLink = new UserGroupRelationFPO();
        repLink.setGroupId(salesRepGroup.getId());
        repLink.setUserId(sysUserFpo.getId());
        getUserGroupRelationRepository().save(repLink);

        // Add a Memo so the user knows where this came from.
        MemoFPO memoFpo = new MemoFPO();
        memoFpo.setDateCreated(Calendar.getInstance().getTime());
        memoFpo.setMemo("User imported as Sales Rep from QuickBooks");
        memoFpo.setUserName("QB Import");
        memoFpo.setTableId(RecordTypeConst.SYS_USER.getId());
        memoFpo.setRecordId(sysUserFpo.getId());
        getMemoRepository().save(memoFpo);
        // The company counter counts each imported user together with the company records.
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.COMPANY);

        // Commit the changes.
        getTransactionRepository().commit();
      }
      catch (ExceptionMainFree e) {
        /*
         * We don't want to fail the import because of one bad Users so we roll back the save and move on
         * to the next one
         */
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
   * 24 random bytes in URL-safe Base64 without padding always give a 32-character password, since
   * every 3 bytes become 4 characters.
   */
  private static String generateInitialPassword()
  {
    byte[] bytes = new byte[24];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /**
   * Retrieve all classes from QuickBooks and save to FB.
   *
   * @throws FbiException .
   */
  private void importClasses() throws FbiException
  {
    AccountingModule.qbImport.initGetItems();
    // Classes come in pages while hasMoreItems is true. Each page is saved and then committed.
    while (AccountingModule.qbImport.hasMoreItems()) {
      List<OneToManyWrapper> classes = AccountingModule.qbImport.getClasses();
      if (classes == null) {
        throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
      }
      saveClasses(classes);
      getTransactionRepository().commit();
    }
    getTransactionRepository().commit();
  }

  /**
   * Take a list of classes and save each of them.
   *
   * @param qbClassList .
   * @throws FbiException .
   */
  private void saveClasses(List<OneToManyWrapper> qbClassList) throws FbiException
  {
    StringBuilder errorMessage = new StringBuilder();
    //classes saved in this list, by full name
    Map<String, QBClassFPO> parentLookupMap = new HashMap<String, QBClassFPO>();
    for (OneToManyWrapper oneToManyWrapper : qbClassList) {
      QBClassFPO qbClassFpo = oneToManyWrapper.getObject();
      //We shouldn't have null's in the list but just to be safe.  If we have one for some reason,
      //lets not add it to the list.
      if (qbClassFpo == null) {
        continue;
      }
      String fullName = qbClassFpo.getName();
      for (Object association : oneToManyWrapper.getAssociations()) {
        String parentName = (String) association;
        // For example, a class "West" with parent "Region" gets full name "Region:West" and the id
        // of "Region". That id comes from the map when "Region" was saved earlier in the same
        // list.
        fullName = parentName + ":" + qbClassFpo.getName();
        int parentId;
        if (parentLookupMap.containsKey(parentName)) {
          parentId = parentLookupMap.get(parentName).getId();
        } else {
          parentId = getQbClassModule().getQBClassID(parentName, false);
        }
        qbClassFpo.setParentId(parentId);
      }

      try {
        //check if a class with this name:parent_id already exists
        QBClassFPO existingClass = getQbClassRepository().findByNameAndParentId(qbClassFpo.getName(),
                qbClassFpo.getParentId());
        if (existingClass != null) {
          existingClass.setAccountingId(qbClassFpo.getAccountingId());
          existingClass.setAccountingHash(qbClassFpo.getAccountingHash());
          qbClassFpo = existingClass;
        }
        getQbClassModule().saveQBClass(qbClassFpo);
        // The class is recorded under its full name only after a successful save, so later
        // children in the list can find their parent here without a lookup.
        parentLookupMap.put(fullName, qbClassFpo);
        getTransactionRepository().commit();
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.CLASSES);
      }
      catch (FbiException | ExceptionMainFree e) {
        /*
         * We don't want to fail the import because of one bad class so we roll back the save and move on to
         * the next one
         */
        getTransactionRepository().rollback();
        if (e instanceof ExceptionMainFree) {
          handleDataException((ExceptionMainFree) e);
        }
        LOGGER.log(Level.WARN, "Problem importing class:", e);
        LOGGER.log(Level.WARN, "Class name = " + qbClassFpo.getName(), e);
        errorMessage.append("Problem importing class: ");
        errorMessage.append(qbClassFpo.getName());
        errorMessage.append("\n");
      }
    }
    if (!Util.isEmpty(errorMessage)) {
      throw new FbiException(FbiMessage.GENERAL, errorMessage.toString());
    }
  }

  /**
   * TODO:  We need to actually support Radio Buttons and Dropdown Lists in Fishbowl, then change this method
   *
   * @param customFieldList import the custom field from QuickBooks into Fishbowl if they do not already exist
   * @param tableId         index for the Fishbowl table
   * @param recordId        RecordId for row in the table
   */
  private void importCustomFields(List<CustomField> customFieldList, int tableId, int recordId)
  {
    for (CustomField customField : customFieldList) {
      CustomFieldFPO customFieldFpo = getCustomFieldRepository().findByNameTableId(customField.getName(), tableId);
      if (customFieldFpo == null) {
        //Create the customField
        customFieldFpo = new CustomFieldFPO();
        customFieldFpo.setActiveFlag(true);
        customFieldFpo.setCustomFieldTypeId(customField.getTypeID());
        customFieldFpo.setDescription("Imported From QuickBooks");
        customFieldFpo.setName(customField.getName());
        customFieldFpo.setRequired(false);
        customFieldFpo.setSortOrder(getCustomFieldRepository().findByTableId(tableId).size() + 1);
        customFieldFpo.setTableId(tableId);
        customFieldFpo = getCustomFieldRepository().save(customFieldFpo);
      }

      //Find existing value for the record or create one
      switch (customField.getType()) {
        case CFT_CHECKBOX: {
          // A checkbox counts as set only for "true" in any case or "1". Then an integer row is
          // created for the record. A false value saves nothing and leaves any existing row in
          // place.
          if ("true".equalsIgnoreCase(customField.getInfo()) || "1".equals(customField.getInfo())) {
            CustomIntegerFPO customIntegerFpo = getCustomIntegerRepository()
                    .findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
            if (customIntegerFpo == null) {
              customIntegerFpo = new CustomIntegerFPO();
              customIntegerFpo.setCustomFieldId(customFieldFpo.getId());
              customIntegerFpo.setRecordId(recordId);
              getCustomIntegerRepository().save(customIntegerFpo);
            }
          }
          break;
        }
        case CFT_COUNT: {
          CustomIntegerFPO customIntegerFpo = getCustomIntegerRepository()
                  .findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
          if (customIntegerFpo == null) {
            customIntegerFpo = new CustomIntegerFPO();
            customIntegerFpo.setCustomFieldId(customFieldFpo.getId());
            customIntegerFpo.setRecordId(recordId);
          }
          try {
            // A value that does not parse is only logged. The row is still saved, with its info
            // left unchanged, or unset if the row is new.
            customIntegerFpo.setInfo(Integer.parseInt(customField.getInfo()));
          } catch (NumberFormatException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
          }
          getCustomIntegerRepository().save(customIntegerFpo);
          break;
        }
        case CFT_DATE: {
          CustomTimeStampFPO customTimeStampFpo = getCustomTimeStampRepository()
                  .findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
          if (customTimeStampFpo == null) {
            customTimeStampFpo = new CustomTimeStampFPO();
            customTimeStampFpo.setCustomFieldId(customFieldFpo.getId());
            customTimeStampFpo.setRecordId(recordId);
          }
          //TODO: the string date needs to be converted to a date correctly
          Date customDate = new Date();
          customTimeStampFpo.setInfo(customDate);
          getCustomTimeStampRepository().save(customTimeStampFpo);
          break;
        }
        case CFT_LIST:
        case CFT_RADIO_GROUP:
          break; // TODO: see method description

        case CFT_MONEY: {
          CustomDecimalFPO customMoneyFpo = getCustomDecimalRepository()
                  .findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
          if (customMoneyFpo == null) {
            customMoneyFpo = new CustomDecimalFPO();
            customMoneyFpo.setCustomFieldId(customFieldFpo.getId());
            customMoneyFpo.setRecordId(recordId);
          }
          try {
            // The text is read through Money and stored as a BigDecimal. A value that does not
            // parse is logged and the row is saved without a new value.
            customMoneyFpo.setInfo(new Money(customField.getInfo()).bigDecimalValue());
          } catch (NumberFormatException e) {
            LOGGER.log(Level.ERROR, "Unable to set Custom Field.", e);
          }
          getCustomDecimalRepository().save(customMoneyFpo);
          break;
        }
        case CFT_QUANTITY: {
          CustomDecimalFPO customQuantityFpo = getCustomDecimalRepository()
                  .findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
          if (customQuantityFpo == null) {
            customQuantityFpo = new CustomDecimalFPO();
            customQuantityFpo.setCustomFieldId(customFieldFpo.getId());
            customQuantityFpo.setRecordId(recordId);
          }
          try {
            // The text is read through Quantity and stored as a BigDecimal. A value that does not
            // parse is logged and the row is saved without a new value.
            customQuantityFpo.setInfo(new Quantity(customField.getInfo()).bigDecimalValue());
          } catch (NumberFormatException e) {
            LOGGER.log(Level.ERROR, "Unable to set Custom Field.", e);
          }
          getCustomDecimalRepository().save(customQuantityFpo);
          break;
        }
        default: {
          CustomVarCharFPO customVarCharFpo = getCustomVarCharRepository()
                  .findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
          if (customVarCharFpo == null) {
            customVarCharFpo = new CustomVarCharFPO();
            customVarCharFpo.setCustomFieldId(customFieldFpo.getId());
            customVarCharFpo.setRecordId(recordId);
          }
          // Every other field type stores the raw text unchanged in a text row.
          customVarCharFpo.setInfo(customField.getInfo());
          getCustomVarCharRepository().save(customVarCharFpo);
          break;
        }
      }
    }
  }

  /**
   * Get list of Sales Tax and save as TaxRates.  Some fields can link to agency, becomes VendorId
   *
   * @throws FbiException
   */
  private void importSalesTaxRate() throws FbiException
  {
    // Fetched in one call. A null result signals a connection problem, and an empty list returns
    // without committing. Rates whose name already exists are skipped. Each new rate is saved,
    // broadcast to the tax rate list and counted, and all of them are committed once at the end.
    List<OneToManyWrapper> items = AccountingModule.qbImport.getSalesTaxRates();
    if (items == null) {
      throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
    }
    if (items.size() == 0) {
      return;
    }

    for (OneToManyWrapper oneToMany : items) {
      TaxRateFPO taxRateFPO = (TaxRateFPO) oneToMany.getObject();
      if (getTaxRateRepository().findByName(taxRateFPO.getName()) != null) {
        continue;
      }

      Iterator i = oneToMany.getAssociations().iterator();
      // Only the first association is read, as the tax agency name. When no vendor has that name,
      // a warning is logged and the rate is saved without a vendor.
      if (i.hasNext()) {
        String taxAgencyName = (String) i.next();
        VendorFPO vendorFPO = getVendorRepository().findByName(taxAgencyName);
        if (vendorFPO == null) {
          LOGGER.log(Level.WARN, "The Tax Agency vendor name (" + taxAgencyName
                  + ") was not found.  Make sure we have imported the vendor first.");
        } else {
          taxRateFPO.setVendorId(vendorFPO.getId());
        }
      }
      taxRateFPO = getTaxRateRepository().save(taxRateFPO);
      getTaxRateModule().listTaxRateUpdate(LogicTaxRate.getTaxRateSearch(taxRateFPO));
      ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.PARTS);
    }
    getTransactionRepository().commit();
  }

  /**
   * Units of measure go first because the later item fetches read the unit map they fill. Groups
   * go last because kit lines are matched by name to the products, tax rates and discounts saved
   * before them. Assemblies are imported only when BOMs were requested.
   */
  private void importItems(int locationID, boolean importBOMs, boolean importInventory) throws FbiException
  {
    importUoms();
    // create kits on the second pass.
    importInventoryItems(locationID, importInventory);              //Inventory
    importNonInventoryItems();                                      //noninventory
    importServiceItems(locationID);                                 //service
    importOtherChargeItems();                                       //other charge
    importDiscountItems();
    if (importBOMs) {
      importInventoryAssemblies(locationID, importInventory);
    }
    importInventoryGroups();
  }

  /**
   * Get list of Discounts and save them.
   */
  private void importDiscountItems()
  {
    List<DiscountFPO> items;
    try {
      AccountingModule.qbImport.initGetItems();
      while (AccountingModule.qbImport.hasMoreIter()) {
        items = AccountingModule.qbImport.getDiscountItems();
        if (items == null) {
          throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
        }
        for (DiscountFPO discountFPO : items) {
          // Only discounts that isUnique accepts are saved and counted, so a repeated import does
          // not create copies.
          if (getDiscountRepository().isUnique(discountFPO)) {
            getDiscountRepository().save(discountFPO);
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
   * Get list of other charge as partfpo/productfpo and save
   */
  private void importOtherChargeItems() throws FbiException
  {
    List<OneToManyWrapper> items;
    AccountingModule.qbImport.initGetItems();
    while (AccountingModule.qbImport.hasMoreIter()) {
      items = AccountingModule.qbImport.getOtherChargeItems();
      if (items == null) {
        throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
      }
      // Other-charge items never add stock: the location is 0 and quantity import is false.
      saveItems(items, 0, null, false);
    }
  }

  /**
   * Get list of Service as partfpo/productfpo and save.
   */
  private void importServiceItems(int locationID) throws FbiException
  {
    List<OneToManyWrapper> items;
    AccountingModule.qbImport.initGetItems();
    while (AccountingModule.qbImport.hasMoreIter()) {
      items = AccountingModule.qbImport.getServiceItems(AccountingModule.qbDriver.getQBCache().getCachedUomMap());
      if (items == null) {
        throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
      }
      // Service items get the location id, but quantity import is false, so no stock is added for
      // them.
      saveItems(items, locationID, null, false);
    }
  }

  /**
   * Get list of Non-Inventory as partfpo/productfpo and save.
   */
  private void importNonInventoryItems() throws FbiException
  {
    List<OneToManyWrapper> items;
    AccountingModule.qbImport.initGetItems();
    while (AccountingModule.qbImport.hasMoreIter()) {
      items = AccountingModule.qbImport.getNonInventory(AccountingModule.qbDriver.getQBCache().getCachedUomMap());
      if (items == null) {
        throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
      }
      // Non-inventory items are saved with location 0 and quantity import false, so no stock is
      // added.
      saveItems(items, 0, null, false);
    }
  }

  /**
   * Skipped in the AU edition, and a failed fetch is only logged. The first pass creates or reuses
   * one unit per set, records it in the driver cache under the set's list id for the item fetches,
   * and commits each one. If any unit failed, the step throws before the second pass. The second
   * pass adds a pair of conversions for each related unit.
   */
  private void importUoms() throws FbiException
  {
    if (AccountingModule.isAu()) // no UOMs are imported for QuickBooks Australia
      return;

    StringBuilder errorMessage = new StringBuilder();
    Map<String, UOMFPO> fbUomMap = new HashMap<String, UOMFPO>();
    List<UnitOfMeasureSetRet> qbUomList;
    try {
      qbUomList = AccountingModule.qbImport.importUoms();
    } catch (ExceptionMainFree e) {
      // Fail silently but log it
      LOGGER.log(Level.WARN, e.getMessage());
      return;
    }

    for (UnitOfMeasureSetRet qbUom : qbUomList) {
      try {
        UOMFPO uomFpo = createUom(qbUom);
        fbUomMap.put(uomFpo.getName(), uomFpo);
        // The unit is cached under the set's list id, which is how the later item fetches resolve
        // a unit reference from the accounting system to a local unit.
        AccountingModule.qbDriver.getQBCache().getCachedUomMap().put(qbUom.getListCore().getListID(), uomFpo);
        getTransactionRepository().commit();
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.PARTS);
      }
      catch (FBException e) {
        getTransactionRepository().rollback();
        LOGGER.log(Level.ERROR, e.getMessage(), e);
        errorMessage.append("Error importing UOM ")
                .append(qbUom.getBaseUnit().getName())
                .append(": ")
                .append(e.getMessage())
                .append("\n");
      }
    }
    // Units that are created and units that are reused are both broadcast, since both were placed
    // in fbUomMap.
    getUomModule().listUOMUpdate(new ArrayList<UOMFPO>(fbUomMap.values()));

    if (!Util.isEmpty(errorMessage)) {
      throw new FbiException(FbiMessage.GENERAL, errorMessage.toString());
    }

    for (UnitOfMeasureSetRet qbUom : qbUomList) {
      if (Util.isEmpty(qbUom.getRelatedUnit()))
        continue;

      UOMFPO fromUomFpo = getUomRepository().findByName(qbUom.getBaseUnit().getName());
      for (RelatedUnit relatedUnit : qbUom.getRelatedUnit()) {
        UOMFPO toUomFpo = getUomRepository().findByName(relatedUnit.getName());
        if (toUomFpo == null)
          continue;

        // A pair is added only when convertQty finds no conversion yet, so a repeated import does
        // not create duplicate conversions.
        if (UOMModule.convertQty(Quantity.quantityOne, fromUomFpo.getId(), toUomFpo.getId()) != null)
          continue;

        UOMConversionFPO toUomConversion = createUomConversion(fromUomFpo, toUomFpo, relatedUnit.getConversionRatio(),
          false);
        toUomConversion = getUomConversionRepository().save(toUomConversion);
        UOMConversionFPO fromUomConversion = createUomConversion(toUomFpo, fromUomFpo, relatedUnit.getConversionRatio(),
          true);
        fromUomConversion = getUomConversionRepository().save(fromUomConversion);
        getTransactionRepository().commit();

        // Both conversions are broadcast only after the commit that makes them durable.
        getUomModule().listUOMConvUpdate(toUomConversion);
        getUomModule().listUOMConvUpdate(fromUomConversion);
      }
    }
  }

  /**
   * For example, with base "Each", related "Box" and ratio 12, the first call gives multiply 1 and
   * factor 12, and the reverse call gives multiply 12 and factor 1. Both descriptions read "1 Box
   * = 12.0 Each", because the ratio is a double.
   */
  private UOMConversionFPO createUomConversion(UOMFPO fromUomFpo, UOMFPO toUomFpo, double conversionRatio,
                                               boolean multiply)
  {
    UOMConversionFPO uomConversion = new UOMConversionFPO();
    uomConversion.setToUomId(toUomFpo.getId());
    uomConversion.setFromUomId(fromUomFpo.getId());
    if (multiply) {
      uomConversion.setMultiply(conversionRatio);
      uomConversion.setFactor(Quantity.quantityOne.doubleValue());
      uomConversion.setDescription("1 " + fromUomFpo.getName()
              + " = " + conversionRatio
              + " " + toUomFpo.getName());
    } else {
      uomConversion.setMultiply(Quantity.quantityOne.doubleValue());
      uomConversion.setFactor(conversionRatio);
      uomConversion.setDescription("1 " + toUomFpo.getName()
              + " = " + conversionRatio
              + " " + fromUomFpo.getName());
    }
    return uomConversion;
  }

  private UOMFPO createUom(UnitOfMeasureSetRet qbUom) throws FBException
  {
    BaseUnit baseUnit = qbUom.getBaseUnit();
    // A unit with the same name is reused as it is. A different unit already using the
    // abbreviation throws FBException, which the caller records as that unit's failure.
    UOMFPO uomFpo = getUomRepository().findByName(baseUnit.getName());
    if (uomFpo != null) {
      return uomFpo;
    }
    uomFpo = getUomRepository().findByCode(baseUnit.getAbbreviation());
    if (uomFpo != null) {
      throw new FBException("Abbreviation is already in use: " + baseUnit.getAbbreviation());
    }
    uomFpo = new UOMFPO();
    uomFpo.setName(baseUnit.getName());
    // New units are count units, not integral, editable, and active only if the set is active. The
    // set name becomes the description.
    uomFpo.setDescription(qbUom.getName());
    uomFpo.setIntegral(false);
    uomFpo.setCode(baseUnit.getAbbreviation());
    uomFpo.setUomType(UOMTypeConst.COUNT.getId());
    uomFpo.setReadOnly(false);
    uomFpo.setActiveFlag(qbUom.isActive());

    return getUomRepository().save(uomFpo);
  }

  /**
   * Get list of Inventory as partfpo/productfpo and save.
   */
  private void importInventoryItems(int locationID, boolean importInventoryQuantities) throws FbiException
  {
    List<OneToManyWrapper> items;
    AccountingModule.qbImport.initGetItems();
    while (AccountingModule.qbImport.hasMoreIter()) {
      // Quantities on hand are fetched only when requested, and they reach saveItems inside each
      // part.
      items = AccountingModule.qbImport.getInventory(
              importInventoryQuantities, AccountingModule.qbDriver.getQBCache().getCachedUomMap());
      if (items == null) {
        // If there are no items found, then don't throw an exception
        return;
      }
      saveItems(items, locationID, null, importInventoryQuantities);
    }
  }

  /**
   * Get list of Item Groups as kits and save (if any), which is a group of inventory items.
   */
  private void importInventoryGroups() throws FbiException
  {
    List<OneToManyWrapper> items;
    AccountingModule.qbImport.initGetItems();
    while (AccountingModule.qbImport.hasMoreIter()) {
      items = AccountingModule.qbImport.getInventoryGroups();
      if (items == null) {
        throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
      }
      // Each page of groups is saved and then committed here, because saveItemGroups does not
      // commit itself.
      saveItemGroups(items);
      getTransactionRepository().commit();
    }
  }

  /**
   * Get list of Inventory Assemblies as partfpo/productfpo and save.
   */
  private void importInventoryAssemblies(int locationID, boolean importInventoryQuantities) throws FbiException
  {
    List<OneToManyWrapper> items;
    AccountingModule.qbImport.initGetItems();
	  /* assemblies map holds the BOM items of each assembly, keyed by the finished good part id */
    Map<Integer, List<BOMItem>> assemblies = new HashMap<Integer, List<BOMItem>>();
    while (AccountingModule.qbImport.hasMoreIter()) {
      items = AccountingModule.qbImport.getInventoryAssemblies(
              AccountingModule.qbDriver.getQBCache().getCachedUomMap());
      if (items == null) {
        throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT);
      }
      saveItems(items, locationID, assemblies, importInventoryQuantities);
      getTransactionRepository().commit();
    }
	  /* for each item in assemblies, create a bom */
    StringBuilder errorMessage = new StringBuilder();
    for (Integer partID : assemblies.keySet()) {
      // When the part cache has no entry, a search object is built from the stored part so the BOM
      // still gets a number, description and unit.
      PartSearchImpl fgPartSearch = PartModule.getPart(partID.intValue());
      if (fgPartSearch == null) { //not cached, build it from the part record
        PartFPO fgPart = getPartRepository().findById(partID);
        fgPartSearch = new PartSearchImpl();
        fgPartSearch.setNumber(fgPart.getNum());
        fgPartSearch.setDescription(fgPart.getDescription());
        fgPartSearch.setUOMId(fgPart.getUomId());
      }

      List<BOMItem> bomItemsRGs = assemblies.get(partID);
      List<BOMItem> bomItems = new ArrayList<BOMItem>();
      //must add the finished good yourself, it is not returned in the list from the query
      BOMItem bomItemFG = new BOMItemImpl();
      bomItemFG.setPart(new PartImpl());
      bomItemFG.getPart().setUOM(new UOMImpl());
      bomItemFG.getPart().getUOM().setUomId(fgPartSearch.getUOMId());
      bomItemFG.getPart().setID(partID);
      bomItemFG.setDescription(BOMModule.getBOMItemDefaultDescription(fgPartSearch.getNumber(),
              fgPartSearch.getDescription(),
              BOMItemTypeConst.FINISHED_GOOD));
      bomItemFG.setQty(Quantity.quantityOne);
      // The finished good is placed after all the component lines. For example, with 3 component
      // lines it gets sort position 4.
      bomItemFG.setSortIDConfig(bomItemsRGs.size() + 1); //put me at the end of the list
      bomItemFG.setSortIDInstruct(bomItemsRGs.size() + 1);
      bomItemFG.setType(BOMItemTypeConst.FINISHED_GOOD);
      bomItemFG.setUOM(new UOMImpl());
      bomItemFG.getUOM().setUomId(-174);	//set base default
      bomItems.add(bomItemFG);
		/* 'fix' some of the information on each BOMItemRG item */
      for (BOMItem bomItem : bomItemsRGs) {
        // Each component's description holds the sub-part number at this point. Components whose
        // number matches no part are left out of the BOM without a message.
        PartFPO subPart = getPartRepository().findByNum(bomItem.getDescription());
        if (subPart != null) {
          bomItem.getPart().setID(subPart.getId());
          bomItem.getPart().getUOM().setUomId(subPart.getUomId());
          bomItem.setDescription(BOMModule.getBOMItemDefaultDescription(subPart.getNum(),
                  subPart.getDescription(),
                  BOMItemTypeConst.RAW_GOOD));
          bomItems.add(bomItem);
        }
      }
      BOM bom = BOMModule.createNewBOM();
      // The BOM number is the finished good's part number. The description falls back to the
      // default built from the number when the part has none.
      bom.setNum(fgPartSearch.getNumber());	//default value
      String bomDescription = fgPartSearch.getDescription();
      if (bomDescription != null)
        bom.setDescription(bomDescription);
      else
        bom.setDescription(BOMModule.getBOMItemDefaultDescription(fgPartSearch.getNumber(), bomDescription,
                BOMItemTypeConst.FINISHED_GOOD));
      bom.setNote("Imported from QuickBooks");
      bom.setItems(bomItems);
      bom.setTypeID(0);
		/* find the first BOM type in the list of available BOM types */
      List<BOMType> types = getBomModule().getListBOMTypes();
      if (types != null && !types.isEmpty()) {
        bom.setTypeID(types.get(0).getId());
      }
      //save bom, commit
      try {
        getBomModule().saveBOM(bom);
        getTransactionRepository().commit();
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.BOM);
      } catch (FbiException e) {
		/*
		 * We don't want to fail the import because of one bad bom so we roll back the save and move on
		 * to the next one
		 */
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
   * Parts whose number already exists are skipped. For each new part the associations are sorted
   * by type, the part is saved, and its product, reorder settings, vendor part, components, custom
   * fields and starting stock or average cost are saved with it. Each part is committed on its
   * own, and a failing part is rolled back and named in the combined FbiException. The return
   * value is always true.
   */
  private boolean saveItems(Collection<OneToManyWrapper> items,
                            int locationID, Map<Integer, List<BOMItem>> assemblies, boolean importQuantity)
          throws FbiException
  {
    StringBuilder errorMessage = new StringBuilder();
    PartFPO partFPO = null;
    for (OneToManyWrapper item : items) {
      try {
        partFPO = item.getObject();
        // A matching part number skips the item entirely, so its product, vendor part, components
        // and stock are not touched by a repeated import.
        PartFPO existingPart = getPartRepository().findByNum(partFPO.getNum());
        if (existingPart != null) {
          continue;
        }

        ProductFPO product = null;
        PartReorderFPO reorderFPO = null;
        VendorPartFPO vendorPartFPO = null;
        String vendorName = null;
        ArrayList<BOMItem> bomItems = null;
        ArrayList<CustomField> customFields = null;
        for (Object ob : item.getAssociations()) {
          if (ob instanceof ProductFPO) {
            product = (ProductFPO) ob;
          } else if (ob instanceof PartReorderFPO) {
            reorderFPO = (PartReorderFPO) ob;
          } else if (ob instanceof VendorPartFPO) {
            vendorPartFPO = (VendorPartFPO) ob;
          } else if (ob instanceof java.util.ArrayList) {
            ArrayList associationList = (ArrayList) ob;
            if (associationList.size() > 0) {
              if (associationList.get(0) instanceof BOMItem) {
                bomItems = (ArrayList<BOMItem>) ob;
              } else if (associationList.get(0) instanceof CustomField) {
                customFields = (ArrayList<CustomField>) ob;
              }
            }
          } else if (ob instanceof String) {
            // A string that starts with "VP|" carries the vendor name for the vendor part. Other
            // strings are ignored.
            if (ob.toString().startsWith("VP|")) {
              vendorName = ob.toString();
            }
          }
        }

        // The fetched quantity on hand travels in the cycle count field. It is saved aside and the
        // field is zeroed, so that the quantity is not saved as the part's cycle count tolerance.
        Quantity quantityOnHand = partFPO.getCycleCountTol(); //don't lose my quantity in save
        partFPO.setCycleCountTol(new Quantity(0L));
        partFPO = getPartRepository().save(partFPO);
        // get a search object for the new part to update the cache
        PartSearchImpl partSearch = getPartRepository().findPartWithUom(partFPO.getId());
        getPartModule().listPartsUpdate(partSearch);

        if (product != null) {
          product.setPartId(partFPO.getId());
          getProductRepository().save(product);
        }

        if (reorderFPO != null) {
          reorderFPO.setPartId(partFPO.getId());
          getPartReorderRepository().save(reorderFPO);
        }

        if (vendorPartFPO != null && vendorName != null) {
          // The three-character "VP|" prefix is removed, so "VP|Main Supplier" gives "Main
          // Supplier". The vendor part is saved only when a vendor with that name exists.
          String vendorNameReal = vendorName.substring(3);
          VendorFPO vendorFPO = getVendorRepository().findByName(vendorNameReal);
          if (vendorFPO != null) {
            vendorPartFPO.setPartId(partFPO.getId());
            vendorPartFPO.setVendorId(vendorFPO.getId());
            vendorPartFPO.setUomId(partFPO.getUomId()); // default to the part's uom
            getVendorPartRepository().save(vendorPartFPO);
          }
        }

        // Components are kept only when the caller passed a map, which only the assembly import
        // does.
        if (bomItems != null && assemblies != null) {
          assemblies.put(partFPO.getId(), bomItems);
        }

        if (customFields != null) {
          importCustomFields(customFields, RecordTypeConst.PART.getId(), partFPO.getId());
        }

        // A positive quantity is added as an inventory tag at the given location, costed at
        // standard cost. For example, standard cost 2.50 times 10 units gives 25.00. A failure
        // here is only logged, and the part is still committed.
        if (importQuantity && quantityOnHand.greaterThan(0)) {
          Tag tag = new TagImpl();
          tag.setPartID(partFPO.getId());
          tag.setLocation(getObjectManager().getLocation(locationID));
          try {
            ArrayList<SerialBox> serialList = null;
            int cvtFromUOM = 1;
            int cvtToUOM = 1;
            String note = null;
            Date actionDate = new Date();
            Money totalCost = partFPO.getStdCost().multiply(quantityOnHand);
            getInventoryModule().addInventoryTag(tag, quantityOnHand, totalCost, serialList, cvtFromUOM, cvtToUOM,
              note, actionDate, -1, -1);
          } catch (Exception e) {
            LOGGER.log(Level.ERROR,
                    "Trying to update Quantity on Hand failed for the following part: " + partFPO.getNum(), e);
          }
        } else if (!importQuantity || quantityOnHand.equals(Quantity.quantityZero)) {
          Money avgCost = partFPO.getStdCost();
          if (avgCost != null && !avgCost.equals(Money.moneyZero))
            getCostManager().addEmptyAverageCost(partFPO.getId(), avgCost);
        }

        // Commit the changes.
        getTransactionRepository().commit();
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.PARTS);
      }
      catch (ExceptionMainFree e) {
        getTransactionRepository().rollback();
        handleDataException(e);
        LOGGER.log(Level.ERROR, e.getMessage(), e);
        errorMessage.append("Unable to import item: ");
        if (partFPO != null) {
          errorMessage.append(partFPO.getNum());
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
   * Runs in two passes. The first saves each new kit product and keeps its kit lines by product
   * id, skipping numbers that already exist, and throws before the second pass if any kit failed.
   * The second pass matches each kit line by its description and saves it. Nothing is committed
   * here; the caller commits after each page.
   */
  private boolean saveItemGroups(List<OneToManyWrapper> items) throws FbiException
  {
    StringBuilder errorMessage = new StringBuilder();
    ProductFPO kitProductFpo = null;
    Map<Integer, List<KitItemFPO>> kitItemMap = new HashMap<Integer, List<KitItemFPO>>();
    for (OneToManyWrapper oneToMany : items) {
      try {
        kitProductFpo = oneToMany.getObject();
        ProductFPO existingProduct = getProductRepository().findByNumber(kitProductFpo.getNum());
        if (existingProduct != null) {
          continue;
        }

        List<KitItemFPO> kitItems = null;
        ArrayList<CustomField> customFields = null;
        for (Object associations : oneToMany.getAssociations()) {
          if (associations instanceof java.util.ArrayList) {
            ArrayList associationList = (ArrayList) associations;
            if (associationList.size() > 0) {
              if (associationList.get(0) instanceof KitItemFPO) {
                kitItems = (ArrayList<KitItemFPO>) associations;
              } else if (associationList.get(0) instanceof CustomField) {
                customFields = (ArrayList<CustomField>) associations;
              }
            }
          }
        }

        kitProductFpo = getProductRepository().save(kitProductFpo);
        if (kitItems != null) {
          kitItemMap.put(kitProductFpo.getId(), kitItems);
        }

        if (customFields != null) {
          importCustomFields(customFields, RecordTypeConst.PART.getId(), kitProductFpo.getId());
        }
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.PARTS);
      }
      catch (ExceptionMainFree e) {
        // No rollback happens here, so a failed kit's partial work stays in the open transaction
        // until the caller's commit.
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

    for (Integer productId : kitItemMap.keySet()) {
      for (KitItemFPO kitItemFpo : kitItemMap.get(productId)) {
        // A positive product, tax rate or discount id only marks what kind of line this is. The
        // real id comes from the name lookup on the description, and lines whose name matches
        // nothing are dropped.
        if (kitItemFpo.getProductId() > 0) {
          ProductFPO product = getProductRepository().findByNumber(kitItemFpo.getDescription());
          if (product != null) {
            // The description is rewritten as number or name, a dash, then the stored description.
            // For example, "BOLT - Steel bolt".
            kitItemFpo.setDescription(product.getNum() + " - " + product.getDescription());
            kitItemFpo.setProductId(product.getId());
            kitItemFpo.setUomId(product.getUomId());
            kitItemFpo.setKitProductId(productId);
            getKitItemRepository().save(kitItemFpo);
          }
        } else if (kitItemFpo.getTaxRateId() > 0) {
          TaxRateFPO taxRate = getTaxRateRepository().findByName(kitItemFpo.getDescription());
          if (taxRate != null) {
            kitItemFpo.setDescription(taxRate.getName() + " - " + taxRate.getDescription());
            kitItemFpo.setTaxRateId(taxRate.getId());
            kitItemFpo.setKitProductId(productId);
            kitItemFpo.setSoItemTypeId(SOItemTypeConst.TAX.getId());
            getKitItemRepository().save(kitItemFpo);
          }
        } else if (kitItemFpo.getDiscountId() > 0) {
          DiscountFPO discount = getDiscountRepository().findByName(kitItemFpo.getDescription());
          if (discount != null) {
            kitItemFpo.setDescription(discount.getName() + " - " + discount.getDescription());
            kitItemFpo.setDiscountId(discount.getId());
            kitItemFpo.setKitProductId(productId);
            // The discount's own type decides whether the kit line is a percentage or an amount
            // discount.
            if (discount.getTypeId() == ItemAdjustTypeConst.PERCENTAGE.getId())
              kitItemFpo.setSoItemTypeId(SOItemTypeConst.DISCOUNT_PERCENTAGE.getId());
            else
              kitItemFpo.setSoItemTypeId(SOItemTypeConst.DISCOUNT_AMOUNT.getId());
            getKitItemRepository().save(kitItemFpo);
          }
        } else {
          LOGGER.log(Level.WARN, "Unknown Kit Item Type... (" + kitItemFpo.getDescription() + ")");
        }
      }
    }
    return true;
  }

  /**
   * Logs the failing SQL when the cause is a database data exception, so the import can go on.
   */
  private void handleDataException(ExceptionMainFree e)
  {
    // The SQL is logged only when the cause chain is a PersistenceException wrapping a
    // DataException. Any other exception passes through without extra logging.
    if ((e.getCause() instanceof PersistenceException)
            && (e.getCause().getCause() != null)
            && (e.getCause().getCause() instanceof DataException)) {
      DataException de = (DataException) e.getCause().getCause();
      LOGGER.log(Level.INFO, "SQL Error: " + de.getSQL());
    }
  }
}
