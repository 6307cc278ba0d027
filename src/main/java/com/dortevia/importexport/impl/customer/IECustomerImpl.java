/*
 * Moves customer records between the database and CSV rows, in both directions. Export walks the
 * chosen customers and loads each one's stored record, account and addresses. It writes one row
 * per address, repeating the customer-level columns on every row. Import checks the name, finds or
 * creates the customer and turns each column into stored ids (tax, currency, salesman, carrier,
 * terms, class); importRow then saves it, links its groups, requires a default main address,
 * records the change and refreshes the customer cache. Both directions get their column list from
 * getDefaultHeader, which depends on the US/international setting, multi-currency and the custom
 * fields.
 */
package com.dortevia.importexport.impl.customer;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.TransportUtil;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.modules.logic.ContactManager;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounting.LogicQbClass;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.accounts.AccountFpo;
import com.dortevia.fbdata.accounts.AccountGroupFpo;
import com.dortevia.fbdata.accounts.AccountGroupRelationFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.ShipTermFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Customer;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.CustomerStatusConst;
import com.dortevia.sdk.constants.customer.IssuableStatusConst;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.DefaultListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Import / Export Customer data. 
 *
 */
@FishbowlImport(name="ImportCustomers")
@FishbowlExport(name="ExportCustomers")
public class IECustomerImpl extends IEBaseImpl {

	/**
	 * Column names used as keys for StringRowData get and set calls; each must match a string in
	 * the header arrays below, or the call addresses a column the row does not have.
	 */
	public static final String COL_NAME = "Name";
	public static final String COL_ADDRESS_NAME = "AddressName";
	public static final String COL_ADDRESS_CONTACT = "AddressContact";
	public static final String COL_ADDRESS_TYPE = "AddressType";
	public static final String COL_IS_DEFAULT = "IsDefault";
	public static final String COL_ADDRESS = "Address";
	public static final String COL_CITY = "City";
	public static final String COL_STATE = "State";
	public static final String COL_ZIP = "Zip";
	public static final String COL_COUNTRY = "Country";
	public static final String COL_RESIDENTIAL = "Residential";
	public static final String COL_MAIN = "Main";
	public static final String COL_HOME = "Home";
	public static final String COL_WORK = "Work";
	public static final String COL_MOBILE = "Mobile";
	public static final String COL_FAX = "Fax";
	public static final String COL_EMAIL = "Email";
	public static final String COL_PAGER = "Pager";
	public static final String COL_WEB = "Web";
	public static final String COL_OTHER = "Other";
	public static final String COL_GROUP = "Group";	
	public static final String COL_CREDIT_LIMIT = "CreditLimit";
	public static final String COL_STATUS = "Status";
	public static final String COL_ACTIVE = "Active";
	public static final String COL_TAX_RATE = "TaxRate";
	public static final String COL_SALESMAN = "Salesman";
	public static final String COL_DEFAULT_PRIORITY = "DefaultPriority";
	public static final String COL_TAX_CODE = "TaxCode";
	public static final String COL_NUMBER = "Number";
	public static final String COL_PAYMENT_TERMS = "PaymentTerms";
	public static final String COL_TAX_EXEMPT = "TaxExempt";
	public static final String COL_TAX_EXEMPT_NUMBER = "TaxExemptNumber";
	public static final String COL_URL = "URL";
	public static final String COL_CARRIER_NAME = "CarrierName";
	public static final String COL_CARRIER_SERVICE = "CarrierService";
	public static final String COL_SHIPPING_TERMS = "ShippingTerms";
	public static final String COL_ALERT_NOTES = "AlertNotes";
	public static final String COL_QUICK_BOOKS_CLASS_NAME = "QuickBooksClassName";
	public static final String COL_ORDER_CURRENCY_NAME = "CurrencyName";
	public static final String COL_ORDER_CURRENCY_RATE = "CurrencyRate";
	public static final String COL_TO_BE_EMAILED ="ToBeEmailed"; 
	public static final String COL_TO_BE_PRINTED ="ToBePrinted";
	public static final String COL_ISSUEABLE_STATUS = "IssuableStatus";

	/**
	 * The US instruction page is passed to the base constructor; getInstructionFile chooses
	 * between this path and the international one by region at call time.
	 */
	protected static final String INSTRUCTION_PATH = "/importexport/customer/importCustomer.html";
	protected static final String INSTRUCTION_PATH_AU = "/importexport/customer/importCustomerInternational.html";
	protected static final String DESCRIPTION_IMPORT = "Import Customers";
	protected static final String DESCRIPTION_EXPORT = "Export Customers";
	protected static final String DEFAULT_FILENAME = "Customers.csv";

	/**
	 * Used by setCreditLimit to reject a credit limit that contains any Latin letter, such as
	 * "12k", before any numeric checks.
	 */
	private static final Pattern containsAlpha = Pattern.compile("[a-zA-Z]");
	/**
	 * US column order, which is also the export column order; it carries TaxRate, TaxExempt and
	 * TaxExemptNumber, while the international header has TaxCode and no exemption columns.
	 */
	public static final String[] defaultHeader = new String[] {
			"Name", "AddressName", "AddressContact", "AddressType", "IsDefault",
			"Address", "City", "State", "Zip", "Country", "Residential",
			"Main", "Home", "Work", "Mobile", "Fax", "Email", "Pager", "Web",
			"Other", "Group", "CreditLimit", "Status", "Active", "TaxRate",
			"Salesman", "DefaultPriority", "Number", "PaymentTerms", "TaxExempt", "TaxExemptNumber",
			"URL", "CarrierName", "CarrierService", "ShippingTerms", "AlertNotes", "QuickBooksClassName",
			"ToBeEmailed", "ToBePrinted", "IssuableStatus"};
	
	public static final String[] defaultHeaderInternational = new String[] {
		"Name", "AddressName", "AddressContact", "AddressType", "IsDefault",
		"Address", "City", "State", "Zip", "Country", "Residential",
		"Main", "Home", "Work", "Mobile", "Fax", "Email", "Pager", "Web",
		"Other", "Group", "CreditLimit", "Status", "Active", "TaxCode",
		"Salesman", "DefaultPriority", "Number", "PaymentTerms", 
		"URL", "CarrierName", "CarrierService", "ShippingTerms", "AlertNotes", "QuickBooksClassName",
		"ToBeEmailed", "ToBePrinted", "IssuableStatus"};
	
