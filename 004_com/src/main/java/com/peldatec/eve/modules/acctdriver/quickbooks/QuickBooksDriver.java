/*
 * Implements the accounting-driver contract against QuickBooks by building qbXML request objects,
 * sending them through an IQBConnectionManager and reading the typed responses back into orders,
 * accounts and entities. connect() must succeed first: it creates the connection manager, opens a
 * company file and hands the manager to the QBImport and QBExport helpers, which this class relies
 * on for customer, vendor, class, term and account checks. Bills, vendor credits and item receipts
 * point their item lines at the FB_Item other-charge item that insureItems or beforeExport
 * creates, and add offsetting expense lines for cost variances. Failures are reported by return
 * value plus a shared errorMessage field that setErrorMessage also logs.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks;

import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.IOrderItem;
import com.peldatec.common.data.accounting.JournalEntry;
import com.peldatec.common.data.accounting.QBAccount;
import com.peldatec.common.data.accounting.QBCache;
import com.peldatec.common.data.util.DTOProxyFactory;
import com.peldatec.common.data.util.Lookup;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.CustomerModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.acctdriver.FBAccountingException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingExportDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingImportDriver;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbo.Customer;
import com.dortevia.qb.ConfigQB;
import com.dortevia.qb.IQBConnectionManager;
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
import com.dortevia.qbfc.jibx.SalesOrPurchase;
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
import com.dortevia.qbfc.jibx.base.ResponseBase;
import com.dortevia.qbfc.jibx.bill.BillAdd;
import com.dortevia.qbfc.jibx.bill.BillAddRq;
import com.dortevia.qbfc.jibx.bill.BillAddRs;
import com.dortevia.qbfc.jibx.bill.BillRet;
import com.dortevia.qbfc.jibx.company.CompanyActivityQueryRq;
import com.dortevia.qbfc.jibx.company.CompanyActivityQueryRs;
import com.dortevia.qbfc.jibx.customer.CustomerRet;
import com.dortevia.qbfc.jibx.discounts.ItemDiscountAdd;
import com.dortevia.qbfc.jibx.discounts.ItemDiscountAddRq;
import com.dortevia.qbfc.jibx.expenseline.ExpenseLineAdd;
import com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeAdd;
import com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeAddRq;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptAdd;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptAddRq;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptAddRs;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptRet;
import com.dortevia.qbfc.jibx.itemsubtotal.ItemSubtotalAdd;
import com.dortevia.qbfc.jibx.itemsubtotal.ItemSubtotalAddRq;
import com.dortevia.qbfc.jibx.journal.JournalCreditLine;
import com.dortevia.qbfc.jibx.journal.JournalDebitLine;
import com.dortevia.qbfc.jibx.journal.JournalEntryAdd;
import com.dortevia.qbfc.jibx.journal.JournalEntryAddRq;
import com.dortevia.qbfc.jibx.journal.JournalEntryAddRs;
import com.dortevia.qbfc.jibx.journal.JournalEntryRet;
import com.dortevia.qbfc.jibx.txn.TxnCore;
import com.dortevia.qbfc.jibx.vendor.VendorCreditAdd;
import com.dortevia.qbfc.jibx.vendor.VendorCreditAddRq;
import com.dortevia.qbfc.jibx.vendor.VendorCreditAddRs;
import com.dortevia.qbfc.util.UtilJibx;
import com.dortevia.sdk.constants.ASAccountTypeConst;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Driver for interfacing with QuickBooks.
 */

public class QuickBooksDriver implements IAccountingDriver, AccountingConst {
  /**
   * Appears only in a log line of connect(); the connection itself is opened by the connection
   * manager obtained from the ConfigQB context.
   */
  private static final String appNameKnownToQuickBooks = "Fishbowl Inventory";

  /**
   * Description given to the FB_Discount_Expense, FB_Subtotal and FB_Item entries when
   * insureItemExists has to create them; it is not applied to an item that already exists.
   */
  private static final String DEFAULT_ITEM_PART_DESC = "DO NOT MODIFY. Required by Fishbowl Inventory";

  /**
   * Last failure text. setErrorMessage overwrites and logs it, clearErrorMessage resets it to
   * empty, and createBill, createVendorCredit and createItemReceipts append it to their own
   * collected messages after an exception.
   */
  private String errorMessage = "";
  private Logger logger;
  /**
   * Returned by getErrorCode; in this class it changes only through the protected setErrorCode, so
   * it stays 0 otherwise.
   */
  private int errorCode = 0;
  /**
   * When true, connect() opens whatever company file is currently open (an empty path), then
   * records that file's name and flips this to false, so a later reconnect opens the same file by
   * path through companyFilename.
   */
  private boolean useCurrentQBFile = true;
  /**
   * Path used by connect() when useCurrentQBFile is false; a null value makes new File throw
   * NullPointerException, which connect() reports as a file it cannot find.
   */
  private String companyFilename = null;
  /**
   * Non-null exactly while a connection is held: isConnected tests it, connect() returns early
   * when it is set, and every failure path in connect() plus closeConnection sets it back to null.
   */
  protected IQBConnectionManager qbConnectionManager = null;

  private DBManager dbManager = null;
  protected Lookup lookup = null;
  /**
   * The cur* flags are pushed in through the setters; trackingClasses is the effective setting
   * that beforeExport derives from the Acct TrackingClasses property and curTrackingClasses, and
   * getQBClassName reads it.
   */
  protected boolean curTrackingClasses = false;
  protected boolean trackingClasses = false;
  protected boolean curTrackingSalesTax = false;
  /**
   * Set in connect() from the Acct TrackingSalesTax property; false when the property is missing
   * or not equal to true ignoring case.
   */
  protected boolean trackingSalesTax = false;
  protected boolean curTrackingInventory = false;
  /**
   * beforeExport updates these only when the matching system property exists; otherwise the
   * previous value stays, which starts as true for parts and false for customers.
   */
  protected boolean mapParts = true;
  protected boolean mapCustomers = false;

  /**
   * Sales tax code names. connect() replaces them from the Acct TaxableSalesTaxCodeRef and Acct
   * NonTaxableSalesTaxCodeRef properties when those exist, and insureItemExists puts the
   * non-taxable one on a newly created other-charge item.
   */
  protected String taxableSalesTaxCodeRef = "Tax";
  protected String nonTaxableSalesTaxCodeRef = "Non";

  private QBImport qbImport = null;
  private QBExport qbExport = null;
  private QBUtil qbUtil = null;
  /**
   * Replaced with a fresh instance at the end of every beforeExport, so cached data lasts for one
   * export run; getQBCache exposes whichever instance is current.
   */
  private QBCache qbCache = null;

  private AccountingModule accountingModule;

  public QuickBooksDriver( AccountingModule module ) {
	// Passing null leaves the driver disconnected until connect() builds a manager itself.
	this( module, null ); // the connection manager is created in connect()
  }

  public QuickBooksDriver( AccountingModule module, IQBConnectionManager manager ) {
	// Must run first: it takes the DBManager and Lookup from the module's Spring context and
	// throws IllegalArgumentException when that context is null. The helpers constructed next
	// receive this driver. A manager passed here makes isConnected true at once, and connect()
	// then returns immediately without handing it to qbImport or qbExport.
	setApplicationContext( module.getApplicationContext() );
	setAccountingModule( module );
	qbUtil = new QBUtil( this );
	qbImport = new QBImport( this );
	qbExport = new QBExport( this );
	qbCache = new QBCache();
	logger = FBLogger.getLogger( this.getClass() );
    qbConnectionManager = manager;
  }

