/*
 * Converts customers into CSV rows laid out as Pipeline accounts. doExport gathers either every
 * customer with addresses or the customers in a passed selection, loading each selected one's
 * addresses, then getExportList writes a header row followed by one row per customer with a
 * default main office address. Each row takes the name and contact data from that main address,
 * and its ship-to and bill-to columns from the default shipping and billing addresses, falling
 * back to the main address. The set helpers fill single columns and leave a cell unset on null
 * input.
 */
package com.dortevia.importexport.impl.pipeline;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.TransportUtil;
import com.peldatec.eve.modules.logic.ContactManager;
import com.peldatec.util.KeyConst;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fbo.Customer;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.DefaultListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@FishbowlExport(name = "ExportPipelineAccounts")
public class IEPipelineAccountImpl extends IEBaseImpl {

	/**
	 * The column titles are both the header text and the keys passed to row.set, so renaming one
	 * changes the CSV header and every lookup of that column together.
	 */
	public static final String COL_ACCOUNT_NAME = "Account Name";
	public static final String COL_FIRST_NAME = "First Name";
	public static final String COL_LAST_NAME = "Last Name";
	public static final String COL_EMAIL = "Email";
	public static final String COL_PHONE = "Phone";
	public static final String COL_ASSIGNED_TO = "Assigned to";
	public static final String COL_ACTIVE = "Active";
	public static final String COL_ALERT = "Alert";
	public static final String COL_URL = "Url";
	public static final String COL_NOTE = "Note";
	public static final String COL_SHIP_TO_STREET_1 = "Ship to Street1";
	public static final String COL_SHIP_TO_STREET_2 = "Ship to Street2";
	public static final String COL_SHIP_TO_CITY = "Ship to City";
	public static final String COL_SHIP_TO_STATE = "Ship to State";
	public static final String COL_SHIP_TO_POSTAL_CODE = "Ship to Postal Code";
	public static final String COL_SHIP_TO_COUNTRY = "Ship to Country";
	public static final String COL_BILL_TO_STREET1 = "Bill to Street1";
	public static final String COL_BILL_TO_STREET2 = "Bill to Street2";
	public static final String COL_BILL_TO_CITY = "Bill to City";
	public static final String COL_BILL_TO_STATE = "Bill to State";
	public static final String COL_BILL_TO_POSTAL_CODE = "Bill to Postal Code";
	public static final String COL_BILL_TO_COUNTRY = "Bill to Country";

	/**
	 * Column order of the written CSV; getExportList and getDefaultHeader both build their header
	 * from this array, so data rows and header share one layout.
	 */
	public static final String[] defaultHeader = new String[] { COL_ACCOUNT_NAME, COL_FIRST_NAME,
			COL_LAST_NAME, COL_EMAIL, COL_PHONE, COL_URL, COL_ASSIGNED_TO, COL_ACTIVE, COL_ALERT,
			COL_NOTE, COL_SHIP_TO_STREET_1, COL_SHIP_TO_STREET_2, COL_SHIP_TO_CITY,
			COL_SHIP_TO_STATE, COL_SHIP_TO_POSTAL_CODE, COL_SHIP_TO_COUNTRY, COL_BILL_TO_STREET1,
			COL_BILL_TO_STREET2, COL_BILL_TO_CITY, COL_BILL_TO_STATE, COL_BILL_TO_POSTAL_CODE,
			COL_BILL_TO_COUNTRY };

	private static final Logger LOGGER = FBLogger.getLogger(IEPipelineAccountImpl.class);
	
	/**
	 * Injected by Spring; doExport reaches it only through getContactManager for its customer
	 * lookups.
	 */
	@Autowired
	private ContactManager contactManager;

	/**
	 * Export-only setup: default file name, export description, an empty import description and
	 * the instruction page.
	 */
	public IEPipelineAccountImpl() {
		super("PipelineAccounts.csv",
				"Export Fishbowl Inventory customers as Fishbowl Pipeline accounts.", "",
				"/importexport/pipeline/importPipelineAccounts.html");
	}

	public ContactManager getContactManager() {
		return contactManager;
	}