	/**
	 * Appended after the regional header only when multi-currency is enabled, so these two columns
	 * exist only in that mode.
	 */
	public static final String[] DEFAULT_ORDER_HEADER_MULTICURRENCY = new String[] {
		"CurrencyName", "CurrencyRate"};

	@Autowired
	private ContactManager contactManager;

	@Autowired
	private ObjectManager objectManager;
	
	@Autowired
	private LogicAccounting logicAccounting;
	
	@Autowired
	private LogicAddress logicAddress;
	
	@Autowired
	private LogicQbClass logicQbClass;
	
	public ObjectManager getObjectManager() {
		return objectManager;
	}
	
	public void setObjectManager(ObjectManager objectManager) {
		this.objectManager = objectManager;
	}

	public ContactManager getContactManager() {
		return contactManager;
	}

	public LogicAddress getLogicAddress() {
		return logicAddress;
	}
	
	public LogicQbClass getQbClassLogic() {
		return logicQbClass;
	}
	
	/**
	 * Passes the default file name, both descriptions and the US instruction path to the base; the
	 * two instruction-file overrides below replace that choice by region.
	 */
	public IECustomerImpl()
	{
		super(DEFAULT_FILENAME, DESCRIPTION_EXPORT, DESCRIPTION_IMPORT, INSTRUCTION_PATH);
	}

	
	@Autowired
	private IECustomerImpl self;
	
	
	/**
	 * Import and export share one instruction page, chosen by region.
	 */
	@Override
	public String getImportInstructionFile()
	{
		return getInstructionFile();
	}

	@Override		
	public String getExportInstructionFile()
	{
		return getInstructionFile();
	}
		
