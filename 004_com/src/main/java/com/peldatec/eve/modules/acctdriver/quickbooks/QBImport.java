/*
 * Reads company settings, tax rates, payment terms, customers, vendors, users, classes, ship
 * methods, discounts and every QuickBooks item kind, and turns each into local records, most of
 * them wrapped in OneToManyWrapper objects with their associated records. Every request goes
 * through qbConnectionManager, so setQbConnectionManager must be called before any fetch.
 * Customers, vendors and most item lists page with a QuickBooks iterator whose state lives in
 * iteratorID and hasMore. Users, classes and ship methods page by name range through firstTime,
 * lastName, _moreItems and CHUNKSIZE instead. Each parsed item is also stored in oldItems by list
 * ID, so assemblies and groups can name their components only if those items were fetched earlier
 * on this instance.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks;

import com.peldatec.common.data.accounting.OneToManyWrapper;
import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.contact.ContactRecord;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.common.tables.kititem.KitItemRecord;
import com.peldatec.common.tables.memo.MemoRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.partreorder.PartReorderRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.eve.modules.acctdriver.CompanyInfo;
import com.peldatec.eve.modules.acctdriver.FBAccountingException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingImportDriver;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.qb.QBConnectionManager;
import com.dortevia.qbfc.jibx.Address;
import com.dortevia.qbfc.jibx.AddressData;
import com.dortevia.qbfc.jibx.DataExtRet;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ListFilter;
import com.dortevia.qbfc.jibx.ListQuery;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.SalesAndPurchase;
import com.dortevia.qbfc.jibx.SalesOrPurchase;
import com.dortevia.qbfc.jibx.base.Iterator;
import com.dortevia.qbfc.jibx.company.CompanyQueryRq;
import com.dortevia.qbfc.jibx.company.CompanyQueryRs;
import com.dortevia.qbfc.jibx.company.CompanyRet;
import com.dortevia.qbfc.jibx.customer.CustomerListQuery;
import com.dortevia.qbfc.jibx.customer.CustomerQueryRq;
import com.dortevia.qbfc.jibx.customer.CustomerQueryRs;
import com.dortevia.qbfc.jibx.customer.CustomerRet;
import com.dortevia.qbfc.jibx.discounts.ItemDiscountQueryRq;
import com.dortevia.qbfc.jibx.discounts.ItemDiscountQueryRs;
import com.dortevia.qbfc.jibx.discounts.ItemDiscountRet;
import com.dortevia.qbfc.jibx.inventory.ItemGroupLine;
import com.dortevia.qbfc.jibx.inventory.ItemGroupQueryRq;
import com.dortevia.qbfc.jibx.inventory.ItemGroupQueryRs;
import com.dortevia.qbfc.jibx.inventory.ItemGroupRet;
import com.dortevia.qbfc.jibx.inventory.ItemInventoryAssemblyLine;
import com.dortevia.qbfc.jibx.inventory.ItemInventoryAssemblyQueryRq;
import com.dortevia.qbfc.jibx.inventory.ItemInventoryAssemblyQueryRs;
import com.dortevia.qbfc.jibx.inventory.ItemInventoryAssemblyRet;
import com.dortevia.qbfc.jibx.inventory.ItemInventoryQueryRq;
import com.dortevia.qbfc.jibx.inventory.ItemInventoryQueryRs;
import com.dortevia.qbfc.jibx.inventory.ItemInventoryRet;
import com.dortevia.qbfc.jibx.itemNonInventory.ItemNonInventoryQueryRq;
import com.dortevia.qbfc.jibx.itemNonInventory.ItemNonInventoryQueryRs;
import com.dortevia.qbfc.jibx.itemNonInventory.ItemNonInventoryRet;
import com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeQueryRq;
import com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeQueryRs;
import com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeRet;
import com.dortevia.qbfc.jibx.itemservice.ItemServiceQueryRq;
import com.dortevia.qbfc.jibx.itemservice.ItemServiceQueryRs;
import com.dortevia.qbfc.jibx.itemservice.ItemServiceRet;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsQueryRq;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsQueryRs;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsRet;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsQueryRq;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsQueryRs;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsRet;
import com.dortevia.qbfc.jibx.preferences.AccountingPreferences;
import com.dortevia.qbfc.jibx.preferences.PreferencesQueryRq;
import com.dortevia.qbfc.jibx.preferences.PreferencesQueryRs;
import com.dortevia.qbfc.jibx.preferences.PreferencesRet;
import com.dortevia.qbfc.jibx.preferences.PurchasesAndVendorsPreferences;
import com.dortevia.qbfc.jibx.preferences.SalesTaxPreferences;
import com.dortevia.qbfc.jibx.qbclass.ClassQueryRq;
import com.dortevia.qbfc.jibx.qbclass.ClassQueryRs;
import com.dortevia.qbfc.jibx.qbclass.ClassRet;
import com.dortevia.qbfc.jibx.salesrep.SalesRepQueryRq;
import com.dortevia.qbfc.jibx.salesrep.SalesRepQueryRs;
import com.dortevia.qbfc.jibx.salesrep.SalesRepRet;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxGroupQueryRq;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxGroupQueryRs;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxGroupRet;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxQueryRq;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxQueryRs;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxRef;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxRet;
import com.dortevia.qbfc.jibx.salestax.SalesTaxCodeQueryRq;
import com.dortevia.qbfc.jibx.salestax.SalesTaxCodeQueryRs;
import com.dortevia.qbfc.jibx.salestax.SalesTaxCodeRet;
import com.dortevia.qbfc.jibx.shipmethod.ShipMethodQueryRq;
import com.dortevia.qbfc.jibx.shipmethod.ShipMethodQueryRs;
import com.dortevia.qbfc.jibx.shipmethod.ShipMethodRet;
import com.dortevia.qbfc.jibx.vendor.VendorListRef;
import com.dortevia.qbfc.jibx.vendor.VendorQueryRq;
import com.dortevia.qbfc.jibx.vendor.VendorQueryRs;
import com.dortevia.qbfc.jibx.vendor.VendorRet;
import com.dortevia.qbfc.util.UtilJibx;
import com.dortevia.sdk.constants.ASAccountTypeConst;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.sdk.constants.KitDisplayTypeConst;
import com.dortevia.sdk.constants.KitItemTypeConst;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PaymentTermsTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.logging.FBLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Imports lists and items from QuickBooks.
 */
public class QBImport implements IAccountingImportDriver, AccountingConst {

	/**
	 * Log text used by many catch blocks for connection and parse failures; it is also reused as
	 * the message in some item parsers.
	 */
	public static String ERROR_QB_CONNECTION = "Error communicating with QuickBooks.";

	/**
	 * Largest number of records asked for per request, and the starting capacity of the result
	 * lists. Name-range paging adds 10 to it whenever a full chunk ends on the same name it
	 * started from. Example: 251 becomes 261 so the next request can get past a run of equal
	 * names.
	 */
	public int CHUNKSIZE = 251;

	/**
	 * Name-range paging state for getUsers, getClasses and getShipMethods. While firstTime is true
	 * no name filter is sent. Afterwards lastName is where the next range starts, and numItemsRead
	 * grows by the size of each chunk in hasMoreItems.
	 */
	public boolean firstTime = true;
	public String lastName = "";
	public int numItemsRead = 0;

	private Logger logger = FBLogger.getLogger(getClass());

	/**
	 * The driver supplies the database manager, the shared QBUtil address helper, the default
	 * sales tax code refs and the error message slot that getCompanyInfo fills.
	 */
	private IAccountingDriver quickBooksDriver;
	private QBConnectionManager qbConnectionManager = null;
	private ASAccountManager asAccountManager;

	/**
	 * Cleared by name-range paging once a chunk is short, comes back with an error status, or
	 * throws; hasMoreItems returns it.
	 */
	private boolean _moreItems = true;
	/**
	 * Shared buffer that getUsers and getClasses clear, fill and return. It is created by
	 * initGetItems and set to null by hasMoreItems once paging ends, so initGetItems must run
	 * before each name-range pass.
	 */
	private ArrayList<OneToManyWrapper> _items = null;
	/**
	 * Every parsed item, tax item and discount is stored here by its QuickBooks list ID.
	 * parseAssemblies and parseItemGroupQuery read it to describe their component lines.
	 */
	private HashMap<String, Object> oldItems = new HashMap<String, Object>();
	/**
	 * Sales tax code name to taxable flag. It stays null until the first isSalesTaxCodeRefTaxable
	 * call loads it.
	 */
	private HashMap<String, Boolean> salesTaxCodeRefMap = null;
	/**
	 * Static, so every instance shares one map from QuickBooks account list ID to local account
	 * ID. It is filled on first use and nothing in this class resets it.
	 */
	private static HashMap<String, Integer> cachedAccountIDs = null;

	/**
	 * Iterator paging state. An empty or null iteratorID means the next fetch starts a new
	 * iterator. hasMore records whether QuickBooks reported records still left.
	 */
	private String iteratorID = "";
	private boolean hasMore = false;

	/**
	 * The connection manager is not set here; callers must supply it through
	 * setQbConnectionManager before calling any fetch method.
	 */
	public QBImport(IAccountingDriver quickBooksDriver) {
		this.quickBooksDriver = quickBooksDriver;
		asAccountManager = ASAccountManager.getInstance(quickBooksDriver.getDbManager());
		// Replaces the map created by the field initializer, so every new instance starts with no
		// known items.
		oldItems = new HashMap<String, Object>();
	}


	/**
	 * Resets both paging styles before an import pass. This includes clearing iteratorID, so the
	 * next iterator fetch sends START instead of continuing an iterator left over from the last
	 * pass.
	 */
	public void initGetItems() {
		firstTime = true;
		_moreItems = true;
		lastName = "";
		numItemsRead = 0;
		
		// getUsers and getClasses call clear on _items without a null check, so this creates the
		// buffer on first use and empties it otherwise.
		if( _items == null )
			_items = new ArrayList<OneToManyWrapper>( CHUNKSIZE );
		else
			_items.clear();
		iteratorID = "";
		hasMore = false;
	}
	
	/**
	 * Treats null and empty alike: either way no QuickBooks iterator is open, so fetches start a
	 * new one and iteratorStop has nothing to stop.
	 */
	private boolean iteratorIDNull() {
		return iteratorID == null || iteratorID.isEmpty();
	}

	/**
	 * Called after each name-range chunk. It adds that chunk's size to numItemsRead. When paging
	 * has ended it empties the buffer and sets it to null, so a later getUsers or getClasses needs
	 * initGetItems first.
	 */
	public boolean hasMoreItems() {
		logger.finer("in hasMoreItems");
		numItemsRead += _items.size();
		if( !_moreItems )
		{
			_items.clear();
			_items = null;
		}
		return _moreItems;
	}


	/**
	 * Drives the iterator loop. It is true before the first fetch, because no ID exists yet, and
	 * afterwards only while the last response reported a remaining count above zero. Example:
	 * after a chunk reporting 0 remaining, the ID is set and hasMore is false, so the loop ends.
	 */
	@Override
	public boolean hasMoreIter() {
		return iteratorIDNull() || hasMore;
	}


