/*
 * Handles client accounting requests by passing each one to the accounting logic beans and
 * wrapping the result in a response event. A typical handler builds a response from the request,
 * calls LogicAccounting or the Xero, QBO or QuickBooks desktop logic, and swaps in an exception
 * event on failure. Imports go to exactly one integration: Xero if it is integrated, otherwise
 * QBO, otherwise QuickBooks desktop. Calls share state: the static errorMessage builder, which
 * gathers text until setError flushes it, static fields on LogicAccounting that handlers set or
 * clear, and the server account cache, which onInit fills and listAccountBigRefresh rebuilds.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounting.LogicPayment;
import com.peldatec.eve.modules.logic.integration.LogicQuickBooks;
import com.peldatec.eve.modules.logic.integration.LogicXero;
import com.peldatec.eve.modules.logic.integration.qbo.LogicQbo;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.AccountFBData;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.setup.SysPropertyFpo;
import com.dortevia.fbo.Customer;
import com.dortevia.integration.qbo.QboApiException;
import com.dortevia.integration.xero.XeroApiException;
import com.dortevia.integration.xero.objects.AccountType;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.AccountingImportTypes;
import com.dortevia.sdk.constants.AccountingTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.logging.FBLogger;
import com.intuit.ipp.data.AccountSubTypeEnum;
import com.intuit.ipp.data.AccountTypeEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring builds this as a singleton-style service, and field injection happens after the
 * constructor runs, so the constructor cannot use the logic beans; onInit is where they are first
 * used.
 */
@Service
public class AccountingModule extends BaseModule implements AccountingConst {

	/**
	 * Event keys the handlers read from requests or write to responses: the two data-list keys and
	 * KEY_DONE_FLAG carry the counter snapshots, and the date and post-status keys are read by
	 * exportAll.
	 */
	public static final String KEY_EXPORT_DATA_LIST = "exportDataList";
	public static final String KEY_IMPORT_DATA_LIST = "importDataList";
	public static final String KEY_DONE_FLAG = "doneFlag";
	public static final String KEY_DATE_FROM = "dateFrom";
	public static final String KEY_DATE_TO = "dateTo";
	public static final String KEY_POST_STATUSID = "postStatusID";
	public static final String KEY_REFITEM_ID = "refItemID";
	public static final String KEY_COUNT_EXPORT_LINES = "countExportLines";
	public static final String KEY_CONNECTION_STATUS = "ConnectionStatus";

	/**
	 * Display names of the default accounts, in the same order as the property keys in
	 * AS_ACCOUNT_IDS, with the inventory-related accounts last.
	 */
	public static final String DEF_ACCOUNT_PREFIX = "";
	public static final String DEF_ACCOUNT_PAYABLE = "Accounts Payable";
	public static final String DEF_ACCOUNT_RECEIVABLE = "Accounts Receivable";
	public static final String DEF_ACCOUNT_UNDEPOSITEDFUNDS = "Undeposited Funds";
	public static final String DEF_ACCOUNT_CAPITAL_EQUIPMENT = "Capital Equipment";
	public static final String DEF_ACCOUNT_INTERNAL_USE = "Internal Use";
	public static final String DEF_ACCOUNT_NON_INVENTORY = "Non-Inventory";
	public static final String DEF_ACCOUNT_SERVICE = "Service";
	public static final String DEF_ACCOUNT_LABOR = "Labor";
	public static final String DEF_ACCOUNT_OVERHEAD = "Overhead";
	public static final String DEF_ACCOUNT_SALES_RETAIL = "Sales Retail";
	public static final String DEF_ACCOUNT_DISCOUNT_INCOME = "Discount Income";
	public static final String DEF_ACCOUNT_DISCOUNT_EXPENSE = "Discount Expense";
	public static final String DEF_ACCOUNT_MISC_EXPENSE = "Miscellaneous";
	public static final String DEF_ACCOUNT_SHIPPING_ACCRUAL = "Shipping Accrual";
	public static final String DEF_ACCOUNT_SHIPPING_EXPENSE = "Shipping Expense";
	public static final String DEF_ACCOUNT_SHIPPING_INCOME = "Shipping Income";

