/*
 * Posts purchasing and inventory transactions from the ERP side into a QuickBooks company file as
 * qbXML requests, and reads accounts, journal entries, currencies and settings back. nexusConnect
 * must run first: it opens the connection, hands the connection manager to the import and export
 * helpers, loads the current settings and applies the configured tax-code overrides. beforeExport
 * then decides whether class refs are sent and resets the cache. The bill, vendor-credit and
 * item-receipt builders point every item line at the single FB_Item and add expense lines for
 * variance, landed cost and outsourcing. They send one request per document and copy the returned
 * transaction ids back onto the order and its items, reporting failures mostly as returned message
 * text.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks;

import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.IOrderItem;
import com.peldatec.common.data.accounting.JournalEntry;
import com.peldatec.common.data.accounting.QBAccount;
import com.peldatec.common.data.accounting.QBCache;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.acctdriver.FBAccountingException;
import com.peldatec.eve.modules.acctdriver.quickbooks.logic.LogicQbdCustomer;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.Customer;
import com.dortevia.qb.NexusConnectionManager;
import com.dortevia.qb.QBType;
import com.dortevia.qbfc.jibx.ActiveStatusTypeConst;
import com.dortevia.qbfc.jibx.DeletedDateRangeFilter;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ItemLineAdd;
import com.dortevia.qbfc.jibx.ItemQueryRq;
import com.dortevia.qbfc.jibx.ItemQueryRs;
import com.dortevia.qbfc.jibx.ListCoreMod;
import com.dortevia.qbfc.jibx.ListDelTypeConst;
import com.dortevia.qbfc.jibx.ListDeletedQuery;
import com.dortevia.qbfc.jibx.ListDeletedQueryRq;
import com.dortevia.qbfc.jibx.ListDeletedQueryRs;
import com.dortevia.qbfc.jibx.ListDeletedRet;
import com.dortevia.qbfc.jibx.ListFilter;
import com.dortevia.qbfc.jibx.ListQueryWithOwnerID;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.account.AccountAdd;
import com.dortevia.qbfc.jibx.account.AccountAddRq;
import com.dortevia.qbfc.jibx.account.AccountAddRs;
import com.dortevia.qbfc.jibx.account.AccountListFilter;
import com.dortevia.qbfc.jibx.account.AccountListQuery;
import com.dortevia.qbfc.jibx.account.AccountMod;
import com.dortevia.qbfc.jibx.account.AccountModRq;
import com.dortevia.qbfc.jibx.account.AccountQueryRq;
import com.dortevia.qbfc.jibx.account.AccountQueryRs;
import com.dortevia.qbfc.jibx.account.AccountRet;
import com.dortevia.qbfc.jibx.account.AccountTypeConst;
import com.dortevia.qbfc.jibx.bill.BillAdd;
import com.dortevia.qbfc.jibx.bill.BillAddRq;
import com.dortevia.qbfc.jibx.bill.BillAddRs;
import com.dortevia.qbfc.jibx.bill.BillBase;
import com.dortevia.qbfc.jibx.bill.BillRet;
import com.dortevia.qbfc.jibx.company.CompanyActivityQueryRq;
import com.dortevia.qbfc.jibx.company.CompanyActivityQueryRs;
import com.dortevia.qbfc.jibx.currency.CurrencyFilter;
import com.dortevia.qbfc.jibx.currency.CurrencyQueryRq;
import com.dortevia.qbfc.jibx.currency.CurrencyQueryRs;
import com.dortevia.qbfc.jibx.customer.CustomerRet;
import com.dortevia.qbfc.jibx.expenseline.ExpenseLineAdd;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptAdd;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptAddRq;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptAddRs;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptBase;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptRet;
import com.dortevia.qbfc.jibx.journal.DebitCreditGroup;
import com.dortevia.qbfc.jibx.journal.JournalCreditLine;
import com.dortevia.qbfc.jibx.journal.JournalDebitLine;
import com.dortevia.qbfc.jibx.journal.JournalEntryAdd;
import com.dortevia.qbfc.jibx.journal.JournalEntryAddRq;
import com.dortevia.qbfc.jibx.journal.JournalEntryAddRs;
import com.dortevia.qbfc.jibx.journal.JournalEntryRet;
import com.dortevia.qbfc.jibx.preferences.PreferencesQueryRq;
import com.dortevia.qbfc.jibx.preferences.PreferencesQueryRs;
import com.dortevia.qbfc.jibx.txn.TxnCore;
import com.dortevia.qbfc.jibx.vendor.VendorCreditAdd;
import com.dortevia.qbfc.jibx.vendor.VendorCreditAddRq;
import com.dortevia.qbfc.jibx.vendor.VendorCreditAddRs;
import com.dortevia.qbfc.util.UtilJibx;
import com.dortevia.sdk.constants.ASAccountTypeConst;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.quickbooks.QbStatusConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.UtilXML;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickBooksDriver implements AccountingConst
{
	/**
	 * Null until the constructor receives a manager or nexusConnect creates one; isConnected only
	 * tests this field, and nexusConnect sets it back to null when opening the company file fails.
	 */
	protected NexusConnectionManager qbConnectionManager;
	/**
	 * Holds what the company file reports, set through setCurTrackingClasses; beforeExport keeps
	 * trackingClasses true only when this is also true.
	 */
	protected boolean curTrackingClasses;
	/**
	 * The effective flag read by getQbClassName and adjustInventory; it is false until
	 * beforeExport runs, so no class refs are sent before then.
	 */
	protected boolean trackingClasses;
	protected boolean curTrackingSalesTax;
	/**
	 * Set in nexusConnect from the tax-rate tracking system property, not from anything the
	 * company file reports.
	 */
	protected boolean trackingSalesTax;
	protected boolean curTrackingInventory;
	/**
	 * Default sales tax code names; nexusConnect replaces each one with its system property when
	 * that property is non-empty.
	 */
	protected String taxableSalesTaxCodeRef = "Tax";
	protected String nonTaxableSalesTaxCodeRef = "Non";
	/**
	 * Built once when the class loads; createAccount looks up a setting name here to learn which
	 * account type to require or create.
	 */
	private static final Map<String, AccountTypeConst> defaultAccountsMap = initDefaultAccountsCacheMap();
	/**
	 * Starts at 0 and changes only through setErrorCode.
	 */
	private int errorCode = 0;
	/**
	 * The path handed to the connection manager; after a successful connect it is replaced by the
	 * path the manager returns.
	 */
	private String companyFilename = "";

	/**
	 * Both helpers are built with a reference back to this driver, which is why they are created
	 * in the constructor rather than on connect.
	 */
	private QBImport qbImport;
	private QBExport qbExport;
	/**
	 * Replaced by a fresh instance in beforeExport; adjustInventory reads cached customer list ids
	 * from it.
	 */
	private QBCache qbCache;

	public QuickBooksDriver()
	{
		this( null );
	}

	/**
	 * A manager passed here is only stored; qbImport and qbExport receive it when nexusConnect
	 * runs, so nexusConnect must be called before either helper talks to the company file.
	 */
	public QuickBooksDriver( NexusConnectionManager qbConnectionManager )
	{
		//constructor makes an instance for comm to QB
		qbImport = new QBImport( this );
		qbExport = new QBExport( this );
		qbCache = new QBCache();
		this.qbConnectionManager = qbConnectionManager;
	}

	public QBImport getImportDriver()
	{
		return qbImport;
	}

	public QBExport getExportDriver()
	{
		return qbExport;
	}

	public NexusConnectionManager getConnectionManager()
	{
		return qbConnectionManager;
	}

	/**
	 * The path is stored first because nexusConnect reads companyFilename. Any error text
	 * nexusConnect returns is rethrown as an ExceptionMainFree that carries that text.
	 */
	public void connectCompanyFilePath( String companyFilePath )
	{
		companyFilename = companyFilePath;

		String error = nexusConnect();
		if ( !Util.isEmpty( error ) )
		{
			throw new ExceptionMainFree( CodeObjectConst.QB_EXPORT, CodeErrorConst.FREE_MESSAGE, new Object[] {error});
		}
	}

	/**
	 * Returns null on success or a readable error string. The order of steps matters. The edition
	 * type is set from the country code before connecting, and the helpers get the manager only
	 * after the connect succeeds. The tax-code overrides run after qbImport.getCurrentSettings, so
	 * non-empty settings take precedence over any value set during that call.
	 */
	public String nexusConnect()
	{
		// open QB 
		if( qbConnectionManager == null )
		{
			qbConnectionManager = new NexusConnectionManager();
		}

		String countryStr = PropertyUtil.getCountryCode();
		QBType qbType = QBType.getConstant( countryStr );
		qbConnectionManager.setQBType( qbType );

		String st;
		try
		{
			st = qbConnectionManager.connectCompanyFilePath( companyFilename );
		}
		catch( ExceptionMainFree ex )
		{
			// Dropping the manager makes isConnected false, and the next attempt builds a new
			// manager.
			qbConnectionManager = null;
			return String.format( "Unable to find the specified %s file: %s\n%s",
									PropertyUtil.getAccountingDisplayName(),
									companyFilename,
									ex.getMessage() );
		}		
		
		// The path the manager returns replaces the requested one, so getCompanyFilename reports
		// the connected file.
		setCompanyFilename( st );
		qbImport.setQbConnectionManager( qbConnectionManager );
		qbExport.setQbConnectionManager( qbConnectionManager );
		FBLogger.debug( "Connection to QuickBooks complete." );
		// get current settings from QB 
		qbImport.getCurrentSettings();
		// override the sales tax code refs from the settings if set
		String taxableRef = SystemPropertyConst.ACCOUNTING_TAXABLE_SALES_TAX_CODE_REF.getString();
		if ( !Util.isEmpty( taxableRef ) )
		{
			taxableSalesTaxCodeRef = taxableRef;
		}

		String nonTaxableRef = SystemPropertyConst.ACCOUNTING_NONTAXABLE_SALES_TAX_CODE_REF.getString();
		if ( !Util.isEmpty( nonTaxableRef ) )
		{
			nonTaxableSalesTaxCodeRef = nonTaxableRef;
		}

		// This flag follows the system property on every connect, whatever the file itself
		// reports.
		trackingSalesTax = SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX.getBoolean();
		return null;
	}

	public boolean isConnected()
	{
		return ( qbConnectionManager != null );
	}

	public boolean isMapCustomersToFbCustomer()
	{
		return SystemPropertyConst.ACCOUNTING_MAP_CUSTOMERS.getBoolean();
	}

	/**
	 * Queries one item by full name and returns the first matching choice. It returns null when
	 * the status is not a success, which configuredBefore reads as not configured. STOP_ON_ERROR
	 * suits this single-request message.
	 */
	public ItemQueryRs.Choice itemExists( String qbName )
	{
		// item query request to check if it exists
		ItemQueryRq itemQueryRq = new ItemQueryRq();
		QBXML qbxml = new QBXML( itemQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR );

		ListQueryWithOwnerID list = new ListQueryWithOwnerID();
		itemQueryRq.setListQueryWithOwnerID( list );
		list.addFullName( qbName );

		QBXML response = qbConnectionManager.send( qbxml );
		ItemQueryRs itemQueryRs = response.getResponse( 0, ItemQueryRs.class );

		if ( !QbStatusConst.isSuccess( itemQueryRs.getStatusCode() ) )
		{
			return null;
		}
		return itemQueryRs.getChoice( 0 );
	}

	/**
	 * Requests every account with no filter and converts each AccountRet into a QBAccount. A null
	 * response, a non-zero status or a missing list all give an empty list rather than null, so
	 * callers cannot tell a failure from an empty chart of accounts.
	 */
	public List<QBAccount> getAccountList()
	{
		List<QBAccount> returnVal = new ArrayList<>();

		AccountQueryRq accountQueryRq = new AccountQueryRq();
		QBXML req = new QBXML( accountQueryRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR );

		AccountListQuery accountListQuery = new AccountListQuery();
		accountQueryRq.setAccountListQuery( accountListQuery );

		QBXML res = qbConnectionManager.send( req );

		AccountQueryRs accountQueryRs = res.getResponse( 0, AccountQueryRs.class );
		if ( accountQueryRs == null || accountQueryRs.getStatusCode() != 0 )
		{
			return returnVal;
		}

		List<AccountRet> accountRetList = accountQueryRs.getAccountRetList();
		if ( accountRetList == null )
		{
			return returnVal;
		}

		for ( AccountRet accountRet : accountRetList )
		{
			Money balance = Money.ZERO;
			if ( accountRet.getBalance() != null )
			{
				// The balance text is parsed through a float before it becomes Money; a missing
				// balance stays zero.
				balance = new Money( Float.valueOf( accountRet.getBalance() ).floatValue() );
			}

			QBAccount account = new QBAccount( accountRet.getFullName(), accountRet.getListCore()
					.getListID(), accountRet.getAccountType(), balance, accountRet.getAccountNumber() );

			// get the <EditSequence> for synch to know the if different from the
			// one in account
			account.setAccountingHash( accountRet.getListCore().getEditSequence() );
			// Created and modified times are converted from qbXML date-time text. The hash set
			// above is what modifyAccount later sends as EditSequence, so it must be the value
			// read here.
			account.setDateCreated( QBUtil.qbDateTimeToDate( accountRet.getListCore().getTimeCreated() ) );
			account.setDateLastModified( QBUtil.qbDateTimeToDate( accountRet.getListCore().getTimeModified() ) );
			account.setActive( accountRet.isActive() );
			account.setAccountNumber( accountRet.getAccountNumber() );
			returnVal.add( account );
		}

		return returnVal;
	}

	/**
	 * The A/P account is set explicitly only when multicurrency is off or no exchange rate has
	 * been set on the bill yet. Otherwise QuickBooks picks the A/P account that matches the
	 * vendor's currency. createBill calls this after it sets the exchange rate.
	 */
	protected void setBillAccountsPayable( BillBase billAdd, IOrder order )
	{
		if ( !UtilCurrency.isMultiCurrency() || ( billAdd.getExchangeRate() <= 0 ) )
		{
			AsAccountFpo acctPayable = order.getAccountsPayable();
			billAdd.setAPAccountRef( new GenericListRef() );
			billAdd.getAPAccountRef().setListID( acctPayable.getAccountingId() );
		}
	}

	/**
	 * Builds one BillAdd from the order, sends it, and returns an empty string when it succeeds or
	 * was not processed, otherwise the error text. Multicurrency applies only with a positive
	 * rate, a non-AU database and multicurrency turned on. Each item that is not type 6 gets an
	 * item line, and variance, landed cost and outsourcing become expense lines. On AU databases
	 * the landed-cost and outsourcing amounts are instead pooled into debit and credit maps and
	 * sent as journal entries in the same message. An FBException is logged, its message is
	 * returned, and qbExport rolls back using the last response, which is null if nothing was
	 * sent.
	 */
	public String createBill( IOrder egOrderClone )
	{
		BillAddRq bar = null;
		QBXML qbxmlToRollback = null;
		QBXML response = null;
		StringBuilder retval = new StringBuilder();
		boolean isMultiCurrency = ( egOrderClone.getCurrencyRate() > 0 )
				&& !PropertyUtil.isAu() && UtilCurrency.isMultiCurrency();

		VendorFpo vendorFPO = egOrderClone.getVendorFPO();

		try
		{
			// A missing vendor name is thrown so the catch below handles it, which returns the
			// text and calls rollback with a null response.
			if ( Util.isEmpty( vendorFPO.getName() ) )
			{
				throw new FBException( "Purchase order requires a vendor." );
			}

			bar = new BillAddRq();
			// This same QBXML later carries any AU journal-entry requests, so it is both the
			// message that is sent and the one passed to rollback.
			qbxmlToRollback = new QBXML( bar, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR );

			BillAdd ba = new BillAdd();
			bar.setBillAdd( ba );
			ba.setVendorRef( new GenericListRef() );
			ba.getVendorRef().setFullName( vendorFPO.getName() );
			ba.setRefNumber( egOrderClone.getRefNumber() );
			ba.setTxnDate( QBUtil.DateToQBDate( egOrderClone.getDate() ) );

			if ( isMultiCurrency )
			{
				ba.setExchangeRate( egOrderClone.getCurrencyRate() );
			}

			setBillAccountsPayable( ba, egOrderClone );

			if ( !Util.isEmpty( egOrderClone.getMemo() ) )
			{
				ba.setMemo( egOrderClone.getMemo() );
			}

			String termsName = egOrderClone.getPaymentTerm();

			if ( !Util.isEmpty( termsName ) )
			{
				ba.setTermsRef( new GenericListRef( termsName ) );
			}

			// set the items for the PO
			List<IOrderItem> itemList = egOrderClone.getItemList();

			// An empty item list returns its message directly, outside the catch, so nothing is
			// sent and no rollback is attempted.
			if ( Util.isEmpty( itemList ) )
			{
				return ( "There are no items for order: " + egOrderClone.getNum() );
			}

			ItemLineAdd currItem = null;

			//for AU
			//These store the debits and credits that are grouped into journal entries added to the request.
			//For example: Debit Inventory 4.50 and Debit Inventory 4.50 against Credit Variance 9.00
			//become one Debit Inventory 9.00 and Credit Variance 9.00.
			Map<AsAccountFpo, Money> debitMap = new HashMap<>();
			Map<AsAccountFpo, Money> creditMap = new HashMap<>();

			for ( IOrderItem orderItem : itemList )
			{
				currItem = null;

				// Looked up once per item; the name is null unless beforeExport enabled class
				// tracking and the item has a class.
				String qbClassName = getQbClassName( orderItem );

				// items of type 6 get no item line
				if ( orderItem.getOrderItemType() != 6 )
				{
					currItem = new ItemLineAdd();
					BillAdd.Choice choice = new BillAdd.Choice();
					choice.setItemLineAdd( currItem );
					ba.addChoice( choice );

					currItem.setItemRefFullName( "FB_Item" ); //all items map to the same QB item

					// A tax code ref is sent only outside the US and only when the item has a tax
					// code.
					if ( !PropertyUtil.isUs() && (orderItem.getTaxCode() != null) )
					{
						GenericListRef tc = new GenericListRef();
						tc.setFullName( orderItem.getTaxCode() );
						currItem.setSalesTaxCodeRef( tc );
					}

					if ( !orderItem.getDescription().isEmpty() )
					{
						currItem.setDesc( orderItem.getDescription() );
					}

					currItem.setQuantity( QBUtil.QuantityToQBQuantype( orderItem.getQuantity() ) );

					// In multicurrency the unit cost is the foreign posted total divided by
					// quantity, and the amount is that total rounded. For example, a total of
					// 100.00 over 3 units gives a cost of one third of 100.00 and an amount of
					// 100.00.
					if ( isMultiCurrency )
					{
						currItem.setCost( QBUtil.MoneyToQBPriceType(
								orderItem.getPostPoItemFpo().getMcPostedTotalCost().divide( orderItem.getQuantity() ) ) );
						currItem.setAmount( QBUtil.MoneyToQBPriceType(
								orderItem.getPostPoItemFpo().getMcPostedTotalCost().round() ) );
					}
					else
					{
						// Without multicurrency the cost is the item's unit amount but the amount
						// is the rounded posted total, so cost times quantity need not equal the
						// amount.
						currItem.setCost( QBUtil.MoneyToQBPriceType( orderItem.getUnitAmount() ) );
						currItem.setAmount( QBUtil.MoneyToQBPriceType( orderItem.getPostPoItemFpo().
								getPostedTotalCost().round() ) );
					}

					// set class
					if ( !Util.isEmpty( qbClassName ) )
					{
						currItem.setClassRefFullName( qbClassName );
					}

					//set customer
					IEntity orderItemCustomer = orderItem.getCustomer();
					// A customer ref is added only when the item's customer has an accounting id.
					if ( (orderItemCustomer != null) && !Util.isEmpty( orderItemCustomer.getAccountingID() ) )
					{
						GenericListRef customerRef = new GenericListRef();
						customerRef.setListID( orderItemCustomer.getAccountingID() );
						currItem.setCustomerRef( customerRef );
					}
				}

				// An item without an inventory asset account keeps its item line, if it has one,
				// but gets no override account and no variance, landed-cost or outsourcing lines.
				AsAccountFpo itemAsAccount = orderItem.getInventoryAssetAccount();

				if ( itemAsAccount == null )
				{
					continue;
				}

				qbExport.checkAccountExists( itemAsAccount );

				if ( currItem != null )
				{
					currItem.setOverrideItemAccountRefListID( itemAsAccount.getAccountingId() );
				}
				// Outsourcing is detected by a non-empty outsourced name. It sends variance and
				// landed-cost amounts to the outsourced account instead of inventory and triggers
				// the transfer further down.
				boolean usesOutsourcing = !Util.isEmpty( orderItem.getOutsourcedName() );
				// cost variance and difference
				if ( !orderItem.getTotalVariance().isZero() )
				{
					// Record the variance between the average cost going into inventory and
					// the standard total cost in standard cost variance.
					String msg = ": ";

					if ( orderItem.getOrderItemType() == 4 )
					{
						msg += "Cost Difference: ";
					}
					else if ( orderItem.getOrderItemType() == 6 )
					{
						msg += "Costs Accrued: ";
					}
					else
					{
						msg += "Standard Cost Variance: ";
					}

					// The memo shows the variance per unit while the lines carry the total; for
					// example, a total variance of -6.00 over 3 units appears as 2.00 in the memo.
					Money unitVariance = orderItem.getTotalVariance().divide( orderItem.getQuantity() );
					String expMemoStr = orderItem.getName() + msg + unitVariance.abs().toFullStringWithCode();
					AsAccountFpo costVarianceAsAccount = orderItem.getCostVarianceAccount();

					// Convert value from the home currency for multicurrency.
					if ( isMultiCurrency )
					{
						// The converted variance is written back onto the order item. Every later
						// getTotalVariance call, including the ones building the two lines below,
						// therefore sees the converted figure.
						double tax = egOrderClone.getCurrencyRate();
						orderItem.setTotalVariance( UtilCurrency.convertFromHomeCurrency(
								orderItem.getTotalVariance(), tax ), costVarianceAsAccount );
					}
					// The cost-variance line gets the negated variance and the inventory or
					// outsourced line gets the variance itself, so the pair leaves the bill total
					// unchanged. For example, a variance of 5.00 gives -5.00 and +5.00.
					addExpenseLineAdd( ba, costVarianceAsAccount, qbClassName, expMemoStr, orderItem.getTotalVariance().
							negate() );

					if ( usesOutsourcing )
					{
						addExpenseLineAdd( ba, orderItem.getOutsourcedAccount(), qbClassName, expMemoStr, orderItem.getTotalVariance() );
					}
					else
					{
						addExpenseLineAdd( ba, itemAsAccount, qbClassName, expMemoStr, orderItem.getTotalVariance() );
					}

				}
				// if the landed cost was different from the total cost
				if ( !orderItem.getLandedTotalCost().equals( orderItem.getTotal() ) )
				{
					// Record the difference between the standard total cost and the
					// total landed amount.
					String msg;

					msg = ": Landed Cost Difference: ";

					// The difference is landed minus total, so a positive value means the landed
					// cost exceeded the line total; landed 105.00 against a total of 100.00 gives
					// +5.00.
					Money diffTotalCost = orderItem.getLandedTotalCost().
							subtract( orderItem.getTotal() );
					String expMemoStr = orderItem.getName() + msg + diffTotalCost.abs().toFullStringWithCode();
					AsAccountFpo debitAccount = itemAsAccount; //The Inventory Asset.

					if ( usesOutsourcing )
					{
						debitAccount = orderItem.getOutsourcedAccount();
					}

					// On AU, differences within one cent either way become zero. Zero and positive
					// differences are pooled as debits to the inventory or outsourced account.
					// Negative ones are pooled, as absolute values, as credits to the item's
					// expense account, to be matched into journal entries after the loop.
					if ( PropertyUtil.isAu() )
					{
						if ( (diffTotalCost.lessThan( new Money( 0.01 ) ))
								&& (diffTotalCost.greaterThan( new Money( -0.01 ) )) )
						{
							diffTotalCost = Money.ZERO;
						}

						if ( diffTotalCost.greaterThanOrEqualTo( 0 ) )
						{
							//put diff into debit map
							updateAccountMap( debitAccount, debitMap, diffTotalCost );
						}
						else
						{
							//put diff into credit map
							updateAccountMap( orderItem.getExpenseAccount(), creditMap, diffTotalCost.abs() );
						}
					}
					else
					{
						// Convert value from the home currency for multicurrency.
						if ( isMultiCurrency )
						{
							// The home-currency difference is divided by the exchange rate already
							// set on the request built above.
							diffTotalCost = diffTotalCost.divide( bar.getBillAdd().getExchangeRate() );
						}

						// Only one line is added here, so unlike the variance pair this difference
						// does change the bill total.
						addExpenseLineAdd( ba, debitAccount, qbClassName, expMemoStr, diffTotalCost );
					}
				}

				// if its an outsourced part put it into the outsourced account
				if ( usesOutsourcing )
				{
					Money originalPartCost = orderItem.getOutsourcedAmount();

					// On AU, amounts below one cent, negatives included, count as zero. The same
					// amount is credited to inventory and debited to the outsourced account, which
					// keeps the two maps balanced for this item.
					if ( PropertyUtil.isAu() )
					{
						//put the cost into debit and credit maps one is the inventory offset and one the outsourced

						if ( originalPartCost.lessThan( new Money( 0.01 ) ) )
						{
							originalPartCost = Money.ZERO;
						}

						AsAccountFpo creditAccount = itemAsAccount; //The Inventory Asset.
						AsAccountFpo debitAcct = orderItem.getOutsourcedAccount();

						updateAccountMap( creditAccount, creditMap, originalPartCost );
						updateAccountMap( debitAcct, debitMap, originalPartCost );
					}
					else
					{
						String expMemoStr = orderItem.getName() + " outsourced as " + orderItem.getOutsourcedName() + " with cost: " + originalPartCost.toFullStringWithCode();
						// Outside AU the transfer is a pair of expense lines that moves the
						// outsourced cost out of inventory into the outsourced account, with no
						// net effect on the bill.
						addExpenseLineAdd( ba, itemAsAccount, qbClassName, expMemoStr, originalPartCost.negate() );
						addExpenseLineAdd( ba, orderItem.getOutsourcedAccount(), qbClassName, expMemoStr, originalPartCost );
					}
				}
			}

			// The pooled maps become journal entries appended to the same message before it is
			// sent, and a subtotal item line is added after all the item lines.
			if ( PropertyUtil.isAu() )
			{
				//Populate journalEntryMap and add journal requests here if using an AU DB.
				Map<Integer, DebitCreditGroup> journalEntryMap = createJournalMapFromDebitsAndCredits( debitMap, creditMap, egOrderClone );
				qbExport.addJournalEntryRequests( journalEntryMap, qbxmlToRollback, egOrderClone, false );
				addSubtotalToEndOfOrder( ba );
			}

			// adjust rounding issues in the expense line amounts
			adjustRoundingIssues( ba.getExpenseLineAddList() );

			// One send carries the bill and, on AU, its journal entries; processBillAddResponse
			// reads only the bill's reply at index 0.
			response = qbConnectionManager.send( qbxmlToRollback );

			String answer = processBillAddResponse( response, egOrderClone );
			if ( !Util.isEmpty( answer ) )
			{
				retval.append( answer );
			}
		}
		catch ( FBException ex )
		{
			retval.append( ex.getMessage() );
			FBLogger.error( "Error communicating with QuickBooks.", ex );
			qbExport.rollbackTransaction( egOrderClone, response, 1 );
		}
		return retval.toString();
	}

	/**
	 * Appends an item line referencing FB_Subtotal with only a description and no quantity or
	 * amount; because it is added last, it follows every item line already on the bill.
	 */
	private void addSubtotalToEndOfOrder( BillAdd ba )
	{
		//Add Subtotal line at end.
		ItemLineAdd fillerItem = new ItemLineAdd();
		BillAdd.Choice choice = new BillAdd.Choice();
		choice.setItemLineAdd( fillerItem );
		ba.addChoice( choice );

		fillerItem.setItemRefFullName( "FB_Subtotal" );
		fillerItem.setDesc( "Subtotal" );
	}

	/**
	 * Matches pooled debits against pooled credits in HashMap iteration order. Each pairing emits
	 * one debit/credit group for the smaller remaining amount, and each credit's remainder is
	 * written back so the next debit continues from it. For example, a debit of 9.00 against
	 * credits of 5.00 and 4.00 yields groups of 5.00 and 4.00 and leaves both credits at zero.
	 * Groups are keyed by qbExport.createJournalEntryHashCode, so groups with equal codes keep
	 * only the later one.
	 */
	private Map<Integer, DebitCreditGroup> createJournalMapFromDebitsAndCredits(
			Map<AsAccountFpo, Money> debitMap, Map<AsAccountFpo, Money> creditMap, IOrder egOrderClone )
	{
		Map<Integer, DebitCreditGroup> retval = new HashMap<>();

		for ( Map.Entry<AsAccountFpo, Money> debitEntry : debitMap.entrySet() )
		{
			AsAccountFpo debitKey = debitEntry.getKey();
			Money debitValue = debitEntry.getValue();
			// Only the debit is rounded down to whole cents, so 4.567 becomes 4.56; credit amounts
			// are used as pooled.
			Money currentDebitMoneyVal = debitValue.roundDownToNearest( new Money( 0.01 ) ); //round down to two decimal places

			for ( Map.Entry<AsAccountFpo, Money> creditEntry : creditMap.entrySet() )
			{
				AsAccountFpo creditKey = creditEntry.getKey();
				Money creditValue = creditEntry.getValue();

				// Credits already used up are skipped, so a later debit draws only on what is
				// left.
				if ( creditValue.isZero() )
				{
					continue; //Finished with this entry
				}

				// put all the debits vs credits into the map
				JournalDebitLine debitLine = new JournalDebitLine();
				debitLine.setAccountRefListID( debitKey.getAccountingId() );
				String memo = egOrderClone.getMemo();

				debitLine.setMemo( memo );
				JournalCreditLine currCreditLine = new JournalCreditLine();
				currCreditLine.setAccountRefListID( creditKey.getAccountingId() );

				currCreditLine.setMemo( memo );

				// If the credit is larger, the whole remaining debit is used and the credit keeps
				// the rest; otherwise the whole credit is used and the debit shrinks by it.
				// Putting a value under an existing key does not structurally modify the HashMap,
				// so the iteration over entrySet stays valid.
				if ( creditValue.greaterThan( currentDebitMoneyVal ) )
				{
					setJournalEntryAmounts( currentDebitMoneyVal, debitLine, currCreditLine );
					creditValue = creditValue.subtract( currentDebitMoneyVal );
					currentDebitMoneyVal = Money.ZERO;
					//Put the remaining value back into the map for the next debit
					creditMap.put( creditKey, creditValue );
				}
				else
				{
					setJournalEntryAmounts( creditValue, debitLine, currCreditLine );

					currentDebitMoneyVal = currentDebitMoneyVal.subtract( creditValue );
					creditValue = Money.ZERO;

					//Put the remaining value back into the map for the next debit
					creditMap.put( creditKey, creditValue );
				}

				DebitCreditGroup dcg = new DebitCreditGroup( debitLine, currCreditLine );
				retval.put( qbExport.createJournalEntryHashCode( dcg ), dcg );
			}

			// This is checked after all credits for the debit, so a debit larger than the total
			// credits fails the whole bill instead of producing an unbalanced entry.
			if ( currentDebitMoneyVal.greaterThan( 0 ) )
			{
				throw new FBAccountingException( "Transaction not in balance.\n" + egOrderClone.getMemo() + "\n\n", "" );
			}
		}
		return retval;
	}

	/**
	 * Both lines always get the same amount, which keeps each group balanced.
	 */
	private void setJournalEntryAmounts( Money amount, JournalDebitLine debitLine, JournalCreditLine currCreditLine )
	{
		debitLine.setAmount( QBUtil.MoneyToQBAmtType( (amount) ) );
		currCreditLine.setAmount( QBUtil.MoneyToQBAmtType( (amount) ) );
	}

	/**
	 * Adds the amount to the account's running total and starts a new entry when the account is
	 * absent; for example, 2.00 then 3.25 to one account leaves 5.25. Matching relies on
	 * AsAccountFpo's equals and hashCode.
	 */
	private void updateAccountMap( AsAccountFpo debitAcct, Map<AsAccountFpo, Money> dbtMap, Money amnt )
	{
		Money newVal = amnt;

		if ( dbtMap.containsKey( debitAcct ) )
		{
			Money currentVal = dbtMap.get( debitAcct );
			newVal = currentVal.add( amnt );
		}
		dbtMap.put( debitAcct, newVal );
	}

	/**
	 * Makes the non-negative expense lines add up to the total of the negative ones by rewriting
	 * the last non-negative line. Example: lines -10.00, 3.00, 4.00 and 3.01 give a running total
	 * of 0.01 and a negative total of 10.00. The loop subtracts 3.00 and 4.00, leaving 3.00, and
	 * the last line becomes 3.00, so the lines now sum to zero. With no non-negative lines nothing
	 * changes.
	 */
	protected static void adjustRoundingIssues( List<ExpenseLineAdd> expenseList )
	{
		Money runningTotal = Money.ZERO;
		Money adjustTotal = Money.ZERO;
		List<ExpenseLineAdd> nonNegList = new ArrayList<>();
		//First accumulate the amounts of all the negative lines.
		for ( ExpenseLineAdd currLine : expenseList )
		{
			Money currVal = new Money( currLine.getAmount() );
			runningTotal = runningTotal.add( currVal );
			if ( currVal.isNegative() )
			{
				adjustTotal = adjustTotal.add( currVal.abs() );
			}
			else
			{
				nonNegList.add( currLine );
			}
		}
		// There is nothing to adjust when the lines already net to zero or when none of them is
		// negative.
		if ( runningTotal.isZero() || adjustTotal.isZero() )
		{
			return;
		}

		for ( int i = 0; i < nonNegList.size(); i++ )
		{
			ExpenseLineAdd currLine = nonNegList.get( i );
			Money val = new Money( currLine.getAmount() );
			// Only the last non-negative line is rewritten; each earlier line just reduces the
			// amount that last line must hold.
			if ( i == nonNegList.size() - 1 )
			{
				currLine.setAmount( QBUtil.MoneyToQBAmtType( adjustTotal ) );
			}
			else
			{
				adjustTotal = adjustTotal.subtract( val );
			}
		}
	}

	/**
	 * Checks the account through qbExport first, then appends an expense line with the account's
	 * id, the amount and the memo; a class ref is added only for a non-empty class name.
	 */
	protected void addExpenseLineAdd( BillAdd ba, AsAccountFpo asAccount, String qbClassName, String expMemoStr, Money amt ) throws FBException
	{
		qbExport.checkAccountExists( asAccount );

		ExpenseLineAdd expLA = new ExpenseLineAdd();
		ba.addExpenseLineAdd( expLA );
		expLA.setAccountRefListID( asAccount.getAccountingId() );
		expLA.setAmount( QBUtil.MoneyToQBAmtType( amt ) );
		expLA.setMemo( expMemoStr );

		if ( !Util.isEmpty( qbClassName ) )
		{
			expLA.setClassRefFullName( qbClassName );
		}
	}

	/**
	 * Returns null on success and on status 3231, otherwise an error message. On success it marks
	 * the order posted and copies the transaction id, number and edit sequence onto the order and
	 * onto every item except type 6. Line ids are taken by position from the returned choices. The
	 * counter advances only for items that got an item line, which keeps it in step with
	 * createBill skipping type 6.
	 */
	private String processBillAddResponse( QBXML response, IOrder egOrderClone )
	{
		BillAddRs billAddRs = response.getResponse( 0, BillAddRs.class );

		int statusCode = billAddRs.getStatusCode();
		// 3231: the request has not been processed
		if ( statusCode == 3231 )
		{
			egOrderClone.setPosted( false );
			FBLogger.warn( "The request has not been processed." );
			return null;
		}
		else if ( statusCode != 0 )
		{
			return ("An error occurred creating the following bill: "
					+ egOrderClone.getMemo() + "\nThe bill has a vendor of: "
					+ egOrderClone.getVendorFPO().getName() + "\n" + billAddRs.getStatusMessage() + "\n\n");
		}

		BillRet billRet = billAddRs.getBillRet();

		egOrderClone.setPosted( true );
		egOrderClone.setEditSequence( billRet.getTxnCore().getEditSequence() );
		egOrderClone.setTxnID( billRet.getTxnCore().getTxnID() );
		egOrderClone.setTxnNumber( billRet.getTxnCore().getTxnNumber() );

		int currIndex = 0;
		for ( IOrderItem soi : egOrderClone.getItemList() )
		{
			// items of type 6 were not added as item lines
			if ( soi.getOrderItemType() == 6 )
			{
				continue;
			}

			soi.setTxnID( billRet.getTxnCore().getTxnID() );
			soi.setEditSequence( billRet.getTxnCore().getEditSequence() );

			// Items store the transaction number, as text, as their ref number.
			soi.setRefNumber( String.valueOf( billRet.getTxnCore().getTxnNumber() ) );

			if ( currIndex <= billRet.getChoiceList().size() )
			{
				soi.setTxnLineID( billRet.getChoice( currIndex++ ).getItemLineRet().getTxnLineID() );
			}
		}
		return null;
	}

	/**
	 * Builds and sends one VendorCreditAdd and returns an empty string on success, otherwise the
	 * error text. Unlike bills, every item gets an item line and costs are negated. There is no
	 * subtotal or journal-entry path, and no transaction ids are copied back. An FBException is
	 * logged and its message returned with no rollback. Status 0 marks the order posted; 3231 and
	 * any other failure mark it unposted, and only other failures add a message.
	 */
	public String createVendorCredit( IOrder egOrderClone )
	{
		VendorCreditAddRq vendorCreditAddRq = null;
		VendorCreditAdd vendorCredit = null;
		StringBuilder retval = new StringBuilder();
		boolean isMultiCurrency = ( egOrderClone.getCurrencyRate() > 0 )
				&& !PropertyUtil.isAu() && UtilCurrency.isMultiCurrency();

		try
		{
			vendorCreditAddRq = new VendorCreditAddRq();
			QBXML qbxmlToRollback = new QBXML( vendorCreditAddRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR );
			vendorCredit = new VendorCreditAdd();
			vendorCreditAddRq.setVendorCreditAdd( vendorCredit );

			if ( !Util.isEmpty( egOrderClone.getMemo() ) )
			{
				vendorCredit.setMemo( egOrderClone.getMemo() );
			}

			if ( isMultiCurrency )
			{
				vendorCredit.setExchangeRate( egOrderClone.getCurrencyRate() );
			}

			vendorCredit.setTxnDate( QBUtil.DateToQBDate( egOrderClone.getDate() ) );

			// set vendor
			VendorFpo vendorFPO = egOrderClone.getVendorFPO();

			//The vendor credit only needs a vendor name in the ref
			String vendorName = vendorFPO.getName();

			// An empty vendor name is thrown and caught below, so nothing is sent.
			if ( Util.isEmpty( vendorName ) )
			{
				throw new FBException( "Purchase order requires a vendor." );
			}

			vendorCredit.setVendorRefFullName( vendorName );

			// set the items for the PO
			List<IOrderItem> itemList = egOrderClone.getItemList();

			if ( Util.isEmpty( itemList ) )
			{
				throw new FBException( "Vendor credit doesn't contain any items." );
			}

			ItemLineAdd currItem;

			for ( IOrderItem orderItem : itemList )
			{
				currItem = new ItemLineAdd();
				vendorCredit.addItemLineAdd( currItem );
				//all items map to one QB item.
				currItem.setItemRefFullName( "FB_Item" );
				currItem.setDesc( orderItem.getDescription() );
				currItem.setQuantity( QBUtil.QuantityToQBQuantype( orderItem.getQuantity() ) );

				// Outside the US a tax code ref is set from the item's tax code on every line.
				if ( !PropertyUtil.isUs() )
				{
					GenericListRef salesTaxCodeRef = new GenericListRef();
					salesTaxCodeRef.setFullName( orderItem.getTaxCode() );
					currItem.setSalesTaxCodeRef( salesTaxCodeRef );
				}

				// This test uses only the AU flag and the multicurrency setting, not the order's
				// rate. For example, a unit amount of 10.00 at rate 1.25 gives a cost of -8.00.
				if ( PropertyUtil.isAu() || !UtilCurrency.isMultiCurrency() )
				{
					currItem.setCost( QBUtil.MoneyToQBPriceType( orderItem.getUnitAmount().negate() ) );
				}
				else
				{
					currItem.setCost( QBUtil.MoneyToQBPriceType( orderItem.getUnitAmount().
							divide( egOrderClone.getCurrencyRate() ).negate() ) );
				}

				String qbClassName = getQbClassName( orderItem );

				if ( qbClassName != null )
				{
					currItem.setClassRefFullName( qbClassName );
				}

				// Without an inventory asset account the item keeps its line but gets no override
				// account, variance lines or landed-cost line.
				if ( orderItem.getInventoryAssetAccount() != null )
				{
					AsAccountFpo iaa = orderItem.getInventoryAssetAccount();
					qbExport.checkAccountExists( iaa );
					currItem.setOverrideItemAccountRefListID( iaa.getAccountingId() );

					// These are the same paired lines as on bills: the negated variance goes to
					// cost variance and the variance itself to inventory, so the credit total is
					// unaffected.
					if ( !orderItem.getTotalVariance().isZero() )
					{
						// Record the variance between the standard cost going into inventory and
						// the average total cost in standard cost variance.
						Money unitVariance = orderItem.getTotalVariance().divide( orderItem.getQuantity() );
						String msg;

						if ( orderItem.getOrderItemType() == 4 )
						{
							msg = ": Cost Difference: ";
						}
						else
						{
							msg = ": Standard Cost Variance: ";
						}

						AsAccountFpo costVarianceAccount = orderItem.getCostVarianceAccount();
						qbExport.checkAccountExists( costVarianceAccount );
						ExpenseLineAdd expLA = new ExpenseLineAdd();
						vendorCredit.addExpenseLineAdd( expLA );
						expLA.setAccountRefListID( orderItem.getCostVarianceAccount().getAccountingId() );
						expLA.setAmount( QBUtil.MoneyToQBAmtType( orderItem.getTotalVariance().negate() ) );

						String expMemoStr = orderItem.getName() + msg + unitVariance.abs().toFullStringWithCode();

						expLA.setMemo( expMemoStr );

						//in case there's an override
						qbClassName = getQbClassName( orderItem );

						if ( qbClassName != null )
						{
							expLA.setClassRefFullName( qbClassName );
						}

						// put the variance this number into Inventory Asset with the same memo
						expLA = new ExpenseLineAdd();
						vendorCredit.addExpenseLineAdd( expLA );
						expLA.setAccountRefListID( iaa.getAccountingId() );
						expLA.setAmount( QBUtil.MoneyToQBAmtType( orderItem.getTotalVariance() ) );
						expLA.setMemo( expMemoStr );

						// In case there's an override, the ExpenseLineAdd must have classRef.
						if ( qbClassName != null )
						{
							expLA.setClassRefFullName( qbClassName );
						}
					}

					// The landed-cost check runs for every item that has an inventory asset
					// account, after any variance lines for that item.
					handleVendorCreditLandedCost( vendorCredit, orderItem, iaa );
				}
			}

			QBXML response = qbConnectionManager.send( qbxmlToRollback );

			VendorCreditAddRs vcar = response.getResponse( 0, VendorCreditAddRs.class );

			int statusCode = vcar.getStatusCode();
			if ( statusCode == 0 )
			{
				egOrderClone.setPosted( true );
			}
			// 3231: the request has not been processed
			else if ( statusCode == 3231 )
			{
				egOrderClone.setPosted( false );
			}
			else
			{
				egOrderClone.setPosted( false );

				String answer = vcar.getStatusMessage() + "\nAn error occurred creating the vendor credit:  "
						+ egOrderClone.getMemo() + "\nThe vendor credit has a vendor of \n" + egOrderClone.getVendorFPO().
						getName();
				retval.append( answer );
			}
		}
		catch ( FBException ex )
		{
			FBLogger.error( ex.getMessage(), ex );
			retval.append( ex.getMessage() );
		}

		return retval.toString();
	}

	/**
	 * Adds a single line of landed minus total to the inventory asset account, with the absolute
	 * difference in the memo. For example, landed 98.00 against a total of 100.00 adds -2.00 with
	 * a memo showing 2.00.
	 */
	private void handleVendorCreditLandedCost( VendorCreditAdd vendorCredit, IOrderItem orderItem, AsAccountFpo inventoryAssetAccount )
	{
		// cost adjustments (type 4) get no landed cost line;
		// otherwise add one if the landed cost was different from the total cost
		if ( orderItem.getOrderItemType() != 4
				&& !orderItem.getLandedTotalCost().equals( orderItem.getTotal() ) )
		{
			// Record the difference between the standard total cost and the
			// total landed amount.
			String msg;

			msg = ": Landed cost difference: ";

			Money diffTotalCost = orderItem.getLandedTotalCost().subtract( (orderItem.getTotal()) );
			String expMemoStr = orderItem.getName() + msg
					+ diffTotalCost.abs().toFullStringWithCode();

			ExpenseLineAdd elad = new ExpenseLineAdd();
			vendorCredit.addExpenseLineAdd( elad );
			elad.setAmount( QBUtil.MoneyToQBAmtType( diffTotalCost ) );
			elad.setMemo( expMemoStr );
			elad.setAccountRefListID( inventoryAssetAccount.getAccountingId() );

			// in case there's an override, the ExpenseLineAdd must have classRef
			String qbClassName = getQbClassName( orderItem );

			if ( qbClassName != null )
			{
				elad.setClassRefFullName( qbClassName );
			}
		}
	}

	/**
	 * Posts one two-line journal entry that moves the rounded absolute amount between the
	 * inventory asset account and the adjustment account. adjustType and the sign of amount set
	 * the direction. Returns null when nothing is posted or the post succeeds, otherwise error
	 * text. On success the entry's ids are recorded on inOrderItem.
	 */
	public String adjustInventory( int adjustType, Money amount,
			String memo,
			java.util.Date d,
			AsAccountFpo inventoryAssetAsAccount,
			AsAccountFpo inventoryAdjustAsAccount,
			String inClassName,
			IOrderItem inOrderItem, CustomerFpo customerFpo )
	{								

		// A zero amount, or two accounts with the same id, would give an entry with no effect, so
		// the method returns null and inOrderItem is left untouched.
		if ( ( amount.isZero() ) || ( inventoryAdjustAsAccount.getAccountingId().equals(
				inventoryAssetAsAccount.getAccountingId() ) ) )
		{
			return null;
		}

		JournalDebitLine journalDebitLine = new JournalDebitLine();
		journalDebitLine.setAccountRef( new GenericListRef() );
		JournalCreditLine journalCreditLine = new JournalCreditLine();
		journalCreditLine.setAccountRef( new GenericListRef() );

		// The customer's list id comes from the cache and goes on both lines; fromGlEntry is true
		// when the adjustment account has the cost-of-goods-sold type.
		if ( customerFpo != null && customerFpo.getId() > 0 )
		{
			String customerListID = getQBCache().getCachedCustomerMap().get( customerFpo.getId() );
			boolean fromGlEntry = ( inventoryAdjustAsAccount.getTypeId() == ASAccountTypeConst.COSTOFGOODSSOLD.getId() );
			qbExport.addCustomerToJournalEntry( journalDebitLine, customerListID, fromGlEntry );
			qbExport.addCustomerToJournalEntry( journalCreditLine, customerListID, fromGlEntry );
		}

		switch ( adjustType )
		{
			// Type 1 always debits the inventory asset and credits the adjustment account,
			// whatever the sign of amount.
			case 1:

				journalDebitLine.getAccountRef().setListID( inventoryAssetAsAccount.getAccountingId() );
				journalCreditLine.getAccountRef().setListID( inventoryAdjustAsAccount.getAccountingId() );
				break;

			// Type 2: a negative amount debits the inventory asset and a positive one debits the
			// adjustment account, so -7.00 posts a 7.00 debit to the asset.
			case 2:

				if ( amount.isNegative() )
				{
					journalDebitLine.getAccountRef().setListID( inventoryAssetAsAccount.getAccountingId() );
					journalCreditLine.getAccountRef().setListID( inventoryAdjustAsAccount.getAccountingId() );
				}
				else
				{
					journalDebitLine.getAccountRef().setListID( inventoryAdjustAsAccount.getAccountingId() );
					journalCreditLine.getAccountRef().setListID( inventoryAssetAsAccount.getAccountingId() );
				}
				break;

			// Types 3 to 6 run the other way: a negative amount debits the adjustment account and
			// a positive one debits the inventory asset.
			case 3:
			case 4:
			case 5:
			case 6:

				if ( amount.isNegative() )
				{
					journalDebitLine.getAccountRef().setListID( inventoryAdjustAsAccount.getAccountingId() );
					journalCreditLine.getAccountRef().setListID( inventoryAssetAsAccount.getAccountingId() );
				}
				else
				{
					journalDebitLine.getAccountRef().setListID( inventoryAssetAsAccount.getAccountingId() );
					journalCreditLine.getAccountRef().setListID( inventoryAdjustAsAccount.getAccountingId() );
				}
				break;

			// Any other type is logged and returned as text before anything is sent.
			default:
				FBLogger.error( "Unknown adjustment type.  adjustType = " + adjustType );
				return "Unknown adjustment type.  adjustType = " + adjustType;
		}

		// The sign is carried only by the direction chosen above; the amount is rounded and made
		// positive, so -12.50 posts as 12.50 on both lines.
		Money fees = amount.round().abs();

		setJournalEntryAmounts( fees, journalDebitLine, journalCreditLine );

		journalDebitLine.setMemo( memo );
		journalCreditLine.setMemo( memo );

		// The name is trimmed, so a whitespace-only class name counts as empty and is left off;
		// class refs also require trackingClasses from beforeExport.
		if ( inClassName != null )
		{
			inClassName = inClassName.trim();
		}

		if ( trackingClasses && !Util.isEmpty( inClassName ) )
		{
			journalDebitLine.setClassRefFullName( inClassName );
			journalCreditLine.setClassRefFullName( inClassName );
		}

		JournalEntryAddRq journalEntryAddRq = new JournalEntryAddRq();
		QBXML qbToSend = new QBXML( journalEntryAddRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR );

		JournalEntryAdd journalEntryAdd = new JournalEntryAdd();
		journalEntryAddRq.setJournalEntryAdd( journalEntryAdd );

		JournalEntryAdd.Choice debitChoice = new JournalEntryAdd.Choice();
		debitChoice.setJournalDebitLine( journalDebitLine );

		journalEntryAdd.addChoice( debitChoice );

		JournalEntryAdd.Choice creditChoice = new JournalEntryAdd.Choice();
		creditChoice.setJournalCreditLine( journalCreditLine );
		journalEntryAdd.addChoice( creditChoice );
		journalEntryAdd.setTxnDate( QBUtil.DateToQBDate( d ) );

		QBXML response = qbConnectionManager.send( qbToSend );

		JournalEntryAddRs journalAddRs = response.getResponse( 0, JournalEntryAddRs.class );

		// Without a response object the request XML is returned, so the caller can see exactly
		// what failed.
		if ( journalAddRs == null )
		{
			FBLogger.error( "Unable to add the following Journal Entry. \n" + UtilXML.getXML( journalEntryAddRq ) );
			return "Unable to add the following Journal Entry. \n" + UtilXML.getXML( journalEntryAddRq );
		}

		int statusCode = journalAddRs.getStatusCode();
		if ( statusCode == 0 )
		{
			JournalEntryRet journalEntryRet = journalAddRs.getJournalEntryRet();

			inOrderItem.setTxnID( journalEntryRet.getTxnCore().getTxnID() );

			// The first returned line is read as the debit line, matching the order in which the
			// lines were added, and its line id is stored on the item.
			JournalEntryRet.Choice choice = journalEntryRet.getChoice( 0 );
			journalDebitLine = choice.getJournalDebitLine();

			inOrderItem.setTxnLineID( journalDebitLine.getTxnLineID() );
			inOrderItem.setEditSequence( journalEntryRet.getTxnCore().getEditSequence() );
			inOrderItem.setRefNumber( journalEntryRet.getRefNumber() );

			return null;
		}
		// 3120: account not found
		else if ( statusCode == 3120 )
		{
			String answer = String.format( "Unable to find account in %s.", PropertyUtil.getAccountingDisplayName() );

			// The message names whichever account's id appears in the status text, checking the
			// adjustment account first, and ends with the memo.
			if ( journalAddRs.getStatusMessage().contains( inventoryAdjustAsAccount.getAccountingId() ) )
			{
				answer += " (" + inventoryAdjustAsAccount.getName() + ")";
			}
			else if ( journalAddRs.getStatusMessage().contains( inventoryAssetAsAccount.getAccountingId() ) )
			{
				answer += " (" + inventoryAssetAsAccount.getName() + ")";
			}

			answer += String.format( "\nPlease re-integrate with %s to set the default account and check "
					+ "the accounts on the part.", PropertyUtil.getAccountingDisplayName() ) + "\n" + memo;
			return answer;
		}

		FBLogger.error( journalAddRs.getStatusMessage() );
		return journalAddRs.getStatusMessage();
	}

	/**
	 * Compares the two lines' account list ids; the credit line's account ref and list id must not
	 * be null.
	 */
	protected boolean isJournalEntryAffectingDifferentAccounts( JournalDebitLine journalDebitLine, JournalCreditLine journalCreditLine )
	{
		String creditAccount = journalCreditLine.getAccountRef().getListID();
		String debitAccount = journalDebitLine.getAccountRef().getListID();
		return !creditAccount.equals( debitAccount );
	}

	/**
	 * Checks whether QuickBooks has been configured before, that is whether the FB_Item item exists.
	 *
	 * @return true if it already has been configured. False otherwise.
	 */
	public boolean configuredBefore()
	{
		// Sends a live query on each call; any failing status counts as not configured.
		return itemExists( "FB_Item" ) != null;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	protected void setErrorCode( int errorCode )
	{
		this.errorCode = errorCode;
	}

	public QBExport getQBExport()
	{
		return qbExport;
	}

	public QBCache getQBCache()
	{
		return qbCache;
	}

	/**
	 * Uses only the first returned entry and its first line. It takes the credit line's amount and
	 * memo when present, otherwise the debit line's, and returns null when no entry comes back.
	 * The result is always marked posted.
	 */
	public JournalEntry getJournalEntry( String txnID )
	{
		List<JournalEntryRet> listJournalEntryRet = qbExport.getJournalEntryRet( txnID );

		if ( Util.isEmpty( listJournalEntryRet ) )
		{
			return null;
		}
		else
		{
			JournalEntryRet journalEntryRet = listJournalEntryRet.get( 0 );

			JournalEntryRet.Choice choice = journalEntryRet.getChoice( 0 );

			JournalCreditLine journalCreditLine = choice.getJournalCreditLine();
			Money amount;
			String memo;

			if ( journalCreditLine != null )
			{
				amount = new Money( journalCreditLine.getAmount() );
				memo = journalCreditLine.getMemo();
			}
			else
			{
				JournalDebitLine journalDebitLine = choice.getJournalDebitLine();
				amount = new Money( journalDebitLine.getAmount() );
				memo = journalDebitLine.getMemo();
			}

			JournalEntry je = new JournalEntry();
			je.setAmount( amount );
			je.setDate( QBUtil.qbDateTimeToDate( journalEntryRet.getTxnDate() ) );
			je.setExtRefNumber( journalEntryRet.getRefNumber() );
			je.setExtTxnHash( journalEntryRet.getTxnCore().getEditSequence() );
			je.setExtTxnID( journalEntryRet.getTxnCore().getTxnID() );
			je.setMemo( memo );
			je.setPosted( true );

			return je;
		}
	}

	public String getCompanyFilename()
	{
		return companyFilename;
	}

	/**
	 * nexusConnect calls this with the path the connection manager returns.
	 */
	public void setCompanyFilename( String companyFilename )
	{
		this.companyFilename = companyFilename;
	}

	/**
	 * The fallback is January 1, 1970 at the current time of day, because Calendar.set leaves the
	 * time fields as they were. It is returned when the response is missing or its status is not
	 * 0.
	 */
	public Date getLastRestoreTime()
	{
		Calendar cal = Calendar.getInstance();
		cal.set( 1970, Calendar.JANUARY, 1 );
		Date lastTime = cal.getTime();

		CompanyActivityQueryRq companyActivityQueryRq = new CompanyActivityQueryRq();
		QBXML qbxmlToRollback = new QBXML( companyActivityQueryRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR );
		QBXML response = qbConnectionManager.send( qbxmlToRollback );

		CompanyActivityQueryRs companyActivityQueryRs = response.getResponse( 0, CompanyActivityQueryRs.class );

		if ( companyActivityQueryRs == null || companyActivityQueryRs.getStatusCode() != 0 )
		{
			return lastTime;
		}
		else
		{
			String qbDate = companyActivityQueryRs.getCompanyActivityRet().getLastRestoreTime();
			lastTime = QBUtil.qbDateTimeToDate( qbDate );
			return lastTime;
		}
	}

	/**
	 * Sends an account query and a deleted-list query in one message and reads their replies at
	 * indexes 0 and 1. qbList gets accounts modified since the date, inactive ones included.
	 * deletedList gets bare QBAccounts that hold only a list id. Status 1 counts as an empty
	 * result. Any other non-zero status returns false, and a failed account query returns before
	 * deletions are read. Missing replies are skipped, so true can come back with both lists
	 * untouched.
	 */
	public boolean getModifiedAccounts( Date lastSyncModify, List<QBAccount> qbList, List<QBAccount> deletedList )
	{
		AccountQueryRq qb = new AccountQueryRq();
		ListDeletedQueryRq deletedQueryRQ = new ListDeletedQueryRq();
		QBXML request = new QBXML( qb, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR );

		request.addRequest( deletedQueryRQ );

		AccountListQuery alq = new AccountListQuery();
		AccountListFilter alf = new AccountListFilter();
		ListFilter lf = new ListFilter();

		// On AU databases every account type is listed explicitly in the filter.
		if ( PropertyUtil.isAu() )
		{
			// make sure we get all account types for AU
			List<AccountTypeConst> accountTypeList = new ArrayList<>();
			Collections.addAll( accountTypeList, AccountTypeConst.values() );
			alf.setAccountTypeList( accountTypeList );
		}

		alf.setListFilter( lf );
		alq.setAccountListFilter( alf );
		qb.setAccountListQuery( alq );

		lf.setActiveStatusType( ActiveStatusTypeConst.ALL );
		lf.setFromModifiedDate( QBUtil.DateToQBDate( lastSyncModify ) );

		ListDeletedQuery ldq = new ListDeletedQuery();
		deletedQueryRQ.setListDeletedQuery( ldq );

		List<ListDelTypeConst> listDelTypeList = new ArrayList<>();
		listDelTypeList.add( ListDelTypeConst.ACCOUNT );
		ldq.setListDelTypeList( listDelTypeList );

		DeletedDateRangeFilter ddrf = new DeletedDateRangeFilter();
		ldq.setDeletedDateRangeFilter( ddrf );
		ddrf.setFromDeletedDate( QBUtil.DateToQBDate( lastSyncModify ) );

		QBXML response = qbConnectionManager.send( request );
		AccountQueryRs aqr = response.getResponse( 0, AccountQueryRs.class );
		//process accounts modified in QB
		if ( aqr != null && aqr.getStatusCode() == 0 )
		{
			for ( AccountRet accountRet : aqr.getAccountRetList() )
			{
				QBAccount account;
				account = new QBAccount( accountRet.getFullName(), accountRet.getListCore().getListID(), accountRet.getAccountType(), new Money( accountRet.getBalance() ), accountRet.getAccountNumber() );
				// get the <EditSequence> for syncho to
				// know the if different from the one in account
				account.setAccountingHash( accountRet.getListCore().getEditSequence() );
				account.setDateCreated( QBUtil.qbDateTimeToDate( accountRet.getListCore().getTimeCreated() ) );
				account.setDateLastModified( QBUtil.qbDateTimeToDate( accountRet.getListCore().getTimeModified() ) );
				account.setActive( accountRet.isActive() );
				qbList.add( account );
			}
		}
		// status 1: no accounts returned
		else if ( aqr != null && aqr.getStatusCode() != 1 )
		{
			FBLogger.debug( aqr.getStatusMessage() );
			return false;
		}

		//process accounts deleted in QB
		ListDeletedQueryRs dqr = response.getResponse( 1, ListDeletedQueryRs.class );

		if ( dqr != null && dqr.getStatusCode() == 0 )
		{
			for ( ListDeletedRet ldqr : dqr.getListDeletedRetList() )
			{
				QBAccount account = new QBAccount();
				account.setAccountingID( ldqr.getListID() );
				deletedList.add( account );
			}
		}
		else if ( dqr != null && dqr.getStatusCode() != 1 )
		{
			FBLogger.debug( dqr.getStatusMessage() );
			return false;
		}

		return true;
	}

	/**
	 * Must run before each export. Class refs are sent only when the class tracking property is on
	 * and the file reports class tracking, so a property that is on with the file off leaves
	 * trackingClasses false. The new QBCache drops any cached customer ids.
	 */
	public void beforeExport()
	{
		trackingClasses = SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean();
		if ( trackingClasses && !curTrackingClasses )
		{
			// QB is not tracking classes
			trackingClasses = false; // can't send classes to QB
		}

		qbCache = new QBCache();
	}

	/**
	 * Looks up the account by full name. A match of a different type is refused with a message
	 * asking the user to change it in the accounting program, because the type is not modified
	 * here; otherwise the match is returned. A missing account is created active, with the
	 * description only when it is non-empty. An empty name, a null response or a failed add throws
	 * FBException.
	 */
	private AccountRet ensureAccountExists( String name, String description, AccountTypeConst accountTypeConst )
			throws FBException
	{
		if ( Util.isEmpty( name ) )
		{
			throw new FBException( "Account name cannot be empty." );
		}

		AccountRet accountRet = getAccount( name, false );

		//If the account exists return it
		if ( accountRet != null )
		{
			if ( accountRet.getAccountType() != accountTypeConst )
			{
				//There is an account in QuickBooks with the same name but of
				//a different type. The account type is not changed here;
				//the user will have to fix it in QuickBooks.
				throw new FBException( String.format( "Stockwell is not able to modify %s accounts.  "
														+ "Go to %s and change the account named "
														+ "%s to be an account of type %s.",
														PropertyUtil.getAccountingDisplayName(),
														PropertyUtil.getAccountingDisplayName(),
														name, accountTypeConst.toString() ) );
			}
			return accountRet;
		}

		//Create it in QuickBooks if it does not exist.
		AccountAddRq accountAddRq = new AccountAddRq();
		QBXML qbxmlToRollback = new QBXML( accountAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR );
		AccountAdd accountAddType = new AccountAdd();

		accountAddType.setActive( true );
		accountAddRq.setAccountAdd( accountAddType );
		accountAddType.setName( name );
		accountAddType.setAccountType( accountTypeConst );

		if ( !Util.isEmpty( description ) )
		{
			accountAddType.setDesc( description );
		}

		QBXML response = qbConnectionManager.send( qbxmlToRollback );

		AccountAddRs accountAddRs = response.getResponse( AccountAddRs.class );

		if ( accountAddRs == null )
		{
			throw new FBException( String.format(
					"Unable to add a needed account (%s).", name ) );
		}
		else if ( !QbStatusConst.isSuccess( accountAddRs.getStatusCode() ) )
		{
			FBLogger.error( accountAddRs.getStatusMessage() );
			throw new FBException( accountAddRs.getStatusMessage() );
		}

		return accountAddRs.getAccountRet();
	}

	/**
	 * Queries the company preferences on every call and expects the reply and its multicurrency
	 * section to be present.
	 */
	public boolean isQbMultiCurrencyOn()
	{
		PreferencesQueryRq preferencesRq = new PreferencesQueryRq();
		QBXML req = new QBXML( preferencesRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR );

		QBXML response = qbConnectionManager.send( req );
		PreferencesQueryRs preferencesRs = response.getResponse( PreferencesQueryRs.class );

		return preferencesRs.getPreferencesRet().getMultiCurrencyPreferences().isMultiCurrencyOn();

	}

	/**
	 * With isMultiCurrency set, name is a currency name and the query returns accounts payable
	 * accounts in that currency; otherwise it is an exact full-name lookup. Returns the first
	 * match, or null for a missing reply or a failing status.
	 */
	public AccountRet getAccount( String name, boolean isMultiCurrency )
	{
		AccountQueryRq accountQueryRq = new AccountQueryRq();
		QBXML req = new QBXML( accountQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR );
		AccountListQuery alq = new AccountListQuery();
		accountQueryRq.setAccountListQuery( alq );

		if ( isMultiCurrency )
		{
			//query the accounts payable accounts by currency name
			CurrencyFilter cf = new CurrencyFilter();
			cf.addFullName( name );

			List<AccountTypeConst> typeList = new ArrayList<>();
			typeList.add( AccountTypeConst.ACCOUNTS_PAYABLE );

			AccountListFilter alf = new AccountListFilter();
			alf.setCurrencyFilter( cf );
			alf.setAccountTypeList( typeList );

			alq.setAccountListFilter( alf );
		}
		else
		{
			alq.addFullName( name );
		}

		QBXML response = qbConnectionManager.send( req );
		AccountQueryRs accountQueryRs = response.getResponse( AccountQueryRs.class );

		if ( ( accountQueryRs == null ) || !QbStatusConst.isSuccess( accountQueryRs.getStatusCode() ) )
		{
			return null;
		}
		else
		{
			return accountQueryRs.getAccountRet( 0 );
		}
	}
	/**
	 * This maps a setting to the type of its default account.
	 */
	private static final Map<String, AccountTypeConst> initDefaultAccountsCacheMap()
	{
		// Several settings share a type: most expense settings map to EXPENSE, inventory
		// adjustment shares COST_OF_GOODS_SOLD with the COGS account, and cost variance and
		// inventory asset are both OTHER_CURRENT_ASSET.
		Map<String, AccountTypeConst> map = new HashMap<>();

		map.put( SystemPropertyConst.ACCOUNT_PAYABLE_ID.getName(), AccountTypeConst.ACCOUNTS_PAYABLE );
		map.put( SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getName(), AccountTypeConst.ACCOUNTS_RECEIVABLE );
		map.put( SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getName(), AccountTypeConst.OTHER_CURRENT_ASSET );
		map.put( SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getName(), AccountTypeConst.FIXED_ASSET );
		map.put( SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getName(), AccountTypeConst.EXPENSE );
		map.put( SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getName(), AccountTypeConst.EXPENSE );
		map.put( SystemPropertyConst.ACCOUNT_SERVICE_ID.getName(), AccountTypeConst.EXPENSE );
		map.put( SystemPropertyConst.ACCOUNT_LABOR_ID.getName(), AccountTypeConst.EXPENSE );
		map.put( SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getName(), AccountTypeConst.EXPENSE );
		map.put( SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), AccountTypeConst.INCOME );
		map.put( SystemPropertyConst.ACCOUNT_DISCOUNT_INCOME_ID.getName(), AccountTypeConst.INCOME );
		map.put( SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName(), AccountTypeConst.EXPENSE );
		map.put( SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(), AccountTypeConst.EXPENSE );
		map.put( SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName(), AccountTypeConst.INCOME );
		map.put( SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getName(), AccountTypeConst.EXPENSE );
		map.put( SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), AccountTypeConst.OTHER_CURRENT_LIABILITY );
		map.put( SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName(), AccountTypeConst.OTHER_CURRENT_ASSET );
		map.put( SystemPropertyConst.ACCOUNT_COGS_ID.getName(), AccountTypeConst.COST_OF_GOODS_SOLD );
		map.put( SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName(), AccountTypeConst.COST_OF_GOODS_SOLD );
		map.put( SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getName(), AccountTypeConst.EXPENSE );
		map.put( SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), AccountTypeConst.OTHER_CURRENT_ASSET );

		return map;

	}

	/**
	 * Retrieves from the map the account type for the setting, then makes sure an account with that name and
	 * type exists, creating it if needed.
	 * <p>
	 * @param name Name of the account.
	 * @param description Description used when the account is created.
	 * @param key Setting whose default account type is used.
	 * @return the existing or created account
	 * @throws FBException if the account can't be created or exists with a different type
	 */
	public AccountRet createAccount( String name, String description, String key ) throws FBException
	{
		// A key that is not in the map passes a null type to ensureAccountExists.
		return ensureAccountExists( name, description, defaultAccountsMap.get( key ) );
	}

	/**
	 * Reads the account by list id, then either prepends description with a space or removes it
	 * from the current description, and sends the result as a modification. A failed read returns
	 * silently and the reply to the modification is not checked. The EditSequence sent is
	 * asAccount's stored hash, so it must match the file's current one.
	 */
	public void modifyAccount( AsAccountFpo asAccount, String description, boolean addDescription )
	{
		// get the current account from QB
		AccountQueryRq accountQueryRq = new AccountQueryRq();
		QBXML qbRequest = new QBXML( accountQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR );

		AccountListQuery accountListQuery = new AccountListQuery();
		accountQueryRq.setAccountListQuery( accountListQuery );
		accountListQuery.addListID( asAccount.getAccountingId() );
		QBXML response = qbConnectionManager.send( qbRequest );

		if ( ( response != null ) && ( response.getResponse( AccountQueryRs.class ) != null ) )
		{
			AccountQueryRs accountQueryRs = response.getResponse( AccountQueryRs.class );

			if ( !QbStatusConst.isSuccess( accountQueryRs.getStatusCode() )
					|| Util.isEmpty( accountQueryRs.getAccountRetList() ) )
			{
				return;
			}

			AccountRet accountRet = accountQueryRs.getAccountRetList().get( 0 );
			String qbDescription = accountRet.getDesc();

			if ( addDescription )
			{
				if ( !Util.isEmpty( qbDescription ) )
				{
					qbDescription = description + " " + qbDescription;
				}
				else
				{
					qbDescription = description;
				}
			}
			else
			{
				if ( qbDescription == null )
				{
					qbDescription = "";
				}
				// Every occurrence is removed and the result trimmed; removing "Legacy" from
				// "Legacy Inventory" leaves "Inventory".
				qbDescription = qbDescription.replace( description, "" ).trim();
			}

			AccountModRq accountModRq = new AccountModRq();
			qbRequest = new QBXML( accountModRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR );
			AccountMod accountMod = new AccountMod();
			accountModRq.setAccountMod( accountMod );

			accountMod.setDesc( qbDescription );
			ListCoreMod listCoreMod = new ListCoreMod();
			accountMod.setListCoreMod( listCoreMod );
			listCoreMod.setListID( asAccount.getAccountingId() );
			listCoreMod.setEditSequence( asAccount.getAccountingHash() );

			qbConnectionManager.send( qbRequest );
		}
	}

	/**
	 * This method tries to create item receipts.
	 *
	 * @param erpObjectList The orders used to create the item receipts.
	 *
	 * @return the error detail, empty if no error occurred, or null if the list is empty.
	 */
	public String createItemReceipts( List<IOrder> erpObjectList )
	{
		if ( Util.isEmpty( erpObjectList ) )
		{
			return null;
		}

		StringBuilder retval = new StringBuilder();
		QBXML response = null;

		for ( IOrder erpObject : erpObjectList )
		{
			try
			{
				VendorFpo vendorFPO = erpObject.getVendorFPO();
				String vendorName = vendorFPO.getName();

				if ( Util.isEmpty( vendorName ) )
				{
					throw new FBException( "Purchase order requires a vendor." );
				}

				ItemReceiptAddRq itemReceiptAddRq = new ItemReceiptAddRq();
                ItemReceiptAdd itemReceiptAdd = new ItemReceiptAdd();
                itemReceiptAddRq.setItemReceiptAdd(itemReceiptAdd);
				QBXML qbToSend = new QBXML( itemReceiptAddRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR );

				itemReceiptAdd.setVendorRefFullName( vendorName );
				itemReceiptAdd.setRefNumber( erpObject.getRefNumber() );
				itemReceiptAdd.setTxnDate( QBUtil.DateToQBDate( erpObject.getDate() ) );

				// The exchange rate is set whenever multicurrency is on outside AU, whatever the
				// rate; the A/P account below is then set only when multicurrency is off or the
				// order's rate is 0 or less.
				if ( UtilCurrency.isMultiCurrency() && !PropertyUtil.isAu() )
				{
					itemReceiptAdd.setExchangeRate( erpObject.getCurrencyRate() );
				}

				setItemReceiptAccountsPayable( erpObject, itemReceiptAdd );

				if ( !Util.isEmpty( erpObject.getMemo() ) )
				{
					itemReceiptAdd.setMemo( erpObject.getMemo() );
				}

				// set the item lines and the variance expense lines
				for ( IOrderItem orderItem : erpObject.getItemList() )
				{
					ItemLineAdd itemLine = UtilJibx.appendItemLineAdd( itemReceiptAdd );
					itemLine.setItemRefFullName( "FB_Item" );
					itemLine.setQuantity( QBUtil.QuantityToQBQuantype( orderItem.getQuantity() ) );
					// convertToCurrency divides by the order's rate outside AU when multicurrency
					// is on, so 12.00 at rate 1.50 becomes 8.00.
					itemLine.setCost( QBUtil.MoneyToQBPriceType( convertToCurrency( orderItem.getUnitAmount(), erpObject.getCurrencyRate() ) ) );

					IEntity orderItemCustomer = orderItem.getCustomer();
					// The customer ref is set whenever a customer is present, using its accounting
					// id as it stands.
					if ( orderItemCustomer != null )
					{
						itemLine.setCustomerRefListId( orderItemCustomer.getAccountingID() );
					}

					if ( !Util.isEmpty( orderItem.getDescription() ) )
					{
						itemLine.setDesc( orderItem.getDescription() );
					}

					// Tax code refs go out only for Canadian or international databases and only
					// when the item has a code.
					if ( PropertyUtil.isCaOrInternational()
							&& (orderItem.getTaxCode() != null) )
					{
						GenericListRef tc = new GenericListRef();
						tc.setFullName( orderItem.getTaxCode() );
						itemLine.setSalesTaxCodeRef( tc );
					}

					//check for override on class
					String qbClassName = getQbClassName( orderItem );

					if ( qbClassName != null )
					{
						itemLine.setClassRefFullName( qbClassName );
					}

					if ( orderItem.getInventoryAssetAccount() != null )
					{
						AsAccountFpo iaa = orderItem.getInventoryAssetAccount();
						qbExport.checkAccountExists( iaa );
						itemLine.setOverrideItemAccountRefListID( iaa.getAccountingId() );

						// The variance pair is converted with the same rate, so the two lines
						// still net to zero.
						if ( !orderItem.getTotalVariance().isZero() )
						{
							// Record the variance between the standard cost going into inventory and
							// the average total cost in standard cost variance.
							Money unitVariance = orderItem.getTotalVariance().divide( orderItem.
									getQuantity() );
							String msg = ": Standard Cost Variance: ";

							if ( orderItem.getOrderItemType() == 4 )
							{
								msg = ": Cost Difference: ";
							}

							String expMemoStr = orderItem.getName() + msg + unitVariance.abs().toFullStringWithCode();

							ExpenseLineAdd expLA = new ExpenseLineAdd();
							itemReceiptAdd.addExpenseLineAdd( expLA );

							AsAccountFpo costVarianceAccount = orderItem.getCostVarianceAccount();

							qbExport.checkAccountExists( costVarianceAccount );
							expLA.setAccountRefListID( orderItem.getCostVarianceAccount().getAccountingId() );
							expLA.setAmount( QBUtil.MoneyToQBAmtType( convertToCurrency( orderItem.getTotalVariance().
									negate(), erpObject.getCurrencyRate() ) ) );

							expLA.setMemo( expMemoStr );

							// in case there's an override, the ExpenseLineAdd must have classRef
							if ( qbClassName != null )
							{
								expLA.setClassRefFullName( qbClassName );
							}

							// put the variance this number into Inventory Asset
							expLA = new ExpenseLineAdd();
							itemReceiptAdd.addExpenseLineAdd( expLA );

							qbExport.checkAccountExists( orderItem.getInventoryAssetAccount() );
							expLA.setAccountRefListID( orderItem.getInventoryAssetAccount().getAccountingId() );
							expLA.setAmount( QBUtil.MoneyToQBAmtType( convertToCurrency( orderItem.getTotalVariance(), erpObject.getCurrencyRate() ) ) );
							expLA.setMemo( expMemoStr );

							// in case there's an override, the ExpenseLineAdd must have classRef
							if ( qbClassName != null )
							{
								expLA.setClassRefFullName( qbClassName );
							}
						}
					}
				}

				response = qbConnectionManager.send( qbToSend );
				ItemReceiptAddRs itemReceiptAddRs = response.getResponse( ItemReceiptAddRs.class );
				int statusCode = itemReceiptAddRs.getStatusCode();

				if ( QbStatusConst.isSuccess( statusCode ) )
				{
					ItemReceiptRet itemReceiptRet = itemReceiptAddRs.getItemReceiptRet();
					erpObject.setPosted( true );

					// An empty TxnCore stands in for a missing one, so the getters below yield
					// nulls instead of failing.
					if ( itemReceiptRet.getTxnCore() == null )
					{
						itemReceiptRet.setTxnCore( new TxnCore() );
					}

					erpObject.setEditSequence( itemReceiptRet.getTxnCore().getEditSequence() );
					erpObject.setTxnID( itemReceiptRet.getTxnCore().getTxnID() );
					erpObject.setTxnNumber( itemReceiptRet.getTxnCore().getTxnNumber() );

					int i = 0;
					// Choice index i matches the item order because every item received exactly
					// one item line above.
					for ( IOrderItem orderItem : erpObject.getItemList() )
					{
                        ItemReceiptRet.Choice choice = itemReceiptRet.getChoice(i++);
                        orderItem.setTxnID( itemReceiptRet.getTxnCore().getTxnID() );
						orderItem.setEditSequence( itemReceiptRet.getTxnCore().getEditSequence() );
						orderItem.setRefNumber( String.valueOf( itemReceiptRet.getTxnCore().getTxnNumber() ) );
						orderItem.setTxnLineID( choice.getItemLineRet().getTxnLineID() );
					}
				}
				else if ( statusCode == QbStatusConst.NOT_PROCESSED.getId() )
				{
					// A request that was not processed leaves the order unposted with no message.
					erpObject.setPosted( false );
				}
				else
				{
					erpObject.setPosted( false );
					retval.append( String.format( "\n%s\nAn error occurred creating the item receipt: %s\n"
														+ "The item receipt has a vendor of %s.\n",
													itemReceiptAddRs.getStatusMessage(),
													erpObject.getMemo(),
													erpObject.getVendorFPO().getName() ) );
				}
			}
			catch ( FBException ex )
			{
				retval.append( ex.getMessage() );
				qbExport.rollbackTransaction( erpObject, response, 4 );

				if ( !Util.isEmpty( retval ) )
				{
					retval.append( "\n\n" );
				}
			}
		}

		return retval.toString();
	}

	/**
	 * Converts an amount with the currency rate when multi-currency is on and the database is not AU.
	 */
	private Money convertToCurrency( Money amount, double rate )
	{
		return ( PropertyUtil.isAu() || !UtilCurrency.isMultiCurrency() ) ? amount : amount.divide( rate );
	}

	protected void setItemReceiptAccountsPayable( IOrder egOrderClone, ItemReceiptBase billAdd )
	{
		// This test reads the order's rate, while the bill version reads the exchange rate already
		// set on the request.
		if ( !UtilCurrency.isMultiCurrency() || ( egOrderClone.getCurrencyRate() <= 0 ) )
		{
			AsAccountFpo acctPayable = egOrderClone.getAccountsPayable();
			billAdd.setAPAccountRef( new GenericListRef() );
			billAdd.setAPAccountRefListID( acctPayable.getAccountingId() );
		}
	}

	/**
	 * @return className Null if class tracking is off or the item has no class. Full class name otherwise.
	 */
	private String getQbClassName( IOrderItem orderItem )
	{
		String className = null;

		//if class tracking is off, don't reference a className (causes an error)
		if( trackingClasses && ( orderItem.getQbClass() != null ) )
		{
			className = orderItem.getQbClass();
		}

		return className;
	}

	//-------------------------------------------------------------
	// Simple getters & setters
	public void setCurTrackingSalesTax( boolean curTrackingSalesTax )
	{
		this.curTrackingSalesTax = curTrackingSalesTax;
	}

	public void setNonTaxableSalesTaxCodeRef( String nonTaxableSalesTaxRef )
	{
		this.nonTaxableSalesTaxCodeRef = nonTaxableSalesTaxRef;
	}

	public String getNonTaxableSalesTaxCodeRef()
	{
		return nonTaxableSalesTaxCodeRef;
	}

	public String getTaxableSalesTaxCodeRef()
	{
		return taxableSalesTaxCodeRef;
	}

	public void setTaxableSalesTaxCodeRef( String taxableSalesTaxRef )
	{
		this.taxableSalesTaxCodeRef = taxableSalesTaxRef;
	}

	/**
	 * Must be set before beforeExport runs for class refs to be sent.
	 */
	public void setCurTrackingClasses( boolean curTrackingClasses )
	{
		this.curTrackingClasses = curTrackingClasses;
	}

	public void setCurTrackingInventory( boolean curTrackingInventory )
	{
		this.curTrackingInventory = curTrackingInventory;
	}

	/**
	 * Builds the customer's full name from its name and parent id, fills in the balance and credit
	 * limit from the company file, and returns the same object; a customer not found throws.
	 */
	public Customer getCustomerBalance( Customer customer ) throws FBException
	{
		String customerName = LogicCustomer.getCustomerFullName( customer.getName(), customer.getParentID() );
		CustomerRet customerRet = LogicQbdCustomer.getCustomer( qbConnectionManager, customerName );

		if ( customerRet != null )
		{
			customer.setBalance( new Money( customerRet.getBalance() ) );
			customer.setQBLimit( new Money( customerRet.getCreditLimit() ) );
		}
		else
		{
			throw new FBException( String.format(
					"Customer does not exist in %s.", PropertyUtil.getAccountingDisplayName() ) );
		}

		return customer;
	}

	/**
	 * @param statusCode the QuickBooks status code
	 * <p>
	 * @return true if the status code is not a success
	 *
	 * @deprecated use QbStatusConst.isSuccess instead
	 */
	@Deprecated
	public static boolean isStatusError( int statusCode )
	{
		return !QbStatusConst.isSuccess( statusCode );
	}

	/**
	 * Queries the QuickBooks currencies with the given active status.
	 */
	public CurrencyQueryRs getCurrenciesResponse( ActiveStatusTypeConst activeStatus )
	{
		CurrencyQueryRq currencyQueryRq = new CurrencyQueryRq();
		currencyQueryRq.setActiveStatus( activeStatus );
		QBXML qbToSend = new QBXML( currencyQueryRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR );
		QBXML response = qbConnectionManager.send( qbToSend );

		// Returns null when nothing comes back, otherwise whatever CurrencyQueryRs the reply
		// holds.
		if ( response == null )
		{
			return null;
		}

		return response.getResponse( CurrencyQueryRs.class );
	}
}