	/**
	 * Sends two separate requests and fills the caller's companyRecord, address and contacts from
	 * the company query, and companyInfo from the preferences query. It returns true only when the
	 * preferences response arrives without an error status. The company response is not checked
	 * here: parseCompany just leaves the records unchanged when it is missing or failed.
	 */
	public boolean getCompanyInfo(CompanyRecord companyRecord, AddressRecord address, CompanyInfo companyInfo, Collection<ContactRecord> contacts) {
		logger.finer("In getCompanyInfo");

		try {
			// Get company info
			CompanyQueryRq companyRq = new CompanyQueryRq();
			// STOP_ON_ERROR because this message holds a single request; a failure shows up as
			// that response's status code.
			QBXML qbxml = new QBXML(companyRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
			QBXML response = qbConnectionManager.send(qbxml);
			CompanyQueryRs companyQueryRs = (CompanyQueryRs)response.getResponse(0, CompanyQueryRs.class);
			
			// parseCompany writes into the caller's objects in place instead of returning new
			// ones.
			parseCompany(companyQueryRs, companyRecord, address, contacts);

			// Get company preferences
			PreferencesQueryRq preferencesRq = new PreferencesQueryRq();
			qbxml = new QBXML(preferencesRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
			response = qbConnectionManager.send(qbxml);
			PreferencesQueryRs preferencesQueryRs = (PreferencesQueryRs)response.getResponse(0, PreferencesQueryRs.class);

			if( preferencesQueryRs == null || QuickBooksDriver.isStatusError( preferencesQueryRs.getStatusCode() ) )
			{
				return false;
			}

			// Besides filling companyInfo, this pushes the tracking flags and default sales tax
			// code refs onto the driver, where isSalesTaxCodeRefTaxable later reads the
			// non-taxable default.
			this.parsePreferences(preferencesQueryRs, companyInfo);

			return true;

		} catch (Exception e) {
			// The message is stored on the driver so the caller can report it after getting false
			// back.
			quickBooksDriver.setErrorMessage(e.getMessage());
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Reads all individual sales tax items, then all tax groups, in one unpaged pass each. The
	 * first pass fills salesTaxMap, and the second pass uses it to sum each group's member rates,
	 * so the order cannot be swapped. Any failure returns whatever records were built so far.
	 */
	public ArrayList<OneToManyWrapper> getSalesTaxRates() {
		logger.finer("In getSalesTaxCodes");

		ArrayList<OneToManyWrapper> items = new ArrayList<OneToManyWrapper>(CHUNKSIZE);

		try {
			ItemSalesTaxQueryRq request = new ItemSalesTaxQueryRq();
			
			QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
			
			QBXML response = qbConnectionManager.send(qbxml);
			
			// Local lookup from list ID to tax item, used only to resolve group members in the
			// second pass.
			HashMap<String, ItemSalesTaxRet> salesTaxMap = new HashMap<String, ItemSalesTaxRet>();
			
			ItemSalesTaxQueryRs itemSalesTaxQueryRs = (ItemSalesTaxQueryRs)response.getResponse(0, ItemSalesTaxQueryRs.class);
			if( itemSalesTaxQueryRs == null || QuickBooksDriver.isStatusError( itemSalesTaxQueryRs.getStatusCode() ) )
				return items;

			List<ItemSalesTaxRet> itemSalesTaxRetList = itemSalesTaxQueryRs.getItemSalesTaxRetList();
			if( itemSalesTaxRetList == null )
				return items;
			for (ItemSalesTaxRet item : itemSalesTaxRetList) {
				// Also stored in oldItems so group kit lines that point at a tax item can be
				// described and typed as tax rates.
				oldItems.put(item.getListCore().getListID(), item);
				salesTaxMap.put(item.getListCore().getListID(), item);
				TaxRateRecord taxRate = new TaxRateRecord();

				OneToManyWrapper oneToMany = new OneToManyWrapper(taxRate);

				taxRate.setName(item.getName());
				String itemDesc = item.getItemDesc();
				if( itemDesc != null )
					taxRate.setDescription(itemDesc);

				// QuickBooks gives the rate as a percent string and the record stores a fraction.
				// Example: "8.25" becomes 0.0825.
				float rate = Float.valueOf(item.getTaxRate()) / 100.0f; 
				taxRate.setRate(rate);

				taxRate.setAccountingID(item.getListCore().getListID());
				taxRate.setAccountingHash(item.getListCore().getEditSequence());

				taxRate.setDateCreated(QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
				taxRate.setDateLastModified(QBUtil.qbDateTimeToDate(item.getListCore().getTimeModified()));

				taxRate.setTypeID(TaxRateTypeConst.PERCENTAGE.getId());

				// The tax agency is passed as a plain full-name string association; nothing is
				// attached when the item has no tax vendor.
				if(item.getTaxVendorRef() != null) {
					String taxAgency = item.getTaxVendorRef().getFullName();
					oneToMany.addAssociations(taxAgency);
				}

				items.add(oneToMany);
			}

			// Separate request for tax groups. When it fails, the individual rates built above are
			// still returned.
			ItemSalesTaxGroupQueryRq groupRq = new ItemSalesTaxGroupQueryRq();
			qbxml = new QBXML(groupRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
			QBXML groupResponse = qbConnectionManager.send(qbxml);

			ItemSalesTaxGroupQueryRs itemSalesTaxGroupQueryRs = (ItemSalesTaxGroupQueryRs)groupResponse.getResponse(0, ItemSalesTaxGroupQueryRs.class);
			// This check uses a nonzero status code instead of isStatusError, so any non-success
			// status ends the method here.
			if( itemSalesTaxGroupQueryRs == null || itemSalesTaxGroupQueryRs.getStatusCode() != 0 )
				return items;

			List<ItemSalesTaxGroupRet> itemSalesTaxGroupRet = itemSalesTaxGroupQueryRs.getItemSalesTaxGroupRetList();
			if( itemSalesTaxGroupRet == null )
				return items;

			for (ItemSalesTaxGroupRet item : itemSalesTaxGroupRet) {
				// Group records get a name, a description and a summed rate, but no accounting ID,
				// hash or dates here.
				TaxRateRecord taxRate = new TaxRateRecord();

				OneToManyWrapper oneToMany = new OneToManyWrapper(taxRate);

				taxRate.setName(item.getName());
				String itemDesc = item.getItemDesc();
				if( itemDesc != null )
					taxRate.setDescription(itemDesc);

				List<ItemSalesTaxRef> itemSalesTaxRef = item.getItemSalesTaxRefList();
				double groupTaxRate = 0;
				double curHighTaxRate = 0;
				String taxAgency = null;
				// the group's agency is the one with the highest individual rate
				for (ItemSalesTaxRef anItemSalesTaxRef : itemSalesTaxRef) {
					ItemSalesTaxRef subItem = anItemSalesTaxRef;
					// Looks up each member by its list ID in the map built in the first pass, so a
					// member must have been in that earlier response.
					ItemSalesTaxRet itemSalesTaxRet = salesTaxMap.get(subItem.getSimpleListRef().getListID().getListID());
					double curTaxRate = Double.valueOf(itemSalesTaxRet.getTaxRate());
					// Example: members at 6.0 and 1.5 give groupTaxRate 7.5 and a stored rate of
					// 0.075, and the agency is taken from the 6.0 member.
					groupTaxRate += curTaxRate;

					// A strictly greater test means the first member wins a tie. Members without a
					// tax vendor still add to the sum but never supply the agency.
					if( curTaxRate > curHighTaxRate && itemSalesTaxRet.getTaxVendorRef() != null )
					{
						taxAgency = itemSalesTaxRet.getTaxVendorRef().getFullName();
						curHighTaxRate = curTaxRate;
					}

				}

				if(taxAgency != null) {
					oneToMany.addAssociations(taxAgency);
				}


				float rate = (float)(groupTaxRate / 100);
				taxRate.setRate(rate);

				items.add(oneToMany);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return items;
	}


	/**
	 * Sends the date-driven and the standard terms queries in one message and reads the two
	 * responses by position. Date-driven terms become MONTH records and standard terms become NET
	 * records. A failure in either response, other than status 1, returns an empty list, and an
	 * exception returns what was built so far.
	 */
	public ArrayList<PaymentTermsRecord> getPaymentTerms() {
		logger.finer("In getPaymentTerms");

		ArrayList<PaymentTermsRecord> items = new ArrayList<PaymentTermsRecord>(CHUNKSIZE);

		try {
			DateDrivenTermsQueryRq dateDrivenTermsQueryRq = new DateDrivenTermsQueryRq();
			StandardTermsQueryRq standardTermsQueryRq = new StandardTermsQueryRq();

			QBXML qbxml = new QBXML(dateDrivenTermsQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
			// The responses come back in send order: index 0 is the date-driven reply and index 1
			// the standard reply, which is what the getResponse calls below rely on.
			qbxml.addRequest(standardTermsQueryRq);

			QBXML response = qbConnectionManager.send(qbxml);

			DateDrivenTermsQueryRs dateDrivenTermsQueryRs = (DateDrivenTermsQueryRs)response.getResponse(0, DateDrivenTermsQueryRs.class);

			// a status code of 1 is not treated as a failure
			if( dateDrivenTermsQueryRs == null || ( QuickBooksDriver.isStatusError(dateDrivenTermsQueryRs.getStatusCode())
					&& dateDrivenTermsQueryRs.getStatusCode() != 1 ) )
			{
				logger.severe("The order of the responses may be off.  Looking for a DateDrivenTermsQueryRs object and none was found.");

				return items;
			}

			// Read only after the first response passed its check; a failure here discards the
			// date-driven terms too, since nothing has been added yet.
			StandardTermsQueryRs standardTermsQueryRs = (StandardTermsQueryRs)response.getResponse(1, StandardTermsQueryRs.class);

			if( standardTermsQueryRs == null || ( QuickBooksDriver.isStatusError(standardTermsQueryRs.getStatusCode())
					&& standardTermsQueryRs.getStatusCode() != 1 ) )
			{
				logger.severe("The order of the responses may be off.  Looking for a StandardTermsQueryRs object and none was found.");

				return items;
			}

			List<DateDrivenTermsRet> dateDrivenTermsRetList = dateDrivenTermsQueryRs.getDateDrivenTermsRetList();
			if( dateDrivenTermsRetList != null )
			{
				for (DateDrivenTermsRet dateDrivenTermsRet : dateDrivenTermsRetList) {

					PaymentTermsRecord paymentTermsRecord = new PaymentTermsRecord();

					// For date-driven terms, the due day of the month goes into net days, the
					// discount day of the month into discount days, and the next-month cut-off
					// into setNextMonth.
					paymentTermsRecord.setTypeID(PaymentTermsTypeConst.MONTH.getId());
					paymentTermsRecord.setName(dateDrivenTermsRet.getName());
					paymentTermsRecord.setNetDays(dateDrivenTermsRet.getDayOfMonthDue());
					paymentTermsRecord.setDiscountDays(dateDrivenTermsRet.getDiscountDayOfMonth());
					// The percent string becomes a fraction. Example: "2" becomes 0.02. When no
					// discount percent is present the record keeps its default.
					if( dateDrivenTermsRet.getDiscountPct() != null )
						paymentTermsRecord.setDiscount( Float.valueOf(dateDrivenTermsRet.getDiscountPct()) / 100.0f );
					paymentTermsRecord.setNextMonth(dateDrivenTermsRet.getDueNextMonthDays());

					paymentTermsRecord.setAccountingID(dateDrivenTermsRet.getListCore().getListID());
					paymentTermsRecord.setAccountingHash( dateDrivenTermsRet.getListCore().getEditSequence() );
					paymentTermsRecord.setDateCreated(QBUtil.qbDateTimeToDate(dateDrivenTermsRet.getListCore().getTimeCreated()));
					paymentTermsRecord.setDateLastModified(QBUtil.qbDateTimeToDate(dateDrivenTermsRet.getListCore().getTimeModified()));

					items.add(paymentTermsRecord);
				}
			}

			List<StandardTermsRet> standardTermsRetList = standardTermsQueryRs.getStandardTermsRetList();
			if( standardTermsRetList != null )
			{
				for (StandardTermsRet standardTermsRet : standardTermsRetList) {

					PaymentTermsRecord paymentTermsRecord = new PaymentTermsRecord();

					// For standard terms, both net and discount values are day counts from
					// QuickBooks' due-days and discount-days fields.
					paymentTermsRecord.setTypeID(PaymentTermsTypeConst.NET.getId());
					paymentTermsRecord.setName(standardTermsRet.getName());
					paymentTermsRecord.setNetDays(standardTermsRet.getStdDueDays());
					paymentTermsRecord.setDiscountDays(standardTermsRet.getStdDiscountDays());
					if( standardTermsRet.getDiscountPct() != null )
						paymentTermsRecord.setDiscount( Float.valueOf(standardTermsRet.getDiscountPct()) / 100.0f );

					paymentTermsRecord.setAccountingID(standardTermsRet.getListCore().getListID());
					paymentTermsRecord.setAccountingHash( standardTermsRet.getListCore().getEditSequence() );
					paymentTermsRecord.setDateCreated(QBUtil.qbDateTimeToDate(standardTermsRet.getListCore().getTimeCreated()));
					paymentTermsRecord.setDateLastModified(QBUtil.qbDateTimeToDate(standardTermsRet.getListCore().getTimeModified()));

					items.add(paymentTermsRecord);
				}
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return items;
	}


	/**
	 * Fetches one chunk of customers per call with the QuickBooks iterator: the first call starts
	 * it, later calls continue it with the saved ID, and the caller loops while hasMoreIter is
	 * true. A missing response, an error status or any exception ends in iteratorStop, which
	 * throws FBAccountingException. Child records (jobs) are skipped unless importJobs is true.
	 */
	public ArrayList<OneToManyWrapper> getCustomers(boolean importJobs) {
		logger.finer("In getCustomers");

		ArrayList<OneToManyWrapper> items = new ArrayList<OneToManyWrapper>();

		CustomerQueryRq request = new CustomerQueryRq();
		
		QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
		
		CustomerListQuery customerListQuery = new CustomerListQuery();
		request.setCustomerListQuery(customerListQuery);
		
		// Owner ID "0" asks for the data-extension entries that parseCustomFields later reads from
		// each customer.
		customerListQuery.addOwnerID("0");
		customerListQuery.setMaxReturned(CHUNKSIZE);

		// START only when no iterator is open; otherwise CONTINUE must carry the ID returned by
		// the previous chunk.
		if( iteratorIDNull() )
			request.setIterator(Iterator.START);
		else
		{
			request.setIterator(Iterator.CONTINUE);
			request.setIteratorID(iteratorID);
		}
		
		try {
			QBXML response = qbConnectionManager.send(qbxml);
			CustomerQueryRs customerQueryRs = (CustomerQueryRs)response.getResponse(0, CustomerQueryRs.class);
			// With no response there is nothing to stop, so no stop request is built.
			if( customerQueryRs == null )
				iteratorStop("Unable to get response from QuickBooks.", "Error importing customers");
			else if( QuickBooksDriver.isStatusError( customerQueryRs.getStatusCode() ) )
			{
				// The ID and remaining count are saved before stopping, because
				// getCustomerIteratorStopRequest copies iteratorID into the STOP request.
				hasMore = customerQueryRs.getIteratorRemainingCount().intValue() > 0;
				iteratorID = customerQueryRs.getIteratorID();
				iteratorStop(customerQueryRs.getStatusMessage(), getCustomerIteratorStopRequest(), "Error importing customers");
			}
			else
			{
				hasMore = customerQueryRs.getIteratorRemainingCount().intValue() > 0;
				iteratorID = customerQueryRs.getIteratorID();
				parseCustomers(customerQueryRs, items, importJobs);
			}
			
		} catch (FBAccountingException fbe) {
			logger.log(Level.SEVERE, "Unable to load customer",fbe);
			throw fbe;
		} catch (Exception e) {
			logger.log(Level.SEVERE, ERROR_QB_CONNECTION, e);
			iteratorStop(e.getMessage(), getCustomerIteratorStopRequest(), "Error importing customers");
		}
		
		return items;
	}


	/**
	 * Builds a STOP request for the current iteratorID, so it must be built after iteratorID holds
	 * the ID of the open iterator.
	 */
	private QBXML getCustomerIteratorStopRequest() {
		CustomerQueryRq request = new CustomerQueryRq();
			
		QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
		
		CustomerListQuery customerListQuery = new CustomerListQuery();
		request.setCustomerListQuery(customerListQuery);
		
		customerListQuery.addOwnerID("0");
		
		request.setIterator(Iterator.STOP);
		request.setIteratorID(iteratorID);
		
		return qbxml;
	}

	/**
	 * Logs both messages, sends the STOP request when an iterator is open, and always throws
	 * FBAccountingException. It never returns normally, so code after a call to it does not run.
	 */
	private void iteratorStop(String error, QBXML stopIteratorRequest, String customerError) {
		logger.severe(customerError);
		logger.severe(error);
		// With no iterator ID nothing is open in QuickBooks, so it throws without sending
		// anything.
		if( iteratorIDNull() )
			throw new FBAccountingException(error, customerError);
		try {
			qbConnectionManager.send(stopIteratorRequest);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, ERROR_QB_CONNECTION, e);
		}
		
		throw new FBAccountingException( error, customerError );
	}

	/**
	 * Used when no response arrived, so there is no stop request to send.
	 */
	private void iteratorStop(String error, String customerError) {
		iteratorStop(error, null, customerError);
	}


	/**
	 * Same iterator scheme as getCustomers, applied to vendors: one chunk per call, with
	 * parseVendors turning the returned records into wrappers and any failure ending in
	 * iteratorStop.
	 */
	public ArrayList<OneToManyWrapper> getVendors() {
		logger.finer("In getVendors");

		ArrayList<OneToManyWrapper> items = new ArrayList<OneToManyWrapper>();

		try {
			VendorQueryRq request = new VendorQueryRq();

			QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
			
			request.addOwnerID("0");
			request.setMaxReturned(CHUNKSIZE);

			if( iteratorIDNull() )
				request.setIterator(Iterator.START);
			else
			{
				request.setIterator(Iterator.CONTINUE);
				request.setIteratorID(iteratorID);
			}
			
			QBXML response = qbConnectionManager.send(qbxml);
			VendorQueryRs vendorQueryRs = (VendorQueryRs)response.getResponse(0, VendorQueryRs.class);
			if( vendorQueryRs == null )
				iteratorStop("Unable to get response form QuickBooks", "Unable to import vendors");
			else if( QuickBooksDriver.isStatusError( vendorQueryRs.getStatusCode() ) )
			{
				// The state is stored before getVendorStopRequest reads iteratorID.
				hasMore = vendorQueryRs.getIteratorRemainingCount().intValue() > 0;
				iteratorID = vendorQueryRs.getIteratorID();
				iteratorStop(vendorQueryRs.getStatusMessage(), getVendorStopRequest(), "Unable to import vendors");
			}
			else
			{
				hasMore = vendorQueryRs.getIteratorRemainingCount().intValue() > 0;
				iteratorID = vendorQueryRs.getIteratorID();
				parseVendors(vendorQueryRs, items);
			}
		} catch (FBAccountingException fbe) {
			logger.log(Level.SEVERE, ERROR_QB_CONNECTION, fbe);
			throw fbe;
		} catch (Exception e) {
			logger.log(Level.SEVERE, ERROR_QB_CONNECTION, e);
			iteratorStop(e.getMessage(), getVendorStopRequest(), "Unable to import vendors");
		}
		
		return items;
	}


	/**
	 * Builds the vendor STOP request from the current iteratorID.
	 */
	private QBXML getVendorStopRequest() {
		VendorQueryRq stopReq = new VendorQueryRq();
		
		QBXML iteratorStopRequest = new QBXML(stopReq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
		
		stopReq.addOwnerID("0");
		stopReq.setIterator(Iterator.STOP);
		stopReq.setIteratorID(iteratorID);
		
		return iteratorStopRequest;
	}


	/**
	 * Name-range paging into the shared _items buffer. The first call has no filter, and later
	 * calls filter from lastName. A chunk with fewer than CHUNKSIZE parsed reps ends paging;
	 * otherwise the last record is dropped and its name becomes the start of the next range.
	 */
	public ArrayList<OneToManyWrapper>  getUsers() {
		
		logger.finer("In getUsers");
		// _items must exist, so initGetItems has to run before the first call of each pass.
		_items.clear();
		
		try {

			SalesRepQueryRq request = new SalesRepQueryRq();
			QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
			request.setMaxReturned(CHUNKSIZE);
			ListFilter listFilter = request.getListQuery().getListFilter();

			// After the first chunk the request is narrowed to names from lastName onward.
			if( !firstTime )
				UtilJibx.addNameRangeFilter(listFilter, lastName);

			QBXML response = qbConnectionManager.send(qbxml);
			SalesRepQueryRs salesRepRs = (SalesRepQueryRs)response.getResponse(0, SalesRepQueryRs.class);

			// Any non-zero status, or no response at all, ends paging and returns the buffer
			// unchanged since it was cleared above.
			if( salesRepRs == null || salesRepRs.getStatusCode() != 0 )
			{
				_moreItems = false;

				return _items;
			}

			// numRead counts only reps that have an entity reference, and it drives the
			// short-chunk test below.
			int numRead = parseUsers(salesRepRs, _items);

			if ( numRead < CHUNKSIZE ) {
				_moreItems = false;
				lastName = "";
			} else {
				OneToManyWrapper oneToManyWrapper = _items.get(_items.size() - 1);
				SysUserRecord sysUserRecord = (SysUserRecord)oneToManyWrapper.getObject();
				// If the chunk's last name equals the name it started from, the range made no
				// progress. Example: CHUNKSIZE goes from 251 to 261 so the next request reaches
				// past the run of equal names.
				if( lastName.equalsIgnoreCase(sysUserRecord.getUserName()) )
				{
					CHUNKSIZE += 10;
					logger.severe("Chunking size being increased to " + CHUNKSIZE);
				}

				lastName = sysUserRecord.getUserName();
				// Removing the last record keeps it from being returned twice, since the next
				// range starts at its name.
				_items.remove(_items.size()-1);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, ERROR_QB_CONNECTION, e);
			_moreItems = false;
		} finally {
			// Runs on success and failure alike, so the name filter is applied from the second
			// call onward no matter what.
			firstTime = false;
		}
		
		return _items;
	}


	/**
	 * Same name-range scheme as getUsers, applied to active classes through parseClasses, with
	 * paging state shared in firstTime, lastName and _items.
	 */
	public ArrayList<OneToManyWrapper>  getClasses() {
		
		logger.finer("In getClasses");
		
		_items.clear();
		
		try {

			ClassQueryRq request = new ClassQueryRq();
			QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
			request.setMaxReturned(CHUNKSIZE);
			ListFilter listFilter = request.getListQuery().getListFilter();

			if( !firstTime )
				UtilJibx.addNameRangeFilter(listFilter, lastName);

			QBXML response = qbConnectionManager.send(qbxml);
			ClassQueryRs classQueryRs = (ClassQueryRs)response.getResponse(0, ClassQueryRs.class);

			// Any non-zero status, or no response, ends paging with the cleared buffer.
			if( classQueryRs == null || classQueryRs.getStatusCode() != 0 )
			{
				_moreItems = false;

				return _items;
			}

			int numRead = parseClasses(classQueryRs, _items);
			
			// A chunk shorter than CHUNKSIZE ends paging. Inactive classes are skipped by
			// parseClasses but still counted, so a full chunk keeps paging.
			if ( numRead < CHUNKSIZE ) {
				_moreItems = false;
				lastName = "";
			} else {
				OneToManyWrapper oneToManyWrapper = _items.get(_items.size() - 1);
				QBClassRecord qbClassRecord = (QBClassRecord)oneToManyWrapper.getObject();
				// A full chunk ending on the name it started from triggers the same CHUNKSIZE
				// growth of 10 as in getUsers.
				if( lastName.equalsIgnoreCase(qbClassRecord.getName()) )
				{
					CHUNKSIZE += 10;
					logger.severe("Chunking size being increased to " + CHUNKSIZE);
				}

				lastName = qbClassRecord.getName();
				_items.remove(_items.size()-1);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, ERROR_QB_CONNECTION, e);
			_moreItems = false;
		} finally {
			firstTime = false;
		}
		
		return _items;
	}

	
	/**
	 * Fetches one chunk of inventory items per call with the QuickBooks iterator and passes each
	 * to parseInventoryItem. Failures end in iteratorStop. The items parsed here land in oldItems,
	 * where later assembly and group parsing look them up.
	 */
	public ArrayList<OneToManyWrapper> getInventory(boolean importInventoryQuantities) {

		logger.finer("In getInventory");

		ArrayList<OneToManyWrapper> items = new ArrayList<OneToManyWrapper>();

		try {
			ItemInventoryQueryRq request = new ItemInventoryQueryRq();
			QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
			request.addOwnerID("0");
			request.setMaxReturned(CHUNKSIZE);

			if( iteratorIDNull() )
				request.setIterator(Iterator.START);
			else
			{
				request.setIterator(Iterator.CONTINUE);
				request.setIteratorID(iteratorID);
			}

			QBXML response = qbConnectionManager.send(qbxml);
			ItemInventoryQueryRs itemInventoryQueryRs = (ItemInventoryQueryRs)response.getResponse(0, ItemInventoryQueryRs.class);
			if( itemInventoryQueryRs == null )
				iteratorStop("Unable to get a response from QB", "Unable to import inventory items.");
			else if( QuickBooksDriver.isStatusError( itemInventoryQueryRs.getStatusCode() ) )
			{
				// The remaining count and ID are saved before stopping so getInventoryStopRequest
				// sends the right iterator ID.
				hasMore = itemInventoryQueryRs.getIteratorRemainingCount().intValue() > 0;
				iteratorID = itemInventoryQueryRs.getIteratorID();
				iteratorStop(itemInventoryQueryRs.getStatusMessage(), getInventoryStopRequest(), 
						"Unable to import inventory items.");
			}
			else
			{
				hasMore = itemInventoryQueryRs.getIteratorRemainingCount().intValue() > 0;
				iteratorID = itemInventoryQueryRs.getIteratorID();
				List<ItemInventoryRet> itemInventoryRetList = itemInventoryQueryRs.getItemInventoryRetList();

				// A null list just means this chunk returned no records; that is logged and an
				// empty list is returned.
				if( itemInventoryRetList != null )
					for (ItemInventoryRet itemInventoryRet : itemInventoryRetList) {
						parseInventoryItem(items, itemInventoryRet, importInventoryQuantities);
					}
				else
					logger.finer("Fishbowl was not able to find any inventory items in QuickBooks.");
			}
		} catch (FBAccountingException fbe) {
			fbe.printStackTrace();
			throw fbe;
		} catch (Exception e) {
			e.printStackTrace();
			iteratorStop(e.getMessage(), getInventoryStopRequest(), 
					"Unable to import inventory items.");
		}

		return items;
	}
	
	/**
	 * Builds the inventory STOP request from the current iteratorID.
	 */
	private QBXML getInventoryStopRequest() {
		ItemInventoryQueryRq stopRequest = new ItemInventoryQueryRq();
		QBXML iteratorStopRequest = new QBXML(stopRequest, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);

		stopRequest.addOwnerID("0");
		stopRequest.setIterator(Iterator.STOP);
		stopRequest.setIteratorID(iteratorID);
		
		return iteratorStopRequest;
	}


	/**
	 * Builds one PartRecord with an associated ProductRecord and adds them, wrapped, to items. Any
	 * exception is only logged. Because the wrapper is added to items before most fields are set,
	 * a failure after that point leaves the record in the list with the fields set so far.
	 */
	protected void parseInventoryItem(ArrayList<OneToManyWrapper> items,
			ItemInventoryRet itemInventoryRet, boolean importInventoryQuantities) {
		
		PartRecord part = null;
		String errVendorName = null;
		try {
			ItemInventoryRet item = (ItemInventoryRet)itemInventoryRet;
			// Stored first so that later group and assembly parsing can name this item by its list
			// ID.
			oldItems.put(item.getListCore().getListID(), item);

			part = new PartRecord();

			part.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
			part.setDateLastModified( QBUtil.qbDateTimeToDate(item.getListCore().getTimeModified()));

			part.setAccountingID(item.getListCore().getListID());
			// The edit sequence is kept as the accounting hash on both part and product, next to
			// the list ID.
			part.setAccountingHash( item.getListCore().getEditSequence() );

			part.setTypeID(PartTypeConst.INVENTORY.getId());
			part.setUomID(1);

			OneToManyWrapper oneToMany = new OneToManyWrapper(part);
			ProductRecord product = new ProductRecord();
			oneToMany.addAssociations(product);

			product.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
			product.setDateLastModified(  QBUtil.qbDateTimeToDate(item.getListCore().getTimeModified()));

			product.setAccountingID(item.getListCore().getListID());
			product.setAccountingHash( item.getListCore().getEditSequence() );

			String num = item.getName();
			part.setNum(num);
			product.setNum(num);

			// parseCustomFields returns null when the item has no data-extension list, and that
			// value is added as is.
			oneToMany.addAssociations(parseCustomFields( item.getDataExtRetList() ));
			
			items.add(oneToMany);

			String salesDesc = item.getSalesDesc();

			// The part description comes from the purchase text, then the sales text, then the
			// item name. Only a purchase text longer than 252 characters is also copied into
			// details.
			if( item.getPurchaseDesc() != null )
			{
				part.setDescription(item.getPurchaseDesc());
				if( item.getPurchaseDesc().length() > 252 )
					part.setDetails( item.getPurchaseDesc() );
			}
			else if( salesDesc != null )
				part.setDescription(salesDesc);
			else
				part.setDescription( num );

			// The product prefers the sales text. Without it, the product reuses the part's
			// description and details.
			if( salesDesc != null )
			{
				product.setDescription( salesDesc );
				if( salesDesc.length() > 252 )
					product.setDetails(salesDesc);
			}
			else
			{
				product.setDescription( part.getDescription() );
				if( part.getDetails() != null && part.getDetails().length() > 0 )
					product.setDetails(part.getDetails());
			}

			// The sales price string is parsed as a float before being wrapped in Money.
			if( item.getSalesPrice() != null )
				product.setPrice( new Money( Float.valueOf( item.getSalesPrice() ).floatValue() ) );
			part.setActiveFlag( item.isActive() );
			product.setActiveFlag( part.getActiveFlag() );

			// The QuickBooks reorder point is used for both the reorder point and the order-up-to
			// level.
			if( item.getReorderPoint() != null )
			{
				PartReorderRecord reorderRecord = new PartReorderRecord();
				reorderRecord.setReorderPoint( new Quantity(item.getReorderPoint()) );
				reorderRecord.setOrderUptoLevel( new Quantity(item.getReorderPoint()) );
				oneToMany.addAssociations(reorderRecord);
			}

			if( item.getListCore().getTimeCreated() != null )
			{
				part.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()) );
				product.setDateCreated( part.getDateCreated() );
			}

			// The taxable flag comes from the sales tax code name; the first such check loads the
			// code list from QuickBooks.
			if( item.getSalesTaxCodeRef() != null )
			{
				String salesTaxCodeRef = item.getSalesTaxCodeRef().getFullName();
				boolean taxableFlag = isSalesTaxCodeRefTaxable(salesTaxCodeRef);
				part.setTaxableFlag(taxableFlag);
				product.setTaxableFlag(taxableFlag);
			}

			if( item.getAverageCost() != null )
				part.setStdCost( new Money( item.getAverageCost() ) );

			// The on-hand quantity is copied into the cycle count tolerance field only when the
			// caller asked for quantities.
			if( importInventoryQuantities && item.getQuantityOnHand() != null )
				part.setCycleCountTol(new Quantity(item.getQuantityOnHand()));

			// A preferred vendor adds a default VendorPartsRecord priced at the purchase cost and
			// numbered with the part number. It also adds the vendor's full name prefixed with
			// "VP|" as a string association.
			if( item.getPrefVendorRef() != null )
			{
				GenericListRef vendor = item.getPrefVendorRef();
				VendorPartsRecord vendorPartsRecord = new VendorPartsRecord();
				vendorPartsRecord.setDefaultFlag(true);
				vendorPartsRecord.setLastCost( new Money( item.getPurchaseCost() ) );
				vendorPartsRecord.setVendorPartNumber( part.getNum() );
				oneToMany.addAssociations(vendorPartsRecord);
				String vendorName = "VP|" + vendor.getFullName();
				errVendorName = vendorName;
				oneToMany.addAssociations( vendorName );
			}
			// Each account reference is mapped to a local account ID through findCachedAccountID,
			// which yields 0 for unknown list IDs.
			if( item.getCOGSAccountRef() != null )
			{
				part.setCogsAccountID(findCachedAccountID(item.getCOGSAccountRef().getListID()));
			}

			if( item.getAssetAccountRef() != null )
			{
				part.setInventoryAccountID(findCachedAccountID(item.getAssetAccountRef().getListID()));
			}

			if( item.getIncomeAccountRef() != null )
			{
				product.setIncomeAccountID(findCachedAccountID(item.getIncomeAccountRef().getListID()));
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
			// The vendor and part number are logged only when they were set before the failure.
			if( errVendorName != null ) logger.log(Level.SEVERE,"\tVendor = " + errVendorName);
			if( part != null ) logger.log(Level.SEVERE,"\tPart Num = " + part.getNum());
		}
	}


	/**
	 * Iterator paging over inventory assemblies, handing each chunk to parseAssemblies. Unlike
	 * getInventory, the ID and remaining count are saved before the status is checked.
	 */
	public Collection<OneToManyWrapper> getInventoryAssemblies() {

		logger.finer("In getInventoryAssemblies");

		ArrayList<OneToManyWrapper> items = new ArrayList<OneToManyWrapper>();

		try {
			ItemInventoryAssemblyQueryRq request = new ItemInventoryAssemblyQueryRq();
			QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
			
			request.addOwnerID("0");
			request.setMaxReturned(CHUNKSIZE);
			
			if( iteratorIDNull() )
				request.setIterator(Iterator.START);
			else
			{
				request.setIterator(Iterator.CONTINUE);
				request.setIteratorID(iteratorID);
			}
			
			QBXML response = qbConnectionManager.send(qbxml);
			ItemInventoryAssemblyQueryRs itemInventoryAssemblyQueryRs = (ItemInventoryAssemblyQueryRs)response.getResponse(0,
							ItemInventoryAssemblyQueryRs.class);
			if( itemInventoryAssemblyQueryRs == null )
				iteratorStop("Unable to get response from QuickBooks", 
						"Unable to import inventory assemblies");
			else
			{
				hasMore = itemInventoryAssemblyQueryRs.getIteratorRemainingCount().intValue() > 0;
				iteratorID = itemInventoryAssemblyQueryRs.getIteratorID();
				if( QuickBooksDriver.isStatusError( itemInventoryAssemblyQueryRs.getStatusCode() ) )
					iteratorStop(itemInventoryAssemblyQueryRs.getStatusMessage(), getItemInventoryAssemblyStopRequest(),
								"Unable to import inventory assemblies");
				else
					parseAssemblies(itemInventoryAssemblyQueryRs, items);
			}
		} catch (FBAccountingException fbe) {
			fbe.printStackTrace();
			throw fbe;
		} catch (Exception e) {
			e.printStackTrace();
			iteratorStop(e.getMessage(), getItemInventoryAssemblyStopRequest(),
					"Unable to import inventory assemblies");
		}

		return items;
	}


	/**
	 * Builds part and product records like parseInventoryItem and adds a BOMItem list built from
	 * the assembly lines. On-hand quantity is always copied here. Each assembly is handled in its
	 * own try, so one failure skips the rest of that assembly only; its wrapper may already be in
	 * items.
	 */
	protected void parseAssemblies(
			ItemInventoryAssemblyQueryRs itemInventoryAssemblyQueryRs,
			ArrayList<OneToManyWrapper> items) {
		PartRecord part;
		List<ItemInventoryAssemblyRet> itemInventoryAssemblyRetList = itemInventoryAssemblyQueryRs.getItemInventoryAssemblyRetList();
		if( itemInventoryAssemblyRetList == null )
		{
			logger.finer("Fishbowl was not able to find any inventory items in QuickBooks.");
			return;
		}

		part = null;
		for (ItemInventoryAssemblyRet item : itemInventoryAssemblyRetList) {
			try {
				// Stored before its components are resolved, so an assembly that appears later can
				// name this one as a component.
				oldItems.put(item.getListCore().getListID(), item);

				part = new PartRecord();

				part.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
				part.setDateLastModified( QBUtil.qbDateTimeToDate(item.getListCore().getTimeModified()));

				part.setAccountingID(item.getListCore().getListID());
				part.setAccountingHash( item.getListCore().getEditSequence() );

				part.setTypeID(PartTypeConst.INVENTORY.getId());
				part.setUomID(1);

				OneToManyWrapper oneToMany = new OneToManyWrapper(part);
				ProductRecord product = new ProductRecord();
				oneToMany.addAssociations(product);

				product.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
				product.setDateLastModified(  QBUtil.qbDateTimeToDate(item.getListCore().getTimeModified()));

				product.setAccountingID(item.getListCore().getListID());
				product.setAccountingHash( item.getListCore().getEditSequence() );

				String num = item.getName();
				part.setNum(num);
				product.setNum(num);

				oneToMany.addAssociations(parseCustomFields( item.getDataExtRetList() ));
				
				items.add(oneToMany);

				String salesDesc = item.getSalesDesc();
				String purchaseDesc = item.getPurchaseDesc();

				// Same description order as inventory items: purchase text, then sales text, then
				// the name.
				if( purchaseDesc != null )
				{
					part.setDescription(purchaseDesc);
					if( purchaseDesc.length() > 252 )
						part.setDetails( item.getPurchaseDesc() );
				}
				else
				if( salesDesc != null )
					part.setDescription(salesDesc);
				else
					part.setDescription( num );

				if( salesDesc != null )
				{
					product.setDescription( salesDesc );
					if( salesDesc.length() > 252 )
						product.setDetails(salesDesc);
				}
				else
				{
					product.setDescription( part.getDescription() );
					if( part.getDetails() != null && part.getDetails().length() > 0 )
						product.setDetails(part.getDetails());
				}

				if( item.getSalesPrice() != null )
					product.setPrice( new Money( Float.valueOf( item.getSalesPrice() ).floatValue() ) );
				part.setActiveFlag( item.isActive() );
				product.setActiveFlag( part.getActiveFlag() );

				if( item.getListCore().getTimeCreated() != null )
				{
					part.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
					product.setDateCreated( part.getDateCreated() );
				}

				if( item.getSalesTaxCodeRef() != null )
				{
					String salesTaxCodeRef = item.getSalesTaxCodeRef().getFullName();
					boolean taxableFlag = isSalesTaxCodeRefTaxable(salesTaxCodeRef);
					part.setTaxableFlag(taxableFlag);
					product.setTaxableFlag(taxableFlag);
				}

				if( item.getAverageCost() != null )
					part.setStdCost( new Money( item.getAverageCost() ) );

				if( item.getQuantityOnHand() != null )
					part.setCycleCountTol(new Quantity(item.getQuantityOnHand()));

				if( item.getPrefVendorRef() != null )
				{
					GenericListRef vendor = item.getPrefVendorRef();
					VendorPartsRecord vendorPartsRecord = new VendorPartsRecord();
					vendorPartsRecord.setDefaultFlag(true);
					vendorPartsRecord.setLastCost( new Money( item.getPurchaseCost() ) );
					vendorPartsRecord.setVendorPartNumber( part.getNum() );
					oneToMany.addAssociations(vendorPartsRecord);
					String vendorName = "VP|" + vendor.getFullName();
					oneToMany.addAssociations( vendorName );
				}

				// Sort IDs count from 1 and rise only for lines that are kept. Example: lines A, a
				// line with no inventory ref, and B get 1 and 2.
				ArrayList<BOMItem> bomItems = new ArrayList<BOMItem>();
				int count = 1;
				for (ItemInventoryAssemblyLine line : item.getItemInventoryAssemblyLineList()) {
					// Lines without an inventory item reference get no BOM item.
					if( line.getItemInventoryRef() == null )
						continue;
					
					BOMItem bomItem = FBObjectFactory.createBOMItem();
					bomItem.setPart( FBObjectFactory.createPart() );
					bomItem.getPart().setUOM( FBObjectFactory.createUOM() );
					
					bomItem.setQty(new Quantity(line.getQuantity()));
					bomItem.setSortIDConfig(count);
					bomItem.setSortIDInstruct(count);
					bomItem.setType(BOMItemTypeConst.RAW_GOOD);
					bomItem.setUOM( FBObjectFactory.createUOM() );
					bomItem.getUOM().setUOMID( -174 );
					
					count++;


					// The component name comes from oldItems when that item was parsed earlier.
					// Otherwise the last segment of the QuickBooks full name is used. Example:
					// "Parts:Bolts:Hex" gives "Hex".
					Object item2 = oldItems.get(line.getItemInventoryRef().getListID());
					if(item2 != null) {
						if(item2 instanceof ItemInventoryRet)
							bomItem.setDescription( ((ItemInventoryRet)item2).getName() );
						else if(item2 instanceof ItemNonInventoryRet)
							bomItem.setDescription( ((ItemNonInventoryRet)item2).getName() );
						else if(item2 instanceof ItemServiceRet)
							bomItem.setDescription( ((ItemServiceRet)item2).getName() );
						else if(item2 instanceof ItemOtherChargeRet)
							bomItem.setDescription( ((ItemOtherChargeRet)item2).getName() );
						else if(item2 instanceof ItemDiscountRet)
							bomItem.setDescription( ((ItemDiscountRet)item2).getName() );
						else if (item2 instanceof ItemInventoryAssemblyRet)
							bomItem.setDescription(((ItemInventoryAssemblyRet)item2).getName());
						else {
							String sep = ":";
							String name = line.getItemInventoryRef().getFullName();
							if(name.contains(":")) {
								int lastIndex = name.lastIndexOf(":");
								name = name.substring(lastIndex + 1);

							}
							bomItem.setDescription(name);
						}
					}
					else {
						String sep = ":";
						String name = line.getItemInventoryRef().getFullName();
						if(name.contains(":")) {
							int lastIndex = name.lastIndexOf(":");
							name = name.substring(lastIndex + 1);

						}
						bomItem.setDescription(name);
					}

					bomItems.add(bomItem);
				}

				// The BOM list is attached only when at least one line was kept.
				if( bomItems.size() > 0 )
					oneToMany.addAssociations(bomItems);

				if( item.getCOGSAccountRef() != null )
				{
					part.setCogsAccountID(findCachedAccountID(item.getCOGSAccountRef().getListID()));
				}

				if( item.getAssetAccountRef() != null )
				{
					part.setInventoryAccountID(findCachedAccountID(item.getAssetAccountRef().getListID()));
				}

				if( item.getIncomeAccountRef() != null )
				{
					product.setIncomeAccountID(findCachedAccountID(item.getIncomeAccountRef().getListID()));
				}

			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage());
				// lastName belongs to name-range paging and is only logged here as context.
				logger.log(Level.SEVERE,"\tlastName = " + lastName);
				if( part != null ) logger.log(Level.SEVERE,"part Num = " + part.getNum());
			}
		}
	}

	/**
	 * Builds the assembly STOP request from the current iteratorID.
	 */
	private QBXML getItemInventoryAssemblyStopRequest() {
		ItemInventoryAssemblyQueryRq request = new ItemInventoryAssemblyQueryRq();
		QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
		
		request.addOwnerID("0");
		request.setMaxReturned(CHUNKSIZE);
		
		request.setIterator(Iterator.STOP);
		request.setIteratorID(iteratorID);
		return qbxml;
	}


	/**
	 * Iterator paging over item groups, handing each chunk to parseItemGroupQuery, with the same
	 * stop and rethrow handling as the other item fetches.
	 */
	@SuppressWarnings("unchecked")
	public Collection getInventoryGroups() {

		logger.finer("In getInventoryGroups");

		ArrayList<OneToManyWrapper> items = new ArrayList<OneToManyWrapper>();

		try {
			ItemGroupQueryRq request = new ItemGroupQueryRq();
			QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
			
			request.addOwnerID("0");
			request.setMaxReturned(CHUNKSIZE);
			
			if( iteratorIDNull() )
				request.setIterator(Iterator.START);
			else
			{
				request.setIterator(Iterator.CONTINUE);
				request.setIteratorID(iteratorID);
			}
			
			QBXML response = qbConnectionManager.send(qbxml);
			ItemGroupQueryRs itemInventoryGroupsQueryRs = (ItemGroupQueryRs)response.getResponse(0,
							ItemGroupQueryRs.class);
			if( itemInventoryGroupsQueryRs == null )
				iteratorStop("Unable to get response from QuickBooks",
						"Unable to import inventory groups");
			else
			{
				hasMore = itemInventoryGroupsQueryRs.getIteratorRemainingCount().intValue() > 0;
				iteratorID = itemInventoryGroupsQueryRs.getIteratorID();
				if( QuickBooksDriver.isStatusError( itemInventoryGroupsQueryRs.getStatusCode() ) )
					iteratorStop(itemInventoryGroupsQueryRs.getStatusMessage(), getItemGroupStopRequest(),
								"Unable to import inventory groups");
				else
					parseItemGroupQuery(itemInventoryGroupsQueryRs, items);
			}
			
		} catch (FBAccountingException fbe) {
			fbe.printStackTrace();
			throw fbe;
		} catch (Exception e) {
			e.printStackTrace();
			iteratorStop(e.getMessage(), getItemGroupStopRequest(),
					"Unable to import inventory groups");
		}

		
		
		return items;
	}


	/**
	 * Turns each item group into a kit ProductRecord with KitItemRecord lines that are described
	 * from oldItems. A group is added to items only when every line's item was found there, so the
	 * item lists must be imported before groups.
	 */
	protected void parseItemGroupQuery( ItemGroupQueryRs itemInventoryGroupsQueryRs, ArrayList<OneToManyWrapper> items )
	{
		List<ItemGroupRet> itemGroupRetList = itemInventoryGroupsQueryRs.getItemGroupRetList();
		ProductRecord product = null;
		if( itemGroupRetList == null )
		{
			logger.finer("Fishbowl was not able to find any inventory items in QuickBooks.");

			return;
		}

		for (ItemGroupRet item : itemGroupRetList) {
			try {
				// Stored by list ID like every other item, though no other method here reads group
				// entries back.
				oldItems.put(item.getListCore().getListID(), item);
				product = new ProductRecord();

				product.setNum(item.getName());
				if( item.getItemDesc() != null )
					product.setDescription(item.getItemDesc());
				else
					product.setDescription(product.getNum());
				// Descriptions longer than 252 characters are also copied into details, as for the
				// other item kinds.
				if( item.getItemDesc() != null && item.getItemDesc().length() > 252 )
					product.setDetails(item.getItemDesc());

				product.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
				product.setDateLastModified( QBUtil.qbDateTimeToDate(item.getListCore().getTimeModified()));

				product.setAccountingID(item.getListCore().getListID());
				product.setAccountingHash( item.getListCore().getEditSequence() );

				product.setPartID( 0 );
				product.setDefaultSOItemType( SOItemTypeConst.SALE.getId() );
				product.setDisplayTypeID(KitDisplayTypeConst.SHOW_ALL.getId());
				product.setKitFlag(true);
				product.setKitGroupedFlag(true);
				product.setShowSOComboFlag(true);
				product.setUsePriceFlag(false);
				product.setUOMID(1);

				OneToManyWrapper oneToMany = new OneToManyWrapper(product);
				oneToMany.addAssociations(parseCustomFields( item.getDataExtRetList() ));

				boolean importGroup = true;
				// add the lines from the group
				ArrayList<KitItemRecord> kitItems = new ArrayList<KitItemRecord>();
				int count = 1;
				for (ItemGroupLine line : item.getItemGroupLineList()) {
					KitItemRecord kitItem = new KitItemRecord();
					kitItem.setDateCreated(product.getDateCreated());
					kitItem.setDateLastModified(product.getDateLastModified());
					// A zero or negative line quantity is raised to one. Example: 0 becomes 1.
					kitItem.setDefaultQty(new Quantity(line.getQuantity()));
					if( kitItem.getDefaultQty().lessThanOrEqualTo(0) )
						kitItem.setDefaultQty(Quantity.quantityOne);
					kitItem.setKitTypeID(KitTypeConst.KIT_ITEM.getId());
					kitItem.setMaxQty(Quantity.quantityZero);
					kitItem.setMinQty(Quantity.quantityZero);
					kitItem.setNote("");
					kitItem.setSoItemTypeID(SOItemTypeConst.SALE.getId());
					kitItem.setSortOrder(count++);
					kitItem.setQtyPriceAdjustment( Money.moneyZero );
					kitItem.setUomID(1);

					// Lines are resolved by the list ID of their item reference against everything
					// parsed so far on this instance.
					Object item2 = oldItems.get(line.getItemRef().getListID());
					if (item2 != null){
						if(item2 instanceof ItemInventoryRet){
							kitItem.setDescription(((ItemInventoryRet)item2).getName());
							kitItem.setProductID(1);
							kitItem.setKitItemTypeID(KitItemTypeConst.STANDARD.getId());
						}
						else if(item2 instanceof ItemNonInventoryRet) {
							kitItem.setDescription(((ItemNonInventoryRet) item2).getName());
							kitItem.setProductID(1);
							kitItem.setKitItemTypeID(KitItemTypeConst.STANDARD.getId());
						}
						else if (item2 instanceof ItemInventoryAssemblyRet) {
							kitItem.setDescription(((ItemInventoryAssemblyRet) item2).getName());
							kitItem.setProductID(1);
							kitItem.setKitItemTypeID(KitItemTypeConst.STANDARD.getId());
						}
						else if(item2 instanceof ItemServiceRet) {
							kitItem.setDescription(((ItemServiceRet) item2).getName());
							kitItem.setProductID(1);
							kitItem.setKitItemTypeID(KitItemTypeConst.STANDARD.getId());
						}
						else if(item2 instanceof ItemOtherChargeRet) {
							kitItem.setDescription(((ItemOtherChargeRet) item2).getName());
							kitItem.setProductID(1);
							kitItem.setKitItemTypeID(KitItemTypeConst.STANDARD.getId());
						}
						else if(item2 instanceof ItemSalesTaxRet) {
							kitItem.setDescription(((ItemSalesTaxRet) item2).getName());
							kitItem.setTaxRateID(1);
							kitItem.setDefaultQty(Quantity.quantityOne);
							kitItem.setKitItemTypeID(KitItemTypeConst.TAX_RATE.getId());
						}
						else if(item2 instanceof ItemDiscountRet) {
							kitItem.setDescription(((ItemDiscountRet) item2).getName());
							kitItem.setDiscountID(1);
							kitItem.setDefaultQty(Quantity.quantityOne);
							kitItem.setKitItemTypeID(KitItemTypeConst.DISCOUNT.getId());
						}
						else if(item2 instanceof ItemInventoryAssemblyRet) {
							kitItem.setDescription(((ItemInventoryAssemblyRet)item2).getName());
							kitItem.setProductID(1);
							kitItem.setKitItemTypeID(KitItemTypeConst.STANDARD.getId());
						}
						else {
							kitItem.setDescription(line.getItemRef().getFullName());
							kitItem.setProductID(1);
							kitItem.setKitItemTypeID(KitItemTypeConst.STANDARD.getId());
						}
					}
					else {
						// An unknown component marks the group to be skipped. The line is still
						// built, but the whole group is then left out below.
						importGroup = false;
						kitItem.setDescription(line.getItemRef().getFullName());
						kitItem.setKitProductID(1);
						kitItem.setKitItemTypeID(KitItemTypeConst.STANDARD.getId());
					}

					kitItems.add(kitItem);
				}

				if( kitItems.size() > 0 )
					oneToMany.addAssociations(kitItems);

				if( importGroup )
					items.add(oneToMany);

				// Set after the wrapper was added; the list holds the same object, so the flag
				// still reaches the caller.
				product.setActiveFlag( item.isActive() );
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage());
				logger.log(Level.SEVERE,"\tlast name = " + lastName);
				if( product != null ) logger.log(Level.SEVERE,"Product number = " + product.getNum());
			}

		}
	}

	private QBXML getItemGroupStopRequest() {
		ItemGroupQueryRq request = new ItemGroupQueryRq();
		QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
		
		request.addOwnerID("0");
		request.setMaxReturned(CHUNKSIZE);
		
		request.setIterator(Iterator.STOP);
		request.setIteratorID(iteratorID);
		return qbxml;
	}


	/**
	 * Iterator paging over non-inventory items, handing each chunk to parseNonInventoryItems, with
	 * the same stop handling.
	 */
	public Collection<OneToManyWrapper> getNonInventory() {
		
		logger.finer("In get non-inventory");

		ArrayList<OneToManyWrapper> items = new ArrayList<OneToManyWrapper>();

		try {
			ItemNonInventoryQueryRq request = new ItemNonInventoryQueryRq();
			QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
			
			request.addOwnerID("0");
			request.setMaxReturned(CHUNKSIZE);
			
			if( iteratorIDNull() )
				request.setIterator(Iterator.START);
			else
			{
				request.setIterator(Iterator.CONTINUE);
				request.setIteratorID(iteratorID);
			}
			
			QBXML response = qbConnectionManager.send(qbxml);
			ItemNonInventoryQueryRs itemNonInventoryQueryRs = (ItemNonInventoryQueryRs)response.getResponse(0,
							ItemNonInventoryQueryRs.class);
			if( itemNonInventoryQueryRs == null )
				iteratorStop("Unable to get response form QuickBooks", 
						"Unable to import non-inventory items from QuickBooks");
			else
			{
				hasMore = itemNonInventoryQueryRs.getIteratorRemainingCount().intValue() > 0;				
				iteratorID = itemNonInventoryQueryRs.getIteratorID();
				if( QuickBooksDriver.isStatusError( itemNonInventoryQueryRs.getStatusCode() ) )
					iteratorStop(itemNonInventoryQueryRs.getStatusMessage(), getNonInventoryRequestStop(),
							"Unable to import non-inventory items from QuickBooks");
				else
					parseNonInventoryItems(itemNonInventoryQueryRs, items);
			}
		} catch (FBAccountingException fbe) {
			fbe.printStackTrace();
			throw fbe;
		} catch (Exception e) {
			e.printStackTrace();
			iteratorStop(e.getMessage(), getNonInventoryRequestStop(), 
					"Unable to import non-inventory items from QuickBooks");
		}
		
		return items;
	}


	/**
	 * Builds the non-inventory STOP request from the current iteratorID.
	 */
	private QBXML getNonInventoryRequestStop() {

		ItemNonInventoryQueryRq req = new ItemNonInventoryQueryRq();
		QBXML qbxml = new QBXML(req, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
		
		req.addOwnerID("0");
		req.setMaxReturned(CHUNKSIZE);

		req.setIterator(Iterator.STOP);
		req.setIteratorID(iteratorID);
		
		return qbxml;
	}


	/**
	 * Builds part and product pairs typed NON_INVENTORY. QuickBooks sends either a single
	 * sales-or-purchase block or a separate sales-and-purchase block, and each shape fills
	 * different fields. Failures are logged per item; the wrapper is already in items by then.
	 */
	protected void parseNonInventoryItems(ItemNonInventoryQueryRs itemNonInventoryQueryRs,
			ArrayList<OneToManyWrapper> items) {
		List<ItemNonInventoryRet> itemNonInventoryRetList = itemNonInventoryQueryRs.getItemNonInventoryRetList();
		if( itemNonInventoryRetList == null )
		{
			logger.finer("Fishbowl was not able to find any non-inventory items in QuickBooks.");
			return;
		}
		
		for (ItemNonInventoryRet anItemNonInventoryRetList : itemNonInventoryRetList) {
			try {
				ItemNonInventoryRet item = (ItemNonInventoryRet) anItemNonInventoryRetList;
				oldItems.put(item.getListCore().getListID(), item);
				PartRecord part = new PartRecord();

				part.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
				part.setDateLastModified( QBUtil.qbDateTimeToDate(item.getListCore().getTimeModified()));

				part.setAccountingID(item.getListCore().getListID());
				part.setAccountingHash( item.getListCore().getEditSequence() );

				part.setTypeID(PartTypeConst.NON_INVENTORY.getId());
				part.setUomID(1);

				OneToManyWrapper oneToMany = new OneToManyWrapper(part);
				ProductRecord product = new ProductRecord();
				oneToMany.addAssociations(product);

				product.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
				product.setDateLastModified(  QBUtil.qbDateTimeToDate(item.getListCore().getTimeModified()));

				product.setAccountingID(item.getListCore().getListID());
				product.setAccountingHash( item.getListCore().getEditSequence() );

				items.add(oneToMany);

				String num = item.getName();
				part.setNum(num);
				product.setNum(num);

				oneToMany.addAssociations(parseCustomFields( item.getDataExtRetList() ));

				
				// The single-block shape has one description and one price, shared by part and
				// product.
				if( item.getSalesOrPurchase() != null )
				{
					SalesOrPurchase salesOrPurchase = item.getSalesOrPurchase();
					if( salesOrPurchase.getDesc() != null )
					{
						part.setDescription(salesOrPurchase.getDesc());
						product.setDescription(part.getDescription());
						if( salesOrPurchase.getDesc().length() > 252 )
						{
							part.setDetails(salesOrPurchase.getDesc());
							product.setDetails(salesOrPurchase.getDesc());
						}
					}
					else
					{
						part.setDescription(part.getNum());
						product.setDescription(part.getNum());
					}
					// set fixed price on product if we have one
					if( salesOrPurchase != null && salesOrPurchase.getPrice() != null )
						product.setPrice(new Money(Float.valueOf(salesOrPurchase.getPrice()).floatValue()));
				}
				else
				if( item.getSalesAndPurchase() != null )
				{
					// The two-block shape gives the part the purchase text and cost, and the
					// product the sales text and price.
					SalesAndPurchase salesAndPurchase = item.getSalesAndPurchase();

					if( salesAndPurchase.getPurchaseDesc() != null )
					{
						part.setDescription(salesAndPurchase.getPurchaseDesc());
						if( salesAndPurchase.getPurchaseDesc().length() > 252 )
							part.setDetails(salesAndPurchase.getPurchaseDesc());
					}
					else
						part.setDescription(part.getNum());

					if( salesAndPurchase.getSalesDesc() != null )
					{
						product.setDescription(salesAndPurchase.getSalesDesc());
						if( salesAndPurchase.getSalesDesc().length() > 252 )
							product.setDetails(salesAndPurchase.getSalesDesc());
					}
					else
					{
						product.setDescription(part.getDescription());
						if( part.getDetails() != null && part.getDetails().length() > 0 )
							product.setDetails(part.getDetails());
					}

					if( salesAndPurchase.getPurchaseCost() != null )
						part.setStdCost( new Money(Float.valueOf(salesAndPurchase.getPurchaseCost()).floatValue()) );
					if( salesAndPurchase.getSalesPrice() != null )
						product.setPrice(new Money(Float.valueOf(salesAndPurchase.getSalesPrice()).floatValue()));

					// A preferred vendor adds a default VendorPartsRecord and a "VP|" plus
					// full-name string association, as for inventory items.
					if( salesAndPurchase.getPrefVendorRef() != null )
					{
						VendorListRef vendor = salesAndPurchase.getPrefVendorRef().getVendorListRef();
						VendorPartsRecord vendorPartsRecord = new VendorPartsRecord();
						vendorPartsRecord.setDefaultFlag(true);
						vendorPartsRecord.setLastCost( new Money( salesAndPurchase.getPurchaseCost() ) );
						vendorPartsRecord.setVendorPartNumber( part.getNum() );
						oneToMany.addAssociations(vendorPartsRecord);
						String vendorName = "VP|" + vendor.getFullName();
						oneToMany.addAssociations( vendorName );
					}

					// The expense account fills both the COGS and inventory account IDs. Example:
					// no expense account gives 0 for both.
					int asAccountID = 0;
					if( salesAndPurchase.getExpenseAccountRef() != null )
					{
						asAccountID = findCachedAccountID(salesAndPurchase.getExpenseAccountRef().getListID());
					}
					part.setCogsAccountID(asAccountID);
					part.setInventoryAccountID(asAccountID);

					if( salesAndPurchase.getIncomeAccountRef() != null )
					{
						asAccountID = findCachedAccountID( salesAndPurchase.getIncomeAccountRef().getListID() );
					}
					else
						asAccountID = 0;
					product.setIncomeAccountID(asAccountID);
				}

				// The flag is set only when the item is active, so inactive items keep the
				// records' default.
				if( item.isActive() )
				{
					part.setActiveFlag( item.isActive() );
					product.setActiveFlag( part.getActiveFlag() );
				}

				if( item.getListCore().getTimeCreated() != null )
					part.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()) );

				if( item.getSalesTaxCodeRef() != null )
				{
					String salesTaxCodeRef = item.getSalesTaxCodeRef().getFullName();
					boolean taxableFlag = isSalesTaxCodeRefTaxable(salesTaxCodeRef);
					part.setTaxableFlag(taxableFlag);
					product.setTaxableFlag(taxableFlag);
				}

			} catch (Exception e) {
				logger.severe(e.getMessage());
			}
		}
	}


	/**
	 * Iterator paging over service items, handing each chunk to parseServiceitems. The finally
	 * block logs the exit on every path.
	 */
	public Collection<OneToManyWrapper> getServiceItems() {
		logger.finer("In getServiceItems");

		ArrayList<OneToManyWrapper> items = new ArrayList<OneToManyWrapper>();

		try {
			ItemServiceQueryRq request = new ItemServiceQueryRq();
			QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);

			request.addOwnerID("0");
			request.setMaxReturned(CHUNKSIZE);

			if( iteratorIDNull() )
				request.setIterator(Iterator.START);
			else
			{
				request.setIterator(Iterator.CONTINUE);
				request.setIteratorID(iteratorID);
			}
			
			QBXML response = qbConnectionManager.send(qbxml);
			ItemServiceQueryRs itemServiceQueryRs = (ItemServiceQueryRs)response.getResponse(0,
							ItemServiceQueryRs.class);
			if( itemServiceQueryRs == null )
				iteratorStop("Unable to get ItemServiceQueryRs from QuickBooks",
						"Unable to import service items");
			else
			{
				hasMore = itemServiceQueryRs.getIteratorRemainingCount().intValue() > 0;
				iteratorID = itemServiceQueryRs.getIteratorID();
				if( QuickBooksDriver.isStatusError( itemServiceQueryRs.getStatusCode() ) )
					iteratorStop(itemServiceQueryRs.getStatusMessage(), getServiceRequestStop(),
							"Unable to import service items");
				else
					parseServiceitems(itemServiceQueryRs, items);
			}
		} catch (FBAccountingException fbe) {
			fbe.printStackTrace();
			throw fbe;
		} catch (Exception e) {
			e.printStackTrace();
			iteratorStop(e.getMessage(), getServiceRequestStop(),
					"Unable to import service items");
			return items;
		} finally {
			logger.finer("Leaving getServiceItems");
		}

		return items;
	}


	/**
	 * Builds the service STOP request from the current iteratorID.
	 */
	private QBXML getServiceRequestStop() {
		ItemServiceQueryRq request = new ItemServiceQueryRq();
		QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
		
		request.addOwnerID("0");
		request.setMaxReturned(CHUNKSIZE);

		request.setIterator(Iterator.STOP);
		request.setIteratorID(iteratorID);
		
		return qbxml;
	}
	

	/**
	 * Builds SERVICE part and product pairs from either description shape, with the same
	 * description, price, vendor and account rules as non-inventory items. Unlike that method, the
	 * active flag is copied even when false.
	 */
	protected void parseServiceitems(ItemServiceQueryRs itemServiceQueryRs,
			ArrayList<OneToManyWrapper> items) {
		List<ItemServiceRet> itemServiceRetList = itemServiceQueryRs.getItemServiceRetList();
		if( itemServiceRetList == null )
		{
			logger.finer("Fishbowl was not able to find any service items in QuickBooks.");
			return;
		}

		for (ItemServiceRet item : itemServiceRetList) {
			try {
				oldItems.put(item.getListCore().getListID(), item);
				PartRecord part = new PartRecord();

				part.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
				part.setDateLastModified( QBUtil.qbDateTimeToDate(item.getListCore().getTimeModified()));

				part.setAccountingID(item.getListCore().getListID());
				part.setAccountingHash( item.getListCore().getEditSequence() );

				part.setTypeID(PartTypeConst.SERVICE.getId());
				part.setUomID(1);

				OneToManyWrapper oneToMany = new OneToManyWrapper(part);
				ProductRecord product = new ProductRecord();
				oneToMany.addAssociations(product);

				product.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
				product.setDateLastModified(  QBUtil.qbDateTimeToDate(item.getListCore().getTimeModified()));

				product.setAccountingID(item.getListCore().getListID());
				product.setAccountingHash( item.getListCore().getEditSequence() );

				items.add(oneToMany);

				String num = item.getName();
				part.setNum(num);
				product.setNum(num);

				oneToMany.addAssociations(parseCustomFields( item.getDataExtRetList() ));
				
				if( item.getSalesOrPurchase() != null )
				{
					SalesOrPurchase salesOrPurchase = item.getSalesOrPurchase();
					if( salesOrPurchase.getDesc() != null )
					{
						part.setDescription(salesOrPurchase.getDesc());
						product.setDescription(part.getDescription());
						if( salesOrPurchase.getDesc().length() > 252 )
						{
							part.setDetails(salesOrPurchase.getDesc());
							product.setDetails(salesOrPurchase.getDesc());
						}
					}
					else
					{
						part.setDescription(part.getNum());
						product.setDescription(part.getNum());
					}
					if( salesOrPurchase.getPrice() != null )
						product.setPrice(new Money(Float.valueOf(salesOrPurchase.getPrice()).floatValue()));
				}
				else
				if( item.getSalesAndPurchase() != null )
				{
					SalesAndPurchase salesAndPurchase = item.getSalesAndPurchase();

					if( salesAndPurchase.getPurchaseDesc() != null )
					{
						part.setDescription(salesAndPurchase.getPurchaseDesc());
						if( salesAndPurchase.getPurchaseDesc().length() > 252 )
							part.setDetails(salesAndPurchase.getPurchaseDesc());
					}
					else
						part.setDescription(part.getNum());

					if( salesAndPurchase.getSalesDesc() != null )
					{
						product.setDescription(salesAndPurchase.getSalesDesc());
						if( salesAndPurchase.getSalesDesc().length() > 252 )
							product.setDetails(salesAndPurchase.getSalesDesc());
					}
					else
					{
						product.setDescription(part.getDescription());
						if( part.getDetails() != null && part.getDetails().length() > 0 )
							product.setDetails(part.getDetails());
					}

					if( salesAndPurchase.getPurchaseCost() != null )
						part.setStdCost( new Money(Float.valueOf(salesAndPurchase.getPurchaseCost()).floatValue()) );
					if( salesAndPurchase.getSalesPrice() != null )
						product.setPrice(new Money(Float.valueOf(salesAndPurchase.getSalesPrice()).floatValue()));

					if( salesAndPurchase.getPrefVendorRef() != null )
					{
						VendorListRef vendor = salesAndPurchase.getPrefVendorRef().getVendorListRef();
						VendorPartsRecord vendorPartsRecord = new VendorPartsRecord();
						vendorPartsRecord.setDefaultFlag(true);
						vendorPartsRecord.setLastCost( new Money( salesAndPurchase.getPurchaseCost() ) );
						vendorPartsRecord.setVendorPartNumber( part.getNum() );
						oneToMany.addAssociations(vendorPartsRecord);
						String vendorName = "VP|" + vendor.getFullName();
						oneToMany.addAssociations( vendorName );
					}

					// The expense account is used for both part account IDs, and the income
					// account for the product; either is 0 when missing or not found.
					int asAccountID = 0;
					if( salesAndPurchase.getExpenseAccountRef() != null )
					{
						asAccountID = findCachedAccountID(salesAndPurchase.getExpenseAccountRef().getListID());
					}
					part.setCogsAccountID(asAccountID);
					part.setInventoryAccountID(asAccountID);


					if( salesAndPurchase.getIncomeAccountRef() != null )
					{
						asAccountID = findCachedAccountID( salesAndPurchase.getIncomeAccountRef().getListID() );
					}
					else
						asAccountID = 0;
					product.setIncomeAccountID(asAccountID);

				}

				part.setActiveFlag( item.isActive() );
				product.setActiveFlag( part.getActiveFlag() );

				if( item.getListCore().getTimeCreated() != null )
					part.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()) );

				if( item.getSalesTaxCodeRef() != null )
				{
					String salesTaxCodeRef = item.getSalesTaxCodeRef().getFullName();
					boolean taxableFlag = isSalesTaxCodeRefTaxable(salesTaxCodeRef);
					part.setTaxableFlag(taxableFlag);
					product.setTaxableFlag(taxableFlag);
				}

			} catch (Exception e) {
				logger.log(Level.SEVERE, ERROR_QB_CONNECTION, e);
			}
		}
	}



	/**
	 * Iterator paging over other-charge items, handing each chunk to parseItemOtherChargeResponse.
	 * All exceptions go through the single handler, which stops the iterator and throws.
	 */
	@SuppressWarnings("unchecked")
	public Collection<OneToManyWrapper> getOtherChargeItems() {

		logger.finer("In getOtherChargeItems");

		ArrayList<OneToManyWrapper> items = new ArrayList<OneToManyWrapper>();

		try {
			ItemOtherChargeQueryRq request = new ItemOtherChargeQueryRq();
			QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);

			request.addOwnerID("0");
			request.setMaxReturned(CHUNKSIZE);

			if( iteratorIDNull() )
				request.setIterator(Iterator.START);
			else
			{
				request.setIterator(Iterator.CONTINUE);
				request.setIteratorID(iteratorID);
			}
			
			QBXML response = qbConnectionManager.send(qbxml);
			ItemOtherChargeQueryRs itemOtherChargeQueryRs = (ItemOtherChargeQueryRs)response.getResponse(0,
							ItemOtherChargeQueryRs.class);
			if( itemOtherChargeQueryRs == null )
				iteratorStop("Unable to get ItemOtherChargeQueryRs from QuickBooks", 
						"Unable to import other charges.");
			else
			{
				hasMore = itemOtherChargeQueryRs.getIteratorRemainingCount().intValue() > 0;
				iteratorID = itemOtherChargeQueryRs.getIteratorID();
				if( QuickBooksDriver.isStatusError( itemOtherChargeQueryRs.getStatusCode() ) )
					iteratorStop(itemOtherChargeQueryRs.getStatusMessage(), getOtherChargeRequestStop(),
							"Unable to import other charges.");
				else
					parseItemOtherChargeResponse(items, itemOtherChargeQueryRs);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, ERROR_QB_CONNECTION, e);
			iteratorStop(e.getMessage(), getOtherChargeRequestStop(), 
					"Unable to import other charges.");
		}

		return items;
	}


	/**
	 * Builds the other-charge STOP request from the current iteratorID.
	 */
	private QBXML getOtherChargeRequestStop() {
		ItemOtherChargeQueryRq request = new ItemOtherChargeQueryRq();
		QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);

		request.addOwnerID("0");
		request.setMaxReturned(CHUNKSIZE);

		request.setIterator(Iterator.STOP);
		request.setIteratorID(iteratorID);
		
		return qbxml;
	}


	/**
	 * Builds SERVICE-typed part and product pairs from other-charge items, using the same field
	 * rules as service items. Items whose full name starts with "FB_" are skipped.
	 */
	protected void parseItemOtherChargeResponse(
			ArrayList<OneToManyWrapper> items,
			ItemOtherChargeQueryRs itemOtherChargeQueryRs) {
		List<ItemOtherChargeRet> itemOtherChargeRetList = itemOtherChargeQueryRs.getItemOtherChargeRetList();
		if( itemOtherChargeRetList == null )
		{
			logger.finer("Fishbowl was not able to find any other charge items in QuickBooks.");
			return;
		}

		for (ItemOtherChargeRet item : itemOtherChargeRetList) {
			try {
				// Stored before the "FB_" check, so even skipped items can still be named in kit
				// group lines.
				oldItems.put(item.getListCore().getListID(), item);

				String name = item.getFullName();
				if( name.startsWith("FB_") ) continue;

				PartRecord part = new PartRecord();

				part.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
				part.setDateLastModified( QBUtil.qbDateTimeToDate(item.getListCore().getTimeModified()));

				part.setAccountingID(item.getListCore().getListID());
				part.setAccountingHash( item.getListCore().getEditSequence() );

				part.setTypeID(PartTypeConst.SERVICE.getId());
				part.setUomID(1);

				OneToManyWrapper oneToMany = new OneToManyWrapper(part);
				ProductRecord product = new ProductRecord();
				oneToMany.addAssociations(product);

				product.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
				product.setDateLastModified(  QBUtil.qbDateTimeToDate(item.getListCore().getTimeModified()));

				product.setAccountingID(item.getListCore().getListID());
				product.setAccountingHash( item.getListCore().getEditSequence() );

				items.add(oneToMany);

				String num = item.getName();
				part.setNum(num);
				product.setNum(num);

				oneToMany.addAssociations(parseCustomFields( item.getDataExtRetList() ));
				
				if( item.getSalesOrPurchase() != null )
				{
					SalesOrPurchase salesOrPurchase = item.getSalesOrPurchase();
					if( salesOrPurchase.getDesc() != null )
					{
						part.setDescription(salesOrPurchase.getDesc());
						product.setDescription(part.getDescription());
						if( salesOrPurchase.getDesc().length() > 252 )
						{
							part.setDetails(salesOrPurchase.getDesc());
							product.setDetails(salesOrPurchase.getDesc());
						}
					}
					else
					{
						part.setDescription(part.getNum());
						product.setDescription(part.getNum());
					}
					if( salesOrPurchase.getPrice() != null )
						product.setPrice(new Money(Float.valueOf(salesOrPurchase.getPrice()).floatValue()));
				}
				else
				if( item.getSalesAndPurchase() != null )
				{
					SalesAndPurchase salesAndPurchase = item.getSalesAndPurchase();

					if( salesAndPurchase.getPurchaseDesc() != null )
					{
						part.setDescription(salesAndPurchase.getPurchaseDesc());
						if( salesAndPurchase.getPurchaseDesc().length() > 252 )
							part.setDetails(salesAndPurchase.getPurchaseDesc());
					}
					else
						part.setDescription(part.getNum());

					if( salesAndPurchase.getSalesDesc() != null )
					{
						product.setDescription(salesAndPurchase.getSalesDesc());
						if( salesAndPurchase.getSalesDesc().length() > 252 )
							product.setDetails(salesAndPurchase.getSalesDesc());
					}
					else
					{
						product.setDescription(part.getDescription());
						if( part.getDetails() != null && part.getDetails().length() > 0 )
							product.setDetails(part.getDetails());
					}

					if( salesAndPurchase.getPurchaseCost() != null )
						part.setStdCost( new Money(Float.valueOf(salesAndPurchase.getPurchaseCost()).floatValue()) );
					if( salesAndPurchase.getSalesPrice() != null )
						product.setPrice(new Money(Float.valueOf(salesAndPurchase.getSalesPrice()).floatValue()));

					if( salesAndPurchase.getPrefVendorRef() != null )
					{
						VendorListRef vendor = salesAndPurchase.getPrefVendorRef().getVendorListRef();
						VendorPartsRecord vendorPartsRecord = new VendorPartsRecord();
						vendorPartsRecord.setDefaultFlag(true);
						vendorPartsRecord.setLastCost( new Money( salesAndPurchase.getPurchaseCost() ) );
						vendorPartsRecord.setVendorPartNumber( part.getNum() );
						oneToMany.addAssociations(vendorPartsRecord);
						String vendorName = "VP|" + vendor.getFullName();
						oneToMany.addAssociations( vendorName );
					}

					int asAccountID = 0;
					if( salesAndPurchase.getExpenseAccountRef() != null )
					{
						asAccountID = findCachedAccountID(salesAndPurchase.getExpenseAccountRef().getListID());
					}
					part.setCogsAccountID(asAccountID);
					part.setInventoryAccountID(asAccountID);

					if( salesAndPurchase.getIncomeAccountRef() != null )
					{
						asAccountID = findCachedAccountID( salesAndPurchase.getIncomeAccountRef().getListID() );
					}
					else
						asAccountID = 0;
					product.setIncomeAccountID(asAccountID);
				}

				part.setActiveFlag( item.isActive() );
				product.setActiveFlag( part.getActiveFlag() );

				if( item.getListCore().getTimeCreated() != null )
					part.setDateCreated( QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()) );

				if( item.getSalesTaxCodeRef() != null )
				{
					String salesTaxCodeRef = item.getSalesTaxCodeRef().getFullName();
					boolean taxableFlag = isSalesTaxCodeRefTaxable(salesTaxCodeRef);
					part.setTaxableFlag(taxableFlag);
					product.setTaxableFlag(taxableFlag);
				}

			} catch (Exception e) {
				logger.log(Level.SEVERE, ERROR_QB_CONNECTION, e);
			}
		}
	}


	/**
	 * Iterator paging over discount items, returning ItemAdjustRecords instead of wrappers. It
	 * uses STOP_ON_ERROR, unlike the other item fetches.
	 */
	public Collection<ItemAdjustRecord> getDiscountItems() {

		logger.finer("In getDiscountItems");

		ArrayList<ItemAdjustRecord> items = new ArrayList<ItemAdjustRecord>();

		try {
			ItemDiscountQueryRq request = new ItemDiscountQueryRq();
			QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.STOP_ON_ERROR);

			request.addOwnerID("0");
			request.setMaxReturned(CHUNKSIZE);
			
			if( iteratorIDNull() )
				request.setIterator(Iterator.START);
			else
			{
				request.setIterator(Iterator.CONTINUE);
				request.setIteratorID(iteratorID);
			}
			
			QBXML response = qbConnectionManager.send(qbxml);
			ItemDiscountQueryRs itemDiscountQueryRs = (ItemDiscountQueryRs)response.getResponse(0,
							ItemDiscountQueryRs.class);
			if( itemDiscountQueryRs == null )
				iteratorStop("Did not get a response from QuickBooks.", "Unable to import discounts");
			else
			{
				hasMore = itemDiscountQueryRs.getIteratorRemainingCount().intValue() > 0;
				iteratorID = itemDiscountQueryRs.getIteratorID();
				if( QuickBooksDriver.isStatusError( itemDiscountQueryRs.getStatusCode() ) )
					iteratorStop(itemDiscountQueryRs.getStatusMessage(), getDiscountRequestStop(), 
							"Unable to import discounts");
				else
					parseDiscounts(items, itemDiscountQueryRs);
			}
		} catch (FBAccountingException fbe) {
			fbe.printStackTrace();
			throw fbe;
		} catch (Exception e) {
			e.printStackTrace();
			iteratorStop(e.getMessage(), getDiscountRequestStop(), "Unable to import discounts");
		}

		return items;
	}


