/*
 * Drives creation of a new customer through request/response events sent via the EVE manager. The
 * constructor starts a blank customer record, an empty group list and no default address; callers
 * fill these through the setters, and then one of the finish methods saves them. Saving sends the
 * record, a one-element address list and, when present, custom fields and groups. It then replaces
 * the local record with the one the server returns and keeps that record's ID for getID. Name and
 * number uniqueness and the parent's groups are checked through separate requests.
 */
package com.peldatec.common.data.customer;

import com.peldatec.client.common.BaseEVEventHandler;
import com.peldatec.client.common.EVEManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.dortevia.factory.FactoryAccounts;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.jdc.components.DefaultListItem;
import com.jdc.components.ListItem;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.JOptionPane;

public class NewCustomerManager extends BaseEVEventHandler implements MesgConst {

	private EVEManager eveManager = null;

	private CustomerRecord customerRecord = null;

	private ArrayList<ListItem> groups = null; // groups of which the customer
												// is a member.

	private Address defaultAddress = null;

	private ArrayList customFields = null;

	public NewCustomerManager(final EVEManager eveManager) {
		this.eveManager = eveManager;
		resetData();
	}

	public EVEManager getEveManager() {
		return eveManager;
	}

	/**
	 * Saves, then asks the Customer module's Edit handler to load the customer with whatever ID
	 * the save returned.
	 */
	public void onFinishInCustomer() {
		id = saveCustomer();
		try {
			// customerRecord was updated in saveCustomer()
			EVEvent event = eveManager.createRequest("Customer",
					"getCustomerDetails");
			event.getSource().setModule("Customer");
			event.getSource().setHandler("Edit");
			event.add("customer ID", id);
			eveManager.sendAndWait(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onFinishInSO() {
		id = saveCustomer();
	}

	/**
	 * Result of the last save: the server's customer ID, or 0 after a failed save or before any
	 * save.
	 */
	private int id = 0;

	public void onFinish() {
		id = saveCustomer();
	}

	/**
	 * 
	 * @return customerRecord.getID() if save is successful, 0 if unsuccessful.
	 */
	public int getID() {
		return id;
	}

	private int saveCustomer() {
		EVEvent event = eveManager.createRequest("Customer", "updateCustomer");
		try {
			// The creation date and last-changed user are stamped on every save attempt, so a
			// second save sends a new date.
			customerRecord.setDateCreated(new Date());
			customerRecord.setLastChangedUser(eveManager.getUserCredentials().getUsername());
			event.addObject("customer", customerRecord.getCore());
			ArrayList<Address> ar= new ArrayList<Address>();
			// getDefaultAddress builds a main-office default address on first use, so this list
			// always holds exactly one address.
			ar.add(getDefaultAddress());
			event.addObject(KeyConst.ADDRESS,ar);
			if(customFields!=null && customFields.size()>0){
				event.addObject(KeyConst.CUSTOM_FIELDS,customFields);
			}
			if (groups.size() != 0) {
				event.addObject("account groups", groups);
			}
			EVEvent temp = eveManager.sendAndWait(event);
			// Message type 201 marks a server-side error. Any other type is treated as success and
			// must carry a "customer" record core.
			if (temp.getMessageType() == 201) {
				JOptionPane.showMessageDialog(null, "Error saving this Customer.",
						"Error in Save",
						JOptionPane.ERROR_MESSAGE);
				return 0;
			} else {
				customerRecord = new CustomerRecord((RecordCore)temp.getObject("customer"));
				return customerRecord.getID();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public void isNameUnique(String customerName, String customerNumber, int parentID)
			throws Exception {
		EVEvent event = eveManager.createRequest("Customer", "customerExists");
		event.add("name", customerName);
		event.add("customerNumber", customerNumber);
		event.add("customerParent", parentID);
		EVEvent temp = eveManager.sendAndWait(event);
		// Both flags must be present to judge uniqueness. If either is missing, only a dialog is
		// shown, nothing is thrown, and the job-depth check below still runs.
		if (temp.contains("nameIsUnique") && temp.contains("numberIsUnique")) {
			if (temp.getBoolean("nameIsUnique") == false) {
				throw new Exception(
						"Customer names must be unique and not match any Vendor names.");
			} else if (temp.getBoolean("numberIsUnique") == false) {
				throw new Exception("Customer number is not unique.");
			}
		} else {
			JOptionPane.showMessageDialog(null, "Error checking customer name.",
					"Communication Error",
					JOptionPane.ERROR_MESSAGE);
		}
		// The depth flag is optional in the reply; when it is absent, no limit is enforced here.
		if(temp.contains("jobDepthUnderLimit") && !temp.getBoolean("jobDepthUnderLimit")){
			throw new Exception("Customer Job cannot have more than 4 parent Customers.");
		}
	}

	public CustomerRecord getCustomer() {
		return customerRecord;
	}

	public Address getDefaultAddress() {
		if (defaultAddress == null) {
			defaultAddress = FactoryAccounts.createAddress();
			defaultAddress.setType(AddressTypeConst.MAIN_OFFICE);
			defaultAddress.setDefaultFlag(true);
		}
		return defaultAddress;
	}

	public void setDefaultAddress(Address newDefault) {
		defaultAddress = newDefault;
	}

	public void setCustomFields(ArrayList customFields) {
		this.customFields = customFields;
	}

	public ArrayList getGroups() {
		return groups;
	}

	/**
	 * Adds the parent customer's groups that are not already in the list.
	 * 
	 * @throws Exception
	 */
	public void getParentGroups() throws Exception {

		// If the parent exists then fetch the list of groups.
		if (customerRecord.getParentID() > 0) {
			EVEvent event = eveManager.createRequest("Customer", "getCustomerDetails");
			event.add("customer ID", customerRecord.getParentID());
			EVEvent response = eveManager.sendAndWait(event);

			if (response.isMessageException()) {
				throw new Exception(
						"Could not retrieve the Parent Customers groups.");
			} else {
				ArrayList<DefaultListItem> parentGroups = (ArrayList<DefaultListItem>) response
						.getObject("account groups");
				// Membership is tested with contains, that is equals on the list items, so groups
				// already present are not added twice. For example, existing [A, B] merged with
				// parent [B, C] gives [A, B, C].
				for (DefaultListItem group : parentGroups) {
					if (!groups.contains(group)) {
						groups.add(group);
					}
				}
			}
		}
	}

	public void clearNumbers() {
		// Replaces the default address's information list with an empty one, creating the default
		// address first if none exists yet.
		getDefaultAddress().setAddressInformationList(new ArrayList<>());
	}

	private void resetData() {
		customerRecord = new CustomerRecord();

		groups = new ArrayList<ListItem>();

		// Clearing to null lets getDefaultAddress build a fresh main-office default on its next
		// call.
		defaultAddress = null;
	}

	public void setGroups(ArrayList<ListItem> memberItems) {
		groups = memberItems;
	}

}
