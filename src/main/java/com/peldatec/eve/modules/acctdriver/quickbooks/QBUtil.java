/*
 * Converts between the application's address, money, quantity, date and name values and the
 * strings held by QuickBooks AddressData and request fields. setQBAddress splits newline-separated
 * street text into at most four length-limited lines, while getAddress joins those lines back into
 * one street and resolves country and state through LogicAddress and the cache lists. loadAddress
 * sets city, state, postal code and country before calling setQBAddress, because the line split
 * reads the country already on the target. Money and quantity output always uses '.' as the
 * decimal point, whatever the separator Money or Quantity reports. Dates go through shared
 * FastDateFormat instances.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.qbfc.jibx.AddressData;
import com.dortevia.qbfc.util.UtilJibx;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.util.logging.FBLogger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class QBUtil implements AccountingConst {

	public static final int QB_LEN_COUNTRY_NAME = 31;
	public static final int QB_LEN_REF_NO_SO = 11;
	/**
	 * Length limit passed to Util.trunc for each address line and for the contact name.
	 */
	public static final int QB_LEN_ADDRESS = 41;
	public static final String QB_MEMO_USER = "QB Import";

	private static final String QB_DATE_PATTERN = "yyyy-MM-dd";
	private static final String QB_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	// DateFormat might have issues as not threadsafe; but FastDateFormat is.
	private final static FastDateFormat QB_DATE_FORMATTER = FastDateFormat.getInstance(QB_DATE_PATTERN);
	private final static FastDateFormat QB_DATE_TIME_FORMATTER = FastDateFormat.getInstance(QB_DATE_TIME_PATTERN);

	private QBUtil() {
	}

	/**
	 * Convenience form that fills a fresh AddressData; its country is whatever a new AddressData
	 * holds, so the four-line branch below depends on that.
	 */
	public static AddressData setQBAddress(String fbAddress, String name) {
		AddressData addressData = new AddressData();
		setQBAddress(addressData, fbAddress, name);
		return addressData;
	}

	public static void setQBAddress(AddressData qbAddress, String fbAddress, String name) {
		// initialise everything to empty string
		qbAddress.setAddr1("");
		qbAddress.setAddr2("");
		qbAddress.setAddr3("");
		qbAddress.setAddr4("");
		qbAddress.setAddr5("");
		qbAddress.setNote("");

		// Runs after the blanking above, so an empty street still leaves all five lines and the
		// note as empty strings.
		if (Util.isEmpty(fbAddress)) return;
		name = Util.trimAroundColon(name);
		name = Util.trunc(name, QB_LEN_ADDRESS);
		// The name becomes the first line unless it already appears anywhere in the street text.
		// For example, name "Acme" and street "1 Main\nTown" become "Acme\n1 Main\nTown".
		if (!fbAddress.contains(name)) fbAddress = name + "\n" + fbAddress;

		int index = fbAddress.indexOf('\n');
		if (index < 0) {
			// no line break: the whole address goes on the first line
			fbAddress = Util.trunc(fbAddress, QB_LEN_ADDRESS);
			qbAddress.setAddr1(fbAddress);
			return;
		}
		String address = fbAddress.substring(0, index);
		address = Util.trunc(address, QB_LEN_ADDRESS);
		qbAddress.setAddr1(address);
		fbAddress = fbAddress.substring(index + 1);
		index = fbAddress.indexOf('\n');
		if (index < 0) {
			// only two lines
			fbAddress = Util.trunc(fbAddress, QB_LEN_ADDRESS);
			qbAddress.setAddr2(fbAddress);
			return;
		}

		address = fbAddress.substring(0, index);
		address = Util.trunc(address, QB_LEN_ADDRESS);
		qbAddress.setAddr2(address);
		fbAddress = fbAddress.substring(index + 1);
		index = fbAddress.indexOf('\n');

		// A fourth line fills Addr3 and Addr4 only when no country is set; otherwise everything
		// after the second line is joined into Addr3. For example, "Acme\n1 Main\nSuite 2\nTown"
		// gives Addr3 "Suite 2" and Addr4 "Town" without a country, but Addr3 "Suite 2 Town" with
		// one.
		if (index >= 0) {
			if ((qbAddress.getCountry() == null) || (qbAddress.getCountry().isEmpty())) {
				address = fbAddress.substring(0, index);
				address = Util.trunc(address, QB_LEN_ADDRESS);
				qbAddress.setAddr3(address);
				fbAddress = fbAddress.substring(index + 1);
				fbAddress = fbAddress.replaceAll("\n", " "); // don't break anything else
				fbAddress = UtilJibx.limitString(fbAddress, QB_LEN_ADDRESS);
				qbAddress.setAddr4(fbAddress);
				return;
			}
		}
		fbAddress = fbAddress.replaceAll("\n", " "); // don't break anything else
		fbAddress = Util.trunc(fbAddress, QB_LEN_ADDRESS);
		qbAddress.setAddr3(fbAddress);
	}

	/**
	 * Builds an address record whose attention field is the truncated contact name and whose name
	 * is addressName; with null addressData only those two fields are set.
	 */
	protected static AddressFpo getAddress(AddressData addressData, String name, String addressName) {
		AddressFpo address = new AddressFpo();
		name = Util.trunc(name, QB_LEN_ADDRESS);
		address.setName(addressName);
		address.setAttn(name);
		if (addressData == null) return address;

		boolean needReturn = false;
		StringBuilder str = new StringBuilder();
		// Lines are joined with newlines, skipping null lines only, so empty-string lines still
		// add blank lines to the street.
		if (addressData.getAddr1() != null) {
			str.append(addressData.getAddr1());
			needReturn = true;
		}
		if (addressData.getAddr2() != null) {
			if (needReturn) str.append("\n");
			str.append(addressData.getAddr2());
			needReturn = true;
		}
		if (addressData.getAddr3() != null) {
			if (needReturn) str.append("\n");
			str.append(addressData.getAddr3());
			needReturn = true;
		}
		if (addressData.getAddr4() != null) {
			if (needReturn) str.append("\n");
			str.append(addressData.getAddr4());
			needReturn = true;
		}
		if (addressData.getAddr5() != null) {
			if (needReturn) str.append("\n");
			str.append(addressData.getAddr5());
			needReturn = true;
		}
		if (addressData.getNote() != null) {
			if (needReturn) str.append("\n");
			str.append(addressData.getNote());
		}

		address.setStreet(str.toString());
		if (!Util.isEmpty(addressData.getCity())) address.setCity(addressData.getCity());

		// Default id passed to the state lookup when no country is given.
		int countryId = 1;
		if (!Util.isEmpty(addressData.getCountry())) {
			String countryName = addressData.getCountry().toUpperCase(Locale.US).trim();
			// The name is upper-cased first, so any casing of "usa" is mapped to the full name
			// before lookup.
			if ("USA".equals(countryName)) countryName = "United States";
			CountryFpo country = LogicAddress.getCountryByCodeOrName(countryName);
			if (country != null) countryId = country.getId();
			// An unmatched country name leaves countryId at 1, so the country is still set from
			// that id.
			if (countryId != -1) address.setCountry(CacheListType.COUNTRY.getFbData(countryId));
		}
		if (!Util.isEmpty(addressData.getState())) {
			int stateId = -1;
			StateFpo state = LogicAddress.getStateByCodeOrName(addressData.getState(), countryId);
			if (state != null) stateId = state.getId();
			if (stateId != -1) address.setState(CacheListType.STATE.getFbData(stateId));
		}
		if (!Util.isEmpty(addressData.getPostalCode())) address.setZip(addressData.getPostalCode());
		// Every record built here is flagged as the default address.
		address.setDefaultFlag(true);

		return address;
	}

	protected static void loadAddress(AddressData qbAddress, AddressFpo address) {
		if (address == null) {
			FBLogger.info("AddressRecord was null");
			return;
		}
		String city = address.getCity();
		// Ids of zero or below, or a missing cache entry, leave state and country as empty
		// strings.
		int stateID = 0;
		if (address.getState() != null) stateID = address.getState().getId();
		String zip = address.getZip();
		int countryID = 0;
		if (address.getCountry() != null) countryID = address.getCountry().getId();
		String state = "";
		if (stateID > 0) {
			StateFpo stateObject = CacheListType.STATE.getFbData(stateID);
			if (stateObject != null) state = stateObject.getCode();
		}
		String country = "";
		if (countryID > 0) {
			CountryFpo countryObject = CacheListType.COUNTRY.getFbData(countryID);
			if (countryObject != null) {
				// Mirrors getAddress, turning the full United States name back into "USA".
				if ("UNITED STATES".equalsIgnoreCase(countryObject.getName())) country = "USA";
				else country = countryObject.getName();
			}
		}
		qbAddress.setCity(city);
		qbAddress.setState(state);
		qbAddress.setPostalCode(zip);
		qbAddress.setCountry(country);
		// Must come after setCountry, since setQBAddress uses the country to choose between three
		// and four lines.
		setQBAddress(qbAddress, address.getStreet(), address.getName());
	}

	public static Date qbDateTimeToDate(String qbDateTime) {

		Date date;
		try {
			// The 'T' between date and time is replaced by a space to match the pattern;
			// unparseable text yields the current time instead of an exception.
			qbDateTime = qbDateTime.replace('T', ' ');
			date = QB_DATE_TIME_FORMATTER.parse(qbDateTime);
		}
		catch (ParseException e) {
			date = new Date();
		}
		return date;
	}

	public static String DateToQBDate(Date date) {
		return QB_DATE_FORMATTER.format(date);
	}

	public static String MoneyToQBAmtType(Money m) {
		return moneySharedCode(m, false);
	}

	public static String MoneyToQBPriceType(Money m) {
		return moneySharedCode(m, true);
	}

	/**
	 * Formats the magnitude and prefixes the sign itself; showAll keeps full precision, otherwise
	 * the amount is rounded first.
	 */
	private static String moneySharedCode(Money m, boolean showAll) {
		StringBuilder str = new StringBuilder();
		if (m.isNegative()) {
			str.append("-");
			m = m.negate();
		}
		if (showAll) str.append(m.toFullStringNoSymbolNoGrouping());
		else str.append(m.round().toStringNoSymbolNoGrouping());

		// The locale decimal separator is swapped for '.'; a value with none gets ".00" appended.
		int decimalID = str.indexOf("" + Money.getDecimalSeparatorSymbol());
		if (decimalID == -1) str.append(".00");
		else str.setCharAt(decimalID, '.');
		// Pads one zero when only one digit follows the point, so "12.5" becomes "12.50". In the
		// ".00" case, substring(0) is the whole string, which already has at least three
		// characters.
		if (str.substring(decimalID + 1).length() < 2) str.append("0");

		return str.toString().trim();
	}

	public static String QuantityToQBQuantype(Quantity q) {
		return quantitySharedCode(q);
	}

	/**
	 * Same sign handling as money, but with no padding or rounding; only the separator is
	 * normalised.
	 */
	private static String quantitySharedCode(Quantity m) {
		StringBuilder str = new StringBuilder();
		if (m.isNegative()) {
			str.append("-");
			m = m.negate();
		}
		str.append(m.toStringNoGrouping());

		int decimalID = str.indexOf("" + Quantity.getDecimalSeparatorSymbol());
		if (decimalID >= 0) str.setCharAt(decimalID, '.');
		return str.toString();
	}

	/**
	 * Turns a fraction into a percentage with up to five decimals and US symbols, so 0.25 gives
	 * "25".
	 */
	public static String convertDoubleToQBPercentString(double percent) {
		DecimalFormat df = new DecimalFormat("#.#####", new DecimalFormatSymbols(Locale.US));
		return df.format(percent * 100d);
	}

	/**
	 * "Ann Marie Lee" gives "Ann"; a single word is returned whole.
	 */
	public static String getNameFirst(String fullName) {
		if (fullName == null) return "";
		fullName = fullName.trim();
		int i = fullName.indexOf(' ');
		if (i < 0) return fullName;
		return fullName.substring(0, i); // anything before the first space
	}

	/**
	 * "Ann Marie Lee" gives "Lee"; a single word gives "" because the text after the last space
	 * equals the whole name.
	 */
	public static String getNameLast(String fullName) {
		if (fullName == null) return "";
		fullName = fullName.trim();
		int i = fullName.lastIndexOf(' ');
		String lastName = fullName.substring(i + 1);
		if (lastName.equals(fullName)) return "";
		return lastName;
	}

	/**
	 * Returns the data of the first entry whose type id matches, or null if none does. For email,
	 * runs like "> ; <" between entries collapse to "; ".
	 */
	public static String getContact(List<AddressInformationFpo> contactList, AddressInformationTypeConst addressType) {

		for (AddressInformationFpo addressInformation : contactList) {
			String data = addressInformation.getData();
			if (addressType.getId() == addressInformation.getTypeId()) {
				if (addressType == AddressInformationTypeConst.EMAIL) return StringUtils.replacePattern(data, ">\\s*;\\s*<", "; ");
				else return data;
			}
		}
		return null;
	}

	/**
	 * Returns "" for non-positive ids or ids missing from the state cache.
	 */
	public static String getStateCode(int stateId) {
		String stateCode = "";
		if (stateId <= 0) return stateCode;
		StateFpo state = CacheListType.STATE.getFbData(stateId);
		if (state != null) stateCode = state.getCode();
		return stateCode;
	}

	/**
	 * Same as getStateCode but returns the country name, with the United States given as "USA".
	 */
	public static String getCountryCode(int countryId) {
		String countryCode = "";
		if (countryId <= 0) return countryCode;
		CountryFpo country = CacheListType.COUNTRY.getFbData(countryId);
		if (country != null) {
			if ("UNITED STATES".equalsIgnoreCase(country.getName())) countryCode = "USA";
			else countryCode = country.getName();

		}
		return countryCode;
	}
}