	/**
	 * The flag stored under the INCLUDE_ALL_PARTS key chooses between all customers with addresses
	 * and the items of the VENDOR_LIST selection; if loading fails, the failure is logged and the
	 * customers gathered so far are still exported.
	 */
	@Override
	protected List<StringRowData> doExport(Map args, Integer[] locGrpIDs) {
		
		List<Customer> customerList = new ArrayList<Customer>();
		boolean includeAllCustomers = (Boolean) args.get(KeyConst.INCLUDE_ALL_PARTS.getString());
		try {
			if (includeAllCustomers) {
				customerList = getContactManager().getCustomersWithAddress();
			}
			else {
				// Each selected item carries a customer ID; the customer is loaded, and its
				// addresses are fetched by account and attached, so getExportList can read them
				// through getAddresses.
				List filteredCustomers = (ArrayList) TransportUtil.getObject(args,
						KeyConst.VENDOR_LIST.getString());
				for (Object c : filteredCustomers) {
					DefaultListItem defaultListItem = (DefaultListItem) c;
					Customer customer = getContactManager().getCustomerById(
							defaultListItem.getID());
					List<Address> addList = getAddressRepository().findAllByAccountId(customer.getAccount());
					customer.setAddresses((ArrayList<Address>) addList);
					customerList.add(customer);
				}
			}
		}
		catch (IOException | FbiException e) {
			// Not rethrown, so a load failure yields a partial or header-only export rather than
			// an error.
			LOGGER.log(Level.ERROR, e.getMessage(), e);
		}

		return getExportList(customerList);
	}

	/**
	 * Always starts with the header row, so an empty customer list gives one row; each data row is
	 * sized and keyed by that header's column names.
	 */
	private List<StringRowData> getExportList(List<Customer> customerList) {
		List<StringRowData> exportedData = new ArrayList<StringRowData>();
		StringRowData header = new StringRowData(defaultHeader);
		exportedData.add(header);
		for (Customer customer : customerList) {
			StringRowData row = new StringRowData(header.size());
			row.setColumnNames(header);

			row.set(COL_ACCOUNT_NAME, customer.getName());
			Address main = null;
			Address shipTo = null;
			Address billTo = null;
			Boolean foundMain = Boolean.FALSE;
			Boolean foundShipTo = Boolean.FALSE;
			Boolean foundBillTo = Boolean.FALSE;

			// Only default-flagged addresses count; a later default of the same type replaces an
			// earlier one, and the loop stops early once all three types are found.
			for (Address address : customer.getAddresses()) {
				if (address.getType() == AddressTypeConst.MAIN_OFFICE && address.isDefaultFlag()) {
					main = address;
					foundMain = Boolean.TRUE;
				}
				else if (address.getType() == AddressTypeConst.SHIPPING && address.isDefaultFlag()) {
					shipTo = address;
					foundShipTo = Boolean.TRUE;
				}
				else if (address.getType() == AddressTypeConst.BILLING && address.isDefaultFlag()) {
					billTo = address;
					foundBillTo = Boolean.TRUE;
				}
				if (foundMain && foundShipTo && foundBillTo)
					break;
			}
			// Accounts without a default main office address are skipped
			if (main != null) {
				setName(row, main);
				// The active flag is turned into its string form by concatenation.
				row.set(COL_ACTIVE, customer.getActiveFlag() + "");
				// The customer note goes to Alert, while the Note column gets a fixed text.
				row.set(COL_ALERT, customer.getNote());
				row.set(COL_NOTE, "Imported from Fishbowl Inventory");
				row.set(COL_ASSIGNED_TO, customer.getDefaultSalesperson());

				String email = "";
				String phone = "";
				String url = "";
				// Contact data comes from the main address only; a later entry of a type
				// overwrites an earlier one, the scan stops once all three are non-empty, and a
				// missing type leaves an empty string.
				for (AddressInformation info : main.getAddressInformationList()) {
					if (info.getType() == AddressInformationTypeConst.EMAIL) {
						email = info.getData();
					}
					else if (info.getType() == AddressInformationTypeConst.MAIN) {
						phone = info.getData();
					}
					else if (info.getType() == AddressInformationTypeConst.WEB) {
						url = info.getData();
					}
					if (!email.isEmpty() && !phone.isEmpty() && !url.isEmpty()) {
						break;
					}
				}
				row.set(COL_EMAIL, email);
				row.set(COL_PHONE, phone);
				row.set(COL_URL, url);

				// Set address info
				if (shipTo == null)
					shipTo = main;
				// With no default shipping address the main address fills the ship-to columns; a
				// null or empty street leaves the whole ship-to block blank.
				String street = shipTo.getStreet();

				if (street != null && !street.isEmpty()) {
					setStreet(row, street, true);
					row.set(COL_SHIP_TO_CITY, shipTo.getCity());

					State state = shipTo.getState();
					setState(row, state, COL_SHIP_TO_STATE);

					row.set(COL_SHIP_TO_POSTAL_CODE, shipTo.getZip());

					Country country = shipTo.getCountry();
					setCountry(row, country, COL_SHIP_TO_COUNTRY);
				}

				// Same fallback for billing: the main address stands in, and a blank street leaves
				// every bill-to column empty.
				if (billTo == null)
					billTo = main;
				street = billTo.getStreet();

				if (street != null && !street.isEmpty()) {
					setStreet(row, street, false);
					row.set(COL_BILL_TO_CITY, billTo.getCity());

					State state = billTo.getState();
					setState(row, state, COL_BILL_TO_STATE);

					row.set(COL_BILL_TO_POSTAL_CODE, billTo.getZip());

					Country country = billTo.getCountry();
					setCountry(row, country, COL_BILL_TO_COUNTRY);
				}
				exportedData.add(row);
			}
		}
		return exportedData;
	}