	@Override
	protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds)
	{
		// Both flags are unboxed straight from the args map, so both keys must be present with
		// Boolean values.
		boolean includeAllCustomers = (Boolean)args.get(KeyConst.INCLUDE_ALL_PARTS.getString());
		boolean includeInactiveCustomers = (Boolean)args.get(KeyConst.INCLUDE_INACTIVE_PARTS.getString());
			
		// The custom field list adds one CF- column per field to the header and is passed down to
		// getExportList.
		List<CustomField> fullCustomFieldList = getObjectManager().getCustomFields(RecordTypeConst.CUSTOMER.getId(), true);		//Load All Custom fields
		
		List<Customer> customerList;
		if(includeAllCustomers)
		{
			customerList = getContactManager().getCustomerList();
		}
		else
		{
			try {
				// When not exporting everything, the selected names are read from args with
				// TransportUtil; an IOException is logged and yields an empty list with no header
				// row.
				List<DefaultListItem> selectedCustomers = (ArrayList<DefaultListItem>) TransportUtil.getObject(args, KeyConst.VENDOR_LIST.getString());
				customerList = getContactManager().getCustomerListByName(selectedCustomers);
			} catch (IOException e) {
				FBLogger.error(e.getMessage(), e);
				return new ArrayList<StringRowData>();     
			}
		}
		
		// The inactive filter is applied inside getExportList, and only when all customers were
		// requested; an explicit selection exports inactive customers too.
		return getExportList(customerList, fullCustomFieldList, includeAllCustomers, includeInactiveCustomers);
	}

	@Override
	protected boolean doImport(Object data, Map args, Integer[] locationGroupIds,	boolean commitEachLine) throws FBException 
	{	
		// The header is rebuilt from the current custom fields so the CF- columns in the file line
		// up with the field definitions loaded on the next line.
		String[] defaultHeader = getDefaultHeader(getObjectManager().getCustomFields(RecordTypeConst.CUSTOMER.getId(), true));		// Get and update header to new custom fields 
		List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.CUSTOMER.getId(), true);	// Load custom field definitions 
		// COL_NAME is given as the key column, and self as the target, so each parsed row reaches
		// the transactional importRow below.
		return doImport(data, args, COL_NAME, defaultHeader, self, customFieldFpoList, commitEachLine);
	}
	
	@Override
	@FbNewTransactional
	public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException
	{
		CustomerFpo customerFpo = importRow(row, getEveModule());
		if ( customerFpo == null )
		{
			// A zero-size row comes back as null, so blank lines are skipped without an error.
			return;	// no exception so skip line if empty
		}
		// Custom field values come from the CF--prefixed columns; the id > 0 test tells IEUtil
		// whether this is an existing customer, whose current map is passed in.
		customerFpo.setCustomFieldMap(IEUtil.getCustomFields("CF-", (customerFpo.getId() > 0), customFieldFpoList, row, customerFpo.getCustomFieldMap()));
		customerFpo = getCustomerRepository().save(customerFpo);
		setCustomerGroup(customerFpo, row.get(COL_GROUP));
		// Throws when the account has no default main address, so the row fails even though the
		// customer was just saved.
		checkForMainAddress(customerFpo.getAccountId());
		logicAccounting.createCustomerChangeRecord(customerFpo.getId());
		// The cache entry is rebuilt from the saved record, including the parent's name.
		CustomerSearchImpl newData = createCustomerSearch(customerFpo);			//Create new customer in the cache
		ServerCache.addCacheObject(CacheListType.CUSTOMER, newData); 
	}

	private CustomerSearchImpl createCustomerSearch(CustomerFpo customerFpo) {
		// A parent that cannot be found gives an empty parent name, not an error.
		CustomerFpo parentFpo = getCustomerRepository().findById(customerFpo.getParentId());
		String parentName = "";
		if (parentFpo != null) {
			parentName = parentFpo.getName();
		}
		return new CustomerSearchImpl(customerFpo, parentName);
	}


	protected List<StringRowData> getExportList(List<Customer> customerList, List<CustomField> fullCustomFieldList, boolean includeAllCustomers, boolean includeInactiveCustomers)
	{
		// The header row is always the first element, even when no customer produces a row.
		List<StringRowData> exportedData = new ArrayList<StringRowData>();
        StringRowData header = new StringRowData(getDefaultHeader(fullCustomFieldList));
        exportedData.add(header);

		for (Customer customer : customerList) {
						
			//Check if inactive customers to exclude
			if(includeAllCustomers && !includeInactiveCustomers &&  !customer.getActiveFlag()) 
				continue;
			
			{			
				// Row values come from two sources: the Customer passed in and the CustomerFpo
				// loaded here by its id.
				CustomerFpo customerFpo = getCustomerRepository().findById(customer.getCustomerID());
				AccountFpo accountFpo = getAccountRepository().findById(customer.getAccount());
				int accountID = accountFpo.getId();
				// The exported name is built by LogicCustomer from the customer's name and parent
				// id, not taken as the bare name.
				String fullName = LogicCustomer.getCustomerFullName(customer.getName(), customer.getParentID());
				List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(accountID);
				// order by type number/default flag
				addressList.sort((address1, address2) -> {
					// Sorts addresses by type id, highest first, then default before non-default
					// within a type; for example type 20 comes before type 10, and a default type
					// 10 before a non-default type 10.
					int sort = Integer.compare(address2.getType().getId(), address1.getType().getId());
					if (sort != 0)
					{
						return sort;
					}
					// The arguments are reversed (address2 before address1), so true sorts ahead
					// of false.
					return Boolean.compare(address2.isDefaultFlag(), address1.isDefaultFlag());
				});
				// One output row per address; a customer with no addresses produces no rows at
				// all.
				for(AddressFpo address : addressList)
				{
					// Each row is sized to the header and given its column names so that
					// set-by-name calls land in the right cell.
					StringRowData row = new StringRowData(header.size());
					row.setColumnNames(header);
					exportName(row, fullName);
					exportAddressInformation(row, address);
					
					exportMultiCurrency(customer, row);
					
					exportCreditLimit(row, customer);
					
					exportStatus(row, customer);
					exportActive(row, customer);
					
					exportTax(row, customerFpo);
					
					exportSalesman(row, customerFpo);
					
					exportDefaultPriority(row, customerFpo);
					
					exportCustomerNumber(row, customer);
					exportPaymentTerms(row, customer);
					
					exportTaxExempt( row, customer );
					
					exportUrl( row, customer );
					
					exportCarrierName( row , customer);
					exportCarrierService( row, customer );
					exportShippingTerms( row , customer);
					exportAlertNotes( row, customer );
					
					exportQbClassName( row, customerFpo );
					
					exportCustomerGroup( row, customer );
					
					exportCustomFields(row, customer.getCustomFieldMap() );
					
					exportToBeEmailed( row, customerFpo );
					exportToBePrinted( row, customerFpo );
					
					// Issuable status is written only for a positive id; otherwise the cell keeps
					// its initial value.
					if ( customerFpo.getIssuableStatusId() > 0 ) {
						row.set(COL_ISSUEABLE_STATUS, IssuableStatusConst.getConst(customerFpo.getIssuableStatusId()).getName());
					}
					
					exportedData.add(row);
				}
			
			}
		}
		return exportedData;
	}

	/**
	 * An unset priority and the ALL constant are both left out; import rejects ALL, so an exported
	 * file re-imports without a priority error.
	 */
	private void exportDefaultPriority(StringRowData row, CustomerFpo customerFpo) {
		PriorityConst p = PriorityConst.getConstant(customerFpo.getDefaultPriorityId());
		
		if ( p != null && p != PriorityConst.ALL ) {
			row.set(COL_DEFAULT_PRIORITY, p.getName());
		}  
	}

	/**
	 * Always writes "true" or "false"; import reads it back with Boolean.parseBoolean.
	 */
	private void exportToBePrinted(StringRowData row, CustomerFpo customerFpo) {
		row.set(COL_TO_BE_PRINTED, Boolean.toString(customerFpo.isToBePrinted()));
	}

	private void exportToBeEmailed(StringRowData row, CustomerFpo customerFpo) {
		row.set(COL_TO_BE_EMAILED, Boolean.toString(customerFpo.isToBeEmailed()));
	}

	/**
	 * Writes the full class name produced by LogicQbClass from the stored class id.
	 */
	private void exportQbClassName(StringRowData row, CustomerFpo customerFpo) {
		row.set(COL_QUICK_BOOKS_CLASS_NAME, logicQbClass.getFullQbClassName(customerFpo.getQbClassId()));
	}

	void exportActive(StringRowData row, Customer customer) {
		row.set(COL_ACTIVE, Boolean.toString(customer.getActiveFlag()));
	}

	/**
	 * Joins the names of all groups linked to the account with ";", the same separator
	 * setCustomerGroup splits on during import.
	 */
	protected void exportCustomerGroup(StringRowData row, Customer customer) {

		StringBuilder customerGroupNames = new StringBuilder();

		List<AccountGroupRelationFpo> list = getAccountGroupRelationRepository().findByAccountId(customer.getAccount());
		for (AccountGroupRelationFpo acctGrpRelFPO : list) {
			// The separator is added only once something has been written, so there is no leading
			// ";" and a customer with one group gets just its name.
			if(!customerGroupNames.toString().isEmpty())
				customerGroupNames.append(";");
			customerGroupNames.append(getAccountGroupRepository().findById(acctGrpRelFPO.getGroupId()).getName());
		}
		row.set(COL_GROUP, customerGroupNames.toString());
	}
	
	private void exportCustomFields(StringRowData row, Map<Integer, JsonCustomField> customFieldMap) {
		IEUtil.exportCustomFields(row, customFieldMap);
	}

	protected void exportAlertNotes(StringRowData row, Customer customer) {
		row.set(COL_ALERT_NOTES, customer.getNote());
	}

	/**
	 * A null value becomes an empty string, so the cell is never null; the same holds for carrier
	 * service, carrier name and payment terms below.
	 */
	private void exportShippingTerms(StringRowData row,	Customer customerFPO) {
		String defaultShipTerms = customerFPO.getDefaultShipTerms();
		if(defaultShipTerms == null) defaultShipTerms = "";
		row.set(COL_SHIPPING_TERMS, defaultShipTerms);
	}

	private void exportCarrierService(StringRowData row, Customer customer) {
		String defaultCarrierService = customer.getCarrierService();
		if(defaultCarrierService == null) defaultCarrierService = "";
		row.set(COL_CARRIER_SERVICE, defaultCarrierService);
	}

	private void exportCarrierName(StringRowData row, Customer customer) {
		
		String carrierName = customer.getDefaultCarrier();
		if(carrierName == null) {
			carrierName = "";		
		}
		
		row.set(COL_CARRIER_NAME, carrierName);
	}

	private void exportUrl(StringRowData row, Customer customer) {
		row.set(COL_URL, customer.getURL());
	}

	/**
	 * Written only in the US, which is the only header that has the exemption columns.
	 */
	private void exportTaxExempt(StringRowData row, Customer customer) {
		if(PropertyUtil.isUs()){
			row.set(COL_TAX_EXEMPT, Boolean.toString(customer.getTaxExempt()));
			row.set(COL_TAX_EXEMPT_NUMBER, customer.getTaxExemptNumber());
		}
		
	}

	private void exportPaymentTerms(StringRowData row, Customer customer) {
		String paymentTerms = customer.getDefaultPaymentTerms();
		if(paymentTerms == null) paymentTerms = "";
		row.set(COL_PAYMENT_TERMS, paymentTerms);
	}

	private void exportCustomerNumber(StringRowData row, Customer customer) {
		row.set(COL_NUMBER, customer.getNumber());
	}

	private void exportSalesman(StringRowData row, CustomerFpo customerFpo) {
		String username = "";
		// The salesman's user name comes from the user cache; an unknown or unset id leaves the
		// cell empty.
		SysUserFpo sysUserFpo = CacheListType.USER.getFbData(customerFpo.getDefaultSalesmanId());
		if(sysUserFpo != null)
		{
			username = sysUserFpo.getUserName();
		}
		row.set(COL_SALESMAN, username);
	}

	private void exportTax(StringRowData row, CustomerFpo customerFpo) {
		// Writes to whichever tax column the regional header contains: TaxRate in the US, TaxCode
		// elsewhere.
		if(PropertyUtil.isUs())
		{
			row.set(COL_TAX_RATE, getTaxRate(customerFpo.getTaxRateId()));
		}
		else
		{
			row.set(COL_TAX_CODE, getTaxRate(customerFpo.getTaxRateId()));
		}
	}
	
	/**
	 * An id of zero or less means no tax and gives an empty string. Otherwise the entry is read
	 * from the tax cache. US and CA/international setups export its name; any other region exports
	 * its tax code.
	 */
	private String getTaxRate(int id) {
		if(id <= 0)
			return "";
		TaxRateSearch taxRate = CacheListType.TAX.getFbData(id);
		
		if(PropertyUtil.isUs())
		{
			return taxRate.getName();
		}
		if(PropertyUtil.isCaOrInternational())
		{
			return taxRate.getName();
		}
		
		return taxRate.getTaxCode();
	}

	private void exportStatus(StringRowData row, Customer customer) {
		row.set(COL_STATUS, customer.getStatus());
	}

	/**
	 * A missing credit limit is exported as zero in storage format, so the column is never blank.
	 */
	private void exportCreditLimit(StringRowData row, Customer customer) {
		if(customer.getCreditLimit() == null)
		{
			row.set(COL_CREDIT_LIMIT, Money.ZERO.toStringStorageValue());
		}
		else
		{
			row.set(COL_CREDIT_LIMIT, customer.getCreditLimit().toStringStorageValue());
		}
	}

	private void exportAddressInformation(StringRowData row, AddressFpo address) {
		// Fills every address column with placeholders so an address-less row still has the full
		// column set.
		if(address == null)
		{
			// no address: still export all columns
			row.set(COL_ADDRESS_NAME, "");
			row.set(COL_ADDRESS_CONTACT, "");
			row.set(COL_ADDRESS_TYPE, "50");
			row.set(COL_IS_DEFAULT, "false");
			row.set(COL_ADDRESS, "");
			row.set(COL_CITY, "");
			row.set(COL_STATE, "");
			row.set(COL_ZIP, "");
			row.set(COL_COUNTRY, "");
			row.set(COL_RESIDENTIAL, "");
			row.set(COL_MAIN, "");
			row.set(COL_HOME, "");
			row.set(COL_WORK, "");
			row.set(COL_MOBILE, "");
			row.set(COL_FAX, "");
			row.set(COL_EMAIL, "");
			row.set(COL_PAGER, "");
			row.set(COL_WEB, "");
			row.set(COL_OTHER, "");
		}
		else
		{
			row.set(COL_ADDRESS_NAME, address.getName());
			row.set(COL_ADDRESS_CONTACT, address.getAttn());
			row.set(COL_ADDRESS_TYPE, Integer.toString(address.getType().getId()));
			row.set(COL_IS_DEFAULT, Boolean.toString(address.isDefaultFlag()));
			row.set(COL_ADDRESS, address.getStreet());
			row.set(COL_CITY, address.getCity());
			row.set(COL_ZIP, address.getZip()); 
			// State is written as its code and country as its name; a missing one becomes an empty
			// cell.
			if ( address.getState() != null ) {
				row.set(COL_STATE, address.getState().getCode());		
			} else {
				row.set(COL_STATE, "");
			}
			if ( address.getCountry() != null ) {
				row.set(COL_COUNTRY, address.getCountry().getName());
			} else {
				row.set(COL_COUNTRY, "");
			}
			row.set(COL_RESIDENTIAL, Boolean.toString(address.isResidential()));
			// Each contact column takes one value of its type from the address's information list;
			// getAddressInformation prefers the default entry.
			row.set(COL_MAIN, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.MAIN));
			row.set(COL_HOME, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.HOME));
			row.set(COL_WORK, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.WORK));
			row.set(COL_MOBILE, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.MOBILE));
			row.set(COL_FAX, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.FAX));
			row.set(COL_EMAIL, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.EMAIL));
			row.set(COL_PAGER, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.PAGER));
			row.set(COL_WEB, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.WEB));
			row.set(COL_OTHER, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.OTHER));

		}
	}

	private void exportName(StringRowData row, String fullName) {
		row.set(COL_NAME, fullName);
	}

	protected void exportMultiCurrency(Customer customer, StringRowData row)
	{
		// Currency columns are filled only in multi-currency mode and only when the customer has a
		// currency; otherwise they stay at their initial value.
		if (UtilCurrency.isMultiCurrency() && customer.getCurrencyId() > 0)
		{
			row.set(COL_ORDER_CURRENCY_NAME, customer.getCurrencyName());
			row.set(COL_ORDER_CURRENCY_RATE, String.valueOf(customer.getCurrencyRate()));
		}
	}
	
	/**
	 * Builds or updates the customer from one row without saving it. The order of calls matters.
	 * The account id is set before setCustomerNumber, because the blank-number path passes it to
	 * the customer module. The carrier is resolved before the carrier service, because the service
	 * is looked up within that carrier. Any failed lookup or validation throws FBException and
	 * fails the row.
	 */
	private CustomerFpo importRow(StringRowData row, BaseModule eveModule)  throws FBException
	{
		// Are we done (if not, pretty much everything breaks)
		if (row.size() == 0)
		{
			return null;
		}

		
		// The name is trimmed and unwrapped, and a blank name fails the row.
		String customerName = CSVUtil.unwrap(row.get(COL_NAME).trim());
		if ( customerName == null || customerName.isEmpty() ) {
			throw new FBException("Customer name cannot be left blank.");
		}
		// The name is normalized with the Util helpers before the length check and the lookup, so
		// the value checked is the value stored.
		customerName = Util.removeReturnChars(Util.trimAroundColon(customerName));
		
		checkNameLength(customerName);
		
		CustomerFpo customerFpo = getCustomer(customerName, eveModule);
		
		// The AddressName column decides whether an existing account is updated or a new one is
		// created.
		AccountFpo accountFpo = getAccount(customerName, row.get(COL_ADDRESS_NAME), customerFpo, row);	//May throw exception
		customerFpo.setAccountId(accountFpo.getId());
		
		setCreditLimit(customerFpo, row);
		setStatus(customerFpo, row.get(COL_STATUS));
		
		setActive(customerFpo, row.get(COL_ACTIVE));
		
		// Both tax columns are passed; setTaxRateInfo uses the one that matches the region and
		// ignores the other.
		setTaxRateInfo(customerFpo, row.get(COL_TAX_CODE), row.get(COL_TAX_RATE), row.getBoolean(COL_TAX_EXEMPT), row.get(COL_TAX_EXEMPT_NUMBER));
		
		importMultiCurrency( row, customerFpo );
		
		setSalesman(customerFpo, row.get(COL_SALESMAN)); 
				
		// getIfExists returns null when the column is absent from the file, which
		// setDefaultPriority treats differently from a present but empty cell.
		setDefaultPriority( customerFpo, row.getIfExists( COL_DEFAULT_PRIORITY));		
		setCustomerNumber(customerFpo, row.get(COL_NUMBER));
		setPaymentTerms(customerFpo, row.get(COL_PAYMENT_TERMS));
		setURL(customerFpo, row.get(COL_URL));
		
		// Returns 0 when no carrier is given, and the service lookup on the next line then runs
		// with carrier id 0.
		int carrierId = setCarrier(customerFpo, row.get(COL_CARRIER_NAME));
		setCarrierService(customerFpo, row.get(COL_CARRIER_SERVICE), carrierId);
		setShippingTerms(customerFpo, row.get(COL_SHIPPING_TERMS));
		setAlertNotes(customerFpo, row.get(COL_ALERT_NOTES));
		setQbClassId( customerFpo, row.get(COL_QUICK_BOOKS_CLASS_NAME));		
		setToBeEmailed( customerFpo, row.get(COL_TO_BE_EMAILED));
		setToBePrinted( customerFpo, row.get(COL_TO_BE_PRINTED));
		
		// Issuable status is resolved by name only when the cell is non-empty; a blank cell leaves
		// the stored value unchanged.
		if ( !Util.isEmpty(row.get(COL_ISSUEABLE_STATUS)) ) {
			customerFpo.setIssuableStatusId(IssuableStatusConst.getConst(row.get(COL_ISSUEABLE_STATUS)).getId());
		}
		
		return customerFpo;
	}

	private void setDefaultPriority(CustomerFpo customerFpo, String P) throws FBException {
		// Three cases: absent column (null) keeps the current value, an empty cell clears it to 0,
		// and any other text must name a real priority other than ALL or the row fails.
		if ( P == null ) {
			// Field is not present. Don't change anything
			return;
		} else if ( Util.isEmpty(P) ) {
			// Field is present but empty. Clear the value.
			customerFpo.setDefaultPriorityId(0);
		} else {
			// Anything else.
			PriorityConst p = PriorityConst.getConstant(P);
			if ( p == null || p == PriorityConst.ALL ) {
				throw new FBException("Unable to find valid default priority: " + P );
			}
			customerFpo.setDefaultPriorityId(p.getId());
		}
	}

	/**
	 * parseBoolean gives true only for "true" in any case, so a blank or missing cell sets the
	 * flag to false rather than leaving it unchanged.
	 */
	private void setToBePrinted(CustomerFpo customerFpo, String toBePrintedValue) {
		customerFpo.setToBePrinted(Boolean.parseBoolean(toBePrintedValue));
	}

	private void setToBeEmailed(CustomerFpo customerFpo, String toBeEmailedValue) {
		customerFpo.setToBeEmailed(Boolean.parseBoolean(toBeEmailedValue));
	}

	/**
	 * A blank class name leaves the class unchanged. An unknown name creates and saves a new
	 * class, which is also pushed to the class module's list, so later rows in the same import
	 * find it by name.
	 */
	private void setQbClassId(CustomerFpo customerFpo, String qbClassName) {
		if (!Util.isEmpty(qbClassName)) {
			QbClassFpo qbClassFpo = getQbClassRepository().findByName(qbClassName);
			// If the QB class doesn't exists, create a new one
			if (qbClassFpo == null) {
				qbClassFpo = new QbClassFpo();
				qbClassFpo.setDefaultValues();
				qbClassFpo.setName(qbClassName);
				qbClassFpo.setDateCreated(new Date());
		      	qbClassFpo = getQbClassRepository().save(qbClassFpo);
		      	QBClassSearch search = getQbClassLogic().recordToSearch(qbClassFpo);
		      	getQbClassModule().listQbClassUpdate(search);				  
			} 
			customerFpo.setQbClassId(qbClassFpo.getId());			
		}
	}

	void setActive(CustomerFpo customerFpo, String active) {
		// Only "true" or "false" (any case) is honoured; a blank cell or any other text, such as
		// "yes", makes the customer active.
		if (!"true".equalsIgnoreCase(active) && !"false".equalsIgnoreCase(active)){
			customerFpo.setActiveFlag(true);
		} else {
			customerFpo.setActiveFlag(Boolean.parseBoolean(active));
		}
	}

	/**
	 * Returns early if multi-currency is off or the currency name is blank. An unknown currency
	 * fails the row. Switching an existing customer to a different currency is refused once it has
	 * orders. The rate is reset to zero and then replaced by the CurrencyRate cell if it holds a
	 * number; for example "1.25" stores 1.25, while an empty cell that reads as null keeps zero.
	 */
	protected void importMultiCurrency( StringRowData row, CustomerFpo customerFpo ) throws FBException
	{
		if (!UtilCurrency.isMultiCurrency() )
		{
			return;
		}
		
		String currencyName = row.get(COL_ORDER_CURRENCY_NAME);
		if (Util.isEmpty(currencyName))
		{
			return;
		}
		
		// Look up the currency
		CurrencyFpo currency = getCurrencyRepository().findByName( currencyName );
		if ( currency == null )
		{
			throw new FBException( "Unable to find currency: " + currencyName );
		}
		
		// If the currency has changed then only allow if no orders have been added
		if ( customerFpo.getCurrencyId() != currency.getId() ) 
		{
			if ( getCustomerRepository().hasOrders( customerFpo.getId() ) ) {
				throw new FBException( "Cannot change customer's currency after orders have been created: " + customerFpo.getName() + "." );
			}
		}
		
		// Store the currency on the customer
		customerFpo.setCurrencyId(currency.getId());

		// By default use 0 as conversion rate
		customerFpo.setCurrencyRate(Quantity.ZERO);

		// If there is a currency rate column then check the value and use it if it is present, otherwise leave default rate
		Double currencyRate;
		
		try
		{
			currencyRate = row.getDouble(COL_ORDER_CURRENCY_RATE);
		}
		catch (NumberFormatException nfe)
		{
			throw new FBException("Currency rate must be a numeric value: " + row.get(COL_ORDER_CURRENCY_RATE), nfe);
		}
		
		if (currencyRate != null)
		{
			// Only negative rates are rejected, so a rate of exactly 0 is accepted.
			if (currencyRate < 0)
			{
				throw new FBException("Currency rate must be a positive number.");
			}
			customerFpo.setCurrencyRate(new Quantity(currencyRate.doubleValue()));			
		}
	}

	private AccountFpo getAccount(String customerName, String addressName, CustomerFpo customerFpo, StringRowData row) throws FBException
	{
		boolean addressExists = false;
		// A non-empty AddressName means the customer's current account is updated through
		// IEUtil.updateAccountAndContact. An empty one makes IEUtil.createAccountAndAddress build
		// a new account and address from the row.
		if(Util.isEmpty(addressName))
			addressName = customerName;
		else
			addressExists = true;
		
		addressName = Util.removeReturnChars(addressName);
		
		if(addressExists)
		{
			return IEUtil.updateAccountAndContact(getEveModule(), getLogicAddress(), addressName, row, customerFpo.getAccountId());
		}

		return IEUtil.createAccountAndAddress(getEveModule(), getLogicAddress(), customerFpo, 10, row);
	}

	private void checkNameLength(String customerName) throws FBException
	{
		// Only the text after the last ":" is held to 41 characters; for example "Parent:Child"
		// checks just "Child".
		String[] names = customerName.split(":");
		if (names[names.length - 1].length() > 41){
			throw new FBException("Customer Names can not be more then 41 characters long.");
		}
		
		// A customer name equal to an existing vendor's name (vendor id above 0) is rejected.
		VendorFpo vendorFpo = getVendorRepository().findByName(customerName);
		if ((vendorFpo != null) && (vendorFpo.getId() > 0)){
			throw new FBException("Customer Names must be unique and not match any Vendor Names.");
		}
	
	}
	
	private void checkForMainAddress(Integer accountId) throws FBException {
		if(!IEUtil.checkMainDefaultExists(getAddressRepository(), accountId))
		{
			throw new FBException("Customer must have a default main office address.");
		}
		
	}

	/**
	 * An existing customer is returned as stored and keeps its values unless later columns
	 * override them. A new one gets the creation date, the importing user's name and fixed
	 * defaults for payment terms, shipping terms and status, which the row may then override.
	 */
	private CustomerFpo getCustomer(String customerName, BaseModule eveModule) throws FBException
	{
		CustomerFpo customerFpo = getCustomerRepository().findByName(customerName);
		if(customerFpo == null)
		{
			customerFpo = getCustomerRepository().createNewFPO(customerName);
			customerFpo.setDateCreated(new Date());
			customerFpo.setLastChangedUser(CacheListType.USER.getFbData(eveModule.getUserID()).getUserName());
			customerFpo.setDefaultPaymentTermsId(1);											// Default Payment Terms
			customerFpo.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());		//Default Shipping Terms
			customerFpo.setStatusId(10);                	// Default Status
		}
		return customerFpo;
	}

	protected void setCustomerGroup(CustomerFpo customerFpo, String groupNames) throws FBException
	{
		// A blank cell leaves group links unchanged. Otherwise the text is split on ";" and empty
		// pieces are skipped, so "A;;B" links A and B. An unknown group fails the row. Each link
		// is found or created and then saved, so a repeated group does not create a second link.
		// Links to groups missing from the cell are left in place.
		if(Util.isEmpty(groupNames))
			return;
		
		String[] groupArray = groupNames.split(";");
		for (String groupName : groupArray)
		{
			if (!Util.isEmpty(groupName))
			{
				AccountGroupFpo accountGroupFpo = getAccountGroupRepository().findByNameInsensitive(groupName);
				if (accountGroupFpo == null)
				{
					throw new FBException("Unknown Customer Group: " + groupName);
				}
			
				//find and update or create a new relation
				AccountGroupRelationFpo accountGroupRelationFpo = getAccountGroupRelationRepository().findByAccountAndGroupId(customerFpo.getAccountId(), accountGroupFpo.getId()); 
				if (accountGroupRelationFpo == null)
				{
					accountGroupRelationFpo = new AccountGroupRelationFpo( );
				}

				accountGroupRelationFpo.setAccountId(customerFpo.getAccountId());
				accountGroupRelationFpo.setGroupId(accountGroupFpo.getId());
			
				getAccountGroupRelationRepository().save(accountGroupRelationFpo);	
			}
		}
	}

	private void setCarrierService(CustomerFpo customerFpo, String carrierServiceName, int carrierId) throws FBException
	{		
		if(!Util.isEmpty(carrierServiceName))
		{
			// The service name is looked up within the carrier id returned by setCarrier; an
			// unknown name fails the row.
			CarrierServiceFpo carrierServiceFpo = getCarrierServiceRepository().findByName(carrierId, carrierServiceName);
			if (carrierServiceFpo == null)
			{
				throw new FBException("Unknown Carrier Service: " + carrierServiceName);
			}
			customerFpo.setCarrierServiceId(carrierServiceFpo.getId());
		}
		
	}

	private void setShippingTerms(CustomerFpo customerFpo,	String shippingTerms) throws FBException
	{
		// A blank cell keeps the current ship terms (the default for a new customer); any other
		// value must name existing ship terms.
		if(!Util.isEmpty(shippingTerms))
		{
			ShipTermFpo shipTerm = getShipTermRepository().findByName(shippingTerms);
			if(shipTerm == null)
			{
				throw new FBException("Unknown Shipping Terms: " + shippingTerms);
			}
			customerFpo.setDefaultShipTermsId(shipTerm.getId());
		}
	}

	protected void setAlertNotes(CustomerFpo customerFpo, String alertNotes) throws FBException
	{
		// A blank cell keeps the existing note; a note over 90 characters fails the row.
		if(Util.isEmpty(alertNotes))
			return;

		if(alertNotes.length() > 90)
		{
			throw new FBException("The character limit for the note is 90");
		}
		customerFpo.setNote(alertNotes);
	}

	private int setCarrier(CustomerFpo customerFpo, String carrierName)	throws FBException
	{
		// Returns the carrier id so setCarrierService can scope its lookup to it; a blank cell
		// returns 0 and keeps the current default carrier.
		if(Util.isEmpty(carrierName))
			return 0;

		CarrierFpo carrier = getCarrierRepository().findByName(carrierName);
		if (carrier == null)
		{
			throw new FBException("Unknown Carrier: " + carrierName);
		}
	
		customerFpo.setDefaultCarrierId(carrier.getId());
		return carrier.getId();
	
	}

	private void setURL(CustomerFpo customerFpo, String url) {
		// Only null leaves the URL unchanged; an empty string is stored and clears it.
		if(url != null)
			customerFpo.setUrl(url);	
		
	}

	private void setPaymentTerms(CustomerFpo customerFpo, String paymentTerms) throws FBException
	{
		// A blank cell keeps the current payment terms; any other value must match existing terms
		// by name.
		if (paymentTerms != null && !paymentTerms.isEmpty())
		{
			PaymentTermsFpo paymentTermsFpo = getPaymentTermsRepository().findByName(paymentTerms);
			if (paymentTermsFpo == null)
			{
				throw new FBException("Unknown Payment Term: " + paymentTerms);
			}
			customerFpo.setDefaultPaymentTermsId(paymentTermsFpo.getId());
		}		
	}

	private void setCustomerNumber(CustomerFpo customerFpo, String customerNumber) throws FBException {
	    if (customerNumber != null && !customerNumber.isEmpty())
	    {
	    	// The duplicate check skips the customer's own record by comparing ids, so
	    	// re-importing a customer with its own number passes.
	    	CustomerFpo dupe = getCustomerRepository().findByNumber(customerNumber);
	    	if ((dupe != null) && (customerFpo.getId() != dupe.getId()))
	    	{
	    		throw new FBException("Customer number must be unique. Customer Number: " + customerNumber);
	    	}
		      
	    	customerFpo.setNumber(customerNumber);
	    } 
	    else
	    {
	    	// no number given: let the customer module make sure the customer has a unique one
	    	getCustomerModule().ensureNumberIsUnique(customerFpo, customerFpo.getAccountId());
	    }
	}

	private void setSalesman(CustomerFpo customerFpo, String salesman) throws FBException
	{
		// An empty cell clears the salesman to 0; any other value must be an existing user name.
		if(salesman.isEmpty())
		{
			customerFpo.setDefaultSalesmanId(0);
		}
		else
		{
			SysUserFpo sysUserFpo = getSysUserRepository().findByUsername(salesman);
			if(sysUserFpo == null)
			{
				throw new FBException("Unknown Salesman: " + salesman);
			}
			
			customerFpo.setDefaultSalesmanId(sysUserFpo.getId());
		}
	}

	/**
	 * In the US, only the TaxRate column is used and it is matched by name. Elsewhere the TaxCode
	 * column is used: CA/international setups try a name match first, then all non-US regions try
	 * a code match for sales orders. A blank value sets tax rate 0 whatever the lookup returned. A
	 * non-blank value with no match fails the row. Outside the US, a match tied to another order
	 * type (type id > 0 and not SO) is rejected.
	 */
	private void setTaxRateInfo(CustomerFpo customerFpo, String taxCode, String taxRate, Boolean taxExempt, String taxExemptNumber) throws FBException
	{
	      TaxRateFpo taxRateFpo = null; 
	      String taxInfo;
	      
	      if(PropertyUtil.isUs())
	      {
	    	  //Only use TaxRate value
	    	  taxInfo = Util.removeReturnChars(taxRate);
		      taxRateFpo = getTaxRateRepository().findByName(taxInfo);
	      }
	      else
	      {
	    	  //Find value by code and type
	    	  taxInfo = Util.removeReturnChars(taxCode);
	    	  if(PropertyUtil.isCaOrInternational())
	    	  {
	    		  taxRateFpo = getTaxRateRepository().findByName(taxInfo);
	    	  }
	    	  
	    	  if (taxRateFpo == null)
	    	  {
	    		  taxRateFpo = getTaxRateRepository().findByCodeAndType(taxInfo, OrderTypeConst.SO);
	    	  }
	      }
	      
	      if ( Util.isEmpty( taxInfo ) )
	      {
	    	  customerFpo.setTaxRateId(0);
	      }
	      else
	      {
	    	  if(taxRateFpo == null)
	    	  {
	    		  throw new FBException("Unable to find Tax: " + taxInfo);
	    	  }
	    	  
	    	  if ( !PropertyUtil.isUs() && taxRateFpo.getOrderTypeId() > 0 && taxRateFpo.getOrderTypeId() != OrderTypeConst.SO.getId() )
	    	  {
	    		  throw new FBException("Invalid Tax Code. Customer requires a sales order tax code.");
	    	  }
	    	  
	    	  customerFpo.setTaxRateId(taxRateFpo.getId());
	      }
	      
	      // The exemption fields are imported only in the US. A null flag or an empty number
	      // leaves the stored value as it was.
	      if(PropertyUtil.isUs())
	      {
		      if(taxExempt != null)
		      {
		    	  customerFpo.setTaxExempt(taxExempt);
		      } 
		      if(taxExemptNumber != null && !taxExemptNumber.isEmpty()){
		    	  customerFpo.setTaxExemptNumber(taxExemptNumber);
		      }
	      }
	
	      
	}

	protected void setStatus(CustomerFpo customerFpo, String status) throws FBException
	{
		// A blank status keeps the current status; text that CustomerStatusConst does not
		// recognise fails the row.
		if(!Util.isEmpty(status))
		{
			CustomerStatusConst statusConst = CustomerStatusConst.getConstant(status);		
			if(statusConst == null)
			{
				throw new FBException("Invalid status: " + status);
			}
			customerFpo.setStatusId(statusConst.getId());
		}
	}

	protected void setCreditLimit(CustomerFpo customerFpo, StringRowData row) throws FBException {
		
		// The raw text and the parsed Money are both read, and any letter rejects the value before
		// the numeric checks.
		String creditLimit = row.get(COL_CREDIT_LIMIT);
		Money limit = row.getMoney(COL_CREDIT_LIMIT);
		Matcher m = containsAlpha.matcher(creditLimit);
		if(m.find()){
			throw new FBException("Credit limit is not numeric: " + creditLimit);
		}
		// A non-blank value is applied if it parses as a double or gives non-zero Money; it is
		// rounded, and a negative value fails the row, for example "-5". Otherwise the current
		// limit is kept, or set to zero if there is none.
		if(!Util.isEmpty(creditLimit) && ((isNumeric(creditLimit)) || (!limit.isZero()))) 
		{
			if(limit.isNegative())
			{
				throw new FBException("Credit limit cannot be negative: " + creditLimit);	
			} 
			customerFpo.setCreditLimit(limit.round());
		}
		else if (customerFpo.getCreditLimit() == null)
		{
			customerFpo.setCreditLimit(Money.ZERO);
		}
	}

	/**
	 * True exactly when Double.parseDouble accepts the text, for example "250" or "2.5e2".
	 */
	private boolean isNumeric(String value) {
		try {
			Double.parseDouble(value);
		} catch (NumberFormatException exception) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the data of the last default entry of the given type. With no default entry it
	 * returns the first entry of that type, and with none of that type it returns "". For example,
	 * a non-default "a" then a default "b" gives "b".
	 */
	private String getAddressInformation(List<AddressInformationFpo> aiList, AddressInformationTypeConst type)
	{
		String aiValue = "";
		for(AddressInformationFpo addressInfo : aiList)
		{
			if(addressInfo.getType() == type)
			{
				if(aiValue.isEmpty() || addressInfo.isDefaultFlag())
				{
					aiValue = addressInfo.getData();
				}
			}
		}

		return aiValue;
	}

	// Get Default Header with custom fields - All Import and Export Customer should use this as source of fields header
	protected String[] getDefaultHeader(List<CustomField> fullCustomFieldList)
	{
		List<String> headerList;
		
		// The regional base list comes first, then the currency columns, then one "CF-" + name
		// column per custom field. The CF- prefix matches the one IEUtil.getCustomFields reads on
		// import.
		if(PropertyUtil.isUs()){
			headerList = new ArrayList<String>(Arrays.asList(defaultHeader));
		} else {
			headerList = new ArrayList<String>(Arrays.asList(defaultHeaderInternational));
		}
		
		if (UtilCurrency.isMultiCurrency())
		{
			headerList.addAll(Arrays.asList(DEFAULT_ORDER_HEADER_MULTICURRENCY));
		}

		// A null custom field list gives the base and currency columns only.
		if (fullCustomFieldList != null) {
			for (CustomField customField : fullCustomFieldList) {
				headerList.add("CF-" + customField.getName());
			}
		}
		return headerList.toArray(new String[headerList.size()]);
	}
	
	/**
	 * The US gets the US page; every other region gets the international page.
	 */
	private String getInstructionFile()
	{
		if(PropertyUtil.isUs()){
			return INSTRUCTION_PATH;
		} else {
			return INSTRUCTION_PATH_AU;
		}
	}
	
	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		// Returns a one-row list with the header built from the current custom fields, the same
		// way import and export build it.
		List<StringRowData> headerList = new ArrayList<StringRowData>();
		headerList.add(new StringRowData(getDefaultHeader(getObjectManager().getCustomFields(RecordTypeConst.CUSTOMER.getId(), true))));
		return headerList;
	}
}