	public static final String DEF_ACCOUNT_INVENTORY_ASSET = "Inventory Asset";
	public static final String DEF_ACCOUNT_COGS = "Cost of Goods Sold";
	public static final String DEF_ACCOUNT_SCRAPPED_INVENTORY = "Scrapped Inventory";
	public static final String DEF_ACCOUNT_COST_VARIANCE = "Cost Variance";
	public static final String DEF_ACCOUNT_INVENTORY_ADJUSTMENT = "Inventory Adjustment";

	/**
	 * The system property keys of the default accounts above: the accounts the integration keeps
	 * marked as defaults in the accounting system.
	 */
	public static final String[] AS_ACCOUNT_IDS = {
			SystemPropertyConst.ACCOUNT_PAYABLE_ID.getName(),
			SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getName(),
			SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getName(),
			SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getName(),
			SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getName(),
			SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getName(),
			SystemPropertyConst.ACCOUNT_SERVICE_ID.getName(),
			SystemPropertyConst.ACCOUNT_LABOR_ID.getName(),
			SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getName(),
			SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(),
			SystemPropertyConst.ACCOUNT_DISCOUNT_INCOME_ID.getName(),
			SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName(),
			SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(),
			SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(),
			SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getName(),
			SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName(),
			SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName(),
			SystemPropertyConst.ACCOUNT_COGS_ID.getName(),
			SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getName(),
			SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(),
			SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName()
	};

	/**
	 * Returned by markAllAsPosted when the logic reports that an export is already running.
	 */
	public static final String MSG_EXPORT_ALREADY_IN_PROGRESS = "There is already an Export in progress either by yourself or someone else." +
			"  Please wait until it is finished.";

	public static final String MSG_MULTI_CURRENCY_UNMATCHED_IN_FB = "Fishbowl is currently tracking multiple currencies, but " +
			"QuickBooks is not. Please turn the feature on in QuickBooks.";

	public static final String MSG_MULTI_CURRENCY_UNMATCHED_IN_QB = "QuickBooks is currently tracking multiple currencies, but " +
			"Fishbowl is not. Please turn the feature on in Fishbowl.";

	public static final String NO_ACCT_SYS_DEF_MSG = "You are not currently integrated with QuickBooks.  Please go through " +
			"the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.";

	public static final String INVALID_ACCT_ERROR = "In order to export, you will need to reconfigure your default accounts " +
			"in the Integration Wizard so they all point to valid accounts.";

	public static final String COULD_NOT_CONNECT_MSG = "The accounting module could not connect to accounting system.  " +
			"The accounting system is not being updated.";

	/**
	 * Two description texts for default accounts; the second repeats the first and adds the
	 * creator note.
	 */
	public static final String DEFAULT_OMINOUS_ACCOUNT_DESC = "DO NOT MODIFY WITHOUT CHANGING FROM DEFAULT IN FISHBOWL INVENTORY.";

	public static final String DEFAULT_ACCOUNT_DESC = "DO NOT MODIFY WITHOUT CHANGING FROM DEFAULT IN FISHBOWL INVENTORY. " +
			"Account created by Fishbowl Inventory";

	public static final String KEY_FAIL = "FAIL";
	/**
	 * Used as the host, module and name of both placeholder event locations when exportAll is
	 * called by the scheduler with no request.
	 */
	public static final String KEY_DUMMY = "dummy";
	/**
	 * Static, so one builder holds messages from every instance and call. appendErrorMessage adds
	 * to it, only setError(EVEvent, String) empties it, and setError(EVEvent) reports its text
	 * without clearing it.
	 */
	public static StringBuilder errorMessage = new StringBuilder();

	@Autowired
	private LogicAccounting logicAccounting;

	@Autowired
	private LogicPayment logicPayment;

	@Autowired
	private LogicXero logicXero;

	@Autowired
	private LogicQbo logicQbo;
	
	@Autowired
	private LogicQuickBooks logicQuickBooks;

	/* no-arg constructor for spring */
	public AccountingModule()
	{
		// Registers this object as the accounting module before Spring injects the logic beans.
		setModuleDetails( Module.ACCOUNTING );
	}