	/**
	 * Builds the discount STOP request from the current iteratorID.
	 */
	private QBXML getDiscountRequestStop() {
		ItemDiscountQueryRq request = new ItemDiscountQueryRq();
		QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
		request.addOwnerID("0");
		request.setMaxReturned(CHUNKSIZE);

		request.setIterator(Iterator.STOP);
		request.setIteratorID(iteratorID);
		
		return qbxml;
	}


	/**
	 * Builds one ItemAdjustRecord per discount, skipping names that start with "FB_". The discount
	 * account is matched by full name against local accounts, and that account's type picks the
	 * income or the expense field. A fixed rate takes priority over a percent.
	 */
	protected void parseDiscounts(ArrayList<ItemAdjustRecord> items,
			ItemDiscountQueryRs itemDiscountQueryRs) {
		List<ItemDiscountRet> itemDiscountRetList = itemDiscountQueryRs.getItemDiscountRetList();
		if( itemDiscountRetList == null )
		{
			logger.finer("Fishbowl was not able to find any discount items in QuickBooks.");
			return;
		}
		ItemDiscountRet item; ItemAdjustRecord itemAdjustRecord; ASAccountRecord account;
		for (ItemDiscountRet itemDiscountRet : itemDiscountRetList) {
			item = (ItemDiscountRet) itemDiscountRet;
			try {
				// Stored before the "FB_" check, so group lines can still find skipped discounts.
				oldItems.put(item.getListCore().getListID(), item);
				String name = item.getFullName();
				
				if( name.startsWith("FB_") ) continue;
				itemAdjustRecord = new ItemAdjustRecord();

				String num = item.getName();
				itemAdjustRecord.setName(num);


				if( item.getItemDesc() != null )
					itemAdjustRecord.setDescription(item.getItemDesc());

				// The local account is found by name, not by list ID as in findCachedAccountID; an
				// exception here is logged and the discount is skipped.
				account = asAccountManager.findByName( item.getAccountRef().getFullName() );

				if( account.getTypeID() == ASAccountTypeConst.INCOME.getId() )
					itemAdjustRecord.setIncomeAsAccountID(account.getID());
				else if( account.getTypeID() == ASAccountTypeConst.EXPENSE.getId() )
					itemAdjustRecord.setExpenseAsAccountID(account.getID());

				// A fixed rate sets type 10 and an amount; otherwise a percent sets type 20 and a
				// Percent. With neither, no type is set.
				if( item.getDiscountRate() != null )
				{
					itemAdjustRecord.setTypeID(10);
					itemAdjustRecord.setAmount( new Money( Float.valueOf( item.getDiscountRate() ).floatValue() ) );
				}
				else if( item.getDiscountRatePercent() != null )
				{
					itemAdjustRecord.setTypeID( 20 );
					Percent percent = new Percent(item.getDiscountRatePercent());
					itemAdjustRecord.setPercentage(percent);
				}

				items.add(itemAdjustRecord);
				
			} catch (Exception e) {
				logger.severe(e.getMessage());
			}
		}
	}


