/*
 * Extends the customer table record with in-memory lists of addresses, memos and contacts, each
 * created empty in the constructor. Bill-to and ship-to lookups scan the address list by type ID
 * and fall back to the main-office address when the specific type is absent. The matching setters
 * either append a new address or copy values into the record the lookup found.
 */
package com.peldatec.common.data.customer;

import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.memo.MemoRecord;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class Customer extends CustomerRecord {

	private ArrayList<AddressRecord> addresses = null;

	private Collection memos = null;

	private Collection contacts = null;

	public Customer() {
		addresses = new ArrayList<AddressRecord>();
		memos = new ArrayList();
		contacts = new ArrayList();
	}

	/**
	 * Returns the "Bill To" AddressRecord object.
	 * 
	 * @return - AddressRecord object
	 */
	public com.peldatec.common.tables.address.AddressRecord getBillToAddress() {
		AddressRecord addressRecord = getAddressTypeID(AddressTypeConst.REMIT.getId());
		if (addressRecord == null) {
			addressRecord = getAddressTypeID(AddressTypeConst.MAIN_OFFICE.getId());
		}
		return addressRecord;
	}

	/**
	 * Because the lookup falls back to the main office, when there is no remit address but there
	 * is a main-office one, the incoming values are copied over the main-office record. The
	 * incoming record is appended unchanged, whatever its type, only when neither address exists.
	 */
	public void setBillToAddress(final AddressRecord addressRecord) {
		final AddressRecord oldAddressRecord = getBillToAddress();
		if (oldAddressRecord == null) {
			addresses.add(addressRecord);
		} else {
			oldAddressRecord.setValues(addressRecord.getValues());
		}
	}

	/**
	 * Returns the "Ship To" AddressRecord object.
	 * 
	 * @return - AddressRecord object
	 */
	public com.peldatec.common.tables.address.AddressRecord getShipToAddress() {
		AddressRecord addressRecord = getAddressTypeID(AddressTypeConst.SHIPPING.getId());
		if (addressRecord == null) {
			addressRecord = getAddressTypeID(AddressTypeConst.MAIN_OFFICE.getId());
		}
		return addressRecord;
	}

	/**
	 * Same pattern as the bill-to setter, with shipping in place of remit, so a shipping update
	 * can also overwrite the main-office record.
	 */
	public void setShipToAddress(final AddressRecord addressRecord) {
		final AddressRecord oldAddressRecord = getShipToAddress();
		if (oldAddressRecord == null) {
			addresses.add(addressRecord);
		} else {
			oldAddressRecord.setValues(addressRecord.getValues());
		}
	}

	/**
	 * Returns the first AddressRecord with the given type ID, or null if none.
	 */
	private AddressRecord getAddressTypeID(int addressTypeID) {
		// Linear scan that returns the first match, so when several records share a type ID the
		// later ones are never returned.
		Iterator<AddressRecord> iter = addresses.iterator();
		while (iter.hasNext() == true) {
			AddressRecord addressRecord = iter.next();
			if (addressRecord.getTypeID() == addressTypeID) {
				return addressRecord;
			}
		}
		return null;
	}

	/**
	 * Iterates the given collection and adds each contact to the customer's own contact list.
	 */
	public void addContacts(final Collection contacts) {
		final Iterator iter = contacts.iterator();
		while (iter.hasNext()) {
			this.contacts.add(iter.next());
		}
	}

	public void addMemo(MemoRecord memoRecord) {
		memos.add(memoRecord);
	}

}