	/**
	 * Exposes the injected payment logic to callers that hold the module rather than the bean.
	 */
	public LogicPayment getLogicPayment() {
		return logicPayment;
	}

	/**
	 * Code to call when this module is initialized.
	 */
	@Override
	public void onInit()
	{
		// The base initialisation runs first. loadData then reports whether the current accounting
		// file should be used, and that flag goes straight into the QuickBooks driver setup.
		super.onInit();
		boolean useCurrentFile = logicAccounting.loadData();
		logicAccounting.initializeQuickBooksDriver( useCurrentFile );
		// Runs last, so the account cache is filled only after the accounting data and driver are
		// set up.
		setupCache();
	}

	/**
	 * {@value MethodConst#GET_ACCOUNTING_ASACCOUNT_LIST}
	 *
	 * @param event - the request
	 * @return EVEvent - with the account list under "FBD_WholeList", or an error
	 */
	@ClientCalled(methodName = MethodConst.GET_ACCOUNTING_ASACCOUNT_LIST)
	public EVEvent getASAccountList(EVEvent event) {
		FBLogger.info("AccountingModule.getASAccountList");
		EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
		try {
			List<AccountFBData> asAccountList = logicAccounting.getASAccountList();
			// The list is copied into a new ArrayList before it is zipped into the response. Any
			// exception, including the NullPointerException that copying a null list would throw,
			// becomes an exception event.
			response.addZip("FBD_WholeList", (java.util.Collection<AccountFBData>) new ArrayList<>(asAccountList));

		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(event, e);
		}
		return response;
	}

	/**
	 * This imports things from whichever source you want. If you wanted to add more, do so in the map when you call this method.
	 * {@value MethodConst#IMPORT_ACCOUNTING_ITEMS}
	 *
	 * @param event Needs keys: {@link KeyConst#IMPORT_TYPE}
	 * @return The status of the importing. No extra keys.
	 */
	@ClientCalled(methodName = MethodConst.IMPORT_ACCOUNTING_ITEMS)
	public EVEvent importAccountingItems(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		// This check runs before the try block. If it throws, the exception leaves the method and
		// the cleanup in the finally block does not run.
		logicAccounting.checkAccountingConnection(CacheListType.USER.getFbData(getUserID()).getUserName());
		try
		{
			// Counters are cleared before the import starts, so clients polling
			// getCurImportNumbers see only this run's progress.
			ImportExportCounter.clearImportExportCounters(false);
			// Maps each import type to an integer. For InventoryQuantities that integer is a
			// location ID and must be positive. For example, {InventoryQuantities: 0} returns an
			// exception event, while {InventoryQuantities: 3} goes on to the import.
			Map<AccountingImportTypes, Integer> importTypes = event.getMap(KeyConst.IMPORT_TYPE, AccountingImportTypes.class, Integer.class);
			if(importTypes.containsKey(AccountingImportTypes.InventoryQuantities) && importTypes.get(AccountingImportTypes.InventoryQuantities) <= 0){
				FBLogger.error("The location has not been set.");
				// This return sits inside the try, so the finally block still clears the flag,
				// marks importing done and refreshes the caches.
				return EVEventUtil.exceptionEvent(event, new IllegalArgumentException("No location ID was provided for the importing of parts."));
			}
			// Xero is checked before QBO. QuickBooks desktop is the fallback when neither is
			// integrated, so a desktop import runs even when no integration is set up at all.
			if( AccountingTypeConst.XERO.isIntegrated()){
				logicXero.importAccountingItems( importTypes );
			}
			else if( AccountingTypeConst.QBO.isIntegrated()){
				logicQbo.importAccountingItems( importTypes );
			}
			else {
				logicQuickBooks.importAccountingItems(importTypes);
			}
		}
		catch(Exception e)
		{
			FBLogger.error(e.getMessage(), e);
			response = EVEventUtil.exceptionEvent(event, e);
		} finally
		{
			// Runs on success, on failure and on the early return. It clears the static connection
			// flag and marks all counters done so pollers stop. It then rebuilds the account cache
			// before refreshing the other cache lists.
			LogicAccounting.accountingConnectionFlag = null;
			ImportExportCounter.setAllImportingDone();
			listAccountBigRefresh();
			logicAccounting.refreshCacheLists();
		}
		return response;
	}


