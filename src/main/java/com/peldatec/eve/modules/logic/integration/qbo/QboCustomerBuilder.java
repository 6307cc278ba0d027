/*
 * Collects every customer touched by an export batch and makes sure each one exists in QuickBooks
 * Online. validate gathers customer ids from sales order posts, payment posts, customer change
 * posts, and vendor bill receipt and purchase order items. addCustomerToMap inserts each
 * customer's parent chain ahead of the customer itself. The filled map goes to the base
 * ensureExists, which calls buildObject. buildObject reads the customerMap and qboObjectCache
 * fields that validate sets, so validate must run first. Contact details are copied onto the
 * remote record by the static setAddressInformation, which accepts any NameBase.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter.ExportType;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.eve.modules.logic.integration.qbo.QboObjectCache.CacheObject;
import com.peldatec.util.StringUtil;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.PostFpo;
import com.dortevia.fbdata.accounting.PostPoFpo;
import com.dortevia.fbdata.accounting.PostPoItemFpo;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.integration.qbo.QboApiException;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.data.Customer;
import com.intuit.ipp.data.EmailAddress;
import com.intuit.ipp.data.IntuitEntity;
import com.intuit.ipp.data.NameBase;
import com.intuit.ipp.data.PhysicalAddress;
import com.intuit.ipp.data.TelephoneNumber;
import com.intuit.ipp.data.WebSiteAddress;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QboCustomerBuilder extends QboValidationBuilder {

	/**
	 * Limits handed to Util.trimString for the display name, the company name and each phone
	 * number.
	 */
	private static final int MAX_LENGTH_DISPLAY_NAME = 100;
	private static final int MAX_LENGTH_COMPANY_NAME = 100;
	private static final int MAX_LENGTH_PHONE = 30;

	@Autowired
	private LogicAddress logicAddress;

	/**
	 * These three fields are reset or replaced on each validate call and read later by buildObject
	 * during ensureExists.
	 */
	private Map<Integer, CacheObject> customerMap;
	private boolean hasParents;
	private QboObjectCache qboObjectCache;


	public QboCustomerBuilder() {
		setEntityName(Customer.class.getSimpleName());
		setSearchField("displayName");
	}


	public Map<Integer, CacheObject> validate(List<PostSoFpo> postSoList, List<PostFpo> paymentList, List<PostPoFpo> poInvoiceList, List<PostFpo> customerChangeList, QboObjectCache qboObjectCache) throws QboApiException {

		this.qboObjectCache = qboObjectCache;
		hasParents = false;
		// A LinkedHashMap keeps insertion order, so a parent, which is inserted before its child,
		// stays ahead of it.
		customerMap = new LinkedHashMap<>();

		// add sales order customer
		for (PostSoFpo postSo : postSoList) {

			SalesOrderFpo soFpo = getSoRepository().findById(postSo.getSoId());
			int customerId = soFpo.getCustomerId();

			addCustomerToMap(customerMap, customerId);
		}

		// add payment customer
		for (PostFpo postFpo : paymentList) {

			SalesOrderFpo soFpo = getSoRepository().findById(postFpo.getOrderId());
			int customerId = soFpo.getCustomerId();

			addCustomerToMap(customerMap, customerId);
		}

		// add changed customers
		for (PostFpo postFpo : customerChangeList) {
			addCustomerToMap(customerMap, postFpo.getRefId());
		}

		// add vendor bill customer
		for (PostPoFpo postPoFpo : poInvoiceList) {

			List<PostPoItemFpo> postPoItemFpoList = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());
			for (PostPoItemFpo postPoItemFpo : postPoItemFpoList) {

				ReceiptItemFpo receiptItem = getReceiptItemRepository().findById(postPoItemFpo.getReceiptItemId());
				if (receiptItem != null) {

					int customerId = receiptItem.getCustomerId();
					// Zero or a negative id means the line has no customer.
					if (customerId > 0) {
						addCustomerToMap(customerMap, customerId);
					}
				}
			}

			List<PurchaseOrderItemFpo> poItemFpos = getPoItemRepository().findAllByPOId(postPoFpo.getPoId());
			for (PurchaseOrderItemFpo poItemFpo : poItemFpos) {

				int customerId = poItemFpo.getCustomerId();
				if (customerId > 0) {
					addCustomerToMap(customerMap, customerId);
				}
			}
		}

		ImportExportCounter.addNumberPossible(ExportType.DATA_VALIDATION, customerMap.size());

		// Batching is turned off when any parent was found, or when the DISABLE_QBO_BATCH system
		// property says so.
		boolean disableBatch = hasParents || SystemPropertyConst.DISABLE_QBO_BATCH.getBoolean();
		ensureExists(customerMap, disableBatch);

		return customerMap;
	}


	/**
	 * The containsKey check makes repeated ids cost nothing. Recursing before the put places
	 * ancestors first. For example, if customer 7 has parent 3, adding 7 inserts 3 and then 7, and
	 * adding 3 afterwards does nothing.
	 */
	private void addCustomerToMap(Map<Integer, CacheObject> customerMap, int customerId) {

		if (!customerMap.containsKey(customerId)) {

			CustomerSearchImpl customerSearch = CacheListType.CUSTOMER.getFbData(customerId);
			if (customerSearch.getParentID() > 0) {
				hasParents = true;
				addCustomerToMap(customerMap, customerSearch.getParentID());
			}

			CacheObject customer = buildReference(customerId);
			customerMap.put(customerId, customer);
		}
	}


	@Override
	protected String getObjectName(IEntity entity) {

		Customer qbCustomer = (Customer) entity;
		return qbCustomer.getDisplayName().toUpperCase(Locale.US);
	}


	@Override
	protected CacheObject buildReference(int fishbowlId) {

		CustomerSearchImpl customerSearch = CacheListType.CUSTOMER.getFbData(fishbowlId);

		return new CacheObject(getDisplayName(customerSearch.getFullName()));
	}


	@Override
	protected IntuitEntity buildObject(int fishbowlId) {

		CustomerSearchImpl fbCustomer = CacheListType.CUSTOMER.getFbData(fishbowlId);
		// Sanitizing runs before any field is read, so every value below comes from the sanitized
		// customer.
		QboUtil.sanitizeCustomer(fbCustomer);

		Customer qboCustomer = new Customer();
		// The fully qualified name keeps the raw full name, while the display name has its colons
		// replaced.
		qboCustomer.setFullyQualifiedName(fbCustomer.getFullName());
		qboCustomer.setDisplayName(getDisplayName(fbCustomer.getFullName()));
		qboCustomer.setCompanyName(Util.trimString(fbCustomer.getName(), MAX_LENGTH_COMPANY_NAME));

		if (UtilCurrency.isMultiCurrency()) {
			// A currency reference is set only when multi-currency is enabled, using the cache
			// passed to validate.
			qboCustomer.setCurrencyRef(qboObjectCache.getCurrency(fbCustomer.getCurrencyId()));
		}

		if (fbCustomer.getParentID() > 0) {

			qboCustomer.setJob(true);
			// The parent reference comes from customerMap, where addCustomerToMap has already
			// stored the parent.
			qboCustomer.setParentRef(QboObjectCache.getReferenceType(customerMap.get(fbCustomer.getParentID())));
		}

		//
		// Addresses
		//
		List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(fbCustomer.getAccountId());

		// get billing address
		AddressFpo defaultBilling = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.BILLING, AddressTypeConst.MAIN_OFFICE);
		// Billing is requested with main office given as the second type. Shipping below is
		// requested the same way.
		PhysicalAddress billToAddress = QboUtil.buildPhysicalAddress(this.logicAddress, defaultBilling);
		qboCustomer.setBillAddr(billToAddress);

		// get shipping address
		AddressFpo defaultShipping = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.SHIPPING, AddressTypeConst.MAIN_OFFICE);
		PhysicalAddress shipToAddress = QboUtil.buildPhysicalAddress(this.logicAddress, defaultShipping);
		qboCustomer.setShipAddr(shipToAddress);

		//
		// Contact Info
		//
		List<AddressInformationFpo> contactList = getContactRepository().findAllByAddressIdAndDefault(defaultShipping.getId());
		setAddressInformation(qboCustomer, contactList);

		return qboCustomer;
	}


	/**
	 * For each contact entry, the type is mapped to one field of the remote object. When several
	 * entries share a field, the last one wins; MAIN and WORK both write the primary phone.
	 * Unknown type ids are skipped.
	 */
	public static void setAddressInformation(NameBase qboObject, List<AddressInformationFpo> contactList) {

		for (AddressInformationFpo addressInformation : contactList) {

			AddressInformationTypeConst infoType = AddressInformationTypeConst.getConstant(addressInformation.getTypeId());
			if (infoType == null)
				continue;

			String value = addressInformation.getData();

			switch (infoType) {

				case OTHER: {

					TelephoneNumber alternatePhone = new TelephoneNumber();
					alternatePhone.setFreeFormNumber(Util.trimString(value, MAX_LENGTH_PHONE));
					qboObject.setAlternatePhone(alternatePhone);

				}
					break;
				case FAX: {

					TelephoneNumber fax = new TelephoneNumber();
					fax.setFreeFormNumber(Util.trimString(value, MAX_LENGTH_PHONE));
					qboObject.setFax(fax);

				}
					break;
				case MOBILE: {

					TelephoneNumber mobile = new TelephoneNumber();
					mobile.setFreeFormNumber(Util.trimString(value, MAX_LENGTH_PHONE));
					qboObject.setMobile(mobile);

				}
					break;
				case WEB: {

					WebSiteAddress webAddress = new WebSiteAddress();
					// Unlike the phone numbers, the web address is passed through without a length
					// limit.
					webAddress.setURI(value);
					qboObject.setWebAddr(webAddress);

				}
					break;
				case MAIN:
				case WORK: {

					TelephoneNumber primaryPhone = new TelephoneNumber();
					primaryPhone.setFreeFormNumber(Util.trimString(value, MAX_LENGTH_PHONE));
					qboObject.setPrimaryPhone(primaryPhone);

				}
					break;
				case EMAIL: {

					EmailAddress emailAddress = new EmailAddress();
					// The pattern turns bracketed address lists into a semicolon list. For
					// example, "<a@x> ; <b@y>" becomes "<a@x; b@y>".
					emailAddress.setAddress(StringUtils.replacePattern(value, ">\\s*;\\s*<", "; "));
					qboObject.setPrimaryEmailAddr(emailAddress);

				}
					break;
			}
		}
	}


	/**
	 * The same rule serves buildReference and buildObject, so a built customer's display name
	 * matches its reference. Colons become dashes before normalizing, so "Acme:Job 1" becomes
	 * "Acme-Job 1", and the result is then limited to 100.
	 */
	private String getDisplayName(String fullName) {

		return Util.trimString(StringUtil.normalizeText(fullName.replaceAll(":", "-")), MAX_LENGTH_DISPLAY_NAME);
	}


}