	/**
	 * Splits at the last newline: "12 Main St\nSuite 4\nFloor 2" gives Street1 "12 Main St Suite
	 * 4", with earlier newlines turned into spaces, and Street2 "Floor 2"; a single-line street
	 * goes whole into Street1.
	 */
	protected void setStreet(StringRowData row, String street, boolean shipTo) {
		if (street == null) {
			return;
		}
		String column1, column2;
		if (shipTo) {
			column1 = COL_SHIP_TO_STREET_1;
			column2 = COL_SHIP_TO_STREET_2;
		}
		else {
			column1 = COL_BILL_TO_STREET1;
			column2 = COL_BILL_TO_STREET2;
		}
		if (street.contains("\n")) {
			String street1 = street.substring(0, street.lastIndexOf("\n"));
			street1 = street1.replaceAll("\n", " ");
			String street2 = street.substring(street.lastIndexOf("\n") + 1);
			row.set(column1, street1);
			row.set(column2, street2);
		}
		else {
			row.set(column1, street);
		}
	}

	/**
	 * Splits the attention name at its last space: "Mary Ann Smith" gives First Name "Mary Ann"
	 * and Last Name "Smith"; a name without a space fills only First Name, and a null or empty one
	 * sets neither.
	 */
	protected void setName(StringRowData row, Address address) {
		String name = address.getAttn();
		if (name != null && !name.isEmpty()) {
			if (name.contains(" ")) {
				String firstName = name.substring(0, name.lastIndexOf(" "));
				row.set(COL_FIRST_NAME, firstName);
				String lastName = name.substring(name.lastIndexOf(" ") + 1);
				row.set(COL_LAST_NAME, lastName);
			}
			else {
				row.set(COL_FIRST_NAME, name);
			}
		}
	}

	/**
	 * A null state leaves the column unset rather than writing an empty value.
	 */
	protected void setState(StringRowData row, State state, String column) {
		if (state != null) {
			row.set(column, state.getName());
		}
	}

	protected void setCountry(StringRowData row, Country country, String column) {
		if (country != null) {
			row.set(column, country.getName());
		}
	}

	/**
	 * Returns false without reading the data.
	 */
	@Override
	protected boolean doImport(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine)
			throws FBException {
		return false;
	}

	/**
	 * isImport is ignored; both directions get the same single header row.
	 */
	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		List<StringRowData> headerList = new ArrayList<StringRowData>();
		headerList.add(new StringRowData(defaultHeader));
		return headerList;
	}

}
