/*
 * Loads customers and vendors from repositories, converts each record into its API object through
 * DataManager, and saves changed customers and vendors back. Customer lookups also load the
 * account's addresses by account ID and attach them, and lookups that find nothing throw
 * FbiException with a not-found message. Saving a customer first requires a default main-office
 * address, then updates the customer record and saves each address under its account ID. Saving a
 * vendor copies its fields onto a new or loaded record in saveVendorLogic, which also applies
 * currency data through setVendorCurrency when multiple currencies are on, and LogicVendor then
 * writes the record. Both save paths run checkAddress first, which fills in country and state
 * records that have no ID.
 */
package com.peldatec.eve.modules.logic;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.converters.customer.CustomerConverter;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.purchasing.LogicVendor;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.Vendor;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.accounts.VendorStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jdc.components.DefaultListItem;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ContactManager extends ImplController {

	@Autowired
	private LogicAddress logicAddress;

	@Autowired
	private LogicCustomer logicCustomer;

	@Autowired
	private LogicVendor logicVendor;

	@Autowired
	private LogicCustomField logicCustomField;

	@Autowired
	private DataManager dataManager;

	@Autowired
	private CustomerConverter customerConverter;

	public LogicAddress getLogicAddress() {
		return logicAddress;
	}

	public void setLogicAddress(LogicAddress logicAddress) {
		this.logicAddress = logicAddress;
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	public void setDataManager(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	public CustomerConverter getCustomerConverter() {
		return customerConverter;
	}

	/**
	 * The same string is tried first as a name and then as a number: for "1001", a customer named
	 * "1001" wins, and the number lookup runs only when no customer has that name.
	 */
	public Customer getCustomerByNameOrNumber(String customerName) throws FbiException {
		CustomerFpo customerFpo = getCustomerRepository().findByName(customerName);
		if (customerFpo == null) {
			customerFpo = getCustomerRepository().findByNumber(customerName);
			if (customerFpo == null){
				throw new FbiException(FbiMessage.CUSTOMER_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.CUSTOMER_NOT_FOUND, customerName));
			}
		}

		Customer customer = getDataManager().getCustomer(customerFpo);
		List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(customerFpo.getAccountId());
		// setAddresses takes an ArrayList, so the repository's List is cast, and any other List
		// implementation would throw ClassCastException here.
		customer.setAddresses((ArrayList) addressList);
		return customer;
	}

	/**
	 * Unlike getCustomerByNameOrNumber, this method never falls back to the customer number.
	 */
	public Customer getCustomerByName(String customerName) throws FbiException {
		CustomerFpo customerFpo = getCustomerRepository().findByName(customerName);

		if (customerFpo != null) {
			Customer customer = getDataManager().getCustomer(customerFpo);
			List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(customerFpo.getAccountId());
			customer.setAddresses((ArrayList) addressList);
			return customer;
		}

		throw new FbiException(FbiMessage.CUSTOMER_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.CUSTOMER_NOT_FOUND, customerName));
	}
	
	public Customer getCustomerById(int customerID) throws FbiException{
		CustomerFpo customerFpo = getCustomerRepository().findById(customerID);
		if(customerFpo != null){
			Customer customer = getDataManager().getCustomer(customerFpo);
			List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(customerFpo.getAccountId());
			customer.setAddresses((ArrayList) addressList);
			return customer;
		}
		// The not-found message is formatted with the numeric ID instead of a name.
		throw new FbiException(FbiMessage.CUSTOMER_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.CUSTOMER_NOT_FOUND, customerID));
	}

	/**
	 * Vendor lookups query no addresses here; only the DataManager conversion builds the result.
	 */
	public Vendor getVendor(String vendorName) throws FbiException {
		// Retrieving the object from the DB.
		VendorFpo vendorFpo = getVendorRepository().findByName(vendorName);
		if(vendorFpo != null) {
			return getDataManager().getVendor(vendorFpo);
		}
		throw new FbiException(FbiMessage.VENDOR_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.VENDOR_NOT_FOUND, vendorName));
	}

	public Vendor getVendor(int vendorID) throws FbiException {

		// Retrieving the object from the DB.
		VendorFpo vendorFpo = getVendorRepository().findById(vendorID);
		if(vendorFpo != null) {
			return getDataManager().getVendor(vendorFpo);
		}
		throw new FbiException(FbiMessage.VENDOR_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.VENDOR_NOT_FOUND, vendorID));
	}

	/**
	 * Method to get all of the vendors.
	 *
	 * @return ArrayList<Vendor> - The ArrayList of all of the vendors.
	 * @see Vendor
	 * @see VendorFpo
	 */
	public ArrayList<Vendor> getVendorList() {
		// Each vendor record is fully converted, so getVendorNameList pays for a full conversion
		// of every vendor just to read its name.
		ArrayList<Vendor> vendors = new ArrayList<Vendor>();

		for (VendorFpo vendorFpo : getVendorRepository().findAll()) {
			Vendor vendor = getDataManager().getVendor(vendorFpo);
			vendors.add(vendor);
		}

		return vendors;
	}

	/**
	 * Method that returns a list of all the names for all the
	 * vendors.
	 *
	 * @return ArrayList<String> - The ArrayList of the names for all
	 * of the vendors.
	 * @see Vendor
	 */
	public ArrayList<String> getVendorNameList() {
		ArrayList<String> vendList = new ArrayList<String>();

		List<Vendor> vendors = getVendorList();

		// Go through the list of vendors and add each vendor name to
		// the list.
		for (Vendor vendor : vendors) {
			vendList.add(vendor.getName());
		}

		return vendList;
	}


	public List<Customer> getCustomerList() {

		ArrayList<Customer> customers = new ArrayList<Customer>();

		// Results keep the order getAllOrderByJobDepth returns.
		for (CustomerFpo fpo : getCustomerRepository().getAllOrderByJobDepth()) {
			Customer customer = getDataManager().getCustomer(fpo);
			customers.add(customer);
		}
		return customers;
	}


	/**
	 * Items are matched by getID, not by their names, and the output follows the order of the
	 * input list, one customer per item, duplicates included.
	 */
	public List<Customer> getCustomerListByName(List<DefaultListItem> customers) {

		List<Customer> customerList = new ArrayList<>();

		for (DefaultListItem customerName : customers) {
			CustomerFpo customerFpo = getCustomerRepository().findById(customerName.getID());
			Customer customer = getDataManager().getCustomer(customerFpo);
			customerList.add(customer);
		}
		return customerList;
	}

	/**
	 * Method to save the customer from the Customer object.
	 * NOTE: This method adds and updates a list of addresses.
	 * If a client want's to delete an address, they will have to
	 * setActiveFlag(false); and pass the list through to saveCustomer
	 * NOTE: An exception will be thrown if 1.) no address exists
	 * 2.) There is no 'default' address
	 *
	 * @param customer - The customer that is being saved.
	 * @return Customer - The saved Customer Object
	 * @throws FbiException
	 * @see CustomerFpo
	 * @see Customer
	 * @see CustomerConverter
	 */
	@FbNewTransactional
	public Customer saveCustomer(Customer customer) throws FbiException {
		// This check runs before anything is written, so an empty address list, or one with no
		// default main-office address, fails with no changes made.
		if (!checkForDefaultAddress(customer.getAddresses())) {
			throw new FbiException(FbiMessage.CUSTOMER_INVALID,
			                UtilFbiMessage.formatMessage(FbiMessage.CUSTOMER_NEEDS_ADDRESS,
			                customer.getName()));
		}
		try {
			// The customer record is updated first so that its account ID exists before any
			// address is saved against it.
			CustomerFpo customerFpo = getCustomerConverter().toFPO(customer);
			customerFpo = logicCustomer.updateCustomer(customerFpo);
			ArrayList<AddressFpo> addressList = customer.getAddresses();
			for (AddressFpo address : addressList) {
				// checkAddress may replace the country or state on the caller's AddressFpo objects
				// before they are saved.
				checkAddress(address);
				this.getLogicAddress().saveAddress(address, customerFpo.getAccountId());
			}
			return getDataManager().getCustomer(customerFpo);
		} catch (ExceptionMainFree | FBException e) {
			// Both checked failure types are reported under CUSTOMER_INVALID with the original
			// cause kept.
			throw new FbiException(FbiMessage.CUSTOMER_INVALID, e.getMessage(), e);
		}
	}

	/**
	 * Method to build the Vendor database record from the Vendor Object.
	 * NOTE: This method does not save the record or the addresses
	 * associated with the parameter; it only validates the addresses.
	 *
	 * @param vend The vendor that is being saved.
	 * @return VendorFpo - The vendor database record filled from the
	 * parameter.
	 * @throws FbiException
	 * @see VendorFpo
	 * @see Vendor
	 */
	protected VendorFpo saveVendorLogic(Vendor vend) throws FbiException {

		// Ensure the vendor name is valid.
		vend.setName(Util.trimString(vend.getName(), 41));

		// The vendor object to save.
		VendorFpo vendRecord;

		// Determine if it's an update or a brand new object.
		if (vend.getID() > -1) {
			// An ID of 0 or more means an existing vendor: its stored record is loaded and
			// overwritten field by field, while -1 or lower starts a new record.
			vendRecord = getVendorRepository().findById(vend.getID());
		} else {
			vendRecord = new VendorFpo();
		}

		// Store the vendor's account ID.
		vendRecord.setAccountId(vend.getAccountID());

		// Store the active flag.
		vendRecord.setActiveFlag(vend.isActive());

		// Store the credit limit.
		vendRecord.setCreditLimit(vend.getCreditLimit());

		// The creation and modification dates are copied from the Vendor as given; none are
		// generated here.
		vendRecord.setDateEntered(vend.getDateCreated());
		vendRecord.setDateLastModified(vend.getDateModifed());

		// Get the payment term ID associated with the name.
		vendRecord.setDefaultPaymentTermsId(getPaymentTermsRepository().findByName(
		                vend.getDefaultPaymentTerms()).getId());

		// Get the vendor's ship terms id.
		vendRecord.setDefaultShipTermsId(getShipTermRepository().findByName(vend.getDefaultShipTerms()).getId());

		// Store the vendor's last change user.
		vendRecord.setLastChangedUser(vend.getLastChangeUser());

		// Set the Vendor Name.
		vendRecord.setName(vend.getName());

		// Store the vendor note.
		vendRecord.setNote(vend.getNote());

		// Store the multicurrency data.
		if (UtilCurrency.isMultiCurrency()) {
			// When multiple currencies are off, the record's currency fields are left as they were
			// loaded or created.
			setVendorCurrency(vend, vendRecord);
		}

		// The status is stored by looking up the Vendor's status through VendorStatusConst and
		// taking its constant's ID.
		vendRecord.setStatusId(VendorStatusConst.getConstant(vend.getStatus()).getID());

		// The default carrier is copied as given, with no lookup.
		vendRecord.setDefaultCarrierId(vend.getDefaultCarrier());

		// Verify all of the addresses.
		ArrayList<AddressFpo> addressList = vend.getAddresses();

		// Checking here fixes up country and state on the Vendor's own address objects, so
		// saveVendor later passes those same updated addresses to LogicVendor.
		for (AddressFpo address : addressList) {
			// Validate the address as we go.
			checkAddress(address);
		}

		// Return the vendor record.
		return vendRecord;
	}

	/**
	 * Verifies the given Currency object, and handles unotification
	 * of the end user if the Currency could not be found, or is
	 * invalid. This is used to set the currency data for a given
	 * Vendor
	 *
	 * @param vendor     The Vendor Object
	 * @param vendorRecord The corresponding Vendor database record.
	 * @throws FbiException
	 * @see Vendor
	 */
	@SuppressWarnings("ConstantConditions")
	protected void setVendorCurrency(Vendor vendor, VendorFpo vendorRecord) throws FbiException {
		// The lookup runs even when the name is null; the null cases are sorted out by the flags
		// below.
		CurrencyFpo currency = getCurrency(vendor.getCurrencyName());

		// The exchange rate can be null, if no name is set for it.
		boolean emptyPassedInRate = vendor.getCurrencyRate() == null;

		// A currency name that is present but unknown is an error, while a missing name may fall
		// back to the record's current currency.
		boolean noCurrencySet = vendor.getCurrencyName() == null;

		// Rate is considered invalid if it's null, or negative.
		boolean rateInvalid = emptyPassedInRate || (vendor.getCurrencyRate() < 0);

		// If both data pieces are not set, we just won't ever
		// enter the currency data.
		if (emptyPassedInRate && noCurrencySet) {
			// With neither a name nor a rate supplied, the record keeps whatever currency and rate
			// it already has.
			return;
		}

		// Tell the user it is not a valid currency.
		if ((currency == null) && !noCurrencySet) {
			// For example, a name that matches no currency throws here, whatever rate was passed.
			throw new FbiException(FbiMessage.GENERAL, "The currency could not be found: "
			                + vendor.getCurrencyName());
		}

		// If this is an existing object, the currency may be inactive.
		boolean updatingExisting = (currency != null)
		                && (vendorRecord.getCurrencyId() == currency.getId());

		// Only a null name reaches this branch with no currency: a record that already has a
		// currency (ID above 0) keeps it and counts as an update, and a new record is rejected.
		if (currency == null) {
			if(vendorRecord.getCurrencyId() > 0){
				currency = getCurrencyById(vendorRecord.getCurrencyId());
				updatingExisting = true;
			}else{
				// Tell the user it is not a valid currency.
				throw new FbiException(FbiMessage.GENERAL, "A valid currency name is required");
			}
		}

		// Validate that the currency is active.
		if (!currency.isActiveFlag() && !updatingExisting) {
			// Tell the user it is not an active currency.
			throw new FbiException(FbiMessage.GENERAL,
			                "The selected currency is not active."
			                                + vendor.getCurrencyName());
		}

		// Store the currency.
		vendorRecord.setCurrencyId(currency.getId());

		// An invalid exchange rate is stored as 0.
		if (rateInvalid) {
			// A null or negative rate is stored as 0.0; for example, a rate of -1.5 saves as 0.0,
			// while 1.25 is stored unchanged.
			vendorRecord.setCurrencyRate(0.0);
		} else {
			vendorRecord.setCurrencyRate(vendor.getCurrencyRate());
		}

	}

	protected CurrencyFpo getCurrency(String currencyName) {
		return getCurrencyRepository().findByName(currencyName);
	}
	
	protected CurrencyFpo getCurrencyById(int currencyId){
		return getCurrencyRepository().findById(currencyId);
	}


	/**
	 * saveVendorLogic only builds the record, and LogicVendor writes it with the vendor's
	 * addresses and an empty list as the third argument.
	 */
	@FbNewTransactional
	public Vendor saveVendor(Vendor vend) throws FbiException {
		try {
			VendorFpo vendRecord = saveVendorLogic(vend);
			logicVendor.updateVendor(vendRecord, vend.getAddresses(), new ArrayList<>());
			return getDataManager().getVendor(vendRecord);
		} catch (FBException e) {
			throw new FbiException(FbiMessage.GENERAL, e.getMessage(), e);
		}
	}

	/**
	 * Method that determines if a default address exists for the
	 * AddressList. Will return false if no Main Office address is
	 * set as default.
	 *
	 * @param addressList - the Address List that is being checked
	 *                    for a default address.
	 * @return True if an address of AddressType Type: MAIN_OFFICE
	 * is set as default. Otherwise return false.
	 * @see AddressFpo
	 * @see AddressTypeConst
	 */
	public Boolean checkForDefaultAddress(List<AddressFpo> addressList) {
		// The first address that is both a main office and flagged default ends the search; a main
		// office without the flag, or a default address of another type, does not count.
		for (AddressFpo address : addressList) {

			if (address.getType() == AddressTypeConst.MAIN_OFFICE && address.isDefaultFlag()) {
				return Boolean.TRUE;
			}
		}
		return false;
	}

	/**
	 * A country or state with ID 0 is treated as unresolved and replaced by the repository match
	 * for its name or code; null values and those with a nonzero ID are left alone.
	 */
	protected void checkAddress(AddressFpo address) {

		CountryFpo country = address.getCountry();

		if (country != null && country.getId() == 0) {

			country = getCountryRepository().findByName(country.getName());

			address.setCountry(country);
		}

		StateFpo state = address.getState();

		if (state != null && state.getId() == 0) {

			state = getStateRepository().findByCode(state.getCode());

			address.setState(state);
		}
	}

}