	/**
	 * Name-range paging over ship methods into a fresh list on each call. Each method becomes a
	 * CarrierRecord with a fixed description. Paging ends on a short chunk, an error status, no
	 * records or an exception.
	 */
	public Collection<CarrierRecord> getShipMethods() {

		logger.finer("In getShipMethods");

		ArrayList<CarrierRecord> items = new ArrayList<CarrierRecord>();

		try {
			
			ShipMethodQueryRq shipMethodQueryRq = new ShipMethodQueryRq();
			QBXML qbxml = new QBXML(shipMethodQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);

			// The filter must be created and attached here, because name-range filtering needs a
			// ListFilter to add to.
			ListQuery listQuery = new ListQuery();
			shipMethodQueryRq.setListQuery(listQuery);
			
			ListFilter listFilter = new ListFilter();
			listQuery.setListFilter(listFilter);
			listFilter.setMaxReturned(CHUNKSIZE);
			
			if( !firstTime ) UtilJibx.addNameRangeFilter(listFilter, lastName);
			
			QBXML response = qbConnectionManager.send(qbxml);
			ShipMethodQueryRs shipMethodQueryRs = (ShipMethodQueryRs)response.getResponse(0, ShipMethodQueryRs.class);

			if( shipMethodQueryRs == null || QuickBooksDriver.isStatusError( shipMethodQueryRs.getStatusCode() ) )
			{
				_moreItems = false;
				return items;
			}
			
			List<ShipMethodRet> shipMethodRetList = shipMethodQueryRs.getShipMethodRetList();
			CarrierRecord carrierRecord;
			ShipMethodRet item=null;
			if( shipMethodRetList != null )
			{

				for (ShipMethodRet aShipMethodRetList : shipMethodRetList) {
					try {
						item = (ShipMethodRet) aShipMethodRetList;

						carrierRecord = new CarrierRecord();

						items.add(carrierRecord);

						carrierRecord.setName(item.getName());
						carrierRecord.setDescription("Imported from QuickBooks");

					} catch (Exception e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
					}
				}

				// Uses the raw count returned, including entries whose parsing threw. Example: 251
				// returned with CHUNKSIZE 251 keeps paging.
				if( shipMethodRetList.size() < CHUNKSIZE )
				{
					_moreItems = false;
					lastName = "";
				}
				else
				{
					// item is the last entry visited by the loop above, so its name is where the
					// next range starts.
					if( lastName.equalsIgnoreCase(item.getName()) )
					{
						CHUNKSIZE += 10;
						logger.severe("Chunking size being increased to " + CHUNKSIZE);
					}

					lastName = item.getName();
					// The last carrier is removed because the next range starts at its name and
					// returns it again.
					items.remove(items.size()-1);
				}

				firstTime = false;
			}
			else
			{
				logger.finer("Fishbowl was not able to find any ship method references in QuickBooks.");
				_moreItems = false;
				firstTime = false;
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			_moreItems = false;
		}

		return items;
	}


	/**
	 * Queries preferences only for their side effects: parsePreferences updates the driver's
	 * tracking flags and default tax code refs, and the CompanyInfo built here is then dropped.
	 */
	protected void getCurrentSettings() {

		PreferencesQueryRq request = new PreferencesQueryRq();

		QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.STOP_ON_ERROR);

		QBXML response;
		try {
			response = qbConnectionManager.send(qbxml);
		} catch (Exception e) {
			logger.log(Level.SEVERE, ERROR_QB_CONNECTION, e);
			return;
		}


		PreferencesQueryRs preferencesQueryRs = (PreferencesQueryRs)response.getResponse(0, PreferencesQueryRs.class);
		// Any non-zero status leaves the driver settings as they were.
		if( preferencesQueryRs == null || preferencesQueryRs.getStatusCode() != 0 )
			return;

		CompanyInfo ci = new CompanyInfo(null, null);
		parsePreferences(preferencesQueryRs, ci);
	}


	
	/**
	 * Adds one SysUserRecord per sales rep that has an entity reference and returns how many were
	 * added. The full name is split by QBUtil, and the user name is set to the first name.
	 */
	private int parseUsers(SalesRepQueryRs salesRepRs,	ArrayList<OneToManyWrapper> items)	{

		int numReturned = 0;
		List<SalesRepRet> salesRepRetList = salesRepRs.getSalesRepRetList();
		
		if (salesRepRetList == null)
			return 0;
		
		for (SalesRepRet salesRepRet : salesRepRetList) {
			SysUserRecord rec = new SysUserRecord();
			OneToManyWrapper oneToMany = new OneToManyWrapper(rec);

			// A wrapper was already built for this rep, but it is dropped and not counted.
			if( salesRepRet.getSalesRepEntityRef() == null )
				continue;
			
			String fullName = salesRepRet.getSalesRepEntityRef().getFullName();
			String firstName = QBUtil.getNameFirst(fullName);
			// This local lastName hides the paging field, so paging state is not touched here.
			String lastName = QBUtil.getNameLast(fullName);
			
			rec.setUserName(firstName);
			rec.setFirstName(firstName);
			rec.setLastName(lastName);
			rec.setInitials(salesRepRet.getInitial());
			
			items.add(oneToMany);
			numReturned++;
		}
		
		return numReturned;
	}
	
	
	/**
	 * Turns a chunk of customers into wrappers holding addresses, contacts, custom fields, a sales
	 * rep stub and a notes memo. It returns the size of the whole returned list, jobs skipped for
	 * importJobs included. Payment terms and tax rates are resolved by name against local records.
	 */
	public int parseCustomers(CustomerQueryRs customerQueryRs, ArrayList<OneToManyWrapper> items, boolean importJobs) {
		CustomerRecord rec;
		String parentAccountID;
		// One timestamp is taken per chunk and used as the creation date of every memo in it.
		Date dt = java.util.Calendar.getInstance().getTime();
		String paymentTerm;
		String taxRate;
		StringBuilder notes;
		MemoRecord memoRecord;


		// A new lookup is made for each chunk, so its cache lasts only for this call.
		CachedLookup cachedLookup = new CachedLookup(quickBooksDriver.getDbManager());

		PaymentTermsRecord paymentTermsRecord;
		TaxRateRecord taxRateRecord;
		
		List<CustomerRet> customerRetList = customerQueryRs.getCustomerRetList();
		if( customerRetList == null )
			return 0;

		for (CustomerRet customerRet : customerRetList) {

			parentAccountID = null;

			if( customerRet.getParentRef() != null )
			{
				// With importJobs false, any customer that has a parent is skipped; with it true,
				// the parent's list ID is stored in the note.
				if( !importJobs )
					continue;
				else
					parentAccountID = customerRet.getParentRef().getListID();
			}

			rec = new CustomerRecord();
			OneToManyWrapper oneToMany = new OneToManyWrapper(rec);

			if( parentAccountID != null )
				rec.setNote(parentAccountID);
			if( customerRet.getName() != null )
				rec.setName(customerRet.getName());

			rec.setAccountingID(customerRet.getListCore().getListID());
			rec.setAccountingHash( customerRet.getListCore().getEditSequence() );
			rec.setDateCreated(QBUtil.qbDateTimeToDate(customerRet.getListCore().getTimeCreated()));
			rec.setDateLastModified(QBUtil.qbDateTimeToDate(customerRet.getListCore().getTimeModified()));


			if( customerRet.getSalesRepRef() != null )
			{
				// The rep reference's full name goes into the initials field of a stub
				// SysUserRecord for later matching.
				String initials = customerRet.getSalesRepRef().getFullName();
				SysUserRecord salesRepRec = new SysUserRecord();
				salesRepRec.setInitials( initials );
				oneToMany.addAssociations(salesRepRec);
			}

			// Both addresses are built from the bill address; parseAddress reads nothing else from
			// the customer.
			parseAddress( rec.getName(), oneToMany, customerRet, AddressTypeConst.MAIN_OFFICE, "Main address");
			parseAddress( rec.getName(), oneToMany, customerRet, AddressTypeConst.SHIPPING, "Shipping address");

			Collection contacts = parseContacts(customerRet);
			oneToMany.addAssociations(parseCustomFields(customerRet.getDataExtRetList()));
			
			for (Object contact : contacts)
				oneToMany.addAssociations( contact );

			// Defaults to payment term ID 1 when the customer has no terms or the name is not
			// found locally.
			int paymentTermID = 1;

			if( customerRet.getTermsRef() != null )
			if( customerRet.getTermsRef().getSimpleListRef().getFullName() != null )
			{
				paymentTerm = customerRet.getTermsRef().getSimpleListRef().getFullName();
				paymentTermsRecord = null;
				try{
					paymentTermsRecord = cachedLookup.getPaymentTermByName(paymentTerm);
				}
				catch(SQLException se){
					// lookup failures fall back to the default payment term
				}
				if( paymentTermsRecord != null )
					paymentTermID = paymentTermsRecord.getID();
			}
			rec.setDefaultPaymentTermsID(paymentTermID);

			// The customer counts as tax exempt only when its sales tax code name is "non",
			// compared case-insensitively.
			if( customerRet.getSalesTaxCodeRef() != null && customerRet.getSalesTaxCodeRef().getFullName() != null )
				rec.setTaxExempt(customerRet.getSalesTaxCodeRef().getFullName().equalsIgnoreCase("non"));
			else
				rec.setTaxExempt(false);

			rec.setTaxExemptNumber(customerRet.getResaleNumber());

			// Tax rate ID stays 0 when there is no item sales tax reference or no local rate with
			// that name.
			int taxRateID = 0;

			if( customerRet.getItemSalesTaxRef() != null )
			if( customerRet.getItemSalesTaxRef().getFullName() != null )
			{
				taxRate = customerRet.getItemSalesTaxRef().getFullName();
				taxRateRecord = null;
				try {
					taxRateRecord = cachedLookup.getTaxRateByName(taxRate);
				}
				catch(SQLException se)
				{
					// lookup failures leave the tax rate unset
				}
				if( taxRateRecord != null )
					taxRateID = taxRateRecord.getID();
			}
			rec.setTaxRateID(taxRateID);

			notes = new StringBuilder(256);

			// The company name, sales rep and QuickBooks notes are collected into one memo text.
			if( customerRet.getCompanyName() != null )
			{
				notes.append("Company name:\t");
				notes.append(customerRet.getCompanyName());
				notes.append("\n");
			}

			if( customerRet.getSalesRepRef() != null )
				if( customerRet.getSalesRepRef().getFullName() != null )
				{
					notes.append("Sales Rep:\t\t");
					notes.append( customerRet.getSalesRepRef().getFullName() );
					notes.append("\n");
				}

			if( customerRet.getNotes() != null )
			{
				notes.append("\nNotes:\n\n");
				notes.append(customerRet.getNotes());
				notes.append("\n");
			}

			if( customerRet.getCreditLimit() != null )
				rec.setCreditLimit(new Money(customerRet.getCreditLimit()));


			// A memo is attached only when at least one of those parts was present.
			if( notes.toString() != null && notes.toString().length() > 0 )
			{
				memoRecord = new MemoRecord();
				memoRecord.setMemo(notes.toString());
				memoRecord.setDateCreated(dt);
				memoRecord.setUserName("QB Import");
				oneToMany.addAssociations(memoRecord);
			}

			items.add(oneToMany);
		}

		return customerRetList.size();
	}