	/**
	 * {@value MethodConst#ACCOUNTING_XERO_CREATE_ACCOUNT}
	 */
	@ClientCalled( methodName = MethodConst.ACCOUNTING_XERO_CREATE_ACCOUNT )
	public EVEvent xeroCreateAccount( EVEvent request )
	{
		EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

		// Every field is read before the try block, so a failure while reading them is not turned
		// into an exception event here.
		AccountType accountType = request.getObject( KeyConst.ACCOUNT_TYPE, AccountType.class );
		String code = request.getString( KeyConst.CODE );
		String name = request.getString( KeyConst.NAME );
		String description = request.getString( KeyConst.DESCRIPTION );


		String bankAccountNumber = request.getString( KeyConst.BANK_ACCOUNT_NUMBER );
		boolean allowPaymentsToAccount = request.getBoolean( KeyConst.ALLOW_PAYMENT );

		try {
			AsAccountFpo account = logicXero.createAccount( accountType, code, name, description, bankAccountNumber,
					allowPaymentsToAccount );
			response.addObject( KeyConst.ACCOUNT, account );
		} catch ( XeroApiException e ) {
			FBLogger.error( e );

			response = EVEventUtil.exceptionEvent( request, e );
		}

		return response;
	}

	/**
	 * {@value MethodConst#ACCOUNTING_QBO_CREATE_ACCOUNT}
	 */
	@ClientCalled( methodName = MethodConst.ACCOUNTING_QBO_CREATE_ACCOUNT )
	public EVEvent qboCreateAccount( EVEvent request )
	{
		EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

		// Type and sub-type are enum values from the Intuit data library, read from the request as
		// objects.
		AccountTypeEnum accountType = request.getObject( KeyConst.ACCOUNT_TYPE, AccountTypeEnum.class );
		AccountSubTypeEnum accountSubType = request.getObject( KeyConst.ACCOUNT_SUB_TYPE, AccountSubTypeEnum.class );
		String name = request.getString( KeyConst.NAME );
		String description = request.getString( KeyConst.DESCRIPTION );

		try {
			AsAccountFpo account = logicQbo.createAccount( accountType, accountSubType, name, description );
			response.addObject( KeyConst.ACCOUNT, account );
		} catch ( QboApiException e ) {
			FBLogger.error( e );

			response = EVEventUtil.exceptionEvent( request, e );
		}

		return response;
	}


	/**
	 * {@value MethodConst#ACCOUNTING_CLEAR_ACCOUNTS}
	 */
	@ClientCalled( methodName = MethodConst.ACCOUNTING_CLEAR_ACCOUNTS )
	public EVEvent clearAccounts( EVEvent request )
	{
		// The response carries no data and no error, whatever the disconnect did.
		logicAccounting.disconnectAccounting();
		return EVEventUtil.createResponse( request, MSG_RESPONSE );
	}

	/**
	 * {@value MethodConst#RESET_ACCOUNTING}
	 */
	@ClientCalled(methodName = MethodConst.RESET_ACCOUNTING)
	public EVEvent resetAccounting( EVEvent event ) {
		logicAccounting.resetAccounting();
		return EVEventUtil.createResponse( event, MSG_RESPONSE );
	}

	/**
	 * {@value MethodConst#SET_ACCOUNTING_TEMP}
	 */
	@ClientCalled( methodName = MethodConst.SET_ACCOUNTING_TEMP )
	public EVEvent setAccountingTemp( EVEvent event ){
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

		// The use-current flag and type are read under their system property names, and the
		// filename under its property name, then all three are passed to the logic.
		boolean useCurrentASFile = event.getBoolean(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName());
		String accountSysType = event.getString(SystemPropertyConst.ACCOUNTING_TYPE.getName());
		String accountFilename = event.getString(PropertyConst.ACCOUNTING_FILENAME.getName());
        try {
			logicAccounting.setAccountingTemp(accountSysType, accountFilename, useCurrentASFile);
            return response;
        }
        catch(FBException fbException) {
            // The FBException's own message becomes the error text of the exception event.
            return EVEventUtil.exceptionEvent(event, fbException, fbException.getMessage());
        }
	}

