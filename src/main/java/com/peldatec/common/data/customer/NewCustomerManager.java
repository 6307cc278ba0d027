package com.peldatec.common.data.customer;

import com.peldatec.client.common.BaseEVEventHandler;
import com.peldatec.client.common.EVEManager;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.jdc.components.DefaultListItem;
import com.jdc.components.ListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Manages creation of a new Customer. Allows this to be done while skipping between the Customer and other screens without having to create it in the database
 * until necessary.
 */
public class NewCustomerManager extends BaseEVEventHandler implements MesgConst {
	private EVEManager eveManager;

	private CustomerFpo customerFpo;

	private List<ListItem> groups;

	private AddressFpo defaultAddress;

	private Map<Integer, JsonCustomField> customFieldMap;

	private int id;

	public NewCustomerManager(EVEManager eveManager) {
		super();
		this.eveManager = eveManager;

		resetData();

	}

	/**
	 * @return the eveManager
	 */
	public EVEManager getEveManager() {
		return eveManager;
	}

	/**
	 * Save the Customer and then request its details for editing
	 */
	public void onFinishInCustomer() {
		// The ID is stored before the details request is sent, so getID() reports 0 if the save
		// failed, and the details request then carries that 0.
		id = saveCustomer();

		// now show this customer
		EVEvent request = eveManager.createRequest(MethodConst.GET_CUSTOMER_DETAILS);
		request.getSource().setModule(Module.CUSTOMER.getName());
		request.getSource().setHandler("Edit");
		request.add("customer ID", id);
		eveManager.sendAndWait(request);
	}

	/**
	 * Save the Customer and then return
	 */
	public void onFinishInSO() {
		id = saveCustomer();

	}

	/**
	 * Save the customer
	 */
	public void onFinish() {
		id = saveCustomer();

	}

	/**
	 * Return the ID of the Customer we saved. 0 is returned if not added
	 * 
	 * @return the saved Customer's ID
	 */
	public int getID() {
		return id;
	}

	/**
	 * Stamps creation date and current user, then sends the customer with a one-element address
	 * list built from getDefaultAddress(). Returns 0 after showing an error dialog when the
	 * response type is 201; otherwise replaces customerFpo with the saved copy from the response
	 * and returns its ID.
	 */
	private int saveCustomer() {
		EVEvent request = eveManager.createRequest(MethodConst.UPDATE_CUSTOMER_ITEM);
		customerFpo.setDateCreated(new Date());
		customerFpo.setLastChangedUser(eveManager.getUserCredentials().getUsername());
		customerFpo.setCustomFieldMap(customFieldMap);
		request.addObject("customer", customerFpo);

		ArrayList<AddressFpo> ar = new ArrayList<AddressFpo>();
		// getDefaultAddress() may itself send a request for the parent's address, so this can cost
		// a second round trip.
		ar.add(getDefaultAddress());
		request.addObject(KeyConst.ADDRESS, ar);

		// add the list of account groups
		if (!Util.isEmpty(groups)) {
			// The cast needs groups to be an ArrayList; setGroups accepts any List, so a different
			// List type passed there fails here with ClassCastException.
			request.addObject("account groups", (ArrayList<ListItem>) groups);
		}

		EVEvent response = eveManager.sendAndWait(request);

		if (response.getMessageType() == MSG_EXCEPTION) {
			UtilGui.showErrorMessageDialog("Error in Save", "Error saving this Customer.");
			return 0;
		}
		customerFpo = response.getObject("customer", CustomerFpo.class);
		return customerFpo.getId();
	}

