/*
 * Picks one address or contact record from a list using preference rules based on record type, the
 * default flag and, in one case, a location group. Each public method scans its list once, keeping
 * fallback candidates in locals, and returns the best-ranked record or null. getDefault first
 * groups addresses by type in a map, then asks findDefaultForType for each type in a fixed
 * priority order. Nothing is shared between calls.
 */
package com.peldatec.eve.modules.logic.accounts;

import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Contains utility functions for use with addresses.
 */
public class UtilAddress {

	/**
	 * Only addresses flagged default are considered. A default of type beats a default of
	 * defaultType. Because later matches overwrite earlier ones, the last such entry in the list
	 * wins. Null entries are skipped, and a null list gives null.
	 */
	public static AddressFpo getDefaultAddressesByType(List<AddressFpo> addressList, AddressTypeConst type,
			AddressTypeConst defaultType) {
		if (addressList == null)
			return null;
		AddressFpo defaultAddress = null;
		AddressFpo failSafeAddress = null;
		for (AddressFpo address : addressList) {
			if (address == null)
				continue;
			if (address.getType() == defaultType && address.isDefaultFlag())
				failSafeAddress = address;
			if (address.getType() == type && address.isDefaultFlag())
				defaultAddress = address;
		}
		if (defaultAddress != null)
			return defaultAddress;
		return failSafeAddress;
	}

	/**
	 * Compare the address info
	 * 
	 * @param address
	 * @param addressTo
	 * @return true if both addresses hold the same information
	 */
	public static boolean isAddressListMatch(AddressFpo address, AddressFpo addressTo) {
		// Both arguments must be non-null. Only state, country, attn, street and city are
		// compared. A null value matches only another null, so a null state against a set state
		// counts as a mismatch.
		StateFpo state = address.getState();
		CountryFpo country = address.getCountry();

		if (state == null) {
			if (addressTo.getState() != null) {
				return false;
			}
		} else if (!state.equals(addressTo.getState())) {
			return false;
		}

		if (country == null) {
			if (addressTo.getCountry() != null) {
				return false;
			}
		} else if (!country.equals(addressTo.getCountry())) {
			return false;
		}

		return (isSameValue(addressTo.getAttn(), address.getAttn()) && isSameValue(addressTo.getStreet(), address.getStreet())
				&& isSameValue(addressTo.getCity(), address.getCity()));
	}