	/**
	 * {@value MethodConst#ACCOUNTING_KILL_QUICKBOOKS}
	 */
	@ClientCalled(methodName = MethodConst.ACCOUNTING_KILL_QUICKBOOKS)
	public EVEvent killQuickBooks(EVEvent event ) {
		// Returns a plain response after asking the QuickBooks logic to stop QuickBooks.
		logicQuickBooks.killQuickBooks();
		return EVEventUtil.createResponse( event, MSG_RESPONSE );
	}

	/**
	 * Tests the desktop QuickBooks connection. The response always carries KEY_CONNECTION_STATUS,
	 * which is false when the test threw, even though the response is then an exception event.
	 */
	@ClientCalled( methodName = MethodConst.ACCOUNTING_TEST_CONNECTION )
	public EVEvent testConnection( EVEvent request )
	{
		EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );
		boolean isConnected = false;
		try
		{
			isConnected = logicAccounting.testQbConnection();
		}
		catch(FBException e)
		{
			String message = e.getMessage();
			// An error message starting with this prefix is replaced by one naming the company
			// file the driver is set to. The original exception is kept as the cause.
			if( message.startsWith( "Error code = 0x0" ))
			{
				message = "Could not connect to the file: " + LogicAccounting.qbDriver.getCompanyFilename();
			}
			response = EVEventUtil.exceptionEvent(request, new FBException(message, e));
		}