	/**
	 * Adds one default address of the given type to the wrapper. It uses the bill address when it
	 * has data, or an otherwise empty record with just the name. Either way a blank street becomes
	 * "None".
	 */
	private void parseAddress(String customerName, OneToManyWrapper oneToMany, CustomerRet customerRet, AddressTypeConst type, String name){
		AddressRecord address;

		if( customerRet.getBillAddress() != null && customerRet.getBillAddress().getAddressData() != null )
		{
			address = quickBooksDriver.getQBUtil().
					getAddressRecord(customerRet.getBillAddress().getAddressData(), customerName, name);
			address.setTypeID(type.getId());
			address.setDefaultFlag(true);
			oneToMany.addAssociations(address);

		}
		else
		{
			// always add an address, even if there was no information
			address = new AddressRecord();
			address.setAddressName(name);
			address.setTypeID(type.getId());
			address.setDefaultFlag(true);
			oneToMany.addAssociations(address);
		}
		if( address.getAddress() == null || address.getAddress().trim().isEmpty() )
			address.setAddress("None");
	}

	
	/**
	 * Maps QuickBooks data extensions to CustomField objects, returning null for a null list.
	 * Example: PERCENTTYPE maps to a quantity field. Types with no case keep the object's default
	 * type, but their value is still copied.
	 */
	public ArrayList<CustomField> parseCustomFields( List<DataExtRet> data ) {
		
		if( data == null )
			return null;
		ArrayList<CustomField> customFields = new ArrayList<CustomField>();
		
		for (DataExtRet dataExtRet : data ) {
			CustomField cf = FBObjectFactory.createCustomField();
			cf.setName( dataExtRet.getDataExtName() );
			
			switch( dataExtRet.getDataExt().getDataExt() )
				{
					case AMTTYPE:
						cf.setTypeID( CustomFieldTypeConst.CFT_MONEY.getId() );
						break;
					case INTTYPE:
						cf.setTypeID( CustomFieldTypeConst.CFT_COUNT.getId() );
						break;
					case PERCENTTYPE:
					case QUANTYPE:
						cf.setTypeID( CustomFieldTypeConst.CFT_QUANTITY.getId() );
						break;
					case PRICETYPE:
						cf.setTypeID( CustomFieldTypeConst.CFT_MONEY.getId() );
						break;
					case ST_R255_TYPE:
					case ST_R1024_TYPE:
						cf.setTypeID( CustomFieldTypeConst.CFT_TEXT.getId() );
						break;
					case DATETIMETYPE:
						cf.setTypeID( CustomFieldTypeConst.CFT_DATE.getId() );
						break;
					default:
						break;
				}
			
			cf.setInfo(dataExtRet.getDataExtValue().getDataExtValue());
			customFields.add(cf);
		}
		
		
		return customFields;
	}