	private static boolean isSameValue(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * The list and each entry must be non-null, since getType is called on every entry. Types are
	 * tried in this order: main office, billing, shipping, remit, home. If none has a default
	 * entry, the first list entry is returned, and an empty list gives null.
	 */
	public static AddressFpo getDefault(List<AddressFpo> addressList) {
		// Sort into lists by Type
		HashMap<AddressTypeConst, List<AddressFpo>> addressTypeMap = new HashMap<AddressTypeConst, List<AddressFpo>>();
		for (AddressFpo address : addressList) {
			if (addressTypeMap.get(address.getType()) == null) {
				addressTypeMap.put(address.getType(), new ArrayList<AddressFpo>());
			}
			// Appending keeps the original list order within each type, so findDefaultForType
			// returns the earliest default of that type.
			addressTypeMap.get(address.getType()).add(address);

		}
		// Check for main office
		AddressFpo returnAddress = findDefaultForType(addressTypeMap, AddressTypeConst.MAIN_OFFICE);
		// If none, check for Billing
		if (returnAddress == null) {
			returnAddress = findDefaultForType(addressTypeMap, AddressTypeConst.BILLING);
		}
		// If none, check for Shipping
		if (returnAddress == null) {
			returnAddress = findDefaultForType(addressTypeMap, AddressTypeConst.SHIPPING);
		}
		// If none, check for Remit
		if (returnAddress == null) {
			returnAddress = findDefaultForType(addressTypeMap, AddressTypeConst.REMIT);
		}
		// If none, check for Home
		if (returnAddress == null) {
			returnAddress = findDefaultForType(addressTypeMap, AddressTypeConst.HOME);
		}
		// Take the first one in the list.
		if (returnAddress == null && addressList.size() > 0) {
			returnAddress = addressList.get(0);
		}
		return returnAddress;
	}

	/**
	 * Returns null both when the type is absent from the map and when none of its entries is
	 * flagged default.
	 */
	private static AddressFpo findDefaultForType(HashMap<AddressTypeConst, List<AddressFpo>> addressTypeMap,
			AddressTypeConst addressType) {
		List<AddressFpo> addressListOfType = addressTypeMap.get(addressType);
		if (addressListOfType == null) {
			return null;
		}
		for (AddressFpo address : addressListOfType) {
			if (address.isDefaultFlag()) {
				return address;
			}
		}
		return null;
	}

	/**
	 * Ranking: a default MAIN entry returns at once; then the last non-default MAIN; then the last
	 * default of any other type; then the last non-default other. For example, [X default
	 * non-MAIN, Y non-default MAIN] returns Y.
	 */
	public static AddressInformationFpo getContact(List<AddressInformationFpo> infoList) {
		if (infoList == null)
			return null;
		AddressInformationFpo other = null;
		AddressInformationFpo otherDefault = null;
		AddressInformationFpo main = null;
		for (AddressInformationFpo info : infoList) {
			if (info.isDefaultFlag()) {
				if (info.getType() == AddressInformationTypeConst.MAIN) {
					return info;
				}
				otherDefault = info;
			} else {
				if (info.getType() == AddressInformationTypeConst.MAIN) {
					main = info;
				} else {
					other = info;
				}
			}
		}
		if (main != null)
			return main;
		if (otherDefault != null)
			return otherDefault;
		return other;
	}

	/**
	 * Returns the first entry that both has the given type and is flagged default, otherwise null.
	 */
	public static AddressInformationFpo getDefaultAddressInformationByType(List<AddressInformationFpo> infoList,
			AddressInformationTypeConst type) {
		if (infoList == null)
			return null;
		for (AddressInformationFpo info : infoList) {
			if (info.getType() == type && info.isDefaultFlag())
				return info;
		}
		return null;
	}

	/**
	 * Addresses in location group lgID rank above all others. Inside the group, a default of type
	 * returns immediately; then the last non-default of type, then defaults and non-defaults of
	 * other types. The same order is then applied to addresses outside the group. The list must be
	 * non-null.
	 */
	public static AddressFpo getDefaultAddressByTypeAndLGID(List<AddressFpo> addressList, AddressTypeConst type, int lgID) {
		AddressFpo notDefault = null;
		AddressFpo alternateDefault = null;
		AddressFpo alternateNotDefault = null;
		AddressFpo default2 = null;
		AddressFpo notDefault2 = null;
		AddressFpo alternateDefault2 = null;
		AddressFpo alternateNotDefault2 = null;
		for (AddressFpo address : addressList) {
			// The null check must come first, because comparing with the int lgID unboxes the
			// group id and a null id would throw.
			if (address.getLocationGroupId() != null && address.getLocationGroupId() == lgID) {
				if (address.getType() == type) {
					if (address.isDefaultFlag())
						return address;
					notDefault = address;
				} else {
					if (address.isDefaultFlag())
						alternateDefault = address;
					else
						alternateNotDefault = address;
				}
			} else {
				if (address.getType() == type) {
					if (address.isDefaultFlag())
						default2 = address;
					else
						notDefault2 = address;
				} else {
					if (address.isDefaultFlag())
						alternateDefault2 = address;
					else
						alternateNotDefault2 = address;
				}
			}
		}
		// The default-of-type case inside the group never reaches here, because it already
		// returned from the loop.
		if (notDefault != null)
			return notDefault;
		else if (alternateDefault != null)
			return alternateDefault;
		else if (alternateNotDefault != null)
			return alternateNotDefault;
		else if (default2 != null)
			return default2;
		else if (notDefault2 != null)
			return notDefault2;
		else if (alternateDefault2 != null)
			return alternateDefault2;
		return alternateNotDefault2;
	}

}