	/**
	 * Checks the database to determine if the customer name and number are unique and the job nesting is within the limit
	 * 
	 * @param customerName
	 *            the name to check
	 * @param customerNumber
	 *            the number to check
	 * @param parentID
	 *            the ID of the parent Customer
	 * @throws FBException
	 *             if the name or number is not unique or the job is nested too deep
	 */
	public void isNameUnique(String customerName, String customerNumber, int parentID) throws FBException {
		EVEvent request = eveManager.createRequest(MethodConst.CUSTOMER_EXISTS);
		request.add("name", customerName);
		request.add("customerNumber", customerNumber);
		request.add("customerParent", parentID);

		EVEvent response = eveManager.sendAndWait(request);
		// Both keys must be present before either flag is read; if one is missing only a dialog is
		// shown and no exception is thrown, so the caller carries on as if the name were unique.
		if (response.contains("nameIsUnique") && response.contains("numberIsUnique")) {
			// Name is tested first, so when both name and number clash only the name message is
			// thrown.
			if (!response.getBoolean("nameIsUnique")) {
				throw new FBException("Customer names must be unique and not match any Vendor names.");
			} else if (!response.getBoolean("numberIsUnique")) {
				throw new FBException("Customer number is not unique.");
			}
		} else {
			UtilGui.showErrorMessageDialog("Communication Error", "Error checking customer name.");
		}

		// check job nesting
		if (response.contains("jobDepthUnderLimit")) {
			if (!response.getBoolean("jobDepthUnderLimit")) {
				throw new FBException("Customer Job cannot have more than 4 parent Customers.");
			}

		}
	}

	/**
	 * Returns a Fpo containing data added
	 * 
	 * @return the customer
	 */
	public CustomerFpo getCustomer() {
		return customerFpo;
	}

	/**
	 * Return the default address for the customer
	 * 
	 * @return the default address
	 */
	public AddressFpo getDefaultAddress() {
		// Built once and cached; resetData() clears it, and setDefaultAddress can replace it. The
		// parent lookup uses the parent ID at first call, so a parent set later is not picked up.
		if (defaultAddress == null) {
			defaultAddress = new AddressFpo();
			defaultAddress.setType(AddressTypeConst.MAIN_OFFICE);
			defaultAddress.setDefaultFlag(true);

			// If this customer has a parent, get the parents address and copy it
			if (getCustomer().getParentId() > 0) {
				// Only street, city, state, zip, residential flag and country are copied; type and
				// default flag stay as set above.
				EVEvent event = eveManager.createRequest(MethodConst.GET_DEFAULT_CUSTOMER_ADDRESS);
				event.add("customer ID", getCustomer().getParentId());

				EVEvent response = eveManager.sendAndWait(event);
				AddressFpo parentAddress = response.getObject(KeyConst.ADDRESS, AddressFpo.class);

				defaultAddress.setStreet(parentAddress.getStreet());
				defaultAddress.setCity(parentAddress.getCity());
				defaultAddress.setState(parentAddress.getState());
				defaultAddress.setZip(parentAddress.getZip());
				defaultAddress.setResidential(parentAddress.isResidential());
				defaultAddress.setCountry(parentAddress.getCountry());

			}

		}

		return defaultAddress;
	}

	public void setDefaultAddress(AddressFpo newDefault) {
		this.defaultAddress = newDefault;
	}

	public void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap) {
		this.customFieldMap = customFieldMap;
	}

	/**
	 * @return the groups
	 */
	public List<ListItem> getGroups() {
		return groups;
	}

	/**
	 * Retrieve the parent Customers Groups and add it to this new customers list. If the Customer does not have a parent, this will do nothing
	 */
	@SuppressWarnings("unchecked")
	public void getParentGroups() throws FBException {
		// new customer has a parent
		if (customerFpo.getParentId() > 0) {
			EVEvent event = eveManager.createRequest(MethodConst.GET_CUSTOMER_DETAILS);
			event.add("customer ID", customerFpo.getParentId());
			EVEvent response = eveManager.sendAndWait(event);

			// The exception check runs before the groups are read, so a failed lookup never
			// touches the list.
			if (response.isMessageException()) {
				throw new FBException("Could not retrieve the Parent Customers groups.");
			}
			// retrieve the parent customers groups
			List<DefaultListItem> parentGroups = (ArrayList<DefaultListItem>) response.getObject("account groups");

			// add list of groups to our customer groups
			for (DefaultListItem group : parentGroups) {
				if (!groups.contains(group)) {
					groups.add(group);
				}
			}
		}

	}

	private void resetData() {
		customerFpo = new CustomerFpo();
		groups = new ArrayList<ListItem>();
		defaultAddress = null;

	}

	public void setGroups(List<ListItem> memberItems) {
		groups = memberItems;
	}

}