	/**
	 * Turns a chunk of vendors into wrappers with a main address, contacts, custom fields and a
	 * notes memo, and returns how many were added. The payment term falls back to ID 1 as for
	 * customers.
	 */
	public int parseVendors(VendorQueryRs vendorQueryRs, ArrayList<OneToManyWrapper> items) {

		VendorRecord rec;
		Date dt = java.util.Calendar.getInstance().getTime();
		String paymentTerm;
		StringBuilder notes;
		MemoRecord memoRecord;
		int numReturned = 0;

		CachedLookup cachedLookup = new CachedLookup(quickBooksDriver.getDbManager());

		PaymentTermsRecord paymentTermsRecord;
		AddressRecord address;

		List<VendorRet> vendorRetList = vendorQueryRs.getVendorRetList();
		if( vendorRetList == null )
			return 0;

		for (VendorRet vendorRet : vendorRetList) {
			rec = new VendorRecord();
			OneToManyWrapper oneToMany = new OneToManyWrapper(rec);

			if( vendorRet.getName() != null )
				rec.setName(vendorRet.getName());

			rec.setAccountingID(vendorRet.getListCore().getListID());
			rec.setAccountingHash( vendorRet.getListCore().getEditSequence() );
			
			rec.setDateEntered(QBUtil.qbDateTimeToDate(vendorRet.getListCore().getTimeCreated()));
			rec.setDateLastModified(QBUtil.qbDateTimeToDate(vendorRet.getListCore().getTimeModified()));

			// Vendors without an address get a "None" main address with country ID 0, so each
			// vendor carries one main office address.
			if( vendorRet.getVendorAddress() != null )
			{
				AddressData iAddress = vendorRet.getVendorAddress();
				if( iAddress != null )
				{
					address = quickBooksDriver.getQBUtil().
							getAddressRecord(iAddress, rec.getName(), "Main address");

					address.setTypeID(AddressTypeConst.MAIN_OFFICE.getId());
					address.setDefaultFlag(true);
					oneToMany.addAssociations(address);
				}
			}
			else
			{
				// always add a main address, even if there was no information
				address = new AddressRecord();
				address.setName(rec.getName());
				address.setAddressName("Main address");
				address.setAddress("None");
				address.setCountryID(0);
				address.setTypeID(AddressTypeConst.MAIN_OFFICE.getId());
				address.setDefaultFlag(true);
				oneToMany.addAssociations(address);
			}
			
			Collection contacts = parseContacts(vendorRet);
			oneToMany.addAssociations(parseCustomFields(vendorRet.getDataExtRetList()));
			
			for (Object contact : contacts) {
				oneToMany.addAssociations( contact );				
			}
			
			int paymentTermID = 1;

			if( vendorRet.getTermsRef() != null )
			if( vendorRet.getTermsRef().getSimpleListRef().getFullName() != null )
			{
				paymentTerm = vendorRet.getTermsRef().getSimpleListRef().getFullName();
				paymentTermsRecord = null;
				try {
					paymentTermsRecord = cachedLookup.getPaymentTermByName(paymentTerm);
				}
				catch(SQLException se){
					
				}
				if( paymentTermsRecord != null )
					paymentTermID = paymentTermsRecord.getID();
			}
			rec.setDefaultPaymentTermsID(paymentTermID);

			// The memo is built from the company name and notes only; vendors have no sales rep
			// line.
			notes = new StringBuilder(256);

			if( vendorRet.getCompanyName() != null )
			{
				notes.append("Company name:\t");
				notes.append(vendorRet.getCompanyName());
				notes.append("\n");
			}

			if( vendorRet.getNotes() != null )
			{
				notes.append("\nNotes:\n\n");
				notes.append(vendorRet.getNotes());
				notes.append("\n");
			}

			if( notes.toString() != null && notes.toString().length() > 0 )
			{
				memoRecord = new MemoRecord();
				memoRecord.setMemo(notes.toString());
				memoRecord.setDateCreated(dt);
				memoRecord.setUserName("QB Import");
				oneToMany.addAssociations(memoRecord);
			}

			numReturned++;

			items.add(oneToMany);
		}

		return numReturned;
	}