		response.add(KEY_CONNECTION_STATUS, isConnected);
		return response;
	}

	/**
	 * {@value MethodConst#GET_ACCOUNTING_CUSTOMER_BALANCE}
	 * The Customer object with the balance set to the balance from the accounting system.
	 */
	@ClientCalled(methodName = MethodConst.GET_ACCOUNTING_CUSTOMER_BALANCE)
	public EVEvent getCustomerBalance(EVEvent request)
	{
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);

		try{
			// The request key contains a space and must match exactly what the client sends.
			int customerId = request.getInt("customer ID");
			Customer customer = logicAccounting.getCustomerBalance(customerId);
			// A null result from the logic is turned into an FBException, so the client gets an
			// error rather than a response with no customer.
			if(customer == null)
				throw new FBException("Unable to find Customer");
			response.addObject("customer", customer);
		} catch(FBException e){
			FBLogger.error(e.getMessage(), e);
			response = EVEventUtil.exceptionEvent(request, e);
		}
		return response;
	}

	/**
	 * {@value MethodConst#GET_ACCOUNTING_CUR_IMPORT_NUMBERS}
	 */
	@ClientCalled(methodName = MethodConst.GET_ACCOUNTING_CUR_IMPORT_NUMBERS)
	public EVEvent getCurImportNumbers( EVEvent event )
	{
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		// The counter returns a two-element list: index 0 holds the per-type counts and index 1
		// the done flag. Both casts rely on that layout.
		List<Object> returnValuesList = ImportExportCounter.getImportNumbers();
		response.addList(KEY_IMPORT_DATA_LIST, (List)returnValuesList.get(0));
		response.add(KEY_DONE_FLAG, (Boolean)returnValuesList.get(1));

		return response;
	}

	/**
	 * {@value MethodConst#GET_ACCOUNTING_CUR_EXPORT_NUMBERS}
	 */
	@ClientCalled(methodName = MethodConst.GET_ACCOUNTING_CUR_EXPORT_NUMBERS)
	public EVEvent getCurExportNumbers( EVEvent event )
	{
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		// Same two-element layout as the import snapshot: the counts list first, then the done
		// flag.
		List<Object> returnValuesList = ImportExportCounter.getExportNumbers();
		response.addList(KEY_EXPORT_DATA_LIST, (List)returnValuesList.get(0));
		response.add(KEY_DONE_FLAG, (Boolean)returnValuesList.get(1));

		return response;
	}

	@ClientCalled(methodName = MethodConst.GET_ACCOUNTING_INFO)
	public EVEvent getAccountingInfo( EVEvent event )
	{
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

		// Type and use-current flag come from system properties, while the filename comes through
		// the logic under its property name. All three are echoed back under their property names.
		String accountingType = SystemPropertyConst.ACCOUNTING_TYPE.getString();
		String accountingFileName = logicAccounting.getAccountingFileName(PropertyConst.ACCOUNTING_FILENAME.getName());
		boolean useCurrentQBFile = SystemPropertyConst.ACCOUNTING_USE_CURRENT.getBoolean();

		response.add(SystemPropertyConst.ACCOUNTING_TYPE.getName(), accountingType);
		response.add(PropertyConst.ACCOUNTING_FILENAME.getName(), accountingFileName);
		response.add(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName(), useCurrentQBFile);

		return response;
	}

	@ClientCalled(methodName = MethodConst.ACCOUNTING_MARK_ALL_AS_POSTED)
	public EVEvent markAllAsPosted( EVEvent event )
	{
		// The current time is passed as the posting date. A false result means an export is in
		// progress, and the client gets that message instead of a response.
		if ( !logicAccounting.markAllAsPosted( new Date() ))
		{
			return EVEventUtil.exceptionEvent(event, MSG_EXPORT_ALREADY_IN_PROGRESS);
		}

		return EVEventUtil.createResponse(event, MSG_RESPONSE);
	}

	/**
	 * {@value MethodConst#ACCOUNTING_COUNT_EXPORT_LINES}
	 */
	@ClientCalled(methodName = MethodConst.ACCOUNTING_COUNT_EXPORT_LINES)
	public EVEvent countExportLines(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		// Returns the logic's count of records waiting to be posted, for the client to display
		// before an export.
		int count = logicAccounting.countToBePosted();
		response.add(KEY_COUNT_EXPORT_LINES, count);

		return response;
	}

	/**
	 * {@value MethodConst#ACCOUNTING_CONFIG_BEFORE}
	 */
	@ClientCalled(methodName = MethodConst.ACCOUNTING_CONFIG_BEFORE)
	public EVEvent configuredBefore( EVEvent event )
	{
		try {			
			// A false result is wrapped in an FBException and logged, so the client gets the same
			// error form as when the logic throws.
			if( !logicAccounting.configuredBefore() )
        		throw new FBException( FbiMessage.ACCOUNTING_NOT_CONFIGURED );
        } catch( FBException e ) {
        	FBLogger.error( e.getMessage(), e );
            return EVEventUtil.exceptionEvent( event, e );
        }
		return EVEventUtil.createResponse(event, MSG_RESPONSE);
	}


	/**
	 * {@value MethodConst#CHANGE_ACCOUNTING_INFO}
	 */
	@ClientCalled( methodName = MethodConst.CHANGE_ACCOUNTING_INFO )
	public EVEvent changeAccountingInfo( EVEvent event )
	{
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		// Property name to raw string value for each default account key, plus the use-default,
		// use-current and customer-mapping settings. It also carries the customer prepayment
		// account, which AS_ACCOUNT_IDS does not list.
		Map<String, String> accountingInfo = new HashMap<>();

		accountingInfo.put(SystemPropertyConst.ACCOUNTING_USE_DEFAULT_ACCOUNTS.getName(), event.getString(SystemPropertyConst.ACCOUNTING_USE_DEFAULT_ACCOUNTS.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName(), event.getString(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_PAYABLE_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_PAYABLE_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_CUSTOMER_PREPAYMENT_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_CUSTOMER_PREPAYMENT_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_SERVICE_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_SERVICE_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_LABOR_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_LABOR_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_DISCOUNT_INCOME_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_DISCOUNT_INCOME_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName()));

		accountingInfo.put(SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_COGS_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_COGS_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName()));
		accountingInfo.put(SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName()));

		accountingInfo.put(SystemPropertyConst.ACCOUNTING_MAP_CUSTOMERS.getName(), event.getString(SystemPropertyConst.ACCOUNTING_MAP_CUSTOMERS.getName()));


		// The same two settings are also read as booleans, because the logic takes them as flags
		// as well as inside the string map.
		boolean useCurrentQuickBooksFile = event.getBoolean(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName());
		boolean createAccounts = event.getBoolean(SystemPropertyConst.ACCOUNTING_USE_DEFAULT_ACCOUNTS.getName());
		// These static fields are set before the logic is called and before anything can fail, so
		// other code reading them sees the new values even if this request ends in an error. A
		// missing filename is stored as an empty string.
		LogicAccounting.accountingSysType = event.getString(SystemPropertyConst.ACCOUNTING_TYPE.getName());
		LogicAccounting.accountingFilename = event.getString(PropertyConst.ACCOUNTING_FILENAME.getName());
		if (LogicAccounting.accountingFilename == null){
			LogicAccounting.accountingFilename = "";
		}
		try{
			// Inside the try, so an FBException from updating the company name follows the same
			// reload-and-report path.
			logicAccounting.updateIntegratedCompanyName();
			// For any integration other than QuickBooks desktop, the holding and sales-tax
			// accounts are added and only the default-account mapping runs. That response comes
			// back without the filename and use-current keys.
			if( !AccountingTypeConst.QUICK_BOOKS.isIntegrated())
			{
				accountingInfo.put(SystemPropertyConst.ACCOUNT_HOLDING_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_HOLDING_ID.getName()));
				accountingInfo.put(SystemPropertyConst.ACCOUNT_SALES_TAX_ID.getName(), event.getString(SystemPropertyConst.ACCOUNT_SALES_TAX_ID.getName()));
				logicAccounting.mapDefaultAccounts( accountingInfo );
				return response;
			}
			// On the desktop path the logic applies the settings, creating default accounts when
			// the use-default flag is set. The filename it leaves in the static field is then
			// echoed to the client.
			logicAccounting.changeAccountingInfo(createAccounts, accountingInfo, useCurrentQuickBooksFile );
			response.add(PropertyConst.ACCOUNTING_FILENAME.getName(), LogicAccounting.accountingFilename);
			// Always reports use-current as the string "false", whatever the request sent.
			response.add(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName(), Boolean.FALSE.toString());
		} catch (FBException e) {
			// loadData is called again, as in onInit, before the error is logged and returned; its
			// boolean result is not used here.
			logicAccounting.loadData();
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event, e);
		}

		return response;
	}

	/**
	 * {@value MethodConst#ACCOUNTING_EXPORT_ALL}
	 */
	@ClientCalled(methodName = MethodConst.ACCOUNTING_EXPORT_ALL)
	public EVEvent exportAll( EVEvent request )
	{
		// A null request marks a scheduled run. In that case an event is built with placeholder
		// locations, and the user name is replaced by "Scheduler" for the connection check.
		boolean fromSchedule = request == null;
		// The current user's name is looked up before the null check, so this lookup also runs for
		// scheduled calls.
		String username = CacheListType.USER.getFbData(getUserID()).getUserName();

		if(fromSchedule){
			request = EVEventUtil.createEvent(new EventLocation(KEY_DUMMY, KEY_DUMMY, KEY_DUMMY),
					new EventLocation(KEY_DUMMY, KEY_DUMMY, KEY_DUMMY), 101, 1);

			username = "Scheduler";
		}

		logicAccounting.checkAccountingConnection(username);
		Date dateFrom = request.getDate(KEY_DATE_FROM);
		Date dateTo = request.getDate(KEY_DATE_TO);
		int newStatusId = request.getInt(KEY_POST_STATUSID);

		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);

		// The logic fills in and returns the final response, so any export result or error comes
		// from exportAll itself.
		return logicAccounting.exportAll(dateFrom, dateTo, newStatusId, response, fromSchedule);
	}

	/**
	 * Returns everything appended since the last setError(EVEvent, String), joined by blank lines.
	 */
	public String getErrorMessage() {
		return errorMessage.toString();
	}

	/**
	 * Connects to QuickBooks desktop for the import. A failure is logged and its message added to
	 * the shared error text, from which the import reports connection failures.
	 *
	 * @return true when connected
	 */
	public boolean connectToQuickBooks() {
		// Succeeds only if the logic call returns normally. An FBException is logged, its message
		// is added to the shared error text, and false is returned.
		try {
			logicAccounting.connectToQuickBooks();
			return true;
		} catch (FBException e) {
			FBLogger.error(e.getMessage(), e);
			appendErrorMessage(e.getMessage());
			return false;
		}
	}

	/**
	 * Saves an account of the accounting system and puts it into the account cache; used by the
	 * account sync of the QuickBooks import.
	 */
	public void saveAsAccount(AsAccountFpo asAccountFpo) {
		// Pure delegation to LogicAccounting, kept here so import code can reach it through the
		// module.
		logicAccounting.saveAsAccount(asAccountFpo);
	}

	/**
	 * @return the default account setting that points at the account, or null when it is no default
	 */
	public SysPropertyFpo findDefaultAccount(String accountId) {
		// Delegates the lookup of a default-account setting by account ID to LogicAccounting.
		return logicAccounting.findDefaultAccount(accountId);
	}

	/**
	 * Adds the new message, logs only that message, takes a snapshot and resets the builder, then
	 * puts the full snapshot on the response. For example, if the builder holds "A", calling with
	 * "B" sets "A\n\nB" as the error and leaves the builder empty.
	 */
	public void setError(EVEvent response, String errorMessage) {
		appendErrorMessage(errorMessage);
		FBLogger.warn(errorMessage);
		String errMsg = getErrorMessage();
		AccountingModule.errorMessage = new StringBuilder();
		ErrorHandler.setError(response, errMsg, getClass().getName());
	}

	/**
	 * Reports the accumulated text without clearing it, so a later call repeats the same messages.
	 */
	public void setError(EVEvent response) {
		FBLogger.warn(getErrorMessage());
		ErrorHandler.setError(response, getErrorMessage(), getClass().getName());
	}

	/**
	 * Fills the account cache from the accounting system accounts if it is empty.
	 */
	private synchronized void setupCache(){
		// Synchronized so that two fills of the shared cache cannot interleave. The map from
		// ServerCache is filled in place, and any entries already there mean it is treated as
		// loaded.
		Map<Integer,AccountFBData> asAccountCache = ServerCache.getServerCache(CacheListType.AS_ACCOUNT);
		if(!Util.isEmpty(asAccountCache)){//if the list has been populated stop
			return;
		}
		// Each account record is stored under its ID after conversion to the cache's data type, so
		// a record with a repeated ID replaces the earlier one.
		for(AsAccountFpo record : logicAccounting.getAllAsAccount()){
			asAccountCache.put(record.getId(), LogicAccounting.getAccountFBDataFromASAcctFPO(record));
		}
	}

	/**
	 * Refreshes the Cache.
	 */
	public void listAccountBigRefresh(){
		//first clear the Server Cache
		ServerCache.clearServerCache(CacheListType.AS_ACCOUNT);
		// The cache was just cleared, so setupCache's emptiness check passes and the cache is
		// refilled from the accounting system.
		setupCache();
		//we always refresh to keep the client updated with proper changes to server cache.
		ServerCache.refreshCache(CacheListType.AS_ACCOUNT);
	}

	/**
	 * A blank line separates messages, and nothing is added before the first. Appending "X" to an
	 * empty builder gives "X"; appending "Y" then gives "X\n\nY".
	 */
	public static void appendErrorMessage(String newErrorMessage) {
		if (errorMessage.length() > 0) {
			errorMessage.append("\n\n");
		}
		errorMessage.append(newErrorMessage);
	}

	/** @deprecated Use <code>PropertyUtil.isAu()</code> */
	@Deprecated
	public static boolean isAu() { return PropertyUtil.isAu(); }
	/** @deprecated Use <code>PropertyUtil.isCaOrInternational()</code> */
	@Deprecated
	public static boolean isCa() { return PropertyUtil.isCaOrInternational(); }
	/** @deprecated Use <code>PropertyUtil.isUs()</code> */
	@Deprecated
	public static boolean isUs() { return PropertyUtil.isUs(); }
	/** @deprecated Use <code>!PropertyUtil.isUs()</code> */
	@Deprecated
	public static boolean isInternational() { return !isUs(); }
}
