package com.peldatec.eve.modules;

import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.IOrderItem;
import com.peldatec.common.data.accounting.JournalEntry;
import com.peldatec.common.data.accounting.JournalLine;
import com.peldatec.common.data.accounting.Order;
import com.peldatec.common.data.accounting.OrderItem;
import com.peldatec.common.data.accounting.Payment;
import com.peldatec.common.data.accounting.SyncManager;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.acctdriver.quickbooks.QuickBooksDriver;
import com.peldatec.eve.modules.acctdriver.quickbooks.logic.LogicQbdCustomer;
import com.peldatec.eve.modules.acctdriver.quickbooks.logic.LogicQbdVendor;
import com.peldatec.eve.modules.acctdriver.quickbooks.logic.LogicValidation;
import com.peldatec.eve.modules.logic.DataManager;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.accounting.LogicPayment;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.eve.modules.logic.integration.LogicXero;
import com.peldatec.eve.modules.logic.integration.qbo.LogicQbo;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.AsAccountFPO;
import com.dortevia.fbdata.accounting.PaymentMethod;
import com.dortevia.fbdata.accounting.PostFPO;
import com.dortevia.fbdata.accounting.PostPOFPO;
import com.dortevia.fbdata.accounting.PostPoItemFPO;
import com.dortevia.fbdata.accounting.PostSOFPO;
import com.dortevia.fbdata.accounting.PostSOItemFPO;
import com.dortevia.fbdata.accounting.PostWOFPO;
import com.dortevia.fbdata.accounting.PostWOItemFPO;
import com.dortevia.fbdata.accounting.PostXOFPO;
import com.dortevia.fbdata.accounting.PostXOItemFPO;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.fbdata.customer.CustomerFPO;
import com.dortevia.fbdata.inventory.XOFPO;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFPO;
import com.dortevia.fbdata.manufacturing.WorkOrderFPO;
import com.dortevia.fbdata.manufacturing.WorkOrderItemFPO;
import com.dortevia.fbdata.part.PartFPO;
import com.dortevia.fbdata.product.ProductFPO;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchasing.PurchaseOrderFPO;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFPO;
import com.dortevia.fbdata.receiving.ReceiptFPO;
import com.dortevia.fbdata.receiving.ReceiptItemFPO;
import com.dortevia.fbdata.sales.AssocPriceTypeFPO;
import com.dortevia.fbdata.sales.DiscountFPO;
import com.dortevia.fbdata.sales.POSTransactionFPO;
import com.dortevia.fbdata.sales.SalesOrderFPO;
import com.dortevia.fbdata.sales.SalesOrderItemFPO;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.Currency;
import com.dortevia.fbdata.setup.PaymentTermsFPO;
import com.dortevia.fbdata.setup.SysUserFPO;
import com.dortevia.fbdata.setup.TaxRateFPO;
import com.dortevia.fbdata.shipping.ShipCartonFPO;
import com.dortevia.fbdata.shipping.ShipFPO;
import com.dortevia.fbdata.shipping.ShipItem;
import com.dortevia.fbdata.vendor.VendorFPO;
import com.dortevia.fbo.Vendor;
import com.dortevia.fbo.impl.ErrorMessages;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.qbfc.jibx.account.AccountRet;
import com.dortevia.qbfc.jibx.account.AccountTypeConst;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.AccountingTypeConst;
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
import com.dortevia.sdk.constants.quickbooks.QbOtherValueConst;
import com.dortevia.sdk.constants.quickbooks.QbStatusConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountingExportModule extends ImplController implements AccountingConst {
	// # of characters allowed for the FOB point.  Anything else gets trimmed.
	public static final int FOB_POINT_NAME_LENGTH = 13;
	private static final Logger LOGGER = FBLogger.getLogger(AccountingExportModule.class);
	/**
	 * Upper bound on the length of a line description sent to QuickBooks.
	 * getInvoicesSalesReceiptsOrRefunds cuts longer text to MAX_QUICKBOOKS_LENGTH - 1 characters,
	 * so 5000 characters become 4094. It is also the limit passed when tracking text is formatted.
	 */
	private static final int MAX_QUICKBOOKS_LENGTH = 4095;
	@Autowired
	private LogicAddress logicAddress;
	@Autowired
	private LogicPayment logicPayment;
	@Autowired
	private LogicQbo logicQbo;
	@Autowired
    private LogicValidation logicValidation;
	@Autowired
	private LogicXero logicXero;
	@Autowired
	private CostManager costManager;
	@Autowired
	private DataManager dataManager;
	@Autowired
	private ObjectManager objectManager;

	/**
	 * The account-type flags are plain booleans compared with == in getDefaultAccount. DA_EXPENSE
	 * copies DA_INVENTORY (true), so asking for DA_EXPENSE selects exactly the same accounts as
	 * DA_INVENTORY. Only DA_COGS (false) takes the COGS branch.
	 */
	private boolean DA_INVENTORY = true;
	private boolean DA_EXPENSE = DA_INVENTORY;
	private boolean DA_COGS = false;
	/**
	 * Set by the private exportAll before deleteReconciledItemReceipts runs and read later by
	 * exportOrders. While true, no bills or vendor credits are built in that run, so no bill is
	 * created against item receipts that could not be removed.
	 */
	private boolean deletingReconciledItemReceiptsFailed;

	//Cache of the Fully qualified class name for performance
	private Map<Integer, String> cachedHashMapOfFullClassName;

	public LogicAddress getLogicAddress() {
		return logicAddress;
	}

	public void setLogicAddress(LogicAddress logicAddress) {
		this.logicAddress = logicAddress;
	}

	public LogicPayment getLogicPayment() {
		return logicPayment;
	}

	public LogicQbo getLogicQbo() {
		return logicQbo;
	}

	public LogicValidation getLogicValidation() {
		return logicValidation;
	}

	public LogicXero getLogicXero() {
		return logicXero;
	}

	public CostManager getCostManager() {
		return costManager;
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	public ObjectManager getObjectManager() {
		return objectManager;
	}

	/**
	 * Entry point for an export request. Xero and QuickBooks Online each run their own export and
	 * return early. Every other accounting type goes through the QuickBooks Desktop sequence in
	 * the private exportAll. Errors are put on the response for interactive calls; for scheduled
	 * calls (fromSchedule) they are only collected in the shared error message.
	 */
	public EVEvent exportAll(AccountingModule acctModule, EVEvent request, EVEvent response, boolean fromSchedule) {
		setAccountingModule(acctModule);
		try {
			try {
				// Progress counters and the shared static error text are reset at the start of
				// each run, so counts and messages from an earlier export don't leak into this
				// one.
				ImportExportCounter.clearImportExportCounters(true);
				AccountingModule.errorMessage = new StringBuilder();

				if(AccountingModule.checkAccountingType(AccountingTypeConst.NONE)) {
					//safety check in case the accounting configuration changed.
					throw new ExceptionMainFree(CodeObjectConst.ACCOUNTING, CodeErrorConst.FREE_MESSAGE, "You need to integrate with an accounting package before you export.");
				}

				if(AccountingModule.checkAccountingType(AccountingTypeConst.XERO)) {
					if(!resetPostStatus(request, response)) {
						return response;
					}

					getLogicXero().exportAccountingItems();

					ImportExportCounter.setAllExportingDone();
					if(!Util.isEmpty(getAccountingModule().getErrorMessage())) {
						getAccountingModule().setError(response);
					}
					return response;
				}
				else if(AccountingModule.checkAccountingType(AccountingTypeConst.QBO)) {

					if(CurrencyModule.isMultiCurrency()) {
						throw new ExceptionMainFree(CodeObjectConst.ACCOUNTING, CodeErrorConst.FREE_MESSAGE, "Quickbooks Online does not support multi-currency.");
					}

					if(!resetPostStatus(request, response)) {
						return response;
					}

					getLogicQbo().exportAccountingItems();

					ImportExportCounter.setAllExportingDone();

					if(!Util.isEmpty(getAccountingModule().getErrorMessage())) {
						getAccountingModule().setError(response);
					}
					return response;
				}
				else {
					// The company file path comes from a JVM system property. Without it, or
					// without a driver, nothing can be opened, so the export stops before any post
					// status is reset.
					String acctFilename = System.getProperty(PropertyConst.ACCOUNTING_FILENAME.getName());
					if(acctFilename == null) {
						throw new ExceptionMainFree(CodeObjectConst.QB_EXPORT, CodeErrorConst.QB_NOT_CONNECTED);
					}
					if(AccountingModule.qbDriver == null) {
						throw new ExceptionMainFree(CodeObjectConst.QB_EXPORT, CodeErrorConst.QB_NOT_CONNECTED);
					}
					AccountingModule.qbDriver.connectCompanyFilePath(acctFilename);
				}
				// Resetting post status takes and releases the same export semaphore. It has to
				// finish here, before the private exportAll tries to acquire it.
				if(!resetPostStatus(request, response)) {
					return response;
				}
				// A fresh cache for each Desktop run. getInvoicesSalesReceiptsOrRefunds
				// dereferences this field, so it must be set before the private exportAll is
				// called.
				cachedHashMapOfFullClassName = new HashMap<>();

				List<ErrorMessages> errorMessageList = exportAll(fromSchedule);
				for(ErrorMessages errorMessages : errorMessageList) {
					if(errorMessages.isError()) {
						response.add("FAIL", "FAIL");
						// On a scheduled run, only errors flagged "short" (the miscellaneous and
						// receipt steps) get their own message. The other steps have already
						// appended their text to the shared error message.
						if(fromSchedule && !errorMessages.isShort()) {
							continue;
						}
						getAccountingModule().setError(response, errorMessages.getMessage().toString());
					}
				}
			}
			catch(FbiException e) {
				response.add("FAIL", "FAIL");
				// Each case either puts the message on the response (interactive) or appends it to
				// the shared message (scheduled). In the interactive branches the shared builder
				// is then replaced so the text isn't reported twice.
				switch(e.getFbiMessage()) {
					case ACCOUNTING_NOT_DEFINED:
						if(!fromSchedule) {
							getAccountingModule().setError(response, "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
							AccountingModule.errorMessage = new StringBuilder();
						} else {
							AccountingModule.appendErrorMessage("You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
						}
						break;
					case ACCOUNTING_SYNC_ERROR:
						if (!fromSchedule) {
							getAccountingModule().setError(response);
							AccountingModule.errorMessage = new StringBuilder();
						} else {
							AccountingModule.appendErrorMessage(getAccountingModule().getErrorMessage());
						}
						break;
					case ACCOUNTING_CONNECTION_FAILED:
						if(!fromSchedule) {
							getAccountingModule().setError(response);
							AccountingModule.errorMessage = new StringBuilder();
						}
						else {
							AccountingModule.appendErrorMessage(getAccountingModule().getErrorMessage());
						}
						ImportExportCounter.setAllExportingDone();
						break;
					case ACCOUNTING_CONNECTION_NULL_RESULT:
						if(!fromSchedule) {
							getAccountingModule().setError(response, AccountingModule.qbDriver.getErrorMessage());
							AccountingModule.errorMessage = new StringBuilder();
						}
						else {
							AccountingModule.appendErrorMessage(getAccountingModule().getErrorMessage());
						}
						ImportExportCounter.setAllExportingDone();
						break;
					// Reached when the export semaphore is already taken, by another export or by
					// a post-status reset.
					case ACCOUNTING_EXPORT_ERROR:
						AccountingModule.errorMessage.append("There is already an Export in progress either by yourself or someone else.  Please wait until it is finished.");
						AccountingModule.appendErrorMessage(getAccountingModule().getErrorMessage());
						response.add("doneFlag", false);
						if(!fromSchedule) {
							getAccountingModule().setError(response);
						}
						break;
					default:
						AccountingModule.appendErrorMessage(e.getMessage());
						if(!fromSchedule) {
							getAccountingModule().setError(response);
							AccountingModule.errorMessage = new StringBuilder();
						}
				}
			}
		}
		finally {
			// Runs on every path, including the early returns for Xero, QBO and failed status
			// resets.
			AccountingModule.accountingConnectionFlag = null;
		}
		return response;
	}

	/**
	 * Validates the setup, syncs and then exports everything to QuickBooks.
	 *
	 * @return A ErrorMessages object containing a flag saying if the method was successful and if not then includes the error message.
	 */
	private synchronized List<ErrorMessages> exportAll(boolean noEvent) throws FbiException {
		// Uses the driver before the isAccountingSystemDefined check, so the public exportAll must
		// have confirmed a non-null driver first.
		AccountingModule.qbDriver.clearErrorMessage();

		List<ErrorMessages> retValue = new ArrayList<>();
		if(!isAccountingSystemDefined()) {
			throw new FbiException(FbiMessage.ACCOUNTING_NOT_DEFINED);
		}

		AccountingModule.doMultiCurrencyFeaturesMatch();

		// tryAcquire does not wait. The semaphore is released only in the finally below, so every
		// path after this point, including the returns in the catch, gives it back.
		if(!AccountingModule.alreadyExporting.tryAcquire()) {
			throw new FbiException(FbiMessage.ACCOUNTING_EXPORT_ERROR);
		}
		try {
			if(!getAccountingModule().connectToQuickBooks()) {
				throw new FbiException(FbiMessage.ACCOUNTING_CONNECTION_FAILED);
			}
			// Runs only after a successful connection and before any data is synced or written.
			AccountingModule.qbDriver.beforeExport();

			//Sync everything
			if(!syncAll()) {
				ImportExportCounter.setAllExportingDone();
				throw new FbiException(FbiMessage.ACCOUNTING_SYNC_ERROR);
			}

			getLogicValidation().setAccountingModule(getAccountingModule());
			getLogicValidation().setQbDriver(AccountingModule.qbDriver);
			getLogicValidation().validate();

			ImportExportCounter.setDone(ImportExportCounter.ExportType.DATA_VALIDATION);

			//Export other data
			ErrorMessages mine = new ErrorMessages(!exportVendors(), false);
			if(mine.isError()) {
				if(!noEvent) {
					mine.setMessage(AccountingModule.errorMessage);
					AccountingModule.errorMessage = new StringBuilder();
				}
				else {
					AccountingModule.appendErrorMessage(getAccountingModule().getErrorMessage());
				}
			}
			retValue.add(mine);
			ImportExportCounter.setDone(ImportExportCounter.ExportType.VENDORS);

			mine = new ErrorMessages(!exportCustomers(), false);
			if(mine.isError()) {
				if(!noEvent) {
					mine.setMessage(AccountingModule.errorMessage);
					AccountingModule.errorMessage = new StringBuilder();
				}
				else {
					AccountingModule.appendErrorMessage(getAccountingModule().getErrorMessage());
				}
			}
			retValue.add(mine);
			ImportExportCounter.setDone(ImportExportCounter.ExportType.CUSTOMERS);

			// All three lists are loaded before any of them is processed, so the MISCELLANEOUS
			// counter gets its total up front. The two void statuses for POs are merged into one
			// list.
			List<PostXOFPO> postXoList = getPostXoRepository().findAllByStatusId(PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
			List<PostPOFPO> postPoList = getPostPoRepository().findAllByStatusId(PostOrderStatusConst.FOR_VOID_BILL.getId());
			postPoList.addAll(getPostPoRepository().findAllByStatusId(PostOrderStatusConst.FOR_VOID_ITEM_RECEIPT.getId()));
			List<PostXOFPO> postXoVoidList = getPostXoRepository().findAllByStatusId(PostOrderStatusConst.FOR_VOID_JOURNAL_ENTRY.getId());
			ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.MISCELLANEOUS, (postXoList.size() + postPoList.size() + postXoVoidList.size()));

			mine = new ErrorMessages(!exportPostXoItems(postXoList), true);
			if(mine.isError()) {
				mine.setMessage(AccountingModule.errorMessage);
				AccountingModule.errorMessage = new StringBuilder();
			}
			retValue.add(mine);

			mine = new ErrorMessages(!deleteVoidedPostPOItems(postPoList), true);
			if(mine.isError()) {
				mine.setMessage(AccountingModule.errorMessage);
				AccountingModule.errorMessage = new StringBuilder();
			}
			retValue.add(mine);

			mine = new ErrorMessages(!deleteVoidedPostXOItems(postXoVoidList), true);
			if(mine.isError()) {
				mine.setMessage(AccountingModule.errorMessage);
				AccountingModule.errorMessage = new StringBuilder();
			}
			retValue.add(mine);

			ImportExportCounter.setDone(ImportExportCounter.ExportType.MISCELLANEOUS);

			//Delete any changed previously posted inventory from PO in QuickBooks before we export any new ones.
			deletingReconciledItemReceiptsFailed = false;
			mine = new ErrorMessages(!deleteReconciledItemReceipts(), true);
			if(mine.isError()) {
				mine.setMessage(AccountingModule.errorMessage);
				AccountingModule.errorMessage = new StringBuilder();
				deletingReconciledItemReceiptsFailed = true;
			}
			retValue.add(mine);

			ImportExportCounter.setDone(ImportExportCounter.ExportType.RECONCILED_INVENTORY_RECEIPTS);

			mine = new ErrorMessages(!exportItemReceipts(), true);
			if(mine.isError()) {
				mine.setMessage(AccountingModule.errorMessage);
				AccountingModule.errorMessage = new StringBuilder();
			}
			retValue.add(mine);

			ImportExportCounter.setDone(ImportExportCounter.ExportType.INVENTORY_RECEIPTS);

			mine = new ErrorMessages(!exportReconciledShipItems(), true);
			if(mine.isError()) {
				mine.setMessage(AccountingModule.errorMessage);
				AccountingModule.errorMessage = new StringBuilder();
			}
			retValue.add(mine);

			ImportExportCounter.setDone(ImportExportCounter.ExportType.RECONCILED_SHIP_ITEMS);

			// exportOrders reads deletingReconciledItemReceiptsFailed and ties invoices only to
			// payments that were already posted before this run. Payments exported in the step
			// after this one are not linked to invoices created in this same run.
			mine = new ErrorMessages(!exportOrders(), false);
			if(mine.isError()) {
				if(!noEvent) {
					mine.setMessage(AccountingModule.errorMessage);
					AccountingModule.errorMessage = new StringBuilder();
				}
				else {
					AccountingModule.appendErrorMessage(getAccountingModule().getErrorMessage());
				}
			}
			retValue.add(mine);

			//payments are exported after the orders
			mine = new ErrorMessages(!exportPayments(), false);
			if(mine.isError()) {
				if(!noEvent) {
					mine.setMessage(AccountingModule.errorMessage);
					AccountingModule.errorMessage = new StringBuilder();
				}
				else {
					AccountingModule.appendErrorMessage(getAccountingModule().getErrorMessage());
				}
			}
			retValue.add(mine);
			ImportExportCounter.setDone(ImportExportCounter.ExportType.PAYMENTS);

			mine = new ErrorMessages(!exportAdjustments(), false);
			if(mine.isError()) {
				if(!noEvent) {
					mine.setMessage(AccountingModule.errorMessage);
					AccountingModule.errorMessage = new StringBuilder();
				}
				else {
					AccountingModule.appendErrorMessage(getAccountingModule().getErrorMessage());
				}
			}
			retValue.add(mine);
			ImportExportCounter.setDone(ImportExportCounter.ExportType.INVENTORY_ADJUSTMENTS);

			mine = new ErrorMessages(!exportManufacturingAdjustments(), false);
			if(mine.isError()) {
				if(!noEvent) {
					mine.setMessage(AccountingModule.errorMessage);
					AccountingModule.errorMessage = new StringBuilder();
				}
				else {
					AccountingModule.appendErrorMessage(getAccountingModule().getErrorMessage());
				}
			}
			retValue.add(mine);

			ImportExportCounter.setDone(ImportExportCounter.ExportType.MANUFACTURING_ADJUSTMENTS);

			mine = new ErrorMessages(!exportShippingCosts(), false);
			if(mine.isError()) {
				if(!noEvent) {
					mine.setMessage(AccountingModule.errorMessage);
					AccountingModule.errorMessage = new StringBuilder();
				}
				else {
					AccountingModule.appendErrorMessage(getAccountingModule().getErrorMessage());
				}
			}
			retValue.add(mine);

			ImportExportCounter.setDone(ImportExportCounter.ExportType.SHIPPING);
		}
		catch(Throwable e) {
			LOGGER.log(Level.ERROR, e.getMessage(), e);
			if (e instanceof FbiException) {
				FbiException thrown = (FbiException) e;
				// Connection and sync failures are rethrown so the caller's switch can show its
				// specific message. Every other throwable becomes one error entry in the returned
				// list.
				if (thrown.getFbiMessage() == FbiMessage.ACCOUNTING_CONNECTION_FAILED
						|| thrown.getFbiMessage() == FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT
					    || thrown.getFbiMessage() == FbiMessage.ACCOUNTING_SYNC_ERROR) {
					throw (FbiException) e;
				}
			}
			if(e instanceof ExceptionMain) {
				AccountingModule.appendErrorMessage(((ExceptionMain) e).getMsgErr());
			}
			else {
				AccountingModule.appendErrorMessage(e.getMessage());
			}
			ErrorMessages mine = new ErrorMessages(true, false);
			if(!noEvent) {
				mine.setMessage(AccountingModule.errorMessage);
				AccountingModule.errorMessage = new StringBuilder();
			}
			retValue.add(mine);
			// Returning from inside try still runs the finally, so the semaphore is released.
			return retValue;
		}
		finally {
			AccountingModule.alreadyExporting.release();
		}

		return retValue;
	}

	/**
	 * @return false if there were any failures.
	 */
	private boolean exportVendors() {
		if(!getAccountingModule().connectToQuickBooks()) {
			return false;
		}

		// The post row type id selects vendor rows. Its meaning is defined by the post data, not
		// here.
		List<PostFPO> itemList = getPostRepository().findAllForExport(OrderTypeConst.NONE, 60, PostStatusConst.ENTERED);
		ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.VENDORS, itemList.size());
		if(Util.isEmpty(itemList)) {
			return true;
		}

		Date datePosted = new Date();
		boolean hadErrors = false;
		QuickBooksDriver qbDriver = AccountingModule.qbDriver;
		LogicQbdVendor logicQbdVendor = new LogicQbdVendor(qbDriver.getConnectionManager(), qbDriver.getQBCache(), getAccountingModule());
		for(PostFPO postFpo : itemList) {
			if(!updateVendor(logicQbdVendor, postFpo.getRefId())) {
				hadErrors = true;
				continue;
			}

			//mark as posted
			postFpo.setStatusId(PostStatusConst.POSTED.getId());
			postFpo.setDatePosted(datePosted);
			// The posted total is set to the row's amount. Later diff-based edits compare against
			// this value.
			postFpo.setPostedTotalCost(postFpo.getAmount());
			getPostRepository().save(postFpo);
			getTransactionRepository().commit();
			ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.VENDORS);
		}

		if(hadErrors) {
			// One driver error message is appended for the whole batch, after the loop, not one
			// per failed vendor.
			AccountingModule.appendErrorMessage(qbDriver.getErrorMessage());
			return false;
		}
		return true;
	}

	/**
	 * Vendors are checked through VendorSearch, and QuickBooks is updated by vendor name. A
	 * missing vendor is reported by id and counts as a failure.
	 */
	private boolean updateVendor(LogicQbdVendor logicQbdVendor, int vendorId) {
		// we use the search vendor to see if this exists not the FPO
		VendorSearch vendorSearch = getVendorModule().getVendorSearch(vendorId);
		if(vendorSearch == null) {
			AccountingModule.appendErrorMessage("Vendor " + vendorId + " does not exist.");
			return false;
		}
		return addModifyVendor(logicQbdVendor, vendorSearch.getName()) >= 0;
	}

	/**
	 * Attempts to create/update a vendor in QuickBooks by name.
	 *
	 * @return 0 if successful, -1 indicates an error.
	 */
	private int addModifyVendor(LogicQbdVendor logicQbdVendor, String vendorName) {
		if(!getAccountingModule().connectToQuickBooks()) {
			AccountingModule.appendErrorMessage(AccountingModule.qbDriver.getErrorMessage());
			LOGGER.log(Level.ERROR, AccountingModule.qbDriver.getErrorMessage());
			return -1;
		}

		try {
			logicQbdVendor.updateVendor(vendorName);
			return 0;
		}
		catch(FBException exception) {
			AccountingModule.qbDriver.setErrorMessage(exception.getMessage());
			return -1;
		}
	}

	/**
	 * @return false if there were any failures.
	 */
	private boolean exportCustomers() {
		if(!getAccountingModule().connectToQuickBooks()) {
			return false;
		}

		List<PostFPO> itemList = getPostRepository().findAllForExport(OrderTypeConst.NONE, 70, PostStatusConst.ENTERED);
		ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.CUSTOMERS, itemList.size());
		if(Util.isEmpty(itemList)) {
			return true;
		}

		Date datePosted = new Date();
		boolean hadErrors = false;
		for(PostFPO postFpo : itemList) {
			if(!updateCustomer(postFpo.getRefId())) {
				hadErrors = true;
				continue;
			}

			//mark as posted
			postFpo.setStatusId(PostStatusConst.POSTED.getId());
			postFpo.setDatePosted(datePosted);
			postFpo.setPostedTotalCost(postFpo.getAmount());
			getPostRepository().save(postFpo);
			getTransactionRepository().commit();
			ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.CUSTOMERS);
		}
		if(hadErrors) {
			AccountingModule.appendErrorMessage(AccountingModule.qbDriver.getErrorMessage());
			return false;
		}

		return true;
	}

	/**
	 * The billing address (falling back to main office) is required and is sent first. The
	 * shipping address is optional and is sent as a second update of the same customer. A shipping
	 * failure still makes the row count as failed, even though the billing update succeeded.
	 */
	private boolean updateCustomer(int customerId) {
		CustomerFPO customerFpo = getCustomerRepository().findById(customerId);
		if(customerFpo == null) {
			AccountingModule.appendErrorMessage("Customer " + customerId + " does not exist.");
			return false;
		}

		//Export the Main Addresses
		Address billingAddress = UtilAddress.getDefaultAddressesByType(getAddressRepository().findAllByAccountId(customerFpo.getAccountId()), AddressTypeConst.BILLING, AddressTypeConst.MAIN_OFFICE);
		if(billingAddress == null) {
			throw new ExceptionMainFree(CodeObjectConst.CUSTOMER, CodeErrorConst.MISSING_INFORMATION_LISTED, customerFpo.getName(), "a default Main Office Address");
		}

		if(addModifyCustomer(customerFpo, billingAddress) < 0) {
			return false;
		}
		Address shippingAddress = UtilAddress.getDefaultAddressesByType(getAddressRepository().findAllByAccountId(customerFpo.getAccountId()), AddressTypeConst.SHIPPING, AddressTypeConst.SHIPPING);
		if(shippingAddress == null) {
			return true;
		}
		return addModifyCustomer(customerFpo, shippingAddress) >= 0;
	}

	/**
	 * Attempts to create/update a customer in QuickBooks based on a Customer and a customer address.
	 *
	 * @return 0 if successful, -1 indicates an error.  In that case an error message will
	 * have been added to the error messages.
	 */
	private int addModifyCustomer(CustomerFPO customerFpo, Address address) {
		if(!getAccountingModule().connectToQuickBooks()) {
			AccountingModule.appendErrorMessage(AccountingModule.qbDriver.getErrorMessage());
			LOGGER.log(Level.ERROR, AccountingModule.qbDriver.getErrorMessage());
			return -1;
		}

		String accountingHash = customerFpo.getAccountingHash();
		String accountingId = customerFpo.getAccountingId();
		IEntity entity = LogicQbdCustomer.getCustomerEntity(customerFpo, address, AccountingModule.qbDriver.getQBCache());

		entity.setAccountingID(accountingId);
		entity.setAccountingNumber(accountingHash);

		// A currency is set only when the customer has one (id > 0). Otherwise the entity keeps
		// whatever default getCustomerEntity gave it.
		if(customerFpo.getCurrencyId() > 0) {
			Currency customerCurrency = getCurrencyRepository().findById(customerFpo.getCurrencyId());
			entity.setCurrency(customerCurrency);
		}
		if(address != null) {
			getAddressInfo(entity, address.getId());
		}

		try {
			LogicQbdCustomer logicQbdCustomer = new LogicQbdCustomer(AccountingModule.qbDriver.getConnectionManager(), AccountingModule.qbDriver.getQBCache(), getAccountingModule(), AccountingModule.qbDriver.getNonTaxableSalesTaxCodeRef(), AccountingModule.qbDriver.getTaxableSalesTaxCodeRef());
			logicQbdCustomer.ensureCustomerExistsUpdate(entity, true, true);
		}
		catch(FBException e) {
			AccountingModule.appendErrorMessage(e.getMessage());
			return -1;
		}

		customerFpo = getCustomerRepository().findByNameAndParentId(entity.getName(), entity.getParentID());
		customerFpo.setAccountingId(accountingId);
		customerFpo.setAccountingHash(accountingHash);
		getCustomerRepository().save(customerFpo);
		getTransactionRepository().commit();
		return 0;
	}

	/**
	 * Copies the default contact entries of an address onto the entity. WORK and MAIN both go to
	 * the phone field, so when both exist the one later in the list wins. Types not listed in the
	 * switch are ignored.
	 */
	protected void getAddressInfo(IEntity entity, int addressId) {
		List<AddressInformation> contactList = getContactRepository().findAllByAddressIdAndDefault(addressId);
		for(AddressInformation addressInformation : contactList) {
			String value = addressInformation.getData();
			switch(AddressInformationTypeConst.getConstant(addressInformation.getTypeId())) {
				case WORK:
				case MAIN:
					entity.setPhone(value);
					break;
				case HOME:
					entity.setHome(value);
					break;
				case MOBILE:
					entity.setMobile(value);
					break;
				case FAX:
					entity.setFax(value);
					break;
				case PAGER:
					entity.setPager(value);
					break;
				case EMAIL:
					entity.setEmail(StringUtils.replacePattern(value, ">\\s*;\\s*<", "; "));
					break;
				case OTHER:
					entity.setAltPhone(value);
					break;
				case WEB:
					entity.setWeb(value);
					break;
			}
		}
	}

	/**
	 * This one is really a bit tricky.  It goes against the PostXoItem table
	 * and creates a JOURNAL_ENTRY for each PostXO.
	 */
	private boolean exportPostXoItems(List<PostXOFPO> postXoList) {
		for(PostXOFPO postXoFpo : postXoList) {
			Map<AsAccountFPO, Money> accountMap = new HashMap<>();
			Map<PostXOItemFPO, AsAccountFPO> itemAccountMap = new HashMap<>();

			List<PostXOItemFPO> postXoItemFpoList = getPostXoItemRepository().findAllByPostXOId(postXoFpo.getId());
			for(PostXOItemFPO postXoItemFpo : postXoItemFpoList) {
				//Setup the initial data
				ReceiptItemFPO receiptItemFpo = getReceiptItemRepository().findById(postXoItemFpo.getRecordId());
				PartFPO partFpo = getPartRepository().findById(receiptItemFpo.getPartId());
				Money amount;
				AsAccountFPO asAccountFpo;

				//At this point we need to figure out which account it is going to.
				if(postXoItemFpo.getPostedTotalCost().isZero()) {
					//The cost was changed but not adjusted which posted zero to inventory.  This means a correcting entry should be posted to set it right.
					amount = receiptItemFpo.getLandedTotalCost();
					if(CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) {
						asAccountFpo = getAsAccount(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "PostXO");
					}
					else {
						asAccountFpo = getDefaultAccount(partFpo, DA_INVENTORY, "PostXO");
					}
				}
				else {
					//Normal removal from inventory.
					amount = postXoItemFpo.getPostedTotalCost().negate();
					if(partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
						//In this case the shipping will actually go into an adjustment account.
						asAccountFpo = getAsAccount(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), "Non-inventory Item");
					}
					else {
						// in this case the amount comes out of inventory and this value is not set so it must be the inventory account.
						asAccountFpo = getDefaultAccount(partFpo, DA_INVENTORY, "PostXO");
					}

					//Dealing with Vendor Invoice and Received at different prices
					if(receiptItemFpo.getLandedTotalCost().equals(receiptItemFpo.getBilledTotalCost())) {
						//since they are equal the invoice already posted to the proper account.  We need to post a correcting entry here to offset it.
						AsAccountFPO otherAccount = getDefaultAccount(partFpo, DA_INVENTORY, "PostXO");
						accountMap.putIfAbsent(otherAccount, Money.moneyZero);
						Money runningAmount = accountMap.get(otherAccount);
						accountMap.put(otherAccount, runningAmount.add(postXoItemFpo.getPostedTotalCost()));
					}
				}

				// Only the item's main account is remembered. The offsetting inventory amount
				// above is not tied to any item.
				itemAccountMap.putIfAbsent(postXoItemFpo, asAccountFpo);
				//Add in the amount to the correct account.  At this point we know which account it is going into.
				accountMap.putIfAbsent(asAccountFpo, Money.moneyZero);
				Money runningAmount = accountMap.get(asAccountFpo);
				accountMap.put(asAccountFpo, runningAmount.add(amount));
			}

			//Now we can create a Journal Entry for all of the lines
			List<JournalLine> journalLineList = new ArrayList<>();

			//Alright based on the accounts we have a Money value.  Go through them all and create the Journal entries.
			for(Map.Entry<AsAccountFPO, Money> entry : accountMap.entrySet()) {
				Money amount = entry.getValue();
				// Accounts that net to zero are left out. Items mapped to such an account find no
				// journal line below and keep no line id.
				if(!amount.isZero()) {
					//we will group it all together into one journal entry but in method create individual lines.
					journalLineList.add(createJournalLine(postXoFpo.getPostDate(), amount, entry.getKey()));
				}
			}

			//Now lets do it!
			if(!AccountingModule.qbExport.createJournalEntry(journalLineList)) {
				AccountingModule.appendErrorMessage(AccountingModule.qbDriver.getErrorMessage());
				LOGGER.log(Level.ERROR, AccountingModule.qbDriver.getErrorMessage());
				return false;
			}

			// The header takes its QuickBooks transaction id, hash and ref number from the first
			// item that matches a line. Every item with a line stores that line's id.
			boolean firstTime = true;
			Date date = new Date();
			//loop through the XO items and record the QuickBooks transaction values.
			for(PostXOItemFPO postXoItemFpo : postXoItemFpoList) {
				AsAccountFPO asAccountFpo = itemAccountMap.get(postXoItemFpo);
				//find the journal line for the account
				JournalLine journalLine = null;
				for(JournalLine line : journalLineList) {
					if(line.getAccount().equals(asAccountFpo)) {
						journalLine = line;
						break;
					}
				}

				if(journalLine != null) {
					if(firstTime) {
						firstTime = false;
						postXoFpo.setStatusId(PostOrderStatusConst.JOURNAL_ENTRY.getId());
						postXoFpo.setDatePosted(date);
						postXoFpo.setExtTxnId(journalLine.getTxnID());
						postXoFpo.setExtTxnHash(journalLine.getEditSequence());
						postXoFpo.setExtRefNumber(journalLine.getRefNumber());
						postXoFpo = (PostXOFPO) getPostXoRepository().save(postXoFpo);
					}
					postXoItemFpo.setExtTxnLineId(journalLine.getTxnLineID());
					getPostXoItemRepository().save(postXoItemFpo);
				}
			}
			ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MISCELLANEOUS);
		}

		getTransactionRepository().commit();
		return true;
	}

	/**
	 * Assume this POID has POItems associated to it.  We have to retrieve
	 * all the items with the same TXN id that are not on the POID that we
	 * are trying to delete as that will delete some of the other items.
	 *
	 * @return True if everything passed, false upon error
	 */
	private boolean deleteVoidedPostPOItems(List<PostPOFPO> postPoList) {
		if(!getAccountingModule().connectToQuickBooks()) {
			return false;
		}

		StringBuilder errMsg = new StringBuilder();
		for(PostPOFPO postPOFPO : postPoList) {
			try {
				List<PostPoItemFPO> postPoItemFpoList = getPostPoItemRepository().findAllByPostPOId(postPOFPO.getId());
				PostPOFPO anotherPostPOFPO = null;

				if (!Util.isEmpty(postPOFPO.getExtTxnId())) {
					anotherPostPOFPO = getPostPoRepository().findByExtTxnIDNotThisOne(postPOFPO.getExtTxnId(), postPOFPO.getId());
				}

				//Get the following items so that when we delete the other items we can get the new header attributes via transaction
				//The edit hash will change when we delete other items.
				String txnID = postPOFPO.getExtTxnId();
				// Passed as a mutable StringBuilder so the delete call can return the new edit
				// sequence. That value is then stored on the other post sharing the transaction.
				StringBuilder editSequence = new StringBuilder(postPOFPO.getExtTxnHash());
				boolean postPOFailed = false;

				//If another post shares the transaction then only the specific lines are deleted,
				//otherwise the whole transaction is deleted.
				if (postPoItemFpoList.size() > 0 && anotherPostPOFPO != null) {
					List<PostPoItemFPO> remainingPostPOItemFpoList = getPostPoItemRepository().findAllByTxnIdNotOnPostPOId(txnID, postPOFPO.getId());

					// The expense id list is always empty here. Only item line ids are passed:
					// those of post items that belong to other posts on the same transaction.
					List<String> listOfExpenseIDs = new ArrayList<>();
					List<String> listOfItemLineIDs = new ArrayList<>();

					for(PostPoItemFPO postPOItemFPO : remainingPostPOItemFpoList) {
						listOfItemLineIDs.add(postPOItemFPO.getExtTxnLineId());
					}

					if (postPOFPO.getStatusId() == PostOrderStatusConst.FOR_VOID_BILL.getId()) {
						if (!AccountingModule.qbExport.deleteBillLines(txnID, editSequence, listOfExpenseIDs, listOfItemLineIDs)) {
							PurchaseOrderFPO poFpo = getPoRepository().findById(postPOFPO.getPoId());

							// Error code 10 is reported as a lock in QuickBooks and keeps the post
							// rows for a retry. Any other failure is treated as already deleted,
							// and the rows are removed.
							if (AccountingModule.qbDriver.getErrorCode() == 10) {
								errMsg.append("Could not delete Bill line items associated with a receipt for PO# ").append(poFpo.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(AccountingModule.qbDriver.getErrorMessage());
								postPOFailed = true;
							} else {
								LOGGER.log(Level.DEBUG, "Could not delete a Bill line items associated with a receipt for PO# " + poFpo.getNum() + ".  "+ "Assuming it's deleted.  txnID = " + txnID);
							}
							LOGGER.log(Level.DEBUG, "Could not delete the Bill line items.  txnID = " + txnID);
						}
					} else {
						//When checking for this status assume we have a Item Receipt.
						if (!AccountingModule.qbExport.deleteItemReceiptLines(txnID, editSequence, listOfExpenseIDs, listOfItemLineIDs)) {
							PurchaseOrderFPO poFpo = getPoRepository().findById(postPOFPO.getPoId());
							if (AccountingModule.qbDriver.getErrorCode() == 10) {
								errMsg.append("Could not delete a Item Receipt line items associated with a receipt for PO# ").append(poFpo.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(AccountingModule.qbDriver.getErrorMessage());
								postPOFailed = true;
							} else {
								LOGGER.log(Level.DEBUG, "Could not delete a ItemReceipt line items associated with a receipt for PO# " + poFpo.getNum() + ".  " + "Assuming it's deleted.  txnID = " + txnID);
							}
							LOGGER.log(Level.DEBUG, "Could not delete the ItemReceipt line items.  txnID = " + txnID);
						}
					}

					if(!postPOFailed) {
						// Looked up again rather than reusing anotherPostPOFPO, and only updated
						// when the line delete went through or was treated as done.
						PostPOFPO otherPostPOFPO = getPostPoRepository().findByExtTxnIDNotThisOne(txnID, postPOFPO.getId());
						otherPostPOFPO.setExtTxnHash(editSequence.toString());
						getPostPoRepository().save(otherPostPOFPO);
					}
				} else {
					if (postPOFPO.getStatusId() == PostOrderStatusConst.FOR_VOID_BILL.getId()) {
						if (!AccountingModule.qbExport.deleteBill(txnID)) {
							PurchaseOrderFPO poFpo = getPoRepository().findById(postPOFPO.getPoId());

							if (AccountingModule.qbDriver.getErrorCode() == 10) {
								errMsg.append("Could not delete a Bill associated with a receipt for PO# ").append(poFpo.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(AccountingModule.qbDriver.getErrorMessage());
								postPOFailed = true;
							} else {
								LOGGER.log(Level.DEBUG, "Could not delete a Bill associated with a receipt for PO# " + poFpo.getNum() + ".  " + "Assuming it's deleted.  txnID = " + txnID);
							}
						}
					} else {
						//When checking for this status assume we have a Item Receipt.
						postPOFailed = deleteItemReceipt(errMsg, txnID, postPOFailed, postPOFPO);
					}
				}

				// Rows are deleted only when QuickBooks did not refuse the delete. A refused post
				// stays in its void status and is retried on the next export.
				if(!postPOFailed) {
					//delete all the items
					for(PostPoItemFPO postPOItemFPO : postPoItemFpoList) {
						getPostPoItemRepository().delete(postPOItemFPO);
					}
					//and one header
					getPostPoRepository().delete(postPOFPO);
					ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MISCELLANEOUS);
				}

				getTransactionRepository().commit();
			}
			catch(Exception e) {
				getTransactionRepository().rollback();
				LOGGER.log(Level.WARN, "Problems in deleteVoidedPostPOItems", e);
			}
		}

		if(errMsg.length() > 0) {
			LOGGER.log(Level.WARN, errMsg.toString());
			AccountingModule.appendErrorMessage(errMsg.toString());
			return false;
		}
		return true;
	}

	/**
	 * Deletes the journal entries of voided XOs in QuickBooks and removes their post rows.
	 *
	 * @return True if everything passed, false upon error
	 */
	private boolean deleteVoidedPostXOItems(List<PostXOFPO> postXoList) {
		if(!getAccountingModule().connectToQuickBooks()) {
			return false;
		}

		StringBuilder errMsg = new StringBuilder();
		try {
			for(PostXOFPO postXOFPO : postXoList) {
				String txnID = postXOFPO.getExtTxnId();
				if(!AccountingModule.qbExport.deleteJournalEntry(txnID)) {
					XOFPO toFPO = getXoRepository().findById(postXOFPO.getXOId());
					if(AccountingModule.qbDriver.getErrorCode() == 10) {
						errMsg.append("Could not delete the Journal Entry associated with a receipt for XO# ").append(toFPO.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(AccountingModule.qbDriver.getErrorMessage());
					}
					else {
						LOGGER.log(Level.DEBUG, "Could not delete the Journal Entry associated with a receipt for XO# " + toFPO.getNum() + ".  " + "Assuming it's deleted.  txnID = " + txnID);
					}
					continue;
				}
				//delete the items and the header
				getPostXoItemRepository().deleteAllByPostXoId(postXOFPO.getId());
				getPostXoRepository().delete(postXOFPO);
				ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MISCELLANEOUS);
			}
			getTransactionRepository().commit();

			if(errMsg.length() > 0) {
				LOGGER.log(Level.ERROR, errMsg.toString());
				AccountingModule.appendErrorMessage(errMsg.toString());
				return false;
			}
			return true;
		}
		catch(Exception e) {
			getTransactionRepository().rollback();
			LOGGER.log(Level.ERROR, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Removes previously exported item receipts (or their lines) from QuickBooks for receipts that were
	 * changed after export, and clears the QuickBooks values so they are exported again.
	 *
	 * @return True if everything passed, false upon error
	 */
	private boolean deleteReconciledItemReceipts() {
		if(!getAccountingModule().connectToQuickBooks()) {
			return false;
		}

		StringBuilder errMsg = new StringBuilder();
		List<PostPOFPO> postPOFPOList = getPostPoRepository().findAllPreviouslyOnItemReceipts();
		ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.RECONCILED_INVENTORY_RECEIPTS, postPOFPOList.size());
		for(PostPOFPO tempPostPOFPO : postPOFPOList) {
			// Reloaded by id rather than using the row returned by the list query, so changes are
			// saved on a freshly loaded entity.
			PostPOFPO postPOFPO = getPostPoRepository().findById(tempPostPOFPO.getId());
			try {
				List<PostPoItemFPO> postPoItemFPOs = getPostPoItemRepository().findAllByPostPOId(postPOFPO.getId());
				if(Util.isEmpty(postPoItemFPOs)) {
					ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.RECONCILED_INVENTORY_RECEIPTS);
					continue;
				}

				PostPoItemFPO firstPostPoItemFpo = postPoItemFPOs.get(0);
				if(firstPostPoItemFpo.getReceiptItemId() <= 0) {
					ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.RECONCILED_INVENTORY_RECEIPTS);
					continue;
				}

				ReceiptItemFPO receiptItemFPO = getReceiptItemRepository().findById(firstPostPoItemFpo.getReceiptItemId());
				ReceiptFPO receiptFPO = getReceiptRepository().findById(receiptItemFPO.getReceiptId());
				String txnId = postPOFPO.getExtTxnId();
				if(Util.isEmpty(txnId)) {
					ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.RECONCILED_INVENTORY_RECEIPTS);
					continue;
				}

				boolean postPOFailed = false;
				StringBuilder editSequence = new StringBuilder(postPOFPO.getExtTxnHash());
				// A receipt in status 40 always has its whole item receipt deleted. For other
				// statuses, the whole receipt is deleted only when no other post shares the
				// transaction; otherwise just the lines are deleted.
				if(receiptFPO.getStatusId() == 40) {
					postPOFailed = deleteItemReceipt(errMsg, txnId, false, postPOFPO);
				}
				else {
					List<PostPoItemFPO> remainingPostPoItemFpoList = getPostPoItemRepository().findAllByTxnIdNotOnPostPOId(txnId, postPOFPO.getId());
					if(remainingPostPoItemFpoList.size() == 0) {
						postPOFailed = deleteItemReceipt(errMsg, txnId, false, postPOFPO);
					}
					else {
						List<String> listOfExpenseIDs = new ArrayList<>();
						List<String> listOfItemLineIDs = new ArrayList<>();

						for(PostPoItemFPO postPOItemFPO : remainingPostPoItemFpoList) {
							listOfItemLineIDs.add(postPOItemFPO.getExtTxnLineId());
						}

						if(!AccountingModule.qbExport.deleteItemReceiptLines(txnId, editSequence, listOfExpenseIDs, listOfItemLineIDs)) {
							// Error code 20 is logged and treated as done, so the post is still
							// cleared. Any other error keeps the post and reports the driver
							// message.
							if(AccountingModule.qbDriver.getErrorCode() == 20) {
								LOGGER.log(Level.INFO, "Could not delete the ItemReceipt line items.  txnID = " + txnId);
								LOGGER.log(Level.INFO, "Assuming it is deleting and moving on.");
							}
							else {
								LOGGER.log(Level.INFO, "Could not delete the ItemReceipt line items.  txnID = " + txnId);
								errMsg.append(AccountingModule.qbDriver.getErrorMessage());
								postPOFailed = true;
							}
						}

						//the edit sequence changes so update the other posts sharing the transaction
						List<PostPOFPO> otherPostPOFPOList = getPostPoRepository().findAllByExtTxnIDNotThisOne(txnId, postPOFPO.getId());
						for(PostPOFPO otherPostPOFPO : otherPostPOFPOList) {
							otherPostPOFPO.setExtTxnHash(editSequence.toString());
							getPostPoRepository().save(otherPostPOFPO);
						}
					}
				}

				// Clearing the QuickBooks ids, the journal flag and the posted date is what makes
				// the receipt eligible for export again. A failed deletion leaves them set.
				if(!postPOFailed) {
					//clear the QuickBooks values so it gets exported again
					for(PostPoItemFPO postPOItemFPO : postPoItemFPOs) {
						postPOItemFPO.setExtTxnLineId("");
						postPOItemFPO.setExtTxnHash("");
						postPOItemFPO.setExtTxnId("");
						getPostPoItemRepository().save(postPOItemFPO);
					}
					postPOFPO.setExtTxnId("");
					postPOFPO.setExtTxnHash("");
					postPOFPO.setExtTxnNumber(0);
					postPOFPO.setJournalTxnId("");
					postPOFPO.setJournalPosted(false);
					postPOFPO.setDatePosted(null);
					getPostPoRepository().save(postPOFPO);
					ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.RECONCILED_INVENTORY_RECEIPTS);
				}

				getTransactionRepository().commit();
			}
			catch(Exception | ExceptionMainFree e) {
				getTransactionRepository().rollback();
				LOGGER.log(Level.ERROR, "Error removing reconciled receipt items from QuickBooks.", e);
			}
		}

		if(errMsg.length() > 0) {
			LOGGER.log(Level.WARN, errMsg.toString());
			AccountingModule.appendErrorMessage(errMsg.toString());
			return false;
		}
		return true;
	}

	/**
	 * This used to assume a JournalEntry but now we assume it is a Item Receipt. So
	 * when checking for this status assume we have a Item Receipt.
	 *
	 * @param errMsg
	 * @param txnID
	 * @param postPOFailed
	 */
	private boolean deleteItemReceipt(StringBuilder errMsg, String txnID, boolean postPOFailed, PostPOFPO postPOFPO) {
		if(!AccountingModule.qbExport.deleteItemReceipt(txnID)) {
			PurchaseOrderFPO poFpo = getPoRepository().findById(postPOFPO.getPoId());
			if (AccountingModule.qbDriver.getErrorCode() == 10) {
				errMsg.append("Could not delete a Item Receipt associated with a receipt for PO# ").append(poFpo.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(AccountingModule.qbDriver.getErrorMessage());
				postPOFailed = true;
			} else if (AccountingModule.qbDriver.getErrorCode() == QbStatusConst.COULD_NOT_DELETE_CLOSING_DATE.getId()) {
				errMsg.append(AccountingModule.qbDriver.getErrorMessage());
				postPOFailed = true;
			} else {
				LOGGER.log(Level.DEBUG, "Could not delete a ItemReceipt associated with a receipt for PO# " + poFpo.getNum() + ".  " + "Assuming it's deleted.  txnID = " + txnID);
			}
		}
		return postPOFailed;
	}

	/**
	 * @return false if there were any failures.
	 */
	private boolean exportItemReceipts() {
		if(!getAccountingModule().connectToQuickBooks()) {
			return false;
		}

		List<PostPOFPO> postPoFpoList = getPostPoRepository().findAllByStatusId(PostOrderStatusConst.FOR_ITEM_RECEIPT.getId());
		if(Util.isEmpty(postPoFpoList)) {
			return true;
		} // no items to export

		StringBuilder errMsg = new StringBuilder();
		Date date = new Date();
		ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.INVENTORY_RECEIPTS, postPoFpoList.size());
		for(PostPOFPO postPoFpo : postPoFpoList) {
			Order order = postPoToOrder(postPoFpo);
			if(order == null) {
				continue;
			}

			List<IOrder> myOrders = new ArrayList<>();
			myOrders.add(order);
			if(!AccountingModule.qbDriver.createItemReceipts(myOrders)) {
				errMsg.append(AccountingModule.qbDriver.getErrorMessage());
			}
			else {
				//mark as posted
				if(!Util.isEmpty(postPoFpo.getExtTxnId())) {
					postPoFpo = postPoFpo.clone();
				}
				postPoFpo.setExtRefNumber(order.getRefNumber());
				postPoFpo.setExtTxnHash(order.getEditSequence());
				postPoFpo.setExtTxnId(order.getTxnID());
				postPoFpo.setExtTxnNumber(order.getTxnNumber());
				postPoFpo.setDatePosted(date);
				postPoFpo.setStatusId(PostOrderStatusConst.ITEM_RECEIPT.getId());
				postPoFpo.setJournalPosted(true);
				getPostPoRepository().save(postPoFpo);

				Iterator iter = order.getItemIterator();
				//Save the QuickBooks transaction values on each item.
				while(iter.hasNext()) {
					OrderItem orderItem = (OrderItem) iter.next();
					PostPoItemFPO postPoItemFpo = orderItem.getPostPoItemFPO();
					postPoItemFpo.setExtTxnLineId(orderItem.getTxnLineID());
					postPoItemFpo.setExtRefNumber(orderItem.getRefNumber());
					postPoItemFpo.setExtTxnId(orderItem.getTxnID());
					postPoItemFpo.setExtTxnHash(orderItem.getEditSequence());
					getPostPoItemRepository().save(postPoItemFpo);
				}
				ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.INVENTORY_RECEIPTS);
			}
			getTransactionRepository().commit();
		}

		if(errMsg.length() > 0) {
			LOGGER.log(Level.WARN, errMsg.toString());
			AccountingModule.appendErrorMessage(errMsg.toString());
			return false;
		}

		return true;
	}

	/**
	 * Given a PO post item generate an Order object
	 *
	 * @param postPOFPO
	 * @return the order, or null if it could not be built
	 */
	private Order postPoToOrder(PostPOFPO postPOFPO) {
		CostingMethodConst costingMethodID = CostManager.getCostingMethod();
		PurchaseOrderFPO poFpo = getPoRepository().findById(postPOFPO.getPoId());
		Order order = poToOrder(poFpo);
		order.setPostPoFPO(postPOFPO);
		Date date = postPOFPO.getPostDate();
		order.setDate(date);
		order.setDatePosted(date);
		order.setRefNumber(postPOFPO.getExtRefNumber());
		try {
			List<PurchaseOrderItemFPO> poItems = getPoItemRepository().findAllByPOId(postPOFPO.getPoId());
			List<PostPoItemFPO> postPoItemFPOs = getPostPoItemRepository().findAllByPostPOId(postPOFPO.getId());

			//go ahead and add them into the order
			for(PostPoItemFPO postPOItemFPO : postPoItemFPOs) {
				OrderItem orderItem = new OrderItem();
				order.add(orderItem);
				orderItem.setPostPoItemFPO(postPOItemFPO);
				// Tax rate id 1 is the starting value. Only international setups replace it, using
				// the receipt item's tax first and then the PO item's.
				TaxRateFPO itemTaxRate = getTaxRateRepository().findById(1);

				ReceiptItemFPO receiptItemFPO = getReceiptItemRepository().findById(postPOItemFPO.getReceiptItemId());
				//If they are using 'Tax' then that Receipt Item will have the taxId
				if(AccountingModule.isInternational()) {
					//Use the receipt item tax, if there isn't a receipt item then use the PO item tax
					if(receiptItemFPO != null && receiptItemFPO.getId() > 0) {
						itemTaxRate = getTaxRateRepository().findById(receiptItemFPO.getTaxId());
					} else {
						PurchaseOrderItemFPO poItem = getPoItemRepository().findById(postPOItemFPO.getPoItemId());
						if (poItem != null) {
							itemTaxRate = getTaxRateRepository().findById(poItem.getTaxId());
						}
					}
				}

				//Need to fill in the blanks....
				PurchaseOrderItemFPO poItemFpo;
				// A post item without a PO item (id 0) gets a PO item built from the receipt's
				// part. The QB class is taken from the PO header, replacing the 1 set just before
				// it. The vendor address is set on the order from the PO's vendor.
				if(postPOItemFPO.getPoItemId() == 0) {
					//create a fake one from the part
					poItemFpo = new PurchaseOrderItemFPO();
					PartFPO partFpo = getPartRepository().findById(receiptItemFPO.getPartId());
					poItemFpo.setPartId(partFpo.getId());
					poItemFpo.setPartNum(partFpo.getNum());
					poItemFpo.setUomId(partFpo.getUomId());
					poItemFpo.setDescription(partFpo.getDescription());
					poItemFpo.setQbClassId(1);//ASSUMPTION: ID of corresponding qbClass is '1' by default if nothing passed.
					poItemFpo.setTypeId(POItemTypeConst.PURCHASE.getId());
					poItemFpo.setQbClassId(poFpo.getQbClassId());

					VendorFPO vendorFPO = getVendorRepository().findById(poFpo.getVendorId());
					order.setVendorAddress(getAddressRepository().getDefaultForAccountId(vendorFPO.getAccountId()));
					order.setVendorFPO(vendorFPO);
				} else {
					poItemFpo = findPoItemById(postPOItemFPO.getPoItemId(), poItems);
				}

				if(AccountingModule.isInternational()) {
					orderItem.setTaxId(itemTaxRate.getId());
					orderItem.setTaxCode(itemTaxRate.getCode());
				}
				Quantity qty = postPOItemFPO.getQty();
				Money totalCost = postPOItemFPO.getPostedTotalCost();

				orderItem.setQuantity(qty);
				// Unit cost is posted total divided by quantity. For example, 100.00 over 4 gives
				// 25.00.
				Money unitCost = totalCost.divide(qty.doubleValue());
				orderItem.setUnitAmount(unitCost);
				orderItem.setTotalPrice(totalCost);
				orderItem.setName(poItemFpo.getPartNum());

				if (poItemFpo.getCustomerId() > 0) {
					CustomerFPO customer = getCustomerRepository().findById(poItemFpo.getCustomerId());
					Address address = UtilAddress.getDefault(getAddressRepository().findAllByAccountId(customer.getAccountId()));
					IEntity cust = LogicQbdCustomer.getCustomerEntity(customer, address, AccountingModule.qbDriver.getQBCache());
					orderItem.setCustomer(cust);
				}

				//Credits use the posted total, everything else uses the landed total cost of the receipt item.
				if(poItemFpo.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId() || poItemFpo.getTypeId() == POItemTypeConst.MISC_CREDIT.getId()) {
					orderItem.setLandedTotalCost(totalCost);
				} else {
					receiptItemFPO = getReceiptItemRepository().findById(postPOItemFPO.getReceiptItemId());
					if(receiptItemFPO == null) {
						//The item gets skipped.
						AccountingModule.appendErrorMessage("Could not find Receipt Item : " + postPOItemFPO.getReceiptItemId() + " for PO ID : " + postPOFPO.getPoId());
						continue;
					}
					orderItem.setLandedTotalCost(receiptItemFPO.getLandedTotalCost());
				}

				PartFPO outsourcedPart = getPartRepository().findById(poItemFpo.getOutsourcedPartId());
				if (outsourcedPart != null) {
					orderItem.setOutsourcedName(outsourcedPart.getNum());
					orderItem.setOutsourcedDescription(outsourcedPart.getDescription());
					orderItem.setOutsourcedAccount(getDefaultAccount(outsourcedPart, DA_INVENTORY, "Part"));
					orderItem.setOutsourcedAmount(receiptItemFPO.getOutsourcedCost());
				}

				StringBuilder desc;
				// Part id 0 means a miscellaneous line. Its description always shows the UOM. For
				// a real part, the UOM is shown only when the PO UOM differs from the part UOM.
				if(poItemFpo.getPartId() == 0) {
					//need to pass the description instead of the account number
					desc = new StringBuilder(poItemFpo.getPartNum());
					desc.append(" - ").append(poItemFpo.getDescription());
					desc.append("  (UOM = ").append(getUomModule().getUOMName(poItemFpo.getUomId())).append(")");
					AsAccountFPO asAccountFPO = getDefaultAccount(null, DA_INVENTORY, "Part");
					orderItem.setInventoryAssetAccount(asAccountFPO);
					orderItem.setPartType(PartTypeConst.MISC);
				}
				else {
					PartFPO partFpo = getPartRepository().findById(poItemFpo.getPartId());
					//need to pass the description instead of the account number
					desc = new StringBuilder(partFpo.getNum());
					desc.append(" - ").append(poItemFpo.getDescription());
					int poUomID = poItemFpo.getUomId();
					int partUomID = partFpo.getUomId();
					if (poUomID != partUomID) {
						desc.append("  (UOM = ").append(getUomModule().getUOMName(poUomID)).append(")");
					}
					orderItem.setPartType(PartTypeConst.getConstant(partFpo.getTypeId()));

					AsAccountFPO asAccountFPO;
					if (partFpo.getTypeId() == PartTypeConst.INVENTORY.getId()) {
						// An inventory part on a drop ship PO is booked through DA_COGS, not the
						// inventory account. Non-inventory parts are booked to an expense account,
						// and shipping parts also get the accrual account.
						if (poFpo.getTypeId() == POTypeConst.DROP_SHIP.getId()) {
							asAccountFPO = getDefaultAccount(partFpo, DA_COGS, "Part");
						} else {
							asAccountFPO = getDefaultAccount(partFpo, DA_INVENTORY, "Part");
						}
						orderItem.setInventoryAssetAccount(asAccountFPO);
					}
					else {
						asAccountFPO = getDefaultAccount(partFpo, DA_EXPENSE, "Part");
						orderItem.setExpenseAccount(asAccountFPO);
						if (partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
							asAccountFPO = getAsAccount(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), "Non-inventory Item");
							orderItem.setShippingAccrualAccount(asAccountFPO);
							if (receiptItemFPO != null && !receiptItemFPO.isBillVendorFlag()) {
								//First we need to consider it a discount so that the amount goes the other way in the journal.
								//Second we set the total variance so that it is added in and `totalPrice` gets set correctly.
								orderItem.setOrderItemType(6);
								orderItem.setTotalVariance(receiptItemFPO.getBilledTotalCost(), asAccountFPO);
							}
						}
					}
					if (poItemFpo.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId() || poItemFpo.getTypeId() == POItemTypeConst.MISC_CREDIT.getId()) {
						//credit
						orderItem.setOrderItemType(4);
					}
					// Variance applies only under standard costing, to inventory parts, and not on
					// drop ships. The landed unit cost is converted to the part UOM before
					// comparing it with the standard cost, because the standard cost is kept per
					// part UOM.
					if (costingMethodID == CostingMethodConst.CM_STANDARD && partFpo.getTypeId() == PartTypeConst.INVENTORY.getId() && poFpo.getTypeId() != POTypeConst.DROP_SHIP.getId()) {
						Money landedUnitCost = orderItem.getLandedTotalCost().divide(qty.doubleValue());
						if (orderItem.getOrderItemType() == 4) {
							landedUnitCost = landedUnitCost.negate();
						}

						//The standard cost is a part UOM value so to compare the two it needs to be the same for a valid comparison
						if (poUomID != partUomID) {
							landedUnitCost = UOMModule.convertMoney(landedUnitCost, poUomID, partUomID);
						}

						//this is the landed cost and qty so it could be positive or negative.  Regardless the variance amount will be positive or negative
						landedUnitCost = landedUnitCost.abs();
						//Get the variance account
						asAccountFPO = getAsAccount(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "Part");

						//Are these part types or are we dealing with outsourced parts?
						if (poItemFpo.getTypeId() != POItemTypeConst.OUT_SOURCED.getId()) {
							//if the costs don't match then we have a cost variance situation so posted a correcting entry to fix that up.
							if (!landedUnitCost.equals(postPOItemFPO.getStdCost())) {
								Quantity q1 = qty;
								if (poUomID != partUomID) {
									q1 = UOMModule.convertQty(q1, poUomID, partUomID);
								}
								// Variance is total standard cost minus landed cost. For example,
								// a standard cost of 10.00 and 5 units gives 50.00; with a landed
								// cost of 55.00 the variance is -5.00. For credits the landed cost
								// is added instead of subtracted.
								Money totalStandardCost = postPOItemFPO.getStdCost().multiply(q1.doubleValue());
								//this can be positive or negative
								Money variance;

								if (orderItem.getOrderItemType() == 4) {
									//a credit item so credit more money.
									variance = totalStandardCost.add(orderItem.getLandedTotalCost());
								} else {
									variance = totalStandardCost.subtract(orderItem.getLandedTotalCost());
								}
								orderItem.setTotalVariance(variance, asAccountFPO);
							}
						} else {
							//outsourced part: variance between the outsourced and the part standard costs
							Money outsourcedVariance = outsourcedPart.getStdCost().subtract(partFpo.getStdCost());
							Money varianceUnitCost = outsourcedVariance.subtract(landedUnitCost);

							AsAccountFPO outsourcedVarianceAccount = getAsAccount(outsourcedPart.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "Part");
							orderItem.setTotalVariance(varianceUnitCost.multiply(orderItem.getQuantity()), outsourcedVarianceAccount);
						}
					}
					else if (poItemFpo.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId() && partFpo.getTypeId() == PartTypeConst.INVENTORY.getId()) {
						//In this case we are returning stuff and need to account for the costOfGoodsSold lost in the journal entry, but what we get paid back.
						//It can be positive or negative.
						Money curTotalCostForQty;
						if (postPOItemFPO.getShipItemId() > 0) {
							ShipItem shipItem = getShipItemRepository().findById(postPOItemFPO.getShipItemId());
							curTotalCostForQty = shipItem.getTotalCost();
						}
						else {
							//it didn't come from a shipment so use the posted total cost.
							curTotalCostForQty = totalCost;
						}

						// The returned value is |PO unit cost × qty|, compared with the cost of
						// the original shipment, or with the posted total when there was none. For
						// example, a shipped cost of 40 and 4 returned at 12 (48) give a variance
						// of -8 to the COGS account.
						Money totalCostReturned = poItemFpo.getUnitCost().multiply(postPOItemFPO.getQty());
						totalCostReturned = totalCostReturned.abs();
						if (!totalCostReturned.equals(curTotalCostForQty)) {
							//if the cost returned is less then we need that to be a debit to inventory asset making the delta go down.
							//But if we returned some that is worth more we need to credit it and increase the asset value.
							//so curTotal - returned.
							Money variance = curTotalCostForQty.subtract(totalCostReturned);
							asAccountFPO = getAsAccount(partFpo.getCogsAccountId(), SystemPropertyConst.ACCOUNT_COGS_ID.getName(), "Part return");
							//let the total variance adjust the inventory numbers.
							orderItem.setTotalVariance(variance, asAccountFPO);
							orderItem.setCogsAccount(asAccountFPO);
						}
					}
				}
				//System property for adding PO Item Notes into line item descriptions when being passed along to accounting systems
				boolean addPONotes = SystemPropertyConst.ACCOUNTING_EXPORT_ORDER_ITEM_NOTE.getBoolean();
				if (addPONotes) {
					if (poItemFpo.getNote() != null && !poItemFpo.getNote().isEmpty()) {
						desc.append(" - Note: ").append(poItemFpo.getNote());
					}
				}
				// Reloaded if an earlier branch left it null, so that the customer on the receipt
				// item takes precedence over the PO item's customer.
				if(receiptItemFPO == null) {
					receiptItemFPO = getReceiptItemRepository().findById(postPOItemFPO.getReceiptItemId());
				}
				if(receiptItemFPO != null && receiptItemFPO.getCustomerId() > 0) {
					CustomerFPO customer = getCustomerRepository().findById(receiptItemFPO.getCustomerId());
					Address address = UtilAddress.getDefault(getAddressRepository().findAllByAccountId(customer.getAccountId()));
					IEntity cust = LogicQbdCustomer.getCustomerEntity(customer, address, AccountingModule.qbDriver.getQBCache());
					orderItem.setCustomer(cust);
				}
				else {
					orderItem.setCustomer(null);
				}
				orderItem.setDescription(desc.toString());
				orderItem.setQbClass(getQbClassRepository().getFullQBClassName(poItemFpo.getQbClassId()));
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.ERROR, e.getMessage(), e);
			AccountingModule.appendErrorMessage(e.getMessage());
			order = null;
		}
		return order;
	}

	/**
	 * Linear search by id. Returns null when the PO item is not in the list.
	 */
	private PurchaseOrderItemFPO findPoItemById(int poItemId, List<PurchaseOrderItemFPO> poItemList) {
		for(PurchaseOrderItemFPO poItemFpo : poItemList) {
			if(poItemFpo.getId() == poItemId) {
				return poItemFpo;
			}
		}
		return null;
	}

	/**
	 * Convert all the PO table information into a Order object.
	 *
	 * @param poFpo
	 * @return
	 */
	protected Order poToOrder(PurchaseOrderFPO poFpo) {
		Order order = new Order();
		order.setId(poFpo.getId(), OrderTypeConst.PO.getId());
		StringBuilder description = new StringBuilder();
		description.append("FB: PO# - ").append(poFpo.getNum()).append(".");
		if(SystemPropertyConst.ACCOUNTING_NOTES_IN_MEMO_FIELD.getBoolean() && !Util.isEmpty(poFpo.getNote())) {
			description.append("  ").append(poFpo.getNote());
		}
		order.setMemo(description.toString());

		// Set the outer address
		Address billToAddress = new Address();
		billToAddress.setName(poFpo.getRemitToName());
		billToAddress.setStreet(poFpo.getRemitAddress());
		billToAddress.setCity(poFpo.getRemitCity());
		billToAddress.setState(getLogicAddress().getState(poFpo.getRemitStateId()));
		billToAddress.setZip(poFpo.getRemitZip());
		billToAddress.setCountry(getLogicAddress().getCountry(poFpo.getRemitCountryId()));
		order.setBillToAddress(billToAddress);
		// Set the ship to address
		order.setShipToAddress(LogicAddress.buildShippingAddress(poFpo));

		// attributes from vendor
		setOrderAddressToVendorDefault(poFpo, order);
		setOrderPaymentTerms(poFpo, order);
		setOrderAccountsPayableAndReceivable(order);
		setOrderClassAndTaxTracking(poFpo, order);
		// Checks for international or not

		if(!AccountingModule.isAu()) {
			checkForVendorCurrencyAccount(poFpo, order);
		}
		// The PO's rate is used only with multi-currency, outside AU, and when the PO has a
		// currency. Otherwise the rate is 1.
		double currencyRate = 1;
		if(!AccountingModule.isAu() && CurrencyModule.isMultiCurrency() && poFpo.getCurrencyId() > 0) {
			currencyRate = poFpo.getCurrencyRate();
		}
		order.setCurrencyRate(currencyRate);

		return order;
	}

	/**
	 * Updates the posted cost of reconciled drop ship items and adjusts the journal entries of
	 * shipped items whose cost changed since they were posted.
	 *
	 * @return false if not connected to QuickBooks
	 */
	public boolean exportReconciledShipItems() {
		if(!getAccountingModule().connectToQuickBooks()) {
			return false;
		}

		List<PostSOItemFPO> postSoItemFpoList = getPostSoItemRepository().findAllUpdatedSincePost(OrderTypeConst.SO.getId());
		List<PostSOItemFPO> dropShippedPostSoItemFpoList = getPostSoItemRepository().findAllReconciledDropShips();
		ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.RECONCILED_SHIP_ITEMS, (postSoItemFpoList.size() + dropShippedPostSoItemFpoList.size()));
        for(PostSOItemFPO postSOItemFPO : dropShippedPostSoItemFpoList) {
			//We need to get the receipt item in order to calculate the new value.
			ReceiptItemFPO receiptItemFPO = getReceiptItemRepository().findById(postSOItemFPO.getReceiptItemId());
			postSOItemFPO.setPostedTotalCost(receiptItemFPO.getLandedTotalCost());
			getPostSoItemRepository().save(postSOItemFPO);
			getTransactionRepository().commit();
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.RECONCILED_SHIP_ITEMS);
		}
		for(PostSOItemFPO postSOItemFPO : postSoItemFpoList) {
			//Get the postSOItem associated with this one.  This is the row that needs to get modified in the QB.
			ShipItem shipItem = getShipItemRepository().findById(postSOItemFPO.getShipItemId());
			Money totalCost = shipItem.getTotalCost();
			updatePostedSoItemJournalEntries(postSOItemFPO, totalCost);
		}

		return true;
	}

	private boolean exportOrders() {
		if(!getAccountingModule().connectToQuickBooks()) {
			return false;
		}
		boolean retValue = true;

		List<IOrder> bills = new ArrayList<>();
		List<IOrder> vendorCredits = new ArrayList<>();
		if(!deletingReconciledItemReceiptsFailed) {
			getBillsOrVendorCredits(bills, vendorCredits);
		}

		List<IOrder> invoiceList = new ArrayList<>();
		List<IOrder> salesReceiptList = new ArrayList<>();
		List<IOrder> creditMemoList = new ArrayList<>();

		HashMap<Integer, ArrayList<Order>> customerOrders = new HashMap<>();

		if(!getInvoicesSalesReceiptsOrRefunds(invoiceList, salesReceiptList, creditMemoList, customerOrders)) {
			retValue = false;
		}

		// Taken before anything is exported in this step, so only payments posted in earlier runs
		// are tied to the invoices.
		List<POSTransactionFPO> payments = getExportedPaymentsToTieToInvoices(invoiceList);

		ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.BILLS, bills.size());
		ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.VENDOR_CREDITS, vendorCredits.size());
		ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.INVOICES, invoiceList.size());
		ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.REFUNDS, creditMemoList.size());
		// Each batched customer group counts as one item in the sales receipt total, next to the
		// single sales receipts.
		ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.SALES_RECEIPTS, salesReceiptList.size() + customerOrders.size());

		try {
			StringBuilder eMsg = new StringBuilder();
			if(!handleVendorCredits(vendorCredits, eMsg)) {
				retValue = false;
			}
			if(!handleBills(bills, eMsg)) {
				retValue = false;
			}
			if(!handleInvoices(invoiceList, payments, eMsg)) {
				retValue = false;
			}
			if(!handleSalesReceipts(salesReceiptList, customerOrders, eMsg)) {
				retValue = false;
			}
			if(!handleCreditMemos(creditMemoList, eMsg)) {
				retValue = false;
			}

			if(eMsg.length() > 0) {
				AccountingModule.appendErrorMessage(eMsg.toString());
			}
		}
		finally {
			ImportExportCounter.setDone(ImportExportCounter.ExportType.BILLS);
			ImportExportCounter.setDone(ImportExportCounter.ExportType.VENDOR_CREDITS);
			ImportExportCounter.setDone(ImportExportCounter.ExportType.INVOICES);
			ImportExportCounter.setDone(ImportExportCounter.ExportType.REFUNDS);
			ImportExportCounter.setDone(ImportExportCounter.ExportType.SALES_RECEIPTS);
		}

		return retValue;
	}

	/**
	 * Splits the PO posts waiting for a bill into bills and vendor credits based on their totals.
	 */
	private void getBillsOrVendorCredits(List<IOrder> billList, List<IOrder> vendorCreditList) {
		List<PostPOFPO> postPoFpoList = getPostPoRepository().findAllByStatusId(PostOrderStatusConst.FOR_BILL.getId());
		for(PostPOFPO postPoFpo : postPoFpoList) {
			Order order = postPoToOrder(postPoFpo);
			if(order == null) {
				continue;
			}
			boolean isForCredit = false;
			if(order.getTotal(getAccountingModule()).isZero()) {
				isForCredit = isForCreditReturn(order);
			}
			// different types of bills positive = Bill, negative = Vendor Credit
			if(order.getTotal(getAccountingModule()).isNegative() || isForCredit) {
				order.setTransactionID(AcctTransConst.ACCT_TRAN_VENDOR_CREDIT.getId());
				vendorCreditList.add(order);
			}
			else {
				order.setTransactionID(AcctTransConst.ACCT_TRAN_BILL.getId());
				billList.add(order);
			}
		}
	}

	/**
	 * Builds one Order per SO post waiting for an invoice. The first exception stops the loop and
	 * returns false, but orders already placed in the lists stay there and are still exported.
	 */
	private boolean getInvoicesSalesReceiptsOrRefunds(List<IOrder> invoiceList, List<IOrder> salesReceiptList, List<IOrder> refundList, HashMap<Integer, ArrayList<Order>> customerOrderMap) {
		boolean exportTrackingToQb = getSysPropertyRepository().getBooleanSysProperty(SystemPropertyConst.ACCOUNTING_EXPORT_TRACKING_TO_QB.getName(), true);

		List<PostSOFPO> postSoFpoList = getPostSoRepository().findAllByStatusId(PostOrderStatusConst.FOR_INVOICE.getId());
		if(postSoFpoList.isEmpty()) { return true;}

		try {
			for(PostSOFPO postSoFpo : postSoFpoList) {
				//The PostSOItem is the one that contains the Parts and is associated with part trackers.  So we need to consider
				//the List<PostSOItem> to be the header for the Order so from above we create our Order but not with an item list
				//So its:
				//Order
				//   |
				//   L... List<OrderItem> which has
				//             |
				//             L... List<PostSOItem>
				//                       | (compiled into one OrderItem
				//                       L... List<Part>
				//                                 |
				//                                 L... One OrderItem with a List<Tracker>
				//The journal lines will only have the OrderItem and not need the list
				Map<Integer, OrderItem> soItemIDToOrderItemMap = new HashMap<>();

				SalesOrderFPO soFpo = getSoRepository().findById(postSoFpo.getSoId());
				Order order = soToOrder(soFpo, postSoFpo.getExtRefNumber());
				order.setPostSoFPO(postSoFpo);
				Date date = postSoFpo.getPostDate();
				order.setDate(date);
				order.setDatePosted(date);

				// When several post items carry a shipment, the last one in the list decides which
				// shipment's address is used.
				int shipItemId = 0;
				//the SO items in the SO item table
				List<SalesOrderItemFPO> soItemList = getSoItemRepository().findAllBySOId(postSoFpo.getSoId());
				//the SO items in the post so item table in case the assemblies were exploded.
				List<PostSOItemFPO> postSoItemFpoList = getPostSoItemRepository().findAllByPostSoId(postSoFpo.getId());

				for(PostSOItemFPO postSoItemFpo : postSoItemFpoList) {
					if(postSoItemFpo.getShipItemId() > 0) {
						shipItemId = postSoItemFpo.getShipItemId();
					}

					OrderItem orderItem = new OrderItem();
					orderItem.setPostSoItemFPO(postSoItemFpo);
					StringBuilder tracking = new StringBuilder();

					// Several post items can point to the same SO item, for example exploded
					// assemblies. They are merged below into the first OrderItem for that SO item.
					SalesOrderItemFPO salesOrderItemFpo = AccountingModule.findSoItemById(postSoItemFpo.getSoItemId(), soItemList);
					Quantity qty = postSoItemFpo.getQty();
					Money totalCost = postSoItemFpo.getPostedTotalCost();

					orderItem.setQuantity(qty);
					//income accounts still need to be set, for discounts and single discounts
					SOItemTypeConst soItemType = SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId());
					if(soItemType == SOItemTypeConst.DISCOUNT_AMOUNT) {
						orderItem.setOrderItemType(2);
						setDiscountAccounts(soFpo, salesOrderItemFpo, orderItem);
					}
					else if(soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
						orderItem.setOrderItemType(3);//this is a percentage
						setDiscountAccounts(soFpo, salesOrderItemFpo, orderItem);
					}
					else if(soItemType == SOItemTypeConst.CREDIT_RETURN || soItemType == SOItemTypeConst.MISC_CREDIT) {
						orderItem.setOrderItemType(4);
					}
					else if(soItemType == SOItemTypeConst.TAX) {
						orderItem.setOrderItemType(5);
					}
					else if(soItemType == SOItemTypeConst.DROP_SHIP) {
						orderItem.setOrderItemType(7);
					}
					else if(soItemType == SOItemTypeConst.SUBTOTAL) {
						orderItem.setOrderItemType(1);
					}

					orderItem.setUOMName(getUomModule().getUOMName(salesOrderItemFpo.getUomId()));
					orderItem.setUOMCode(getUomModule().getUOMCode(salesOrderItemFpo.getUomId()));
					StringBuilder description;

					if(salesOrderItemFpo.getProductId() > 0) {
						ProductFPO productFpo = getProductRepository().findById(salesOrderItemFpo.getProductId());
						PartFPO partFpo = getPartRepository().findById(productFpo.getPartId());
						// A product without a part gets an empty PartFPO, so the type checks below
						// compare against its default type id.
						if(partFpo == null) {
							partFpo = new PartFPO();
						}
						description = new StringBuilder();

						//Export the part number/ description if the System Property is set to show description
						if(SystemPropertyConst.ACCOUNTING_DESC_NUMBER.getBoolean()) {
							description.append(productFpo.getNum()).append(" - ");
						}
						description.append(salesOrderItemFpo.getDescription());

						//Or if DescriptionUOM is set to true then export the UOM as well in the description
						if(SystemPropertyConst.ACCOUNTING_DESC_UOM.getBoolean() && (salesOrderItemFpo.getUomId() != productFpo.getUomId())) {
							description.append(" (UOM = ").append(orderItem.getUOMName()).append(")");
						}
						AsAccountFPO asAccountFpo;
						// Shipping product types use the Shipping Income Account
						if(partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
							asAccountFpo = getAsAccount(productFpo.getIncomeAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName(), "Product");
						}
						else {
							asAccountFpo = getAsAccount(productFpo.getIncomeAccountId(), SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Product");
						}
						orderItem.setIncomeAsAccount(asAccountFpo);
						orderItem.setPartType(PartTypeConst.getConstant(partFpo.getTypeId()));

						if(orderItem.isInventory()) {
							orderItem.setCostOfGoodsSold(totalCost);
							asAccountFpo = getAsAccount(partFpo.getCogsAccountId(), SystemPropertyConst.ACCOUNT_COGS_ID.getName(), "Part");
							orderItem.setCogsAccount(asAccountFpo);
							asAccountFpo = getAsAccount(partFpo.getInventoryAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName(), "Part");
							orderItem.setInventoryAssetAccount(asAccountFpo);
							//add the tracking of the part to the description
							if (exportTrackingToQb) {
								List<PartTracking> partTrackingList = getObjectManager().getPartTrackingList(partFpo.getId());
								if (!partTrackingList.isEmpty()) {
									//only the first time the SO item is seen
									if (!soItemIDToOrderItemMap.containsKey(salesOrderItemFpo.getId())) {
										List<PostSOItemFPO> postSoItemOrderList = getPostSoItemRepository().findAllByPostSoIdAndSoItemId(postSoItemFpo.getPostSOId(), postSoItemFpo.getSoItemId());
										for (PostSOItemFPO postSoItem : postSoItemOrderList) {
											if(soItemType == SOItemTypeConst.CREDIT_RETURN || soItemType == SOItemTypeConst.DROP_SHIP) {
												tracking.append(getObjectManager().getTracking(RecordTypeConst.RECEIPT_ITEM, postSoItemFpo.getReceiptItemId()).trackingToStringWithSeparator(" ", MAX_QUICKBOOKS_LENGTH, false));
											}
											else {
												tracking.append(getObjectManager().getTracking(RecordTypeConst.SHIP_ITEM, postSoItem.getShipItemId()).trackingToStringWithSeparator(" ", MAX_QUICKBOOKS_LENGTH, false));
											}
										}
									}
									description.append("  ").append(tracking.toString());
								}
							}
						}
						else if(!totalCost.isZero()) {
							//all other COGS items might have a cost as well.  Things like labor
							orderItem.setCostOfGoodsSold(totalCost);
							asAccountFpo = getDefaultAccount(partFpo, DA_COGS, "Non-inventory Item");
							orderItem.setCogsAccount(asAccountFpo);
							asAccountFpo = getDefaultAccount(partFpo, DA_EXPENSE, "Non-inventory Item");
							orderItem.setExpenseAccount(asAccountFpo);
							if(partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
								asAccountFpo = getAsAccount(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), "Non-inventory Item");
								orderItem.setShippingAccrualAccount(asAccountFpo);
								//set the variance account, amount doesn't matter so use the whole unit cost
								orderItem.setTotalVariance(totalCost, asAccountFpo);
							}
						}
					}
					// Misc Item assume 'Customer Part #' is empty
					else {
						if(soItemType == SOItemTypeConst.DISCOUNT_AMOUNT) {
							description = new StringBuilder(salesOrderItemFpo.getProductNum());
						}
						//For Percent Discount
						else if(soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
							description = new StringBuilder(salesOrderItemFpo.getProductNum());
						}
						//For Notes we are not going to list the Product/Service's product number nor the UOM
						else if(soItemType == SOItemTypeConst.NOTE) {
							description = new StringBuilder(salesOrderItemFpo.getDescription());
						}
						//For SubTotal type we are not going to list the UOM
						else if(soItemType == SOItemTypeConst.SUBTOTAL) {
							description = new StringBuilder(salesOrderItemFpo.getDescription());
						}
						else {
							//this can be Shipping with a rate
							if(salesOrderItemFpo.getProductNum().length() > 0) {
								description = new StringBuilder(salesOrderItemFpo.getProductNum());
								description.append(" - ").append(salesOrderItemFpo.getDescription());
							}
							else {
								description = new StringBuilder(salesOrderItemFpo.getDescription());
							}
							description.append("  (UOM = ").append(getUomModule().getUOMName(salesOrderItemFpo.getUomId())).append(")");
						}
						orderItem.setPartType(PartTypeConst.MISC);

						// if it is associated property then use the sales account from the associated property
						if(soItemType == SOItemTypeConst.ASSOC_PRICE) {
							AssocPriceTypeFPO assocPriceTypeFPO = getAssocPriceTypeRepository().findByName(salesOrderItemFpo.getDescription());
							if (assocPriceTypeFPO == null) {
								throw new FbiException(FbiMessage.GENERAL, "Unable to find Associated Price. Please check the SO #" + soFpo.getNum() + " Item Desc '" + salesOrderItemFpo.getDescription() + "' matches an Associated Price.");
							}
							AsAccountFPO asAccountFpo = getAsAccount(assocPriceTypeFPO.getAccountId(), SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Product");
							orderItem.setIncomeAsAccount(asAccountFpo);
						}
						else if(soItemType == SOItemTypeConst.TAX || soItemType == SOItemTypeConst.SUBTOTAL
							|| soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE || soItemType == SOItemTypeConst.DISCOUNT_AMOUNT) {
							//no income account needed.
						}
						else {
							//this will come from Sales Retail account.
							AsAccountFPO asAccountFpo = getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Miscellaneous Item");
							orderItem.setIncomeAsAccount(asAccountFpo);
						}
						//If total cost is non zero we need to set the cog account, but remember this value isn't calculated on the fly so its only
						//good for stuff that doesn't matter or isn't updated.  $ sensitive stuff *must* be inventory items or at least in the part table.
						if(!salesOrderItemFpo.getTotalCost().isZero()) {
							orderItem.setCostOfGoodsSold(salesOrderItemFpo.getTotalCost());
							AsAccountFPO asAccountFpo = getAsAccount(-1, SystemPropertyConst.ACCOUNT_COGS_ID.getName(), "Miscellaneous Item");
							orderItem.setCogsAccount(asAccountFpo);
							asAccountFpo = getAsAccount(-1, SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(), "Miscellaneous Item");
							orderItem.setInventoryAssetAccount(asAccountFpo);
						}
					}

					//add the Customer Part Number when making an invoice in accounting systems
					if(salesOrderItemFpo.getCustomerPartNum().length() > 0
						   && !salesOrderItemFpo.getCustomerPartNum().equals(salesOrderItemFpo.getProductNum())) {
						description.append(" - (Customer Part # ").append(salesOrderItemFpo.getCustomerPartNum()).append(")");
					}

					//System property for adding SO Item Notes into line item descriptions when being passed along to accounting systems
					if(SystemPropertyConst.ACCOUNTING_EXPORT_ORDER_ITEM_NOTE.getBoolean() && !Util.isEmpty(salesOrderItemFpo.getNote())) {
						description.append(" - Note: ").append(salesOrderItemFpo.getNote());
					}

					// substring(0, MAX_QUICKBOOKS_LENGTH - 1) keeps 4094 characters.
					if(description.length() > MAX_QUICKBOOKS_LENGTH) {
						description = new StringBuilder(description.substring(0, MAX_QUICKBOOKS_LENGTH - 1));
					}
					orderItem.setName(salesOrderItemFpo.getProductNum());
					//For the Tax item don't display the UOM in the description
					if(soItemType != SOItemTypeConst.TAX) {
						orderItem.setDescription(description.toString());
					} else {
						orderItem.setDescription(salesOrderItemFpo.getProductNum() + " - " + salesOrderItemFpo.getDescription());
					}

					QbOtherValueConst otherConst1 = QbOtherValueConst.getConst(SystemPropertyConst.ACCOUNTING_OTHER_1.getInt());
					orderItem.setOther1(getOtherValue(otherConst1, orderItem, salesOrderItemFpo.getDescription()));
					QbOtherValueConst otherConst2 = QbOtherValueConst.getConst(SystemPropertyConst.ACCOUNTING_OTHER_2.getInt());
					orderItem.setOther2(getOtherValue(otherConst2, orderItem, salesOrderItemFpo.getDescription()));

					// for a subtotal just send zero money as we don't know what it would be
					if(soItemType == SOItemTypeConst.SUBTOTAL) {
						orderItem.setUnitAmount(Money.moneyZero);
					}
					else {
						Money unitAmount = AccountingModule.getUnitPriceWithAdjustment(salesOrderItemFpo);
						orderItem.setUnitAmount(unitAmount);
					}

					// if percentage need to set adjust AND quantity and use quantity as percentage to send
					if(soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
						orderItem.setAdjustPercent(salesOrderItemFpo.getAdjustPercentage());
						orderItem.setQuantity(salesOrderItemFpo.getAdjustPercentage());
					}
					else if(soItemType == SOItemTypeConst.TAX && !salesOrderItemFpo.getAdjustPercentage().equals(0)) {
						// Don't set the name to match the tax code, this is how QuickBooks works.
						orderItem.setAdjustPercent(salesOrderItemFpo.getAdjustPercentage());
						orderItem.setQuantity(salesOrderItemFpo.getAdjustPercentage());
					}

					// International setups need a tax code on every line; a missing tax rate
					// aborts the whole order list. Other setups send only the taxable flag.
					if(AccountingModule.isInternational()) {
						TaxRateFPO taxRateFPO = getTaxRateRepository().findById(salesOrderItemFpo.getTaxId());
						if(taxRateFPO == null) {
							throw new ExceptionMainFree(CodeObjectConst.TAX_CODE, CodeErrorConst.FREE_MESSAGE, "SO " + order.getNum() + " - unable to find tax code for line item " + salesOrderItemFpo.getSoLineItem() + ".");
						}

						orderItem.setTaxId(salesOrderItemFpo.getTaxId());
						orderItem.setTaxCode(taxRateFPO.getCode());
					}
					else {
						orderItem.setTaxable(salesOrderItemFpo.isTaxableFlag());
					}

					Integer key = salesOrderItemFpo.getQbClassId();
					String qbClass;
					if(cachedHashMapOfFullClassName.containsKey(key)) {
						qbClass = cachedHashMapOfFullClassName.get(key);
					}
					else {
						qbClass = getQbClassRepository().getFullQBClassName(salesOrderItemFpo.getQbClassId());
						cachedHashMapOfFullClassName.put(key, qbClass);
					}
					//leave QB Class as null for Subtotal Items
					if(soItemType != SOItemTypeConst.SUBTOTAL) {
						orderItem.setQbClass(qbClass);
					}

					//Tie the original SO Item ID to the Order Item showing quantity and cost added each time so there is one line per SO item
					if(!soItemIDToOrderItemMap.containsKey(salesOrderItemFpo.getId())) {
						//order the orderItem
						order.add(orderItem);
						soItemIDToOrderItemMap.put(salesOrderItemFpo.getId(), orderItem);
					}
					else {
						OrderItem orgOrderItem = soItemIDToOrderItemMap.get(salesOrderItemFpo.getId());
						//only adjust the quantity, not unit amount.  The COGS adjustment still goes through
						orgOrderItem.setCostOfGoodsSold(orgOrderItem.getCostOfGoodsSold().add(orderItem.getCostOfGoodsSold()));
						orgOrderItem.setQuantity(orgOrderItem.getQuantity().add(orderItem.getQuantity()));
						orgOrderItem.setTotalPrice(orgOrderItem.getTotalPrice().add(orderItem.getTotalPrice()));
                        orgOrderItem.setTotalVariance(orgOrderItem.getTotalVariance().add(orderItem.getTotalVariance()), orgOrderItem.getCostVarianceAccount());
					}
				}

				//use the address of the shipment
				if(shipItemId > 0) {
					ShipItem shipItemFpo = getShipItemRepository().findById(shipItemId);
					ShipFPO shipFpo = getShipRepository().findById(shipItemFpo.getShipId());
					order.setShipToAddress(LogicAddress.buildShippingAddress(shipFpo));
				}

				boolean isForCredit = false;
				Money total;

				// A negative total becomes a credit memo, as does a zero total with more credit
				// lines than normal lines. Otherwise the order is a sales receipt if
				// isSalesReceipt accepts it (which also attaches the payment), else an invoice.
				total = order.getTotal(getAccountingModule());
				if(total.isZero()) {
					isForCredit = isForCreditReturn(order);
				}

				// The sign here matters.  Negative is Credit Memo, Positive is Invoice/Sales Receipt
				if(total.isNegative() || isForCredit) {
					order.setTransactionID(AcctTransConst.ACCT_TRAN_CREDIT_MEMO.getId());
					refundList.add(order);
				}
				else if(isSalesReceipt(order, soFpo)) {
					//If this is a point of sale order and this system property is true add all this to the customerOrderMap, which will group the orders
					if(soFpo.getTypeId() == SOTypeConst.POINT_OF_SALE.getId() && SystemPropertyConst.ACCOUNTING_BATCH_POS_RECEIPTS.getBoolean()) {
						order.setTransactionID(AcctTransConst.ACCT_TRAN_SALES_RECEIPT.getId());
						int customerId = order.getCustomerFPO().getId();
						customerOrderMap.putIfAbsent(customerId, new ArrayList<>());
						customerOrderMap.get(customerId).add(order);
					}
					//Otherwise we can just add it to the normal list
					else {
						order.setTransactionID(AcctTransConst.ACCT_TRAN_SALES_RECEIPT.getId());
						salesReceiptList.add(order);
					}
				}
				else {
					order.setTransactionID(AcctTransConst.ACCT_TRAN_INVOICE.getId());
					invoiceList.add(order);
				}
			}
			return true;
		}
		catch(FbiException | ExceptionMainFree e) {
			LOGGER.log(Level.ERROR, e.getMessage(), e);
			AccountingModule.appendErrorMessage(e.getMessage());
			return false;
		}
	}

	/**
	 * Builds an Order (without items) out of a sales order.
	 *
	 * @param soFpo
	 * @return
	 */
	private Order soToOrder(SalesOrderFPO soFpo, String refNumber) {
		Order order = new Order();

		order.setId(soFpo.getId(), OrderTypeConst.SO.getId());
		if(!Util.isEmpty(refNumber)) {
			order.setRefNumber(refNumber);
		}
		else {
			order.setRefNumber(soFpo.getNum());
		}
		StringBuilder description = new StringBuilder();
		description.append("FB: SO# - ").append(soFpo.getNum()).append(".");
		if(SystemPropertyConst.ACCOUNTING_NOTES_IN_MEMO_FIELD.getBoolean() && !Util.isEmpty(soFpo.getNote())) {
			description.append("  ").append(soFpo.getNote());
		}
		order.setMemo(description.toString());
		order.setNum(soFpo.getNum());

		// Set the outer address
		Address billToAddress = new Address();
		billToAddress.setName(soFpo.getBillToName());
		billToAddress.setStreet(soFpo.getBillToAddress());
		billToAddress.setCity(soFpo.getBillToCity());
		billToAddress.setState(getLogicAddress().getState(soFpo.getBillToStateId()));
		billToAddress.setZip(soFpo.getBillToZip());
		billToAddress.setCountry(getLogicAddress().getCountry(soFpo.getBillToCountryId()));
		order.setBillToAddress(billToAddress);

		// Set the ship to address
		order.setShipToAddress(LogicAddress.buildShippingAddress(soFpo));

		// attributes from customer
		if(CurrencyModule.isMultiCurrency() && !AccountingModule.isAu()) {
			order.setCurrencyRate(soFpo.getCurrencyRate());
			order.setCurrencyId(soFpo.getCurrencyId());
		}
		order.setCarrier(findCarrierName(soFpo.getCarrierId()));
		// The FOB point name is cut to FOB_POINT_NAME_LENGTH (13) characters.
		order.setFOBPoint(Util.trimString(SetupModule.getFobPoint(soFpo.getFobPointId()).getName(), FOB_POINT_NAME_LENGTH));

		int paymentTermsId = soFpo.getPaymentTermsId();
		String paymentTermsName = getPaymentTermsName(paymentTermsId);
		order.setPaymentTerms(paymentTermsName, getPaymentTermsRepository().findById(paymentTermsId));
		order.setCustomerPONumber(soFpo.getCustomerPO());
		AsAccountFPO asAccountFpo = getAsAccountRepository().findById(SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getInt());
		order.setAccountsReceivable(asAccountFpo);
		int accountsPayableId = SystemPropertyConst.ACCOUNT_PAYABLE_ID.getInt();
		order.setAccountsPayable(getAsAccountRepository().findById(accountsPayableId));
		order.setTrackingSalesTax(AccountingModule.trackingSalesTax);
		order.setSalesTaxRate(soFpo.getTaxRate());

		// Make sure we set a default tax rate for non-international
		int soTaxRateId = soFpo.getTaxRateId();
		if(!AccountingModule.isAu() && soTaxRateId <= 0) {
			soFpo.setTaxRateId(1);
		}
		if(soTaxRateId != 0) {
			TaxRateFPO taxRateFpo = getTaxRateRepository().findById(soTaxRateId);
			order.setSalesTaxRef(taxRateFpo.getName());
			int vendorId = taxRateFpo.getVendorId();
			VendorFPO vendorFpo = new VendorFPO();
			if(vendorId > 0) {
				vendorFpo = getVendorRepository().findById(vendorId);
			}
			order.setSalesTaxAgency(vendorFpo.getName());
		}

		order.setQbClass(getQbClassRepository().getFullQBClassName(soFpo.getQbClassId()));

		// The customer sales tax ref depends on the edition. AU uses the code of the order's tax
		// rate, or null when the SO has none. Other editions use the non-taxable code for
		// tax-exempt customers and the taxable code otherwise.
		CustomerFPO customerFpo = getCustomerRepository().findById(soFpo.getCustomerId());
		// Sales Tax Codes cannot be used for Non-Taxable customers.
		// This is not a problem with International Edition.
		if(AccountingModule.isAu()) {
			//Now we are getting the tax code from the order's default tax rate code.
			int taxRateId = soFpo.getTaxRateId();
			if(taxRateId != 0) {
				TaxRateFPO taxRate = getTaxRateRepository().findById(taxRateId);
				order.setCustomerSalesTaxRef(taxRate.getCode());
			}
			else {
				order.setCustomerSalesTaxRef(null);
			}
		}
		else if(customerFpo.isTaxExempt()) {
			order.setCustomerSalesTaxRef(AccountingModule.nonTaxableSalesTaxCodeRef);
		}
		else {
			order.setCustomerSalesTaxRef(AccountingModule.taxableSalesTaxCodeRef);
		}

		order.setCustomerAddress(getAddressRepository().getDefaultForAccountId(customerFpo.getAccountId()));
		order.setCustomerFPO(customerFpo);

		//sales rep
		if(!Util.isEmpty(soFpo.getSalesman())) {
			order.setSalesRep(soFpo.getSalesman());
			SysUserFPO sysUserFpo = getSysUserRepository().findByUsername(soFpo.getSalesman());
			if (sysUserFpo != null) {
				order.setSalesRepSysUser(sysUserFpo);
				order.setSalesRepInitials(sysUserFpo.getInitials());
			}
		}
		return order;
	}

	/**
	 * For each invoice, collects the SO's payments that have a posted date on their post row.
	 */
	private List<POSTransactionFPO> getExportedPaymentsToTieToInvoices(List<IOrder> invoices) {
		List<POSTransactionFPO> paymentsReturn = new ArrayList<>();

		for(IOrder invoice : invoices) {
			int soID = invoice.getId();
			List<POSTransactionFPO> payments = getPOSTransactionRepository().findAllBySOId(soID);

			if(payments != null) {
				for(POSTransactionFPO payment : payments) {
					if(hasBeenExported(payment)) {
						paymentsReturn.add(payment);
					}
				}
			}
		}
		return paymentsReturn;
	}

	/**
	 * Looks up the post rows of type 40 for the payment. When there is more than one, the last row
	 * in the list decides the result.
	 */
	private boolean hasBeenExported(POSTransactionFPO payment) {
		boolean returnme = false;
		List<PostFPO> posting = getPostRepository().findAllByTypeIdAndRefId(40, payment.getId());
		if(posting.size() > 1) {
			LOGGER.log(Level.DEBUG, "Why are we getting a payment into the PostTable twice?");
		}
		for(PostFPO myPost : posting) {
			returnme = myPost.getDatePosted() != null;
		}
		return returnme;
	}

	/**
	 * Every order gets an updateOrderRecord call, even after a failed create. For an order not
	 * marked posted, updateOrderRecord returns true without writing anything.
	 */
	private boolean handleVendorCredits(Collection<IOrder> orders, StringBuilder errorMessages) {
		boolean retValue = true;
		for(IOrder order : orders) {
			if(!AccountingModule.qbDriver.createVendorCredit(order)) {
				errorMessages.append(AccountingModule.qbDriver.getErrorMessage());
				retValue = false;
			}
			if(updateOrderRecord((Order) order)) {
				ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.VENDOR_CREDITS);
			}
		}
		ImportExportCounter.setDone(ImportExportCounter.ExportType.VENDOR_CREDITS);

		return retValue;
	}

	private boolean handleBills(Collection<IOrder> orders, StringBuilder errorMessages) {
		boolean retValue = true;
		for(IOrder order : orders) {
			if(!AccountingModule.qbDriver.createBill(order)) {
				errorMessages.append(AccountingModule.qbDriver.getErrorMessage());
				retValue = false;
			}
			if(updateOrderRecord((Order) order)) {
				ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.BILLS);
			}
		}
		ImportExportCounter.setDone(ImportExportCounter.ExportType.BILLS);

		return retValue;
	}

	/**
	 * Unlike the other handlers, the record is updated and the counter increased only after a
	 * successful create.
	 */
	private boolean handleInvoices(Collection<IOrder> invoices, List<POSTransactionFPO> payments, StringBuilder errorMessages) {
		boolean retValue = true;

		//Now get the postings for payments
		List<PostFPO> postings = getPostings(payments);
		for(IOrder invoice : invoices) {
			if(!AccountingModule.qbExport.createInvoice(invoice, payments, postings)) {
				errorMessages.append(AccountingModule.qbDriver.getErrorMessage());
				retValue = false;
			}
			else {
				if(updateOrderRecord((Order) invoice)) {
					ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.INVOICES);
				}
			}
		}
		ImportExportCounter.setDone(ImportExportCounter.ExportType.INVOICES);

		return retValue;
	}

	private boolean handleSalesReceipts(Collection<IOrder> orders, HashMap<Integer, ArrayList<Order>> customerOrders, StringBuilder errorMessages) {
		boolean retValue = true;
		for(IOrder order : orders) {
			if(!AccountingModule.qbExport.createSalesReceipt(order, false)) {
				errorMessages.append(AccountingModule.qbDriver.getErrorMessage());
				retValue = false;
			}
			if(updateOrderRecord((Order) order)) {
				ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.SALES_RECEIPTS);
			}
		}

		//Go through the grouped catalog sales
		for(ArrayList<Order> custOrders : customerOrders.values()) {
			//break these up by tax code
			HashMap<String, ArrayList<Order>> ordersGroupedBySalesTax = new HashMap<>();
			for(Order order : custOrders) {
				String salesTaxRef = order.getSalesTaxRef();
				ordersGroupedBySalesTax.putIfAbsent(salesTaxRef, new ArrayList<>());
				ordersGroupedBySalesTax.get(salesTaxRef).add(order);
			}

			for(List<Order> batchOrders : ordersGroupedBySalesTax.values()) {
				Date minDate = null;
				Date maxDate = null;
				//keep track of which ones we need to "mark" as posted
				List<Order> toMarkPosted = new ArrayList<>();

				Order batchOrder = null;
				for(Order order : batchOrders) {
					//Use the first one to be the batch order object
					if(batchOrder == null) {
						batchOrder = order;
						//Include a line to group the items, with a zero quantity value to keep it from messing up the calculations in Quickbooks
						//Need to insert it at the 0 position so everything is kept together
						OrderItem subTotal = new OrderItem("Begin FB: SO# - " + order.getRefNumber() + ".", Quantity.quantityZero, Money.moneyZero, false, -1, Money.moneyZero, null, null);
						batchOrder.getItemList().add(0, subTotal);

						//reset the values back to nothing
						batchOrder.setCarrier("");
						batchOrder.setQbClass(null);
						batchOrder.setFOBPoint("");
						batchOrder.setSalesRepInitials("");
						batchOrder.setSalesRep("");
						batchOrder.setSalesRepSysUser(null);
						//multiple receipt numbers aren't used as the ref number of the batched Sales Receipt
						batchOrder.setRefNumber("");

						//the addresses need to be blank
						batchOrder.setBillToAddress(new Address());

						//Set the min/max dates
						minDate = order.getDate();
						maxDate = order.getDate();
					}
					else {
						//Begin Order
						batchOrder.add(new OrderItem("Begin FB: SO# - " + order.getRefNumber() + ".", Quantity.quantityZero, Money.moneyZero, false, -1, Money.moneyZero, null, null));

						for(IOrderItem item : order.getItemList()) {
							batchOrder.add(item);
						}

						//for our batch set the dates
						if(order.getDate().before(minDate)) {
							minDate = order.getDate();
						}
						else if(order.getDate().after(maxDate)) {
							maxDate = order.getDate();
						}
						toMarkPosted.add(order);
					}

					// Every order is closed by a zero-value subtotal line carrying its memo,
					// followed by a blank line with quantity -1.
					OrderItem subTotal = new OrderItem("End " + order.getMemo(), Quantity.quantityZero, Money.moneyZero, false, -1, Money.moneyZero, null, null);
					//sub total
					subTotal.setOrderItemType(1);
					batchOrder.add(subTotal);
					OrderItem blankItem = new OrderItem("Skip me I'm blank", new Quantity(-1L), Money.moneyZero, false, -1, Money.moneyZero, null, null);
					batchOrder.add(blankItem);
				}
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

				// The batch memo shows the date range and order count, and the receipt is dated
				// with the latest order date.
				if(minDate != null && maxDate != null) {
					batchOrder.setMemo("Checkout batch: " + dateFormat.format(minDate) + " - " + dateFormat.format(maxDate) + " (" + batchOrders.size() + ")");
					batchOrder.setDate(maxDate);
				}

				if(!AccountingModule.qbExport.createSalesReceipt(batchOrder, true)) {
					errorMessages.append(AccountingModule.qbDriver.getErrorMessage());
					retValue = false;
				}
				else {
					// The orders merged into the batch are marked posted and take the batch's ref
					// number. Their rows are updated here only when the batch receipt was created.
					for(Order order : toMarkPosted) {
						order.setPosted(true);
						if(batchOrder != null) {
							order.setRefNumber(batchOrder.getRefNumber());
						}
						updateOrderRecord(order);
					}
				}
				if(updateOrderRecord(batchOrder)) {
					ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.SALES_RECEIPTS);
				}
			}
		}
		ImportExportCounter.setDone(ImportExportCounter.ExportType.SALES_RECEIPTS);

		return retValue;
	}

	private boolean handleCreditMemos(Collection<IOrder> orders, StringBuilder errorMessages) {
		boolean retValue = true;
		for(IOrder order : orders) {
			if(!AccountingModule.qbExport.createCreditMemo(order)) {
				errorMessages.append(AccountingModule.qbDriver.getErrorMessage());
				retValue = false;
			}
			if(updateOrderRecord((Order) order)) {
				ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.REFUNDS);
			}
		}
		ImportExportCounter.setDone(ImportExportCounter.ExportType.REFUNDS);
		return retValue;
	}

	/**
	 * Need to attach the associated Posting rows given there is a payment.  Looks up from the POSTransaction
	 * and finds the associated PostFPO
	 */
	private List<PostFPO> getPostings(List<POSTransactionFPO> payments) {
		List<PostFPO> postFPOList = new ArrayList<>();
		for(POSTransactionFPO payment : payments) {
			List<PostFPO> postings = getPostRepository().findAllByTypeIdAndRefId(40, payment.getId());
			if(postings.size() == 1) {
				postFPOList.add(postings.get(0));
			}
		}

		return postFPOList;
	}


	/**
	 * @return true if the record was successfully updated in accounting and in FB
	 */
	private boolean updateOrderRecord(Order order) {
		if(!order.isPosted()) {
			return true;
		}

		Date date = new Date();
		try {
			if(order.getPostPoFPO() != null) {
				//if we have a PO we don't need to check the other options
				PostPOFPO postPoFpo = order.getPostPoFPO();
				postPoFpo.setDatePosted(date);
				postPoFpo.setExtTxnHash(order.getEditSequence());
				postPoFpo.setExtTxnId(order.getTxnID());
				postPoFpo.setExtTxnNumber(order.getTxnNumber());
				postPoFpo.setJournalPosted(true);
				postPoFpo.setStatusId(PostOrderStatusConst.BILL.getId());
				getPostPoRepository().save(postPoFpo);
			} else if(order.getPostSoFPO() != null) {
				PostSOFPO postSoFpo = order.getPostSoFPO();
				postSoFpo.setDatePosted(date);
				postSoFpo.setExtRefNumber(order.getRefNumber());
				postSoFpo.setExtTxnHash(order.getEditSequence());
				postSoFpo.setExtTxnId(order.getTxnID());
				postSoFpo.setExtTxnNumber(order.getTxnNumber());
				postSoFpo.setJournalPosted(true);
				postSoFpo.setStatusId(PostOrderStatusConst.INVOICE.getId());
				getPostSoRepository().save(postSoFpo);
			}

			for(IOrderItem orderItem : order.getItemList()) {
				if(orderItem.getPostSoItemFPO() != null) {
					PostSOItemFPO orgPostSoItemFpo = orderItem.getPostSoItemFPO();
					// The first part will give us a key to group them accordingly, but since we support sending exploded assemblies we need the orderItem tied to all of the associated PostSOItemFPO
					List<PostSOItemFPO> allPostSoItemList = getPostSoItemRepository().findAllByPostSoIdAndSoItemId(orgPostSoItemFpo.getPostSOId(), orgPostSoItemFpo.getSoItemId());
					for(PostSOItemFPO postSoItem : allPostSoItemList) {
						postSoItem.setExtTxnLineId(orderItem.getTxnLineID());
						postSoItem.setExtTxnId(orderItem.getTxnID());
						postSoItem.setExtTxnHash(orderItem.getEditSequence());
						postSoItem.setExtRefNumber(orderItem.getRefNumber());
						getPostSoItemRepository().save(postSoItem);
					}
				} else if(orderItem.getPostPoItemFPO() != null) {
					PostPoItemFPO postPoItemFpo = orderItem.getPostPoItemFPO();
					postPoItemFpo.setExtTxnLineId(orderItem.getTxnLineID());
					postPoItemFpo.setExtRefNumber(orderItem.getRefNumber());
					postPoItemFpo.setExtTxnId(orderItem.getTxnID());
					postPoItemFpo.setExtTxnHash(orderItem.getEditSequence());
					getPostPoItemRepository().save(postPoItemFpo);
				}
			}

			// An attached payment must carry its post row. Without one an exception is thrown, and
			// the whole update is rolled back.
			if(order.getPayment() != null) {
				PostFPO postFpo = ((Payment) order.getPayment()).getPostFPO();
				if(postFpo == null) {
					throw new FbiException(FbiMessage.UNKNOWN, "Should have been a postFPO associate with this payment.");
				}
				postFpo.setStatusId(PostStatusConst.POSTED.getId());
				postFpo.setDatePosted(date);
				postFpo.setPostedTotalCost(postFpo.getAmount());
				postFpo.setRefNumber(order.getRefNumber());
				postFpo.setTxnId(order.getTxnID());
				postFpo.setEditSequence(order.getEditSequence());
				getPostRepository().save(postFpo);
			}
			getTransactionRepository().commit();
		}
		catch(Exception e) {
			LOGGER.log(Level.ERROR, e.getMessage(), e);
			StringBuilder errorMessage = new StringBuilder("updatePostRecords:  ").append(e.getMessage());
			getTransactionRepository().rollback();
			LOGGER.log(Level.ERROR, errorMessage.toString(), e);
			AccountingModule.appendErrorMessage(errorMessage.toString());
			return false;
		}

		return order.isPosted();
	}

	/**
	 * Amount discounts are looked up by name (the product number), percentage discounts by their
	 * adjustment id. Neither found is an error that names the SO.
	 */
	private void setDiscountAccounts(SalesOrderFPO soFpo, SalesOrderItemFPO orderItemFpo, OrderItem orderItem) throws FbiException {
		//Right now we don't allow a discount to be added with the same name so only things in the
		//constant table can exist twice.
		//for now we allow someone to put a discount line item into the SO that is also in the constant table.
		DiscountFPO discount = null;
		if(orderItemFpo.getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
			discount = getDiscountRepository().findByName(orderItemFpo.getProductNum());
		}
		else if(orderItemFpo.getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) {
			discount = getDiscountRepository().findById(orderItemFpo.getItemAdjustId());
		}

		if(discount == null) {
			throw new FbiException(FbiMessage.GENERAL, "SO #" + soFpo.getNum() + " has a discount (" + orderItemFpo.getProductNum() + ") which does not exist.");
		}

		//try to get the account values
		AsAccountFPO incomeAccount = getAsAccount(discount.getIncomeAsAccountId(), SystemPropertyConst.ACCOUNT_DISCOUNT_INCOME_ID.getName(), "");
		orderItem.setIncomeAsAccount(incomeAccount);
		AsAccountFPO expenseAccount = getAsAccount(discount.getExpenseAsAccountId(), SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName(), "");
		orderItem.setExpenseAccount(expenseAccount);
	}

	/**
	 * Yikes.  If we have more returns then we have to consider it as a credit memo.
	 *
	 * @param order
	 * @return
	 */
	private boolean isForCreditReturn(Order order) {
		int numOfReturns = 0;
		int numOfNormals = 0;
		for(IOrderItem orderItem : order.getItemList()) {
			//credit
			if(orderItem.getOrderItemType() == 4) {
				numOfReturns++;
			//drop ship or normal item
			} else if (orderItem.getOrderItemType() == 7 || orderItem.getOrderItemType() == 0){
				numOfNormals++;
			}
		}
		return numOfReturns > numOfNormals;
	}

	/**
	 * Checks whether the order can be exported as a sales receipt and if so attaches the payment to it.
	 *
	 * @param order
	 * @param soFpo
	 * @return
	 */
	protected boolean isSalesReceipt(Order order, SalesOrderFPO soFpo) {
		//It can only be a sales receipt when there is exactly one payment.
		List<PostFPO> postItemList = getPostRepository().findAllPaymentsForSoId(soFpo.getId(), PostStatusConst.ENTERED);
		if(postItemList.size() != 1) {
			return false;
		}

		PostFPO postFpo = postItemList.get(0);
		POSTransactionFPO posTransactionFpo = getPOSTransactionRepository().findById(postFpo.getRefId());
		SO so = loadSO(order.getId());
		Money orderTotal;
		if(CurrencyModule.isMultiCurrency() && so.getSoFpo().getCurrencyId() > 0 && !AccountingModule.isAu()) {
			orderTotal = so.getTotalCurrencyPrice();
			orderTotal = orderTotal.multiply(so.getSoFpo().getCurrencyRate()).round();
		}
		else {
			orderTotal = so.getTotalPrice();
		}
		Money paymentAmount = posTransactionFpo.getAmount().round();

		return isSalesReceiptOrderCheck(order, soFpo, postFpo, posTransactionFpo, orderTotal, paymentAmount);
	}

	protected boolean isSalesReceiptOrderCheck(Order order, SalesOrderFPO soFpo, PostFPO postFpo, POSTransactionFPO posTransactionFpo, Money orderTotal, Money paymentAmount) {
		Money orderObjectTotal;
		if(CurrencyModule.isMultiCurrency() && !AccountingModule.isAu() && soFpo.getCurrencyId() > 0) {
			orderObjectTotal = order.getCurrencyTotal(getAccountingModule());
		}
		else {
			orderObjectTotal = order.getTotal(getAccountingModule());
		}

		//Only when everything adds up to the total and the order is fulfilled.
		if(paymentAmount.equals(orderTotal) && paymentAmount.equals(orderObjectTotal) && soFpo.getStatusId() == SOStatusConst.FULFILLED.getId()) {
			// Side effect: on a match the payment is attached to the order, and updateOrderRecord
			// later marks its post row posted.
			Payment payment = createPaymentFromPos(posTransactionFpo, soFpo, order.getTotal(getAccountingModule()), postFpo);
			order.setPayment(payment);
			return true;
		}
		return false;
	}

	/**
	 * Returns null for any setting not listed, so the matching "other" field is sent empty.
	 */
	private String getOtherValue(QbOtherValueConst otherConst, IOrderItem orderItem, String description) {
		switch(otherConst) {
			case NUMBER:
				return orderItem.getName();
			case DESCRIPTION:
				return description;
			case UOM_FULL_NAME:
				return orderItem.getUOMName();
			case UOM_ABBREVIATION:
				return orderItem.getUOMCode();
			default:
				return null;
		}
	}

	/**
	 * Queries for all of the post table rows where the type is PAYMENT and exports them.
	 */
	protected boolean exportPayments() {
		if(!getAccountingModule().connectToQuickBooks()) {
			return false;
		}

		List<PostFPO> postItems = getPostRepository().findAllPaymentsForExport();
		if(postItems.isEmpty()) {
			return true;
		}

		List<Payment> paymentList = new ArrayList<>();
		for(PostFPO postFPO : postItems) {
			POSTransactionFPO posTransactionFpo = getPOSTransactionRepository().findById(postFPO.getRefId());
			if(posTransactionFpo == null) {
				getPostRepository().delete(postFPO);
				getTransactionRepository().commit();
				continue;
			}

			SalesOrderFPO soFpo = getSoRepository().findById(postFPO.getOrderId());
			//Allow the ability to send payment before fulfilled status?
			if(SystemPropertyConst.ACCOUNTING_SEND_PAYMENT_ON_FULFILLED.getBoolean() && soFpo.getStatusId() < SOStatusConst.FULFILLED.getId()) {
				continue;
			}

			SO so = loadSO(postFPO.getOrderId());
			so.setEveModule(getAccountingModule());
			Money orderTotal = so.getTotalPrice();
			Payment payment = createPaymentFromPos(posTransactionFpo, soFpo, orderTotal, postFPO);
			paymentList.add(payment);
		}

		ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.PAYMENTS, paymentList.size());
		boolean retValue = true;
		Date date = new Date();
		for(Payment payment : paymentList) {
			// A failed create still commits, and the row is marked posted only when the payment
			// reports itself posted.
			if(!AccountingModule.qbExport.createPayment(payment)) {
				AccountingModule.appendErrorMessage(AccountingModule.qbDriver.getErrorMessage());
				retValue = false;
			}
			if(payment.isPosted()) {
				PostFPO postFpo = payment.getPostFPO();
				postFpo.setStatusId(PostStatusConst.POSTED.getId());
				postFpo.setDatePosted(date);
				postFpo.setPostedTotalCost(postFpo.getAmount());
				getPostRepository().save(postFpo);
				ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.PAYMENTS);
			}
			getTransactionRepository().commit();
		}
		return retValue;
	}

	/**
	 * Builds a Payment out of the POSTransactionFPO, the sales order and its post row.
	 *
	 * @param postFpo
	 */
	protected Payment createPaymentFromPos(POSTransactionFPO posTransactionFpo, SalesOrderFPO soFpo, Money orderTotal, PostFPO postFpo) {
		Payment payment = new Payment();
		payment.setPostFPO(postFpo);

		payment.setExchangeRate(posTransactionFpo.getCurrencyRate());
		payment.setAmount(posTransactionFpo.getAmount());
		payment.setOrderTotal(orderTotal);
		payment.setDate(posTransactionFpo.getDateTime());

		Address address = new Address();
		payment.setCustomerFPO(getCustomerRepository().findById(soFpo.getCustomerId()));
		address.setName(soFpo.getBillToName());
		address.setStreet(soFpo.getBillToAddress());
		address.setCity(soFpo.getBillToCity());
		address.setState(getLogicAddress().getState(soFpo.getBillToStateId()));
		address.setZip(soFpo.getBillToZip());
		address.setCountry(getLogicAddress().getCountry(soFpo.getBillToCountryId()));
		payment.setCustomerAddress(address);

		String memo = "FB: SO# - " + soFpo.getNum() + ".  " + soFpo.getNote();
		payment.setMemo(memo);
		int paymentMethodId = posTransactionFpo.getPaymentMethodId();
		PaymentMethod paymentMethod = getLogicPayment().getPaymentMethod(paymentMethodId);
		payment.setPaymentMethod(paymentMethod.getName());
		payment.setPaymentMethodID(paymentMethodId);
		// Check info has two forms: "type - number" or just the number. "Check - 1042" gives 1042.
		// With more than one " - ", only the second piece is used.
		if(PaymentTypeConst.isCheck(paymentMethod.getTypeId())) {
			//There are two variations.  Either a value with a space and a hyphen or just the info value for a check.
			String checkNumber = posTransactionFpo.getInfo();
			String[] values = posTransactionFpo.getInfo().split(" - ");
			if(values.length > 1) {
				checkNumber = values[1];
			}
			payment.setCheckNumber(checkNumber);
		}

		int depositToId;
		// Deposit account id 0 sends the payment to the undeposited funds account from the system
		// properties.
		if(posTransactionFpo.getDepositToAccountId() == 0) {
			//no deposit account so use the undeposited funds account
			depositToId = SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getInt();
		}
		else {
			depositToId = posTransactionFpo.getDepositToAccountId();
		}
		payment.setDepositToAccount(getAsAccountRepository().findById(depositToId));

		//Need to be observant on this part.  This is required for sales receipts!
		int accountReceivableId = SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getInt();
		payment.setAccountsReceivable(getAsAccountRepository().findById(accountReceivableId));
		payment.setQbClass(getQbClassRepository().getFullQBClassName(soFpo.getQbClassId()));

		//tie the ExtTxnID of the posted SO
		PostSOFPO postSoFpo = getPostSoRepository().findPostedBySOId(soFpo.getId());
		if(postSoFpo != null) {
			payment.setExtTxnID(postSoFpo.getExtTxnId());
		}

		return payment;
	}

	protected SO loadSO(int orderId) {
		return SO.loadSO(orderId, getAccountingModule());
	}

	/**
	 * Adds the difference between the new total cost and the posted total cost to the QuickBooks
	 * journal entry of the item, then stores the new posted total cost.
	 */
	private void updatePostedSoItemJournalEntries(PostSOItemFPO postSoItem, Money totalCost) {
		String txnID = postSoItem.getExtTxnId();
		if(txnID != null && txnID.length() > 0) {
			String txnHash = postSoItem.getExtTxnHash();
			String txnLineID = postSoItem.getExtTxnLineId();
			// Only the change is sent: with 100 posted and 120 now, the entry is edited by +20.
			// The new total is saved even when there is no transaction id or the edit fails, so
			// that difference is not sent again.
			Money diff = totalCost.subtract(postSoItem.getPostedTotalCost());
			if(!AccountingModule.qbExport.editJournalEntry(txnID, txnHash, txnLineID, diff, true)) {
				LOGGER.log(Level.WARN, AccountingModule.qbDriver.getErrorMessage());
			}
		}
		postSoItem.setPostedTotalCost(totalCost);
		getPostSoItemRepository().save(postSoItem);
		getTransactionRepository().commit();
		ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.RECONCILED_SHIP_ITEMS);
	}

	/**
	 * First thing needing done is to get the list.  Next we loop through all of them
	 * and try to create journal entries.  This gets associated back to the table.
	 */
	private boolean exportAdjustments() {
		if(!getAccountingModule().connectToQuickBooks()) {
			return false;
		}

		//first we need to go through the PostFPO.
		List<PostFPO> postItemList = getPostRepository().findAllForExport(50, PostStatusConst.ENTERED);
		if(Util.isEmpty(postItemList)) {
			return true;
		}
		int defaultInventoryAssetAccountId = SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getInt();
		Date datePosted = new Date();
		StringBuilder errorMessages = new StringBuilder();

		ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.INVENTORY_ADJUSTMENTS, postItemList.size());
		for(PostFPO postFpo : postItemList) {
			PartFPO partFpo = getPartRepository().findById(postFpo.getRefId());
			if(partFpo == null) {
				errorMessages.append("Part id not found: ").append(postFpo.getRefId()).append("\n");
				continue;
			}

			// Only inventory parts get this far in the loop.
			if(partFpo.getTypeId() != PartTypeConst.INVENTORY.getId()) {
				errorMessages.append("A non-inventory type part is trying to have the inventory asset account adjusted. PartID = ").append(partFpo.getId()).append("\n");
				continue;
			}

			if(postFpo.getTxnId().length() > 0) {
				JournalEntry journalEntry = AccountingModule.qbDriver.getJournalEntry(postFpo.getTxnId());
				if(journalEntry != null) {
					//Change only the difference.  the diff amount can be positive or negative here.
					Money diff = postFpo.getAmount().subtract(journalEntry.getDebitLine().getAmount());
					if(!AccountingModule.qbExport.editJournalEntry(postFpo.getTxnId(), postFpo.getEditSequence(), postFpo.getTxnLineId(), diff, true)) {
						//this should never happen.. but just in case.
						LOGGER.log(Level.ERROR, "Editing an existing journal entry failed.  This should never happen.");
					}

					//get the latest version of the Txn out and mark the sequence and whatnots.
					journalEntry = AccountingModule.qbDriver.getJournalEntry(postFpo.getTxnId());

					//mark as posted
					postFpo.setStatusId(PostStatusConst.POSTED.getId());
					postFpo.setDatePosted(datePosted);
					postFpo.setPostedTotalCost(postFpo.getAmount());
					postFpo.setTxnId(journalEntry.getExtTxnID());
					postFpo.setEditSequence(journalEntry.getExtTxnHash());
					postFpo.setRefNumber(journalEntry.getExtRefNumber());
					getPostRepository().save(postFpo);
					getTransactionRepository().commit();

					ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.INVENTORY_ADJUSTMENTS);
					continue;
				}
			}

			StringBuilder memo = new StringBuilder();
			int inventoryAssetAccountId;
			int adjustAccountId;
			//Get the proper adjustment account defined cuz all of the values are without reference to the part.
			switch(postFpo.getRefItemId()) {
				case 1:
					//InitStockCount
					memo.append("FB: ").append("Initial inventory count for part # ");
					adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
					break;
				case 2:
					//ScrapPartFromInv
					memo.append("FB: ").append("Scrapping inventory part # ");
					adjustAccountId = getAdjustmentAccountId(partFpo.getScrapAccountId(), SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getName());
					break;
				case 3:
					//CycleCount
					memo.append("FB: ").append("Cycle count adjustment for part # ");
					adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
					break;
				case 4:
					//Manufacturing/Repair
					memo.append("FB: ").append("Inventory adjustment when mfg/repairing/disassembling part # ");
					adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
					break;
				case 5:
					//COGS adjustment, depends on the costing method
					if(CostManager.getCostingMethod() == CostingMethodConst.CM_AVG) {
						memo.append("FB: ").append("COGS adjustment for part # ");
						adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
					}
					else if(CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) {
						memo.append("FB: ").append("Standard Cost adjustment for part # ");
						adjustAccountId = getAdjustmentAccountId(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName());
					}
					else {
						errorMessages.append("Invalid COGS change because of the accounting type.\n");
						continue;
					}
					break;
				//Standard Costs adjustment for part #
				case 6:
					memo.append("FB: ").append("Standard Cost adjustment for part # ");
					adjustAccountId = getAdjustmentAccountId(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName());
					break;
				default:
					errorMessages.append("An invalid adjustment type is being specified.\n");
					continue;
			}
			memo.append(partFpo.getNum()).append(" - ").append(partFpo.getDescription());
			StringBuilder qtyString = new StringBuilder(postFpo.getQuantity().abs().toString());
			// A negative quantity is shown in parentheses: -3 is written as "(3)".
			if(postFpo.getQuantity().isNegative()) {
				qtyString.insert(0, "(").append(")");
			}
			memo.append(" - Qty ").append(qtyString).append(" ").append(UOMModule.getUOM(partFpo.getUomId()).getCode());

			//Part Inventory Asset Accounts
			inventoryAssetAccountId = partFpo.getInventoryAccountId();
			// Inventory account id 0 falls back to the default inventory asset account.
			if(inventoryAssetAccountId == 0) {
				inventoryAssetAccountId = defaultInventoryAssetAccountId;
			}

			//For a non-inventory part on Manufacturing/Repair the inventory and adjust account are swapped
			if (partFpo.getTypeId() != PartTypeConst.INVENTORY.getId() && postFpo.getRefItemId() == 4) {
				int swap = inventoryAssetAccountId;
				inventoryAssetAccountId = adjustAccountId;
				adjustAccountId = swap;
			}

			//include the customer with the journal entry
			CustomerFPO customer = null;
			if(postFpo.getCustomerId() > 0) {
				customer = getCustomerRepository().findById(postFpo.getCustomerId());
			}

			IOrderItem orderItem = new OrderItem();
			if(!AccountingModule.qbDriver.adjustInventory(postFpo.getRefItemId(), postFpo.getAmount(), memo.toString(), postFpo.getDateCreated(), getAsAccountRepository().findById(inventoryAssetAccountId), getAsAccountRepository().findById(adjustAccountId), getQbClassRepository().getFullQBClassName(postFpo.getOrderId()), orderItem, customer)) {
				errorMessages.append(AccountingModule.qbDriver.getErrorMessage());
			}
			else {
				//mark as posted
				postFpo.setStatusId(PostStatusConst.POSTED.getId());
				postFpo.setDatePosted(datePosted);
				postFpo.setPostedTotalCost(postFpo.getAmount());
				postFpo.setTxnId(orderItem.getTxnID());
				postFpo.setEditSequence(orderItem.getEditSequence());
				postFpo.setRefNumber(orderItem.getRefNumber());
				postFpo.setTxnLineId(orderItem.getTxnLineID());
				getPostRepository().save(postFpo);
				getTransactionRepository().commit();
				ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.INVENTORY_ADJUSTMENTS);
			}
		}

		if(!Util.isEmpty(errorMessages)) {
			AccountingModule.appendErrorMessage(errorMessages.toString());
			return false;
		}
		return true;
	}

	/**
	 * A part account id of 0 or less falls back to the JVM system property named by
	 * defaultAccount, read as an Integer. When that is missing or not a number, the result is -1.
	 */
	private int getAdjustmentAccountId(int partAccountId, String defaultAccount) {
		if(partAccountId <= 0) {
			return Integer.getInteger(defaultAccount, -1);
		}
		return partAccountId;
	}

	/**
	 * Creates the journal entries for work orders.
	 * For each work order item, we either take the Standard Cost of the part, or the cost of the object
	 */
	public boolean exportManufacturingAdjustments() {
		List<PostWOFPO> postWoList = getPostWoRepository().findAllByStatusId(PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
		if(Util.isEmpty(postWoList)) {
			return true;
		}

		// Declared outside the loop, so the finished-good account name found for one work order
		// also applies to later ones.
		String fgAccountName = null;
		ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.MANUFACTURING_ADJUSTMENTS, postWoList.size());
		for(PostWOFPO postWoFpo : postWoList) {
			Map<AsAccountFPO, Money> transactionMap = new HashMap<>();	//the total per account

			List<JournalLine> journalLineList = new ArrayList<>();
			WorkOrderFPO woFpo = getWorkOrderRepository().findById(postWoFpo.getWoId());
			String qbClassName = getQbClassRepository().getFullQBClassName(woFpo.getQbClassId());
			List<PostWOItemFPO> postWoItemList = getPostWoItemRepository().findAllByPostWoId(postWoFpo.getId());

			for(PostWOItemFPO postWoItemFpo : postWoItemList) {
				WorkOrderItemFPO woItemFpo = getWoItemRepository().findById(postWoItemFpo.getWoItemId());
				boolean isRawGood = (woItemFpo.getTypeId() == BOMItemTypeConst.RAW_GOOD.getId() || woItemFpo.getTypeId() == BOMItemTypeConst.REPAIR.getId());

				// An item already exported is only corrected. For raw goods the entry is edited by
				// the negated difference; for other items only the stored posted cost changes.
				if(!(postWoItemFpo.getExtTxnId() == null || postWoItemFpo.getExtTxnId().isEmpty())) {
					//already exported, adjust by the difference
					Money amount = woItemFpo.getCost();

					if (isRawGood) {
						amount = amount.negate();
					}
					//nothing changed
					if(postWoItemFpo.getPostedTotalCost().equals(amount)) {
						continue;
					}

					if (isRawGood) {
						Money diff = amount.subtract(postWoItemFpo.getPostedTotalCost()).negate();
						AccountingModule.qbExport.editJournalEntry(postWoItemFpo.getExtTxnId(), postWoItemFpo.getExtTxnHash(), postWoItemFpo.getExtTxnLineId(), diff, true);
					}
					postWoItemFpo.setPostedTotalCost(amount);
				}
				else {
					PartFPO partFpo = getPartRepository().findById(woItemFpo.getPartId());

					Money amount = woItemFpo.getCost();

					AsAccountFPO inventoryAccount = getDefaultAccount(partFpo, DA_INVENTORY, "PostWO");
					// Under standard costing, inventory moves at standard cost and the difference
					// goes to the variance account. A raw good costing 12 with a standard of 10
					// gives +2 variance and -10 inventory.
					if(CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) {
						//Standard Cost variance on Parts
						Money itemTotalStdCost = woItemFpo.getStandardCost();
						if(amount.compareTo(itemTotalStdCost) != 0) {
							AsAccountFPO varianceAccount = getAsAccount(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "PostWO");
							//it is possible for the difference to be positive or negative
							Money difference = amount.subtract(itemTotalStdCost);
							Money accountTotal = transactionMap.get(varianceAccount);
							if(accountTotal == null) {
								accountTotal = Money.moneyZero;
							}
							transactionMap.put(varianceAccount, accountTotal.add(difference));
						}

						if (isRawGood) {
							//a raw good comes out of inventory
							itemTotalStdCost = itemTotalStdCost.negate();
						}
						else if (fgAccountName == null) {
							fgAccountName = inventoryAccount.getName();
						}

						Money accountTotal = transactionMap.get(inventoryAccount);
						if(accountTotal == null) {
							accountTotal = Money.moneyZero;
						}
						//record that this part was posted
						postWoItemFpo.setPostedTotalCost(itemTotalStdCost);
						transactionMap.put(inventoryAccount, accountTotal.add(itemTotalStdCost));
					}
					else {
						//AVG costing
						//raw goods come out of inventory
						if (isRawGood) {
							amount = amount.negate();
						}
						//tie to the parts account
						Money accountTotal = transactionMap.get(inventoryAccount);
						if(accountTotal == null) {
							accountTotal = Money.moneyZero;
						}
						//record that this part was posted
						postWoItemFpo.setPostedTotalCost(amount);
						transactionMap.put(inventoryAccount, accountTotal.add(amount));
					}
				}
			}

			// A journal entry is made only when at least two accounts are involved. A work order
			// with one account is still marked posted, without a transaction id.
			if(transactionMap.size() > 1) {
				//create the journal lines for the accounts and values
				ManufactureOrderItemFPO moItemFpo = getManufactureOrderItemRepository().findById(woFpo.getMoItemId());
				Money amountCredit = Money.moneyZero;
				Money amountDebit = Money.moneyZero;
				JournalLine firstFinishedGoodAccount = null;	//capture the first one if we need to adjust the FG account for standard costing

				for(Map.Entry<AsAccountFPO, Money> entry : transactionMap.entrySet()) {
					JournalLine journalLineAmount = createJournalLine(postWoFpo.getPostDate(), entry.getValue(), entry.getKey());
					journalLineAmount.setMemo("FB: WO#" + woFpo.getNum() + " - " + moItemFpo.getDescription());
					journalLineAmount.setQbClass(qbClassName);

					//include if it was associated to a customer
					if(woFpo.getCustomerId() > 0) {
						CustomerFPO customer = getCustomerRepository().findById(woFpo.getCustomerId());
						Address address = UtilAddress.getDefault(getAddressRepository().findAllByAccountId(customer.getAccountId()));
						IEntity customerEntity = LogicQbdCustomer.getCustomerEntity(customer, address, AccountingModule.qbDriver.getQBCache());
						journalLineAmount.setCustomer(customerEntity);
					}

					//factor the values
					if(journalLineAmount.getAmount().isPositive()) {
						amountCredit = amountCredit.add(journalLineAmount.getAmount());
						if (firstFinishedGoodAccount == null) {
							firstFinishedGoodAccount = journalLineAmount;
						}
					}
					else {
						amountDebit = amountDebit.add(journalLineAmount.getAmount());
					}
					if (firstFinishedGoodAccount == null) {
						if (journalLineAmount.getAccount().getName().equalsIgnoreCase(fgAccountName)) {
							firstFinishedGoodAccount = journalLineAmount;
						}
					}
					//add the journal lines to the other list.
					journalLineList.add(journalLineAmount);
				}

				//If there is a difference we need to take some away from the Finished Good account.
				Money diff = amountCredit.add(amountDebit);
				if (!diff.isZero() && firstFinishedGoodAccount != null) {
					firstFinishedGoodAccount.setAmount(firstFinishedGoodAccount.getAmount().add(diff.negate()));
				}

				//at this point create the journal entries and get the txnId.
				if(!AccountingModule.qbExport.createJournalEntry(journalLineList)) {
					AccountingModule.appendErrorMessage(AccountingModule.qbDriver.getErrorMessage());
					return false;
				}
			}

			//regardless of the transaction we need to change the state of the row to marked as posted.
			postWoFpo.setStatusId(PostOrderStatusConst.JOURNAL_ENTRY.getId());
			postWoFpo.setDatePosted(Calendar.getInstance().getTime());

			// All work order items store the ids of the first journal line, not a line of their
			// own.
			if(!Util.isEmpty(journalLineList)) {
				//the QuickBooks transaction values come from the first journal line.
				JournalLine journalLine = journalLineList.get(0);
				postWoFpo.setExtTxnId(journalLine.getTxnID());
				postWoFpo.setExtTxnHash(journalLine.getEditSequence());
				postWoFpo.setExtRefNumber(journalLine.getRefNumber());

				for(PostWOItemFPO postWOItemFPO : postWoItemList) {
					postWOItemFPO.setExtTxnLineId(journalLine.getTxnLineID());
					postWOItemFPO.setExtRefNumber(journalLine.getRefNumber());
					postWOItemFPO.setExtTxnHash(journalLine.getEditSequence());
					postWOItemFPO.setExtTxnId(journalLine.getTxnID());
					getPostWoItemRepository().save(postWOItemFPO);
				}
			}

			getPostWoRepository().save(postWoFpo);
			ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MANUFACTURING_ADJUSTMENTS);
			getTransactionRepository().commit();
		}
		return true;
	}

	/**
	 * Creates a journal entry for the shipping costs of each shipment that hasn't been posted,
	 * from the shipping accrual account to the shipping expense account.
	 */
	private boolean exportShippingCosts() {
		if(!getAccountingModule().connectToQuickBooks()) {
			return false;
		}

		List<PostFPO> postItemList = getPostRepository().findAllForExportGroupBy(20, PostStatusConst.ENTERED);
		if(Util.isEmpty(postItemList)) {
			return true;
		}

		ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.SHIPPING, postItemList.size());
		int shippingExpenseAccountId = SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getInt();
		AsAccountFPO shippingExpenseAccount = getAsAccountRepository().findById(shippingExpenseAccountId);
		int shippingAccrualAccountId = SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getInt();
		AsAccountFPO shippingAccrualAccount = getAsAccountRepository().findById(shippingAccrualAccountId);

		for(PostFPO postFpo : postItemList) {
			ShipFPO shipFpo = getShipRepository().findById(postFpo.getRefId());
			if(shipFpo == null) {
				getPostRepository().delete(postFpo);
				getTransactionRepository().commit();
				ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.SHIPPING);
				continue;
			}
			String orderNum;
			String qbClass = null;

			switch(OrderTypeConst.getConstant(postFpo.getOrderTypeId())) {
				case SO:
					SalesOrderFPO soFpo = getSoRepository().findById(postFpo.getOrderId());
					orderNum = "SO# - " + soFpo.getNum();
					qbClass = getQbClassRepository().getFullQBClassName(soFpo.getQbClassId());
					break;
				case PO:
					PurchaseOrderFPO poFpo = getPoRepository().findById(postFpo.getOrderId());
					orderNum = "PO# - " + poFpo.getNum();
					qbClass = getQbClassRepository().getFullQBClassName(poFpo.getQbClassId());
					break;
				// Transfer orders get no QB class.
				case TO:
					XOFPO toFpo = getXoRepository().findById(postFpo.getOrderId());
					orderNum = "TO# - " + toFpo.getNum();
					break;
				default:
					LOGGER.log(Level.WARN, "Invalid order type: " + postFpo.getOrderTypeId());
					orderNum = "an unknown order type";
					break;
			}

			StringBuilder memo = new StringBuilder();
			memo.append("FB: ");
			memo.append("Shipping costs incurred for ");
			memo.append(orderNum).append(".");

			List<ShipCartonFPO> shipCartonList = getShipCartonRepository().findAllByShipId(postFpo.getRefId());
			for(ShipCartonFPO shipCartonFpo : shipCartonList) {
				if(!Util.isEmpty(shipCartonFpo.getTrackingNum())) {
					memo.append("\nTracking #");
					memo.append(shipCartonFpo.getTrackingNum());
				}
			}

			JournalEntry journalEntry = new JournalEntry();
			// the shipment date is what counts
			journalEntry.setDate(shipFpo.getDateShipped());
			journalEntry.setMemo("Shipping Costs");
			//Set the carrier.
			String carrier = findCarrierName(postFpo.getRefItemId());
			journalEntry.getCreditLine().setEntityRef(carrier);
			journalEntry.getCreditLine().setAccount(shippingAccrualAccount);
			journalEntry.getCreditLine().setMemo(memo.toString());
            journalEntry.getCreditLine().setQbClass(qbClass);
			journalEntry.getDebitLine().setAccount(shippingExpenseAccount);
			journalEntry.getDebitLine().setMemo(memo.toString());
            journalEntry.getDebitLine().setQbClass(qbClass);
			journalEntry.addPostFPO(postFpo);
			journalEntry.setAmount(postFpo.getAmount());
			if(!AccountingModule.qbExport.createJournalEntry(journalEntry)) {
				AccountingModule.appendErrorMessage(AccountingModule.qbDriver.getErrorMessage());
				return false;
			}

			postFpo.setTxnId(journalEntry.getExtTxnID());
			postFpo.setStatusId(PostStatusConst.POSTED.getId());
			postFpo.setDatePosted(new Date());
			postFpo.setPostedTotalCost(postFpo.getAmount());
			getPostRepository().save(postFpo);
			getTransactionRepository().commit();
			ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.SHIPPING);
		}

		return true;
	}

	/**
	 * Attempts to locate the carrier by ID, if it can't be found returns an empty string.
	 *
	 * @param id the ID of the carrier
	 * @return the name of the carrier or an empty string
	 */
	private String findCarrierName(int id) {
		if (id <= 0) {
			return "";
		}
		CarrierSearch rec = CarrierModule.getCarrier(id);
		if (rec != null) {
			return rec.getName();
		}
		return "";
	}

	/**
	 * For a multi-currency vendor, looks up the QuickBooks account named after the vendor's
	 * currency. The local account with that full name is created if missing, its QuickBooks id and
	 * edit sequence are refreshed, and it becomes the order's payables account.
	 */
	protected void checkForVendorCurrencyAccount(PurchaseOrderFPO poFpo, Order order) {
		VendorFPO vendorFpo = getVendorRepository().findById(poFpo.getVendorId());
		if(CurrencyModule.isMultiCurrency() && vendorFpo.getCurrencyId() > 0) {
			Vendor vendor = getDataManager().getVendor(vendorFpo);
			AccountRet account = AccountingModule.qbDriver.getAccount(vendor.getCurrencyName(), true);
			if(account != null) {
				//Look the account up by name, create it if it can't be found.
				AsAccountFPO accountsPayable = getAsAccountRepository().findByName(account.getFullName());
				if(accountsPayable == null) {
					accountsPayable = new AsAccountFPO();
					accountsPayable.setName(account.getFullName());
					accountsPayable.setTypeId(AccountTypeConst.ACCOUNTS_PAYABLE.getID());
					accountsPayable.setAccountNumber(account.getAccountNumber());
				}
				accountsPayable.setAccountingId(account.getListCore().getListID());
				accountsPayable.setAccountingHash(account.getListCore().getEditSequence());
				getAsAccountRepository().save(accountsPayable);
				order.setAccountsPayable(accountsPayable);
			}
		}
	}

	protected void setOrderClassAndTaxTracking(PurchaseOrderFPO poFpo, Order order) {
		order.setTrackingSalesTax(AccountingModule.trackingSalesTax);

		order.setQbClass(getQbClassRepository().getFullQBClassName(poFpo.getQbClassId()));
	}

	protected void setOrderAccountsPayableAndReceivable(Order order) {
		int accountsReceivableId = SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getInt();
		order.setAccountsReceivable(getAsAccountRepository().findById(accountsReceivableId));
		int accountsPayableId = SystemPropertyConst.ACCOUNT_PAYABLE_ID.getInt();
		order.setAccountsPayable(getAsAccountRepository().findById(accountsPayableId));
	}

	protected void setOrderPaymentTerms(PurchaseOrderFPO poFpo, Order order) {
		int paymentTermsId = poFpo.getPaymentTermsId();
		String paymentTermsStr = getPaymentTermsName(paymentTermsId);
		order.setPaymentTerms(paymentTermsStr, getPaymentTermsRepository().findById(paymentTermsId));
	}

	protected void setOrderAddressToVendorDefault(PurchaseOrderFPO poFpo, Order order) {
		VendorFPO vendorFpo = getVendorRepository().findById(poFpo.getVendorId());
		order.setVendorAddress(getAddressRepository().getDefaultForAccountId(vendorFpo.getAccountId()));
		order.setVendorFPO(vendorFpo);
	}

    /**
     * Resets post status only when the request carries both dates and a non-zero status id. The id
     * is checked but not passed on. Returns false after setting an error on the response.
     */
    private boolean resetPostStatus(EVEvent event, EVEvent response) {
        Date dateFrom = event.getDate("dateFrom");
        Date dateTo = event.getDate("dateTo");
        int newStatusId = event.getInt("postStatusID");

        if (dateFrom != null && dateTo != null && newStatusId != 0) {
            try {
                resetPostStatus(dateFrom, dateTo);
            } catch (FbiException e) {
                switch (e.getFbiMessage()) {
                    case ACCOUNTING_NOT_DEFINED:
                        getAccountingModule().setError(response,
                                "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
                        return false;
                    // The date reset reports a busy semaphore as ACCOUNTING_CONNECTION_FAILED,
                    // which is why these cases show the "export in progress" message.
                    case ACCOUNTING_CONNECTION_FAILED:
                    case ACCOUNTING_CONNECTION_NULL_RESULT:
                        AccountingModule.errorMessage.append("There is already an Export in progress either by yourself or someone else.  Please wait until it is finished.");
                        response.add("doneFlag", false);
                        getAccountingModule().setError(response);
                        return false;
                    default:
                        LOGGER.log(Level.ERROR, e.getMessage(), e);
                        getTransactionRepository().rollback();
                        getAccountingModule().setError(response, e.getMessage());
                        return false;
                }
            } catch (Exception e) {
                LOGGER.log(Level.ERROR, e.getMessage(), e);
                getTransactionRepository().rollback();
                getAccountingModule().setError(response, e.getMessage());
                return false;
            }
        }
        return true;
    }

	private String getPaymentTermsName(int paymentTermsId) {
		PaymentTermsFPO paymentTermsFpo = getPaymentTermsRepository().findById(paymentTermsId);
		if(paymentTermsFpo != null) {
			return paymentTermsFpo.getName();
		}
		return "";
	}

	/**
	 * Reset the post status of the posts in the date range.
	 *
	 * @param dateFrom
	 * @param dateTo
	 */
	private void resetPostStatus(Date dateFrom, Date dateTo) throws FbiException {
		if(!isAccountingSystemDefined()) {
			throw new FbiException(FbiMessage.ACCOUNTING_NOT_DEFINED);
		}

		if(!AccountingModule.alreadyExporting.tryAcquire()) {
			//Exporting is already underway.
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
			getTransactionRepository().commit();
		}
		finally {
			AccountingModule.alreadyExporting.release();
		}
	}

	/**
	 * True for a Desktop driver, Xero, or QuickBooks Online.
	 */
	private boolean isAccountingSystemDefined() {
		return AccountingModule.qbDriver != null || AccountingModule.checkAccountingType(AccountingTypeConst.XERO) || AccountingModule.checkAccountingType(AccountingTypeConst.QBO);
	}

	/**
	 * Lists are refreshed only after a successful sync. A failure appends the sync manager's
	 * message.
	 */
	private boolean syncAll() {
		SyncManager syncManager = new SyncManager(getAccountingModule(), AccountingModule.qbDriver);
		boolean retStatus = syncManager.syncAll();
		if(!retStatus) {
			AccountingModule.appendErrorMessage(syncManager.getErrorMessage());
		}
		else {
			getAccountingModule().listAccountBigRefresh();
		}
		return retStatus;
	}

	/**
	 * Creates a journal entry line for an account with an amount (zero, positive or negative) and date.
	 *
	 * @param postedDate
	 * @param amount
	 * @param asAccountFpo
	 * @return
	 */
	private JournalLine createJournalLine(Date postedDate, Money amount, AsAccountFPO asAccountFpo) {
		JournalLine journalLine = new JournalLine();

		journalLine.setAccount(asAccountFpo);
		journalLine.setAmount(amount);
		journalLine.setDate(postedDate);
		return journalLine;
	}

	/**
	 * Given an asAccountID, key and the type of object this is associated with
	 * returns the account, or the default account of the key if the account is not usable.
	 * <p> Throws an exception if no account can be found.
	 *
	 * @param accountID
	 * @param propertyKey
	 * @param referencingObject
	 * @return
	 */
	private AsAccountFPO getAsAccount(int accountID, String propertyKey, String referencingObject) {
		AsAccountFPO asAccountFPO = null;
		if(accountID > 0) {
			asAccountFPO = (AsAccountFPO) AccountingModule.qbDriver.getQBCache().getAccountMap().get(accountID);
			if(asAccountFPO != null && !asAccountFPO.isActiveFlag()) {
				asAccountFPO = null;
				LOGGER.log(Level.WARN, "A " + referencingObject + " was trying to reference an account that is no longer active in QuickBooks.  Using the default account instead:  Key = " + propertyKey);
			}
		}

		if(asAccountFPO == null) {
			asAccountFPO = (AsAccountFPO) AccountingModule.qbDriver.getQBCache().getAccountMap().get(Integer.getInteger(propertyKey, -1));
		}

		if(asAccountFPO != null && asAccountFPO.getId() >= 1) {
			return asAccountFPO;
		}
		throw new ExceptionMainFree("Unable to find default account for: " + propertyKey + " for a " + referencingObject + ".  Please go through the Accounting Configuration Wizard and specify an account.");
	}

	/**
	 * Utility method that returns the account of the part, falling back on the default account
	 * for the part type.
	 * <p> If there is no part we guess either the misc expense or the sales retail account
	 * based on the account type.
	 *
	 * @param partFpo
	 * @param accountType true is inventory, false is COGS
	 * @return
	 */
	private AsAccountFPO getDefaultAccount(PartFPO partFpo, boolean accountType, String referencingObject) {
		if(partFpo == null) {
			//there really isn't a way to know what is expense or inventory in this case
			if(accountType == DA_INVENTORY) {
				return getAsAccount(-1, SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(), referencingObject);
			}
			else {
				return getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), referencingObject);
			}
		}
		int partDefAccountId;
		String defaultAccountId;

		if(accountType == DA_COGS) {
			partDefAccountId = partFpo.getCogsAccountId();
			defaultAccountId = SystemPropertyConst.ACCOUNT_COGS_ID.getName();
		}
		else {
			partDefAccountId = partFpo.getInventoryAccountId();
			//default account by part type
			switch(PartTypeConst.getConstant(partFpo.getTypeId())) {
				case CAPITAL:
					defaultAccountId = SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getName();
					break;
				case INTERNAL_USE:
					defaultAccountId = SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getName();
					break;
				case INVENTORY:
					defaultAccountId = SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName();
					break;
				case LABOR:
					defaultAccountId = SystemPropertyConst.ACCOUNT_LABOR_ID.getName();
					break;
				case NON_INVENTORY:
					defaultAccountId = SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getName();
					break;
				case OVERHEAD:
					defaultAccountId = SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getName();
					break;
				case SERVICE:
					defaultAccountId = SystemPropertyConst.ACCOUNT_SERVICE_ID.getName();
					break;
				case MISC:
					defaultAccountId = SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName();
					break;
				// Shipping part types use the Shipping Expense Account.
				case SHIPPING:
					defaultAccountId = SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getName();
					break;
				default:
					LOGGER.log(Level.ERROR, "Asking for a partType which is not handled: " + partFpo.getTypeId());
					return null;
			}
		}
		return getAsAccount(partDefAccountId, defaultAccountId, referencingObject);
	}
}