	/**
	 * Turns active classes into wrappers, with the parent's full name as a string association. It
	 * counts inactive classes without adding them, so getClasses sees a full chunk. Example: 251
	 * returned with 3 inactive gives 248 records and a count of 251, so paging goes on.
	 */
	private int parseClasses(ClassQueryRs classQueryRs, ArrayList<OneToManyWrapper> items) {

		int numReturned = 0;
		List<ClassRet> classRetList = classQueryRs.getClassRetList();
		
		if( classRetList == null )
			return 0;

		for ( ClassRet classRet : classRetList ) {
			
			if( !classRet.isActive() )
			{
				numReturned++;
				continue;
			}

			QBClassRecord rec = new QBClassRecord();
			OneToManyWrapper oneToMany = new OneToManyWrapper(rec);

			if( classRet.getName() != null )
				rec.setName(classRet.getName());
			// add the parent class name if there is one
			if( classRet.getParentRef() != null )
			{
				oneToMany.addAssociations( classRet.getParentRef().getFullName() );
			}
			
			rec.setAccountingID(classRet.getListCore().getListID());
			rec.setAccountingHash(classRet.getListCore().getEditSequence());
			rec.setDateCreated( QBUtil.qbDateTimeToDate(classRet.getListCore().getTimeCreated()));
			rec.setDateLastModified(QBUtil.qbDateTimeToDate(classRet.getListCore().getTimeModified()));

			
			numReturned++;

			items.add(oneToMany);
		}

		return numReturned;
	}

