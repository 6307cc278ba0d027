/*
 * Keeps vendors in QuickBooks in step with the local vendor records. ensureVendorExists creates a
 * vendor that is neither cached nor found by query. updateVendor overwrites an existing one
 * through a modify request and reports problems as a returned message instead of an exception.
 * Both build the vendor body in setupVendorBase, which reads the local vendor, its default
 * address, contacts and currency through the repositories of accountingModule. The three fields
 * are set by init rather than by a constructor, so init must run before either public method, and
 * setNexus swaps only the connection.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks.logic;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.accounting.QBCache;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.acctdriver.quickbooks.QBUtil;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.qb.NexusConnectionManager;
import com.dortevia.qbfc.jibx.AddressData;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.vendor.VendorAdd;
import com.dortevia.qbfc.jibx.vendor.VendorAddRq;
import com.dortevia.qbfc.jibx.vendor.VendorAddRs;
import com.dortevia.qbfc.jibx.vendor.VendorBase;
import com.dortevia.qbfc.jibx.vendor.VendorListQuery;
import com.dortevia.qbfc.jibx.vendor.VendorMod;
import com.dortevia.qbfc.jibx.vendor.VendorModRq;
import com.dortevia.qbfc.jibx.vendor.VendorModRs;
import com.dortevia.qbfc.jibx.vendor.VendorQueryRq;
import com.dortevia.qbfc.jibx.vendor.VendorQueryRs;
import com.dortevia.qbfc.jibx.vendor.VendorRet;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.quickbooks.QbStatusConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.logging.AccountingLogger;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LogicQbdVendor {

    private NexusConnectionManager nexus;
    private QBCache qbCache;
    private AccountingModule accountingModule;

    public void init(final NexusConnectionManager nexus, final QBCache qbCache, final AccountingModule accountingModule) {
        this.nexus = nexus;
        this.qbCache = qbCache;
        this.accountingModule = accountingModule;
    }

    /**
     * Replaces only the connection, leaving the cache and module set by init in place.
     */
    public void setNexus(final NexusConnectionManager nexus) {
        this.nexus = nexus;
    }

    // ////////////////////////////////////////////////////////////
    // ensureVendorExists
    // ////////////////////////////////////////////////////////////
    @FbReadOnlyTransactional
    public void ensureVendorExists(final String vendorName) throws FBException {
        AccountingLogger.debug("Checking vendor - " + vendorName);
        // The empty-name check runs before the cache check, so an empty name always throws.
        if (Util.isEmpty(vendorName)) {
            throw new FBException("Cannot create a vendor without a name in QuickBooks.");
        }
        if (qbCache.getCachedVendor().contains(vendorName)) {
            return;
        }
        VendorQueryRs vendorQueryRs = executeQueryRequest(vendorName);
        // Any status other than SUCCESS leads to creation. createVendor throws on failure, so the
        // name is cached only once the vendor has been found or created.
        if (!QbStatusConst.SUCCESS.equalsId(vendorQueryRs.getStatusCode())) {
            createVendor(vendorName);
        }
        qbCache.getCachedVendor().add(vendorName);
    }

    // ////////////////////////////////////////////////////////////
    // updateVendor
    // ////////////////////////////////////////////////////////////
    @FbReadOnlyTransactional
    public String updateVendor(final String vendorName) {
        AccountingLogger.debug("Updating vendor - " + vendorName);
        if (Util.isEmpty(vendorName)) {
            // Failures are returned as text rather than thrown, and a null return means the modify
            // succeeded.
            return "Fishbowl was asked to create a Vendor in QuickBooks using an empty name.";
        }
        VendorQueryRs vendorQueryRs = executeQueryRequest(vendorName);
        if (!QbStatusConst.SUCCESS.equalsId(vendorQueryRs.getStatusCode())) {
            return "Unable to get vendor from QuickBooks. (" + vendorName + ")\n" + vendorQueryRs.getStatusMessage();
        }
        VendorMod vendorMod = new VendorMod();
        // The modify body is filled exactly as an add would be, so the local address, contacts and
        // currency are sent again from local data.
        setupVendorBase(vendorName, vendorMod);
        VendorModRq vendorModRq = new VendorModRq();
        vendorModRq.setVendorMod(vendorMod);
        // The first matched vendor supplies ListID and EditSequence, the only elements the query
        // asks for. QuickBooks needs the current EditSequence on a modify and rejects a stale one.
        VendorRet vendorRet = vendorQueryRs.getVendorRet(0);
        if (vendorRet.getListCore() != null) {
            vendorMod.setListID(vendorRet.getListCore().getListID());
            vendorMod.setEditSequence(vendorRet.getListCore().getEditSequence());
        }
        QBXML modRequest = new QBXML(vendorModRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        QBXML modResponse = nexus.send(modRequest);
        VendorModRs vendorModRs = modResponse.getResponse(VendorModRs.class);
        VendorRet returnedVendor = vendorModRs.getVendorRet();
        int statusCode = vendorModRs.getStatusCode();
        String message = vendorModRs.getStatusMessage();
        // Both a returned vendor and a success status are needed; anything else becomes a message.
        if (returnedVendor != null && QbStatusConst.isSuccess(statusCode)) {
            return null;
        } else {
            // An invalid-reference status whose text says the currency cannot be modified is
            // rewritten into guidance that names the currency sent in the modify. Other failures
            // keep the message from QuickBooks under a vendor heading.
            if (statusCode == QbStatusConst.INVALID_REFERENCE.getId() && message.contains("currency can not be modified")) {
                message = "\nThe vendor '" + vendorName + "' has transactions posted to it in QuickBooks. The currency '" + vendorMod.getCurrencyRef().getFullName()
                        + "' can not be modified. Please update the currency and currency rate on the Fishbowl vendor and its transactions to match QuickBooks.\n";
            } else {
                message = "\nVendor error (" + vendorName + ")\n" + message;
            }
            return message;
        }
    }

    private VendorQueryRs executeQueryRequest(final String vendorName) {
        // Filters by full name and trims the reply to ListID and EditSequence. The reply is
        // returned unchecked, so callers read its status themselves.
        VendorListQuery vendorListQuery = new VendorListQuery();
        vendorListQuery.addFullName(vendorName);
        vendorListQuery.addIncludeRetElement("ListID");
        vendorListQuery.addIncludeRetElement("EditSequence");
        VendorQueryRq vendorQueryRq = new VendorQueryRq();
        vendorQueryRq.setVendorListQuery(vendorListQuery);
        QBXML queryRequest = new QBXML(vendorQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        QBXML queryResponse = nexus.send(queryRequest);
        return queryResponse.getResponse(VendorQueryRs.class);
    }

    private void createVendor(final String vendorName) throws FBException {
        AccountingLogger.debug("Creating vendor - " + vendorName);
        VendorAdd vendorAdd = new VendorAdd();
        setupVendorBase(vendorName, vendorAdd);
        VendorAddRq vendorAddRq = new VendorAddRq();
        vendorAddRq.setVendorAdd(vendorAdd);
        QBXML addRequest = new QBXML(vendorAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        QBXML addResponse = nexus.send(addRequest);
        VendorAddRs vendorAddRs = addResponse.getResponse(VendorAddRs.class);
        VendorRet returnedVendor = vendorAddRs.getVendorRet();
        // Fails when no vendor comes back or the status is not a success, and carries the status
        // message from QuickBooks.
        if (returnedVendor == null || !QbStatusConst.isSuccess(vendorAddRs.getStatusCode())) {
            throw new FBException("Creating the vendor failed. (" + vendorName + ")\n" + vendorAddRs.getStatusMessage());
        }
    }

    private void setupVendorBase(final String vendorName, final VendorBase vendorBase) {
        // The name is always set. When no local vendor has this name, nothing else is added and
        // the request carries the name alone.
        vendorBase.setName(vendorName);
        // get the default address of the vendor's account.
        VendorFpo vendorFpo = accountingModule.getVendorRepository().findByName(vendorName);
        if (vendorFpo == null) {
            return;
        }
        // An account with no default address sends no address or contacts.
        AddressFpo defaultAddress = accountingModule.getAddressRepository().getDefaultForAccountId(vendorFpo.getAccountId());
        // The currency step below still runs when this block is skipped.
        if (defaultAddress != null) {
            AddressData vendorAddressData;
            // A non-empty street goes through QBUtil.setQBAddress with the vendor name; otherwise
            // an empty address is used. City, postal code, state code and country code are filled
            // in either way.
            if (!Util.isEmpty(defaultAddress.getStreet())) {
                vendorAddressData = QBUtil.setQBAddress(defaultAddress.getStreet(), vendorName);
            } else {
                vendorAddressData = new AddressData();
            }
            vendorBase.setVendorAddress(vendorAddressData);
            vendorAddressData.setCity(defaultAddress.getCity());
            vendorAddressData.setPostalCode(defaultAddress.getZip());
            String state = QBUtil.getStateCode(defaultAddress.getStateId());
            vendorAddressData.setState(state);
            String country = QBUtil.getCountryCode(defaultAddress.getCountryId());
            vendorAddressData.setCountry(country);
            // get the default address contact list
            List<AddressInformationFpo> contactList = accountingModule.getContactRepository().findAllByAddressIdAndDefault(defaultAddress.getId());
            // Email and fax come straight from the matching contact types, read from the default
            // entries of the default address.
            vendorBase.setEmail(QBUtil.getContact(contactList, AddressInformationTypeConst.EMAIL));
            // AltPhone takes the OTHER contact first and is replaced by MOBILE when that is
            // non-empty, so with both present the mobile value is sent.
            vendorBase.setAltPhone(QBUtil.getContact(contactList, AddressInformationTypeConst.OTHER));
            vendorBase.setFax(QBUtil.getContact(contactList, AddressInformationTypeConst.FAX));
            String mobile = QBUtil.getContact(contactList, AddressInformationTypeConst.MOBILE);
            if (!Util.isEmpty(mobile)) {
                vendorBase.setAltPhone(mobile);
            }
            // Phone works the same way: WORK first, replaced by MAIN when MAIN is non-empty.
            vendorBase.setPhone(QBUtil.getContact(contactList, AddressInformationTypeConst.WORK));
            String mainContact = QBUtil.getContact(contactList, AddressInformationTypeConst.MAIN);
            if (!Util.isEmpty(mainContact)) {
                vendorBase.setPhone(mainContact);
            }
        }
        // set the currency if we have it; otherwise no currency info is sent to QB
        if (!PropertyUtil.isAu() && UtilCurrency.isMultiCurrency() && vendorFpo.getCurrencyId() > 0) {
            CurrencyFpo currency = CacheListType.CURRENCY.getFbData(vendorFpo.getCurrencyId());
            vendorBase.setCurrencyRef(new GenericListRef(currency.getName()));
        }
    }
}
