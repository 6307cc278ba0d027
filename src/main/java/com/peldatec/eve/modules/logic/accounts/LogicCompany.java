/*
 * Spring service that reads and maintains the default company record, its addresses, memos and
 * image, and named FOB points. Most read methods fetch the default company from the company
 * repository, then load addresses by that company's account id. getCompanyData bundles the
 * company, its addresses, memos and image into one map keyed by KeyConst. The write methods
 * updateCompany and setSetupData save addresses through LogicAddress before saving the company,
 * then call resetCompany before anything reads the default company again. sendHome is separate: it
 * form-encodes the company name, state, phone and email, POSTs them to a registration URL, and
 * ignores any I/O failure.
 */
package com.peldatec.eve.modules.logic.accounts;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.util.KeyConst;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AccountFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.shipping.FobPointFpo;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.UtilRepository;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicCompany extends ImplController {

	@Autowired
	private LogicMemo logicMemo;

	@Autowired
	private LogicAddress logicAddress;

	@Autowired
	private LogicImage logicImage;

	/**
	 * Posts the company name, state, phone and email to the company registration URL.
	 */
	public void sendHome(final String companyName, final AddressFpo address) {
		// Declared outside the try so the finally block can disconnect it even when writing or
		// reading fails after the connection was opened.
		HttpURLConnection connection = null;
		try {
			final StringBuilder data = new StringBuilder();
			// A null companyName makes URLEncoder.encode throw NullPointerException, which the
			// IOException handler below does not catch.
			data.append("company=").append(URLEncoder.encode(companyName, "UTF-8"));

			if (address.getState() != null) data.append("&state=").append(URLEncoder.encode(address.getState().getName(), "UTF-8"));
			// Each MAIN and EMAIL entry appends its own parameter, so an address with two phone
			// entries produces repeated keys such as "&phone=a&phone=b".
			for (final AddressInformationFpo info : address.getAddressInformationList()) {
				if (info.getType() == AddressInformationTypeConst.MAIN) {
					data.append("&phone=").append(URLEncoder.encode(info.getData(), "UTF-8"));
				} else if (info.getType() == AddressInformationTypeConst.EMAIL) {
					data.append("&email=").append(URLEncoder.encode(info.getData(), "UTF-8"));
				}
			}

			final URL website = new URL(URLConst.FB_REGISTER_COMPANY.getUrl());
			connection = (HttpURLConnection) website.openConnection();

			connection.setDoOutput(true);
			connection.setRequestMethod("POST");

			try (OutputStream output = connection.getOutputStream()) {
				// The body is already percent-encoded, so getBytes only ever sees ASCII characters
				// and the default charset does not change the payload.
				output.write(data.toString().getBytes());
				output.flush();
			}

			// The response is read only so it can be logged at debug level. On an HTTP error
			// status getInputStream throws IOException, which ends up in the empty catch below.
			try (final InputStreamReader in = new InputStreamReader(connection.getInputStream())) {
				try (final BufferedReader br = new BufferedReader(in)) {
					String value;
					while ((value = br.readLine()) != null) {
						FBLogger.debug(value);
					}
				}
			}

		} catch (final IOException e) {
			//Swallow it	
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	@FbReadOnlyTransactional
	public Map<Integer, List<AddressFpo>> getLocationGroupAddressMap() {
		final Map<Integer, List<AddressFpo>> addressMap = new HashMap<>();
		// Each listed address is reloaded by id and filed under the location group id of the list
		// entry. If the same address is listed once per location group, it lands in each of those
		// groups' lists.
		final List<AddressFpo> addressList = getAddressRepository().findAllWithLocationGroups();
		// reload each address by id
		for (final AddressFpo addressFpo : addressList) {
			final AddressFpo address = getAddressRepository().findById(addressFpo.getId());
			final int lgId = addressFpo.getLocationGroupId();
			addressMap.computeIfAbsent(lgId, key -> new ArrayList<>()).add(address);

		}
		return addressMap;
	}

	@FbReadOnlyTransactional
	public List<AddressFpo> getCompanyAddressesObjects() {
		final CompanyFpo company = getCompanyRepository().getDefaultCompany();

		return getAddressRepository().findAllByAccountId(company.getAccountId());
	}

	@FbReadOnlyTransactional
	public String getCompanyReportAddress(final Integer locGroupID, final Boolean showCountry) {
		AddressFpo address;
		// A null locGroupID is looked up as location group 0, and both branches search the default
		// company's main-office addresses.
		if (locGroupID != null) {
			address = UtilAddress.getDefaultAddressByTypeAndLGID(getAddressRepository().findAllByAccountId(getCompanyRepository().getDefaultCompany().getAccountId()),
					AddressTypeConst.MAIN_OFFICE,
					locGroupID);
		} else {
			address = UtilAddress.getDefaultAddressByTypeAndLGID(getAddressRepository().findAllByAccountId(getCompanyRepository().getDefaultCompany().getAccountId()),
					AddressTypeConst.MAIN_OFFICE,
					0);
		}

		// showCountry is unboxed here, so a null argument throws NullPointerException. Either way
		// the address text gets the optional contact lines from addExtendedCoInfo.
		if (showCountry) {
			return addExtendedCoInfo(address.toStringAddressFull(), address);
		} else {
			return addExtendedCoInfo(address.toStringAddressNoCountry(), address);
		}

	}

	@FbReadOnlyTransactional
	public AddressFpo getCompanyLocationGroupAddress(final int addressTypeId, final int lgId) {
		final CompanyFpo company = getCompanyRepository().getDefaultCompany();
		final int companyId = company.getId();
		// Both lookups pass the company id, not its account id. If no default address matches the
		// type and location group, the account's main default address is returned instead, and
		// that may also be null.
		final AddressFpo address = getAddressRepository().findFirstDefaultAddressByLocationGroupAndAddressTypeId(addressTypeId, lgId, companyId);

		if (address != null) return address;

		return getAddressRepository().findMainDefaultAddressByAccount(companyId);
	}

	@FbReadOnlyTransactional
	public boolean hasCarrierDependencies(final int carrierId) {
		final CompanyFpo company = getCompanyRepository().getDefaultCompany();

		// True only when a default company exists, has a default carrier, and that carrier id
		// equals carrierId.
		return (company != null && company.getDefaultCarrier() != null && company.getDefaultCarrier().intValue() == carrierId);
	}

	/**
	 * Reads the four print flags from system properties on every call. Each enabled flag appends a
	 * labelled line, in the fixed order Phone, Fax, Email, Website, but only when the address has
	 * a default information record of that type. For example, with phone and email enabled, a
	 * phone record present and no email record, only "\nPhone: " plus the number is added.
	 */
	private String addExtendedCoInfo(final String addressString, final AddressFpo address) {
		final boolean printPhone = getSysPropertyRepository().getBooleanSysProperty(SystemPropertyConst.COMPANY_PRINT_CO_PHONE.getName());
		final boolean printFAX = getSysPropertyRepository().getBooleanSysProperty(SystemPropertyConst.COMPANY_PRINT_CO_FAX.getName());
		final boolean printEmail = getSysPropertyRepository().getBooleanSysProperty(SystemPropertyConst.COMPANY_PRINT_CO_EMAIL.getName());
		final boolean printWebsite = getSysPropertyRepository().getBooleanSysProperty(SystemPropertyConst.COMPANY_PRINT_CO_WEBSITE.getName());

		final StringBuilder addressInfo = new StringBuilder(addressString);
		if (printPhone) {
			final AddressInformationFpo contactRecord = UtilAddress
					.getDefaultAddressInformationByType(address.getAddressInformationList(), AddressInformationTypeConst.MAIN);
			if (contactRecord != null) addressInfo.append("\nPhone: ").append(contactRecord.getData());
		}

		if (printFAX) {
			final AddressInformationFpo contactRecord = UtilAddress
					.getDefaultAddressInformationByType(address.getAddressInformationList(), AddressInformationTypeConst.FAX);
			if (contactRecord != null) addressInfo.append("\nFax: ").append(contactRecord.getData());
		}

		if (printEmail) {
			final AddressInformationFpo contactRecord = UtilAddress
					.getDefaultAddressInformationByType(address.getAddressInformationList(), AddressInformationTypeConst.EMAIL);
			if (contactRecord != null) addressInfo.append("\nEmail: ").append(contactRecord.getData());
		}

		if (printWebsite) {
			final AddressInformationFpo contactRecord = UtilAddress
					.getDefaultAddressInformationByType(address.getAddressInformationList(), AddressInformationTypeConst.WEB);
			if (contactRecord != null) addressInfo.append("\nWebsite: ").append(contactRecord.getData());
		}
		return addressInfo.toString();
	}

	@FbReadOnlyTransactional
	public boolean isFobPointNameUnique(final String name, final int fobPointId) {
		final FobPointFpo fobPointFpo = getFobPointRepository().findByName(name);
		// A name counts as unique when no FOB point has it, or when the match is the point being
		// edited. Saving point 5 under its current name therefore passes.
		return fobPointFpo == null || fobPointFpo.getId() == fobPointId;
	}

	@FbTransactional
	public void updateFobPoint(final int fobPointId, final String name, final boolean active) {
		// Validation runs before any lookup. An empty name and a name held by another point are
		// rejected with different error codes.
		if (Util.isEmpty(name)) {
			throw new ExceptionMainFree(CodeObjectConst.FOBPOINT, CodeErrorConst.MISSING_INFORMATION, new Object[]{"", "(Name)"});
		} else if (!isFobPointNameUnique(name, fobPointId)) {
			throw new ExceptionMainFree(CodeObjectConst.FOBPOINT, CodeErrorConst.DB_DUPLICATE, new Object[]{name});
		}
		FobPointFpo fobPointFpo = getFobPointRepository().findById(fobPointId);
		// An id with no stored point, such as one used for a new entry, yields a fresh FobPointFpo
		// that is filled and saved.
		if (fobPointFpo == null) {
			fobPointFpo = new FobPointFpo();
		}

		fobPointFpo.setName(name);
		fobPointFpo.setActiveFlag(active);
		getFobPointRepository().save(fobPointFpo);
		// The cache is updated only after the save, with the object returned from this call.
		ServerCache.addCacheObject(CacheListType.FOB_POINT, fobPointFpo);
	}

	@FbReadOnlyTransactional
	public List<AddressFpo> getCompanyAddresses() {
		final CompanyFpo company = getCompanyRepository().getDefaultCompany();
		return getAddressRepository().findAllByAccountId(company.getAccountId());
	}

	@FbTransactional
	public void setSetupData(final AddressFpo address, final CompanyFpo company) {
		// The address is saved under the company's account before the company is saved.
		// resetCompany runs last, after both writes.
		logicAddress.saveAddress(address, company.getAccountId());
		getCompanyRepository().save(company);
		getCompanyRepository().resetCompany();
	}

	@FbReadOnlyTransactional
	public Map<KeyConst, Object> getSetupData() {
		final CompanyFpo defaultCompany = getCompanyRepository().getDefaultCompany();
		final List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(defaultCompany.getAccountId());
		// Address types are tried in pairs: main office or home first, then remit or billing, then
		// shipping. If none has a default, ADDRESS is stored as null in the returned map.
		AddressFpo address = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.MAIN_OFFICE, AddressTypeConst.HOME);
		if (address == null) {
			address = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.REMIT, AddressTypeConst.BILLING);
		}
		if (address == null) {
			address = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.SHIPPING, AddressTypeConst.SHIPPING);
		}

		final HashMap<KeyConst, Object> records = new HashMap<KeyConst, Object>();
		records.put(KeyConst.COMPANY, defaultCompany);
		records.put(KeyConst.ADDRESS, address);
		return records;
	}

	@FbTransactional
	public Map<Object, Object> updateCompany(CompanyFpo company, final MemoFpo[] memos, final MemoFpo[] deletes, final List<AddressFpo> addressList) {
		// Only an empty name is checked here; a null name would throw NullPointerException.
		if (company.getName().length() == 0) {
			throw new ExceptionMainFree(CodeObjectConst.COMPANY, CodeErrorConst.MISSING_INFORMATION_LISTED, new Object[]{"name"});
		}
		// An id of zero or less means a new company. Only one company may exist, so creation is
		// refused if any already exists. Otherwise a new account is saved first so its id can be
		// set on the company as the default.
		if (company.getId() <= 0) {
			if (getCompanyRepository().alreadyExists()) {
				throw new ExceptionMainFree(CodeObjectConst.COMPANY, CodeErrorConst.DB_DUPLICATE, new Object[]{company.getName()});
			} else {
				AccountFpo accountFpo = new AccountFpo();
				accountFpo = getAccountRepository().save(accountFpo);

				company.setDefaultFlag(Boolean.TRUE);
				company.setAccountId(accountFpo.getId());
				company = getCompanyRepository().save(company);
			}
		}

		final int accountId = company.getAccountId();
		final List<AddressFpo> oldAddressList = getAddressRepository().findAllByAccountId(accountId);
		// The repository helper compares the stored addresses with the submitted list to choose
		// which ones to delete, and the deletions run before the submitted addresses are saved.
		final List<AddressFpo> addressesToDelete = UtilRepository.getFBDataToDelete(oldAddressList, addressList);
		logicAddress.deleteAddress(addressesToDelete);

		for (final AddressFpo address : addressList) {
			logicAddress.saveAddress(address, accountId);
		}

		// The company is saved again after its addresses, and the returned instance is what the
		// memos are attached to.
		company = getCompanyRepository().save(company);

		logicMemo.updateMemos(memos, deletes, RecordTypeConst.COMPANY, company.getId());
		// resetCompany runs before the default company is re-read, so the returned map is built
		// from the company after this update.
		getCompanyRepository().resetCompany();
		return getCompanyData(getCompanyRepository().getDefaultCompany());
	}

	@FbReadOnlyTransactional
	public Map<Object, Object> getCompanyById(final int companyId) {
		final CompanyFpo company = getCompanyRepository().findById(companyId);
		return getCompanyData(company);
	}

	@FbTransactional
	public Map<Object, Object> addDefaultCompany() {
		CompanyFpo company = getCompanyRepository().getDefaultCompany();
		// When no default company exists, a company with only the default flag set is saved.
		// Unlike getCompanyList, no account is created for it here.
		if (company == null) {
			company = new CompanyFpo();
			company.setDefaultFlag(Boolean.TRUE);
			company = getCompanyRepository().save(company);
		}
		final Map<Object, Object> companyDataMap = new HashMap<Object, Object>();
		companyDataMap.put(KeyConst.COMPANY, company);
		final int companyId = company.getId();
		companyDataMap.put(KeyConst.ADDRESS, getAddressRepository().findAllByAccountId(company.getAccountId()));
		companyDataMap.put(KeyConst.MEMO_LIST, logicMemo.getMemoList(RecordTypeConst.COMPANY, companyId));
		companyDataMap.put(KeyConst.IMAGE, logicImage.getImageData(TableConst.COMPANY.getName(), companyId));
		return companyDataMap;
	}

	@FbTransactional
	public Map<Object, Object> getCompanyList() {
		CompanyFpo company = getCompanyRepository().getDefaultCompany();
		// The first call on an empty database creates an account and a default company with
		// default values, so callers always get a company back.
		if (company == null) {
			company = new CompanyFpo();
			company.setDefaultValues();
			AccountFpo accountFpo = new AccountFpo();
			accountFpo = getAccountRepository().save(accountFpo);
			final int accountId = accountFpo.getId();
			company.setAccountId(accountId);
			company.setDefaultFlag(Boolean.TRUE);
			company = getCompanyRepository().save(company);
		}
		return getCompanyData(company);
	}

	@FbReadOnlyTransactional
	public CompanyFpo getDefaultCompany() {
		return getCompanyRepository().getDefaultCompany();
	}

	/**
	 * The company must not be null, since its account id and id are read. getCompanyById passes
	 * whatever findById returns straight through.
	 */
	private Map<Object, Object> getCompanyData(final CompanyFpo company) {
		final Map<Object, Object> dataMap = new HashMap<Object, Object>();
		dataMap.put(KeyConst.COMPANY, company);
		dataMap.put(KeyConst.ADDRESS, getAddressRepository().findAllByAccountId(company.getAccountId()));
		dataMap.put(KeyConst.MEMO_LIST, logicMemo.getMemoList(RecordTypeConst.COMPANY, company.getId()));
		dataMap.put(KeyConst.IMAGE, logicImage.getImageData(TableConst.COMPANY.getName(), company.getId()));
		return dataMap;
	}
}