	/**
	 * Builds the customer's contacts: the customer name as the MAIN contact, then the person name
	 * and the two contact names if they differ from earlier ones, then fax and email. The primary
	 * phone falls back to the alternate phone.
	 */
	protected static ArrayList<ContactRecord> parseContacts(CustomerRet customerRet) {
		ArrayList<ContactRecord> contacts = new ArrayList<ContactRecord>();

		String contactName1 = null;
		String contactName2 = null;
		String contactName3 = null;
		String contactName4 = null;
		boolean needSpace;
		StringBuilder name = new StringBuilder(256);
		String phone = null, altPhone = null, fax = null, email = null;

		if( customerRet.getCommInfo() != null )
		{
			if( customerRet.getCommInfo().getPhone() != null )
				phone = customerRet.getCommInfo().getPhone();
			if( customerRet.getCommInfo().getAltPhone() != null )
				altPhone = customerRet.getCommInfo().getAltPhone();
			if( customerRet.getCommInfo().getFax() != null )
				fax = customerRet.getCommInfo().getFax();
			if( customerRet.getCommInfo().getEmail() != null )
				email = customerRet.getCommInfo().getEmail();
		}

		if( customerRet.getName() != null )
			contactName1 = customerRet.getName();

		needSpace = false;
		if( customerRet.getPersonName() != null )
		{
			if( customerRet.getPersonName().getFirstName() != null )
			{
				name.append(customerRet.getPersonName().getFirstName());
				needSpace = true;
			}

			if( customerRet.getPersonName().getMiddleName() != null )
			{
				if( needSpace )
					name.append(" ");
				name.append(customerRet.getPersonName().getMiddleName());
				needSpace = true;
			}

			if( customerRet.getPersonName().getLastName() != null )
			{
				if( needSpace )
					name.append(" ");
				name.append(customerRet.getPersonName().getLastName());
			}
		}

		// The person name is kept only when it differs from the customer name.
		if( name.length() > 0 )
		{
			contactName2 = name.toString();
			if( contactName1.equals( contactName2 ) )
				contactName2 = null; // repeat of a common name.
		}

		if( customerRet.getCommInfo() != null )
		{
			if( customerRet.getCommInfo().getContact() != null )
			{
				contactName3 = customerRet.getCommInfo().getContact();
				// Contact names that repeat an earlier name are dropped, so the same name is not
				// added twice.
				if( contactName3.equals(contactName1) || contactName3.equals(contactName2) )
					contactName3 = null;
			}

			if( customerRet.getCommInfo().getAltContact() != null )
			{
				contactName4 = customerRet.getCommInfo().getAltContact();
				if( contactName4.equals(contactName1) || contactName4.equals(contactName2) || contactName4.equals(contactName3) )
					contactName4 = null;
			}
		}

		if( phone == null )
			phone = altPhone;

		// createContact returns null when both name and number are empty, and that null is added
		// to the list as is.
		contacts.add( createContact(contactName1, phone, AddressInformationTypeConst.MAIN, true) );

		// Only the first OTHER contact added is the default.
		boolean defaultFlag = true;
		if( contactName2 != null )
		{
			contacts.add( createContact(contactName2, phone, AddressInformationTypeConst.OTHER, defaultFlag) );
			defaultFlag = false;
		}

		if( contactName3 != null )
		{
			contacts.add( createContact(contactName3, phone, AddressInformationTypeConst.OTHER, defaultFlag) );
			defaultFlag = false;
		}

		// Example: phone A and alternate phone B with no alternate contact adds a MOBILE contact
		// named with the customer's full name and number B.
		if( contactName4!= null || ( altPhone != null && !phone.equals( altPhone ) ) )
		{
			if( contactName4 == null )
				contactName4 = customerRet.getFullName();
			contacts.add( createContact(contactName4, altPhone, AddressInformationTypeConst.MOBILE, defaultFlag) );
		}

		if( fax != null )
			contacts.add( createContact("FAX", fax, AddressInformationTypeConst.FAX, true) );

		if( email != null )
			contacts.add( createContact("EMail", email, AddressInformationTypeConst.EMAIL, true) );

		return contacts;
	}


	/**
	 * Same contact building for vendors, except that the alternate contact is typed OTHER. When
	 * there is no alternate contact name, the distinct alternate phone gets an empty name instead
	 * of the full name.
	 */
	protected static ArrayList<ContactRecord> parseContacts(VendorRet personRet) {
		ArrayList<ContactRecord> contacts = new ArrayList<ContactRecord>();

		String contactName1 = null;
		String contactName2 = null;
		String contactName3 = null;
		String contactName4 = null;
		boolean needSpace;
		StringBuilder name = new StringBuilder(256);
		String phone = null, altPhone = null, fax = null, email = null;

		if( personRet.getCommInfo() != null )
		{
			if( personRet.getCommInfo().getPhone() != null )
				phone = personRet.getCommInfo().getPhone();
			if( personRet.getCommInfo().getAltPhone() != null )
				altPhone = personRet.getCommInfo().getAltPhone();
			if( personRet.getCommInfo().getFax() != null )
				fax = personRet.getCommInfo().getFax();
			if( personRet.getCommInfo().getEmail() != null )
				email = personRet.getCommInfo().getEmail();
		}

		if( personRet.getName() != null )
			contactName1 = personRet.getName();

		needSpace = false;
		if( personRet.getPersonName() != null )
		{
			if( personRet.getPersonName().getFirstName() != null )
			{
				name.append(personRet.getPersonName().getFirstName());
				needSpace = true;
			}

			if( personRet.getPersonName().getMiddleName() != null )
			{
				if( needSpace )
					name.append(" ");
				name.append(personRet.getPersonName().getMiddleName());
				needSpace = true;
			}

			if( personRet.getPersonName().getLastName() != null )
			{
				if( needSpace )
					name.append(" ");
				name.append(personRet.getPersonName().getLastName());
			}
		}

		if( name.length() > 0 )
		{
			contactName2 = name.toString();
			if( contactName1.equals( contactName2 ) )
				contactName2 = null; // repeat of a common name.
		}

		if( personRet.getCommInfo() != null )
		{
			if( personRet.getCommInfo().getContact() != null )
			{
				contactName3 = personRet.getCommInfo().getContact();
				if( contactName3.equals(contactName1) || contactName3.equals(contactName2) )
					contactName3 = null;
			}

			if( personRet.getCommInfo().getAltContact() != null )
			{
				contactName4 = personRet.getCommInfo().getAltContact();
				if( contactName4.equals(contactName1) || contactName4.equals(contactName2) || contactName4.equals(contactName3) )
					contactName4 = null;
			}
		}

		if( phone == null )
			phone = altPhone;

		contacts.add( createContact(contactName1, phone, AddressInformationTypeConst.MAIN, true) );

		boolean defaultFlag = true;
		if( contactName2 != null )
		{
			contacts.add( createContact(contactName2, phone, AddressInformationTypeConst.OTHER, defaultFlag) );
			defaultFlag = false;
		}

		if( contactName3 != null )
		{
			contacts.add( createContact(contactName3, phone, AddressInformationTypeConst.OTHER, defaultFlag) );
			defaultFlag = false;
		}

		if( contactName4!= null || ( altPhone != null && !phone.equals( altPhone ) ) )
			contacts.add( createContact(contactName4, altPhone, AddressInformationTypeConst.OTHER, defaultFlag) );

		if( fax != null )
			contacts.add( createContact("FAX", fax, AddressInformationTypeConst.FAX, true) );

		if( email != null )
			contacts.add( createContact("EMail", email, AddressInformationTypeConst.EMAIL, true) );

		return contacts;
	}


	/**
	 * Nulls become empty strings. It returns null only when both name and number are empty;
	 * otherwise it builds a record with the number stored in the datus field.
	 */
	protected static ContactRecord createContact(String contact, String number, AddressInformationTypeConst type, boolean defaultFlag ){
		if( contact == null ) contact = "";
		if( number == null ) number = "";

		if( contact.length() <= 0 && number.length() <= 0 )
			return null;
		
		ContactRecord contactRecord = new ContactRecord();

		contactRecord.setContactName(contact);
		contactRecord.setDatus(number);
		contactRecord.setTypeID(type.getId());
		contactRecord.setDefaultFlag(defaultFlag);

		return contactRecord;
	}

	/**
	 * Copies the company name, address and contact details into the caller's objects. It does
	 * nothing when the response is missing, has a non-zero status or holds no company.
	 */
	private void parseCompany( CompanyQueryRs companyQueryRs, CompanyRecord companyRecord, AddressRecord addressRecord,
			Collection<ContactRecord> contacts ) {

		if( companyQueryRs == null || companyQueryRs.getStatusCode() != 0 )
			return;

		CompanyRet companyRet = companyQueryRs.getCompanyRet();

		if (companyRet == null)
			return;

		if( companyRet.getCompanyName() != null )
			companyRecord.setName(companyRet.getCompanyName());

		AddressRecord address;
		Address iAddress = companyRet.getAddress();

		if( iAddress != null )
		{
			// The address is converted by the driver's QBUtil and then copied field by field into
			// the caller's record.
			address = quickBooksDriver.getQBUtil().getAddressRecord(iAddress.getAddressData(), companyRecord.getName(), "Main address");

			addressRecord.setName(address.getName());
			addressRecord.setAddressName(address.getAddressName());
			addressRecord.setAddress(address.getAddress());
			addressRecord.setCity(address.getCity());
			addressRecord.setCountryID(address.getCountryID());
			addressRecord.setStateID(address.getStateID());
			addressRecord.setZip(address.getZip());
			addressRecord.setTypeID(AddressTypeConst.MAIN_OFFICE.getId());
			addressRecord.setDefaultFlag(true);
		}

		ContactRecord contactRecord;

		boolean otherDefaultFlag = true;

		// Adds phone, fax, email and website contacts only for values that are present; each is
		// marked default for its type.
		if( companyRet.getPhone() != null )
		{
			contactRecord = createContact("Phone", companyRet.getPhone(), AddressInformationTypeConst.MAIN, otherDefaultFlag);
			contacts.add( contactRecord );
		}

		if( companyRet.getFax() != null )
		{
			contactRecord = createContact("FAX", companyRet.getFax(), AddressInformationTypeConst.FAX, true);
			contacts.add( contactRecord );
		}

		if( companyRet.getEmail() != null )
		{
			contactRecord = createContact("EMail", companyRet.getEmail(), AddressInformationTypeConst.EMAIL, true);
			contacts.add( contactRecord );
		}

		if( companyRet.getCompanyWebSite() != null )
		{
			contactRecord = createContact("Website", companyRet.getCompanyWebSite(), AddressInformationTypeConst.WEB, true);
			contacts.add( contactRecord );
		}

	}



	/**
	 * Sets sales tax, class and inventory tracking on both companyInfo and the driver. It also
	 * stores the default taxable and non-taxable sales tax code names. Missing sales tax
	 * preferences mean no tracking.
	 */
	private void parsePreferences(
			PreferencesQueryRs preferencesQueryRs, CompanyInfo companyInfo) {

		PreferencesRet preferencesRet = preferencesQueryRs.getPreferencesRet();
		if( preferencesRet == null || QuickBooksDriver.isStatusError( preferencesQueryRs.getStatusCode() ) )
			return;

		SalesTaxPreferences salesTaxPrefs = preferencesRet.getSalesTaxPreferences();
		if( salesTaxPrefs == null )
		{
			companyInfo.setTrackingSalesTax(false);
			quickBooksDriver.setCurTrackingSalesTax(false);
		}
		else
		{
			companyInfo.setTrackingSalesTax( true );
			quickBooksDriver.setCurTrackingSalesTax(true);
			if( salesTaxPrefs.getDefaultTaxableSalesTaxCodeRef() != null ){
				String taxableSalesTaxCodeRef = salesTaxPrefs.getDefaultTaxableSalesTaxCodeRef().getSalesTaxCodeListRef().getFullName();
				companyInfo.setTaxableSalesTaxCodeRef(taxableSalesTaxCodeRef);
				quickBooksDriver.setTaxableSalesTaxCodeRef(taxableSalesTaxCodeRef);
			}
			if( salesTaxPrefs.getDefaultNonTaxableSalesTaxCodeRef() != null )
			{
				String nonTaxableSalesTaxCodeRef = salesTaxPrefs.getDefaultNonTaxableSalesTaxCodeRef().getSalesTaxCodeListRef().getFullName();
				companyInfo.setNonTaxableSalesTaxCodeRef(nonTaxableSalesTaxCodeRef);
				quickBooksDriver.setNonTaxableSalesTaxCodeRef(nonTaxableSalesTaxCodeRef);
			}
		}

		AccountingPreferences accountingPreferences = preferencesRet.getAccountingPreferences();
		if( accountingPreferences == null )
		{
			companyInfo.setTrackingClasses(false);
			quickBooksDriver.setCurTrackingClasses(false);
		}
		else
		{
			companyInfo.setTrackingClasses(accountingPreferences.isUsingClassTracking());
			quickBooksDriver.setCurTrackingClasses( companyInfo.isTrackingClasses() );
		}
		
		PurchasesAndVendorsPreferences purchasesAndVendorsPreferences = preferencesRet.getPurchasesAndVendorsPreferences();
		
		// Inventory tracking is set only on the driver and is false when the preferences block is
		// missing.
		quickBooksDriver.setCurTrackingInventory( purchasesAndVendorsPreferences != null &&
				purchasesAndVendorsPreferences.isUsingInventory() );
	}

	
	/**
	 * Queries every sales tax code and records name to taxable. The map is created before the
	 * request, so a failure leaves an empty map and later calls do not query again.
	 */
	private void loadSalesTaxCodeRefMap() {
		salesTaxCodeRefMap = new HashMap<String, Boolean>();

		SalesTaxCodeQueryRq salesTaxCodeQueryRq = new SalesTaxCodeQueryRq();
		QBXML request = new QBXML(salesTaxCodeQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);

		QBXML response;
		try {
			response = qbConnectionManager.send(request);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
			return;
		}

		SalesTaxCodeQueryRs salesTaxCodeQueryRs = (SalesTaxCodeQueryRs)response.getResponse(0, SalesTaxCodeQueryRs.class);

		if(salesTaxCodeQueryRs == null || QuickBooksDriver.isStatusError( salesTaxCodeQueryRs.getStatusCode() ) )
			return;

		List<SalesTaxCodeRet> salesTaxCodeRetList = salesTaxCodeQueryRs.getSalesTaxCodeRetList();
		if( salesTaxCodeRetList != null )
			for ( SalesTaxCodeRet salesTaxCodeRet : salesTaxCodeRetList) {
				if( salesTaxCodeRet.getName() != null ) {
					String name = salesTaxCodeRet.getName();
					boolean taxable = salesTaxCodeRet.isTaxable();

					salesTaxCodeRefMap.put(name, taxable);
				}
			}
	}

	// Sales tax codes are loaded from QuickBooks on first use. A code that is not
	// known counts as taxable unless it matches the default non-taxable code.
	private boolean isSalesTaxCodeRefTaxable(String salesTaxCodeRef) {
		// Loads the code list once per instance, on the first check made during item parsing.
		if( salesTaxCodeRefMap == null )
			loadSalesTaxCodeRefMap();
		Boolean taxable = salesTaxCodeRefMap.get(salesTaxCodeRef);

		// Unknown codes count as taxable unless they match the driver's default non-taxable code
		// name, ignoring case, which parsePreferences sets.
		if(taxable == null) {
			return !salesTaxCodeRef.equalsIgnoreCase(quickBooksDriver.getNonTaxableSalesTaxCodeRef());
		}
		return taxable;
	}

	/**
	 * Must be called before any method that sends a request.
	 */
	public void setQbConnectionManager(QBConnectionManager qbConnectionManager) {
		this.qbConnectionManager = qbConnectionManager;
	}

	/**
	 * Maps a QuickBooks account list ID to the local account ID, returning 0 when it is not known.
	 * On the first call it loads every local account into the static cache.
	 */
	private int findCachedAccountID(String listID) {
		// accounting IDs are loaded once and kept for later lookups
		if( cachedAccountIDs == null )
		{
			cachedAccountIDs = new HashMap<String, Integer>();

			// Accounts added locally after this load are not seen by later lookups, since the
			// cache is never rebuilt.
			Collection<ASAccountRecord> accounts = asAccountManager.getAll();
			for( ASAccountRecord account : accounts )
			{
				ASAccountRecord asAccountRecord = (ASAccountRecord)account;
				cachedAccountIDs.put(asAccountRecord.getAccountingID(), asAccountRecord.getID());
			}
		}

		int rval = 0;
		if( cachedAccountIDs.containsKey(listID) )
			rval = cachedAccountIDs.get(listID);

		return rval;
	}
}