  /**
   * Gets a connection to QuickBooks.
   * 
   * @return Whether the connection was established
   */
  @Override
  public boolean connect() {
	// Connecting again is a no-op while a manager exists, so closeConnection has to run before
	// switching to another company file.
	if( qbConnectionManager != null ) return true;
	logger.finer( "Opening a connection to QuickBooks.  This may take a while." );
	try {
	  logger.finer( "Trying to connect as appNameKnownToQuickBooks = " + appNameKnownToQuickBooks );
	  // Each fresh connect builds a new annotation-driven Spring context from ConfigQB and takes
	  // the IQBConnectionManager bean from it.
	  AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ConfigQB.class);
	  qbConnectionManager = (IQBConnectionManager) context.getBean(IQBConnectionManager.class);
	  try {
        // The QuickBooks edition comes from the QBVersion system property, defaulting to the US
        // type's name; QBType.getConstant maps that name to the constant given to the manager
        // before the connection opens.
        String typeName = System.getProperty("QBVersion", QBType.US.getName());
        qbConnectionManager.setQBType( QBType.getConstant( typeName ) );
        qbConnectionManager.openConnection();
	  } catch( Exception e ) {
		// The message is read before the manager is nulled, since afterwards there is nothing left
		// to ask.
		setErrorMessage( qbConnectionManager.getErrorMessage() );
		qbConnectionManager = null;
		return false;
	  }
	  String filePath;
	  if( useCurrentQBFile ) {
		// An empty path asks the manager to open the company file already open in QuickBooks.
		filePath = "";
		logger.finer( "Connecting to the currently opened QuickBooks file.\n" );
	  } else {
		try {
		  File f = new File( companyFilename );
		  filePath = f.getAbsolutePath();
		} catch( Exception e ) {
		  qbConnectionManager.closeConnection();
		  qbConnectionManager = null;
		  setErrorMessage( "Unable to find the specified QuickBooks file: " + companyFilename + "\n" + e.getMessage() );
		  return false;
		}
		logger.finer( "companyFilename = " + filePath + "\n" );
	  }		
      // A false return from open() closes the connection and clears the manager, leaving the
      // driver disconnected with the manager's error text.
      if( !qbConnectionManager.open( filePath ) ) {
        qbConnectionManager.closeConnection();
		setErrorMessage(qbConnectionManager.getErrorMessage());
		qbConnectionManager = null;
        return false;
	  }
	  if( useCurrentQBFile ) {
        setCompanyFilename( qbConnectionManager.getCurrentCompanyFilename() );
		// Switching to path mode after the first success pins later reconnects to this same file,
		// even if another file is opened in QuickBooks in the meantime.
		useCurrentQBFile = false;
		logger.finer( "Currently opened QBW file = " + getCompanyFilename() + "\n" );
	  }
	  // The import and export helpers keep their own reference to the manager and receive it only
	  // here, after the file is open and before getCurrentSettings queries it.
	  qbImport.setQbConnectionManager( qbConnectionManager );
	  qbExport.setQbConnectionManager( qbConnectionManager );
	  logger.finer( "Connection to QuickBooks complete." );
	  qbImport.getCurrentSettings();
	  // Each property is read twice; a missing property (null) keeps the current value, which
	  // starts as Tax or Non.
	  if( qbUtil.getSysProperties( "Acct TaxableSalesTaxCodeRef" ) != null ) {
		taxableSalesTaxCodeRef = qbUtil.getSysProperties( "Acct TaxableSalesTaxCodeRef" );
	  }
	  if( qbUtil.getSysProperties( "Acct NonTaxableSalesTaxCodeRef" ) != null ) {
		nonTaxableSalesTaxCodeRef = qbUtil.getSysProperties( "Acct NonTaxableSalesTaxCodeRef" );
	  }
      // Reset before reading, so a missing property turns sales tax tracking off instead of
      // keeping an earlier value.
      trackingSalesTax = false;
      String bool = qbUtil.getSysProperties("Acct TrackingSalesTax");
      if (bool != null)
        trackingSalesTax = bool.equalsIgnoreCase("true");
	} catch( Exception e ) {
	  e.printStackTrace();
	  // The exception text is stored directly rather than through setErrorMessage, and the fixed
	  // fallback is used only when that text is null; closeConnection then drops any half-built
	  // connection, including one whose file opened but whose settings read failed.
	  errorMessage = e.getMessage();
	  if( errorMessage == null ) {
		setErrorMessage( "Unable to connect to QuickBooks." );
	  }
	  logger.log( Level.SEVERE, e.getMessage() );
	  logger.severe( "Connection to QuickBooks failed." );
	  closeConnection();
	  return false;
	}
	return true;
  }

  @Override
  public IAccountingImportDriver getImportDriver() {
	return qbImport;
  }

  @Override
  public IAccountingExportDriver getExportDriver() {
	return qbExport;
  }

  /**
   * Closes connection to QuickBooks.
   */
  @Override
  public void closeConnection() {
	// Calling this when already closed only logs at FINER.
	if( qbConnectionManager != null ) {
	  logger.finer( "Closing the QuickBooks connection" );
	  qbConnectionManager.closeConnection();
	  qbConnectionManager = null;
	} else {
	  logger.finer( "Tried to close connection but sessionManager was already null." );
	}
  }

  /**
   * Checks to see if the driver is connected.
   * 
   * @return Whether the driver has a connection manager.
   */
  @Override
  public boolean isConnected() {
	return qbConnectionManager != null;
  }

  @Override
  public void onClose() {
	// Closing the owning module ends the QuickBooks session the same way closeConnection does.
	closeConnection();
  }

  /**
   * Looks for a specific Item in QuickBooks to see if it is present.
   * <p>
   * If not present, <code>null</code> is returned.
   * </p>
   * 
   * @param itemName
   * @return The found item, or <code>null</code> if it is not present
   */
  public ItemQueryRs.Choice itemExists( String itemName ) {
	ItemQueryRq itemQueryRq = new ItemQueryRq();
	// A single request looked up by exact full name, stopping on error.
	QBXML qbxml = new QBXML( itemQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR );
	ListQueryWithOwnerID list = new ListQueryWithOwnerID();
	itemQueryRq.setListQueryWithOwnerID( list );
	list.addFullName( itemName );

	ItemQueryRs itemQueryRs = null;
	try {
      // A send failure is only logged here; it leaves itemQueryRs null, which the next check turns
      // into an FBAccountingException, so a dead connection reaches the caller as a thrown
      // exception rather than a null.
      QBXML response = qbConnectionManager.send( qbxml );
	  itemQueryRs = (ItemQueryRs)response.getResponse( 0, ItemQueryRs.class );
	} catch( Exception e ) {
	  logger.log( Level.SEVERE, QBExport.ERROR_CONNECTING_TO_QB, e );
	}
	if( null == itemQueryRs ) {
	  throw new FBAccountingException( "Didn't get a valid return from quickbooks", "Didn't get a response" );
	} else if( isStatusError( itemQueryRs.getStatusCode() ) ) {
	  return null;
	} else {
      return itemQueryRs.getChoice( 0 );
	}
  }
  
  /**
   * Builds an entity from a customer record and an address record.
   * 
   * @param customerRecord
   * @param addressRecord
   */
  @Override
  @Deprecated
  public IEntity getEntity( CustomerRecord customerRecord, AddressRecord addressRecord ) {
	// Deprecated variant reading the address from an AddressRecord; it always marks the address as
	// billing, unlike the Address overload below, which keeps a shipping type.
	IEntity entity = (IEntity)DTOProxyFactory.createValueObject( IEntity.class );

	entity.setName( Util.trimAroundColon( customerRecord.getName() ) );
	entity.setAddress( addressRecord.getAddress() );
	entity.setCity( addressRecord.getCity() );
	entity.setStateID( addressRecord.getStateID() );
	entity.setZip( addressRecord.getZip() );
	entity.setCountryID( addressRecord.getCountryID() );
	// A parent is set only for positive IDs, so a customer without a parent leaves the entity's
	// parent unset.
	if( customerRecord.getParentID() > 0 )
	  entity.setParentID( customerRecord.getParentID() );
	entity.setAddressType( AddressTypeConst.BILLING.getId() );

	StringBuilder accountingNumber = new StringBuilder();
	StringBuilder accountingID = new StringBuilder();
	if( customerRecord.getAccountingID() != null )
	  accountingID = new StringBuilder( customerRecord.getAccountingID() );
	if( customerRecord.getAccountingHash() != null )
	  entity.setAccountingNumber( new StringBuilder( customerRecord.getAccountingHash() ) );
	entity.setAccountingID( accountingID );
	entity.setAccountingNumber( accountingNumber );
	Money creditLimit = customerRecord.getCreditLimit();
	// A null or zero credit limit leaves the entity's limit unset; otherwise the limit is rounded
	// and written as a bare number, without currency symbol or grouping separators.
	if( creditLimit != null && !creditLimit.equals( Money.moneyZero ) ) {
	  entity.setCreditLimit( creditLimit.round().toStringNoSymbolNoGrouping() );
	}
	SysUserManager sysUserManager = SysUserManager.getInstance( getDbManager() );
	SysUserRecord sysUser = null;
	// A failed user lookup is printed and ignored, so the entity is returned without a sales rep
	// instead of failing.
	try {
	  sysUser = sysUserManager.findByID( customerRecord.getDefaultSalesmanID() );
	} catch( SQLException e ) {
	  e.printStackTrace();
	}
	if( sysUser != null ) {
	  // The sales rep is referenced by the user's initials, so insureSalesmanExists runs first to
	  // have that name present in QuickBooks before the entity points at it.
	  qbExport.insureSalesmanExists( sysUser, sysUser.getInitials() );
	  entity.setSalesRepName( sysUser.getInitials() );
	}
	entity.setTaxExemptNumber( customerRecord.getTaxExemptNumber() );
	entity.setTaxExempt( customerRecord.isTaxExempt() );
	// The module fills further fields keyed by the address ID; it runs last, after every field
	// above has been set.
	accountingModule.getAuxInfo( entity, addressRecord.getID() );
	return entity;
  }

  @Override
  public IEntity getEntity( CustomerRecord customerRecord, Address address ) {
	// Builds the same entity as the deprecated overload, but from an Address object.
	IEntity entity = (IEntity)DTOProxyFactory.createValueObject( IEntity.class );

	entity.setName( Util.trimAroundColon( customerRecord.getName() ) );
	entity.setAddress( address.getStreet() );
	entity.setCity( address.getCity() );
    // State and country fall back to ID 0 when the address has none, instead of reading through a
    // null.
    int id = 0;
    if (address.getState() != null)
      id = address.getState().getId();
	entity.setStateID( id );
	entity.setZip( address.getZip() );
    id = 0;
    if (address.getCountry() != null)
      id = address.getCountry().getId();
	entity.setCountryID( id );
	if( customerRecord.getParentID() > 0 )
	  entity.setParentID( customerRecord.getParentID() );
	// Only a SHIPPING address keeps its type; every other type, including null, is exported as a
	// billing address.
	if( address.getType() == AddressTypeConst.SHIPPING ) {
		entity.setAddressType( AddressTypeConst.SHIPPING.getId() );
	} else {
		entity.setAddressType( AddressTypeConst.BILLING.getId() );
	}

	StringBuilder accountingNumber = new StringBuilder();
	StringBuilder accountingID = new StringBuilder();
	if( customerRecord.getAccountingID() != null )
	  accountingID = new StringBuilder( customerRecord.getAccountingID() );
	if( customerRecord.getAccountingHash() != null )
	  entity.setAccountingNumber( new StringBuilder( customerRecord.getAccountingHash() ) );
	entity.setAccountingID( accountingID );
	entity.setAccountingNumber( accountingNumber );
	Money creditLimit = customerRecord.getCreditLimit();
	if( creditLimit != null && !creditLimit.equals( Money.moneyZero ) ) {
	  entity.setCreditLimit( creditLimit.round().toStringNoSymbolNoGrouping() );
	}
	SysUserManager sysUserManager = SysUserManager.getInstance( getDbManager() );
	SysUserRecord sysUser = null;
	try {
	  sysUser = sysUserManager.findByID( customerRecord.getDefaultSalesmanID() );
	} catch( SQLException e ) {
	  e.printStackTrace();
	}
	if( sysUser != null ) {
	  qbExport.insureSalesmanExists( sysUser, sysUser.getInitials() );
	  entity.setSalesRepName( sysUser.getInitials() );
	}
	entity.setTaxExemptNumber( customerRecord.getTaxExemptNumber() );
	entity.setTaxExempt( customerRecord.isTaxExempt() );
	accountingModule.getAuxInfo( entity, address.getId() );
	return entity;
  }

  /**
   * Makes sure that the specified item exists in QuickBooks.
   * <p>
   * If the item does not exist, then it is created.
   * <p>
   * If the item can't be added, false is returned.
   * <p>
   * This method can only be used for Discount, Subtotal and Other Charge
   * items.
   * 
   * @param itemName
   *          - The name of the item to verify its existence.
   * @param itemDesc
   *          - A description to be added into the item if it needs to
   *          be created.
   * @param asAccountRecord
   *          - The account associated to the item within QuickBooks.
   * @param itemType
   *          - The ListDelType of the item needing to be found (e.g. "Item
   *          Other Charge").
   * @return True if the item exists in QuickBooks or is successfully added.
   *         False if the item doesn't exist and can-not be added.
   */
  public boolean insureItemExists( String itemName, String itemDesc, ASAccountRecord asAccountRecord,
		  ListDelTypeConst itemType ) {
	// An empty name is rejected before any request is sent; the name must not be null, since
	// equals is called on it.
	if( itemName.equals( "" ) ) {
	  return false;
	}
	// Only the three types this method can build add requests for are accepted; any other returns
	// false with an error message before QuickBooks is contacted.
	if( ( itemType != ListDelTypeConst.ITEM_DISCOUNT ) && ( itemType != ListDelTypeConst.ITEM_SUBTOTAL )
			&& ( itemType != ListDelTypeConst.ITEM_OTHER_CHARGE ) ) {
	  setErrorMessage( "Asking for an item type we're not prepared to handle." );
	  return false;
	}
	try {
	  // itemExists throws FBAccountingException when QuickBooks gives no response; the catch at
	  // the end turns that into false with an error message.
	  ItemQueryRs.Choice itemRet = itemExists( itemName );
	  if( null != itemRet ) {
        // An existing item counts only if its QuickBooks type matches. A same-named item of
        // another type is left unchanged and the user is told which type to switch it to; for
        // example an inventory part named FB_Item makes an ITEM_OTHER_CHARGE check fail with the
        // 'Other Charge' wording.
        if (UtilJibx.getItemQueryRsType(itemRet) == itemType) {
		  return true;
		} else {
		  String itemTypeName;
		  switch( itemType ) {
		  case ITEM_DISCOUNT:
			itemTypeName = "Discount";
			break;
		  case ITEM_SUBTOTAL:
			itemTypeName = "Subtotal";
			break;
		  case ITEM_OTHER_CHARGE:
			itemTypeName = "Other Charge";
			break;
		  default:
			itemTypeName = "Unknown";
		  }
		  
		  setErrorMessage( "Fishbowl is not able to modify items once they " +
				  "have been added to QuickBooks.  Go to QuickBooks and change " +
				  "the item type associated with the item named '" +
				  itemName + "' to '" + itemTypeName + "'." );
		  return false;
		} // end of else block for: if( UtilJibx.getItemQueryRsType( itemRet ) == itemType ) {
	  } // end of if block for: if( itemRet != null ) {
	  QBXML qbxml = null;

	  switch( itemType ) {
	  case ITEM_DISCOUNT:
        // Discount items carry their account directly, taken from asAccountRecord, which therefore
        // must not be null for this type.
        ItemDiscountAddRq itemDiscountAddRq = new ItemDiscountAddRq();
	    qbxml = new QBXML( itemDiscountAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR );
        ItemDiscountAdd itemDiscount = new ItemDiscountAdd();
        itemDiscountAddRq.setItemDiscountAdd( itemDiscount );
        itemDiscount.setName( itemName );
        if (!itemDesc.equals(""))
          itemDiscount.setItemDesc( itemDesc );
        itemDiscount.setAccountRef( new GenericListRef() );
        itemDiscount.getAccountRef().setListID( asAccountRecord.getAccountingID() );
	    break;
	  case ITEM_SUBTOTAL:
        // Subtotal items have no account, which is why insureItems can pass a null account record
        // for FB_Subtotal.
        ItemSubtotalAddRq itemSubtotalAddRq = new ItemSubtotalAddRq();
	    qbxml = new QBXML( itemSubtotalAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR );
        ItemSubtotalAdd itemSubtotal = new ItemSubtotalAdd();
        itemSubtotalAddRq.setItemSubtotalAdd( itemSubtotal );
        itemSubtotal.setName( itemName );
        if (!itemDesc.equals(""))
          itemSubtotal.setItemDesc(itemDesc);
	    break;
	  case ITEM_OTHER_CHARGE:
        ItemOtherChargeAddRq itemOtherChargeAddRq = new ItemOtherChargeAddRq();
	    qbxml = new QBXML( itemOtherChargeAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR );
        ItemOtherChargeAdd itemOtherCharge = new ItemOtherChargeAdd();
        itemOtherChargeAddRq.setItemOtherChargeAdd( itemOtherCharge );
        itemOtherCharge.setName(itemName);
        // Read from the system property on each call rather than from the trackingSalesTax field;
        // a missing property parses as false, and the item then gets no sales tax code.
        boolean isTrackingSalesTax = Boolean.parseBoolean( qbUtil.getSysProperties( "Acct TrackingSalesTax" ) );
        if( isTrackingSalesTax ) {
          itemOtherCharge.setSalesTaxCodeRef( new GenericListRef() );
          itemOtherCharge.getSalesTaxCodeRef().setFullName( nonTaxableSalesTaxCodeRef );
        }
        // For other-charge items the description and account sit in a SalesOrPurchase block rather
        // than on the item itself.
        SalesOrPurchase sop = new SalesOrPurchase();
        itemOtherCharge.setSalesOrPurchase(sop);
        if (!itemDesc.equals(""))
          sop.setDesc(itemDesc);
        sop.setAccountRef( new GenericListRef() );
        sop.getAccountRef().setListID( asAccountRecord.getAccountingID() );
	    break;
	  }

	  // qbxml is always assigned here, because the type check above admitted only the three cases
	  // the switch handles.
	  QBXML response = qbConnectionManager.send( qbxml );

	  if( null != response ) {
       ResponseBase responseBase = response.getResponse( 0, ResponseBase.class );
	   int statusCode = responseBase.getStatusCode();
	   String myMessage = responseBase.getStatusMessage();
	   // Only status 0 counts as success here; any other code, including those itemExists
	   // tolerates, is reported with QuickBooks' own status message.
	   if( statusCode == 0 ) {
		return true;
	   } else {
		setErrorMessage( myMessage );
		return false;
	   }		 
	  } else {
		setErrorMessage( "Unable to add a needed item.  item = " + itemName );
		return false;
	  }
	} catch( Exception e ) {
	  // Send or parse failures and the FBAccountingException from itemExists all end here and
	  // produce false.
	  setErrorMessage( "Unable to add a needed item.  item = " + itemName + ".  " + e.getMessage() );
	  e.printStackTrace();
	}
	return false;
  }

  /**
   * Get a list of all the accounts in QuickBooks.
   * 
   * @return A container of the accounts in the QuickBooks file.
   */
  @Override
  public ArrayList<QBAccount> getAccountList() {
        ArrayList<QBAccount> accounts = new ArrayList<QBAccount>();
        
	try {
	  AccountQueryRq request = new AccountQueryRq();
	  // An account query with no filters asks for all accounts.
	  QBXML qbxml = new QBXML( request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR );
	  
	  AccountListQuery accountListQuery = new AccountListQuery();
	  request.setAccountListQuery( accountListQuery );

      QBXML response = qbConnectionManager.send( qbxml );
	  AccountQueryRs accountQueryRs = (AccountQueryRs)response.getResponse( 0, AccountQueryRs.class );
      // A failed status sets the error message and returns the empty list; a null AccountRet list
      // also yields an empty list, but without a message.
      if( accountQueryRs != null && accountQueryRs.getStatusCode() == 0 ) {
        List<AccountRet> accountList = accountQueryRs.getAccountRetList();
        if( accountList == null )
          return accounts;
        for( AccountRet accountRet : accountList ) {
          Money balance;
 		  // A missing balance becomes zero; a present one is parsed through Float before becoming
 		  // Money.
 		  String bal = accountRet.getBalance();
		  if ( bal != null )
			balance = new Money( Float.valueOf( accountRet.getBalance() ).floatValue() );
		  else
			balance = new Money( 0L );
		  // Each QBAccount keeps the QuickBooks ListID as its identifier and the EditSequence as
		  // its accounting hash, the value modifyAccount later sends back when changing an
		  // account.
		  QBAccount qbAccount = new QBAccount( accountRet.getFullName(), accountRet.getListCore().getListID(), accountRet.getAccountType(), balance, accountRet.getAccountNumber() );
		  qbAccount.setAccountingHash( accountRet.getListCore().getEditSequence() );
		  qbAccount.setDateCreated( QBUtil.qbDateTimeToDate( accountRet.getListCore().getTimeCreated() ) );
		  qbAccount.setDateLastModified( QBUtil.qbDateTimeToDate( accountRet.getListCore().getTimeModified() ) );
		  qbAccount.setActive( accountRet.isActive() );
		  qbAccount.setAccountNumber( accountRet.getAccountNumber() );
		  accounts.add( qbAccount );
		}
	  } else {
		setErrorMessage( "Getting an account list failed." );
	  }
	} catch( Exception e ) {
	  // Exceptions are only logged, so a caller may receive a partly filled or empty list with
	  // errorMessage unchanged.
	  logger.log( Level.SEVERE, QBImport.ERROR_QB_CONNECTION, e );
	}
	return accounts;
  }

  /**
   * Make sure that the current QuickBooks file has all the items we expect it
   * to have.
   * <p>
   * This also means that this method will try to add all the items it needs but
   * which are not present.
   * 
   * @param asAccounts
   *          - the list of accounts the items are associated with.
   * 
   * @return - true if all the items are present or could be added.
   */
  @Override
  public boolean insureItems( ASAccountRecord asAccounts[] ) {
	// The assertion fires only with assertions enabled; otherwise an unconnected driver reaches
	// itemExists, whose failure turns into a false return from insureItemExists.
	assert( isConnected() ) : "A connection should have been established before now.";
	// The array must hold exactly 13 non-null records; index 9 supplies the discount item's
	// account and index 7 the FB_Item account.
	if( asAccounts.length != 13 ) {
	  setErrorMessage( "We don't have all the accounts we expected." );
	  return false;
	} else {
	  for( ASAccountRecord asAccount : asAccounts ) {
		if( asAccount == null ) {
		  setErrorMessage( "An expected account was empty or null." );
		  return false;
		}
	  }
	}

	// Add the items and associate them to the right account.
	if( !insureItemExists( "FB_Discount_Expense", DEFAULT_ITEM_PART_DESC, asAccounts[9], ListDelTypeConst.ITEM_DISCOUNT ) ) {
	  return false;
	}
	// The three items are ensured in order and the first failure stops the rest, leaving that
	// failure's errorMessage. FB_Subtotal needs no account, so null is passed.
	if( !insureItemExists( "FB_Subtotal", DEFAULT_ITEM_PART_DESC, null, ListDelTypeConst.ITEM_SUBTOTAL ) ) {
	  return false;
	}
	return insureItemExists( "FB_Item", DEFAULT_ITEM_PART_DESC, asAccounts[7], ListDelTypeConst.ITEM_OTHER_CHARGE );
  }

  
  
  
  
  /**
   * Create a bill for the specified purchase order.
   * 
   * @param order
   *          an order.
   * @return true if successful. false if failed.
   */
  @Override
  public boolean createBill(IOrder order) {
    // Declared outside the try so the catch can pass whatever response arrived to
    // rollbackTransaction.
    QBXML response = null;
    // Collects failure text; a non-empty buffer at the end is what makes the method return false.
    StringBuilder errMsgs = new StringBuilder();

    try {
      VendorRecord vendorRecord = order.getVendorRecord();
      String vendorName = vendorRecord.getName();
      // A vendor name is required, and the vendor is created in QuickBooks if absent before the
      // bill refers to it by full name; both failures throw into the catch, which rolls back and
      // records the message.
      if (vendorName == null || vendorName.equals("")) {
        throw new Exception("Purchase order requires a vendor.");
      }

      // check to make sure the vendor exists.
      if (!insureVendorExists(vendorRecord, order.getVendorAddressRecord())) {
        throw new Exception("Vendor cannot be created.");
      }

      BillAddRq billAddRq = new BillAddRq();
      QBXML qbxml = new QBXML(billAddRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
      BillAdd bill = new BillAdd();
      billAddRq.setBillAdd(bill);

      bill.setVendorRef( new GenericListRef() );
      bill.getVendorRef().setFullName( vendorName );
      bill.setRefNumber( order.getRefNumber() );
      bill.setTxnDate( QBUtil.DateToQBDate(order.getDate()) );

      ASAccountRecord accountsPayableAccount = order.getAccountsPayable();
      bill.setAPAccountRef( new GenericListRef() );
      // The AP account is referenced by the QuickBooks ListID stored on the account record.
      bill.getAPAccountRef().setListID( accountsPayableAccount.getAccountingID() );

      if( !order.getMemo().equals( "" ) ) {
        bill.setMemo( order.getMemo() );
      }
      String paymentTermsStr = order.getPaymentTerm();
      // A payment term is attached only after insurePaymentTermExists confirms or creates it; if
      // that fails the method returns false straight away, without adding anything to errMsgs.
      if( !paymentTermsStr.equals( "" ) ) {
        if( !qbExport.insurePaymentTermExists( paymentTermsStr, order.getPaymentTermsRecord() ) ) {
          return false;
        } else {
          bill.setTermsRef( new GenericListRef() );
          bill.getTermsRef().setFullName( paymentTermsStr );
        }
      }

		List<IOrderItem> itemList = order.getItemList();
		// An order with no items returns false before anything is sent and without an error
		// message.
		if (itemList == null || itemList.isEmpty()) {
			return false;
		}
		for( IOrderItem orderItem : itemList ) {
            ItemLineAdd item = null;
			// Resolved before the type check, so a class that cannot be created throws for every
			// item, including those that get only expense lines.
			String fullClassName = getQBClassName( orderItem );

			// items of type 6 get no item line, only expense lines
			if (orderItem.getOrderItemType() != 6) {
  			  // Each line posts against the generic FB_Item, with the order item's description,
  			  // quantity and unit cost carrying the detail; insureItems or beforeExport must
  			  // already have created FB_Item.
  			  item = new ItemLineAdd();
		  	  BillAdd.Choice choice = new BillAdd.Choice();
		  	  choice.setItemLineAdd( item );
			  bill.addChoice( choice );
	  		  item.setItemRefFullName( "FB_Item" );

	  		  // this only happens in AU
	  		  if( AccountingModule.isAu() && orderItem.getTaxCode() != null ) {
                // A per-line tax code is set only when AccountingModule.isAu() is true and the
                // item has a code.
                GenericListRef taxCode = new GenericListRef();
                taxCode.setFullName( orderItem.getTaxCode() );
				item.setSalesTaxCodeRef( taxCode );
	  		  }

		  	  if( !orderItem.getDescription().equals( "" ) ) {
			    item.setDesc( orderItem.getDescription() );
		  	  }
			  item.setQuantity( QBUtil.QuantityToQBQuantype( orderItem.getQuantity() ) );
			  item.setCost( QBUtil.MoneyToQBPriceType( orderItem.getUnitAmount() ) );

			  if( fullClassName != null ) {
			    item.setClassRefFullName( fullClassName );
			  }

              IEntity customer = orderItem.getCustomer();
              // A customer on the line is first made to exist in QuickBooks and then referenced by
              // the accounting ID held on the entity.
              if( customer != null ) {
                qbExport.insureCustomerExists( customer, true );
                GenericListRef customerRef = new GenericListRef();
                customerRef.setListID( customer.getAccountingID().toString() );
                item.setCustomerRef( customerRef );
              }
			}

			if (orderItem.getInventoryAssetAccount() != null) {
				// An inventory asset account overrides the account the item line posts to; type 6
				// items have no item line, so for them the account only feeds the expense lines
				// below.
				ASAccountRecord asAccountRecord = orderItem.getInventoryAssetAccount();
				qbExport.checkAccount( asAccountRecord );
			    if( item != null ) {
				  item.setOverrideItemAccountRefListID( asAccountRecord.getAccountingID() );
			    }

				// A non-zero variance posts two expense lines of equal size and opposite sign, so
				// the bill total is unchanged: the cost variance account gets minus the variance,
				// the inventory asset account plus it. The memo shows the per-unit absolute value:
				// a total variance of 12.00 over quantity 4 shows 3.00, with Standard Cost
				// Variance wording for item types other than 4 and 6.
				if (!orderItem.getTotalVariance().isZero()) {
           String varianceDesc;
           if (orderItem.getOrderItemType() == 4)
							varianceDesc = ": Cost Difference: ";
           else if (orderItem.getOrderItemType() == 6)
             varianceDesc = ": Costs Accrued: ";
           else
              varianceDesc = ": Standard Cost Variance: ";
           Money unitVariance = orderItem.getTotalVariance().divide( orderItem.getQuantity().doubleValue() );
           String expMemoStr = orderItem.getName() + varianceDesc + unitVariance.abs().toFullString();

				  addExpenseLineAdd( bill, orderItem.getCostVarianceAccount(), fullClassName, expMemoStr, orderItem.getTotalVariance().negate() );
				  addExpenseLineAdd( bill, orderItem.getInventoryAssetAccount(), fullClassName, expMemoStr, orderItem.getTotalVariance() );
				} // end of if block for: if (!orderItem.getTotalVariance().isZero()) {

        // A landed total that differs from the line total adds one expense line on the inventory
        // asset account for the difference, e.g. landed 105.00 against 100.00 adds 5.00 before
        // adjustRoundingIssues runs; a landed total below the line total gives a negative amount.
        if( !orderItem.getLandedTotalCost().equals( orderItem.getTotal() ) ) {
            String varianceDesc = ": Landed Cost Difference: ";
            Money diffTotalCost = orderItem.getLandedTotalCost().subtract(orderItem.getTotal());
            String expMemoStr = orderItem.getName() + varianceDesc + diffTotalCost.abs().toFullString();

            addExpenseLineAdd(bill, orderItem.getInventoryAssetAccount(), fullClassName, expMemoStr, diffTotalCost);
					}
				}
			}

      // Just before sending, the last non-negative expense line is rewritten so all expense lines
      // sum to zero (see adjustRoundingIssues); lines that already sum to zero are left alone.
      adjustRoundingIssues(bill.getExpenseLineAddList());
			// The whole bill goes in one request; processBillAddResponse then records QuickBooks'
			// IDs on the order or adds to errMsgs.
			response = qbConnectionManager.send(qbxml);
			processBillAddResponse(response, errMsgs, order);
		} catch (Exception e) {
			errMsgs.append(e.getMessage());
			logger.log(Level.SEVERE, "Error communicating with QuickBooks.", e);
			// Any exception, including one thrown after the send, calls rollbackTransaction with
			// this order, the response (null if nothing was sent) and the value 1.
			qbExport.rollbackTransaction(order, response, 1);
			errMsgs.append(errorMessage);
		}

		if (errMsgs.length() > 0) {
			setErrorMessage(errMsgs.toString());
			return false;
		}

		return true;
	}

  /**
   * Balances a list of expense lines to a zero total by overwriting the last non-negative line. It
   * sums all amounts and, separately, the absolute values of the negative ones; if the overall sum
   * is already zero nothing changes. Otherwise the last non-negative line becomes the negatives'
   * total minus every earlier non-negative line. Example: -10.00, 3.33, 6.66 sums to -0.01, so the
   * 6.66 line becomes 10.00 - 3.33 = 6.67. Zero-amount lines count as non-negative; with no
   * non-negative line nothing is written.
   */
  protected static void adjustRoundingIssues(List<ExpenseLineAdd> expenseList) {
    Money totalExpenses = Money.moneyZero;
    Money totalAdjust = Money.moneyZero;

    List<ExpenseLineAdd> positiveList = new ArrayList<ExpenseLineAdd>();

    for (ExpenseLineAdd expense : expenseList) {
      Money amount = new Money(expense.getAmount());
      totalExpenses = totalExpenses.add(amount);

      if (amount.isNegative()) {
        totalAdjust = totalAdjust.add(amount.abs());
      } else {
        positiveList.add(expense);
      }
    }

    if (totalExpenses.isZero())
      return;

    for (int i = 0; i < positiveList.size(); i++) {
      ExpenseLineAdd expense = positiveList.get(i);
      Money amount = new Money(expense.getAmount());
      if (i == positiveList.size() - 1) {
        expense.setAmount(QBUtil.MoneyToQBAmtType(totalAdjust));
      } else {
        totalAdjust = totalAdjust.subtract(amount);
      }
    }
  }

	/**
	 * Appends one expense line to the bill, posting amount to the account's ListID after
	 * checkAccount; a null or blank class name leaves the line without a class.
	 */
	private void addExpenseLineAdd(BillAdd bill, ASAccountRecord accountRecord, String fullClassName, String expMemoStr, Money amount) throws Exception {
		ExpenseLineAdd expenseLineAdd = new ExpenseLineAdd();
		bill.addExpenseLineAdd(expenseLineAdd);

		qbExport.checkAccount(accountRecord);
        expenseLineAdd.setAccountRefListID( accountRecord.getAccountingID() );
        expenseLineAdd.setAmount( QBUtil.MoneyToQBAmtType( amount ) );
        expenseLineAdd.setMemo( expMemoStr );

        if( fullClassName != null && !fullClassName.trim().isEmpty() ) {
        	expenseLineAdd.setClassRefFullName( fullClassName );
        }
	}

	/**
	 * Reads the single BillAddRs at index 0. Status 3231 marks the order unposted without error
	 * text; other non-zero codes add a message naming the memo and vendor; 0 copies the
	 * transaction ID, edit sequence and number onto the order and its items.
	 */
	private void processBillAddResponse(QBXML response, StringBuilder errMsgs, IOrder order) {
		BillAddRs billAddRs = (BillAddRs)response.getResponse( 0, BillAddRs.class );
		int statusCode = billAddRs.getStatusCode();
	  if( statusCode == 3231 ) {
				order.setPosted( false );
	  } else if( statusCode != 0 ) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append( "An error occurred creating the following bill: " );
			errMsg.append( order.getMemo() );
			errMsg.append( "\nThe bill has a vendor of \n" );
			errMsg.append( order.getVendorRecord().getName() );
			errMsgs.append( errMsg.toString() );
			setErrorMessage(errMsgs.toString());
		} else {
			BillRet billRet = (BillRet)billAddRs.getBillRet();
			order.setPosted( true );
			order.setEditSequence( billRet.getTxnCore().getEditSequence() );
			order.setTxnID( billRet.getTxnCore().getTxnID() );
			order.setTxnNumber( billRet.getTxnCore().getTxnNumber() );

			// i indexes the returned lines and advances only for items that got an item line, so
			// skipping type 6 items keeps order items and bill lines aligned; the bound check
			// stops assigning line IDs once the returned lines run out.
			int i = 0;
			Iterator itemIter = order.getItemIterator();
			while( itemIter.hasNext() ) {
				IOrderItem orderItem = (IOrderItem)itemIter.next();
		  	  if (orderItem.getOrderItemType() == 6)
		  		  continue;

				orderItem.setTxnID( billRet.getTxnCore().getTxnID() );
				orderItem.setEditSequence( billRet.getTxnCore().getEditSequence() );
				orderItem.setRefNumber( String.valueOf( billRet.getTxnCore().getTxnNumber() ) );
				if (i < billRet.getChoiceList().size())
                  orderItem.setTxnLineID( billRet.getChoice( i++ ).getItemLineRet().getTxnLineID() );
			}
		}
	}

  /**
   * Create a vendor credit for the specified credit memo order.
   *
   * @param order
   * @return true if successful. false if failed.
   */
  @Override
  public boolean createVendorCredit(IOrder order) {
    // Same outcome rule as createBill, where a non-empty errMsgs at the end means false; here no
    // rollback runs on exception and no adjustRoundingIssues pass is made.
    StringBuilder errMsgs = new StringBuilder();
    try {
      VendorCreditAddRq request = new VendorCreditAddRq();
    	QBXML qbxml = new QBXML( request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR );
      VendorCreditAdd vendorCredit = new VendorCreditAdd();
      request.setVendorCreditAdd( vendorCredit );
      if( !order.getMemo().equals( "" ) ) {
        vendorCredit.setMemo( order.getMemo() );
      }

      // The request is partly filled before the vendor is validated; if validation throws, nothing
      // is sent.
      vendorCredit.setTxnDate( QBUtil.DateToQBDate( order.getDate() ) );
		  VendorRecord vendorRecord = order.getVendorRecord();
		  String vendorName = vendorRecord.getName();
		  if( vendorName == null || vendorName.equals( "" ) ) {
			  throw new Exception( "Purchase order requires a vendor." );
      }
      if( !insureVendorExists( vendorRecord, order.getVendorAddressRecord() ) ) {
        throw new Exception( "Cannot create vendor (" + vendorName + ")" );
      } else {
        vendorCredit.setVendorRefFullName( vendorName );
      }

      // An empty item list throws, so it is reported through errMsgs, whereas createBill returns
      // false without a message.
      List<IOrderItem> itemList = order.getItemList();
			if (itemList == null || itemList.isEmpty()) {
				throw new Exception("Vendor credit doesn't contain any items.");
			}
      // Every item, whatever its type, gets an FB_Item line, and the unit cost is negated, so a
      // 20.00 unit cost is sent as -20.00.
      for( IOrderItem orderItem : itemList ) {
        ItemLineAdd item = new ItemLineAdd();
        vendorCredit.addItemLineAdd( item );
        item.setItemRefFullName( "FB_Item" );
		    item.setDesc( orderItem.getDescription() );
        item.setQuantity( QBUtil.QuantityToQBQuantype( orderItem.getQuantity() ) );
        item.setCost( QBUtil.MoneyToQBPriceType( orderItem.getUnitAmount().negate() ) );

        String fullClassName = getQBClassName( orderItem );
        if( fullClassName != null ) {
          item.setClassRefFullName( fullClassName );
        }

        // Items without an inventory asset account skip the account override and all expense
        // lines.
        if (orderItem.getInventoryAssetAccount() == null)
          continue;

        ASAccountRecord asAccountRecord = orderItem.getInventoryAssetAccount();
        qbExport.checkAccount( asAccountRecord );
        item.setOverrideItemAccountRefListID( asAccountRecord.getAccountingID() );

				// Same pair of offsetting expense lines as in createBill, minus on the cost
				// variance account and plus on the inventory asset account; here only type 4
				// switches the memo wording.
				if (!orderItem.getTotalVariance().isZero()) {
          String description;
          Money unitVariance = orderItem.getTotalVariance().divide( orderItem.getQuantity().doubleValue() );
          if ( orderItem.getOrderItemType() == 4)
						description = ": Cost Difference: ";
					else
						description = ": Standard Cost Variance: ";
          String expMemoStr = orderItem.getName() + description + unitVariance.abs().toFullString();

					fullClassName = getQBClassName(orderItem);

					ExpenseLineAdd expenseLineAdd = new ExpenseLineAdd();
					vendorCredit.addExpenseLineAdd(expenseLineAdd);

					qbExport.checkAccount(orderItem.getCostVarianceAccount());
					expenseLineAdd.setAccountRefListID(orderItem.getCostVarianceAccount().getAccountingID());
          expenseLineAdd.setAmount( QBUtil.MoneyToQBAmtType( orderItem.getTotalVariance().negate() ) );
          expenseLineAdd.setMemo( expMemoStr );
					if (fullClassName != null) {
						expenseLineAdd.setClassRefFullName(fullClassName);
          }

          expenseLineAdd = new ExpenseLineAdd();
          vendorCredit.addExpenseLineAdd( expenseLineAdd );

					qbExport.checkAccount(orderItem.getInventoryAssetAccount());
					expenseLineAdd.setAccountRefListID(orderItem.getInventoryAssetAccount().getAccountingID());
          expenseLineAdd.setAmount( QBUtil.MoneyToQBAmtType( orderItem.getTotalVariance() ) );
          expenseLineAdd.setMemo( expMemoStr );
					if (fullClassName != null) {
						expenseLineAdd.setClassRefFullName(fullClassName);
          }
        }

				// The landed-cost line is added for every item except type 4, posting landed total
				// minus line total to the inventory asset account.
				if (orderItem.getOrderItemType() != 4) {
					if (!orderItem.getLandedTotalCost().equals(orderItem.getTotal())) {
            Money diffTotalCost = orderItem.getLandedTotalCost().subtract(orderItem.getTotal());
            String expMemoStr = orderItem.getName() + ": Landed cost difference: " + diffTotalCost.abs().toFullString();

						ExpenseLineAdd expenseLineAdd = new ExpenseLineAdd();
						vendorCredit.addExpenseLineAdd(expenseLineAdd);
						expenseLineAdd.setAmount(QBUtil.MoneyToQBAmtType(diffTotalCost));
						expenseLineAdd.setMemo(expMemoStr);

						qbExport.checkAccount(orderItem.getInventoryAssetAccount());
						expenseLineAdd.setAccountRefListID(orderItem.getInventoryAssetAccount().getAccountingID());
						fullClassName = getQBClassName(orderItem);
						if (fullClassName != null) {
							expenseLineAdd.setClassRefFullName(fullClassName);
						}
					}
				}
			}

      QBXML response = qbConnectionManager.send( qbxml );
      // Status 0 marks the order posted, 3231 leaves it unposted without a message, and any other
      // code leaves it unposted and records QuickBooks' status message with the memo and vendor;
      // no transaction IDs are copied back onto the order here.
      VendorCreditAddRs vendorCreditAddRs = (VendorCreditAddRs)response.getResponse( 0, VendorCreditAddRs.class );
			int statusCode = vendorCreditAddRs.getStatusCode();
	  if( statusCode == 0 ) {
				order.setPosted( true );
	  } else if( statusCode == 3231 ) {
		order.setPosted( false );
	  } else {
        order.setPosted( false );
		    StringBuilder errMsg = new StringBuilder();
        errMsg.append( vendorCreditAddRs.getStatusMessage() );
				errMsg.append("\nAn error occurred creating the vendor credit: ");
		    errMsg.append( order.getMemo() );
				errMsg.append("\nThe vendor credit has a vendor of \n");
				errMsg.append(order.getVendorRecord().getName());
		    logger.severe(errMsg.toString());
		    errMsgs.append( errMsg.toString() );
			}
    } catch( Exception e ) {
      errMsgs.append( e.getMessage() );
      // The previous errorMessage text serves as the log message and is then appended after the
      // exception message.
      logger.log( Level.SEVERE, errorMessage, e );
      errMsgs.append( errorMessage );
    }
    if( errMsgs.length() > 0 ) {
      setErrorMessage( errMsgs.toString() );
      return false;
    } else {
      return true;
    }
  }

  /**
   * Checks to make sure that the needed Entity exists in QuickBooks.
   * <p>
   * This means creating the Vendor in QuickBooks if it does not exist.
   * 
   * @param vendorRecord
   *          The vendor to look for.
   * @param addressRecord
   *          The address of the vendor.
   * @return True if the Entity already exists or can be added to QuickBooks. if
   *         the Entity cannot be found or created, then False is returned.
   */
  public boolean insureVendorExists( VendorRecord vendorRecord, AddressRecord addressRecord ) {
	// Builds a throwaway entity from the vendor and its address and lets QBExport check for or
	// create the vendor; the vendor's stored accounting ID, when present, travels as the entity's
	// accounting ID, and the accounting number is left empty.
	IEntity entity = (IEntity)DTOProxyFactory.createValueObject( IEntity.class );
	entity.setName( vendorRecord.getName() );
	
	entity.setAddress( addressRecord.getAddress() );  
	entity.setCity( addressRecord.getCity() );
	entity.setStateID( addressRecord.getStateID() );
	entity.setZip( addressRecord.getZip() );
	entity.setCountryID( addressRecord.getCountryID() );

	StringBuilder accountingNumber = new StringBuilder();
	StringBuilder accountingID = new StringBuilder();
	if( vendorRecord.getAccountingID() != null )
	  accountingID = new StringBuilder( vendorRecord.getAccountingID() );

	entity.setAccountingID( accountingID );
	entity.setAccountingNumber( accountingNumber );
	return qbExport.insureVendorExists( entity );
  }

  @Override
  public boolean adjustInventory( int adjustType, Money amount, String memo,
								  Date date, ASAccountRecord inventoryAssetAccount,
								  ASAccountRecord inventoryAdjustmentAccount,
								  boolean trackingClasses, String fullClassName,
			 					  IOrderItem orderItem, CustomerRecord customerRecord,
			 					  AddressRecord addressRecord) {

	// A zero amount posts nothing and counts as success, leaving orderItem untouched.
	if (amount.isZero())
		return true;

	try {
	  JournalDebitLine journalDebitLine = new JournalDebitLine();
      journalDebitLine.setAccountRef( new GenericListRef() );
	  JournalCreditLine journalCreditLine = new JournalCreditLine();
      journalCreditLine.setAccountRef( new GenericListRef() );

	  // If a customer has been associated, then the journal lines are tracked against it.
	  if( customerRecord != null && customerRecord.getID() > 0 ) {
		// Both lines name the customer, which is made to exist in QuickBooks first; the billable
		// flag is turned off when the adjustment account's type is cost of goods sold.
		qbExport.insureCustomerExists( customerRecord, addressRecord );
          boolean notBillable = inventoryAdjustmentAccount.getTypeID() == ASAccountTypeConst.COSTOFGOODSSOLD.getId();
		qbExport.addCustomerToJournalEntry( journalDebitLine, customerRecord.getAccountingID(), notBillable );
		qbExport.addCustomerToJournalEntry( journalCreditLine, customerRecord.getAccountingID(), notBillable );
	  }

      // adjustType chooses which account is debited, and for most types the sign of amount flips
      // it. Type 1 always debits the asset account. Type 2 debits the asset account only for
      // negative amounts. Types 3 to 6 debit the adjustment account for negative amounts and the
      // asset account otherwise, so -40.00 with type 3 debits the adjustment account and credits
      // the asset account, each for 40.00.
      if( adjustType == 1 ) {
		journalDebitLine.getAccountRef().setListID( inventoryAssetAccount.getAccountingID() );
		journalCreditLine.getAccountRef().setListID( inventoryAdjustmentAccount.getAccountingID() );
      } else if( adjustType == 2 ) {
		  if (amount.isNegative()) {
			  journalDebitLine.getAccountRef().setListID( inventoryAssetAccount.getAccountingID() );
			  journalCreditLine.getAccountRef().setListID( inventoryAdjustmentAccount.getAccountingID() );
		  } else {
			  journalDebitLine.getAccountRef().setListID( inventoryAdjustmentAccount.getAccountingID() );
			  journalCreditLine.getAccountRef().setListID( inventoryAssetAccount.getAccountingID() );
		  }
      } else if (adjustType == 3 || adjustType == 5 || adjustType == 4 ||
                  adjustType == 6) {
		  if (amount.isNegative()) {
			  journalDebitLine.getAccountRef().setListID( inventoryAdjustmentAccount.getAccountingID() );
			  journalCreditLine.getAccountRef().setListID( inventoryAssetAccount.getAccountingID() );
		  } else {
			  journalDebitLine.getAccountRef().setListID( inventoryAssetAccount.getAccountingID() );
			  journalCreditLine.getAccountRef().setListID( inventoryAdjustmentAccount.getAccountingID() );
		  }
	  } else {
        setErrorMessage("Unknown adjustment type.  adjustType = " + adjustType);
        return false;
	  }

	  // The amount is rounded and made positive because direction is already carried by which
	  // account each line uses; both lines get the same value, so the entry balances.
	  Money rAmount = amount.round();
      if( rAmount.isNegative() )
        rAmount = rAmount.negate();
      journalDebitLine.setAmount( QBUtil.MoneyToQBAmtType( rAmount ) );
      journalCreditLine.setAmount( QBUtil.MoneyToQBAmtType( rAmount ) );

      journalDebitLine.setMemo( memo );
      journalCreditLine.setMemo( memo );
	  // Classes are applied only when the caller says classes are tracked and passes a name; a
	  // class that can neither be found nor added aborts through the catch with that message.
	  if( trackingClasses && fullClassName != null ) {
			if (!qbExport.insureClassExists( fullClassName ) ) {
				throw new Exception("Class Ref not there and can't add it either.  Class = " + fullClassName);
			}
      journalDebitLine.setClassRefFullName( fullClassName );
      journalCreditLine.setClassRefFullName( fullClassName );
	  }

      // When both lines resolve to the same ListID the entry would move nothing, so no request is
      // sent and success is reported without setting any transaction IDs.
      if( !isJournalEntryAffectingDifferentAccounts( journalDebitLine, journalCreditLine ) ) {
		  return true;
	  }

      JournalEntryAddRq journalEntryAddRq = new JournalEntryAddRq();
      QBXML qbxml = new QBXML( journalEntryAddRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR );
      JournalEntryAdd journalEntry = new JournalEntryAdd();
      journalEntryAddRq.setJournalEntryAdd( journalEntry );

      // The debit line is added first; the success path below relies on choice 0 being that debit
      // line when reading the TxnLineID.
      JournalEntryAdd.Choice debitChoice = new JournalEntryAdd.Choice();
      debitChoice.setJournalDebitLine( journalDebitLine );
      journalEntry.addChoice( debitChoice );
      JournalEntryAdd.Choice creditChoice = new JournalEntryAdd.Choice();
      creditChoice.setJournalCreditLine( journalCreditLine );
      journalEntry.addChoice( creditChoice );
      journalEntry.setTxnDate( QBUtil.DateToQBDate( date ) );

      QBXML response = qbConnectionManager.send( qbxml );
      JournalEntryAddRs journalAddRs = (JournalEntryAddRs)response.getResponse( 0, JournalEntryAddRs.class );
      if( journalAddRs != null ) {
        int statusCode = journalAddRs.getStatusCode();
		if( statusCode == 0 ) {
          JournalEntryRet journalEntryRet = journalAddRs.getJournalEntryRet();
		  // The new entry's transaction ID, debit line ID, edit sequence and ref number are
		  // written onto orderItem, so orderItem must be non-null whenever an entry is actually
		  // posted.
		  orderItem.setTxnID( journalEntryRet.getTxnCore().getTxnID() );
		  journalDebitLine = journalEntryRet.getChoice( 0 ).getJournalDebitLine();
		  orderItem.setTxnLineID( journalDebitLine.getTxnLineID() );
		  orderItem.setEditSequence( journalEntryRet.getTxnCore().getEditSequence() );
		  orderItem.setRefNumber( journalEntryRet.getRefNumber() );
		  return true;
		} else if( statusCode == 3120 ) {
          // For status 3120 the message names whichever account's ListID appears in QuickBooks'
          // status message, checking the adjustment account first, and asks for re-integration.
          StringBuilder errorMsg = new StringBuilder( "Unable to find account in QuickBooks.");
          if( journalAddRs.getStatusMessage().contains( inventoryAdjustmentAccount.getAccountingID() ) )
            errorMsg.append(" (" ).append(inventoryAdjustmentAccount.getName() ).append(")");
          else if( journalAddRs.getStatusMessage().contains( inventoryAssetAccount.getAccountingID() ) )
            errorMsg.append(" (" ).append(inventoryAssetAccount.getName() ).append(")");
          errorMsg.append("\nPlease re-integrate with QuickBooks to set the default account and check the accounts on the part.");
          errorMsg.append("\n").append(memo);
          setErrorMessage( errorMsg.toString() );
		  return false;
		} else {
		  setErrorMessage( journalAddRs.getStatusMessage() );
		  return false;
		}
	  } else {
        // With no response object, the request XML goes into the message to show what was sent.
        setErrorMessage("Unable to add the following Journal Entry. \n" + UtilJibx.getXML(journalEntryAddRq));
		return false;
	  } // end of else block for: if( journalAddRs != null ) {
	} catch( Exception e ) {
	  setErrorMessage( e.getMessage() );
	}
	return false;
  }

  protected boolean isJournalEntryAffectingDifferentAccounts( JournalDebitLine journalDebitLine, JournalCreditLine journalCreditLine )
  {
    // Compares the two lines' account ListIDs as strings; both must already be set, or this
    // throws.
    String creditAccount = journalCreditLine.getAccountRef().getListID();
    String debitAccount = journalDebitLine.getAccountRef().getListID();
    return( !creditAccount.equals( debitAccount ) );
  }

  /**
   * Check to see if the driver has been previously configured.
   * <p>
   * The driver counts as configured when the FB_Item item exists in
   * QuickBooks.
   * </p>
   * 
   * @return Whether the FB_Item item exists
   */
  @Override
  public boolean configuredBefore() {
	// The presence of FB_Item alone decides this; itemExists throws FBAccountingException when
	// QuickBooks does not answer, and that reaches the caller.
	return itemExists( "FB_Item" ) != null;
  }

  @Override
  public String getErrorMessage() {
	return errorMessage;
  }

  @Override
  public void setErrorMessage( String errorMessage ) {
	// Every call also logs the text at SEVERE.
	this.errorMessage = errorMessage;
	logger.severe( errorMessage );
  }

  @Override
  public void clearErrorMessage() {
	// Clears without logging.
	errorMessage = "";
  }

  @Override
  public int getErrorCode() {
	return errorCode;
  }

  protected void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }
  
  public QBExport getQBExport() {
    return qbExport;
  }

  @Override
  public QBUtil getQBUtil() {
    return qbUtil;
  }
  
  public QBCache getQBCache() {
    return qbCache;
  }
  
  @Override
  public JournalEntry getJournalEntry( String txnID ) {
    // Looks up the journal entry by transaction ID through QBExport and maps the first match's
    // first line into a JournalEntry; returns null when nothing matches.
    JournalEntry journalEntry = new JournalEntry();

    List<JournalEntryRet> journalEntryList = qbExport.getJournalEntryRet( txnID );
    if( journalEntryList != null && !journalEntryList.isEmpty() ) {
      JournalEntryRet journalEntryRet = journalEntryList.get( 0 );
      Money amount;
      String memo;
      JournalEntryRet.Choice choice = (JournalEntryRet.Choice)journalEntryRet.getChoice( 0 );
      // The first line's credit side is used when present, otherwise its debit side; amount and
      // memo come from that one line, matching adjustInventory, which writes equal amounts and
      // memos on both sides.
      JournalCreditLine journalCreditLine = choice.getJournalCreditLine();
      if( journalCreditLine != null ) {
        amount = new Money( journalCreditLine.getAmount() );
        memo = journalCreditLine.getMemo();
      } else {
        JournalDebitLine journalDebitLine = choice.getJournalDebitLine();
        amount = new Money( journalDebitLine.getAmount() );
        memo = journalDebitLine.getMemo();
      }
      journalEntry.setAmount( amount );
      journalEntry.setDate( QBUtil.qbDateTimeToDate( journalEntryRet.getTxnDate() ) );
      journalEntry.setExtRefNumber( journalEntryRet.getRefNumber() );
      journalEntry.setExtTxnHash( journalEntryRet.getTxnCore().getEditSequence() );
      journalEntry.setExtTxnID( journalEntryRet.getTxnCore().getTxnID() );
      journalEntry.setMemo( memo );
      // Any entry found in QuickBooks is reported as posted.
      journalEntry.setPosted( true );
    } else {
      journalEntry = null;
    }
    return journalEntry;
  }

  /**
   * Get the name of the Quickbooks file that we're connected to.
   * @return Full path and filename for the Quickbooks QBW file
   */
  @Override
  public String getCompanyFilename() {
    return companyFilename;
  }

  /**
   * Set the name of the Quickbooks file that we're connecting to.
   * @param companyFilename The full path and filename for the QBW file.
   */
  @Override
  public void setCompanyFilename( String companyFilename ) {
	this.companyFilename = companyFilename;
  }
  
  @Override
  public DBManager getDbManager() {
    return dbManager;
  }
  
  @Override
  public void setApplicationContext( ApplicationContext context ) {
	// Null is rejected first, since the DBManager and Lookup both come from this context.
	if (context == null)
		throw new IllegalArgumentException("dbManager may not be null.");
	// The DBManager comes from the EVETransactionManager bean and is what getEntity and
	// beforeExport use for their database lookups.
	dbManager = ((EVETransactionManager)context.getBean(EVETransactionManager.class)).getDBManager();
	lookup = new Lookup( context );
  }

  @Override
  public Date getLastRestoreTime() {
	Date date;
	// Fallback returned when the query cannot be sent or answers with a non-zero status: a fixed
	// early calendar date, with the current time of day left in place by Calendar.set, so callers
	// always get a non-null Date.
	Calendar calendar = Calendar.getInstance();
	calendar.set( 1970, 1, 1 ); // year, month, day
	date = calendar.getTime();

	CompanyActivityQueryRq companyActivityQueryRq = new CompanyActivityQueryRq();
	QBXML qbxml = new QBXML( companyActivityQueryRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR );
	QBXML response;
	try {
      response = qbConnectionManager.send( qbxml );
	} catch( Exception e ) {
	  setErrorMessage( e.getMessage() );
	  return date;
	}
	CompanyActivityQueryRs companyActivityQueryRs = (CompanyActivityQueryRs)response.getResponse( 0, CompanyActivityQueryRs.class );
    if( companyActivityQueryRs != null && companyActivityQueryRs.getStatusCode() == 0 ) {
      String qbDateTime = companyActivityQueryRs.getCompanyActivityRet().getLastRestoreTime();
	  date = QBUtil.qbDateTimeToDate( qbDateTime );
	}
	return date;
  }

 /**
  * Finds all accounts modified since a given synchronization time.
  * 
  * @param lastSyncTime Date and time of the last sync.
  * @param modifiedList List to fill with accounts modified since lastSyncTime
  * @param deletedList List to fill with accounts deleted since lastSyncTime
  * @return Successful or not
  */
 @Override
 public boolean getModifiedAccounts( Date lastSyncTime, ArrayList<QBAccount> modifiedList,
      ArrayList<QBAccount> deletedList) {
	AccountQueryRq accountQueryRq = new AccountQueryRq();
	ListDeletedQueryRq listDeletedQueryRq = new ListDeletedQueryRq();
	// Two requests share one message: index 0 asks for accounts modified since lastSyncTime, index
	// 1 for accounts deleted since then; CONTINUE_ON_ERROR lets the second run even if the first
	// fails.
	QBXML qbxml = new QBXML( accountQueryRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR );
	qbxml.addRequest( listDeletedQueryRq );

	AccountListQuery accountListQuery = new AccountListQuery();
	AccountListFilter accountListFilter = new AccountListFilter();
	ListFilter  listFilter = new ListFilter();
	accountListFilter.setListFilter( listFilter );
	accountListQuery.setAccountListFilter( accountListFilter );
	accountQueryRq.setAccountListQuery( accountListQuery );
	// Active status ALL makes changed inactive accounts come back too.
	listFilter.setActiveStatusType( ActiveStatusTypeConst.ALL );
	listFilter.setFromModifiedDate( QBUtil.DateToQBDate( lastSyncTime ) );

	ListDeletedQuery listDeletedQuery = new ListDeletedQuery();
	listDeletedQueryRq.setListDeletedQuery( listDeletedQuery );
	List<ListDelTypeConst> listDelTypeList = new ArrayList<ListDelTypeConst>();
	listDelTypeList.add( ListDelTypeConst.ACCOUNT );
	listDeletedQuery.setListDelTypeList( listDelTypeList );
    DeletedDateRangeFilter deletedDateRangeFilter = new DeletedDateRangeFilter();
    listDeletedQuery.setDeletedDateRangeFilter( deletedDateRangeFilter );
    // The same lastSyncTime, converted with DateToQBDate, bounds both the modified and the deleted
    // query.
    deletedDateRangeFilter.setFromDeletedDate( QBUtil.DateToQBDate( lastSyncTime ) );

	QBXML response;
	try {
      response = qbConnectionManager.send( qbxml );
	} catch( Exception e ) {
	  logger.severe( e.getMessage() );
	  return false;
	}

	// Status 0 fills modifiedList; status 1 or a missing response object falls through with the
	// list untouched; any other status logs at FINER and returns false before deleted accounts are
	// read.
	AccountQueryRs accountQueryRs = (AccountQueryRs)response.getResponse( 0, AccountQueryRs.class );
    if( accountQueryRs != null && accountQueryRs.getStatusCode() == 0 ) {
      for( int i = 0; i < accountQueryRs.sizeAccountRetList(); i++ ) {
        AccountRet accountRet = accountQueryRs.getAccountRet(i);
		QBAccount qbAccount = new QBAccount( accountRet.getFullName(), accountRet.getListCore().getListID(), accountRet.getAccountType(),
				new Money( accountRet.getBalance() ), accountRet.getAccountNumber() );
		qbAccount.setAccountingHash( accountRet.getListCore().getEditSequence() );
		qbAccount.setDateCreated( QBUtil.qbDateTimeToDate( accountRet.getListCore().getTimeCreated() ) );
		qbAccount.setDateLastModified( QBUtil.qbDateTimeToDate( accountRet.getListCore().getTimeModified() ) );
		qbAccount.setActive( accountRet.isActive() );
		modifiedList.add( qbAccount );
      }
    } else if( accountQueryRs != null && accountQueryRs.getStatusCode() != 1 ) {
      logger.finer( accountQueryRs.getStatusMessage() );
  	  return false;
    }
	ListDeletedQueryRs listDeletedQueryRs = (ListDeletedQueryRs)response.getResponse( 1, ListDeletedQueryRs.class );
    if( listDeletedQueryRs != null && listDeletedQueryRs.getStatusCode() == 0 ) {
      for( int i = 0; i < listDeletedQueryRs.sizeListDeletedRetList(); i++ ) {
        ListDeletedRet listDeletedRet = listDeletedQueryRs.getListDeletedRet(i);
	    // Deleted accounts carry only their ListID, stored as the accounting ID.
	    QBAccount qbAccount = new QBAccount();
	    qbAccount.setAccountingID( listDeletedRet.getListID() );
		deletedList.add( qbAccount );
      }
    } else if( listDeletedQueryRs != null && listDeletedQueryRs.getStatusCode() != 1 ) {
   	  logger.finer( listDeletedQueryRs.getStatusMessage() );
   	  return false;
    }
   	// Both lists are only appended to; entries the caller put in beforehand remain.
   	return true;
  }

   /**
    * Do some preparation (checks and balances) for an incoming export.
    * Preferences and global setings in EVE are adjusted.
    *
    * @return - whether the preparation completed successfully.
    */
   @Override
   public boolean beforeExport() {
   // Each step runs even if an earlier one failed, and a failure only turns the return value
   // false; the cache is replaced at the end whatever the outcome.
   boolean retStatus = true;

   // TrackingClasses
   String bool = qbUtil.getSysProperties( "Acct TrackingClasses" );
   if( bool != null ) {
     // Classes count as tracked only when the property says true and curTrackingClasses is also
     // true; a missing property keeps the previous value.
     trackingClasses = bool.equalsIgnoreCase( "true" );
     if( trackingClasses && !curTrackingClasses ) {
       trackingClasses = false;
     }
    }

   // MapParts
   bool = qbUtil.getSysProperties( "Acct Map Parts" );
   if( bool != null ) {
	 mapParts = bool.equalsIgnoreCase( "true" );
	 // With part mapping on, FB_Item is ensured against the account whose ID is stored in the Acct
	 // ID salesRetail system property; a database error or failed creation is logged and fails
	 // preparation.
	 if( mapParts ) {
	   try {
	     SysPropertiesManager sysPropertiesManager = SysPropertiesManager.getInstance( dbManager );
		 int salesRetailAccountID = sysPropertiesManager.getIntSysProperties( "Acct ID salesRetail" );
	     ASAccountManager asAccountManager = ASAccountManager.getInstance( dbManager );
	     ASAccountRecord asAccountRecord = (ASAccountRecord)asAccountManager.findByID( salesRetailAccountID );
		 if(!insureItemExists("FB_Item", DEFAULT_ITEM_PART_DESC, asAccountRecord, ListDelTypeConst.ITEM_OTHER_CHARGE)) {
		   logger.log(Level.SEVERE, "Unable to create FB_Item.");
		   retStatus = false;
	     }
	   } catch( SQLException e ) {
	     logger.log(Level.SEVERE, "Unable to create FB_Item.");
	     retStatus = false;
	   }
	 }
   }

   // MapCustomers
   bool = qbUtil.getSysProperties( "Acct Map Customers" );
   if( bool != null ) {
	 mapCustomers = bool.equalsIgnoreCase( "true" );

	 // Customer mapping needs a customer named FB_Customer in QuickBooks, created here if absent.
	 if( mapCustomers ) {
	   IEntity entity = (IEntity)DTOProxyFactory.createValueObject( IEntity.class );
	   entity.setName( "FB_Customer" );
	   if( !qbExport.insureCustomerExists( entity, true) ) {
		 logger.log(Level.SEVERE, "Unable to create FB_Customer.");
		 retStatus = false;
	   }
	 }
   }

   // Reset the cache
   qbCache = new QBCache();

   return retStatus;
  }

  /**
   * Returns the named account, creating it with the given type and description when absent. An
   * empty name returns null at once. An existing account of another type is not changed: null is
   * returned with a message telling the user to fix the type. A failed add status is only logged,
   * not stored in errorMessage, and yields null; exceptions set the message and also yield null.
   */
  public AccountRet insureAccountExists( String name, String desc, AccountTypeConst accountType ) {
    if( name.equals( "" ) ) {
      return null;
    }
    try {
      AccountRet accountRet = getAccount(name);
      if( null != accountRet ) {
        if( accountRet.getAccountType() == accountType ) {
          return accountRet;
        } else {
          setErrorMessage( "Fishbowl is not able to modify QuickBooks accounts.  " +
            "Go to QuickBooks and change the account named '" + name +
            "' to be an account of type '" + accountType.toString() + "'." );
          return null;
        }
      } // end of if block
      // New accounts are created active, with a description only when it is non-empty.
      AccountAddRq accountAddRq = new AccountAddRq();
      QBXML qbxml = new QBXML( accountAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR );
      AccountAdd accountAdd = new AccountAdd();
      accountAddRq.setAccountAdd( accountAdd );

      accountAdd.setName( name );
      accountAdd.setAccountType( accountType );
      if( !desc.equals( "" ) ) {
        accountAdd.setDesc( desc );
      }
      accountAdd.setActive( true );
      QBXML response = qbConnectionManager.send( qbxml );
      AccountAddRs accountAddRs = (AccountAddRs)response.getResponse( 0, AccountAddRs.class );

      if( null != accountAddRs ) {
        if( accountAddRs.getStatusCode() == 0 ) {
          return accountAddRs.getAccountRet();
        } else {
          logger.severe( accountAddRs.getStatusMessage() );
        }
      } else {
        setErrorMessage( "Unable to add a needed account (" +
            name + ")." );
      }
    } catch( Exception e ) {
      setErrorMessage( "Unable to add a needed account (" +
          name + "). " + e.getMessage() );
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public AccountRet getAccount( String name ) {
    try {
      AccountQueryRq accountQueryRq = new AccountQueryRq();
      // Looks up one account by full name; with status 0 the first returned account is the answer,
      // otherwise null, and any exception is logged and also gives null.
      QBXML qbxml = new QBXML( accountQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR );
      AccountListQuery accountListQuery = new AccountListQuery();
      accountQueryRq.setAccountListQuery( accountListQuery );
      accountListQuery.addFullName( name );

      QBXML response = qbConnectionManager.send( qbxml );
      AccountQueryRs accountQueryRs = (AccountQueryRs)response.getResponse(0, AccountQueryRs.class);
      if( accountQueryRs != null && accountQueryRs.getStatusCode() == 0 ) {
        AccountRet accountRet = (AccountRet)accountQueryRs.getAccountRet(0);
        return accountRet;
      }
    } catch( Exception e ) {
      logger.log( Level.SEVERE, e.getMessage(), e );
    }

    return null;
  }

  /**
   * Maps each default-account system property key to the QuickBooks account type createAccount
   * gives a new account for that key; built once when the class loads.
   */
  @SuppressWarnings("unchecked")
  private static final Map defaultAccountsMap = initDefaultAccountsCacheMap();

  private static Map initDefaultAccountsCacheMap() {
    Map<String, AccountTypeConst> map = new HashMap<String, AccountTypeConst>();
    map.put( "Acct ID accountsPayable", AccountTypeConst.ACCOUNTS_PAYABLE );
    map.put( "Acct ID accountsReceivable", AccountTypeConst.ACCOUNTS_RECEIVABLE );
    map.put( "Acct ID Undeposited Funds", AccountTypeConst.OTHER_CURRENT_ASSET );
    map.put( "Acct ID Capital Equipment", AccountTypeConst.FIXED_ASSET );
    map.put( "Acct ID Internal Use", AccountTypeConst.EXPENSE );
    map.put( "Acct ID Non-Inventory", AccountTypeConst.EXPENSE );
    map.put( "Acct ID Service", AccountTypeConst.EXPENSE );
    map.put( "Acct ID Labor", AccountTypeConst.EXPENSE );
    map.put( "Acct ID Overhead", AccountTypeConst.EXPENSE );
    map.put( "Acct ID salesRetail", AccountTypeConst.INCOME );
    map.put( "Acct ID Discount Income", AccountTypeConst.INCOME );
    map.put( "Acct ID Discount Expense", AccountTypeConst.EXPENSE );
    map.put( "Acct ID Miscellaneous Expense", AccountTypeConst.EXPENSE );
    map.put( "Acct ID ShippingIncome", AccountTypeConst.INCOME );
    map.put( "Acct ID ShippingExpense", AccountTypeConst.EXPENSE );
    map.put( "Acct ID ShippingAccrual", AccountTypeConst.OTHER_CURRENT_LIABILITY );
    map.put( "Acct ID inventoryAsset", AccountTypeConst.OTHER_CURRENT_ASSET );
    map.put( "Acct ID cogsAccount", AccountTypeConst.COST_OF_GOODS_SOLD );
    map.put( "Acct ID Inventory Adjustment", AccountTypeConst.COST_OF_GOODS_SOLD );
    map.put( "Acct ID Scrapped Inventory", AccountTypeConst.EXPENSE );
    map.put( "Acct ID Cost Variance", AccountTypeConst.OTHER_CURRENT_ASSET );
    return map;
  }

  @Override
  public AccountRet createAccount( String name, String desc, String key ) {
    // The key selects only the account type; name and description come from the caller.
    AccountTypeConst accountType = (AccountTypeConst)defaultAccountsMap.get( key );
    return insureAccountExists( name, desc, accountType );
  }

  @Override
  public void modifyAccount( ASAccountRecord asAccountRec, String desc, Boolean addDescription ) throws Exception {
    // Reads the account by its ListID to get the current description, then sends a modify request
    // with the new text.
    AccountQueryRq accountQueryRq = new AccountQueryRq();
    QBXML qbxml = new QBXML( accountQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR );
    AccountListQuery accountListQuery = new AccountListQuery();
    accountQueryRq.setAccountListQuery( accountListQuery );
    accountListQuery.addListID( asAccountRec.getAccountingID() );

    QBXML response;
    try {
        response = qbConnectionManager.send( qbxml );
    } catch( Exception e ) {
        logger.severe( e.getMessage() );
        return;
    }
    // A send failure, a null response or a missing response object ends the method without
    // changing anything; only the send failure is logged.
    if( response == null )
        return;
    AccountQueryRs accountQueryRs = (AccountQueryRs)response.getResponse( 0, AccountQueryRs.class );
    if( accountQueryRs == null )
        return;
    if( accountQueryRs.getStatusCode() == 0 && accountQueryRs.getAccountRetList() != null && accountQueryRs.getAccountRetList().size() > 0 ) {
      AccountRet accountRet = accountQueryRs.getAccountRetList().get( 0 );
      String qbDescription = accountRet.getDesc();
      // With addDescription the text is prefixed followed by a space: adding Tax to 'Old' gives
      // 'Tax Old'. Otherwise every occurrence of desc is removed and the result trimmed: removing
      // Tax from 'Tax Old' gives 'Old'. A missing description counts as empty.
      if( addDescription ) {
        if( qbDescription != null ) qbDescription = desc + " " + qbDescription;
        else qbDescription = desc;
      } else {
        if( qbDescription == null ) qbDescription = "";
        qbDescription = qbDescription.replace( desc, "" ).trim();
      }

      // build and send update
      AccountModRq accountModRq = new AccountModRq();
      qbxml = new QBXML( accountModRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR );
      AccountMod accountMod = new AccountMod();
      accountModRq.setAccountMod( accountMod );

      accountMod.setDesc( qbDescription );
      ListCoreMod listCoreMod = new ListCoreMod();
      accountMod.setListCoreMod( listCoreMod );
      listCoreMod.setListID( asAccountRec.getAccountingID() );
      // The edit sequence comes from the local record's accounting hash, not from the account just
      // read; the modify response is not inspected, and only send exceptions are logged.
      listCoreMod.setEditSequence( asAccountRec.getAccountingHash() );
      try {
        qbConnectionManager.send( qbxml );
      } catch( Exception e ) {
        logger.severe( e.getMessage() );
      }
    }
  }

  @Override
  public void setUseCurrent( boolean useCurrent ) {
    // Takes effect on the next connect(), which itself sets this to false after its first success.
    useCurrentQBFile = useCurrent;
  }

  /**
  * Create Item Receipts
  * @param orders
  * @return boolean
  */
  @Override
  public boolean createItemReceipts(Collection<IOrder> orders) {
    // An empty collection succeeds without contacting QuickBooks.
    if( orders.size() == 0 )
      return true;

    StringBuilder errMsgs = new StringBuilder();
  	// Shared across orders so the catch can hand the latest response to rollbackTransaction; if an
  	// order fails before its own send, that is the previous order's response.
  	QBXML response = null;

    // Each order is sent as its own request, and a failure on one is recorded while the loop moves
    // on, except that an order with no items returns false immediately and skips the remaining
    // orders.
    for( IOrder order: orders ) {
      try {
        VendorRecord vendorRecord = order.getVendorRecord();
        String vendorName = vendorRecord.getName();
        if( vendorName == null || vendorName.equals( "" ) ) {
          throw new Exception( "Purchase order requires a vendor." );
        }

        // check to make sure the vendor exists.
        if( !insureVendorExists( vendorRecord, order.getVendorAddressRecord() ) ) {
          throw new Exception( "Cannot create Vendor (" + vendorName + ")." );
        }

        ItemReceiptAddRq request = new ItemReceiptAddRq();
        ItemReceiptAdd itemReceiptAdd = new ItemReceiptAdd();
        request.setItemReceiptAdd( itemReceiptAdd );
        QBXML qbxml = new QBXML( request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR );
        itemReceiptAdd.setVendorRefFullName( vendorName );
        itemReceiptAdd.setRefNumber( order.getRefNumber() );
        itemReceiptAdd.setTxnDate( QBUtil.DateToQBDate( order.getDate() ) );
        ASAccountRecord accountsPayableAccount = order.getAccountsPayable();
		itemReceiptAdd.setAPAccountRefListID( accountsPayableAccount.getAccountingID() );
        if (!order.getMemo().equals("")) {
          itemReceiptAdd.setMemo(order.getMemo());
        }
        Iterator itemsIter = order.getItemIterator();
        if( itemsIter.hasNext() ) {
          while( itemsIter.hasNext() ) {
            IOrderItem orderItem = (IOrderItem)itemsIter.next();
		    // Every item, whatever its type, gets an FB_Item line appended in iterator order,
		    // which the response mapping below depends on.
		    ItemLineAdd item = UtilJibx.appendItemLineAdd( itemReceiptAdd );
            item.setItemRefFullName( "FB_Item" );
            IEntity customer = orderItem.getCustomer();
            if( customer != null ) {
              qbExport.insureCustomerExists( customer, true );
              item.setCustomerRefListId( customer.getAccountingID().toString() );
            }

            if (!orderItem.getDescription().equals( "" ) ) {
              item.setDesc( orderItem.getDescription() );
            }
            item.setQuantity( QBUtil.QuantityToQBQuantype( orderItem.getQuantity() ) );
			item.setCost( QBUtil.MoneyToQBPriceType( orderItem.getUnitAmount() ) );
            String fullClassName = getQBClassName( orderItem );
            if( fullClassName != null ) {
              item.setClassRefFullName( fullClassName );
            }

			// As in createBill, an inventory asset account overrides the line's account and a
			// non-zero variance adds offsetting expense lines on the cost variance and inventory
			// asset accounts; receipts get no landed-cost line and no adjustRoundingIssues pass.
			if (orderItem.getInventoryAssetAccount() != null) {
				ASAccountRecord asAccountRecord = orderItem.getInventoryAssetAccount();
        qbExport.checkAccount( asAccountRecord );
        item.setOverrideItemAccountRefListID( asAccountRecord.getAccountingID() );
				if (!orderItem.getTotalVariance().isZero()) {
          Money unitVariance = orderItem.getTotalVariance().divide( orderItem.getQuantity().doubleValue() );
					String varianceDesc;

					if (orderItem.getOrderItemType() == 4)
						varianceDesc = ": Cost Difference: ";
					else
						varianceDesc = ": Standard Cost Variance: ";

          String expMemoStr = orderItem.getName() + varianceDesc + unitVariance.abs().toFullString();

      	    fullClassName = getQBClassName(orderItem);

          ExpenseLineAdd expenseLineAdd = new ExpenseLineAdd();
		  itemReceiptAdd.addExpenseLineAdd( expenseLineAdd );

          qbExport.checkAccount( orderItem.getCostVarianceAccount() );
          expenseLineAdd.setAccountRefListID( orderItem.getCostVarianceAccount().getAccountingID() );

          expenseLineAdd.setAmount( QBUtil.MoneyToQBAmtType( orderItem.getTotalVariance().negate() ) );
          expenseLineAdd.setMemo( expMemoStr );
					if( fullClassName != null ) {
                      expenseLineAdd.setClassRefFullName( fullClassName );
          }

          qbExport.checkAccount( orderItem.getInventoryAssetAccount() );

					expenseLineAdd = new ExpenseLineAdd();
          itemReceiptAdd.addExpenseLineAdd( expenseLineAdd );

          expenseLineAdd.setAccountRefListID( orderItem.getInventoryAssetAccount().getAccountingID() );
          expenseLineAdd.setAmount( QBUtil.MoneyToQBAmtType( orderItem.getTotalVariance() ) );
          expenseLineAdd.setMemo( expMemoStr );
		      if( fullClassName != null ) {
                expenseLineAdd.setClassRefFullName( fullClassName );
		      }
				} // end of if block for: if (!orderItem.getTotalVariance().isZero()) {
			} // end of if block for: if (orderItem.getInventoryAssetAccount() != null) {
          } // end of while loop to go through items of an order
  		  response = qbConnectionManager.send( qbxml );
          ItemReceiptAddRs receiptAddRs = (ItemReceiptAddRs)response.getResponse(0, ItemReceiptAddRs.class);
          // Only status 0 enters this branch; any other status takes the outer else, which records
          // the status message with the memo and vendor.
          if( receiptAddRs.getStatusCode() == 0 ) {

			ItemReceiptRet itemReceiptRet = (ItemReceiptRet)receiptAddRs.getItemReceiptRet();

			int statusCode = receiptAddRs.getStatusCode();
				if( statusCode == 0 ) {
		    order.setPosted( true );
		    // A response without TxnCore gets an empty one, so the reads below return its unset
		    // values instead of throwing.
		    if( itemReceiptRet.getTxnCore() == null )
		    {
		      itemReceiptRet.setTxnCore( new TxnCore() );
		    }
		    order.setEditSequence( itemReceiptRet.getTxnCore().getEditSequence() );
		    order.setTxnID( itemReceiptRet.getTxnCore().getTxnID() );
		    order.setTxnNumber( itemReceiptRet.getTxnCore().getTxnNumber() );

			  // Item i maps to returned line i because every item produced exactly one item line,
			  // in iteration order.
			  int i = 0;
      	  	  Iterator itemIter = order.getItemIterator();
		  	  while( itemIter.hasNext() ) {
				IOrderItem orderItem = (IOrderItem)itemIter.next();
				ItemReceiptRet.Choice choice = itemReceiptRet.getChoice(i++);
						orderItem.setTxnID( itemReceiptRet.getTxnCore().getTxnID() );
						orderItem.setEditSequence( itemReceiptRet.getTxnCore().getEditSequence() );
						orderItem.setRefNumber( String.valueOf( itemReceiptRet.getTxnCore().getTxnNumber() ) );
						orderItem.setTxnLineID( choice.getItemLineRet().getTxnLineID() );
					}
                } else if( statusCode == 3231 ) {
				    order.setPosted( false );
			    } else {
				    order.setPosted( false );
				    StringBuilder errMsg = new StringBuilder();
                    errMsg.append( receiptAddRs.getStatusMessage() );
				    errMsg.append("\nAn error occurred creating the item receipt: ");
				    errMsg.append(order.getMemo());
				    errMsg.append("\nThe item receipt has a vendor of \n").append( order.getVendorRecord().getName() );
					errMsgs.append(errMsg.toString());
					setErrorMessage(errMsgs.toString());
				}
			} else {
		        StringBuilder errMsg = new StringBuilder();
				errMsg.append("An error occurred creating the item receipt: ");
				errMsg.append(order.getMemo());
				errMsg.append("\nThe item receipt has a vendor of \"");
				errMsg.append(order.getVendorRecord().getName());
 	            errMsg.append("\".\n");
                errMsg.append( receiptAddRs.getStatusMessage() );
				errMsgs.append(errMsg.toString());
				setErrorMessage(errMsgs.toString());
			}
			} else { // no items in the order
			  return false;
           }
        } catch( Exception e ) {
		  setErrorMessage( e.getMessage() );
 		  // Rollback receives the value 4 here, against 1 in createBill; messages from several
 		  // failed orders are separated by a blank line.
 		  qbExport.rollbackTransaction( order, response, 4 );
		  if (errMsgs.length() != 0) {
		  	errMsgs.append( "\n\n" );
          }
  		  errMsgs.append( errorMessage );
        }
      }
      // Returns false when any order failed; errorMessage was set at each failure, while orders
      // that succeeded stay posted.
      if( errMsgs.length() > 0 ) {
        return false;
      }
      else {
        return true;
      }
   }

  /**
   * Returns a class name only when classes are tracked and the item has one, creating the class in
   * QuickBooks if needed; null means the line carries no class. Throws when the class cannot be
   * created, which aborts the caller's current document.
   */
  private String getQBClassName(IOrderItem orderItem) throws Exception {
    String fullClassName = null;
    if (trackingClasses == true && orderItem.getQbClass() != null) {
      fullClassName = orderItem.getQbClass();
      if (!qbExport.insureClassExists( fullClassName ) ) {
        throw new Exception("Class cannot be created (" + fullClassName + ").");
      }
    }
    return fullClassName;
  }

  @Override
  public void setCurTrackingSalesTax( boolean curTrackingSalesTax ) {
    this.curTrackingSalesTax = curTrackingSalesTax;
  }

  @Override
  public void setNonTaxableSalesTaxCodeRef( String nonTaxableSalesTaxCodeRef ) {
    // Overrides the code name given to new other-charge items; connect() may replace it again from
    // system properties.
    this.nonTaxableSalesTaxCodeRef = nonTaxableSalesTaxCodeRef;
  }

  @Override
  public String getNonTaxableSalesTaxCodeRef() {
    return nonTaxableSalesTaxCodeRef;
  }

  @Override
  public void setTaxableSalesTaxCodeRef( String taxableSalesTaxCodeRef) {
    this.taxableSalesTaxCodeRef = taxableSalesTaxCodeRef;
  }
  @Override
  public void setCurTrackingClasses( boolean curTrackingClasses ) {
    // Read by beforeExport, which keeps class tracking off unless this is true.
    this.curTrackingClasses = curTrackingClasses;
  }

  @Override
  public void setCurTrackingInventory( boolean curTrackingInventory ) {
    this.curTrackingInventory = curTrackingInventory;
  }

	@Override
	public void setAccountingModule( AccountingModule module ) {
		this.accountingModule = module;
	}

	@Override
	public AccountingModule getEVEModule() {
		return this.accountingModule;
	}
  @Override
  public Customer getCustomerBalance( Customer customer ) throws Exception {
	  // CustomerModule composes the QuickBooks full name from the name and parent ID, and the
	  // customer is then looked up through QBExport.
	  CustomerModule customerModule = (CustomerModule)accountingModule.getInstance( CustomerModule.class );
	  String customerFullName = customerModule.getCustomerFullName( customer.getName(), customer.getParentID() );
      CustomerRet customerRet = this.qbExport.getCustomer( customerFullName );
      if( customerRet != null ) {
	      // Balance and credit limit are copied onto the passed customer, which is also returned;
	      // a customer missing from QuickBooks raises an exception instead.
	      customer.setBalance( new Money( customerRet.getBalance() ) );
	      customer.setQBLimit( new Money( customerRet.getCreditLimit() ) );
      } else
    	  throw new Exception( "Customer does not exist in QuickBooks." );
	  return customer;
  }
  public static boolean isStatusError( int statusCode ) {
    // Codes 0 and 1 are not errors; itemExists uses this, so any other code makes the item count
    // as missing.
    return statusCode != 0 && statusCode != 1;
  }
}
